/*
 * Motion-detection switch and sensitivity for one channel.
 */
package com.Player.Source;

public class TAlarmMotionDetect {
	public int iChNo;
	public int iEnable;
	public int iSensitivity;
}
