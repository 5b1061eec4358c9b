/*
 * Each instance holds one native handle, and every instance method is a thin Java wrapper around a
 * static native method of the same or a similar name. The static flags are shared by all
 * instances. SetVendorClientFlag updates the Java copy and the native library in one call, while
 * RTS_CreateClient reads all four static fields at the moment it is called. Frame and alarm reads
 * pass the same holder object each time for their kind.
 */
package com.stream;

import com.Player.Source.Date_Time;
import com.Player.Source.TAlarmFrame;
import com.Player.Source.TMediaFrameInfo;
import com.Player.Source.TSourceFrame;

/**
 * Wraps a native handle from Initialize for the P2P client (RTS_*) and one device session
 * (login, streams, settings, talk, alarms, downloads). Every call passes the handle back to
 * native code; after Cleanup no other method may be called. The static fields are read by the
 * native client when it is created.
 */
public class NewAllStreamParser
{
	/** Set by ClientCore: the client keeps its data in safe mode. */
	public static boolean saveModeisRun = false;
	/**
	 * Read by RTS_CreateClient at call time, so a change reaches only clients created after it.
	 */
	public static String CustomFlag = "";
	/**
	 * Goes to CreateClient with CustomFlag on each RTS_CreateClient call.
	 */
	public static int clientFlagNum = 0;
	/**
	 * Java copy of the flag last given to SetVendorClientFlag. CreateClient passes it again, so
	 * clients created after that call get the same flag.
	 */
	public static String sDevVendorFlag = "";

	/**
	 * Assigned once in the constructor from Initialize. Cleanup does not clear it, so any later
	 * call still passes the same value.
	 */
	private long newStreamParser = 0;
	/** Video and audio reads use separate frame objects. */
	public TSourceFrame tempVideoFrame = new TSourceFrame();
	/**
	 * Holder passed to every GetOneAudioFrame call, kept apart from tempVideoFrame so the two
	 * reads never share one object.
	 */
	public TSourceFrame tempAudioFrame = new TSourceFrame();
	/**
	 * Holder passed to every GetOneAlarm call.
	 */
	public TAlarmFrame tempAlarmFrame = new TAlarmFrame();

	public NewAllStreamParser()
	{
		// Each new instance gets its own handle here, before any other instance method can run.
		newStreamParser = Initialize();
	}

	public void Cleanup()
	{
		// The handle is given to Destroy but the field keeps its value, so a second Cleanup would
		// pass the same handle again.
		Destroy(newStreamParser);
	}

	public static void SetVendorClientFlag(String flag, String vendorName)
	{
		// The Java copy is stored first, so later RTS_CreateClient calls carry the flag.
		// vendorName goes only to the native side and is not kept here.
		sDevVendorFlag = flag;
		SetVendorFlag(flag, vendorName);
	}

	/** Registers a KeDa device id with the client; 0 when the id is known. */
	public static int kedaOffset(String devId)
	{
		// Static, so it works without an instance handle or a created client.
		return KedaOffset(devId);
	}

	// P2P client
	/** 0 on failure, else the client id. */
	public long RTS_CreateClient(String ustIp, int ustPort)
	{
		// The four static values are read now; changing them afterwards does not reach this
		// client.
		return CreateClient(newStreamParser, ustIp, ustPort, CustomFlag, clientFlagNum, sDevVendorFlag, saveModeisRun);
	}
	public int RTS_DestroyClient()
	{
		return DestroyClient(newStreamParser);
	}
	/** 0 no client, 1 connecting, 2 connected. */
	public int QueryP2pServerConnState()
	{
		return ClientState(newStreamParser);
	}
	public int SetDevP2pConnTimeout(int timeOut)
	{
		return SetConnTimeout(newStreamParser, timeOut);
	}
	public String CLTGetLogData(int filesize)
	{
		return GetLogData(newStreamParser, filesize);
	}

	// Device session
	/** connMode 0 by address and port, 2 by device id (P2P), -1 either. 0 ok, -1 not found, -2 refused. */
	public int Login(int vendorId, String dev, int port, String user, String pwd, int connMode)
	{
		// Resolves to the static native overload because of the extra leading handle argument, not
		// to this instance method.
		return Login(newStreamParser, vendorId, dev, port, user, pwd, connMode);
	}
	public void Logout()
	{
		// Same overload pattern as Login: the handle argument selects the native method.
		Logout(newStreamParser);
	}
	public String GetConnType()
	{
		return GetConnType(newStreamParser);
	}
	public int GetChannelNum()
	{
		return GetChannelNum(newStreamParser);
	}
	public String GetChannelName(int ch)
	{
		return GetChannelName(newStreamParser, ch);
	}
	public byte[] GetDevData()
	{
		return GetDevData(newStreamParser);
	}
	public int GetDevVersion()
	{
		return GetDevVersion(newStreamParser);
	}
	/** kind 0 record types, 1 alarm types: "type:name" each. */
	public String[] GetTypeList(int kind)
	{
		return GetTypeList(newStreamParser, kind);
	}
	public int OpenStream(int ch, int streamType)
	{
		return OpenStream(newStreamParser, ch, streamType);
	}
	public int OpenRecord(String fileName)
	{
		return OpenRecord(newStreamParser, fileName);
	}
	public int OpenSpan(int ch, Date_Time begin, Date_Time end, int typeMask)
	{
		return OpenSpan(newStreamParser, ch, begin, end, typeMask);
	}
	public void CloseStream()
	{
		CloseStream(newStreamParser);
	}
	/** 0 none, 1 playing, 2 finished. */
	public int GetStreamState()
	{
		return GetStreamState(newStreamParser);
	}
	public TSourceFrame GetOneFrame()
	{
		// Hands tempVideoFrame to the native side as the object to fill, so every video read is
		// given that same holder.
		return GetOneFrame(newStreamParser, tempVideoFrame);
	}
	public TSourceFrame GetOneAudioFrame()
	{
		return GetOneAudioFrame(newStreamParser, tempAudioFrame);
	}
	public int GetVideoFrameLeft()
	{
		// The native GetFrameLeft serves both queues; 0 here and 1 in GetAudioFrameLeft choose
		// between them.
		return GetFrameLeft(newStreamParser, 0);
	}
	public int GetAudioFrameLeft()
	{
		return GetFrameLeft(newStreamParser, 1);
	}
	/** code: 1 pause, 2 resume, 3 seek (ms), 4 speed (x100), 5 key frame, 6 stream type, 7 audio on/off. */
	public int PlayControl(int code, int value)
	{
		// code and value go to native code unchanged; how value is read depends on code, as listed
		// above.
		return PlayControl(newStreamParser, code, value);
	}
	public int GetPlayPos()
	{
		return GetPlayPos(newStreamParser);
	}
	public int GetPlayLength()
	{
		return GetPlayLength(newStreamParser);
	}
	public int SetPtzCmd(int channel, int cmd, int param)
	{
		return SetPtzCmd(newStreamParser, channel, cmd, param);
	}
	/** A device setting as JSON text, or null. */
	public String GetConfig(String key)
	{
		return GetConfig(newStreamParser, key);
	}
	public int SetConfig(String key, String json)
	{
		return SetConfig(newStreamParser, key, json);
	}
	public int TalkStart(int codecId)
	{
		return TalkStart(newStreamParser, codecId);
	}
	public int TalkSend(byte[] data, int len)
	{
		return TalkSend(newStreamParser, data, len);
	}
	public int TalkStop()
	{
		return TalkStop(newStreamParser);
	}
	public int AlarmSubscribe(boolean on)
	{
		// The boolean is sent to native code as the int 1 or 0.
		return AlarmSubscribe(newStreamParser, on ? 1 : 0);
	}
	public TAlarmFrame GetOneAlarm()
	{
		// Every alarm read is given tempAlarmFrame as the object to fill.
		return GetOneAlarm(newStreamParser, tempAlarmFrame);
	}
	/** The download id, 0 on failure. */
	public int DownStart(String fileName, Date_Time begin, Date_Time end)
	{
		return DownStart(newStreamParser, fileName, begin, end);
	}
	public byte[] DownGetFrame(int id, TMediaFrameInfo info)
	{
		// id is the value DownStart returned. info is passed through with it alongside the
		// returned bytes.
		return DownGetFrame(newStreamParser, id, info);
	}
	public int DownPercent(int id)
	{
		return DownPercent(newStreamParser, id);
	}
	/** 0 running, 1 done, -1 no such download. */
	public int DownState(int id)
	{
		return DownState(newStreamParser, id);
	}
	public void DownStop(int id)
	{
		DownStop(newStreamParser, id);
	}
	public int ComOpen(int ch, int com, int baudRate, int dataBits, int stopBits, int parity)
	{
		return ComOpen(newStreamParser, ch, com, baudRate, dataBits, stopBits, parity);
	}
	public int ComClose(int ch, int com)
	{
		return ComClose(newStreamParser, ch, com);
	}
	/** The bytes the device sent back, or null. */
	public byte[] ComSend(int ch, int com, byte[] data, int len)
	{
		// data and len are passed separately, so the native side receives the count as given here,
		// not data.length.
		return ComSend(newStreamParser, ch, com, data, len);
	}
	public int Lock(int ch, int cmd, String password)
	{
		return Lock(newStreamParser, ch, cmd, password);
	}
	public int KlCommand(int cmd, int value)
	{
		return KlCommand(newStreamParser, cmd, value);
	}
	public byte[] CustomCall(int callType, byte[] in)
	{
		// Raw bytes in and out; the meaning of callType is left to native code.
		return CustomCall(newStreamParser, callType, in);
	}
	/**********************************************************************************************************
	Native Method
	**********************************************************************************************************/
	static {
		// Runs once when the class is first loaded, before any native method here can be reached.
		// If the library cannot be loaded, the error leaves the class unusable.
		System.loadLibrary("NewAllStreamParser");
	}
	/**
	 * Returns the handle that the constructor stores in newStreamParser.
	 */
	private static native long Initialize();
	private static native void Destroy(long h);
	private static native void SetVendorFlag(String flag, String vendorName);
	private static native int KedaOffset(String devId);
	/**
	 * Receives the instance handle plus the three static flags and saveModeisRun, as read by
	 * RTS_CreateClient.
	 */
	private static native long CreateClient(long h, String ip, int port, String customFlag, int clientFlag, String vendorFlag, boolean saveMode);
	private static native int DestroyClient(long h);
	private static native int ClientState(long h);
	private static native int SetConnTimeout(long h, int timeOut);
	private static native String GetLogData(long h, int size);
	private static native int Login(long h, int vendorId, String dev, int port, String user, String pwd, int connMode);
	private static native void Logout(long h);
	private static native String GetConnType(long h);
	private static native int GetChannelNum(long h);
	private static native String GetChannelName(long h, int ch);
	private static native byte[] GetDevData(long h);
	private static native int GetDevVersion(long h);
	private static native String[] GetTypeList(long h, int kind);
	private static native int OpenStream(long h, int ch, int streamType);
	private static native int OpenRecord(long h, String fileName);
	private static native int OpenSpan(long h, int ch, Date_Time begin, Date_Time end, int typeMask);
	private static native void CloseStream(long h);
	private static native int GetStreamState(long h);
	/**
	 * Takes the holder to fill as res and returns a TSourceFrame.
	 */
	private static native TSourceFrame GetOneFrame(long h, TSourceFrame res);
	private static native TSourceFrame GetOneAudioFrame(long h, TSourceFrame res);
	private static native int GetFrameLeft(long h, int audio);
	private static native int PlayControl(long h, int code, int value);
	private static native int GetPlayPos(long h);
	private static native int GetPlayLength(long h);
	private static native int SetPtzCmd(long h, int channel, int cmd, int param);
	private static native String GetConfig(long h, String key);
	private static native int SetConfig(long h, String key, String json);
	private static native int TalkStart(long h, int codecId);
	private static native int TalkSend(long h, byte[] data, int len);
	private static native int TalkStop(long h);
	private static native int AlarmSubscribe(long h, int on);
	private static native TAlarmFrame GetOneAlarm(long h, TAlarmFrame res);
	private static native int DownStart(long h, String fileName, Date_Time begin, Date_Time end);
	private static native byte[] DownGetFrame(long h, int id, TMediaFrameInfo info);
	private static native int DownPercent(long h, int id);
	private static native int DownState(long h, int id);
	private static native void DownStop(long h, int id);
	private static native int ComOpen(long h, int ch, int com, int baudRate, int dataBits, int stopBits, int parity);
	private static native int ComClose(long h, int ch, int com);
	private static native byte[] ComSend(long h, int ch, int com, byte[] data, int len);
	private static native int Lock(long h, int ch, int cmd, String password);
	private static native int KlCommand(long h, int cmd, int value);
	private static native byte[] CustomCall(long h, int callType, byte[] in);
}
