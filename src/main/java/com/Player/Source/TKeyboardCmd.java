/*
 * One keyboard command for a channel, sent through CameraKeyboard.
 */
package com.Player.Source;

public class TKeyboardCmd {
	public int iChNo;
	public int iCmd;
	public int iParam;
}
