package com.Player.web.response;

import com.Player.web.websocket.Header;

/** Server lookup reply, also kept as the saved best-server record. */
public class ResponseServer {
	public Header h;
	public ResponseServerBody b;
	public boolean isSelect;
	public String userName;
	/** host given to setupHost when the record was saved */
	public String host;
	public int month;
	public int day;
}
