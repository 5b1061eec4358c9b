package com.Player.web.response;

import com.Player.web.websocket.Header;

public class ResponseDevList {
	public Header h;
	public ResponseDevListBody b;
	/** the list was asked for parent node 0 */
	public boolean isRootDir;
	/** the list comes from the local cache, the server's reply follows */
	public boolean isDevListCache;
}
