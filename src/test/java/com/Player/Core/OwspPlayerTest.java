/*
 * Robolectric tests of PlayerCore and AllStreamParser talking to the door and yard cameras from
 * Cameras. They cover live view with PTZ and alarms, a refused login, connecting by URL, device
 * settings, and searching for and playing back a record. Before each test the cameras are
 * reloaded, so pan, presets and settings start from the same values. core builds a player of type
 * PlayerCore.OWSPSERVER and copies the door camera's address into it. Waits reuse until from
 * Mp4PlayerTest.
 */
package com.Player.Core;

import static com.Player.Core.Mp4PlayerTest.until;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.Player.Source.Date_Time;
import com.Player.Source.TAlarmFrame;
import com.Player.Source.TDvrInfoSetting;
import com.Player.Source.TSourceFrame;
import com.Player.Source.TVideoFile;
import com.stream.AllStreamParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.util.Calendar;

import camera.standin.Cameras;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwspPlayerTest {
	Cameras.Camera door, yard;

	@Before
	public void cameras() {
		Cameras.reload();
		door = Cameras.byId("UM12345678");
		yard = Cameras.byId("xm0011223344aabb");
	}

	static Date_Time dt(long ms) {
		// Calendar months start at 0, hence the + 1, and milliseconds are dropped.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		Date_Time t = new Date_Time();
		t.year = c.get(Calendar.YEAR);
		t.month = c.get(Calendar.MONTH) + 1;
		t.day = c.get(Calendar.DAY_OF_MONTH);
		t.hour = c.get(Calendar.HOUR_OF_DAY);
		t.minute = c.get(Calendar.MINUTE);
		t.second = c.get(Calendar.SECOND);
		return t;
	}

	PlayerCore core(ImageView iv) {
		PlayerCore pc = new PlayerCore(RuntimeEnvironment.getApplication(), PlayerCore.OWSPSERVER);
		pc.InitParam("door", 0, iv);
		// The address fields are set after InitParam; Play connects with them unless PlayerUrl is
		// set.
		pc.myAdrress = door.address;
		pc.myPort = door.port;
		pc.myUsername = "admin";
		return pc;
	}

	@Test
	public void liveViewPtzAndAlarms() throws Exception {
		ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
		PlayerCore pc = core(iv);
		pc.myPassword = "door1234";
		// isQueryDevInfo makes the player fetch channel info after connecting, which
		// CameraSwitchChannel then relies on.
		pc.isQueryDevInfo = true;
		assertTrue(pc.Play());
		until(() -> iv.getDrawable() instanceof BitmapDrawable && pc.GetPlayerState() == 1);
		assertTrue(((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() > 0);
		assertEquals(25, pc.GetFrameRate()); // the camera's, from its frames
		pc.SetPtz(PlayerCore.CORE_MD_RIGHT, 4);
		pc.SetPtz(PlayerCore.CORE_MD_UP, 2);
		// The camera takes the speeds as its pan and tilt: 4 right and 2 up.
		assertEquals("4/2", door.pan + "/" + door.tilt);
		// the channel info fetched at connect lets the main/sub switch go to the device's channel
		until(() -> pc.tDevNodeInfor != null);
		assertEquals(1, pc.tDevNodeInfor.iChNum);
		// The switch succeeds with 1 and sets isSwitch.
		assertEquals(1, pc.CameraSwitchChannel(1));
		assertTrue(pc.isSwitch);
		assertEquals(-4, pc.CameraSwitchChannel(3, 0)); // door has one channel
		// No alarm is reported until the camera raises one; type 3 then arrives with the
		// description VideoLoss.
		assertNull(pc.CameraGetAlarmInfo());
		door.raiseAlarm(0, 3);
		TAlarmFrame a = pc.CameraGetAlarmInfo();
		assertEquals("UM12345678/0/3/VideoLoss", a.sDevId + "/" + a.iChNo + "/" + a.iAlarmType + "/" + a.sAlarmDesc);
		pc.Stop();
	}

	@Test
	public void wrongPasswordFailsAndUrlConnects() throws Exception {
		PlayerCore pc = core(new ImageView(RuntimeEnvironment.getApplication()));
		pc.myPassword = "guess";
		assertTrue(pc.Play());
		until(() -> pc.GetPlayerState() == -2); // login refused
		// A refused login hands out no frames.
		assertNull(pc.GetNextVideoFrame());
		// PlayerUrl wins over the address fields
		PlayerCore url = core(new ImageView(RuntimeEnvironment.getApplication()));
		// The password after the colon is empty, and the device at this address and port has four
		// channels.
		url.PlayerUrl = "owsp://admin:@127.0.0.2:34567";
		assertTrue(url.Play());
		until(() -> url.GetPlayerState() == 1);
		assertEquals(0, url.CameraSwitchChannel(2, 0)); // yard has four
		url.Stop();
	}

	@Test
	public void parserCalls() throws Exception {
		AllStreamParser p = new AllStreamParser(1);
		// Each refusal has its own code: -2 for an address with no device, -3 for an unknown user,
		// and -4 for channel 4 of a four-channel device.
		assertEquals(-2, p.Prepare("127.0.0.9", 1, "admin", "", 0, 0));
		assertEquals(-3, p.Prepare(yard.address, yard.port, "root", "", 0, 0));
		assertEquals(-4, p.Prepare(yard.address, yard.port, "admin", "", 0, 4));
		// Play fails while no Prepare has succeeded.
		assertEquals(-1, p.Play());
		assertEquals(0, p.PrepareEx("owsp://admin:@127.0.0.2:34567/?stream=1", 1));
		assertEquals(4, p.GetChannelNum());
		// GetDeviceSetting returns the entry count, and GetOneDeviceSetting then walks the
		// entries, giving null after the last.
		assertEquals(4, p.GetDeviceSetting());
		TDvrInfoSetting s = p.GetOneDeviceSetting();
		assertEquals("Yard/0/Gate", s.DevName + "/" + s.ChNo + "/" + s.ChannelName);
		s.ChNo = 3;
		s.ChannelName = "Back road";
		s.StreamType = 1;
		// The change to channel 3 is kept by the camera and shows up in the fourth entry after a
		// fresh fetch.
		assertEquals(0, p.SetDeviceSetting(s));
		p.GetDeviceSetting();
		for (int i = 0; i < 4; i++)
			s = p.GetOneDeviceSetting();
		assertEquals("3/Back road/1", s.ChNo + "/" + s.ChannelName + "/" + s.StreamType);
		assertNull(p.GetOneDeviceSetting());
		p.SetPtzCmd(1, 12, 5);
		p.SetPtzCmdEx(1, 15, 7);
		// The plain PTZ call moved the pan to 5, and the Ex call stored preset 7.
		assertEquals("5/[7]", yard.pan + "/" + yard.presets);

		assertEquals(0, p.Play());
		ByteBuffer b = ByteBuffer.allocate(1 << 20);
		TSourceFrame f;
		while ((f = p.GetOneFrame(b)) == null)
			Thread.sleep(5);
		// The first video frame has type 0, is a key frame, has PTS 0 and reports 25 fps.
		assertEquals("0/1/0/25", f.EncodeType + "/" + f.Framekind + "/" + f.iPTS + "/" + f.iVideoFrameRate);
		TSourceFrame a;
		while ((a = p.GetOneAudioFrame(b)) == null)
			Thread.sleep(5);
		assertEquals("2/320/0", a.EncodeType + "/" + a.iLen + "/" + f.EncodeType); // the video frame is not overwritten
		Cameras.Record r = yard.records.get(0);
		assertEquals(0, p.SwitchChannel(r.channel));
		// A minute of margin on each side of the record finds exactly one file.
		assertEquals(1, p.SearchVideoFile(dt(r.begin - 60000), dt(r.end + 60000), r.type, 0));
		TVideoFile v = p.GetOneVideoFile();
		// The end time is compared in local hours, minutes and seconds, the same way dt builds it.
		Date_Time e = dt(r.end);
		assertEquals(r.name + " " + e.hour + ":" + e.minute + ":" + e.second + " " + r.type,
				v.FileName + " " + v.ehour + ":" + v.eminute + ":" + v.esecond + " " + v.nFileType);
		assertNull(p.GetOneVideoFile());
		assertEquals(0, p.Play(v));
		assertEquals(0, p.Seek(dt(r.end - 1000)));
		while ((f = p.GetOneFrame(b)) == null)
			Thread.sleep(5);
		// PTS counts from the record's start, so a seek 1 s before the end lands at the record's
		// length less 1000 ms.
		assertEquals(r.end - r.begin - 1000, f.iPTS);
		until(() -> p.GetOneFrame(b) == null && p.GetStatus() == 3); // the record's last second plays out
		p.Cleanup();
		// Cleanup returns the status to -1.
		assertEquals(-1, p.GetStatus());
	}
}
