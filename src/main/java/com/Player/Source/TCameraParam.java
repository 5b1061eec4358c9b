/*
 * Camera image parameters of one channel, read and written through SourceInterface.
 */
package com.Player.Source;

public class TCameraParam {
	public int iChNo;
	public int iBrightness;
}
