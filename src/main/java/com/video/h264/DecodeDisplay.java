/*
 * Drives playback, snapshots and recording for one PlayerCore stream. Play resets counters, builds
 * a DisplayHandler and starts audio and video decoding, either with the default threads or through
 * the core's audio decode listener, then starts a one-second timer when ServerType is 100.
 * Yuv2RgbDisplay turns pYuvBuffer into displayHandler.pRGBBuffer and posts the frame size to the
 * handler. isRecord feeds frames into an MP4make muxer from a key frame on, and isSnap saves the
 * shown bitmap as JPEG. Stop ends the conversion loop, finishes recording and talk audio, and
 * drops the RGB buffer. SetParam must come first, since most methods dereference playercore.
 */
package com.video.h264;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.Player.Core.PlayerCore;
import com.Player.Source.Mp4RecordInfo;
import com.Player.Source.TSourceFrame;
import com.mp4.maker.MP4make;
import com.video.VideoFrameInfor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"SimpleDateFormat", "HandlerLeak"})
public class DecodeDisplay
{
	// Default frame size until Yuv2RgbDisplay stores the size of a converted frame; GetFrameWidth
	// and GetFrameHeight return these.
	public int					VideoWidth			= 352;																// 视频宽默认
	public int					VideoHeight			= 288;																// 视频高默认

	public ImageView			mImageView;
	public PlayerCore			playercore;

	public DisplayHandler		displayHandler		= null;

	public static int			H264Type			= 2;

	private Timer				timer;
	public int					DisplayFrameRate	= 0;																// 当前播放帧率
	// Seconds counted by the timer while not pausing, only when ServerType is 100;
	// GetCurrentPlayTime turns it into milliseconds.
	public int					playTimeSev			= 0;
	// Set through SetCurrentPlayTime and reset to 0 by Stop; returned by GetCurrentPlayTime unless
	// the timer path applies.
	public int					CurrentPlayTime		= 0;
	public int					CurrentTime			= 0;

	// Null while no recording is open; isRecord creates it at a key frame and StopVideRecord
	// writes the file and nulls it, so non-null means a recording is in progress.
	public MP4make				mp4make				= null;

	private AudioTrack			audioTrack			= null;

	public long					dataCount			= 0;

	int							decodeFailedTimes	= 0;

	// Created lazily by the first conversion in Yuv2RgbDisplay, whose decode step runs while
	// holding this object's lock.
	public YuvDecode			myYuvDecode			= null;
	public ByteBuffer			pYuvBuffer			= null;										// yuv数据缓存
	// Yuv2RgbDisplay converts only while this is false and sets it true after a successful
	// conversion, so each clearing yields at most one conversion of pYuvBuffer.
	public boolean				bHaveDisplay		= true;

	public DecodeDisplay()
	{

	}

	/**
	 * 在后台线程触发垃圾回收
	 */
	public void RealeaseGC()
	{
		// Runs System.gc on a new thread so the caller, such as Stop, returns at once; any
		// exception is only printed.
		new Thread(new Runnable()
		{
			@Override
			public synchronized void run()
			{
				try
				{
					Log.e("ThreadRealeaseGC", "ThreadRealeaseGC run");
					System.gc();
					Thread.sleep(100);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 释放资源
	 */
	public void StopPlayerCore()
	{
		// playercore.Stop runs on its own thread, so the caller does not wait for it and
		// exceptions are only printed.
		new Thread(new Runnable()
		{
			@Override
			public synchronized void run()
			{
				try
				{
					Log.e("ThreadStopPlayerCore", "ThreadStopPlayerCore run");
					playercore.Stop();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 停止录制视频并保存
	 */
	public synchronized void StopVideRecord()
	{
		try
		{
			// Clearing the flag first stops isRecord from adding frames while the file is being
			// written.
			playercore.SetSnapVideo(false);
			if(mp4make == null)
			{
				return;
			}
			Log.d("SaveVideRecord ", mp4make.getMP4FrameSize() + "");
			// With no frames written, returns leaving mp4make and mp4RecordInfo in place, so
			// nothing is written or broadcast.
			if(mp4make.getMP4FrameSize() <= 0)
			{
				return;
			}

			String tmpmp4Name = "";

			if(playercore.mp4RecordInfo != null)
			{
				playercore.mp4RecordInfo.endTime = System.currentTimeMillis();
			}

			int frames = playercore.mp4RecordInfo.framesTotal;
			// Duration in milliseconds used only for the log, e.g. start 1000 and end 11000 give
			// 10000.
			long timeL = playercore.mp4RecordInfo.endTime - playercore.mp4RecordInfo.startTime;

			Log.d("StopVideRecord", "VideRecord Frames:" + frames + ",VideRecord time:" + timeL + ",video framerate:" + playercore.mp4RecordInfo.iVideoFrameRate);

			File sddir = new File(playercore.VIDEO_PATH);
			if(!sddir.exists())
			{
				sddir.mkdirs();
			}
			// A non-empty TempVideoName gives a fixed name under VIDEO_PATH; otherwise the name is
			// FilenamePrefix, a 17-digit timestamp to the millisecond, then "_fps" and
			// mp4RecordInfo.frameRate().
			if(!TextUtils.isEmpty(playercore.TempVideoName))
			{
				tmpmp4Name = playercore.VIDEO_PATH + playercore.TempVideoName + ".mp4";
			}
			else
			{
				Date now = new Date(); // 获取当前时间
				@SuppressWarnings("deprecation")
				String name = (new SimpleDateFormat("yyyyMMddHHmmssSSS")).format(now);
				tmpmp4Name = playercore.VIDEO_PATH + playercore.FilenamePrefix + name + "_fps" + playercore.mp4RecordInfo.frameRate() + ".mp4";
			}

			if(mp4make != null)
			{
				if(mp4make.getMP4FrameSize() <= 0)
				{
					return;
				}
				if(playercore.mp4RecordInfo != null)
				{
					// The file frame rate is the iVideoFrameRate of the last recorded frame,
					// stored by isRecord.
					mp4make.setVideoframerate(playercore.mp4RecordInfo.iVideoFrameRate);
				}
				mp4make.WriteMP4(tmpmp4Name);

				// Nulling mp4make and mp4RecordInfo ends the recording; if recording stays on, the
				// next isRecord call waits for a key frame and opens a new muxer with fresh
				// counters.
				mp4make = null;
			}
			playercore.mp4RecordInfo = null;
			// 通知系统媒体库扫描新文件，可以直接在android系统相册中看到新增的内容。
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(new File(tmpmp4Name));
			mediaScanIntent.setData(contentUri);
			if(playercore.mContext != null)
				playercore.mContext.sendBroadcast(mediaScanIntent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * 录制视频 自动分包
	 */
	public void ChangeTootherMP4()
	{
		try
		{
			// Called by isRecord when the frame limit is passed and bcycle is set. Unlike
			// StopVideRecord it keeps mp4make and mp4RecordInfo, so recording goes on and
			// framesTotal keeps counting across parts.
			if(mp4make == null)
			{
				return;
			}
			Log.d("SaveVideRecord ", mp4make.getMP4FrameSize() + "");
			if(mp4make.getMP4FrameSize() <= 0)
			{
				return;
			}

			String tmpmp4Name = "";

			File sddir = new File(playercore.VIDEO_PATH);
			if(!sddir.exists())
			{
				sddir.mkdirs();
			}

			Date now = new Date(); // 获取当前时间
			@SuppressWarnings("deprecation")
			String name = (new SimpleDateFormat("yyyyMMddHHmmssSSS")).format(now);
			// No "_fps" suffix here, and TempVideoName is not used, so each part gets its own
			// timestamped name.
			tmpmp4Name = playercore.VIDEO_PATH + playercore.FilenamePrefix + name + ".mp4";

			if(mp4make != null)
			{
				if(mp4make.getMP4FrameSize() <= 0)
				{
					return;
				}
				if(playercore.mp4RecordInfo != null)
				{
					mp4make.setVideoframerate(playercore.mp4RecordInfo.iVideoFrameRate);
				}
				mp4make.ChangeTootherMP4(playercore.mContext.getApplicationContext(), tmpmp4Name);
			}
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri1 = Uri.fromFile(new File(tmpmp4Name));
			mediaScanIntent.setData(contentUri1);
			if(playercore.mContext != null)
				playercore.mContext.sendBroadcast(mediaScanIntent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * 开始播放
	 */
	public void Play()
	{
		decodeFailedTimes = 0;
		dataCount = 0;
		DisplayFrameRate = 0;
		playercore.ThreadisTrue = true;

		// Releases a track left from an earlier run before the new decode threads start.
		if(audioTrack != null)
		{
			audioTrack.release();
			audioTrack = null;
		}

		// A new handler for each Play, bound to the current core and image view; Yuv2RgbDisplay
		// posts frame sizes to it.
		displayHandler = new DisplayHandler(playercore, mImageView);
		// With no listener the default audio and video decode threads start; otherwise the
		// listener starts both.
		if(playercore.getAudioDecodeListener() == null)
		{
			DefualtAudioDecodeThread audioDecodeThread = new DefualtAudioDecodeThread(playercore, this);
			audioDecodeThread.start();
			DefualtVideoDecodeThread videoDecodeThread = new DefualtVideoDecodeThread(this);
			videoDecodeThread.start();
		}
		else
		{
			playercore.getAudioDecodeListener().StartAudioDecode(playercore, this);
			playercore.getAudioDecodeListener().startVideoDecode(this);
		}

		// 开启定时器
		startTimer();
	}

	// Cancels any old timer so repeated Play calls keep one. The task first runs at once and then
	// every 1000 ms, so after about 2 s of unpaused play playTimeSev is 3.
	void startTimer()
	{
		// 仅 ServerType 为 100 时计时
		if(playercore.ServerType != 100)
			return;
		// 播放时间初始化
		playTimeSev = 0;
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if(!playercore.IsPausing)
				{
					playTimeSev++;
				}
			}
		}, 0, 1000);
	}

	// Mirrors startTimer: does nothing unless ServerType is 100, then resets the count and cancels
	// the timer.
	void stopTimer()
	{
		// 仅 ServerType 为 100 时计时
		if(playercore.ServerType != 100)
			return;
		// 播放时间初始化
		playTimeSev = 0;
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 停止
	 */
	public void Stop()
	{
		// Clearing this ends the Yuv2RgbDisplay loop, whose while condition reads it.
		playercore.ThreadisTrue = false;  
		CurrentPlayTime = 0;

		playercore.isWriteMp4Data = false;
		
		// Runs synchronously; StopRecordAudio then blocks until PPTisover turns true.
		StopVideRecord();

		StopRecordAudio();

		RealeaseGC();

		if(displayHandler != null && displayHandler.pRGBBuffer != null)
		{
			// Once pRGBBuffer is null, Yuv2RgbDisplay skips conversion and only sleeps.
			synchronized(displayHandler.pRGBBuffer)
			{
				displayHandler.pRGBBuffer = null;
			}
		}

		// 停止定时器
		stopTimer();
	}

	public void SetCurrentPlayTime(int time)
	{
		CurrentPlayTime = time;
	}

	// Must be called before Play and the other methods, which use playercore and mImageView.
	public void SetParam(PlayerCore playercore, ImageView mImageView)
	{
		this.playercore = playercore;
		this.mImageView = mImageView;
	}

	/**
	 * 当前画面的快照画面
	 */
	public void isSnap()
	{
		// Runs only while a snapshot is requested and the view is visible; if no bitmap exists yet
		// it returns with the request still set, so a later call tries again.
		if(playercore.GetIsSnapPicture() && mImageView.getVisibility() == View.VISIBLE)
		{
			Log.d("GetIsSnapPicture", "GetIsSnapPicture 截图中");
			if(displayHandler != null && displayHandler.bm == null)
			{
				return;
			}
			try
			{
				File sddir = new File(playercore.ALBUM_PATH);
				if(!sddir.exists())
				{
					sddir.mkdirs();
				}
				// A PictureName shorter than 2 characters, e.g. "" or "a", gets a timestamped name
				// with FilenamePrefix; otherwise the file is ALBUM_PATH plus PictureName.
				if(playercore.PictureName.length() < 2)
				{
					Date now = new Date(); // 获取当前时间
					@SuppressWarnings("deprecation")
					String name = (new SimpleDateFormat("yyyyMMddHHmmssSSS")).format(now);
					String jpegName = playercore.ALBUM_PATH + playercore.FilenamePrefix + name + ".jpeg";
					File jpegFile = new File(jpegName);
					if(!jpegFile.exists())
					{
						jpegFile.createNewFile();
					}
					try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jpegFile)))
					{
						// JPEG quality 80; the try-with-resources closes the stream after the
						// flush.
						displayHandler.bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						bos.flush(); // 写入sd卡
					} // 关闭相关操作

					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(jpegFile);
					mediaScanIntent.setData(contentUri);
					if(playercore.mContext != null)
						playercore.mContext.sendBroadcast(mediaScanIntent);
						// 写入成功添加系统MediaProvider，可以直接在android系统相册中看到新增的内容。
						if(playercore.mContext != null)
						{
							Uri uri = Uri.parse("file://" + jpegName);
							playercore.mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
						}
				}
				else
				{
					String sdFile = playercore.ALBUM_PATH + playercore.PictureName;
					File jpegFile = new File(sdFile);
					if(!jpegFile.exists())
					{
						jpegFile.createNewFile();
					}
					try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jpegFile)))
					{
						displayHandler.bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						bos.flush(); // 写入sd卡
					} // 关闭相关操作

					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(jpegFile);
					mediaScanIntent.setData(contentUri);
					if(playercore.mContext != null)
						playercore.mContext.sendBroadcast(mediaScanIntent);
						// 写入成功添加系统MediaProvider，可以直接在android系统相册中看到新增的内容。
						if(playercore.mContext != null)
						{
							Uri uri = Uri.parse("file://" + sdFile);
							playercore.mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
						}
				}

				// The request is cleared on success and on either I/O failure, so one request
				// yields at most one attempt after a bitmap exists.
				playercore.SetSnapPicture(false);
			}
			catch(FileNotFoundException e)
			{
				playercore.SetSnapPicture(false);
				e.printStackTrace();
			}
			catch(IOException e)
			{
				playercore.SetSnapPicture(false);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 录制视频
	 * 
	 * @param Frame
	 * @throws IOException
	 */
	public void isRecord(TSourceFrame Frame) throws IOException
	{
		// With recording switched off, an open muxer that holds frames is finished here; one with
		// no frames is left as is.
		if(playercore.GetIsSnapVideo() == false)
		{
			if(mp4make != null)
			{
				if(mp4make.getMP4FrameSize() <= 0)
				{
					return;
				}
				Log.w("mp4make.size", "mp4make size is:" + mp4make.getMP4FrameSize() + ",检测到录像停止了主动停止");
				StopVideRecord();
				try
				{
					Thread.sleep(10);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			return;
		}

		// Frame-count limit rate used when playercore.FrameRate is below 1.
		int FrameRate = 5;

		// 尚未开始录像时判断当前帧是否为关键帧，编码类型 2、3 直接视为关键帧
		if(mp4make == null)
		{
			// Key-frame check runs only before a muxer exists. It scans the first min(iLen, 1024)
			// bytes for 00 00 01 at i+1 and reads the NAL type from the low 5 bits at i+4; e.g. 00
			// 00 00 01 67 gives 0x67 & 0x1f = 7, so the frame counts as a key frame.
			Frame.Framekind = 0;
			if(Frame.EncodeType != 2 && Frame.EncodeType != 3)
			{
				int dest = Frame.iLen > 1024 ? 1024 : Frame.iLen;
				for(int i = 0; i < (dest - 4); i++)
				{
					if(Frame.iData[i + 1] == 0 && Frame.iData[i + 2] == 0 && Frame.iData[i + 3] == 1)
					{
						int type = Frame.iData[i + 4] & 0x1f;
						if(type == 5 || type == 7 || type == 0)
						{
							Frame.Framekind = 1;
							if(playercore.GetOpenLog())
								Log.d("假设不是I帧", "证明是I帧");
							break;
						}
					}
				}
			}
			else
			{
				Frame.Framekind = 1;
			}
		}

		// 从关键帧开始录像
		if(mp4make == null && Frame.Framekind == 1)
		{
			// The muxer opens only on a key frame; frames before one are dropped.
			mp4make = new MP4make();
			// 初始化录像数据
			mp4make.initMP4Writer(playercore.mContext.getApplicationContext());
		}

		if(mp4make != null)
		{
			if(playercore.FrameRate >= 1)
			{
				FrameRate = playercore.FrameRate;
			}

			playercore.isWriteMp4Data = true;

			// Created on the first written frame with the start time; it persists across
			// ChangeTootherMP4 parts.
			if(playercore.mp4RecordInfo == null)
			{
				playercore.mp4RecordInfo = new Mp4RecordInfo();
				playercore.mp4RecordInfo.startTime = System.currentTimeMillis();
			}
			playercore.mp4RecordInfo.framesTotal++;
			playercore.mp4RecordInfo.iVideoFrameRate = Frame.iVideoFrameRate;

			// Passes playercore.FrameRate as is; the default of 5 above only affects the frame
			// limit.
			mp4make.writevideoframeEx(Frame.iData, Frame.iLen, playercore.FrameRate, Frame.EncodeType, Frame.iPTS);

			// 超过最大录制帧数时分包或停止
			int totalp = FrameRate * playercore.Videorecordtime;
			if(mp4make.getMP4FrameSize() > totalp)
			{
				Log.w("mp4make.size", "mp4make size is:" + mp4make.getMP4FrameSize() + ",超过最大录制时间停止");
				if(playercore.bcycle)
				{
					ChangeTootherMP4();
				}
				else
				{
					StopVideRecord();
				}
			}
		}
	}

	public int testG711adecode() throws Exception
	{
		// Reads the file in 324-byte chunks until read returns 0 or less, keeping no data; errors
		// are printed and 0 is returned.
		File file = new File("/data/g711a.data");
		try(FileInputStream fis = new FileInputStream(file))
		{
			ByteBuffer m_in_buf = ByteBuffer.allocate(324);

			int bytesRead = 0;

			m_in_buf.position(0);
			bytesRead = fis.read(m_in_buf.array(), m_in_buf.position(), 324);
			while(bytesRead > 0)
			{
				m_in_buf.position(0);

				bytesRead = fis.read(m_in_buf.array(), m_in_buf.position(), 324);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

		}
		return 0;
	}

	public int testMpeg4decode() throws Exception
	{
		// Reads at most one 10240-byte block and logs the time between two clock reads; returns 0.
		File file = new File("/data/test.mp4");
		try(FileInputStream fis = new FileInputStream(file))
		{
			ByteBuffer m_in_buf = ByteBuffer.allocate(10240);

			int bytesRead = 0;

			m_in_buf.position(0);
			bytesRead = fis.read(m_in_buf.array(), m_in_buf.position(), 10240);
			if(bytesRead > 0)
			{
				m_in_buf.position(0);

				long time = System.currentTimeMillis();

				Log.d("Decode", "Mpeg4Decode cost time is" + (System.currentTimeMillis() - time));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

		}
		return 0;
	}

	public int GetCurrentPlayTime()
	{
		// Milliseconds from the timer when ControlMp4PlaySpeed is non-zero and ServerType is 100;
		// otherwise CurrentPlayTime.
		if(playercore.ControlMp4PlaySpeed != 0 && playercore.ServerType == 100)
		{
			return (playTimeSev * 1000);
		}
		else
		{
			return CurrentPlayTime;
		}
	}

	public int GetFrameWidth()
	{
		return VideoWidth;
	}

	public int GetFrameHeight()
	{
		return VideoHeight;
	}

	public int GetPlayFrameRate()
	{
		return DisplayFrameRate;
	}

	public void StartRecordAudio()
	{
		// Set before the capture thread or listener starts, so capture sees it as on.
		playercore.IsPPTaudio = true;
		if(playercore.getAudioDecodeListener() == null)
		{
			DefualtRecoredThread recored = new DefualtRecoredThread(playercore);
			recored.start();
		}
		else
		{
			playercore.getAudioDecodeListener().StartTalk(playercore);
		}
	}

	public void StopRecordAudio()
	{
		// Returns only once PPTisover is true, polling every 20 ms; Stop waits here too.
		try
		{
			// 标示停止采集音频 等待采集线程退出
			playercore.IsPPTaudio = false;
			// 等待线程结束
			while(!playercore.PPTisover)
			{
				Thread.sleep(20);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public long getDataCount()
	{
		return dataCount;
	}

	public void setDataCount(long dataCount)
	{
		this.dataCount = dataCount;
	}

	// Yuv 转 Rgb 并通知显示
	void Yuv2RgbDisplay(int width, int height)
	{
		long beg = 0;
		// Runs on the caller's thread until ThreadisTrue is false. Each pass sleeps 2 ms, plus 5
		// ms when there is nothing to convert. Exceptions are printed and the loop goes on.
		while(playercore.ThreadisTrue)
		{
			VideoFrameInfor frameInfo = null;
			try
			{
				Thread.sleep(2);
				if(displayHandler.pRGBBuffer != null && pYuvBuffer != null && bHaveDisplay == false)
				{
					if(myYuvDecode == null)
					{
						myYuvDecode = new YuvDecode();
					}
					if(myYuvDecode != null)
					{
						synchronized(myYuvDecode)
						{
							if(playercore.GetOpenLog())
								beg = System.currentTimeMillis();
							frameInfo = myYuvDecode.DecodeOneFrame(pYuvBuffer, width, height, displayHandler.pRGBBuffer);
							if(playercore.GetOpenLog())
								Log.w("DisplayThread", " Yuv2Rgb cost time:" + (System.currentTimeMillis() - beg));
							if(frameInfo != null)
							{
								frameInfo.VideoWidth = width;
								frameInfo.VideoHeight = height;
								bHaveDisplay = true;
							}
						}
					}
					if(frameInfo != null)
					{
						// 本次分辨率不正确的时候重新显示分辨率
						VideoWidth = frameInfo.VideoWidth;
						VideoHeight = frameInfo.VideoHeight;
						// The handler gets the width in arg1 and the height in arg2.
						Message msg = displayHandler.obtainMessage();
						msg.arg1 = VideoWidth;
						msg.arg2 = VideoHeight;
						displayHandler.sendMessage(msg);
					}
				}
				else
				{
					Thread.sleep(5);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public int getCurrentTime()
	{
		return CurrentTime;
	}

	public void setCurrentTime(int currentTime)
	{
		CurrentTime = currentTime;
	}

	static int index = 0;

	public void recycleBitmap()
	{
		// Recycles only a bitmap not yet recycled; a recycled bitmap can no longer be drawn or
		// compressed by isSnap.
		if(mImageView != null && displayHandler != null && displayHandler.bm != null && !displayHandler.bm.isRecycled())
		{
			displayHandler.bm.recycle();
		}
	}
}
