package com.taltalia.eye.publico.util;

import android.os.Handler;

public class HandlerUtil {
	/** Sends an empty message; a null handler is skipped. */
	public static void sendMessage(Handler handler, int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
