package com.Player.Source;

import android.util.Log;

/**
 * The SDK's log: goes to android.util.Log while enabled; stopWriteLog turns it off.
 */
public class LogOut {
	static volatile boolean writeLog = true;

	public static void d(String tag, String msg) {
		if (writeLog) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (writeLog) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (writeLog) Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (writeLog) Log.e(tag, msg);
	}

	public static void stopWriteLog() {
		writeLog = false;
	}
}
