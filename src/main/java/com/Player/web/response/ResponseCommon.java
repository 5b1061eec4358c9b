package com.Player.web.response;

import com.Player.web.websocket.Header;

/** Reply without a body. */
public class ResponseCommon {
	public Header h;
	/** set when the login was answered locally, without an account */
	public boolean isLocalLogin;
}
