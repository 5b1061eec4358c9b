package com.Player.Source;

import com.Player.Core.PlayerCore;
import com.stream.Mp4StreamParser;

import java.nio.ByteBuffer;

/**
 * Plays a local .mp4 file (DeviceNo is its path) through Mp4StreamParser. Camera play states: 0
 * idle, 1 opening, 2 playing, 6 paused, 11 end of file reached, 4 stopped, -201 the file could not
 * be opened (as NewLiveSource's). Source states: 0 idle, 3 opening, 1 playing, 2 stopped or ended,
 * -1 not found, -2 login refused.
 */
public class Mp4Source extends SourceInterface {
	PlayerCore playerCore;
	String path;
	int mediaStreamType;
	Mp4StreamParser parser;
	int state = 0;
	int frames, fps, totalTime;
	/** The end of the file has been told to PlayerCore's OnFinishListener. */
	boolean ended;
	final ByteBuffer videoBuf = ByteBuffer.allocate(2 << 20), audioBuf = ByteBuffer.allocate(64 << 10);

	public Mp4Source(int MediaStreamType) {
		mediaStreamType = MediaStreamType;
	}

	@Override
	public void InitParam(String DeviceNo, PlayerCore playerCore) {
		path = DeviceNo;
		this.playerCore = playerCore;
	}

	@Override
	public synchronized boolean Play() {
		Stop();
		state = 1;
		ended = false;
		Mp4StreamParser p = new Mp4StreamParser();
		if (path == null || p.Prepare(path, 0, "", "", mediaStreamType, 0) != 0) {
			p.Cleanup();
			state = -201;
			return false;
		}
		TMp4FileInfo info = p.GetMp4FileInfo(path);
		frames = info.totalframenum;
		fps = info.fps;
		totalTime = info.totaltime;
		if (fps > 0)
			playerCore.FrameRate = fps;
		// a speed chosen before playing (GetMp4FileInfo on an _fpsNN.mp4 name) takes effect now
		if (playerCore.ControlMp4PlaySpeed > 0)
			p.ControlMp4PlaySpeed(playerCore.ControlMp4PlaySpeed);
		p.Play();
		parser = p;
		state = 2;
		return true;
	}

	@Override
	public boolean PlayDemo() {
		return Play();
	}

	@Override
	public synchronized void Stop() {
		if (parser != null) {
			parser.Stop();
			parser.Cleanup();
			parser = null;
			state = 4;
		}
	}

	@Override
	public synchronized void Pause() {
		if (parser != null)
			parser.Pause();
	}

	@Override
	public synchronized void Resume() {
		if (parser != null)
			parser.Resume();
	}

	/** PlayTimeSeek: seconds from the start of the file. */
	@Override
	public synchronized boolean SeekFilePos(int PlayTimeSeek, int SeekTpye) {
		if (parser == null)
			return false;
		Date_Time t = new Date_Time();
		t.hour = PlayTimeSeek / 3600;
		t.minute = PlayTimeSeek / 60 % 60;
		t.second = PlayTimeSeek % 60;
		if (parser.Seek(t) != 0)
			return false;
		ended = false;
		return true;
	}

	/** The file's length in ms; at a chosen speed (frames per second) it is frames / speed. */
	@Override
	public int GetFileAllTime() {
		int speed = playerCore == null ? 0 : playerCore.ControlMp4PlaySpeed;
		return speed > 0 && frames > 0 ? Math.max(1000, (int) (frames * 1000L / speed)) : totalTime;
	}

	@Override
	public synchronized int ControlMp4PlaySpeed(int speed) {
		return parser == null ? 0 : parser.ControlMp4PlaySpeed(speed);
	}

	@Override
	public synchronized TSourceFrame GetNextVideoFrame() {
		TSourceFrame f = parser == null ? null : parser.GetNextVideoFrame(videoBuf);
		if (f == null && parser != null && !ended && parser.GetStatus() == 3) {
			ended = true;
			if (playerCore.onFinishListener != null)
				playerCore.onFinishListener.onFinish(playerCore);
		}
		return f;
	}

	@Override
	public synchronized TSourceFrame GetNextAudioFrame() {
		return parser == null ? null : parser.GetNextAudioFrame(audioBuf);
	}

	@Override
	public synchronized int GetVideoFrameLeft() {
		return parser == null ? 0 : parser.GetVideoFrameLeft();
	}

	@Override
	public synchronized int GetAudioFrameLeft() {
		return parser == null ? 0 : parser.GetAudioFrameLeft();
	}

	@Override
	public synchronized int GetCameraPlayState() {
		return playState(parser == null ? -1 : parser.GetStatus(), state);
	}

	@Override
	public int GetSourceState() {
		return sourceState(GetCameraPlayState());
	}

	/** Parser status (1 playing, 2 paused, 3 at the end) to camera play state. */
	static int playState(int status, int state) {
		return status == 1 ? 2 : status == 2 ? 6 : status == 3 ? 11 : state;
	}

	static int sourceState(int s) {
		return s == 2 || s == 6 ? 1 : s == 4 || s == 11 ? 2 : s == 1 ? 3 : s == -222 ? -2 : s < 0 ? -1 : 0;
	}
}
