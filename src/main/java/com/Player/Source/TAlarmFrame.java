package com.Player.Source;

/**
 * One alarm reported by a device.
 */
public class TAlarmFrame {
	public String sDevId = "";
	public int iChNo;
	public int iAlarmType;
	public int iAlarmState;
	public String sAlarmTime = "";
	public String sAlarmDesc = "";
}
