/*
 * Lock command and password passed to CameraSetLock.
 */
package com.Player.Source;

public class TLockControl {
	public int iCmd;// 1 开锁, 0 关锁
	public String sPassword = "";
}
