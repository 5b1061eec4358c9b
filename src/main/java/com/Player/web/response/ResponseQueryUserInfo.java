/*
 * User info reply; PostClient.queryUserInfo builds h itself when nothing parses.
 */
package com.Player.web.response;

import com.Player.web.websocket.Header;

public class ResponseQueryUserInfo {
	public Header h;
	public Body b;

	public static class Body {
		public String user_name;
		public String email;
		public String mobile;
		public String mobile_area;
		public String reg_time;
	}
}
