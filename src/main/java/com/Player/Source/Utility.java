/*
 * Time-display helper.
 */
package com.Player.Source;

public class Utility {
	/** ms to "HH:MM:SS". */
	public static String FormateTime(int ms) {
		// Negative input becomes 0; 3,725,000 ms gives 3725 s, shown as 01:02:05.
		int s = Math.max(ms, 0) / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}
}
