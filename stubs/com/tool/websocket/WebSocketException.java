// Stand-in for the WebSocket client library the SDK was built against: its connect failure.
package com.tool.websocket;

public class WebSocketException extends Exception {
	public WebSocketException(String message) {
		super(message);
	}
}
