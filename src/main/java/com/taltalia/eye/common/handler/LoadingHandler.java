/*
 * Turns numbered messages, sent from any thread, into LoadListener calls on the main thread. The
 * looper is fixed in the constructor, so senders need no looper of their own.
 */
package com.taltalia.eye.common.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taltalia.eye.publico.listener.LoadListener;

/** Main-thread handler of a load's steps: 0 starts, 1 succeeds, -1 fails (obj goes with them). */
public class LoadingHandler extends Handler {
	private final LoadListener listener;

	public LoadingHandler(LoadListener listener) {
		super(Looper.getMainLooper());
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			listener.onStart();
			break;
		case 1:
			listener.onSuccess(msg.obj);
			break;
		case -1:
			listener.onFailed(msg.obj);
			break;
		// Other what codes are ignored without calling the listener.
		default:
			break;
		}
	}
}
