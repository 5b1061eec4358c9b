/*
 * Banner reply: a header h plus a body b listing banners, each with a title, image URL and link
 * URL.
 */
package com.Player.web.response;

import com.Player.web.websocket.Header;

import java.util.List;

public class ResponseBanner {
	public Header h;
	public Body b;

	public static class Body {
		public List<Banner> banners;
	}

	public static class Banner {
		public String title;
		public String image_url;
		public String link_url;
	}
}
