/*
 * Puts one NewAllStreamParser device session behind the SourceInterface calls. The InitParam
 * overloads all go through target, which records device, credentials, port, channel and connection
 * mode. It logs out first when a different device or login is chosen. Each operation logs in
 * lazily through login. One-off calls return through done, which calls release. Play, talk, the
 * alarm subscription, downloads and serial ports set a state, flag or id that keeps release from
 * logging out until the matching stop clears it. state and playState are the two status codes that
 * GetSourceState and GetCameraPlayState read back.
 */
package com.Player.Source;

import com.Player.Core.PlayerCore;
import com.Player.web.request.ConnectInfo;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.stream.NewAllStreamParser;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The source for cloud, P2P and address devices: one device session of NewAllStreamParser. The
 * device is logged in on first use with the credentials InitParam gave; live view, records,
 * talk, PTZ and settings then go over that session. A call made on its own logs the session out
 * when done; play, talk, the alarm subscription, downloads and serial ports keep it until stopped.
 */
public class NewLiveSource extends SourceInterface {
	// GetSourceState
	public static final int SRC_IDLE = 0, SRC_PLAYING = 1, SRC_STOPPED = 2, SRC_CONNECTING = 3;
	/**
	 * SRC_OPEN_FAILED means the login worked but the stream could not be opened.
	 */
	public static final int SRC_NOT_FOUND = -1, SRC_REFUSED = -2, SRC_OPEN_FAILED = -3;
	// GetCameraPlayState
	public static final int CAM_CONNECTING = 1, CAM_PLAYING = 2, CAM_STOPPED = 4, CAM_FINISHED = 11,
			CAM_FAILED = -201, CAM_REFUSED = -222;
	/** A device setting that the device does not have. */
	public static final int ERR_NO_SETTING = -6;

	/**
	 * A single parser lives as long as the source; a change of target reuses it after Logout
	 * rather than making a new one.
	 */
	final NewAllStreamParser parser = new NewAllStreamParser();
	PlayerCore playerCore;
	String devNo = "";
	String user = "admin";
	String pwd = "";
	int vendorId;
	int port;
	int channel;
	int streamType;
	/** 0 by address and port, 2 by device id, -1 either. */
	int connMode = -1;
	boolean loggedIn;
	/** What goes on using the session besides a stream. */
	boolean talking, alarms;
	/**
	 * downloads holds ids returned by DownStart and ports holds serial port numbers; any entry in
	 * either keeps release from logging out.
	 */
	final Set<Integer> downloads = new HashSet<Integer>(), ports = new HashSet<Integer>();
	/**
	 * Both status fields are plain reads in GetSourceState and GetCameraPlayState, outside any
	 * lock.
	 */
	volatile int state = SRC_IDLE;
	volatile int playState = 0;
	/**
	 * Makes the OnFinishListener fire at most once per opened stream; open clears it, and so does
	 * a seek after the end.
	 */
	boolean finishReported;
	/**
	 * Filled by the matching query call and drained by its GetNext method; a new query replaces
	 * any unfinished iterator.
	 */
	Iterator<TDevChannelInfo> channels;
	Iterator<TDevRecordType> recordTypes;
	Iterator<TDevAlarmEvent> alarmTypes;

	/**
	 * Logs out only when a session is open and the device, user, password or port differs; a
	 * change of vendor, channel or mode alone keeps the session. The raw u and p are compared
	 * before a null is stored as an empty string.
	 */
	void target(String dev, String u, String p, int vendor, int nPort, int ch, int mode) {
		if (loggedIn && !(dev.equals(devNo) && u.equals(user) && p.equals(pwd) && nPort == port)) {
			parser.Logout();
			loggedIn = false;
		}
		devNo = dev;
		user = u == null ? "" : u;
		pwd = p == null ? "" : p;
		vendorId = vendor;
		port = nPort;
		channel = ch;
		connMode = mode;
	}

	/** DeviceNo is a node's conn_params (JSON) or a device id; an id alone logs in as admin with no password. */
	@Override
	public void InitParam(String DeviceNo, int MediaStreamType, PlayerCore playerCore) {
		this.playerCore = playerCore;
		streamType = MediaStreamType;
		String d = DeviceNo == null ? "" : DeviceNo.trim();
		if (d.startsWith("{")) {
			ConnectInfo ci = ConnectInfo.changetoConnectInfo(d);
			boolean byIp = ci.ConnMode == 0;
			target(byIp ? ci.DevIp : ci.DevId, ci.DevUserName, ci.DevUserPwd, ci.DevVendorId, ci.DevPort, ci.DevChNo,
					byIp ? 0 : ci.ConnMode == 2 ? 2 : -1);
		} else if (!d.equals(devNo)) {
			target(d, "admin", "", vendorId, 0, 0, -1);
		}
	}

	@Override
	public void InitParam(int vendorID, String DevNo, String username, String password, int nPort, int nChannel,
			int MediaStreamType, PlayerCore playerCore) {
		this.playerCore = playerCore;
		streamType = MediaStreamType;
		// Connection mode -1 lets the parser reach the device either by address or by id.
		target(DevNo, username, password, vendorID, nPort, nChannel, -1);
	}

	@Override
	public void InitParam(int vendorID, String sDevAddr, int nPort, String username, String password, int nChannel,
			int iStreamType, int MediaStreamType, PlayerCore playerCore) {
		this.playerCore = playerCore;
		// A negative iStreamType falls back to MediaStreamType.
		streamType = iStreamType >= 0 ? iStreamType : MediaStreamType;
		target(sDevAddr, username, password, vendorID, nPort, nChannel, -1);
	}

	@Override
	public void InitParam(String DevNo, int vendorID, String username, int nPort, int nChannel, String password) {
		target(DevNo, username, password, vendorID, nPort, nChannel, -1);
	}

	void progress(int p) {
		if (playerCore != null) {
			playerCore.setProgress(p);
		}
	}

	/** 0 when the session is logged in, else -1 (not found) or -2 (refused). */
	synchronized int login() {
		if (loggedIn) {
			return 0;
		}
		int r = parser.Login(vendorId, devNo, port, user, pwd, connMode);
		if (r != 0) {
			state = r == -2 ? SRC_REFUSED : SRC_NOT_FOUND;
			playState = r == -2 ? CAM_REFUSED : CAM_FAILED;
			LogOut.e("NewLiveSource", "login " + devNo + " failed: " + r);
			return r;
		}
		loggedIn = true;
		if (playerCore != null) {
			playerCore.DeviceVersionNo = parser.GetDevVersion();
			int battery = parser.KlCommand(4, 0);
			if (battery >= 0) {
				playerCore.PowerLeft = battery;
			}
		}
		return 0;
	}

	/** Logs the session out when nothing goes on using it. */
	synchronized void release() {
		// Only an idle or stopped source with no talk, alarm subscription, download or open port
		// is logged out; a failed open leaves state at SRC_OPEN_FAILED, so it too can log out.
		if (loggedIn && state != SRC_PLAYING && state != SRC_CONNECTING && !talking && !alarms && downloads.isEmpty()
				&& ports.isEmpty()) {
			parser.Logout();
			loggedIn = false;
		}
	}

	/** v, after the session is released: for a call made on its own. */
	<T> T done(T v) {
		// Java evaluates the argument before the body runs, so the parser call inside done(...)
		// runs while the session is still held, and release follows.
		release();
		return v;
	}

	/** Logs in (connMode as given) and opens a stream: a live channel when file is null. */
	synchronized boolean open(int mode, TVideoFile file, Date_Time b, Date_Time e, int typeMask) {
		// A mode other than -1 that differs from connMode forces a fresh login with that mode; -1
		// keeps the current mode and session.
		if (connMode != mode && mode != -1) {
			if (loggedIn) {
				parser.Logout();
				loggedIn = false;
			}
			connMode = mode;
		}
		// Any stream already open is closed first, so each open replaces the previous one.
		parser.CloseStream();
		state = SRC_CONNECTING;
		playState = CAM_CONNECTING;
		finishReported = false;
		progress(10);
		if (login() != 0) {
			return false;
		}
		progress(30);
		int r;
		// An explicit time span takes precedence. Otherwise a null file means live view, a named
		// file is opened as a record, and an unnamed file becomes a span from its start and end
		// fields with its file type as mask.
		if (b != null) {
			r = parser.OpenSpan(channel, b, e, typeMask);
		} else if (file == null) {
			r = parser.OpenStream(channel, streamType);
		} else if (file.FileName != null && file.FileName.length() > 0) {
			r = parser.OpenRecord(file.FileName);
		} else {
			r = parser.OpenSpan(channel, dt(file.syear, file.smonth, file.sday, file.shour, file.sminute, file.ssecond),
					dt(file.eyear, file.emonth, file.eday, file.ehour, file.eminute, file.esecond), file.nFileType);
		}
		if (r != 0) {
			state = SRC_OPEN_FAILED;
			playState = CAM_FAILED;
			if (playerCore != null) {
				// the loading timer that 30 started stops at 60
				playerCore.connectProgress = 60;
			}
			// The failed open frees the session unless talk, alarms, downloads or ports still use
			// it.
			release();
			return false;
		}
		state = SRC_PLAYING;
		playState = CAM_PLAYING;
		progress(100);
		return true;
	}

	static Date_Time dt(int y, int mo, int d, int h, int mi, int s) {
		Date_Time t = new Date_Time();
		t.year = y;
		t.month = mo;
		t.day = d;
		t.hour = h;
		t.minute = mi;
		t.second = s;
		return t;
	}

	static Date_Time dt(TDateTime t) {
		return t == null ? null : dt(t.iYear, t.iMonth, t.iDay, t.iHour, t.iMinute, t.iSecond);
	}

	@Override
	public boolean Play() {
		// Play keeps the current connMode, so it never forces a new login.
		return open(connMode, null, null, null, 0);
	}

	@Override
	public boolean Play(TVideoFile videoFile) {
		return open(connMode, videoFile, null, null, 0);
	}

	@Override
	public boolean PlayP2P() {
		// PlayP2P and PlayP2PDemo force mode 2 (by id), PlayAddress forces mode 0, and PlayDemo
		// passes -1 to keep whatever mode is set.
		return open(2, null, null, null, 0);
	}

	@Override
	public boolean PlayP2P(TVideoFile videoFile) {
		return open(2, videoFile, null, null, 0);
	}

	@Override
	public boolean PlayAddress() {
		return open(0, null, null, null, 0);
	}

	@Override
	public boolean PlayAddress(TVideoFile videoFile) {
		return open(0, videoFile, null, null, 0);
	}

	@Override
	public boolean PlayDemo() {
		return open(-1, null, null, null, 0);
	}

	@Override
	public boolean PlayP2PDemo() {
		return open(2, null, null, null, 0);
	}

	@Override
	public boolean PlayNextFile(TVideoFile videoFile) {
		return open(connMode, videoFile, null, null, 0);
	}

	@Override
	public boolean PlayTimeFile(TRecFileInfo recFile, TDateTime begin, TDateTime end) {
		return open(connMode, null, dt(begin), dt(end), recFile == null ? 0 : recFile.iFileType);
	}

	@Override
	public boolean PlayTimeFile(TDateTime begin, TDateTime end, int iPlayType) {
		return open(connMode, null, dt(begin), dt(end), iPlayType);
	}

	/** The alarm event table lists the alarm record types wanted, one a byte. */
	@Override
	public boolean PlayTimeFile(TDateTime begin, TDateTime end, int iPlayType, int iStreamNo, int iCreateMode,
			byte[] pAlarmEventTable) {
		// The table's bytes are ORed into iPlayType; for example, iPlayType 1 with table {2, 4}
		// gives mask 7. The stream number also replaces streamType for later calls.
		int mask = iPlayType;
		if (pAlarmEventTable != null) {
			for (byte t : pAlarmEventTable) {
				mask |= t;
			}
		}
		streamType = iStreamNo;
		return open(connMode, null, dt(begin), dt(end), mask);
	}

	@Override
	public void Stop() {
		// state only moves to stopped when something had started. Talk and alarms are stopped too,
		// but downloads and serial ports stay open and keep the session.
		parser.CloseStream();
		if (state != SRC_IDLE) {
			state = SRC_STOPPED;
			playState = CAM_STOPPED;
		}
		if (talking) {
			StopPPtTalk();
		}
		if (alarms) {
			CameraStopGetAlarmInfo();
		}
		release();
	}

	@Override
	public void Pause() {
		// Control codes 1 and 2 are pause and resume in the parser's code list.
		parser.PlayControl(1, 0);
	}

	@Override
	public void Resume() {
		parser.PlayControl(2, 0);
	}

	/** PlayTimeSeek: seconds from the start of the file. */
	@Override
	public boolean SeekFilePos(int PlayTimeSeek, int SeekTpye) {
		// The seek goes to the parser in ms, so 90 s becomes 90000. Seeking after the end sets the
		// state back to playing and lets the finish be reported again.
		if (parser.PlayControl(3, PlayTimeSeek * 1000) != 0) {
			return false;
		}
		if (playState == CAM_FINISHED) {
			playState = CAM_PLAYING;
			finishReported = false;
		}
		return true;
	}

	/** ms. */
	@Override
	public int GetFileAllTime() {
		return parser.GetPlayLength();
	}

	/** ms from the start of the file. */
	@Override
	public int GetPlayTimeFile_CurPlayPos() {
		return parser.GetPlayPos();
	}

	/** iSpeed above 0 plays that many times faster, below 0 that many times slower. */
	@Override
	public int setPlayBackSpeed(int iSpeed, int iLock) {
		// Converts to a percentage of normal speed by integer arithmetic: 2 gives 200, -4 gives
		// 25, -3 gives 33, and 0 gives 100.
		int v = iSpeed > 0 ? iSpeed * 100 : iSpeed < 0 ? 100 / -iSpeed : 100;
		return parser.PlayControl(4, v);
	}

	/** 1 pause, 2 resume, 3 seek (ms), 4 speed (x100), 5 key frame, 6 stream type, 7 audio. */
	@Override
	public int Camera_PlayControl(int iCtrlCode, int iValue) {
		return parser.PlayControl(iCtrlCode, iValue);
	}

	/** type 0 stops and 1 starts the stream kind in value (1 = audio). */
	@Override
	public int CtrlMediaStream(int type, int value) {
		// Only value 1 (audio) is handled; type is passed as the value of control 7.
		if (value != 1) {
			return -1;
		}
		return parser.PlayControl(7, type);
	}

	@Override
	public void RequForceIFrame() {
		parser.PlayControl(5, 0);
	}

	@Override
	public TSourceFrame GetNextVideoFrame() {
		// Each frame that carries a rate updates PlayerCore.FrameRate. A null frame while the
		// parser's stream state is 2 marks the end once: playState becomes CAM_FINISHED and the
		// listener runs.
		TSourceFrame f = parser.GetOneFrame();
		if (f != null && playerCore != null && f.iVideoFrameRate > 0) {
			playerCore.FrameRate = f.iVideoFrameRate;
		}
		if (f == null && !finishReported && parser.GetStreamState() == 2) {
			finishReported = true;
			playState = CAM_FINISHED;
			if (playerCore != null && playerCore.onFinishListener != null) {
				playerCore.onFinishListener.onFinish(playerCore);
			}
		}
		return f;
	}

	@Override
	public TSourceFrame GetNextAudioFrame() {
		TSourceFrame f = parser.GetOneAudioFrame();
		if (f != null && playerCore != null) {
			// The codec of the latest audio frame is copied into PlayerCore.audiotype.
			playerCore.audiotype = f.EncodeType;
		}
		return f;
	}

	@Override
	public int GetVideoFrameLeft() {
		return parser.GetVideoFrameLeft();
	}

	@Override
	public int GetAudioFrameLeft() {
		return parser.GetAudioFrameLeft();
	}

	@Override
	public int GetCameraPlayState() {
		return playState;
	}

	@Override
	public int GetSourceState() {
		return state;
	}

	@Override
	public String GetConnectedType() {
		// Returns an empty string while no session is open.
		return loggedIn ? parser.GetConnType() : "";
	}

	// 对讲
	@Override
	public int StartPPtTalk(int audioCodecID) {
		// A positive TalkStart result counts as success. talking is set before release, so a
		// started talk keeps the session. A failed login returns its own code.
		int r = login();
		if (r == 0 && (r = parser.TalkStart(audioCodecID)) > 0) {
			talking = true;
		}
		release();
		return r;
	}

	@Override
	public int SendPPTAudio(ByteBuffer pAudioData, int iAudioSize, int iFrameIdx) {
		// The duplicate leaves the caller's buffer position alone. If fewer than iAudioSize bytes
		// remain, reading starts again from position 0. For example, a 320-byte buffer already
		// read to its limit with iAudioSize 320 is rewound, and all 320 bytes are sent.
		ByteBuffer d = pAudioData.duplicate();
		if (d.remaining() < iAudioSize) {
			d.rewind();
		}
		byte[] b = new byte[Math.min(iAudioSize, d.remaining())];
		d.get(b);
		return parser.TalkSend(b, b.length);
	}

	@Override
	public void StopPPtTalk() {
		parser.TalkStop();
		talking = false;
		release();
	}

	// 云台
	int ptz(int ch, int cmd, int param) {
		// A failed login returns its code; otherwise the command's result is returned after
		// release.
		int r = login();
		return r != 0 ? r : done(parser.SetPtzCmd(ch, cmd, param));
	}

	@Override
	public int SetPtz(int cmd, int param) {
		return ptz(channel, cmd, param);
	}

	@Override
	public int SetPtzEx(int cmd, int param) {
		return ptz(channel, cmd, param);
	}

	@Override
	public int SetPtzEx(int cmd, int param, int nUser, int nTrackCmd) {
		return ptz(channel, cmd, param);
	}

	@Override
	public int CameraKeyboard(TKeyboardCmd cmd) {
		// The keyboard command names its own channel instead of this source's channel.
		return ptz(cmd.iChNo, cmd.iCmd, cmd.iParam);
	}

	// 设置: each kept on the device as JSON of the setting's public fields
	long setCfg(String key, Object v) {
		// The setting's public fields go to the device as fastjson JSON under a key such as
		// "motion.2" (kind plus channel).
		int r = login();
		return r != 0 ? r : done(parser.SetConfig(key, JSON.toJSONString(v)));
	}

	/**
	 * A null reply means the device lacks the setting. Only the public fields named in the JSON
	 * are overwritten, each converted to its field type; the rest of v keeps its values.
	 */
	long getCfg(String key, Object v) {
		int r = login();
		if (r != 0) {
			return r;
		}
		String json = done(parser.GetConfig(key));
		if (json == null) {
			return ERR_NO_SETTING;
		}
		JSONObject o = JSON.parseObject(json);
		try {
			for (Field f : v.getClass().getFields()) {
				if (o.containsKey(f.getName())) {
					f.set(v, o.getObject(f.getName(), f.getType()));
				}
			}
		} catch (IllegalAccessException e) {
			return -1;
		}
		return 0;
	}

	@Override
	public long CameraSetAlarmMotion(TAlarmMotionDetect v) {
		return setCfg("motion." + v.iChNo, v);
	}

	@Override
	public long CameraSetAlarmMotionEx(TAlarmMotionDetect v) {
		return setCfg("motion." + v.iChNo, v);
	}

	@Override
	public long CameraGetAlarmMotion(TAlarmMotionDetect v) {
		return getCfg("motion." + v.iChNo, v);
	}

	@Override
	public long CameraGetAlarmMotionEx(int nChannel, TAlarmMotionDetect v) {
		// The channel is written into v first, so the key and the object agree.
		v.iChNo = nChannel;
		return getCfg("motion." + nChannel, v);
	}

	@Override
	public long UMID_CameraGetAlarmMotionEx(int nPort, TAlarmMotionDetect v) {
		return getCfg("motion." + v.iChNo, v);
	}

	@Override
	public long CameraSetAlarmProbe(TAlarmProbe v) {
		return setCfg("probe." + v.iChNo, v);
	}

	@Override
	public long CameraGetAlarmProbe(TAlarmProbe v) {
		return getCfg("probe." + v.iChNo, v);
	}

	@Override
	public long CameraGetAlarmProbeEx(int nChannel, TAlarmProbe v) {
		v.iChNo = nChannel;
		return getCfg("probe." + nChannel, v);
	}

	@Override
	public long UMID_CameraSetAlarmProbeEx(int nPort, TAlarmProbe v) {
		return setCfg("probe." + v.iChNo, v);
	}

	@Override
	public long UMID_CameraGetAlarmProbeEx(int nPort, TAlarmProbe v) {
		return getCfg("probe." + v.iChNo, v);
	}

	@Override
	public long CameraSetCameraParam(TCameraParam v) {
		return setCfg("param." + v.iChNo, v);
	}

	@Override
	public long CameraGetCameraParam(TCameraParam v) {
		return getCfg("param." + v.iChNo, v);
	}

	@Override
	public long CameraGetCameraParamEx(int nChannel, TCameraParam v) {
		v.iChNo = nChannel;
		return getCfg("param." + nChannel, v);
	}

	/** The codec of the channel and stream this source plays. */
	@Override
	public TDevCodec CameraGetDevCodec() {
		TDevCodec c = new TDevCodec();
		// The key is built from the played channel and streamType; channel 0 and stream 1 give
		// "codec.0.1". The result is null whenever getCfg returns anything but 0.
		return getCfg("codec." + channel + "." + streamType, c) == 0 ? c : null;
	}

	@Override
	public int CameraSetDevCodec(TDevCodec v) {
		// The long result is cast to int for this interface.
		return (int) setCfg("codec." + v.iChNo + "." + v.iStreamType, v);
	}

	/** iCmd 1 opens the lock with sPassword, 0 closes it. */
	@Override
	public int CameraSetLock(int nChannel, TLockControl v) {
		int r = login();
		return r != 0 ? r : done(parser.Lock(nChannel, v.iCmd, v.sPassword));
	}

	@Override
	public int SendOpenLockCmd(String pData) {
		int r = login();
		// pData is used as the password to open the lock on the source's own channel.
		return r != 0 ? r : done(parser.Lock(channel, 1, pData));
	}

	@Override
	public int CameraGetDevChNum() {
		int r = login();
		return r != 0 ? r : done(parser.GetChannelNum());
	}

	@Override
	public TDevNodeInfor CameraQueryChInfo() {
		if (login() != 0) {
			return null;
		}
		TDevNodeInfor i = new TDevNodeInfor();
		// an id-or-address target tells by its connection which it was
		boolean byIp = connMode == 0 || connMode == -1 && "IP".equals(parser.GetConnType());
		i.pDevId = byIp ? "" : devNo;
		i.pAddress = byIp ? devNo : "";
		i.devport = port;
		i.pDevUser = user;
		i.pDevPwd = pwd;
		i.iChNo = channel;
		i.streamtype = streamType;
		i.iConnMode = byIp ? 0 : 2;
		i.dwVendorId = vendorId;
		// The channel count is read while the session is still held; GetDevData runs last inside
		// done, which may then log out.
		i.iChNum = parser.GetChannelNum();
		i.pData = done(parser.GetDevData());
		return i;
	}

	/** Switches the stream type of the channel being played; 0 on success. */
	@Override
	public int CameraSwitchChannel(int nChannel, int StreamType) {
		// Only the channel being played can be switched, and only while it plays; streamType
		// changes only when the parser returns 0.
		if (nChannel != channel || state != SRC_PLAYING) {
			return -1;
		}
		int r = parser.PlayControl(6, StreamType);
		if (r == 0) {
			streamType = StreamType;
		}
		return r;
	}

	@Override
	public int QueryChannleList(String DevNo) {
		int r = login();
		if (r != 0) {
			return r;
		}
		List<TDevChannelInfo> l = new ArrayList<TDevChannelInfo>();
		// Only the played channel reports the current streamType; every other channel reports 0.
		for (int i = 0; i < parser.GetChannelNum(); i++) {
			TDevChannelInfo c = new TDevChannelInfo();
			c.iChNo = i;
			c.sDevName = parser.GetChannelName(i);
			c.iStreamType = i == channel ? streamType : 0;
			l.add(c);
		}
		channels = l.iterator();
		release();
		return 0;
	}

	@Override
	public TDevChannelInfo GetNextChannel() {
		return channels != null && channels.hasNext() ? channels.next() : null;
	}

	String[] types(int kind) {
		// Returns null when the login fails; each entry is expected as "number:name".
		return login() != 0 ? null : done(parser.GetTypeList(kind));
	}

	@Override
	public int QueryRecordTypeList(String DevNo) {
		String[] t = types(0);
		if (t == null) {
			return -1;
		}
		List<TDevRecordType> l = new ArrayList<TDevRecordType>();
		for (String s : t) {
			TDevRecordType r = new TDevRecordType();
			// For example, "3:Motion" gives type 3 and name "Motion"; an entry without ':' makes
			// substring throw StringIndexOutOfBoundsException.
			r.type = Integer.parseInt(s.substring(0, s.indexOf(':')));
			r.name = s.substring(s.indexOf(':') + 1);
			l.add(r);
		}
		recordTypes = l.iterator();
		return 0;
	}

	@Override
	public TDevRecordType GetNextRecordType() {
		return recordTypes != null && recordTypes.hasNext() ? recordTypes.next() : null;
	}

	@Override
	public int CameraCallCustomFuncQueryDevAlarmType(String DevNo) {
		String[] t = types(1);
		if (t == null) {
			return -1;
		}
		List<TDevAlarmEvent> l = new ArrayList<TDevAlarmEvent>();
		for (String s : t) {
			TDevAlarmEvent a = new TDevAlarmEvent();
			a.alarmType = Integer.parseInt(s.substring(0, s.indexOf(':')));
			a.alarmName = s.substring(s.indexOf(':') + 1);
			l.add(a);
		}
		alarmTypes = l.iterator();
		return 0;
	}

	@Override
	public TDevAlarmEvent Camera_GetNextAlarmType() {
		return alarmTypes != null && alarmTypes.hasNext() ? alarmTypes.next() : null;
	}

	/** Call type 1 stores inbuf on the device, 2 reads it back, 3 reads the capability bytes. */
	@Override
	public byte[] CallCustomFunc(int iCallType, byte[] inbuf) {
		// Returns null when the login fails; otherwise the call's result comes back after release.
		return login() != 0 ? null : done(parser.CustomCall(iCallType, inbuf));
	}

	// 报警
	@Override
	public int CameraStartGetAlarmInfo() {
		int r = login();
		// The alarms flag is set only when the subscription returns 0, so only a working
		// subscription keeps the session.
		if (r == 0 && (r = parser.AlarmSubscribe(true)) == 0) {
			alarms = true;
		}
		release();
		return r;
	}

	@Override
	public TAlarmFrame CameraGetAlarmInfo() {
		// Returns null while no session is open rather than logging in.
		return loggedIn ? parser.GetOneAlarm() : null;
	}

	@Override
	public int CameraStopGetAlarmInfo() {
		// The flag is cleared even when no session is open; in that case the call returns -1.
		int r = loggedIn ? parser.AlarmSubscribe(false) : -1;
		alarms = false;
		release();
		return r;
	}

	// 录像下载
	@Override
	public int Down_CameraRecFileStartDown(String sFileName, TDateTime begin, TDateTime end) {
		// An id of 0 means the login or DownStart failed. Only nonzero ids are kept, and each one
		// holds the session until its stop.
		int id = login() != 0 ? 0 : parser.DownStart(sFileName, dt(begin), dt(end));
		if (id != 0) {
			downloads.add(id);
		}
		release();
		return id;
	}

	@Override
	public byte[] Down_CameraRecFileGetFrame(int id, int iParam, TMediaFrameInfo frameInfo) {
		// A null frameInfo is replaced by a throwaway object, so the caller simply gets no frame
		// details.
		return parser.DownGetFrame(id, frameInfo == null ? new TMediaFrameInfo() : frameInfo);
	}

	@Override
	public int Down_CameraRecFileGetPercent(int id) {
		return parser.DownPercent(id);
	}

	@Override
	public int Down_CameraRecFileQueryState(int id) {
		return parser.DownState(id);
	}

	@Override
	public void Down_CameraRecFileStopDown(int id) {
		// Removing the id lets release log out once the last download and every other user are
		// done.
		parser.DownStop(id);
		downloads.remove(id);
		release();
	}

	// 串口透传: the device's answer goes to PlayerCore's P2P data listener
	@Override
	public int CameraSrc_ComOpen(int iChNo, int iComNo, int iBaudRate, int iDataBits, int iStopBits, int iParity) {
		int r = login();
		// Only a port that opened with result 0 is remembered and holds the session.
		if (r == 0 && (r = parser.ComOpen(iChNo, iComNo, iBaudRate, iDataBits, iStopBits, iParity)) == 0) {
			ports.add(iComNo);
		}
		release();
		return r;
	}

	@Override
	public int CameraSrc_ComClose(int iChNo, int iComNo) {
		// The port is forgotten even when no session is open; in that case the call returns -1.
		int r = loggedIn ? parser.ComClose(iChNo, iComNo) : -1;
		ports.remove(iComNo);
		release();
		return r;
	}

	@Override
	public int CameraSrc_ComSendData(int iChNo, int iComNo, byte[] data, int iDataLen) {
		// The reply goes to the static P2P data listener, and the method returns 0 even when no
		// listener is set.
		byte[] reply = loggedIn ? parser.ComSend(iChNo, iComNo, data, iDataLen) : null;
		if (reply == null) {
			return -1;
		}
		if (PlayerCore.onP2PDataListener != null) {
			PlayerCore.onP2PDataListener.callBackP2PData(iChNo, iComNo, reply, reply.length);
		}
		return 0;
	}

	// KL 设备
	int kl(int cmd, int value) {
		// A failed login returns its code; otherwise the KL command's result is returned after
		// release.
		int r = login();
		return r != 0 ? r : done(parser.KlCommand(cmd, value));
	}

	@Override
	public int KlGetPowerState() {
		return kl(1, 0);
	}

	@Override
	public int KlSetWorkState(int value) {
		return kl(2, value);
	}

	@Override
	public int KlGetWorkState() {
		return kl(3, 0);
	}

	@Override
	public int KlGetBatteryState() {
		// A battery level of 0 or more is also stored in PlayerCore.PowerLeft.
		int b = kl(4, 0);
		if (b >= 0 && playerCore != null) {
			playerCore.PowerLeft = b;
		}
		return b;
	}

	@Override
	public int KlPowerOn() {
		return kl(5, 0);
	}

	@Override
	public int KlPowerOff() {
		return kl(6, 0);
	}

	@Override
	public int KlLedOn() {
		return kl(7, 0);
	}

	@Override
	public int KlLedOff() {
		return kl(8, 0);
	}

	@Override
	public int KlControlDirection(int value) {
		return kl(9, value);
	}

	@Override
	public int KlSyncTime(TDateTime time) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months start at 0, so iMonth 1 becomes January. clear() zeroes the
		// milliseconds. The time is read in the default time zone and sent as epoch seconds cast
		// to int.
		c.set(time.iYear, time.iMonth - 1, time.iDay, time.iHour, time.iMinute, time.iSecond);
		return kl(10, (int) (c.getTimeInMillis() / 1000));
	}

	@Override
	public int KlSetMonitorMode(int value) {
		return kl(11, value);
	}
}
