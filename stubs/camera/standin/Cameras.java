/*
 * Stand-in for the IP cameras that the native device libraries (P2P client, device protocol)
 * talk to. The cameras are read from cameras.properties (system property camera.standin.config,
 * else the classpath resource camera/standin/cameras.properties, else the file
 * stubs/camera/standin/cameras.properties). No socket is opened: the shadows of the native
 * methods call this class directly.
 */
package camera.standin;

import com.Player.Source.Date_Time;
import com.Player.Source.TVideoFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;

public final class Cameras {
	static List<Camera> cameras;
	static File baseDir;
	/** Where the cameras report the alarms they raise, as cameras report to their cloud; set by the cloud stand-in. */
	public static volatile BiConsumer<Camera, Alarm> cloud;

	/** Every camera of the settings file; read on first use. */
	public static synchronized List<Camera> all() {
		if (cameras == null) {
			load();
		}
		return cameras;
	}

	/** Reads the settings again; every camera's state starts afresh. */
	public static synchronized void reload() {
		cameras = null;
		all();
	}

	/** The camera with this serial/UMID (case ignored), or null. */
	public static Camera byId(String id) {
		for (Camera c : all()) {
			if (c.id.equalsIgnoreCase(id)) return c;
		}
		return null;
	}

	/** The camera at this address and port, or null. */
	public static Camera byAddress(String address, int port) {
		for (Camera c : all()) {
			if (c.address.equals(address) && c.port == port) return c;
		}
		return null;
	}

	/** By id first, then by address and port. */
	public static Camera find(String idOrAddress, int port) {
		if (idOrAddress == null) return null;
		Camera c = byId(idOrAddress);
		return c != null ? c : byAddress(idOrAddress, port);
	}

	static void load() {
		Properties p = new Properties();
		try (InputStream in = open("cameras.properties", System.getProperty("camera.standin.config"))) {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("camera stand-in settings: " + e, e);
		}
		List<Camera> list = new ArrayList<>();
		for (String n : p.getProperty("cameras", "").split(",")) {
			if (!n.trim().isEmpty()) list.add(new Camera(n.trim(), p));
		}
		cameras = Collections.unmodifiableList(list);
	}

	static InputStream open(String name, String explicit) throws Exception {
		if (explicit != null) {
			File f = new File(explicit);
			baseDir = f.getAbsoluteFile().getParentFile();
			return new FileInputStream(f);
		}
		if (baseDir != null && new File(baseDir, name).exists()) return new FileInputStream(new File(baseDir, name));
		InputStream in = Cameras.class.getResourceAsStream("/camera/standin/" + name);
		if (in != null) return in;
		File f = new File("stubs/camera/standin", name);
		baseDir = f.getAbsoluteFile().getParentFile();
		return new FileInputStream(f);
	}

	static byte[] readAll(String name) {
		try (InputStream in = open(name, null)) {
			return in.readAllBytes();
		} catch (Exception e) {
			throw new IllegalStateException("camera stand-in video " + name + ": " + e, e);
		}
	}

	/** H.264 Annex B split into access units: parameter sets go with the slice that follows. */
	static List<byte[]> splitFrames(byte[] b) {
		List<byte[]> frames = new ArrayList<>();
		int start = -1, frameStart = 0;
		for (int i = 0; i + 3 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1) {
				if (start >= 0 && isSlice(b[start + 4])) {
					frames.add(java.util.Arrays.copyOfRange(b, frameStart, i));
					frameStart = i;
				}
				start = i;
				i += 3;
			}
		}
		if (start >= 0) frames.add(java.util.Arrays.copyOfRange(b, frameStart, b.length));
		return frames;
	}

	static boolean isSlice(byte nal) {
		int t = nal & 0x1f;
		return t == 1 || t == 5;
	}

	static boolean isKey(byte[] f) {
		for (int i = 0; i + 4 < f.length; i++) {
			if (f[i] == 0 && f[i + 1] == 0 && f[i + 2] == 1 && ((f[i + 3] & 0x1f) == 5 || (f[i + 3] & 0x1f) == 7)) return true;
		}
		return false;
	}

	/** G.711 A-law of one 16-bit sample. */
	public static byte alaw(int pcm) {
		int mask = 0xD5;
		if (pcm < 0) {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		pcm = Math.min(pcm, 32767) >> 3;
		int seg = 0;
		while (seg < 8 && pcm > (0x20 << seg) - 1) seg++;
		if (seg >= 8) return (byte) (0x7F ^ mask);
		int aval = (seg << 4) | ((seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F);
		return (byte) (aval ^ mask);
	}

	public static final class Frame {
		public final byte[] data;
		public final boolean key;
		/** ms from the start of the stream (or record). */
		public final int pts;

		Frame(byte[] data, boolean key, int pts) {
			this.data = data;
			this.key = key;
			this.pts = pts;
		}
	}

	public static final class Record {
		public final String name;
		/** Epoch ms. */
		public final long begin, end;
		public final int type, channel;
		public final long size;

		Record(String name, long begin, long end, int type, int channel, long size) {
			this.name = name;
			this.begin = begin;
			this.end = end;
			this.type = type;
			this.channel = channel;
			this.size = size;
		}

		/** Writes this record's times, name, size, type and channel into v. */
		public TVideoFile fill(TVideoFile v) {
			Calendar k = Calendar.getInstance();
			k.setTimeInMillis(begin);
			v.syear = (short) k.get(Calendar.YEAR);
			v.smonth = (short) (k.get(Calendar.MONTH) + 1);
			v.sday = (byte) k.get(Calendar.DAY_OF_MONTH);
			v.shour = (byte) k.get(Calendar.HOUR_OF_DAY);
			v.sminute = (byte) k.get(Calendar.MINUTE);
			v.ssecond = (byte) k.get(Calendar.SECOND);
			k.setTimeInMillis(end);
			v.eyear = (short) k.get(Calendar.YEAR);
			v.emonth = (short) (k.get(Calendar.MONTH) + 1);
			v.eday = (byte) k.get(Calendar.DAY_OF_MONTH);
			v.ehour = (byte) k.get(Calendar.HOUR_OF_DAY);
			v.eminute = (byte) k.get(Calendar.MINUTE);
			v.esecond = (byte) k.get(Calendar.SECOND);
			v.FileName = name;
			v.nFileSize = (int) size;
			v.nFileType = type;
			v.nParam1 = channel;
			return v;
		}
	}

	/** Epoch ms of a device date and time (local time zone). */
	public static long millis(Date_Time t) {
		Calendar k = Calendar.getInstance();
		k.clear();
		k.set(t.year, t.month - 1, t.day, t.hour, t.minute, t.second);
		return k.getTimeInMillis();
	}

	public static final class Alarm {
		public final int channel, type;
		public final String name;

		Alarm(int channel, int type, String name) {
			this.channel = channel;
			this.type = type;
			this.name = name;
		}
	}

	/**
	 * A stream from a camera: live (endless, the video looped) or a record span. Frames come out
	 * as the play clock reaches them, at the camera's frame rate times the speed.
	 */
	public static final class Stream {
		final Camera cam;
		public final int channel;
		public volatile int streamType;
		/** Length in ms, or -1 for live. */
		public final int duration;
		final Record record;
		long wallStart = System.currentTimeMillis();
		int basePos;
		double speed = 1;
		boolean paused;
		int nextVideo, nextAudio;
		/** How far the file runs ahead of nextVideo after a forced key frame. */
		int shift;
		boolean forceKey;

		Stream(Camera cam, int channel, int streamType, int duration, Record record) {
			this.cam = cam;
			this.channel = channel;
			this.streamType = streamType;
			this.duration = duration;
			this.record = record;
		}

		/** Play position in ms. */
		public synchronized int position() {
			int pos = paused ? basePos : basePos + (int) ((System.currentTimeMillis() - wallStart) * speed);
			return duration >= 0 ? Math.min(pos, duration) : pos;
		}

		public synchronized boolean finished() {
			return duration >= 0 && nextVideo * 1000L / cam.fps >= duration;
		}

		int due(int perSecond) {
			return (int) ((long) position() * perSecond / 1000);
		}

		/** The next video frame once it is due, else null. */
		public synchronized Frame nextVideo() {
			if (finished() || nextVideo > due(cam.fps)) return null;
			List<byte[]> fr = cam.frames();
			int i = (nextVideo + shift) % fr.size();
			if (forceKey) {
				while (!isKey(fr.get(i))) {
					i = (i + 1) % fr.size();
					shift++;
				}
				forceKey = false;
			}
			int pts = nextVideo * 1000 / cam.fps;
			nextVideo++;
			// a copy, as a device sends it: the viewer's decoder may rewrite its frame in place
			return new Frame(fr.get(i).clone(), isKey(fr.get(i)), pts);
		}

		/** The next 40 ms of the camera's tone as G.711 A-law once due, else null. */
		public synchronized Frame nextAudio() {
			if (finished() || nextAudio > due(25)) return null;
			int pts = nextAudio * 40;
			byte[] a = new byte[320];
			for (int k = 0; k < a.length; k++) {
				double t = (nextAudio * 320 + k) / 8000.0;
				a[k] = alaw((int) (8000 * Math.sin(2 * Math.PI * cam.tone * t)));
			}
			nextAudio++;
			return new Frame(a, true, pts);
		}

		/** Video frames due but not yet taken. */
		public synchronized int videoLeft() {
			return finished() ? 0 : Math.max(0, due(cam.fps) - nextVideo + 1);
		}

		public synchronized int audioLeft() {
			return finished() ? 0 : Math.max(0, due(25) - nextAudio + 1);
		}

		public synchronized void pause() {
			basePos = position();
			paused = true;
		}

		public synchronized void resume() {
			wallStart = System.currentTimeMillis();
			paused = false;
		}

		public synchronized void seek(int ms) {
			basePos = Math.max(0, duration >= 0 ? Math.min(ms, duration) : ms);
			wallStart = System.currentTimeMillis();
			nextVideo = (int) ((long) basePos * cam.fps / 1000);
			nextAudio = basePos / 40;
			shift = 0;
			forceKey = true;
		}

		public synchronized void setSpeed(double s) {
			basePos = position();
			wallStart = System.currentTimeMillis();
			speed = s;
		}

		/** The next video frame starts at a key frame. */
		public synchronized void forceKeyFrame() {
			forceKey = true;
		}
	}

	/** A record download: hands out the record's frames as fast as they are asked for. */
	public static final class Download {
		final Camera cam;
		final int total;
		int next;
		long bytes, totalBytes;
		public volatile boolean stopped;

		Download(Camera cam, Record record) {
			this.cam = cam;
			this.total = (int) ((record.end - record.begin) * cam.fps / 1000);
			for (int i = 0; i < total; i++) totalBytes += cam.frames().get(i % cam.frames().size()).length;
		}

		public synchronized Frame next() {
			if (stopped || next >= total) return null;
			byte[] f = cam.frames().get(next % cam.frames().size()).clone();
			bytes += f.length;
			return new Frame(f, isKey(f), next++ * 1000 / cam.fps);
		}

		public synchronized int percent() {
			return totalBytes == 0 ? 100 : (int) (bytes * 100 / totalBytes);
		}

		public synchronized boolean done() {
			return next >= total;
		}
	}

	public static final class Camera {
		public final String id, name, address;
		public final int port, channels, fps, tone, version;
		final String user, password, video;
		public final List<String> channelNames = new ArrayList<>();
		public final List<Record> records = new ArrayList<>();
		public final Map<Integer, String> recordTypes = new LinkedHashMap<>();
		public final Map<Integer, String> alarmTypes = new LinkedHashMap<>();
		/** Capability bytes the device reports with its channel info. */
		public final byte[] data;
		/** Set-calls store here and get-calls read back (JSON text per key). */
		final Map<String, String> config = new HashMap<>();
		List<byte[]> frames;
		// PTZ
		public volatile int ptzLastCmd = -1, pan, tilt, zoom;
		public final List<Integer> presets = new ArrayList<>();
		/** Sessions logged in. */
		public volatile int sessions;
		// talk
		public final ByteArrayOutputStream talkReceived = new ByteArrayOutputStream();
		public volatile boolean talking;
		// serial ports: open ports and the bytes each received
		public final Map<Integer, ByteArrayOutputStream> serial = new HashMap<>();
		// lock
		public volatile boolean lockOpen;
		public volatile String lockPassword;
		public volatile int lockOpens;
		// KL device state
		public volatile boolean power = true, led;
		public volatile int workState, monitorMode, battery;
		public volatile long clockOffset;
		public volatile boolean probeClosed;
		final ArrayDeque<Alarm> alarms = new ArrayDeque<>();
		long lastMotionAlarm;
		boolean probeReported;
		/** Custom function store: call type to the last bytes written. */
		public final Map<Integer, byte[]> custom = new HashMap<>();

		Camera(String k, Properties p) {
			id = p.getProperty(k + ".id", k);
			name = p.getProperty(k + ".name", k);
			address = p.getProperty(k + ".address", "127.0.0.1");
			port = Integer.parseInt(p.getProperty(k + ".port", "0"));
			user = p.getProperty(k + ".user", "admin");
			password = p.getProperty(k + ".password", "");
			channels = Integer.parseInt(p.getProperty(k + ".channels", "1"));
			fps = Integer.parseInt(p.getProperty(k + ".fps", "25"));
			tone = Integer.parseInt(p.getProperty(k + ".tone", "440"));
			version = Integer.parseInt(p.getProperty(k + ".version", "100"));
			video = p.getProperty(k + ".video", "camera.h264");
			lockPassword = p.getProperty(k + ".lockPassword", "");
			battery = Integer.parseInt(p.getProperty(k + ".battery", "-1"));
			probeClosed = "closed".equals(p.getProperty(k + ".probeInput", "open"));
			String[] cn = p.getProperty(k + ".channelNames", "").split(",");
			for (int i = 0; i < channels; i++) channelNames.add(i < cn.length && !cn[i].isEmpty() ? cn[i] : name + " " + (i + 1));
			pairs(p.getProperty(k + ".recordTypes", ""), recordTypes);
			pairs(p.getProperty(k + ".alarmTypes", ""), alarmTypes);
			String[] d = p.getProperty(k + ".data", "").split(",");
			data = new byte[d.length == 1 && d[0].isEmpty() ? 0 : d.length];
			for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(d[i].trim());
			for (String n : p.stringPropertyNames()) {
				if (n.startsWith(k + ".config.")) config.put(n.substring(k.length() + 8), p.getProperty(n));
			}
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			SimpleDateFormat fn = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			for (String r : p.getProperty(k + ".records", "").split(";")) {
				if (r.trim().isEmpty()) continue;
				String[] a = r.trim().split("/");
				try {
					long b = f.parse(a[0]).getTime();
					long e = b + Long.parseLong(a[1]) * 1000;
					int ch = a.length > 3 ? Integer.parseInt(a[3]) : 0;
					records.add(new Record("ch" + ch + "_" + fn.format(b) + ".h264", b, e, Integer.parseInt(a[2]), ch,
							Long.parseLong(a[1]) * fps * 1000));
				} catch (java.text.ParseException e) {
					throw new IllegalStateException("record " + r, e);
				}
			}
		}

		static void pairs(String s, Map<Integer, String> m) {
			for (String t : s.split(",")) {
				if (t.contains(":")) m.put(Integer.parseInt(t.split(":")[0].trim()), t.split(":")[1].trim());
			}
		}

		synchronized List<byte[]> frames() {
			if (frames == null) frames = splitFrames(readAll(video));
			return frames;
		}

		/** {width, height} from the video's SPS. */
		public synchronized int[] size() {
			byte[] f = frames().get(0);
			java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(f), nal;
			while ((nal = org.jcodec.codecs.h264.H264Utils.nextNALUnit(b)) != null) {
				if ((nal.get(nal.position()) & 0x1f) == 7) {
					nal.get();
					org.jcodec.codecs.h264.io.model.SeqParameterSet sps = org.jcodec.codecs.h264.io.model.SeqParameterSet.read(nal);
					int w = (sps.picWidthInMbsMinus1 + 1) * 16, h = org.jcodec.codecs.h264.io.model.SeqParameterSet.getPicHeightInMbs(sps) * 16;
					if (sps.frameCroppingFlag) {
						w -= 2 * (sps.frameCropLeftOffset + sps.frameCropRightOffset);
						h -= 2 * (sps.frameCropTopOffset + sps.frameCropBottomOffset);
					}
					return new int[] {w, h};
				}
			}
			return new int[] {0, 0};
		}

		/** Average bit rate of the video in kbit/s. */
		public int kbps() {
			long n = 0;
			for (byte[] f : frames()) n += f.length;
			return (int) (n * 8 * fps / frames().size() / 1000);
		}

		/** True for the right user name and password. */
		public boolean checkLogin(String u, String pwd) {
			return user.equals(u) && password.equals(pwd == null ? "" : pwd);
		}

		public Stream openLive(int channel, int streamType) {
			if (channel < 0 || channel >= channels) return null;
			return new Stream(this, channel, streamType, -1, null);
		}

		public Stream openRecord(Record r) {
			return r == null ? null : new Stream(this, r.channel, 0, (int) (r.end - r.begin), r);
		}

		/** A span [from, to) (epoch ms) of one channel's records, or null if no record touches it. */
		public Stream openSpan(int channel, long from, long to) {
			for (Record r : records) {
				if (r.channel == channel && r.begin < to && r.end > from) {
					long b = Math.max(from, r.begin);
					Record span = new Record(r.name, b, Math.min(to, r.end), r.type, r.channel, 0);
					return new Stream(this, channel, 0, (int) (span.end - span.begin), span);
				}
			}
			return null;
		}

		public Record findRecord(String fileName) {
			for (Record r : records) if (r.name.equals(fileName)) return r;
			return null;
		}

		/** Records of a channel (any channel for channel < 0) that overlap [from, to) and match the type mask (0 = all). */
		public List<Record> records(int channel, long from, long to, int typeMask) {
			List<Record> l = new ArrayList<>();
			for (Record r : records) {
				if ((channel < 0 || r.channel == channel) && r.begin < to && r.end > from && (typeMask == 0 || (r.type & typeMask) != 0)) l.add(r);
			}
			return l;
		}

		public Download download(Record r) {
			return r == null ? null : new Download(this, r);
		}

		public synchronized String getConfig(String k) {
			return config.get(k);
		}

		public synchronized void setConfig(String k, String v) {
			config.put(k, v);
		}

		/** Moves the PTZ head: 9-12 up/down/left/right, 35-38 diagonals, 5/6 zoom, 15/16 presets; other commands are only noted. */
		public synchronized void ptz(int cmd, int param) {
			ptzLastCmd = cmd;
			int step = Math.max(1, param);
			switch (cmd) {
			case 9: tilt += step; break;
			case 10: tilt -= step; break;
			case 11: pan -= step; break;
			case 12: pan += step; break;
			case 35: tilt += step; pan -= step; break;
			case 36: tilt += step; pan += step; break;
			case 37: tilt -= step; pan -= step; break;
			case 38: tilt -= step; pan += step; break;
			case 5: zoom += step; break;
			case 6: zoom -= step; break;
			case 15: if (!presets.contains(param)) presets.add(param); break;
			case 16: presets.remove(Integer.valueOf(param)); break;
			default: break;
			}
		}

		public synchronized void talk(byte[] audio, int len) {
			talkReceived.write(audio, 0, len);
		}

		/** Data written to a serial port; the device answers with the same bytes (a loop-back port). */
		public synchronized byte[] serialWrite(int com, byte[] d, int len) {
			ByteArrayOutputStream o = serial.get(com);
			if (o == null) return null;
			o.write(d, 0, len);
			return java.util.Arrays.copyOf(d, len);
		}

		/** Opens the lock when the password matches. */
		public synchronized boolean openLock(String pwd) {
			if (!lockPassword.equals(pwd)) return false;
			lockOpen = true;
			lockOpens++;
			return true;
		}

		/** Raises an alarm; get it back with pollAlarm. The cloud, when one is set, is told of it too. */
		public synchronized void raiseAlarm(int channel, int type) {
			Alarm a = new Alarm(channel, type, alarmTypes.getOrDefault(type, "Alarm " + type));
			alarms.add(a);
			BiConsumer<Camera, Alarm> to = cloud;
			if (to != null) to.accept(this, a);
		}

		/** The next alarm, after detect. */
		public synchronized Alarm pollAlarm() {
			detect();
			return alarms.poll();
		}

		/**
		 * Raises the alarms that are due. Motion detection enabled on a channel (config "motion.ch" with
		 * "iEnable":1) raises a motion alarm at most once a second, since the picture always moves; an
		 * enabled probe raises one when the input is in its alarm state (normally open: closed, and so on).
		 */
		public synchronized void detect() {
			long now = System.currentTimeMillis();
			for (int ch = 0; ch < channels; ch++) {
				String m = config.get("motion." + ch);
				if (m != null && m.replace(" ", "").contains("\"iEnable\":1") && now - lastMotionAlarm >= 1000) {
					lastMotionAlarm = now;
					raiseAlarm(ch, 1);
				}
				String pr = config.get("probe." + ch);
				if (pr != null && pr.replace(" ", "").contains("\"iEnable\":1") && !probeReported) {
					boolean nc = pr.replace(" ", "").contains("\"iProbeType\":1");
					if (probeClosed != nc) {
						probeReported = true;
						raiseAlarm(ch, 2);
					}
				}
			}
		}
	}
}
