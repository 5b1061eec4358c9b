/*
 * A channel's number, name and stream type; copy builds a new instance field by field, so changes
 * to the copy leave the source object untouched.
 */
package com.Player.Source;

public class TDevChannelInfo {
	public int iChNo;
	public String sDevName = "";
	public int iStreamType;

	public static TDevChannelInfo copy(TDevChannelInfo src) {
		TDevChannelInfo c = new TDevChannelInfo();
		c.iChNo = src.iChNo;
		c.sDevName = src.sDevName;
		c.iStreamType = src.iStreamType;
		return c;
	}
}
