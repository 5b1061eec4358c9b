package com.Player.Source;

/**
 * Device/channel settings as an OWSP device reports them.
 */
public class TDvrInfoSetting {
	public String DevName = "";
	public int ChNo;
	public String ChannelName = "";
	public int StreamType;
}
