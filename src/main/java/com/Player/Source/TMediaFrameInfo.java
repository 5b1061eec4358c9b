package com.Player.Source;

/**
 * Filled by a record download for each frame it hands back.
 */
public class TMediaFrameInfo {
	public int iLen;
	public int iKeyFrame;
}
