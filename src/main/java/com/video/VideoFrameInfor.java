package com.video;

/**
 * One converted picture: its size, as YuvDecode hands it back to DecodeDisplay.Yuv2RgbDisplay.
 */
public class VideoFrameInfor
{
	public int	VideoWidth	= 0;
	public int	VideoHeight	= 0;
}
