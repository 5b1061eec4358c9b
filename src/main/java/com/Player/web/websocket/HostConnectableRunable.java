/*
 * isConnectable is a blocking probe that opens a socket and closes it again at once; run wraps it
 * so that a thread can post the result to the handler.
 */
package com.Player.web.websocket;

import android.os.Handler;

import java.net.InetSocketAddress;
import java.net.Socket;

/** Tries a TCP connection to ip:port; sends what 1 when it opens, 0 when not. */
public class HostConnectableRunable implements Runnable {
	/**
	 * Connect timeout in milliseconds; a host that never answers holds the caller for about three
	 * seconds.
	 */
	static final int TIMEOUT = 3000;
	final String ip;
	final int port;
	final Handler handler;

	public HostConnectableRunable(String ip, int port, Handler handler) {
		this.ip = ip;
		this.port = port;
		this.handler = handler;
	}

	public static boolean isConnectable(String ip, int port) {
		if (ip == null || ip.length() == 0 || port <= 0)
			return false;
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(ip, port), TIMEOUT);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void run() {
		handler.sendEmptyMessage(isConnectable(ip, port) ? 1 : 0);
	}
}
