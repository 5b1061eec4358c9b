/*
 * Wraps a separate native MP4 parser the same way AllStreamParser wraps its own. The constructor
 * creates a native handle, instance methods forward it to static native methods, and Cleanup
 * passes it to Destroy. Video and audio reads each reuse their own preallocated TSourceFrame, and
 * GetMp4FileInfo reuses tempMp4FileInfo. GetMp4FileInfo works from a file name alone, without the
 * handle.
 */
package com.stream;

import com.Player.Source.Date_Time;
import com.Player.Source.TMp4FileInfo;
import com.Player.Source.TSourceFrame;

import java.nio.ByteBuffer;

public class Mp4StreamParser
{

	/**
	 * Handle from Initialize, assigned only in the constructor; Cleanup does not clear it.
	 */
	private long allStreamParser = 0;
	/**
	 * Video and audio have separate result slots, so alternating GetNextVideoFrame and
	 * GetNextAudioFrame calls pass different objects, and each slot is reused on every call of its
	 * own kind.
	 */
	public TSourceFrame tempVideoSourceFrame=new TSourceFrame();
	public TSourceFrame tempAudioSourceFrame=new TSourceFrame();
	public TMp4FileInfo tempMp4FileInfo=new TMp4FileInfo();

	public Mp4StreamParser()
	{
		// Uses a fixed type code instead of one chosen by the caller.
		allStreamParser=Initialize(100);
	}

	public void Cleanup()
	{
		Destroy(allStreamParser);
	}
	
	
	public int Play()
	{
		return Play(allStreamParser);
	}
	public int Pause()
	{
		return Pause(allStreamParser);
	}
	public int Resume()
	{
		return Resume(allStreamParser);
	}
	public void Stop()
	{
		Stop(allStreamParser);
	}
	public int GetStatus()
	{
		return GetStatus(allStreamParser);
	}
	public int Seek(Date_Time seektime)
	{
		return Seek(allStreamParser,seektime);
	}
	public int Prepare(String ip, int port,String username,String pwd,int mainorsub,int Channel)
	{
		return Prepare(allStreamParser,ip,port,username,pwd,mainorsub,Channel);
	}

	public TSourceFrame GetNextVideoFrame(ByteBuffer ba)
	{
		// Forwards to the native GetOneFrame; the Java and native names differ.
		return GetOneFrame(allStreamParser,ba,tempVideoSourceFrame);
	}
	public TSourceFrame GetNextAudioFrame(ByteBuffer ba)
	{
		return GetOneAudioFrame(allStreamParser,ba,tempAudioSourceFrame);
	}
	public void SetPtzCmd(int channel, int cmd, int step)
	{
		SetPtzCmd(allStreamParser,channel,cmd,step);
	}
	public void SetPtzCmdEx(int channel, int cmd, int step)
	{
		SetPtzCmdEx(allStreamParser,channel,cmd,step);
	}
	public int SearchVideoFile(Date_Time Start,Date_Time End,int VideoType,int StreamType)
	{
		return SearchVideoFile(allStreamParser,Start,End,VideoType,StreamType);
	}

	public TMp4FileInfo GetMp4FileInfo(String fileName)
	{
		// The handle is not passed, so the file is identified only by fileName, while every call
		// reuses tempMp4FileInfo as the result slot.
		return GetMp4FileInfo(tempMp4FileInfo,fileName);
	}
	public int ControlMp4PlaySpeed(int speed)
	{
		// speed is passed to the native side unchecked.
		return ControlMp4PlaySpeed(allStreamParser,speed);
	}
	
	public int GetVideoFrameLeft()
	{
		return GetVideoFrameLeft(allStreamParser);
	}
	public int GetAudioFrameLeft()
	{
		return GetAudioFrameLeft(allStreamParser);
	}
	public int GetChannelNum()
	{
		return GetChannelNum(allStreamParser);
	}
	
	public void SetCompanyIdentity(String identity){

	}
	/**********************************************************************************************************
	Native Method
	**********************************************************************************************************/	
	static {
        // Loads its own native library, separate from the one AllStreamParser loads, when this
        // class is initialized.
        System.loadLibrary("Mp4StreamParser");
    }
	private static native  long  Initialize(int type);
	private static native  void  Destroy(long allStreamParser);
	private static native  int   Play(long allStreamParser);
	private static native  int   Pause(long allStreamParser);
	private static native  int   Resume(long allStreamParser);
	private static native  void   Stop(long allStreamParser);
	private static native  int   GetStatus(long allStreamParser);
	private static native  int   Seek(long allStreamParser,Date_Time point);
	private static native  int   Prepare(long allStreamParser,String ip,int port,String username,String pwd,int mainorsub,int Channel);
	private static native  int   PrepareEx(long allStreamParser,String playUrl,int ChNo);

	private static native  TSourceFrame  GetOneFrame(long allStreamParser,ByteBuffer ba,TSourceFrame  res);
	private static native  TSourceFrame  GetOneAudioFrame(long allStreamParser,ByteBuffer ba,TSourceFrame  res);

	private static native  void  SetPtzCmd(long allStreamParser,int channel, int cmd, int step);
	private static native  void  SetPtzCmdEx(long allStreamParser,int channel, int cmd, int step);
	private static native  int  SearchVideoFile(long allStreamParser,Date_Time Start,Date_Time End,int VideoType,int StreamType);

	private static native  TMp4FileInfo GetMp4FileInfo(TMp4FileInfo v,String fileName);
	private static native  int  ControlMp4PlaySpeed(long allStreamParser,int speed);
	private static native  int  GetVideoFrameLeft(long allStreamParser);
	private static native  int  GetAudioFrameLeft(long allStreamParser);
	private static native  int  GetChannelNum(long allStreamParser);
}
