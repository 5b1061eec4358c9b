package com.Player.Source;

/**
 * One alarm reported by a device.
 */
public class TAlarmFrame {
	public String sDevId = "";
	public int iChNo;
	public int iAlarmType;
	public String sAlarmDesc = "";
}
