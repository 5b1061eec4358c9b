/*
 * Robolectric tests of PlayerCore's live view, record playback and talk against the door and yard
 * cameras from Cameras. The helpers are shared with PlayerCoreDeviceTest: until polls a condition
 * while idling the main looper, core builds a player for a device number, showing waits for state
 * 1 and more than three counted frames, and t builds a TDateTime. Each test reloads the cameras,
 * opens players in one of several ways, waits on their state, checks the camera or the player, and
 * stops them.
 */
package com.Player.Core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;

import com.Player.Source.TDateTime;
import com.Player.Source.TVideoFile;
import com.Player.web.response.DevItemInfo;

import camera.standin.Cameras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Live view, playback and talk through PlayerCore on the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerCoreLiveTest {
	static final String DOOR = "UM12345678", YARD = "xm0011223344aabb";
	Cameras.Camera door, yard;

	@Before
	public void setUp() {
		Cameras.reload();
		door = Cameras.byId(DOOR);
		yard = Cameras.byId(YARD);
	}

	/**
	 * At most 1000 rounds of about 10 ms; ok keeps the last result, so the condition is not
	 * evaluated again after the loop.
	 */
	static void until(BooleanSupplier c) throws InterruptedException {
		boolean ok = false;
		for (int i = 0; i < 1000 && !(ok = c.getAsBoolean()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(ok);
	}

	static PlayerCore core(String devNo) {
		PlayerCore pc = new PlayerCore(RuntimeEnvironment.getApplication());
		pc.InitParam(devNo, 0, new ImageView(RuntimeEnvironment.getApplication()));
		return pc;
	}

	/** Video decoded and shown: the source is playing and DecodeDisplay has had frames. */
	static void showing(PlayerCore pc) throws InterruptedException {
		until(() -> pc.GetPlayerState() == 1 && pc.getDataCount() > 3);
	}

	static TDateTime t(int y, int mo, int d, int h, int mi, int s) {
		TDateTime x = new TDateTime();
		x.iYear = y; x.iMonth = mo; x.iDay = d; x.iHour = h; x.iMinute = mi; x.iSecond = s;
		return x;
	}

	@Test
	public void liveByAddressReportsStateAndRefusesWrongPassword() throws Exception {
		PlayerCore pc = core("127.0.0.1");
		List<Integer> progress = new ArrayList<>();
		pc.setLoadProgeressListener((p, v) -> progress.add(v));
		assertFalse(pc.PlayAddress(Constants.NPC_D_MON_VENDOR_ID_UMSP, "127.0.0.1", 5800, "admin", "door1234", 0, 0));
		showing(pc);
		// State 2 is reported while playing live.
		assertEquals(2, pc.PlayCoreGetCameraPlayerState());
		assertEquals("IP", pc.GetConnectedType());
		// Loading progress passes through 10 and 100.
		assertTrue(progress.contains(10) && progress.contains(100));
		assertEquals(25, pc.FrameRate);
		until(() -> pc.audiotype == 2); // G.711 A-law from the camera
		pc.Pause();
		assertEquals(6, pc.PlayCoreGetCameraPlayerState());
		pc.Resume();
		assertEquals(2, pc.PlayCoreGetCameraPlayerState());
		pc.Stop();
		assertEquals(4, pc.PlayCoreGetCameraPlayerState());
		// After Stop the player state is 2.
		assertEquals(2, pc.GetPlayerState());

		PlayerCore bad = core("127.0.0.1");
		bad.PlayAddress(0, "127.0.0.1", 5800, "admin", "wrong", 0, 0);
		until(() -> bad.GetPlayerState() == -2);
		assertEquals(0, bad.PlayCoreGetCameraPlayerState()); // -222 is folded into 0
		// Isopening was cleared: a new open is started (false) instead of "already opening" (true)
		until(() -> !bad.PlayAddress(0, "127.0.0.1", 5801, "admin", "door1234", 0, 0));
		until(() -> bad.GetPlayerState() == -1); // nothing listens on 5801
	}

	@Test
	public void everyLiveOpenerPlaysItsCamera() throws Exception {
		List<PlayerCore> all = new ArrayList<>();
		// Play by DeviceNo: a device node's connection parameters
		PlayerCore byNode = core(DevItemInfo.toConnectParams(2, DOOR, "", 0, 1, "admin", "door1234", 1, 0, 0));
		assertTrue(byNode.Play());
		all.add(byNode);
		PlayerCore p2p = core(YARD);
		p2p.PlayP2P(YARD, "admin", "", 0, 3);
		all.add(p2p);
		PlayerCore p2pVendor = core(DOOR);
		p2pVendor.PlayP2P(Constants.NPC_D_MON_VENDOR_ID_UMSP, DOOR, "admin", "door1234", 0, 0);
		all.add(p2pVendor);
		PlayerCore demo = core("127.0.0.2");
		demo.PlayDemo("127.0.0.2", 2, "admin", 34567, 1, "");
		all.add(demo);
		PlayerCore p2pDemo = core(YARD);
		p2pDemo.PlayP2PDemo(YARD, 2, "admin", 0, 2, "");
		all.add(p2pDemo);
		for (PlayerCore pc : all) {
			showing(pc);
			assertEquals(pc == demo, "IP".equals(pc.GetConnectedType())); // by id: LAN or P2P
			pc.Stop();
		}
		// a channel the camera lacks fails to open, and the loading progress stops there
		PlayerCore none = core(DOOR);
		List<Integer> progress = new java.util.concurrent.CopyOnWriteArrayList<>();
		none.setLoadProgeressListener((p, v) -> progress.add(v));
		none.PlayP2P(DOOR, "admin", "door1234", 0, 5);
		// Channel 5 of the one-channel door fails with -3.
		until(() -> none.GetPlayerState() == -3);
		// The pause lets any late progress value arrive before the list is checked.
		Thread.sleep(700);
		assertEquals("[10, 30]", progress.toString());
	}

	@Test
	public void playbackOfRecords() throws Exception {
		PlayerCore pc = core(DOOR);
		List<PlayerCore> finished = new ArrayList<>();
		pc.setOnFinishListener(finished::add);
		TVideoFile f = new TVideoFile();
		f.FileName = "ch0_20240105101500.h264";
		// A 6 s door record is played back over P2P.
		pc.PlayP2P(DOOR, "admin", "door1234", 0, f);
		showing(pc);
		assertEquals("00:00:06", pc.GetFileAllTime());
		// Seeking to 4 s with type 2 puts the position at 4000 ms or later.
		assertTrue(pc.SeekFilePos(4, 2));
		assertTrue(pc.GetPlayFile_CurPlayPos() >= 4000);
		// Speed 4 is accepted; the record then plays out, the finish listener runs once and the
		// state becomes 11.
		assertEquals(0, pc.SetPlayBackSpeed(4, 0));
		until(() -> finished.size() == 1);
		assertEquals(11, pc.PlayCoreGetCameraPlayerState());
		f.FileName = "ch0_20240105120000.h264";
		pc.PlayNextFile(f);
		// The next record is 4 s long.
		until(() -> pc.GetFileAllTime_Int() == 4000);
		assertEquals(0, pc.CameraPlayControl(1, 0)); // pause
		int at = pc.GetPlayFile_CurPlayPos();
		Thread.sleep(100);
		// While paused, the position holds.
		assertEquals(at, pc.GetPlayFile_CurPlayPos());
		pc.Stop();

		// by time: a span inside the first record, by address and by DeviceNo
		PlayerCore span = core("127.0.0.1");
		// The span is 3 s, 10:15:02 to 10:15:05, inside the first record.
		span.PlayTimeFile(1, "127.0.0.1", 5800, "admin", "door1234", 0, t(2024, 1, 5, 10, 15, 2), t(2024, 1, 5, 10, 15, 5), 0);
		until(() -> span.GetFileAllTime_Int() == 3000);
		span.Stop();
		PlayerCore yardSpan = core(YARD);
		yardSpan.PlayTimeFile(t(2024, 2, 10, 8, 0, 0), t(2024, 2, 10, 9, 0, 0), 0, 0, 0, new byte[] {1});
		// The yard's 5 s record lies inside the hour.
		until(() -> yardSpan.GetFileAllTime_Int() == 5000);
		yardSpan.Stop();
		PlayerCore offline = core(YARD);
		TVideoFile y = new TVideoFile();
		y.FileName = "ch0_20240210080000.h264";
		// Play with only a record plays it, with no connect call first.
		offline.Play(y);
		showing(offline);
		offline.Stop();
		// no record of that type in the span
		PlayerCore alarmOnly = core(YARD);
		alarmOnly.PlayTimeFile(t(2024, 2, 10, 8, 0, 0), t(2024, 2, 10, 9, 0, 0), 2);
		// Type 2 has no records in the span, so the state is -3.
		until(() -> alarmOnly.GetPlayerState() == -3);
	}

	@Test
	public void talkReachesTheCameraAndAudioCanBeClosed() throws Exception {
		PlayerCore pc = core(DOOR);
		pc.PlayP2P(DOOR, "admin", "door1234", 0, 0);
		showing(pc);
		// Talk starts with 1, and the door sees it.
		assertEquals(1, pc.StartPPTAudioEx());
		assertTrue(door.talking);
		byte[] voice = {1, 2, 3, 4, 5};
		assertEquals(1, pc.SendPPTAudio(ByteBuffer.wrap(voice), voice.length, 0));
		// The five bytes reach the camera.
		until(() -> door.talkReceived.size() >= 5);
		pc.StopPPTAudio();
		assertFalse(door.talking || pc.IsPPTaudio);
		// After StopPPTAudio, sending returns -1.
		assertEquals(-1, pc.SendPPTAudio(ByteBuffer.wrap(voice), 5, 1));
		pc.CloseAudio();
		Thread.sleep(100);
		// After CloseAudio, no audio frames are handed out.
		assertNull(pc.GetNextAudioFrame());
		// the camera speaks only G.711 A-law: AAC is refused and talk stops again
		pc.audiotype = 5;
		assertEquals(-3, pc.StartPPTAudioEx());
		assertFalse(pc.IsPPTaudio);
		pc.audiotype = 2;
		assertEquals(1, pc.StartPPTAudio());
		until(() -> door.talking);
		pc.StopPPTAudio();
		// audiotype is reset to -1 so the wait below shows that OpenAudio brought audio back.
		pc.audiotype = -1;
		pc.OpenAudio();
		until(() -> pc.audiotype == 2); // the source saw audio again
		// Stop ends the talk and logs out: the next player can talk
		assertEquals(1, pc.StartPPTAudioEx());
		pc.Stop();
		// Stop logs out, leaving no session on the door.
		assertEquals(0, door.sessions);
		PlayerCore next = core(DOOR);
		next.PlayP2P(DOOR, "admin", "door1234", 0, 0);
		showing(next);
		assertEquals(1, next.StartPPTAudioEx());
		next.Stop();
	}
}
