package com.video.h264;

import android.util.Log;

import com.Player.Core.PlayerCore;
import com.Player.Source.Mp4RecordInfo;
import com.Player.Source.TSourceFrame;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Picture;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Built-in video path: while ThreadisTrue, takes H.264 frames from PlayerCore, hands each to
 * isRecord, decodes it with JCodec into I420 in pYuvBuffer and marks it for display
 * (bHaveDisplay false), which DecodeDisplay.Yuv2RgbDisplay, run on a second thread from the first
 * picture on, turns into RGB565 for the DisplayHandler. After a picture is shown, isSnap takes any
 * pending snapshot. A frame that fails to decode makes the decoder wait for the next key frame;
 * after PlayerCore.LostFrameMax failures in a row a key frame is requested.
 */
public class DefualtVideoDecodeThread extends Thread
{
	DecodeDisplay	dd;
	PlayerCore		playercore;
	DisplayHandler	handler;
	H264Decoder		decoder		= new H264Decoder();
	byte[][]		picBuffer;
	boolean			waitKeyFrame	= true;
	int				displayWidth	= 0, displayHeight = 0;
	int				rateFrames		= 0;
	long			rateStart		= 0;

	public DefualtVideoDecodeThread(DecodeDisplay decodeDisplay)
	{
		dd = decodeDisplay;
		playercore = decodeDisplay.playercore;
		handler = decodeDisplay.displayHandler;
	}

	@Override
	public void run()
	{
		rateStart = System.currentTimeMillis();
		// A later Play makes a new DisplayHandler: this thread then leaves the frames to its successor.
		while(playercore.ThreadisTrue && dd.displayHandler == handler)
		{
			try
			{
				if(playercore.IsPausing)
				{
					Thread.sleep(10);
					continue;
				}
				TSourceFrame frame = playercore.GetNextVideoFrame();
				if(frame == null || frame.iData == null || frame.iLen <= 0)
				{
					Thread.sleep(5);
					continue;
				}
				dd.dataCount++;
				// A recording's rate is measured by its frames' own times, from the first written to the last.
				Mp4RecordInfo info = playercore.mp4RecordInfo;
				if(info != null)
					info.lastPts = frame.iPTS;
				try
				{
					dd.isRecord(frame);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				if(info == null && playercore.mp4RecordInfo != null)
					playercore.mp4RecordInfo.firstPts = playercore.mp4RecordInfo.lastPts = frame.iPTS;
				if(decode(ByteBuffer.wrap(frame.iData, 0, Math.min(frame.iLen, frame.iData.length))))
				{
					// The shown frame's time (ms) is the play position.
					dd.SetCurrentPlayTime(frame.iPTS);
					dd.setCurrentTime(frame.iPTS);
					dd.isSnap();
				}
				countRate();
			}
			catch(InterruptedException e)
			{
				break;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// Returns true when a picture was decoded.
	boolean decode(ByteBuffer data)
	{
		boolean key = scanKey(data.duplicate());
		if(waitKeyFrame && !key)
		{
			failed();
			return false;
		}
		Picture pic = null;
		try
		{
			if(picBuffer != null)
			{
				pic = decoder.decodeFrame(data, picBuffer);
			}
		}
		catch(Exception e)
		{
			if(playercore.GetOpenLog())
				Log.w("VideoDecode", "decode failed: " + e);
		}
		if(pic == null)
		{
			waitKeyFrame = true;
			failed();
			return false;
		}
		waitKeyFrame = false;
		dd.decodeFailedTimes = 0;
		playercore.isHaveVideodata = true;
		rateFrames++;
		int w = pic.getCroppedWidth() & ~1, h = pic.getCroppedHeight() & ~1;
		if(displayWidth == 0)
		{
			displayWidth = w;
			displayHeight = h;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					dd.Yuv2RgbDisplay(displayWidth, displayHeight);
				}
			}, "Yuv2RgbDisplay").start();
		}
		// The display loop was started for one size; a picture of another size is not shown.
		if(w != displayWidth || h != displayHeight || !playercore.ThreadisTrue)
		{
			return false;
		}
		if(dd.displayHandler.pRGBBuffer == null)
		{
			dd.displayHandler.pRGBBuffer = ByteBuffer.allocate(w * h * 2);
		}
		if(dd.bHaveDisplay)
		{
			if(dd.pYuvBuffer == null || dd.pYuvBuffer.capacity() != w * h * 3 / 2)
			{
				dd.pYuvBuffer = ByteBuffer.allocate(w * h * 3 / 2);
			}
			toI420(pic, w, h, dd.pYuvBuffer.array());
			dd.bHaveDisplay = false;
		}
		return true;
	}

	void failed()
	{
		if(++dd.decodeFailedTimes >= PlayerCore.LostFrameMax)
		{
			dd.decodeFailedTimes = 0;
			playercore.RequForceIFrame();
		}
	}

	// Looks for an IDR slice or SPS; an SPS sizes the decoder's picture buffer.
	boolean scanKey(ByteBuffer buf)
	{
		boolean key = false;
		ByteBuffer nal;
		while((nal = H264Utils.nextNALUnit(buf)) != null)
		{
			if(!nal.hasRemaining())
				continue;
			int type = nal.get(nal.position()) & 0x1f;
			if(type == 7)
			{
				nal.get();
				SeqParameterSet sps = H264Utils.readSPS(nal);
				int size = (sps.picWidthInMbsMinus1 + 1) * 16 * (sps.picHeightInMapUnitsMinus1 + 1) * 16
						* (sps.frameMbsOnlyFlag ? 1 : 2);
				if(picBuffer == null || picBuffer[0].length != size)
				{
					picBuffer = new byte[3][size];
				}
				key = true;
			}
			else if(type == 5)
			{
				key = true;
			}
		}
		return key;
	}

	// JCodec keeps samples as value - 128; I420 wants them unsigned, planes back to back.
	static void toI420(Picture pic, int w, int h, byte[] out)
	{
		int o = 0;
		for(int p = 0; p < 3; p++)
		{
			int sh = p == 0 ? 0 : 1;
			int stride = pic.getPlaneWidth(p);
			int x0 = pic.getStartX() >> sh, y0 = pic.getStartY() >> sh;
			byte[] src = pic.getPlaneData(p);
			for(int y = 0; y < (h >> sh); y++)
			{
				int s = (y0 + y) * stride + x0;
				for(int x = 0; x < (w >> sh); x++)
				{
					out[o++] = (byte)(src[s + x] + 128);
				}
			}
		}
	}

	void countRate()
	{
		long now = System.currentTimeMillis();
		if(now - rateStart >= 1000)
		{
			dd.DisplayFrameRate = (int)(rateFrames * 1000 / (now - rateStart));
			rateFrames = 0;
			rateStart = now;
		}
	}
}
