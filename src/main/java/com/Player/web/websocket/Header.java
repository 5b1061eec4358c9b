package com.Player.web.websocket;

/** Header of every cloud reply: e is the result code (200 = success), s the session id. */
public class Header {
	public int e;
	public String s;
}
