package com.Player.Source;

public class TCameraParam {
	public int iChNo;
	public int iBrightness;
	public int iContrast;
	public int iSaturation;
	public int iHue;
	public int iFlip;
	public int iMirror;
}
