package com.Player.web.websocket;

import android.os.Handler;

/**
 * Network check of the cloud client: the network counts as available when the cloud host given to setupHost
 * (WebRequest.aHost, WebRequest.aPort) accepts a connection. Answers what 1 (available) or 0 on the handler.
 */
public class NetTool {

	public static void isNetWorkAvailable(final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(
						HostConnectableRunable.isConnectable(WebRequest.aHost, WebRequest.aPort) ? 1 : 0);
			}
		}.start();
	}
}
