/*
 * Alarm-probe settings for one channel, used by the probe get/set calls.
 */
package com.Player.Source;

public class TAlarmProbe {
	public int iChNo;
	public int iEnable;
	public int iProbeType;// 0 常开, 1 常闭
}
