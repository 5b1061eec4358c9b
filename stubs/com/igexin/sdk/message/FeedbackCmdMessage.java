// Stand-in for the GeTui push SDK's feedback command result (action 10006; the SDK is not served).
package com.igexin.sdk.message;

public class FeedbackCmdMessage extends GTCmdMessage {

	private final String taskId;
	private final String actionId;
	private final String result;
	private final long timeStamp;

	public FeedbackCmdMessage(String appid, String taskId, String actionId, String result, long timeStamp, String clientId) {
		super(10006, appid, clientId);
		this.taskId = taskId;
		this.actionId = actionId;
		this.result = result;
		this.timeStamp = timeStamp;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getActionId() {
		return actionId;
	}

	public String getResult() {
		return result;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
