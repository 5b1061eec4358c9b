/*
 * Sets out every call a playback source can receive, grouped into connection setup, playback
 * control, frame pulling, talk, PTZ, device settings, alarms, record download, and serial, lock
 * and device-specific commands. None of these defaults keeps state or calls another method, so the
 * subclass that overrides them sets any required call order. OwspLiveSource, for example, needs
 * InitParam before Play, and needs Play before its frame and PTZ calls give anything but these
 * defaults. The failure answers differ between groups, as the notes below point out where a
 * default is 0 or "" rather than -1.
 */
package com.Player.Source;

import com.Player.Core.PlayerCore;

import java.nio.ByteBuffer;

/**
 * What PlayerCore asks of a source. Every call answers "not supported" (-1, null or false) here,
 * so a source overrides only what it does.
 */
public abstract class SourceInterface {
	// 连接参数
	public void InitParam(String DeviceNo, int MediaStreamType, PlayerCore playerCore) {}
	/**
	 * Every InitParam overload ignores its arguments here, so a source that does not override the
	 * overload the caller uses keeps none of the parameters.
	 */
	public void InitParam(String DeviceNo, PlayerCore playerCore) {}
	public void InitParam(int vendorID, String DevNo, String username, String password, int nPort, int nChannel,
			int MediaStreamType, PlayerCore playerCore) {}
	public void InitParam(int vendorID, String sDevAddr, int nPort, String username, String password, int nChannel,
			int iStreamType, int MediaStreamType, PlayerCore playerCore) {}
	public void InitParam(String DevNo, int vendorID, String username, int nPort, int nChannel, String password) {}

	// 播放
	public boolean Play() { return false; }
	/**
	 * Every Play variant answers false, meaning nothing was started.
	 */
	public boolean Play(TVideoFile videoFile) { return false; }
	public boolean PlayP2P() { return false; }
	public boolean PlayP2P(TVideoFile videoFile) { return false; }
	public boolean PlayAddress() { return false; }
	public boolean PlayAddress(TVideoFile videoFile) { return false; }
	public boolean PlayDemo() { return false; }
	public boolean PlayP2PDemo() { return false; }
	public boolean PlayNextFile(TVideoFile videoFile) { return false; }
	public boolean PlayTimeFile(TRecFileInfo recFile, TDateTime begin, TDateTime end) { return false; }
	public boolean PlayTimeFile(TDateTime begin, TDateTime end, int iPlayType) { return false; }
	public boolean PlayTimeFile(TDateTime begin, TDateTime end, int iPlayType, int iStreamNo, int iCreateMode,
			byte[] pAlarmEventTable) { return false; }
	/**
	 * Stop, Pause and Resume do nothing by default, so calling them on any source is harmless.
	 */
	public void Stop() {}
	public void Pause() {}
	public void Resume() {}
	public boolean SeekFilePos(int PlayTimeSeek, int SeekTpye) { return false; }
	/**
	 * GetFileAllTime and GetPlayTimeFile_CurPlayPos answer 0, not -1, so a caller cannot tell an
	 * unsupported source from a zero length or position.
	 */
	public int GetFileAllTime() { return 0; }
	public int GetPlayTimeFile_CurPlayPos() { return 0; }
	/**
	 * The int playback controls answer -1 for unsupported.
	 */
	public int setPlayBackSpeed(int iSpeed, int iLock) { return -1; }
	public int Camera_PlayControl(int iCtrlCode, int iValue) { return -1; }
	public int ControlMp4PlaySpeed(int speed) { return -1; }
	public int CtrlMediaStream(int type, int value) { return -1; }
	public void RequForceIFrame() {}

	// 状态和数据
	public TSourceFrame GetNextVideoFrame() { return null; }
	/**
	 * No frame and 0 frames left, so a caller pulling frames simply finds nothing to decode.
	 */
	public TSourceFrame GetNextAudioFrame() { return null; }
	public int GetVideoFrameLeft() { return 0; }
	public int GetAudioFrameLeft() { return 0; }
	/**
	 * Play and source state default to 0, not a negative failure code.
	 */
	public int GetCameraPlayState() { return 0; }
	public int GetSourceState() { return 0; }
	/**
	 * An empty string means no connection type is known.
	 */
	public String GetConnectedType() { return ""; }

	// 对讲
	public int StartPPtTalk(int audioCodecID) { return -1; }
	/**
	 * Talk calls answer -1 when the source has no talk channel.
	 */
	public int SendPPTAudio(ByteBuffer pAudioData, int iAudioSize, int iFrameIdx) { return -1; }
	public void StopPPtTalk() {}

	// 云台
	public int SetPtz(int cmd, int param) { return -1; }
	/**
	 * PTZ and keyboard calls answer -1 for unsupported.
	 */
	public int SetPtzEx(int cmd, int param) { return -1; }
	public int SetPtzEx(int cmd, int param, int nUser, int nTrackCmd) { return -1; }
	public int CameraKeyboard(TKeyboardCmd cmd) { return -1; }

	// 设置
	public long CameraSetAlarmMotion(TAlarmMotionDetect v) { return -1; }
	/**
	 * The alarm and camera setting calls return long -1 rather than int.
	 */
	public long CameraSetAlarmMotionEx(TAlarmMotionDetect v) { return -1; }
	public long CameraGetAlarmMotion(TAlarmMotionDetect v) { return -1; }
	public long CameraGetAlarmMotionEx(int nChannel, TAlarmMotionDetect v) { return -1; }
	public long UMID_CameraGetAlarmMotionEx(int nPort, TAlarmMotionDetect v) { return -1; }
	public long CameraSetAlarmProbe(TAlarmProbe v) { return -1; }
	public long CameraGetAlarmProbe(TAlarmProbe v) { return -1; }
	public long CameraGetAlarmProbeEx(int nChannel, TAlarmProbe v) { return -1; }
	public long UMID_CameraSetAlarmProbeEx(int nPort, TAlarmProbe v) { return -1; }
	public long UMID_CameraGetAlarmProbeEx(int nPort, TAlarmProbe v) { return -1; }
	public long CameraSetCameraParam(TCameraParam v) { return -1; }
	public long CameraGetCameraParam(TCameraParam v) { return -1; }
	public long CameraGetCameraParamEx(int nChannel, TCameraParam v) { return -1; }
	/**
	 * Codec and channel queries answer null or -1.
	 */
	public TDevCodec CameraGetDevCodec() { return null; }
	public int CameraSetDevCodec(TDevCodec v) { return -1; }
	public int CameraSetLock(int nChannel, TLockControl v) { return -1; }
	public int CameraGetDevChNum() { return -1; }
	public TDevNodeInfor CameraQueryChInfo() { return null; }
	public int CameraSwitchChannel(int nChannel, int StreamType) { return -1; }
	public int QueryChannleList(String DevNo) { return -1; }
	/**
	 * The GetNext calls answer null, so a loop over channels, record types or alarm types gets no
	 * items.
	 */
	public TDevChannelInfo GetNextChannel() { return null; }
	public int QueryRecordTypeList(String DevNo) { return -1; }
	public TDevRecordType GetNextRecordType() { return null; }
	public int CameraCallCustomFuncQueryDevAlarmType(String DevNo) { return -1; }
	public TDevAlarmEvent Camera_GetNextAlarmType() { return null; }
	/**
	 * null means the custom call gave no reply.
	 */
	public byte[] CallCustomFunc(int iCallType, byte[] inbuf) { return null; }

	// 报警
	public int CameraStartGetAlarmInfo() { return -1; }
	/**
	 * The alarm calls answer null or -1.
	 */
	public TAlarmFrame CameraGetAlarmInfo() { return null; }
	public int CameraStopGetAlarmInfo() { return -1; }

	// 录像下载
	public int Down_CameraRecFileStartDown(String sFileName, TDateTime begin, TDateTime end) { return 0; }
	/**
	 * Down_CameraRecFileStartDown above answers 0 rather than -1; the other download calls answer
	 * null, -1 or nothing.
	 */
	public byte[] Down_CameraRecFileGetFrame(int id, int iParam, TMediaFrameInfo frameInfo) { return null; }
	public int Down_CameraRecFileGetPercent(int id) { return -1; }
	public int Down_CameraRecFileQueryState(int id) { return -1; }
	public void Down_CameraRecFileStopDown(int id) {}

	// 串口, 锁, KL
	public int CameraSrc_ComOpen(int iChNo, int iComNo, int iBaudRate, int iDataBits, int iStopBits, int iParity) { return -1; }
	/**
	 * Serial port calls answer -1 for unsupported.
	 */
	public int CameraSrc_ComClose(int iChNo, int iComNo) { return -1; }
	public int CameraSrc_ComSendData(int iChNo, int iComNo, byte[] data, int iDataLen) { return -1; }
	/**
	 * The lock and Kl device commands all answer -1 unless overridden.
	 */
	public int SendOpenLockCmd(String pData) { return -1; }
	public int KlGetPowerState() { return -1; }
	public int KlSetWorkState(int value) { return -1; }
	public int KlGetWorkState() { return -1; }
	public int KlGetBatteryState() { return -1; }
	public int KlPowerOn() { return -1; }
	public int KlPowerOff() { return -1; }
	public int KlLedOn() { return -1; }
	public int KlLedOff() { return -1; }
	public int KlControlDirection(int value) { return -1; }
	public int KlSyncTime(TDateTime time) { return -1; }
	public int KlSetMonitorMode(int value) { return -1; }
}
