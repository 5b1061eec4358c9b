package com.Player.web.response;

import com.Player.web.websocket.Header;

import java.util.List;

/** Reply of the content queries: information, baby info, cookbook, courses. */
public class ResponseContent {
	public Header h;
	public Body b;

	public static class Body {
		public List<Item> items;
	}

	public static class Item {
		public String id;
		public String title;
		public String summary;
		public String image_url;
		public String url;
		public String time;
	}
}
