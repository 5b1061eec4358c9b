/*
 * Plain holder of four public int fields describing one frame, with no behavior.
 */
package com.stream;

public class FrameInfor {
	public int FrameRate;
	public int TimeIndex;
	public int Framesize;
	public int Iframe;
}
