package com.Player.web.response;

public class ResponseServerBody {
	/** P2P (ust) server */
	public String ust_ip;
	public int ust_port;
	/** account/API server */
	public String auth_ip;
	public int auth_port;
	public int http_port;
}
