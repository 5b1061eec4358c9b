package com.Player.Source;

/**
 * Counts the frames written to a recording so its real frame rate can be given to the MP4.
 */
public class Mp4RecordInfo {
	public long startTime;
	public long endTime;
	/** The own times (ms) of the first and the last frame written. */
	public int firstPts, lastPts;
	public int framesTotal;
	public int iVideoFrameRate;

	public int frameRate() {
		long ms = lastPts - firstPts;
		if (ms <= 0) {
			return iVideoFrameRate;
		}
		// n frames span n - 1 frame intervals
		return (int) Math.round((framesTotal - 1) * 1000.0 / ms);
	}
}
