/*
 * Encoder settings for one channel stream, read and written through CameraGetDevCodec and
 * CameraSetDevCodec.
 */
package com.Player.Source;

public class TDevCodec {
	public int iChNo;
	public int iStreamType;
	public int iWidth;
	public int iHeight;
	public int iFrameRate;
	public int iBitRate;
}
