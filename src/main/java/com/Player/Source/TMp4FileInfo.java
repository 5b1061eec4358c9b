/*
 * MP4 file summary: frames, duration in milliseconds, fps and picture size.
 */
package com.Player.Source;

public class TMp4FileInfo {
	public int totalframenum;
	public int totaltime;// ms
	public int fps;
	public int width;
	public int height;
}
