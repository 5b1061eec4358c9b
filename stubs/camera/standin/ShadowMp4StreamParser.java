// Stand-in for the native library "Mp4StreamParser" behind com.stream.Mp4StreamParser (not
// available off the device): a Robolectric shadow of its native methods that reads real .mp4
// files with JCodec's MP4 demuxer. The handle names one opened file; frames come out in file
// order as H.264 Annex B, paced by the file's frame rate or the speed set by ControlMp4PlaySpeed.
package camera.standin;

import com.Player.Source.Date_Time;
import com.Player.Source.TMp4FileInfo;
import com.Player.Source.TSourceFrame;
import com.stream.Mp4StreamParser;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(Mp4StreamParser.class)
public class ShadowMp4StreamParser {
	/** GetStatus values. */
	public static final int ST_IDLE = 0, ST_PLAYING = 1, ST_PAUSED = 2, ST_END = 3, ST_ERROR = -1;
	/** TSourceFrame.EncodeType of H.264 video and of G.711 A-law audio. */
	public static final int ENC_H264 = 0, ENC_G711A = 2;

	static final AtomicLong ids = new AtomicLong();
	static final Map<Long, Mp4> open = new ConcurrentHashMap<>();

	/** One opened file. */
	static class Mp4 {
		FileChannelWrapper ch;
		SeekableDemuxerTrack video;
		DemuxerTrack audio;
		Packet nextAudio;
		int frames, fps, speed, width, height, status = ST_ERROR;
		double duration, credit, videoSec;
		long last;

		Mp4() {
		}

		Mp4(String path) throws Exception {
			ch = NIOUtils.readableChannel(new File(path));
			MP4Demuxer d;
			try {
				d = MP4Demuxer.createMP4Demuxer(ch);
				video = (SeekableDemuxerTrack) d.getVideoTrack();
			} finally {
				if (video == null)
					ch.close();
			}
			if (video == null)
				throw new IllegalArgumentException("no video track in " + path);
			List<DemuxerTrack> a = d.getAudioTracks();
			// only A-law audio is handed on: that is what the player's audio path decodes. JCodec
			// gives its "alaw" sample entry no codec, so the track is known by that fourcc.
			for (DemuxerTrack t : a)
				if ("alaw".equals(((AbstractMP4DemuxerTrack) t).getFourcc()))
					audio = t;
			DemuxerTrackMeta m = video.getMeta();
			if (m.getVideoCodecMeta() != null && m.getVideoCodecMeta().getSize() != null) {
				width = m.getVideoCodecMeta().getSize().getWidth();
				height = m.getVideoCodecMeta().getSize().getHeight();
			}
			frames = m.getTotalFrames();
			duration = m.getTotalDuration();
			fps = duration > 0 ? (int) Math.round(frames / duration) : 0;
			status = ST_IDLE;
		}

		int rate() {
			return speed > 0 ? speed : Math.max(fps, 1);
		}

		/** Runs the play clock: one frame becomes due every 1/rate s while playing. */
		boolean due() {
			long now = System.nanoTime();
			if (status == ST_PLAYING)
				credit = Math.min(credit + (now - last) / 1e9 * rate(), 2);
			last = now;
			if (credit < 1)
				return false;
			credit -= 1;
			return true;
		}
	}

	static Mp4 get(long h) {
		return open.get(h);
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static long Initialize(int type) {
		long h = ids.incrementAndGet();
		open.put(h, new Mp4()); // no file until Prepare
		return h;
	}

	@Implementation
	protected static void Destroy(long h) {
		Mp4 m = open.remove(h);
		if (m != null)
			NIOUtils.closeQuietly(m.ch);
	}

	/** ip is the file's path; the other arguments mean nothing to a file. 0 opened, -1 failed. */
	@Implementation
	protected static int Prepare(long h, String ip, int port, String username, String pwd, int mainorsub, int Channel) {
		return PrepareEx(h, ip, Channel);
	}

	@Implementation
	protected static int PrepareEx(long h, String playUrl, int ChNo) {
		if (!open.containsKey(h))
			return -1;
		try {
			Mp4 m = new Mp4(playUrl);
			Mp4 old = open.put(h, m);
			m.speed = old.speed;
			NIOUtils.closeQuietly(old.ch);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static int Play(long h) {
		Mp4 m = get(h);
		if (m == null || m.video == null)
			return -1;
		if (m.status != ST_PLAYING) {
			m.status = ST_PLAYING;
			m.credit = 1;
			m.last = System.nanoTime();
		}
		return 0;
	}

	@Implementation
	protected static int Pause(long h) {
		return setStatus(h, ST_PLAYING, ST_PAUSED);
	}

	@Implementation
	protected static int Resume(long h) {
		Mp4 m = get(h);
		int r = setStatus(h, ST_PAUSED, ST_PLAYING);
		if (r == 0)
			m.last = System.nanoTime();
		return r;
	}

	static int setStatus(long h, int from, int to) {
		Mp4 m = get(h);
		if (m == null || m.status != from)
			return -1;
		m.status = to;
		return 0;
	}

	@Implementation
	protected static void Stop(long h) {
		Mp4 m = get(h);
		if (m != null && m.video != null)
			m.status = ST_IDLE;
	}

	@Implementation
	protected static int GetStatus(long h) {
		Mp4 m = get(h);
		return m == null ? ST_ERROR : m.status;
	}

	/** Goes to the key frame at or before the time point (an offset from the file's start). */
	@Implementation
	protected static int Seek(long h, Date_Time point) {
		Mp4 m = get(h);
		if (m == null || m.video == null || point == null)
			return -1;
		double sec = point.hour * 3600 + point.minute * 60 + point.second;
		if (sec < 0 || sec > m.duration)
			return -1;
		try {
			synchronized (m) {
				m.video.seek(sec);
				long f = m.video.getCurFrame(), key = f;
				int[] keys = m.video.getMeta().getSeekFrames(); // null: every frame is a key frame
				if (keys != null)
					for (int k : keys)
						if (k <= f)
							key = k;
				m.video.gotoFrame(key);
				m.videoSec = sec;
				if (m.audio instanceof SeekableDemuxerTrack)
					((SeekableDemuxerTrack) m.audio).seek(sec);
				m.nextAudio = null;
				if (m.status == ST_END)
					m.status = ST_PLAYING;
				m.credit = 1;
			}
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static TSourceFrame GetOneFrame(long h, ByteBuffer ba, TSourceFrame res) {
		Mp4 m = get(h);
		if (m == null || m.video == null || m.status != ST_PLAYING)
			return null;
		synchronized (m) {
			if (!m.due())
				return null;
			Packet p;
			try {
				p = m.video.nextFrame();
			} catch (Exception e) {
				p = null;
			}
			if (p == null) {
				m.status = ST_END;
				return null;
			}
			m.videoSec = p.getPtsD();
			res.Framekind = p.isKeyFrame() ? 1 : 0;
			res.iVideoFrameRate = m.fps;
			return fill(p, ba, res, ENC_H264);
		}
	}

	/** The audio track's packets (if the file has one), handed out up to the video's time. */
	@Implementation
	protected static TSourceFrame GetOneAudioFrame(long h, ByteBuffer ba, TSourceFrame res) {
		Mp4 m = get(h);
		if (m == null || m.audio == null || m.status == ST_IDLE)
			return null;
		synchronized (m) {
			try {
				if (m.nextAudio == null)
					m.nextAudio = m.audio.nextFrame();
			} catch (Exception e) {
				return null;
			}
			Packet p = m.nextAudio;
			if (p == null || p.getPtsD() > m.videoSec)
				return null;
			m.nextAudio = null;
			return fill(p, ba, res, ENC_G711A);
		}
	}

	static TSourceFrame fill(Packet p, ByteBuffer ba, TSourceFrame res, int enc) {
		ByteBuffer d = p.getData();
		if (d.remaining() > ba.capacity())
			return null;
		ba.clear();
		int len = d.remaining();
		ba.put(d);
		ba.flip();
		if (ba.hasArray())
			res.iData = ba.array();
		else
			ba.get(res.iData = new byte[len]).rewind();
		res.iLen = len;
		res.EncodeType = enc;
		res.iPTS = (int) (p.getPts() * 1000 / p.getTimescale());
		return res;
	}

	/** PTZ means nothing to a file. */
	@Implementation
	protected static void SetPtzCmd(long h, int channel, int cmd, int step) {
	}

	@Implementation
	protected static void SetPtzCmdEx(long h, int channel, int cmd, int step) {
	}

	/** A file holds no record list to search. */
	@Implementation
	protected static int SearchVideoFile(long h, Date_Time Start, Date_Time End, int VideoType, int StreamType) {
		return -1;
	}

	/** Reads the file's frame count, duration (ms) and frame rate; zeros when it cannot be read. */
	@Implementation
	protected static TMp4FileInfo GetMp4FileInfo(TMp4FileInfo v, String fileName) {
		v.totalframenum = 0;
		v.totaltime = 0;
		v.fps = v.width = v.height = 0;
		try {
			Mp4 m = new Mp4(fileName);
			v.totalframenum = m.frames;
			v.totaltime = (int) Math.round(m.duration * 1000);
			v.fps = m.fps;
			v.width = m.width;
			v.height = m.height;
			m.ch.close();
		} catch (Exception e) {
		}
		return v;
	}

	/** speed: frames per second to hand out; 0 or less goes back to the file's own rate. */
	@Implementation
	protected static int ControlMp4PlaySpeed(long h, int speed) {
		Mp4 m = get(h);
		if (m == null)
			return -1;
		m.speed = speed;
		return 0;
	}

	/** Video frames not yet handed out. */
	@Implementation
	protected static int GetVideoFrameLeft(long h) {
		Mp4 m = get(h);
		return m == null || m.video == null ? 0 : (int) Math.max(0, m.frames - m.video.getCurFrame());
	}

	@Implementation
	protected static int GetAudioFrameLeft(long h) {
		Mp4 m = get(h);
		return m == null || !(m.audio instanceof SeekableDemuxerTrack) ? 0
				: (int) Math.max(0, m.audio.getMeta().getTotalFrames() - ((SeekableDemuxerTrack) m.audio).getCurFrame());
	}

	@Implementation
	protected static int GetChannelNum(long h) {
		Mp4 m = get(h);
		return m == null || m.video == null ? 0 : 1;
	}
}
