/*
 * Plays camera UM12345678 from Cameras through PlayerCore into an ImageView and checks what
 * DecodeDisplay does with the stream. The checks cover the shown picture against a frame decoded
 * on its own with jcodec, JPEG snapshots, MP4 recording with splitting and naming, sound through
 * the shadow AudioTrack, and talk audio reaching the camera as A-law. play reloads the cameras and
 * starts playback before each test, and stop ends it. until polls while idling the main looper,
 * since decoding runs on other threads.
 */
package com.video.h264;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.Player.Core.Constants;
import com.Player.Core.PlayerCore;
import com.Player.Source.AudioDecodeListener;
import com.Player.Source.TMp4FileInfo;

import camera.standin.Cameras;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** DecodeDisplay's jobs on the camera stand-in's live view: show, snapshot, record, sound, talk. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodeDisplayTest {
	PlayerCore pc;
	ImageView view;
	File dir;

	/**
	 * Up to 1500 checks 10 ms apart, so about 15 s plus idle time, before the test fails.
	 */
	static void until(BooleanSupplier c) throws InterruptedException {
		boolean ok = false;
		for (int i = 0; i < 1500 && !(ok = c.getAsBoolean()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(ok);
	}

	@Before
	public void play() throws Exception {
		// Reloading gives every camera fresh state, such as an empty talkReceived.
		Cameras.reload();
		Application app = RuntimeEnvironment.getApplication();
		dir = new File(app.getFilesDir(), "media");
		view = new ImageView(app);
		pc = new PlayerCore(app);
		pc.InitParam("127.0.0.1", 0, view);
		pc.PlayAddress(Constants.NPC_D_MON_VENDOR_ID_UMSP, "127.0.0.1", 5800, "admin", "door1234", 0, 0);
		// Playback is ready once a decoded frame has reached the view as a bitmap and PlayerCore
		// has flagged video data.
		until(() -> view.getDrawable() instanceof BitmapDrawable && pc.isHaveVideodata);
	}

	@After
	public void stop() {
		pc.Stop();
	}

	File[] files(String start, String end) {
		File[] f = dir.listFiles((d, n) -> n.startsWith(start) && n.endsWith(end));
		return f == null ? new File[0] : f;
	}

	// The top-left background of the camera's first picture, decoded straight from its .h264 file.
	static int expectedColour() throws Exception {
		ByteBuffer all = NIOUtils.fetchFromFile(new File("stubs/camera/standin/camera.h264")), nal;
		List<ByteBuffer> nals = new ArrayList<>();
		while ((nal = H264Utils.nextNALUnit(all)) != null && ((nals.add(nal) ? nal.get(nal.position()) : 0) & 0x1f) != 5);
		Picture p = new H264Decoder().decodeFrameFromNals(nals, new byte[3][160 * 128]);
		// jcodec stores samples minus 128: adding 128 restores the luma value and subtracting 16
		// removes the BT.601 black level, here for pixel (20, 15).
		int y = p.getPlaneData(0)[15 * p.getPlaneWidth(0) + 20] + 128 - 16;
		// Chroma is at half resolution, so (10, 7) belongs to pixel (20, 15), and the minus-128
		// storage already centres it on zero as the BT.601 formula needs.
		int u = p.getPlaneData(1)[7 * p.getPlaneWidth(1) + 10], v = p.getPlaneData(2)[7 * p.getPlaneWidth(2) + 10];
		return rgb(1.164 * y + 1.596 * v, 1.164 * y - 0.392 * u - 0.813 * v, 1.164 * y + 2.017 * u);
	}

	static int rgb(double r, double g, double b) {
		return 0xff000000 | (clip(r) << 16) | (clip(g) << 8) | clip(b);
	}

	static int clip(double c) {
		return (int) Math.max(0, Math.min(255, Math.round(c)));
	}

	static void near(int want, int got, int tol) {
		// Compares blue, green and red (shifts 0, 8, 16), each within tol; alpha is not checked.
		// Example: want 0xff102030 and got 0xff10202a pass with tol 12, as only blue differs, by
		// 6.
		for (int s = 0; s <= 16; s += 8)
			assertEquals(Integer.toHexString(got), (want >> s) & 255, (got >> s) & 255, tol);
	}

	@Test
	public void showsThePictureSnapsItAndStops() throws Exception {
		Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] size = Cameras.byId("UM12345678").size();
		assertEquals(size[0], bm.getWidth());
		assertEquals(size[1], bm.getHeight());
		assertEquals(size[0], pc.GetPlayFrameWidht());
		assertEquals(size[1], pc.GetPlayFrameHeight());
		int colour = expectedColour();
		// Screen pixels may differ from the reference by 12 per channel; the JPEG check below
		// allows 20 for compression loss.
		near(colour, bm.getPixel(20, 15), 12);
		// Waits until a frame rate has been measured and more than 25 frames have been counted.
		until(() -> pc.GetPlayFrameRate() > 0 && pc.getDataCount() > 25);

		pc.SetAlbumPath(dir + "/", "shot.jpg");
		pc.SetSnapPicture(true);
		until(() -> !pc.GetIsSnapPicture());
		byte[] j = java.nio.file.Files.readAllBytes(new File(dir, "shot.jpg").toPath());
		Bitmap jpeg = BitmapFactory.decodeByteArray(j, 0, j.length);
		assertEquals(size[0], jpeg.getWidth());
		near(colour, jpeg.getPixel(20, 15), 20);
		pc.SetAlbumPath(dir + "/");
		// With a prefix and no file name, the snapshot gets a generated name starting cam_ and
		// ending .jpeg.
		pc.SetSnapPicture(true, "cam_");
		until(() -> !pc.GetIsSnapPicture());
		assertEquals(1, files("cam_", ".jpeg").length);

		pc.Stop();
		Thread.sleep(300); // a thread busy with a frame at Stop finishes it
		long n = pc.getDataCount();
		Thread.sleep(300);
		assertEquals(n, pc.getDataCount());
		assertFalse(pc.ThreadisTrue);
	}

	@Test
	public void recordsMp4sThatReadBack() throws Exception {
		// past FrameRate * 1 s the recording is split into a new file and goes on
		pc.SetVideoPath(dir + "/");
		pc.SetVideorecordtime(1, true);
		pc.SetSnapVideo(true, "b_");
		until(() -> files("b_", ".mp4").length > 0);
		TMp4FileInfo info = pc.GetMp4FileInfo(files("b_", ".mp4")[0].getPath());
		// split at the next key frame: from one key frame to the next
		assertTrue(info.totalframenum > pc.FrameRate);
		// Duration is frames times 40 ms at 25 fps: 30 frames read back as 1200 ms.
		assertEquals(info.totalframenum * 1000 / 25, info.totaltime);
		assertEquals(160, info.width);
		pc.SetSnapVideo(false);
		// Stopping writes the last part; the wait also lasts until mp4RecordInfo is cleared.
		until(() -> files("b_", ".mp4").length > 1 && pc.mp4RecordInfo == null);
		// the last part is named with the measured rate
		File last = files("b_", ".mp4")[0].getName().contains("_fps") ? files("b_", ".mp4")[0] : files("b_", ".mp4")[1];
		assertTrue(pc.GetMp4FileInfo(last.getPath()).totalframenum > 0);

		// without bcycle the limit ends the recording; TempVideoName names it
		pc.SetVideoPath(dir + "/", "clip");
		pc.SetVideorecordtime(1, false);
		pc.SetSnapVideo(true);
		until(() -> !pc.GetIsSnapVideo() && new File(dir, "clip.mp4").exists());
		// With a one-second limit and no cycling, recording stops after FrameRate + 1 frames, 26
		// at 25 fps.
		assertEquals(pc.FrameRate + 1, pc.GetMp4FileInfo(dir + "/clip.mp4").totalframenum);
		// 26 frames of the 25 fps camera span 1 s: named _fps25, they read back 1040 ms
		pc.SetVideoPath(dir + "/", "");
		pc.SetSnapVideo(true, "c_");
		until(() -> !pc.GetIsSnapVideo() && files("c_", ".mp4").length > 0);
		assertTrue(files("c_", ".mp4")[0].getName(), files("c_", ".mp4")[0].getName().endsWith("_fps25.mp4"));
		assertEquals(1040, pc.GetMp4FileInfo(files("c_", ".mp4")[0].getPath()).totaltime);
	}

	@Test
	public void playsTheSoundAndTalks() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener l = (t, d, f) -> played.write(d, 0, d.length);
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			until(() -> played.size() > 8000);
			byte[] pcm = played.toByteArray();
			int crossings = 0, n0 = pcm.length / 2;
			// Counts sign changes between neighbouring 16-bit little-endian samples by comparing
			// their high bytes.
			for (int i = 2; i < pcm.length; i += 2)
				if ((pcm[i + 1] < 0) != (pcm[i - 1] < 0)) crossings++;
			// A 440 Hz tone at 8000 samples a second crosses zero 880 times a second: 4000 samples
			// should give 440 crossings, give or take 10.
			assertEquals(2 * 440 * n0 / 8000.0, crossings, n0 / 400.0); // the stand-in's 440 Hz tone
			pc.CloseAudio();
			// Lets writes already under way finish before the size is taken, then checks that it
			// stays still.
			Thread.sleep(500);
			int n = played.size();
			Thread.sleep(300);
			assertEquals(n, played.size());
			pc.OpenAudio();
			until(() -> played.size() > n);
		} finally {
			// The listener is registered statically on the shadow, so it is removed even when an
			// assertion fails.
			ShadowAudioTrack.removeAudioDataListener(l);
		}

		// the microphone gives a steady 1600: the camera must get A-law of 1600
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int off, int len, boolean block) {
				for (int i = off; i + 1 < off + len; i += 2) {
					// Little-endian: low byte first, then the high byte.
					b[i] = (byte) 1600;
					b[i + 1] = (byte) (1600 >> 8);
				}
				return len;
			}
		});
		Cameras.Camera door = Cameras.byId("UM12345678");
		assertEquals(1, pc.StartPPTAudio());
		until(() -> door.talkReceived.size() >= 640 && !pc.PPTisover);
		pc.StopPPTAudio();
		assertTrue(pc.PPTisover);
		byte[] got = door.talkReceived.toByteArray();
		// Every byte the camera received must be the A-law of the steady sample.
		for (byte b : got)
			assertEquals(Cameras.alaw(1600), b);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void aListenerTakesOverDecodingAndTalk() throws Exception {
		List<Object> got = new ArrayList<>();
		ImageView v = new ImageView(RuntimeEnvironment.getApplication());
		PlayerCore other = new PlayerCore(RuntimeEnvironment.getApplication());
		other.InitParam("127.0.0.1", 0, v);
		other.setAudioDecodeListener(new AudioDecodeListener() {
			// The audio callback gets the PlayerCore and the video callback the DecodeDisplay;
			// got.get(0) being other shows that the audio callback ran first.
			public void StartAudioDecode(PlayerCore p, DecodeDisplay d) { got.add(p); }
			public void startVideoDecode(DecodeDisplay d) { got.add(d); }
			public void StartTalk(PlayerCore p) { got.add("talk"); }
		});
		other.PlayAddress(Constants.NPC_D_MON_VENDOR_ID_UMSP, "127.0.0.1", 5800, "admin", "door1234", 0, 0);
		until(() -> got.size() == 2 && other.GetVideoFrameLeft() > 5);
		assertSame(other, got.get(0));
		assertFalse(other.isHaveVideodata); // nothing built in took the frames
		assertNull(v.getDrawable());
		other.StartPPTAudio();
		until(() -> got.contains("talk"));
		other.Stop();
	}
}
