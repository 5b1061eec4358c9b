/*
 * Keeps one AllStreamParser as the live source. Play builds and connects a fresh parser and stores
 * it in the parser field only on success; every other call checks that field for null and then
 * passes the work to it. The stream, PTZ, channel and alarm calls share the object's lock with
 * Play and Stop, so the parser cannot be swapped out during a call. The state field tracks
 * progress for GetCameraPlayState: 1 while connecting, 2 once playing, 4 after Stop, or a negative
 * failure code.
 */
package com.Player.Source;

import android.text.TextUtils;

import com.Player.Core.PlayerCore;
import com.stream.AllStreamParser;

import java.nio.ByteBuffer;

/**
 * Live view of an OWSP device through AllStreamParser. The device is PlayerCore's PlayerUrl when
 * set, else myAdrress (or DeviceNo) and myPort with myUsername and myPassword. Play states as in
 * Mp4Source; a refused login gives -222, any other failed connect -201.
 */
public class OwspLiveSource extends SourceInterface {
	/** Prepare's answer to a wrong user name or password. */
	static final int LOGIN_REFUSED = -3;
	PlayerCore playerCore;
	String deviceNo;
	AllStreamParser parser;
	/**
	 * channel starts at 0 and is passed to Prepare and every PTZ call; it changes only when a
	 * channel switch succeeds.
	 */
	int state = 0, channel = 0;
	/**
	 * The buffers are reused for every frame pulled: 2 << 20 is 2,097,152 bytes for video and 64
	 * << 10 is 65,536 for audio.
	 */
	final ByteBuffer videoBuf = ByteBuffer.allocate(2 << 20), audioBuf = ByteBuffer.allocate(64 << 10);

	@Override
	public void InitParam(String DeviceNo, PlayerCore playerCore) {
		deviceNo = DeviceNo;
		this.playerCore = playerCore;
	}

	@Override
	public synchronized boolean Play() {
		// Stopping first releases any parser left from an earlier Play before a new one is built.
		Stop();
		state = 1;
		AllStreamParser p = new AllStreamParser(PlayerCore.OWSPSERVER);
		PlayerCore c = playerCore;
		// A non-empty PlayerUrl takes PrepareEx with only the URL and channel; otherwise, when
		// myAdrress is empty, the device number from InitParam is used as the address.
		int r = !TextUtils.isEmpty(c.PlayerUrl) ? p.PrepareEx(c.PlayerUrl, channel)
				: p.Prepare(TextUtils.isEmpty(c.myAdrress) ? deviceNo : c.myAdrress, c.myPort, c.myUsername,
						c.myPassword, c.getMediaStreamType(), channel);
		// The parser's Play runs only after Prepare returns 0, so a nonzero result from either
		// step reaches the failure branch.
		if (r == 0)
			r = p.Play();
		if (r != 0) {
			p.Cleanup();
			// A -3 from either step maps to -222; any other nonzero, such as -5, maps to -201.
			state = r == LOGIN_REFUSED ? -222 : -201;
			return false;
		}
		// The parser is stored only here, so after a failure the field stays null and the negative
		// state remains.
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
		// With no parser this does nothing, so a failure code set by Play survives a later Stop.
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

	@Override
	public synchronized TSourceFrame GetNextVideoFrame() {
		TSourceFrame f = parser == null ? null : parser.GetOneFrame(videoBuf);
		// The frame rate is copied only when the frame carries a positive value, so PlayerCore
		// keeps the last known rate otherwise.
		if (f != null && f.iVideoFrameRate > 0) {
			playerCore.FrameRate = f.iVideoFrameRate;
		}
		return f;
	}

	@Override
	public synchronized TSourceFrame GetNextAudioFrame() {
		return parser == null ? null : parser.GetOneAudioFrame(audioBuf);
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
		// -1 stands in for the parser status while no parser exists.
		return Mp4Source.playState(parser == null ? -1 : parser.GetStatus(), state);
	}

	@Override
	public int GetSourceState() {
		return Mp4Source.sourceState(GetCameraPlayState());
	}

	@Override
	public synchronized int SetPtz(int cmd, int param) {
		if (parser == null)
			return -1;
		// Returns 0 once the command is passed on; the parser's own result is not checked.
		parser.SetPtzCmd(channel, cmd, param);
		return 0;
	}

	@Override
	public int SetPtzEx(int cmd, int param) {
		// nUser and nTrackCmd are given as 0.
		return SetPtzEx(cmd, param, 0, 0);
	}

	@Override
	public synchronized int SetPtzEx(int cmd, int param, int nUser, int nTrackCmd) {
		if (parser == null)
			return -1;
		parser.SetPtzCmdEx(channel, cmd, param);
		return 0;
	}

	/** Moves the live view to channel nChannel; the parser has no call for the stream type. */
	@Override
	public synchronized int CameraSwitchChannel(int nChannel, int StreamType) {
		if (parser == null)
			return -1;
		int r = parser.SwitchChannel(nChannel);
		// channel is updated only on a 0 result, so later PTZ calls and queries stay on the old
		// channel after a failed switch.
		if (r == 0)
			channel = nChannel;
		return r;
	}

	@Override
	public synchronized TDevNodeInfor CameraQueryChInfo() {
		if (parser == null)
			return null;
		// The node is filled from PlayerCore's settings at call time, with null strings turned
		// into "" and an empty address replaced by the device id.
		TDevNodeInfor n = new TDevNodeInfor();
		PlayerCore c = playerCore;
		n.pDevId = deviceNo == null ? "" : deviceNo;
		n.pAddress = TextUtils.isEmpty(c.myAdrress) ? n.pDevId : c.myAdrress;
		n.devport = c.myPort;
		n.pDevUser = c.myUsername == null ? "" : c.myUsername;
		n.pDevPwd = c.myPassword == null ? "" : c.myPassword;
		n.iChNo = channel;
		n.streamtype = c.getMediaStreamType();
		n.iChNum = parser.GetChannelNum();
		return n;
	}

	@Override
	public synchronized TAlarmFrame CameraGetAlarmInfo() {
		return parser == null ? null : parser.GetOneAlarm();
	}
}
