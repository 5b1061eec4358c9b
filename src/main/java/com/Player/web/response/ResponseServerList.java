/*
 * Server list reply from TextResponse.getServerList, with a name, ip and port per server.
 */
package com.Player.web.response;

import com.Player.web.websocket.Header;

import java.util.List;

public class ResponseServerList {
	public Header h;
	public Body b;

	public static class Body {
		public List<ServerInfo> srvs;
	}

	public static class ServerInfo {
		public String name;
		public String ip;
		public int port;
	}
}
