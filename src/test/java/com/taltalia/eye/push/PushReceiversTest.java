/*
 * Checks the push services under Robolectric. GeTui transmit messages and FCM data messages must
 * become system notifications, which are read back from the shadow NotificationManager as
 * "title|body". Client ids and tokens must land in PushTokenManager and WebRequest. The services
 * are built with Robolectric and their callbacks are called directly. GeTui messages must also be
 * reported back through PushManager's feedback list.
 */
package com.taltalia.eye.push;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.Player.web.websocket.WebRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.taltalia.eye.push.fcm.FcmPushMessageService;
import com.taltalia.eye.push.getui.GTPushMessageService;
import com.taltalia.eye.push.getui.GTPushService;
import com.taltalia.eye.pushcenter.PushTokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
	/**
	 * An alarm as the server sends it: title and body sit under aps.alert, next to the event
	 * number, camera name and time.
	 */
	static final String ALARM = "{\"aps\":{\"alert\":{\"title\":\"Motion\",\"body\":\"Person at door\"}},"
			+ "\"AlarmEvent\":3,\"CameraName\":\"Gate\",\"AlarmTime\":\"2024-05-01 10:00:00\"}";

	private static List<Notification> shown() {
		Context c = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private static GTPushMessageService gt() {
		return Robolectric.buildService(GTPushMessageService.class).create().get();
	}

	private static void transmit(GTPushMessageService s, String task, String payload) {
		// The message id is "m" plus the task id, which the feedback checks rely on; a null
		// payload passes null bytes, not an empty array.
		s.onReceiveMessageData(s, new GTTransmitMessage("app", task, "m" + task,
				payload == null ? null : payload.getBytes(UTF_8), "com.tsvms.eye", "cid"));
	}

	private static FcmPushMessageService fcm() {
		return Robolectric.buildService(FcmPushMessageService.class).create().get();
	}

	@Test
	public void geTuiAlarmIsFedBackAndNotified() {
		transmit(gt(), "t1", ALARM);
		assertEquals(1, shown().size());
		assertEquals("Motion|Person at door", text(shown().get(0)));
		assertEquals("alarm", shown().get(0).getChannelId());
		List<PushManager.Feedback> fb = PushManager.getInstance().getFeedbacks();
		// The newest feedback must be for this message: task t1 gives message id mt1.
		assertEquals("mt1", fb.get(fb.size() - 1).messageId);
		assertEquals(90001, fb.get(fb.size() - 1).actionId);
	}

	@Test
	public void geTuiPayloadWithoutBodyEmptyOrNullIsOnlyFedBack() {
		int before = PushManager.getInstance().getFeedbacks().size();
		GTPushMessageService s = gt();
		transmit(s, "a", "{\"aps\":{\"alert\":{\"title\":\"Motion\"}},\"AlarmEvent\":3}");
		transmit(s, "b", "");
		transmit(s, "c", null);
		// A title without a body, an empty payload and a null payload each post no notification,
		// yet all three are still fed back.
		assertTrue(shown().isEmpty());
		assertEquals(before + 3, PushManager.getInstance().getFeedbacks().size());
	}

	@Test
	public void geTuiClientIdOnlineStateAndCommandResults() throws Exception {
		GTPushMessageService s = gt();
		s.onReceiveClientId(s, "gt-cid");
		assertEquals("gt-cid", PushTokenManager.getInstance().getPushToken(0));
		assertEquals("gt-cid", WebRequest.client_token);
		s.onReceiveOnlineState(s, true);
		assertTrue(PushTokenManager.gtOnline);
		s.onReceiveOnlineState(s, false);
		assertFalse(PushTokenManager.gtOnline);
		// Command results only have to be handled without throwing.
		s.onReceiveCommandResult(s, new SetTagCmdMessage("app", "cid", "sn", "20001"));
		s.onReceiveCommandResult(s, new FeedbackCmdMessage("app", "t1", "90001", "ok", 1L, "cid"));
		Context c = RuntimeEnvironment.getApplication();
		// getServiceInfo throws when a component is not declared in the manifest, so this proves
		// all three services are declared.
		for (Class<?> k : new Class<?>[] {GTPushService.class, GTPushMessageService.class, FcmPushMessageService.class}) {
			assertNotNull(c.getPackageManager().getServiceInfo(new ComponentName(c, k), 0));
		}
	}

	@Test
	public void fcmAlarmIsNotifiedAndTokenTakesSlotOne() {
		FcmPushMessageService s = fcm();
		// FCM carries aps as a JSON string inside the data map rather than as a nested object.
		s.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("AlarmEvent", "3").addData("CameraName", "Gate")
				.addData("aps", "{\"alert\":{\"title\":\"Motion\",\"body\":\"Person at door\"}}").build());
		assertEquals("Motion|Person at door", text(shown().get(0)));
		PushTokenManager.getInstance().setPushToken(0, "gt-cid");
		s.onNewToken("fcm-token");
		// The FCM token goes to slot 1 and leaves the GeTui client id in slot 0, yet it becomes
		// the token sent with web requests.
		assertEquals("gt-cid", PushTokenManager.getInstance().getPushToken(0));
		assertEquals("fcm-token", PushTokenManager.getInstance().getPushToken(1));
		assertEquals("fcm-token", WebRequest.client_token);
	}

	@Test
	public void fcmWithoutAlertFallsBackAndBadEventIsDropped() {
		FcmPushMessageService s = fcm();
		s.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("AlarmEvent", "7").addData("CameraName", "Yard")
				.addData("AlarmTime", "2024-05-01 10:00:00").build());
		s.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("AlarmEvent", "motion").addData("CameraName", "Yard").build());
		s.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("CameraName", "Yard").build());
		// Only the first message is shown: a non-numeric AlarmEvent and a missing one are dropped.
		assertEquals(1, shown().size());
		// With no alert, the camera name is the title and the body is the event number, a space
		// and the alarm time.
		assertEquals("Yard|7 2024-05-01 10:00:00", text(shown().get(0)));
	}
}
