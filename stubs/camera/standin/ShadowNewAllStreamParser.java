/*
 * Stand-in for the native library behind com.stream.NewAllStreamParser (the P2P client and the
 * device protocol): a Robolectric shadow of its native methods that works on the camera stand-in
 * (Cameras). The P2P client opens no socket; it connects only to a loopback server address.
 */
package camera.standin;

import com.Player.Source.Date_Time;
import com.Player.Source.TAlarmFrame;
import com.Player.Source.TMediaFrameInfo;
import com.Player.Source.TSourceFrame;
import com.stream.NewAllStreamParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Implements(NewAllStreamParser.class)
public class ShadowNewAllStreamParser {
	static final AtomicLong nextId = new AtomicLong(1);
	static final Map<Long, Session> sessions = new HashMap<>();
	// the P2P client (one per process)
	static String clientServer;
	static int clientState;
	static final StringBuilder log = new StringBuilder();

	static class Session {
		Cameras.Camera cam;
		String connType = "";
		Cameras.Stream stream;
		boolean audioOn = true, alarms, talking;
		final Map<Integer, Cameras.Download> downloads = new HashMap<>();
	}

	static synchronized void log(String s) {
		log.append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(System.currentTimeMillis())).append(' ').append(s).append('\n');
	}

	static synchronized Session s(long h) {
		return sessions.get(h);
	}

	/** The camera a logged-in session is on, or null. */
	static Cameras.Camera cam(long h) {
		Session s = s(h);
		return s == null ? null : s.cam;
	}

	/**
	 * Robolectric calls this method in place of the static initializer of NewAllStreamParser, so
	 * with its empty body none of that class's own static setup runs while the shadow is active.
	 */
	@Implementation
	protected static void __staticInitializer__() {}

	@Implementation
	protected static synchronized long Initialize() {
		long h = nextId.getAndIncrement();
		sessions.put(h, new Session());
		return h;
	}

	@Implementation
	protected static synchronized void Destroy(long h) {
		sessions.remove(h);
	}

	@Implementation
	protected static void SetVendorFlag(String flag, String vendorName) {
		log("vendor flag " + flag + " (" + vendorName + ")");
	}

	@Implementation
	protected static int KedaOffset(String devId) {
		log("keda device " + devId);
		return Cameras.byId(devId) != null ? 0 : -1;
	}

	@Implementation
	protected static synchronized long CreateClient(long h, String ip, int port, String customFlag, int clientFlag, String vf, boolean saveMode) {
		if (ip == null || ip.isEmpty() || port <= 0) {
			log("client not started: no server");
			return 0;
		}
		clientServer = ip + ":" + port;
		// only loopback servers exist here; any other address stays "connecting"
		boolean local = ip.startsWith("127.") || ip.equals("localhost") || ip.equals("::1");
		clientState = local ? 2 : 1;
		log("client " + customFlag + "/" + clientFlag + " vendor " + vf + " save " + saveMode + " -> " + clientServer + (local ? " connected" : " connecting"));
		return h;
	}

	@Implementation
	protected static synchronized int DestroyClient(long h) {
		if (clientState == 0) return -1;
		log("client stopped " + clientServer);
		clientState = 0;
		clientServer = null;
		return 0;
	}

	@Implementation
	protected static synchronized int ClientState(long h) {
		return clientState;
	}

	@Implementation
	protected static int SetConnTimeout(long h, int timeOut) {
		if (timeOut <= 0) return -1;
		log("device connect timeout " + timeOut);
		return 0;
	}

	@Implementation
	protected static synchronized String GetLogData(long h, int size) {
		int from = Math.max(0, log.length() - Math.max(size, 0));
		return log.substring(from);
	}

	@Implementation
	protected static synchronized int Login(long h, int vendorId, String dev, int port, String user, String pwd, int connMode) {
		Session s = s(h);
		Cameras.Camera c = connMode == 0 ? Cameras.byAddress(dev, port) : connMode == 2 ? Cameras.byId(dev) : Cameras.find(dev, port);
		if (c == null) {
			log("login " + dev + ":" + port + " not found");
			return -1;
		}
		if (!c.checkLogin(user, pwd)) {
			log("login " + dev + " refused for " + user);
			return -2;
		}
		if (s.cam != null) s.cam.sessions--;
		s.cam = c;
		c.sessions++;
		boolean byId = c.id.equalsIgnoreCase(dev);
		s.connType = !byId ? "IP" : clientState == 2 ? "P2P" : "LAN";
		log("login " + dev + " ok (" + s.connType + ")");
		return 0;
	}

	@Implementation
	protected static synchronized void Logout(long h) {
		Session s = s(h);
		if (s.cam != null) s.cam.sessions--;
		if (s.talking && s.cam != null) s.cam.talking = false;
		s.talking = s.alarms = false;
		s.cam = null;
		s.stream = null;
		s.connType = "";
	}

	@Implementation
	protected static String GetConnType(long h) {
		return s(h).connType;
	}

	@Implementation
	protected static int GetChannelNum(long h) {
		Cameras.Camera c = cam(h);
		return c == null ? -1 : c.channels;
	}

	@Implementation
	protected static String GetChannelName(long h, int ch) {
		Cameras.Camera c = cam(h);
		return c == null || ch < 0 || ch >= c.channels ? null : c.channelNames.get(ch);
	}

	@Implementation
	protected static byte[] GetDevData(long h) {
		Cameras.Camera c = cam(h);
		return c == null ? null : c.data.clone();
	}

	@Implementation
	protected static int GetDevVersion(long h) {
		Cameras.Camera c = cam(h);
		return c == null ? -1 : c.version;
	}

	@Implementation
	protected static String[] GetTypeList(long h, int kind) {
		Cameras.Camera c = cam(h);
		if (c == null) return null;
		List<String> l = new ArrayList<>();
		for (Map.Entry<Integer, String> e : (kind == 0 ? c.recordTypes : c.alarmTypes).entrySet()) l.add(e.getKey() + ":" + e.getValue());
		return l.toArray(new String[0]);
	}

	@Implementation
	protected static int OpenStream(long h, int ch, int streamType) {
		Session s = s(h);
		if (s.cam == null) return -1;
		s.stream = s.cam.openLive(ch, streamType);
		return s.stream == null ? -3 : 0;
	}

	@Implementation
	protected static int OpenRecord(long h, String fileName) {
		Session s = s(h);
		if (s.cam == null) return -1;
		s.stream = s.cam.openRecord(s.cam.findRecord(fileName));
		return s.stream == null ? -4 : 0;
	}

	@Implementation
	protected static int OpenSpan(long h, int ch, Date_Time begin, Date_Time end, int typeMask) {
		Session s = s(h);
		if (s.cam == null) return -1;
		long b = Cameras.millis(begin), e = Cameras.millis(end);
		s.stream = null;
		for (Cameras.Record r : s.cam.records(ch, b, e, typeMask)) {
			s.stream = s.cam.openSpan(r.channel, Math.max(b, r.begin), e);
			break;
		}
		return s.stream == null ? -4 : 0;
	}

	@Implementation
	protected static void CloseStream(long h) {
		s(h).stream = null;
	}

	@Implementation
	protected static int GetStreamState(long h) {
		Cameras.Stream st = s(h).stream;
		return st == null ? 0 : st.finished() ? 2 : 1;
	}

	static TSourceFrame fill(TSourceFrame res, Cameras.Frame f, int encodeType, Cameras.Camera c) {
		if (f == null) return null;
		res.iData = f.data;
		res.iLen = f.data.length;
		res.EncodeType = encodeType;
		res.Framekind = f.key ? 1 : 0;
		res.iPTS = f.pts;
		res.iVideoFrameRate = c.fps;
		return res;
	}

	@Implementation
	protected static TSourceFrame GetOneFrame(long h, TSourceFrame res) {
		Session s = s(h);
		Cameras.Stream st = s.stream;
		return st == null ? null : fill(res, st.nextVideo(), 0, s.cam);
	}

	@Implementation
	protected static TSourceFrame GetOneAudioFrame(long h, TSourceFrame res) {
		Session s = s(h);
		Cameras.Stream st = s.stream;
		if (st == null) return null;
		Cameras.Frame f = st.nextAudio();
		// with audio off the device drops its audio frames
		return s.audioOn ? fill(res, f, 2, s.cam) : null;
	}

	@Implementation
	protected static int GetFrameLeft(long h, int audio) {
		Cameras.Stream st = s(h).stream;
		return st == null ? 0 : audio == 1 ? st.audioLeft() : st.videoLeft();
	}

	@Implementation
	protected static int PlayControl(long h, int code, int value) {
		Session s = s(h);
		Cameras.Stream st = s.stream;
		if (st == null) return -1;
		switch (code) {
		case 1: st.pause(); return 0;
		case 2: st.resume(); return 0;
		case 3: if (st.duration < 0) return -5; st.seek(value); return 0;
		case 4: if (value <= 0) return -5; st.setSpeed(value / 100.0); return 0;
		case 5: st.forceKeyFrame(); return 0;
		case 6: if (value < 0 || value > 1) return -5; st.streamType = value; st.forceKeyFrame(); return 0;
		case 7: s.audioOn = value != 0; return 0;
		default: return -5;
		}
	}

	@Implementation
	protected static int GetPlayPos(long h) {
		Cameras.Stream st = s(h).stream;
		return st == null ? 0 : st.position();
	}

	@Implementation
	protected static int GetPlayLength(long h) {
		Cameras.Stream st = s(h).stream;
		return st == null ? 0 : Math.max(st.duration, 0);
	}

	@Implementation
	protected static int SetPtzCmd(long h, int channel, int cmd, int param) {
		Cameras.Camera c = cam(h);
		if (c == null) return -1;
		if (channel < 0 || channel >= c.channels) return -3;
		c.ptz(cmd, param);
		return 0;
	}

	@Implementation
	protected static String GetConfig(long h, String key) {
		Cameras.Camera c = cam(h);
		if (c == null) return null;
		String v = c.getConfig(key);
		if (v == null && key.startsWith("codec.")) {
			// what the device encodes unless told otherwise: its video file
			String[] k = key.split("\\.");
			int[] wh = c.size();
			int sub = Integer.parseInt(k[2]);
			v = "{\"iChNo\":" + k[1] + ",\"iStreamType\":" + sub + ",\"iWidth\":" + wh[0] + ",\"iHeight\":" + wh[1]
					+ ",\"iFrameRate\":" + c.fps + ",\"iBitRate\":" + c.kbps() + "}";
		}
		return v;
	}

	@Implementation
	protected static int SetConfig(long h, String key, String json) {
		Cameras.Camera c = cam(h);
		if (c == null) return -1;
		c.setConfig(key, json);
		return 0;
	}

	@Implementation
	protected static int TalkStart(long h, int codecId) {
		Session s = s(h);
		if (s.cam == null) return -1;
		// the camera plays G.711 A-law only, and one talker at a time
		if (codecId != 21) return -3;
		if (s.cam.talking && !s.talking) return -4;
		s.cam.talking = s.talking = true;
		return 1;
	}

	@Implementation
	protected static int TalkSend(long h, byte[] data, int len) {
		Session s = s(h);
		if (s.cam == null || !s.talking) return -1;
		s.cam.talk(data, len);
		return len;
	}

	@Implementation
	protected static int TalkStop(long h) {
		Session s = s(h);
		if (s.cam == null || !s.talking) return -1;
		s.cam.talking = s.talking = false;
		return 0;
	}

	@Implementation
	protected static int AlarmSubscribe(long h, int on) {
		Session s = s(h);
		if (s.cam == null) return -1;
		s.alarms = on != 0;
		return 0;
	}

	@Implementation
	protected static TAlarmFrame GetOneAlarm(long h, TAlarmFrame res) {
		Session s = s(h);
		if (s.cam == null || !s.alarms) return null;
		Cameras.Alarm a = s.cam.pollAlarm();
		if (a == null) return null;
		res.sDevId = s.cam.id;
		res.iChNo = a.channel;
		res.iAlarmType = a.type;
		res.sAlarmDesc = a.name;
		return res;
	}

	@Implementation
	protected static int DownStart(long h, String fileName, Date_Time begin, Date_Time end) {
		Session s = s(h);
		if (s.cam == null) return 0;
		Cameras.Record r = fileName == null || fileName.isEmpty() ? null : s.cam.findRecord(fileName);
		if (r == null && begin != null && end != null) {
			List<Cameras.Record> l = s.cam.records(-1, Cameras.millis(begin), Cameras.millis(end), 0);
			r = l.isEmpty() ? null : l.get(0);
		}
		if (r == null) return 0;
		int id = (int) nextId.getAndIncrement();
		s.downloads.put(id, s.cam.download(r));
		return id;
	}

	@Implementation
	protected static byte[] DownGetFrame(long h, int id, TMediaFrameInfo info) {
		Cameras.Download d = s(h).downloads.get(id);
		Cameras.Frame f = d == null ? null : d.next();
		if (f == null) return null;
		info.iLen = f.data.length;
		info.iKeyFrame = f.key ? 1 : 0;
		return f.data;
	}

	@Implementation
	protected static int DownPercent(long h, int id) {
		Cameras.Download d = s(h).downloads.get(id);
		return d == null ? -1 : d.percent();
	}

	@Implementation
	protected static int DownState(long h, int id) {
		Cameras.Download d = s(h).downloads.get(id);
		return d == null || d.stopped ? -1 : d.done() ? 1 : 0;
	}

	@Implementation
	protected static void DownStop(long h, int id) {
		Cameras.Download d = s(h).downloads.remove(id);
		if (d != null) d.stopped = true;
	}

	@Implementation
	protected static int ComOpen(long h, int ch, int com, int baudRate, int dataBits, int stopBits, int parity) {
		Cameras.Camera c = cam(h);
		if (c == null) return -1;
		if (baudRate <= 0 || dataBits < 5 || dataBits > 8) return -5;
		synchronized (c) {
			c.serial.put(com, new java.io.ByteArrayOutputStream());
		}
		return 0;
	}

	@Implementation
	protected static int ComClose(long h, int ch, int com) {
		Cameras.Camera c = cam(h);
		if (c == null) return -1;
		synchronized (c) {
			return c.serial.remove(com) == null ? -5 : 0;
		}
	}

	@Implementation
	protected static byte[] ComSend(long h, int ch, int com, byte[] data, int len) {
		Cameras.Camera c = cam(h);
		return c == null ? null : c.serialWrite(com, data, len);
	}

	@Implementation
	protected static int Lock(long h, int ch, int cmd, String password) {
		Cameras.Camera c = cam(h);
		if (c == null) return -1;
		if (cmd == 0) {
			c.lockOpen = false;
			return 0;
		}
		return c.openLock(password) ? 0 : -2;
	}

	@Implementation
	protected static int KlCommand(long h, int cmd, int value) {
		Cameras.Camera c = cam(h);
		if (c == null) return -1;
		switch (cmd) {
		case 1: return c.power ? 1 : 0;
		case 2: c.workState = value; return 0;
		case 3: return c.workState;
		case 4: return c.battery;
		case 5: c.power = true; return 0;
		case 6: c.power = false; return 0;
		case 7: c.led = true; return 0;
		case 8: c.led = false; return 0;
		case 9: c.ptz(value, 1); return 0;
		case 10: c.clockOffset = value * 1000L - System.currentTimeMillis(); return 0;
		case 11: c.monitorMode = value; return 0;
		default: return -5;
		}
	}

	@Implementation
	protected static byte[] CustomCall(long h, int callType, byte[] in) {
		Cameras.Camera c = cam(h);
		if (c == null) return null;
		synchronized (c) {
			switch (callType) {
			case 1: c.custom.put(1, in == null ? new byte[0] : in.clone()); return c.custom.get(1).clone();
			case 2: return c.custom.containsKey(1) ? c.custom.get(1).clone() : new byte[0];
			case 3: return c.data.clone();
			default: return null;
			}
		}
	}
}
