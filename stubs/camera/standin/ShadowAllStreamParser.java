// Stand-in for the native library "AllStreamParser" behind com.stream.AllStreamParser (the OWSP
// device protocol, not available off the device): a Robolectric shadow of its native methods
// that talks to the camera stand-in (Cameras) directly; no socket is opened.
package camera.standin;

import com.Player.Source.Date_Time;
import com.Player.Source.TAlarmFrame;
import com.Player.Source.TDvrInfoSetting;
import com.Player.Source.TSourceFrame;
import com.Player.Source.TVideoFile;
import com.stream.AllStreamParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(AllStreamParser.class)
public class ShadowAllStreamParser {
	/** Results: 0 done; NOT_CONNECTED before a good Prepare; NO_DEVICE nobody at that address; LOGIN wrong user/password; BAD_ARG a channel, file or time the device lacks. */
	public static final int OK = 0, NOT_CONNECTED = -1, NO_DEVICE = -2, LOGIN = -3, BAD_ARG = -4;
	/** GetStatus values. */
	public static final int ST_IDLE = 0, ST_PLAYING = 1, ST_PAUSED = 2, ST_END = 3;

	static final AtomicLong ids = new AtomicLong();
	static final Map<Long, Conn> conns = new ConcurrentHashMap<>();

	/** One parser handle: a logged-in connection to one camera. */
	static class Conn {
		Cameras.Camera cam;
		int channel, streamType, status = ST_IDLE;
		Cameras.Stream stream;
		final ArrayDeque<Cameras.Record> found = new ArrayDeque<>();
		int settingNext = -1;
	}

	static Conn conn(long h) {
		Conn c = conns.get(h);
		return c != null && c.cam != null ? c : null;
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static long Initialize(int type) {
		long h = ids.incrementAndGet();
		conns.put(h, new Conn());
		return h;
	}

	@Implementation
	protected static void Destroy(long h) {
		conns.remove(h);
	}

	/** Logs in to the camera at ip:port (or with that id) and selects channel and stream. */
	@Implementation
	protected static int Prepare(long h, String ip, int port, String username, String pwd, int mainorsub, int Channel) {
		Conn c = conns.get(h);
		if (c == null)
			return NOT_CONNECTED;
		c.cam = null;
		Cameras.Camera cam = Cameras.find(ip, port);
		if (cam == null)
			return NO_DEVICE;
		if (!cam.checkLogin(username, pwd))
			return LOGIN;
		if (Channel < 0 || Channel >= cam.channels)
			return BAD_ARG;
		c.cam = cam;
		c.channel = Channel;
		c.streamType = mainorsub;
		c.status = ST_IDLE;
		return OK;
	}

	/** playUrl: scheme://user:password@host:port[/?stream=N]; ChNo is the channel. */
	@Implementation
	protected static int PrepareEx(long h, String playUrl, int ChNo) {
		try {
			URI u = new URI(playUrl);
			String ui = u.getRawUserInfo() == null ? "" : u.getUserInfo();
			int i = ui.indexOf(':');
			String q = u.getQuery() == null ? "" : u.getQuery();
			int st = q.startsWith("stream=") ? Integer.parseInt(q.substring(7)) : 0;
			return Prepare(h, u.getHost(), u.getPort(), i < 0 ? ui : ui.substring(0, i), i < 0 ? "" : ui.substring(i + 1), st, ChNo);
		} catch (Exception e) {
			return NO_DEVICE;
		}
	}

	@Implementation
	protected static int Play(long h) {
		Conn c = conn(h);
		if (c == null)
			return NOT_CONNECTED;
		c.stream = c.cam.openLive(c.channel, c.streamType);
		c.status = ST_PLAYING;
		return OK;
	}

	/** Plays a record found by SearchVideoFile, by its file name. */
	@Implementation
	protected static int PlayVideoFile(long h, TVideoFile f) {
		Conn c = conn(h);
		if (c == null)
			return NOT_CONNECTED;
		Cameras.Record r = f == null ? null : c.cam.findRecord(f.FileName);
		if (r == null)
			return BAD_ARG;
		c.stream = c.cam.openRecord(r);
		c.status = ST_PLAYING;
		return OK;
	}

	@Implementation
	protected static int Pause(long h) {
		Conn c = conn(h);
		if (c == null || c.status != ST_PLAYING)
			return NOT_CONNECTED;
		c.stream.pause();
		c.status = ST_PAUSED;
		return OK;
	}

	@Implementation
	protected static int Resume(long h) {
		Conn c = conn(h);
		if (c == null || c.status != ST_PAUSED)
			return NOT_CONNECTED;
		c.stream.resume();
		c.status = ST_PLAYING;
		return OK;
	}

	@Implementation
	protected static void Stop(long h) {
		Conn c = conn(h);
		if (c != null) {
			c.stream = null;
			c.status = ST_IDLE;
		}
	}

	@Implementation
	protected static int GetStatus(long h) {
		Conn c = conn(h);
		if (c == null)
			return NOT_CONNECTED;
		if (c.stream != null && c.stream.finished())
			c.status = ST_END;
		return c.status;
	}

	/** In a record: goes to the point (a date and time within the record). Live streams can't seek. */
	@Implementation
	protected static int Seek(long h, Date_Time p) {
		Conn c = conn(h);
		if (c == null || c.stream == null)
			return NOT_CONNECTED;
		if (c.stream.record == null || p == null)
			return BAD_ARG;
		long ms = Cameras.millis(p) - c.stream.record.begin;
		if (ms < 0 || ms > c.stream.duration)
			return BAD_ARG;
		c.stream.seek((int) ms);
		c.status = ST_PLAYING;
		return OK;
	}

	@Implementation
	protected static int SwitchChannel(long h, int Ch) {
		Conn c = conn(h);
		if (c == null)
			return NOT_CONNECTED;
		if (Ch < 0 || Ch >= c.cam.channels)
			return BAD_ARG;
		c.channel = Ch;
		if (c.stream != null && c.stream.record == null)
			c.stream = c.cam.openLive(Ch, c.streamType);
		return OK;
	}

	@Implementation
	protected static TSourceFrame GetOneFrame(long h, ByteBuffer ba, TSourceFrame res) {
		Conn c = conn(h);
		Cameras.Stream s = c == null || c.status != ST_PLAYING ? null : c.stream;
		Cameras.Frame f = s == null ? null : s.nextVideo();
		if (f == null)
			return null;
		res.Framekind = f.key ? 1 : 0;
		res.iVideoFrameRate = c.cam.fps;
		return fill(f, ba, res, 0);
	}

	@Implementation
	protected static TSourceFrame GetOneAudioFrame(long h, ByteBuffer ba, TSourceFrame res) {
		Conn c = conn(h);
		Cameras.Stream s = c == null || c.status != ST_PLAYING ? null : c.stream;
		Cameras.Frame f = s == null ? null : s.nextAudio();
		return f == null ? null : fill(f, ba, res, 2);
	}

	static TSourceFrame fill(Cameras.Frame f, ByteBuffer ba, TSourceFrame res, int enc) {
		if (f.data.length > ba.capacity())
			return null;
		ba.clear();
		ba.put(f.data).flip();
		res.iData = ba.hasArray() ? ba.array() : f.data.clone();
		res.iLen = f.data.length;
		res.EncodeType = enc;
		res.iPTS = f.pts;
		return res;
	}

	/** The camera's next alarm, or null when none is pending. */
	@Implementation
	protected static TAlarmFrame GetOneAlarm(long h, TAlarmFrame res) {
		Conn c = conn(h);
		Cameras.Alarm a = c == null ? null : c.cam.pollAlarm();
		if (a == null)
			return null;
		res.sDevId = c.cam.id;
		res.iChNo = a.channel;
		res.iAlarmType = a.type;
		res.sAlarmDesc = a.name;
		return res;
	}

	/** Fetches the channel settings; GetOneChanelInfo then hands them out one channel at a time. */
	@Implementation
	protected static int GetDeviceSetting(long h) {
		Conn c = conn(h);
		if (c == null)
			return NOT_CONNECTED;
		c.settingNext = 0;
		return c.cam.channels;
	}

	@Implementation
	protected static TDvrInfoSetting GetOneChanelInfo(long h, TDvrInfoSetting res) {
		Conn c = conn(h);
		if (c == null || c.settingNext < 0 || c.settingNext >= c.cam.channels)
			return null;
		int ch = c.settingNext++;
		Cameras.Camera cam = c.cam;
		String name = cam.getConfig("owsp.name." + ch), st = cam.getConfig("owsp.stream." + ch);
		res.DevName = cam.name;
		res.ChNo = ch;
		res.ChannelName = name != null ? name : cam.channelNames.get(ch);
		res.StreamType = st != null ? Integer.parseInt(st) : 0;
		return res;
	}

	/** Stores a channel's name and stream type on the camera. */
	@Implementation
	protected static int SetDeviceSetting(long h, TDvrInfoSetting v) {
		Conn c = conn(h);
		if (c == null)
			return NOT_CONNECTED;
		if (v == null || v.ChNo < 0 || v.ChNo >= c.cam.channels)
			return BAD_ARG;
		c.cam.setConfig("owsp.name." + v.ChNo, v.ChannelName);
		c.cam.setConfig("owsp.stream." + v.ChNo, String.valueOf(v.StreamType));
		return OK;
	}

	@Implementation
	protected static void SetPtzCmd(long h, int channel, int cmd, int step) {
		Conn c = conn(h);
		if (c != null && channel >= 0 && channel < c.cam.channels)
			c.cam.ptz(cmd, step);
	}

	@Implementation
	protected static void SetPtzCmdEx(long h, int channel, int cmd, int step) {
		SetPtzCmd(h, channel, cmd, step);
	}

	/** Finds the current channel's records in [Start, End] of the type mask VideoType (0 = all); returns how many. */
	@Implementation
	protected static int SearchVideoFile(long h, Date_Time Start, Date_Time End, int VideoType, int StreamType) {
		Conn c = conn(h);
		if (c == null)
			return NOT_CONNECTED;
		if (Start == null || End == null)
			return BAD_ARG;
		c.found.clear();
		c.found.addAll(c.cam.records(c.channel, Cameras.millis(Start), Cameras.millis(End), VideoType));
		return c.found.size();
	}

	@Implementation
	protected static TVideoFile GetOneVideoFile(long h, TVideoFile v) {
		Conn c = conn(h);
		Cameras.Record r = c == null ? null : c.found.poll();
		if (r == null)
			return null;
		return r.fill(v);
	}

	@Implementation
	protected static int GetVideoFrameLeft(long h) {
		Conn c = conn(h);
		return c == null || c.stream == null ? 0 : c.stream.videoLeft();
	}

	@Implementation
	protected static int GetAudioFrameLeft(long h) {
		Conn c = conn(h);
		return c == null || c.stream == null ? 0 : c.stream.audioLeft();
	}

	@Implementation
	protected static int GetChannelNum(long h) {
		Conn c = conn(h);
		return c == null ? NOT_CONNECTED : c.cam.channels;
	}

	/** The camera stand-in serves any company. */
	@Implementation
	protected static void SetCompanyIdentity(long h, String Identity) {
	}
}
