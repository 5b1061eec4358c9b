package com.Player.Source;

/**
 * Counts the frames written to a recording so its real frame rate can be given to the MP4.
 */
public class Mp4RecordInfo {
	public long startTime;
	public long endTime;
	public int framesTotal;
	public int iVideoFrameRate;

	public int frameRate() {
		long ms = endTime - startTime;
		if (ms <= 0) {
			return iVideoFrameRate;
		}
		return (int) Math.round(framesTotal * 1000.0 / ms);
	}
}
