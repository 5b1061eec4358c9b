package com.Player.Source;

/**
 * Filled by a record download for each frame it hands back.
 */
public class TMediaFrameInfo {
	public int iFrameType;// 0 视频, 1 音频
	public int iEncodeType;
	public int iLen;
	public int iPTS;
	public int iKeyFrame;
}
