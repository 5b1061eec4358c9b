/*
 * Posts each AlarmMessageInfo as a notification through the application context, so no open screen
 * is needed. One shared instance hands out ids from a counter, so alarms stack rather than replace
 * each other.
 */
package com.taltalia.eye.pushcenter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.taltalia.eye.App;
import com.taltalia.eye.push.entity.AlarmMessageInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows each pushed alarm as a system notification. The title is the alarm's title, else the
 * camera name; the text is its content, else its event and time.
 */
public class AlarmMessageDispatcher {

	static final String CHANNEL_ID = "alarm";

	private static final AlarmMessageDispatcher INSTANCE = new AlarmMessageDispatcher();

	/**
	 * Starts at 1 and rises by one per alarm; getAndIncrement keeps ids distinct across threads.
	 */
	private final AtomicInteger nextId = new AtomicInteger(1);

	public static AlarmMessageDispatcher getInstance() {
		return INSTANCE;
	}

	public void handleAlarmMessage(AlarmMessageInfo info) {
		Context context = App.getInstance();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = !TextUtils.isEmpty(info.alarmTitle) ? info.alarmTitle : info.cameraName;
		String text = info.alarmContent;
		if (TextUtils.isEmpty(text)) {
			// E.g. event 3 at time "12:00" gives "3 12:00"; with no time it is just "3".
			text = info.alarmTime == null ? String.valueOf(info.alarmEvent) : info.alarmEvent + " " + info.alarmTime;
		}
		Notification.Builder builder;
		// API 26 and up needs a channel and takes importance from it; older releases take the
		// priority on the builder.
		if (Build.VERSION.SDK_INT >= 26) {
			// Created on the first alarm only; later alarms reuse it.
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				// The channel carries the app's own label as its name.
				CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
				manager.createNotificationChannel(
						new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH);
		}
		// An app without an icon gives 0 here, so the system alert icon is used instead.
		int icon = context.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_alert)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setShowWhen(true)
				.setAutoCancel(true);
		manager.notify(nextId.getAndIncrement(), builder.build());
	}
}
