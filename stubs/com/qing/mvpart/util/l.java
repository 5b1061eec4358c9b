// Stand-in for the MVP library's short tagged logger (com.qing.mvpart, not served): writes to android.util.Log
// (v verbose, k info, n warning).
package com.qing.mvpart.util;

import android.util.Log;

public class l {
	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void k(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void n(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
