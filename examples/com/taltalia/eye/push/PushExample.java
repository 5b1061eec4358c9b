/*
 * Drives the app's push handling without the real push services. The Run test starts GTPushService
 * and creates GTPushMessageService and FcmPushMessageService under Robolectric. It then calls
 * their callbacks directly with a client id, a token and alarm payloads built here. After each
 * delivery, show prints only the notifications posted since its last call, and tokens prints the
 * token state. The feedback records that PushManager keeps are listed after the two transmitted
 * messages.
 */
package com.taltalia.eye.push;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.Player.web.websocket.WebRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTTransmitMessage;
import com.taltalia.eye.push.fcm.FcmPushMessageService;
import com.taltalia.eye.push.getui.GTPushMessageService;
import com.taltalia.eye.push.getui.GTPushService;
import com.taltalia.eye.pushcenter.PushTokenManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the push SDKs' part: starts the GeTui and FCM services under Robolectric, calls their
 * callbacks with payloads built here, and prints the notifications and the token slots.
 */
public class PushExample {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// Robolectric runs the test in its own sandbox; any failure traces are printed before the
		// exit status is set.
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		/**
		 * Counts the notifications already printed, so each show reports only new ones; it starts
		 * at 0 in the instance JUnit creates for the test.
		 */
		int seen;

		void show(String step) {
			Context c = RuntimeEnvironment.getApplication();
			NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			// The Robolectric shadow lists every notification posted so far, oldest first. For
			// example, with 3 posted and seen at 1, show prints "2 new" followed by entries 1 and
			// 2, and seen ends at 3.
			List<Notification> all = shadowOf(nm).getAllNotifications();
			System.out.println(step + ": " + (all.size() - seen) + " new notification(s)");
			for (; seen < all.size(); seen++) {
				android.os.Bundle e = all.get(seen).extras;
				System.out.println("    title=\"" + e.getCharSequence(Notification.EXTRA_TITLE) + "\" text=\""
						+ e.getCharSequence(Notification.EXTRA_TEXT) + "\"");
			}
		}

		void tokens() {
			PushTokenManager m = PushTokenManager.getInstance();
			// Prints PushTokenManager's slots 0 and 1, the static WebRequest.client_token and
			// PushTokenManager.gtOnline, so the effect of each token callback can be read off.
			System.out.println("    slot0=" + m.getPushToken(0) + " slot1=" + m.getPushToken(1)
					+ " ClientCore token=" + WebRequest.client_token + " gtOnline=" + PushTokenManager.gtOnline);
		}

		void transmit(GTPushMessageService gt, String task, String json) {
			// The JSON goes in as UTF-8 bytes, with message id "msg-" plus the task id and the
			// same client id given to onReceiveClientId.
			gt.onReceiveMessageData(gt, new GTTransmitMessage("app", task, "msg-" + task, json.getBytes(UTF_8),
					"com.tsvms.eye", "gt-client-0001"));
		}

		@Test
		public void run() {
			// Starts the service with flags 0 and start id 1.
			Robolectric.buildService(GTPushService.class).create().startCommand(0, 1);
			GTPushMessageService gt = Robolectric.buildService(GTPushMessageService.class).create().get();
			// The client id is delivered before the online state, and tokens then shows where each
			// was stored.
			gt.onReceiveClientId(gt, "gt-client-0001");
			gt.onReceiveOnlineState(gt, true);
			System.out.println("GeTui client id:");
			tokens();
			// The same service receives one payload whose alert has a body and one whose alert has
			// only a title.
			transmit(gt, "t1", "{\"aps\":{\"alert\":{\"title\":\"Motion detected\",\"body\":\"Front door, channel 1\"}},"
					+ "\"AlarmEvent\":3,\"CameraName\":\"Front door\",\"AlarmTime\":\"2024-05-01 10:00:00\"}");
			show("GeTui payload with body");
			transmit(gt, "t2", "{\"aps\":{\"alert\":{\"title\":\"Motion detected\"}},\"AlarmEvent\":3}");
			show("GeTui payload without body");
			System.out.println("GeTui feedback recorded:");
			for (PushManager.Feedback f : PushManager.getInstance().getFeedbacks()) {
				System.out.println("    feedback task=" + f.taskId + " message=" + f.messageId + " action=" + f.actionId);
			}

			FcmPushMessageService fcm = Robolectric.buildService(FcmPushMessageService.class).create().get();
			// The FCM token arrives after the GeTui client id, so the second tokens call shows how
			// the slots hold both.
			fcm.onNewToken("fcm-token-0002");
			System.out.println("FCM token:");
			tokens();
			fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("AlarmEvent", "5")
					.addData("CameraName", "Garage").addData("AlarmTime", "2024-05-01 10:05:00")
					.addData("aps", "{\"alert\":{\"title\":\"Sound alarm\",\"body\":\"Garage, channel 2\"}}").build());
			show("FCM message");
			fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("AlarmEvent", "7")
					.addData("CameraName", "Yard").addData("AlarmTime", "2024-05-01 10:06:00").build());
			show("FCM message without aps");
			// AlarmEvent is not a number here, which shows how the service handles a value it
			// cannot parse.
			fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("AlarmEvent", "motion")
					.addData("CameraName", "Garage").build());
			show("FCM message with non-numeric AlarmEvent");
		}
	}
}
