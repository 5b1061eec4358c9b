/*
 * Alarm query reply, filled by fastjson in TextResponse.queryAlarm: header, total and the alarm
 * records.
 */
package com.Player.web.response;

import com.Player.web.websocket.Header;

import java.util.List;

public class ResponseQueryAlarm {
	public Header h;
	public Body b;

	public static class Body {
		public int total;
		public List<AlarmInfo> alarms;
	}

	public static class AlarmInfo {
		public String alarm_id;
		public String dev_id;
		public int channel_id;
		public int alarm_type;
		public int alarm_level;
		public String alarm_time;
		public String alarm_info;
	}
}
