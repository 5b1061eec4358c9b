// Stand-in for the MVP library's logger (com.qing.mvpart, not served): writes to android.util.Log.
package com.qing.mvpart.util;

import android.util.Log;

public class LogUtil {
	public static String tag = "eye";

	public static void debug(String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
