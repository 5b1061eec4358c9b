// Stand-in for the WebSocket client library the SDK was built against: a connection handed on to
// Java-WebSocket's WebSocketClient. Callbacks run on Java-WebSocket's connection thread.
package com.tool.websocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class WebSocketConnection implements WebSocket {
	/** ms allowed for the opening handshake */
	public static int CONNECT_TIMEOUT = 3000;

	private WebSocketClient client;
	private volatile boolean opened;
	private volatile boolean closing;

	static URI uri(String wsUri) throws WebSocketException {
		try {
			URI u = new URI(wsUri);
			if (!"ws".equals(u.getScheme()) && !"wss".equals(u.getScheme()))
				throw new WebSocketException("not a WebSocket URI: " + wsUri);
			return u;
		} catch (java.net.URISyntaxException e) {
			throw new WebSocketException(e.getMessage());
		}
	}

	@Override
	public void connect(String wsUri, final WebSocketConnectionHandler handler) throws WebSocketException {
		if (client != null && client.isOpen())
			throw new WebSocketException("already connected");
		opened = false;
		closing = false;
		client = new WebSocketClient(uri(wsUri)) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				opened = true;
				handler.onOpen();
			}

			@Override
			public void onMessage(String message) {
				handler.onRawTextMessage(message.getBytes(StandardCharsets.UTF_8));
				handler.onTextMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] b = new byte[bytes.remaining()];
				bytes.get(b);
				handler.onBinaryMessage(b);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				handler.onClose(!opened ? CLOSE_CANNOT_CONNECT : closing ? CLOSE_NORMAL : CLOSE_CONNECTION_LOST,
						reason);
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		client.setConnectionLostTimeout(0);
		client.connect();
	}

	/** Whether a WebSocket at wsUri completes its handshake within CONNECT_TIMEOUT; the test connection is closed. */
	public boolean isAvailable(String wsUri) {
		WebSocketClient probe;
		try {
			probe = new WebSocketClient(uri(wsUri)) {
				public void onOpen(ServerHandshake h) {
				}

				public void onMessage(String m) {
				}

				public void onClose(int c, String r, boolean remote) {
				}

				public void onError(Exception e) {
				}
			};
		} catch (WebSocketException e) {
			return false;
		}
		try {
			probe.setConnectionLostTimeout(0);
			boolean ok = probe.connectBlocking(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
			probe.close();
			return ok;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	@Override
	public void sendTextMessage(String payload) {
		if (client != null && client.isOpen())
			client.send(payload);
	}

	@Override
	public void disconnect() {
		if (client != null) {
			closing = true;
			client.close();
		}
	}
}
