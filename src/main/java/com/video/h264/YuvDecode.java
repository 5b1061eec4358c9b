package com.video.h264;

import com.video.VideoFrameInfor;

import java.nio.ByteBuffer;

/**
 * YUV420 planar (I420: Y plane, then U, then V) to RGB565, as Bitmap.copyPixelsFromBuffer reads
 * it (one little-endian 16 bit word a pixel). BT.601 limited range, integer arithmetic.
 */
public class YuvDecode
{
	/**
	 * @return the size of the converted picture, or null when a buffer is too small for it
	 */
	public VideoFrameInfor DecodeOneFrame(ByteBuffer pYuv, int width, int height, ByteBuffer pRgb)
	{
		int ySize = width * height;
		int cw = (width + 1) / 2;
		int cSize = cw * ((height + 1) / 2);
		if(width <= 0 || height <= 0 || pYuv.capacity() < ySize + 2 * cSize || pRgb.capacity() < ySize * 2)
		{
			return null;
		}
		byte[] yuv = pYuv.array();
		int uOff = pYuv.arrayOffset() + ySize;
		int vOff = uOff + cSize;
		int yOff = pYuv.arrayOffset();
		synchronized(pRgb)
		{
			byte[] rgb = pRgb.array();
			int o = pRgb.arrayOffset();
			for(int j = 0; j < height; j++)
			{
				int cRow = (j >> 1) * cw;
				for(int i = 0; i < width; i++)
				{
					int c = 298 * ((yuv[yOff + j * width + i] & 0xff) - 16);
					int d = (yuv[uOff + cRow + (i >> 1)] & 0xff) - 128;
					int e = (yuv[vOff + cRow + (i >> 1)] & 0xff) - 128;
					int r = clip((c + 409 * e + 128) >> 8);
					int g = clip((c - 100 * d - 208 * e + 128) >> 8);
					int b = clip((c + 516 * d + 128) >> 8);
					int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
					rgb[o++] = (byte)p;
					rgb[o++] = (byte)(p >> 8);
				}
			}
			pRgb.rewind();
		}
		VideoFrameInfor info = new VideoFrameInfor();
		info.VideoWidth = width;
		info.VideoHeight = height;
		return info;
	}

	static int clip(int v)
	{
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
