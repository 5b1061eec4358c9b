// Stand-in for the WebSocket client library the SDK was built against (not served under this name):
// the members WebRequest calls, handed on to Java-WebSocket (org.java-websocket).
package com.tool.websocket;

public interface WebSocket {
	/** close codes passed to WebSocketConnectionHandler.onClose */
	int CLOSE_NORMAL = 1;
	int CLOSE_CANNOT_CONNECT = 2;
	int CLOSE_CONNECTION_LOST = 3;

	void connect(String wsUri, WebSocketConnectionHandler handler) throws WebSocketException;

	void sendTextMessage(String payload);

	void disconnect();
}
