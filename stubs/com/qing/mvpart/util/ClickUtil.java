// Stand-in for the MVP library's click guard (com.qing.mvpart, not served): a repeated click on the same view
// within the window is a fast click.
package com.qing.mvpart.util;

import android.os.SystemClock;

public class ClickUtil {
	public static long window = 500;
	private static int lastId;
	private static long lastTime = -1;

	public static synchronized boolean isFastClick(int viewId) {
		long now = SystemClock.uptimeMillis();
		long gap = now - lastTime;
		boolean fast = viewId == lastId && lastTime >= 0 && gap >= 0 && gap < window;
		lastId = viewId;
		lastTime = now;
		return fast;
	}
}
