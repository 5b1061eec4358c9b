package com.mp4.maker;

import android.content.Context;
import android.util.Log;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records H.264 (Annex B) frames into an .mp4. The frames are kept in a spool file in the app's
 * cache dir while recording, because the file name and the frame rate are known only when the
 * recording is saved; WriteMP4 then muxes them with JCodec's MP4 muxer at a constant frame rate.
 * A file always starts at a key frame (an IDR slice or an SPS): frames before it are dropped, and
 * ChangeTootherMP4 splits at the next key frame, so the parts follow on without a gap.
 */
public class MP4make
{
	File				spoolFile;
	DataOutputStream	spool;
	int					frameCount	= 0;
	int					videoframerate	= 0;
	int					lastFrameRate	= 0;
	ByteBuffer			sps;
	String				splitName;
	Context				splitContext;

	public void initMP4Writer(Context context)
	{
		try
		{
			closeSpool();
			File dir = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
			dir.mkdirs();
			spoolFile = File.createTempFile("mp4make", ".h264", dir);
			spool = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(spoolFile)));
			frameCount = 0;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			spool = null;
		}
	}

	/**
	 * Adds one frame. FrameRate is the player's rate, used when setVideoframerate never gives one.
	 * EncodeType and pts are not needed: the muxed file runs at a constant rate.
	 */
	public synchronized void writevideoframeEx(byte[] data, int len, int FrameRate, int EncodeType, long pts)
	{
		if(spool == null || data == null || len <= 4)
		{
			return;
		}
		len = Math.min(len, data.length);
		if(FrameRate > 0)
		{
			lastFrameRate = FrameRate;
		}
		ByteBuffer buf = ByteBuffer.wrap(data, 0, len);
		if((frameCount == 0 || splitName != null) && !isKeyFrame(buf.duplicate()))
		{
			if(frameCount == 0)
				return;
		}
		else if(splitName != null)
		{
			Context c = splitContext;
			WriteMP4(splitName);
			initMP4Writer(c);
		}
		try
		{
			spool.writeInt(len);
			spool.write(data, 0, len);
			frameCount++;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	// Finds the SPS (kept for the picture size) and tells whether the frame can start a file.
	boolean isKeyFrame(ByteBuffer buf)
	{
		boolean key = false;
		ByteBuffer nal;
		while((nal = H264Utils.nextNALUnit(buf)) != null)
		{
			if(!nal.hasRemaining())
			{
				continue;
			}
			int type = nal.get(nal.position()) & 0x1f;
			if(type == 7)
			{
				if(sps == null)
				{
					ByteBuffer b = nal.duplicate();
					b.get();
					sps = ByteBuffer.allocate(b.remaining()).put(b);
					sps.flip();
				}
				key = true;
			}
			else if(type == 5)
			{
				key = true;
			}
		}
		return key && sps != null;
	}

	public int getMP4FrameSize()
	{
		return frameCount;
	}

	public void setVideoframerate(int framerate)
	{
		videoframerate = framerate;
	}

	/**
	 * Muxes the recorded frames into fileName and ends this recording.
	 * 
	 * @return the number of frames written, or -1 on failure
	 */
	public synchronized int WriteMP4(String fileName)
	{
		if(spool == null)
		{
			return -1;
		}
		int frames = frameCount;
		int rate = videoframerate > 0 ? videoframerate : (lastFrameRate > 0 ? lastFrameRate : 25);
		SeekableByteChannel out = null;
		File part = null;
		DataInputStream in = null;
		try
		{
			closeSpool();
			File file = new File(fileName);
			if(file.getParentFile() != null)
			{
				file.getParentFile().mkdirs();
			}
			// muxed beside it and renamed when complete, so the .mp4 never shows half written
			part = new File(fileName + ".part");
			out = NIOUtils.writableChannel(part);
			MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
			VideoCodecMeta meta = VideoCodecMeta.createSimpleVideoCodecMeta(
					H264Utils.getPicSize(H264Utils.readSPS(sps)), ColorSpace.YUV420);
			MuxerTrack track = muxer.addVideoTrack(Codec.H264, meta);
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(spoolFile)));
			for(int i = 0; i < frames; i++)
			{
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				track.addFrame(Packet.createPacket(ByteBuffer.wrap(data), i, rate, 1, i, Packet.FrameType.UNKNOWN, null));
			}
			muxer.finish();
			out.close();
			if(!part.renameTo(file))
			{
				throw new IOException("cannot rename " + part);
			}
			Log.d("MP4make", "WriteMP4 " + fileName + ", frames " + frames + ", fps " + rate);
			return frames;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		finally
		{
			splitName = null;
			splitContext = null;
			NIOUtils.closeQuietly(out);
			NIOUtils.closeQuietly(in);
			spoolFile.delete();
			if(part != null)
			{
				part.delete();
			}
			frameCount = 0;
		}
	}

	/**
	 * Ends this part at the next key frame: what is recorded until then is saved as fileName, and
	 * recording goes on into a new file from that key frame. Later calls before the split are
	 * ignored.
	 */
	public synchronized void ChangeTootherMP4(Context context, String fileName)
	{
		if(splitName == null && spool != null)
		{
			splitName = fileName;
			splitContext = context;
		}
	}

	void closeSpool() throws IOException
	{
		if(spool != null)
		{
			spool.close();
			spool = null;
		}
	}
}
