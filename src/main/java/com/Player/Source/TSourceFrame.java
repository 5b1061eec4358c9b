package com.Player.Source;

/**
 * One audio or video frame handed from a source to the decoder. iData holds iLen valid bytes
 * (H.264 Annex B for video, G.711 A-law for audio).
 */
public class TSourceFrame {
	public byte[] iData;
	public int iLen;
	public int EncodeType;// 视频 0=H264; 音频 2=G711A
	public int Framekind;// 1 = key frame
	public int iPTS;// ms since the stream started
	public int iVideoFrameRate;
}
