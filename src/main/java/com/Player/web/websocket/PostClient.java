package com.Player.web.websocket;

import com.Player.Source.LogOut;
import com.Player.web.response.ResponseCommon;
import com.Player.web.response.ResponseQueryUserInfo;
import com.Player.web.response.ResponseServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client of the cloud API. Every message is a JSON text posted to {scheme}{host}:{port}/api. The host given
 * to setupHost answers the server lookup (message 100), whose reply names the API server used after that
 * (bestServerUrl) and its WebSocket address (bestWSServer).
 */
public class PostClient {

	public static final String API_PATH = "/api";
	public static final String WS_PATH = "/umeye_ws_api";
	/** phone push settings without login (user info is WebRequest.CLIENT_MESSAGE_QUERY_USER_INFO) */
	public static final int CLIENT_MESSAGE_MOBILE_PUSH = 280;

	/** lookup address, from the host given to setupHost */
	public String serverUrl = "";
	/** API server found by the lookup, or set by setBestServerUrl */
	public String bestServerUrl = "";
	public String bestWSServer = "";
	/** reply of the last lookup */
	public ResponseServer responseServer;
	/** why the last lookup failed: a server code, or WebRequest.SERVER_CONNECT_FAILED */
	public int returnState;
	/** user name given to the last isServerConnected; setMobilePush sends it */
	private String userName = "";

	public PostClient(String host) {
		if (host != null && host.length() > 0)
			serverUrl = scheme() + host + ":" + WebRequest.aPort + API_PATH;
	}

	static String scheme() {
		return WebRequest.USER_HTTPS ? WebRequest.HTTPS : WebRequest.HTTP;
	}

	public void setBestServerUrl(String ip, int port) {
		bestServerUrl = scheme() + ip + ":" + port + API_PATH;
		bestWSServer = "ws://" + ip + ":" + WebRequest.PORT + WS_PATH;
	}

	/** Looks the API server up unless one is known already; false when the lookup got no usable answer. */
	public boolean isServerConnected(String userName, String customFlag, String clientId, int clientType,
			int localLogin) {
		this.userName = userName;
		if (bestServerUrl != null && bestServerUrl.length() > 0)
			return true;
		if (serverUrl == null || serverUrl.length() == 0) {
			returnState = WebRequest.SERVER_IS_NULL;
			return false;
		}
		String reply = httpPost(serverUrl, TextRequest.getServer(WebRequest.CLIENT_MESSAGE_GET_SERVER,
				userName, customFlag, clientId, clientType, localLogin));
		if (reply == null || reply.length() == 0) {
			returnState = WebRequest.SERVER_CONNECT_FAILED;
			return false;
		}
		ResponseServer server;
		try {
			server = TextResponse.getServer(WebRequest.CLIENT_MESSAGE_GET_SERVER, reply);
		} catch (RuntimeException e) {
			returnState = WebRequest.PARSE_DATA_FAILED;
			return false;
		}
		if (server == null || server.h == null || server.h.e != WebRequest.SERVER_RESPONSE_SUCCEED
				|| server.b == null) {
			returnState = server != null && server.h != null ? server.h.e : WebRequest.PARSE_DATA_FAILED;
			return false;
		}
		responseServer = server;
		setBestServerUrl(server.b.auth_ip, server.b.http_port);
		returnState = WebRequest.SERVER_RESPONSE_SUCCEED;
		return true;
	}

	private ResponseCommon common(String text) {
		String reply = httpPost(bestServerUrl, text);
		ResponseCommon r = null;
		try {
			if (reply != null && reply.length() > 0)
				r = TextResponse.responseWithNoData(reply);
		} catch (RuntimeException e) {
			r = null;
		}
		if (r == null || r.h == null) {
			r = new ResponseCommon();
			r.h = new Header();
			r.h.e = reply == null ? WebRequest.SERVER_CONNECT_FAILED : WebRequest.PARSE_DATA_FAILED;
		}
		return r;
	}

	public ResponseCommon Login(String userName, String password, String customFlag, int clientType,
			String clientId, String clientVer) {
		return common(TextRequest.login(WebRequest.CLIENT_MESSAGE_LOGIN, userName, password, customFlag, clientType,
				clientId, clientVer));
	}

	/** Arguments in the order ClientCore.registeredUser hands them to WebRequest. */
	public ResponseCommon regist(String userName, String password, String email, String mobile, String verifyCode,
			String mobileArea, int oauthType, int langId) {
		return common(TextRequest.regist(WebRequest.CLIENT_MESSAGE_REGIST, userName, password,
				WebRequest.aCustomFlag, 3, WebRequest.aClientId, email, mobile, verifyCode, mobileArea, oauthType,
				langId));
	}

	public ResponseCommon setMobilePush(int enable_push, String customFlag, int clientType, String clientId,
			int unread_count, String client_token, String platform_flag) {
		return common(TextRequest.setMobilePush(CLIENT_MESSAGE_MOBILE_PUSH, enable_push,
				customFlag, clientType, clientId, unread_count, client_token, platform_flag, userName));
	}

	public ResponseQueryUserInfo queryUserInfo(String userName, String customFlag, int clientType,
			String clientId) {
		String reply = httpPost(bestServerUrl, TextRequest.queryUserInfo(WebRequest.CLIENT_MESSAGE_QUERY_USER_INFO,
				userName, customFlag, clientType, clientId));
		ResponseQueryUserInfo r = null;
		try {
			if (reply != null && reply.length() > 0)
				r = TextResponse.queryUserInfo(reply);
		} catch (RuntimeException e) {
			r = null;
		}
		if (r == null || r.h == null) {
			r = new ResponseQueryUserInfo();
			r.h = new Header();
			r.h.e = reply == null ? WebRequest.SERVER_CONNECT_FAILED : WebRequest.PARSE_DATA_FAILED;
		}
		return r;
	}

	/** Posts text as JSON; the reply body, or null when there is no answer. */
	public String httpPost(String url, String text) {
		if (url == null || url.length() == 0 || text == null)
			return null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(ClientCore.TIME_OUT);
			conn.setReadTimeout(ClientCore.TIME_OUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogOut.e("httpPost", url + " answered " + conn.getResponseCode());
				return null;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0)
					buf.write(b, 0, n);
			}
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogOut.e("httpPost", url + ": " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
