// Stand-in for the WebSocket client library the SDK was built against: the callbacks of one connection
// (overridden by the SDK; the defaults do nothing).
package com.tool.websocket;

public class WebSocketConnectionHandler {
	public void onOpen() {
	}

	/** code: WebSocket.CLOSE_NORMAL after disconnect(), CLOSE_CANNOT_CONNECT, CLOSE_CONNECTION_LOST */
	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}

	public void onRawTextMessage(byte[] payload) {
	}

	public void onBinaryMessage(byte[] payload) {
	}
}
