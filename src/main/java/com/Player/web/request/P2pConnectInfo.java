package com.Player.web.request;

/** Connection info of a device channel, sent along with alarm settings. */
public class P2pConnectInfo {
	public String umid;
	public String user;
	public String passwd;
	public String dev_name;
	public String dev_id;
	public int channel;
}
