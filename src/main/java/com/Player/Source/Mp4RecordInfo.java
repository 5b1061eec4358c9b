package com.Player.Source;

/**
 * Counts the frames written to a recording so its real frame rate can be given to the MP4.
 */
public class Mp4RecordInfo {
	public long startTime;
	public long endTime;
	/** When the last frame was written; the save (endTime) may come later. */
	public long lastTime;
	public int framesTotal;
	public int iVideoFrameRate;

	public int frameRate() {
		long ms = lastTime - startTime;
		if (ms <= 0) {
			return iVideoFrameRate;
		}
		// n frames span n - 1 frame intervals
		return (int) Math.round((framesTotal - 1) * 1000.0 / ms);
	}
}
