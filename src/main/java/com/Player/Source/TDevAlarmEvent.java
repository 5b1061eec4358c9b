/*
 * One alarm type code and name; copy returns a new instance holding both values.
 */
package com.Player.Source;

public class TDevAlarmEvent {
	public int alarmType;
	public String alarmName = "";

	public static TDevAlarmEvent copy(TDevAlarmEvent src) {
		TDevAlarmEvent c = new TDevAlarmEvent();
		c.alarmType = src.alarmType;
		c.alarmName = src.alarmName;
		return c;
	}
}
