/*
 * Robolectric tests that build small red 64x48 H.264 MP4 clips with JCodec and then drive
 * PlayerCore and Mp4StreamParser over them. clip writes each file into the temporary folder. Each
 * test then reads the clip's info, plays it into an ImageView, or pulls frames straight from the
 * parser. Playback runs off the test thread, so the tests wait on reported state through until
 * rather than on fixed delays. A clip's file name can carry a frame rate that replaces the rate
 * stored in the file.
 */
package com.Player.Core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.Player.Source.Date_Time;
import com.Player.Source.TMp4FileInfo;
import com.Player.Source.TSourceFrame;
import com.stream.Mp4StreamParser;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.AudioSampleEntry;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mp4PlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A red 64x48 H.264 clip of n frames at fps, written by JCodec. */
	File clip(String name, int n, int fps) throws Exception {
		// Every frame is the same solid picture, so any decoded pixel can be checked, and frame n
		// sits at n * 1000 / fps ms.
		File f = new File(tmp.getRoot(), name);
		SequenceEncoder e = SequenceEncoder.createSequenceEncoder(f, fps);
		for (int i = 0; i < n; i++) {
			Picture p = Picture.create(64, 48, ColorSpace.RGB);
			byte[] d = p.getPlaneData(0);
			// Filling with -128 puts every channel at its lowest value, so G and B stay dark.
			Arrays.fill(d, (byte) -128); // JCodec's samples run -128..127
			// Stepping by 3 lands on the R byte of each interleaved RGB pixel; 100 is 228 on the
			// 0..255 scale, which is why the red check later only asks for more than 150.
			for (int k = 0; k < d.length; k += 3)
				d[k] = 100; // R
			e.encodeNativeFrame(p);
		}
		// finish completes the MP4 so it can be read back by the player and by the demuxer.
		e.finish();
		return f;
	}

	static void until(BooleanSupplier c) throws InterruptedException {
		// Up to 1500 rounds of about 10 ms, roughly 15 s; idling the main looper each round lets
		// work posted to the main thread, such as setting the ImageView's picture, run before the
		// condition is checked again.
		for (int i = 0; i < 1500 && !c.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The condition is checked once more after the loop, so a timeout fails the test instead
		// of passing silently.
		assertTrue(c.getAsBoolean());
	}

	@Test
	public void fileInfoFromFileAndName() throws Exception {
		File f = clip("clip.mp4", 30, 10);
		PlayerCore pc = new PlayerCore(RuntimeEnvironment.getApplication(), 100);
		TMp4FileInfo i = pc.GetMp4FileInfo(f.getPath());
		// 30 frames at 10 fps give 3000 ms, and the size is the clip's 64x48.
		assertEquals(Arrays.asList(30, 3000, 10, 64, 48), Arrays.asList(i.totalframenum, i.totaltime, i.fps, i.width, i.height));
		// A name without a rate leaves the play-speed override at 0.
		assertEquals(0, pc.ControlMp4PlaySpeed);
		// played at its own rate, the position follows the frames shown, up to the last one's 2.9 s
		pc.InitParam(f.getPath(), 1, new ImageView(RuntimeEnvironment.getApplication()));
		assertTrue(pc.Play());
		// The test first waits for the position to move, then checks that it has not jumped to the
		// end.
		until(() -> pc.GetCurrentPlayTime_Int() > 0);
		assertTrue(pc.GetCurrentPlayTime_Int() < 2900);
		// The last frame, index 29, sits at 29 * 100 ms = 2900 ms, and both position getters
		// settle there rather than at the 3000 ms length.
		until(() -> pc.GetCurrentPlayTime_Int() == 2900 && pc.GetCurrentTime_Int() == 2900);
		pc.Stop();
		// a recording's name carries the rate it was taken at: _fps5 -> 30 frames last 6 s
		File named = new File(tmp.getRoot(), "cam_20240105_fps5.mp4");
		Files.copy(f.toPath(), named.toPath());
		i = pc.GetMp4FileInfo(named.getPath());
		// The rate in the name replaces the stored 10 fps: 30 frames / 5 fps = 6000 ms, and
		// ControlMp4PlaySpeed takes the 5.
		assertEquals(Arrays.asList(30, 6000, 5), Arrays.asList(i.totalframenum, i.totaltime, i.fps));
		assertEquals(5, pc.ControlMp4PlaySpeed);
		File plain = new File(tmp.getRoot(), "door_60.mp4");
		Files.copy(f.toPath(), plain.toPath());
		i = pc.GetMp4FileInfo(plain.getPath());
		// A bare number after the underscore also counts as the rate: 30 frames / 60 fps is 500
		// ms.
		assertEquals(Arrays.asList(1000, 60), Arrays.asList(i.totaltime, i.fps)); // 500 ms raised to 1 s
		// a name without ".mp4" keeps the file's own values
		for (String name : new String[] { "cam_fps5.MP4", "door_60.MP4" }) {
			File upper = new File(tmp.getRoot(), name);
			Files.copy(f.toPath(), upper.toPath());
			i = pc.GetMp4FileInfo(upper.getPath());
			assertEquals(Arrays.asList(3000, 10), Arrays.asList(i.totaltime, i.fps));
		}
		// An empty path yields no info object at all, unlike the missing file below.
		assertNull(pc.GetMp4FileInfo(""));
		// an unreadable file gives zeros
		assertEquals(0, pc.GetMp4FileInfo(new File(tmp.getRoot(), "none.mp4").getPath()).totalframenum);
	}

	@Test
	public void playsFileToImageView() throws Exception {
		// The name and the encoder agree on 20 fps, so 40 frames make 2 s.
		File f = clip("rec_fps20.mp4", 40, 20);
		PlayerCore pc = new PlayerCore(RuntimeEnvironment.getApplication(), 100);
		ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
		AtomicInteger finished = new AtomicInteger();
		pc.setOnFinishListener(p -> finished.incrementAndGet());
		assertEquals(20, pc.GetMp4FileInfo(f.getPath()).fps);
		pc.InitParam(f.getPath(), 1, iv);
		assertTrue(pc.Play());
		// The wait ends once a picture is shown and the player reports state 1.
		until(() -> iv.getDrawable() instanceof BitmapDrawable && pc.GetPlayerState() == 1);
		Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		assertEquals(64, bm.getWidth());
		int px = bm.getPixel(32, 24);
		// The red clip must still come out red after encoding and conversion; the pixel's hex
		// value is printed if it does not.
		assertTrue(Integer.toHexString(px), Color.red(px) > 150 && Color.green(px) < 90 && Color.blue(px) < 90);
		assertEquals("00:00:02", pc.GetFileAllTime());
		assertEquals(20, pc.GetFrameRate());

		pc.Pause();
		// 6 is the state reported after Pause.
		assertEquals(6, pc.PlayCoreGetCameraPlayerState());
		Thread.sleep(100); // a frame already taken is still counted
		long n = pc.getDataCount();
		Thread.sleep(300);
		// The frame count does not move while paused over 300 ms.
		assertEquals(n, pc.getDataCount());
		assertFalse(pc.SeekFilePos(9, pc.SeekTpye)); // past the end
		// A seek inside the 2 s clip succeeds.
		assertTrue(pc.SeekFilePos(1, pc.SeekTpye));
		assertEquals("00:00:01", pc.GetCurrentPlayTime()); // paused: the clock holds
		pc.Resume();
		// After Resume the frame count rises again.
		until(() -> pc.getDataCount() > n);
		// the rest of the file plays out: the source reports its end and hands out no more frames
		until(() -> pc.PlayCoreGetCameraPlayerState() == 11 && finished.get() == 1);
		// After the end, GetPlayerState reports 2.
		assertEquals(2, pc.GetPlayerState());
		assertNull(pc.GetNextVideoFrame());
		pc.Stop();
		// Stop moves the camera player state to 4.
		assertEquals(4, pc.PlayCoreGetCameraPlayerState());
	}

	@Test
	public void missingFileFailsToOpen() throws Exception {
		PlayerCore pc = new PlayerCore(RuntimeEnvironment.getApplication(), 100);
		pc.InitParam(new File(tmp.getRoot(), "gone.mp4").getPath(), 1, new ImageView(RuntimeEnvironment.getApplication()));
		// Play accepts even a missing file; the failure only shows up later as player state -1.
		assertTrue(pc.Play());
		until(() -> pc.GetPlayerState() == -1);
		assertEquals(0, pc.PlayCoreGetCameraPlayerState()); // -201 is folded into 0
	}

	@Test
	public void parserCalls() throws Exception {
		File f = clip("p.mp4", 40, 10);
		Mp4StreamParser p = new Mp4StreamParser();
		// A path that does not exist gives -1 from Prepare, and the real path gives 0.
		assertEquals(-1, p.Prepare(f.getPath() + ".x", 0, "", "", 0, 0));
		assertEquals(0, p.Prepare(f.getPath(), 0, "", "", 0, 0));
		assertEquals(40, p.GetMp4FileInfo(f.getPath()).totalframenum);
		// The clip reports one channel.
		assertEquals(1, p.GetChannelNum());
		ByteBuffer b = ByteBuffer.allocate(1 << 20);
		assertNull(p.GetNextVideoFrame(b)); // not playing yet
		// At 500 frames a second, the loop below takes at least 39 gaps of 2 ms.
		assertEquals(0, p.ControlMp4PlaySpeed(500));
		long t0 = System.nanoTime();
		assertEquals(0, p.Play());
		int next = 0;
		// Frames are drained while the status is 1; a null only means the next frame is not due
		// yet, so the loop spins.
		while (p.GetStatus() == 1) {
			TSourceFrame fr = p.GetNextVideoFrame(b);
			if (fr == null)
				continue;
			// At 10 fps, frame n carries a PTS of n * 100 ms.
			assertEquals(next * 100, fr.iPTS);
			if (next++ == 0) // the first frame carries the SPS (NAL type 7) and is a key frame
				assertEquals("1/7/0", fr.Framekind + "/" + (fr.iData[4] & 31) + "/" + fr.EncodeType);
		}
		assertEquals(40, next);
		// 39 gaps between 40 frames at 500 fps make at least 0.078 s.
		assertTrue((System.nanoTime() - t0) / 1e9 >= 39 / 500.0); // paced at 500 frames/s
		// The status turns to 3 once all frames have been handed out.
		assertEquals(3, p.GetStatus());
		assertNull(p.GetNextAudioFrame(b)); // no audio track
		Date_Time t = new Date_Time();
		t.second = 3; // frame 30: play resumes at the key frame before it, frame 25
		assertEquals(0, p.Seek(t));
		assertEquals(1, p.GetStatus());
		// 40 frames less the 25 before the key frame leave 15.
		assertEquals(15, p.GetVideoFrameLeft());
		TSourceFrame fr;
		while ((fr = p.GetNextVideoFrame(b)) == null)
			;
		// The first frame after the seek is key frame 25, at 2500 ms.
		assertEquals("2500/1", fr.iPTS + "/" + fr.Framekind);
		assertEquals(0, p.Pause());
		assertEquals(2, p.GetStatus());
		// Cleanup returns the status to -1.
		p.Cleanup();
		assertEquals(-1, p.GetStatus());

		// the same video beside an A-law track, 800 bytes (100 ms) a packet: the audio is handed on
		File al = new File(tmp.getRoot(), "alaw.mp4");
		// The video packets are copied unchanged from the clip into a new file that also gets an
		// audio track.
		DemuxerTrack dv = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(f)).getVideoTrack();
		SeekableByteChannel out = NIOUtils.writableChannel(al);
		MP4Muxer mx = MP4Muxer.createMP4MuxerToChannel(out);
		MuxerTrack v = mx.addVideoTrack(Codec.H264, dv.getMeta().getVideoCodecMeta());
		for (Packet k; (k = dv.nextFrame()) != null;)
			v.addFrame(k);
		// The audio track is id 2 and holds one channel of 1-byte A-law samples at 8000 Hz.
		MuxerTrack a = mx.addTrack(new CodecMP4MuxerTrack(2, MP4TrackType.SOUND, null))
				.addSampleEntry(AudioSampleEntry.audioSampleEntry("alaw", 1, 1, 1, 8000, ByteOrder.LITTLE_ENDIAN));
		for (int i = 0; i < 40; i++) {
			byte[] d = new byte[800];
			Arrays.fill(d, (byte) i);
			// Packet i is filled with byte i and starts at i * 800 on an 8000 Hz timescale, so at
			// i * 100 ms, and lasts 800 ticks.
			a.addFrame(Packet.createPacket(ByteBuffer.wrap(d), i * 800, 8000, 800, i, Packet.FrameType.KEY, null));
		}
		mx.finish();
		out.close();
		p = new Mp4StreamParser();
		assertEquals(0, p.Prepare(al.getPath(), 0, "", "", 0, 0));
		p.Play();
		// Taking two video frames brings the count from 40 to 38 and the video to frame 1 at 100
		// ms; audio up to that time is then available.
		while (p.GetVideoFrameLeft() > 38) // the video reaches 100 ms
			p.GetNextVideoFrame(b);
		assertNotNull(p.GetNextAudioFrame(b)); // the packet at 0
		fr = p.GetNextAudioFrame(b);
		// The second packet has 800 bytes, type 2 for A-law, a PTS of 100 ms, and is filled with
		// byte 1.
		assertEquals("800/2/100/1", fr.iLen + "/" + fr.EncodeType + "/" + fr.iPTS + "/" + fr.iData[799]);
		p.Cleanup();
	}
}
