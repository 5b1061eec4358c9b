/*
 * Alarm settings reply from TextResponse.queryAlarmSettings; each entry holds one device's events
 * and notify settings.
 */
package com.Player.web.response;

import com.Player.web.websocket.Header;

import java.util.List;

public class ResponseQueryAlarmSettings {
	public Header h;
	public Body b;

	public static class Body {
		public List<AlarmSetting> devs;
	}

	public static class AlarmSetting {
		public String dev_id;
		/** -1: every channel */
		public int channel;
		public int[] alarm_events;
		public int disable_notify;
		public String notify_param;
	}
}
