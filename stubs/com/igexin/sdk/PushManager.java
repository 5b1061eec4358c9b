// Stand-in for the GeTui push SDK's PushManager (the SDK is not served). Plain: feedback is
// recorded here, not sent anywhere.
package com.igexin.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PushManager {

	/** One feedback the app gave for a received message. */
	public static class Feedback {
		public final String taskId;
		public final String messageId;
		public final int actionId;

		Feedback(String taskId, String messageId, int actionId) {
			this.taskId = taskId;
			this.messageId = messageId;
			this.actionId = actionId;
		}
	}

	private static final PushManager INSTANCE = new PushManager();

	private final List<Feedback> feedbacks = new ArrayList<>();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	/** Records the feedback for a received message; a message without task or message id has none. */
	public synchronized boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
		if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(messageId)) {
			return false;
		}
		feedbacks.add(new Feedback(taskId, messageId, actionId));
		return true;
	}

	/** The feedback recorded so far, oldest first. */
	public synchronized List<Feedback> getFeedbacks() {
		return new ArrayList<>(feedbacks);
	}
}
