/*
 * Wraps one native stream-parser instance behind a Java object. The constructor asks the native
 * library for a handle, each instance method passes that handle to a static native method, and
 * Cleanup hands it to Destroy. Live viewing, recorded-file search and playback, PTZ commands and
 * device settings all go through this one handle, so their state lives on the native side. Most
 * readers hand the native call a preallocated result object held in a public field and return
 * whatever the native call gives back. Construct first and call Cleanup last.
 */
package com.stream;

import com.Player.Source.Date_Time;
import com.Player.Source.TAlarmFrame;
import com.Player.Source.TDvrInfoSetting;
import com.Player.Source.TSourceFrame;
import com.Player.Source.TVideoFile;

import java.nio.ByteBuffer;

public class AllStreamParser
{
	/**
	 * Handle returned by Initialize and assigned only in the constructor, so after Cleanup it
	 * still holds the value passed to Destroy.
	 */
	private long allStreamParser = 0;
	/**
	 * GetOneAlarm always passes tempAlarmFrame and GetOneVideoFile always passes tempVideoFile, so
	 * a returned object may be the same one the next call fills again.
	 */
	public TAlarmFrame tempAlarmFrame=new TAlarmFrame();
	public TVideoFile tempVideoFile=new TVideoFile();
	/**
	 * GetOneFrame fills this object and GetOneAudioFrame tempAudioFrame, so interleaved reads do
	 * not overwrite each other.
	 */
	public TSourceFrame tempSourceFrame=new TSourceFrame();
	public TSourceFrame tempAudioFrame=new TSourceFrame();
	/**
	 * Null until GetOneDeviceSetting runs; after that it holds the object created by the latest
	 * such call, which is not necessarily the object that call returned.
	 */
	public TDvrInfoSetting tempDvrInfoSetting=null;

	public AllStreamParser(int streamType)
	{
		// The stream type goes to the native side unchecked; every other method relies on the
		// handle created here.
		allStreamParser=Initialize(streamType);
	}

	public void Cleanup()
	{
		// allStreamParser is not reset here, so no other method should be called after this one.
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
	public int SwitchChannel(int Ch)
	{
		return SwitchChannel(allStreamParser,Ch);
	}
	public int Prepare(String ip, int port,String username,String pwd,int mainorsub,int Channel)
	{
		return Prepare(allStreamParser,ip,port,username,pwd,mainorsub,Channel);
	}
	public int PrepareEx(String playUrl, int ChNo)
	{
		return PrepareEx(allStreamParser,playUrl,ChNo);
	}

	public TSourceFrame GetOneFrame(ByteBuffer ba)
	{
		// Returns whatever the native call returns, which may be tempSourceFrame itself; ba is
		// handed through unchanged.
		return GetOneFrame(allStreamParser,ba,tempSourceFrame);
	}
	public TSourceFrame GetOneAudioFrame(ByteBuffer ba)
	{
		return GetOneAudioFrame(allStreamParser,ba,tempAudioFrame);
	}
	public TAlarmFrame GetOneAlarm()
	{
		return GetOneAlarm(allStreamParser,tempAlarmFrame);
	}
	public TDvrInfoSetting GetOneDeviceSetting()
	{
		// Unlike the other readers, this one allocates a fresh TDvrInfoSetting on every call and
		// records it in tempDvrInfoSetting before the native call, so a setting returned earlier
		// is not passed in again.
		TDvrInfoSetting res=new TDvrInfoSetting();
		tempDvrInfoSetting=res;
		return GetOneChanelInfo(allStreamParser,res);
	}
	public int GetDeviceSetting()
	{
		return GetDeviceSetting(allStreamParser);
	}
	public int SetDeviceSetting(TDvrInfoSetting v)
	{
		return SetDeviceSetting(allStreamParser,v);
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
	public int Play(TVideoFile pVideoFile)
	{
		// This overload plays a recorded file and is routed to PlayVideoFile, not to the
		// no-argument native Play.
		return PlayVideoFile(allStreamParser,pVideoFile);
	}
	
	public TVideoFile GetOneVideoFile()
	{
		return GetOneVideoFile(allStreamParser,tempVideoFile);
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
	public void SetCompanyIdentity(String Identity)
	{
		SetCompanyIdentity(allStreamParser,Identity);
	}
	/**********************************************************************************************************
	Native Method
	**********************************************************************************************************/	
	static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method can run; if it cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("AllStreamParser");
    }
	/**
	 * Every native method is static and takes the handle as its first argument, so per-instance
	 * state lives behind that handle.
	 */
	private static native  long  Initialize(int type);
	private static native  void  Destroy(long allStreamParser);
	private static native  int   Play(long allStreamParser);
	private static native  int   Pause(long allStreamParser);
	private static native  int   Resume(long allStreamParser);
	private static native  void   Stop(long allStreamParser);
	private static native  int   GetStatus(long allStreamParser);
	private static native  int   Seek(long allStreamParser,Date_Time point);
	private static native  int   SwitchChannel(long allStreamParser,int Ch);
	private static native  int   Prepare(long allStreamParser,String ip,int port,String username,String pwd,int mainorsub,int Channel);
	private static native  int   PrepareEx(long allStreamParser,String playUrl,int ChNo);
	private static native  TSourceFrame  GetOneFrame(long allStreamParser,ByteBuffer ba,TSourceFrame  res);
	private static native  TSourceFrame  GetOneAudioFrame(long allStreamParser,ByteBuffer ba,TSourceFrame  res);
	private static native  TAlarmFrame   GetOneAlarm(long allStreamParser,TAlarmFrame  res);
	private static native  TDvrInfoSetting  GetOneChanelInfo(long allStreamParser,TDvrInfoSetting res);
	private static native  int  GetDeviceSetting(long allStreamParser);
	private static native  int  SetDeviceSetting(long allStreamParser,TDvrInfoSetting v);
	private static native  void  SetPtzCmd(long allStreamParser,int channel, int cmd, int step);
	private static native  void  SetPtzCmdEx(long allStreamParser,int channel, int cmd, int step);
	private static native  int  SearchVideoFile(long allStreamParser,Date_Time Start,Date_Time End,int VideoType,int StreamType);
	private static native  int  PlayVideoFile(long allStreamParser,TVideoFile pVideoFile);	
	private static native  TVideoFile  GetOneVideoFile(long allStreamParser,TVideoFile v);
	private static native  int  GetVideoFrameLeft(long allStreamParser);
	private static native  int  GetAudioFrameLeft(long allStreamParser);
	private static native  int  GetChannelNum(long allStreamParser);
	private static native  void  SetCompanyIdentity(long allStreamParser,String Identity);
}
