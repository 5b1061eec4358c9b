/*
 * Robolectric tests of PlayerCore's device calls against the door (one channel) and yard (four
 * channels) cameras from Cameras. They cover PTZ; alarm, image and codec settings; channel
 * queries; locks; custom data; alarm delivery; record download; serial ports; the KL calls; and
 * the P2P client with a device-list file. Each test reloads the cameras first, so pan, settings,
 * sessions and locks begin from the same values. The helpers core, showing and until come from
 * PlayerCoreLiveTest. Many calls log in on their own, and the last check of the settings test
 * shows those sessions closed again.
 */
package com.Player.Core;

import static com.Player.Core.PlayerCoreLiveTest.core;
import static com.Player.Core.PlayerCoreLiveTest.showing;
import static com.Player.Core.PlayerCoreLiveTest.until;
import static org.junit.Assert.*;

import android.app.Application;

import com.Player.Source.*;
import com.Player.web.websocket.ClientCore;
import com.stream.NewAllStreamParser;

import camera.standin.Cameras;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PTZ, settings, alarms, downloads, serial port/lock/KL and the P2P client on the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerCoreDeviceTest {
	/**
	 * These are the ids of the two cameras; the door has one channel and the yard four.
	 */
	static final String DOOR = "UM12345678", YARD = "xm0011223344aabb";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Cameras.Camera door, yard;

	@Before
	public void setUp() {
		Cameras.reload();
		door = Cameras.byId(DOOR);
		yard = Cameras.byId(YARD);
	}

	@Test
	public void ptzMovesTheCamera() {
		PlayerCore pc = core(DOOR);
		// The door reports its single channel.
		assertEquals(1, pc.CameraGetDevChNum(1, DOOR, 0, "admin", "door1234", 0, 0));
		pc.SetPtz(PlayerCore.CORE_MD_RIGHT, 3);
		// PtzControling stays set after a move.
		assertTrue(pc.PtzControling);
		assertEquals(0, pc.SetPtzEx(PlayerCore.CORE_MD_UP, 2, 0, 0));
		pc.SetPtzEx(PlayerCore.CORE_ZOOMOUT, 1);
		pc.SetDongJiControl(PlayerCore.CORE_MD_LEFT, 1);
		TKeyboardCmd k = new TKeyboardCmd();
		k.iCmd = PlayerCore.NPC_D_MON_PTZ_CMD_SET_PRESET;
		k.iParam = 7;
		assertEquals(0, pc.CameraKeyboard(k));
		// Pan is 3 right less 1 left, which gives 2, and tilt takes the 2 up.
		assertEquals(Arrays.asList(2, 2, 1, 15), Arrays.asList(door.pan, door.tilt, door.zoom, door.ptzLastCmd));
		assertEquals(Arrays.asList(7), door.presets);
		k.iChNo = 3; // the door camera has one channel
		assertEquals(-3, pc.CameraKeyboard(k));
	}

	@Test
	public void settingsAreKeptByTheCamera() throws Exception {
		PlayerCore pc = core(YARD);
		TAlarmMotionDetect m = new TAlarmMotionDetect();
		m.iChNo = 2;
		m.iEnable = 1;
		m.iSensitivity = 4;
		// Motion settings for yard channel 2 are stored by the camera and read back through the Ex
		// form that takes the channel number.
		assertEquals(0, pc.CameraSetAlarmMotion(YARD, m));
		TAlarmMotionDetect got = new TAlarmMotionDetect();
		assertEquals(0, pc.CameraGetAlarmMotionEx(2, YARD, got));
		assertEquals(Arrays.asList(1, 4), Arrays.asList(got.iEnable, got.iSensitivity));
		// The plain form called with a fresh object gets ERR_NO_SETTING.
		assertEquals(NewLiveSource.ERR_NO_SETTING, pc.CameraGetAlarmMotion(YARD, new TAlarmMotionDetect()));
		// UMID forms with credentials; factory values until set, wrong password refused
		TAlarmMotionDetect d = new TAlarmMotionDetect();
		assertEquals(0, pc.CameraGetAlarmMotionEx(DOOR, "admin", "door1234", 0, d));
		assertEquals(3, d.iSensitivity);
		m.iChNo = 0;
		// A wrong password gives -2 and stores nothing; the right one stores sensitivity 4 in the
		// camera's motion.0 config.
		assertEquals(-2, pc.CameraSetAlarmMotion(DOOR, "admin", "x", 0, m));
		assertEquals(0, pc.CameraSetAlarmMotion(DOOR, "admin", "door1234", 0, m));
		assertTrue(door.getConfig("motion.0").contains("\"iSensitivity\":4"));
		TAlarmProbe p = new TAlarmProbe();
		p.iEnable = 1;
		p.iProbeType = 1;
		assertEquals(0, pc.CameraSetAlarmProbeEx(DOOR, "admin", "door1234", 0, p));
		TAlarmProbe pg = new TAlarmProbe();
		assertEquals(0, pc.CameraGetAlarmProbeEx(DOOR, "admin", "door1234", 0, pg));
		// Probe type 1 comes back from the door unchanged.
		assertEquals(1, pg.iProbeType);
		p.iChNo = 1;
		assertEquals(0, pc.CameraSetAlarmProbe(YARD, p));
		pg = new TAlarmProbe();
		pg.iChNo = 1;
		assertEquals(0, pc.CameraGetAlarmProbe(YARD, pg));
		// The yard's probe on channel 1 is read by both the plain form and the channel-number
		// form.
		assertEquals(0, pc.CameraGetAlarmProbeEx(1, YARD, pg));
		assertEquals(1, pg.iEnable);
		TCameraParam cp = new TCameraParam();
		cp.iBrightness = 70;
		assertEquals(0, pc.CameraSetCameraParam(YARD, cp));
		TCameraParam cg = new TCameraParam();
		assertEquals(0, pc.CameraGetCameraParam(YARD, cg));
		assertEquals(0, pc.CameraGetCameraParamEx(0, YARD, cg));
		// Brightness 70 comes back through both getters.
		assertEquals(70, cg.iBrightness);

		// channel count and info as the app's probe asks for them
		assertEquals(4, pc.CameraGetDevChNum(2, "127.0.0.2", 34567, "admin", "", 0, 0));
		// CameraQueryChInfo returns the info from the last successful channel-count probe.
		TDevNodeInfor info = pc.CameraQueryChInfo();
		assertEquals(Arrays.asList(4, 2), Arrays.asList(info.iChNum, (int) info.pData[16]));
		// Probing by address leaves an empty device id, that address, and connection mode 0.
		assertEquals(Arrays.asList("", "127.0.0.2", 0), Arrays.asList(info.pDevId, info.pAddress, info.iConnMode));
		assertEquals(-2, pc.CameraGetDevChNum(1, DOOR, 0, "admin", "bad", 0, 0));
		// A failed probe leaves no channel info behind.
		assertNull(pc.CameraQueryChInfo());
		// codec: what the camera's video is, until set
		assertEquals(4, pc.CameraGetDevChNum(2, YARD, 0, "admin", "", 0, 0));
		TDevCodec c = pc.CameraGetDevCodec();
		// Before any set, the codec reports the video the camera sends: 160x120 at 25 fps.
		assertEquals(Arrays.asList(160, 120, 25), Arrays.asList(c.iWidth, c.iHeight, c.iFrameRate));
		c.iBitRate = 256;
		assertEquals(0, pc.CameraSetDevCodec(c));
		// The new bit rate is kept.
		assertEquals(256, pc.CameraGetDevCodec().iBitRate);
		// lock
		TLockControl l = new TLockControl();
		l.iCmd = 1;
		l.sPassword = "000";
		// A wrong lock password gives -2, and the right one opens the lock.
		assertEquals(-2, pc.CameraSetLock(0, l));
		l.sPassword = "2580";
		assertEquals(0, pc.CameraSetLock(0, l));
		assertTrue(yard.lockOpen);
		// custom data store
		assertArrayEquals(new byte[] {9, 8}, pc.CallCustomFunc(1, new byte[] {9, 8}));
		assertArrayEquals(new byte[] {9, 8}, pc.CallCustomFunc(2, null));
		assertNull(pc.CallCustomFunc(77, null));
		// each call made on its own logged out again
		assertEquals(Arrays.asList(0, 0), Arrays.asList(door.sessions, yard.sessions));
	}

	@Test
	public void playWithChannelInfoCustomDataAndStreamSwitch() throws Exception {
		PlayerCore pc = core(YARD);
		pc.isQueryDevInfo = true;
		assertEquals(-1, pc.CameraSwitchChannel(1)); // no channel info yet
		// Channel 1 is played over P2P, with channel info queried on connect.
		pc.PlayP2P(YARD, "admin", "", 0, 1);
		showing(pc);
		assertEquals(0, pc.getStreamType());
		assertEquals(1, pc.CameraSwitchChannel(1));
		// Switching to stream 1 returns 1, and the stream type follows.
		assertEquals(1, pc.getStreamType());
		assertEquals(-1, pc.CameraSwitchChannel(3, 1)); // not the channel being played
		pc.RequForceIFrame();
		pc.Stop();

		PlayerCore custom = core("127.0.0.2");
		List<TCustomData> got = new ArrayList<>();
		custom.iCustom = true;
		// With iCustom set, the player reports the device's channel, record-type and alarm-event
		// lists through the callback, once.
		custom.setCustomCallback((key, data) -> got.add(data));
		custom.PlayAddress(2, "127.0.0.2", 34567, "admin", "", 0, 0);
		until(() -> got.size() == 1);
		TCustomData d = got.get(0);
		assertEquals("Garage", d.tDevChannelInfo.get(2).sDevName);
		assertEquals(4, d.tDevChannelInfo.size());
		assertEquals("Timed", d.tDevRecordType.get(0).name);
		assertEquals("Motion", d.tDevAlarmEvent.get(0).alarmName);
		custom.Stop();
	}

	@Test
	public void alarmsFollowTheCameraSettings() throws Exception {
		PlayerCore set = core(DOOR);
		TAlarmMotionDetect m = new TAlarmMotionDetect();
		m.iEnable = 1;
		// Motion is enabled on the door before a second player starts listening for alarms by
		// address.
		assertEquals(0, set.CameraSetAlarmMotion(DOOR, "admin", "door1234", 0, m));
		PlayerCore pc = core("127.0.0.1");
		// isStartAlarm makes the player collect alarms while it plays.
		pc.isStartAlarm = true;
		pc.PlayAddress(1, "127.0.0.1", 5800, "admin", "door1234", 0, 0);
		until(() -> {
			TAlarmFrame a = pc.CameraGetAlarmInfo();
			// The condition is polled until a motion alarm, type 1, arrives from the door.
			return a != null && a.iAlarmType == 1 && a.sDevId.equals(DOOR);
		});
		// the probe (normally closed) sees its input closed: no alarm; normally open: an alarm
		TAlarmProbe p = new TAlarmProbe();
		p.iEnable = 1;
		p.iProbeType = 1;
		// Motion is switched off so that only the probe can raise alarms.
		door.setConfig("motion.0", "{}");
		assertEquals(0, set.CameraSetAlarmProbeEx(DOOR, "admin", "door1234", 0, p));
		// A short wait gives an alarm time to arrive before the check that none did.
		Thread.sleep(20);
		assertNull(pc.CameraGetAlarmInfo());
		p.iProbeType = 0;
		set.CameraSetAlarmProbeEx(DOOR, "admin", "door1234", 0, p);
		// Normally open with its input closed, the probe raises type 2.
		assertEquals(2, pc.CameraGetAlarmInfo().iAlarmType);
		assertEquals(0, pc.CameraStopGetAlarmInfo());
		door.raiseAlarm(0, 3);
		// While alarm collection is stopped, a raised alarm is not handed out.
		assertNull(pc.CameraGetAlarmInfo());
		assertEquals(0, pc.CameraStartGetAlarmInfo());
		// After restarting, the VideoLoss alarm raised while collection was stopped is reported.
		assertEquals("VideoLoss", pc.CameraGetAlarmInfo().sAlarmDesc);
		pc.Stop();
	}

	@Test
	public void recordDownloadReachesAllOfIt() {
		PlayerCore pc = core(YARD);
		// An unknown file name returns 1 and starts no download, so the percent is -1.
		assertEquals(1, pc.PlayerCore_CameraRecFileStartDown("nope.h264", null, null));
		assertEquals(-1, pc.PlayerCore_CameraRecFileGetPercent());
		assertEquals(0, pc.PlayerCore_CameraRecFileStartDown("ch0_20240210080000.h264", null, null));
		TMediaFrameInfo info = new TMediaFrameInfo();
		int frames = 0, bytes = 0;
		byte[] f;
		// Frames are pulled until null; the first is a key frame, and the state stays 0 while data
		// remains.
		while ((f = pc.PlayerCore_CameraRecFileGetFrame(0, info)) != null) {
			if (frames == 0) assertEquals(1, info.iKeyFrame);
			frames++;
			bytes += info.iLen;
			if (frames == 10) assertEquals(0, pc.PlayerCore_CameraRecFileQueryState());
		}
		assertEquals(125, frames); // 5 s at 25 fps
		assertTrue(bytes > 0);
		// A finished download reports 100 percent and state 1.
		assertEquals(100, pc.PlayerCore_CameraRecFileGetPercent());
		assertEquals(1, pc.PlayerCore_CameraRecFileQueryState());
		// by time span
		assertEquals(0, pc.PlayerCore_CameraRecFileStartDown("", PlayerCoreLiveTest.t(2024, 2, 10, 7, 0, 0), PlayerCoreLiveTest.t(2024, 2, 10, 9, 0, 0)));
		assertEquals(0, pc.PlayerCore_CameraRecFileGetPercent());
		pc.PlayerCore_CameraRecFileStopDown();
		// After StopDown the state is -333.
		assertEquals(-333, pc.PlayerCore_CameraRecFileQueryState());
	}

	@Test
	public void serialPortLockAndKlDevice() throws Exception {
		PlayerCore pc = core(DOOR);
		// Before playback, the open returns 150 rather than 0.
		assertEquals(150, pc.CameraPlayerCore_ComOpen(0, 1, 9600, 8, 1, 0));
		List<String> echoed = new ArrayList<>();
		// The static callback gets each echoed chunk together with its port number.
		PlayerCore.setP2pPortDataCallback((ch, com, data, len) -> echoed.add(com + ":" + new String(data, 0, len)));
		pc.PlayP2P(DOOR, "admin", "door1234", 0, 0);
		showing(pc);
		assertEquals(-1, pc.CameraPlayerCore_ComSendData(0, 1, "AT".getBytes(), 2)); // port not open
		assertEquals(0, pc.CameraPlayerCore_ComOpen(0, 1, 9600, 8, 1, 0));
		// len 2 limits the send to the first two bytes, AT; port 1 echoes them back and the
		// camera's serial buffer holds them.
		assertEquals(0, pc.CameraPlayerCore_ComSendData(0, 1, "AT+X".getBytes(), 2));
		assertEquals(Arrays.asList("1:AT"), echoed);
		assertEquals("AT", door.serial.get(1).toString());
		assertEquals(0, pc.CameraPlayerCore_ComClose(0, 1));
		// A wrong code gives -2, and 123456 opens the lock once.
		assertEquals(-2, pc.SendOpenLockCmd("111"));
		assertEquals(0, pc.SendOpenLockCmd("123456"));
		assertEquals(1, door.lockOpens);

		assertEquals("v1.2.3", pc.GetDongJiDeviceVersion());
		// The battery level comes back as 87 from both calls.
		assertEquals(87, pc.KlGetBatteryState());
		assertEquals(87, pc.GetDongJiPowerLeft());
		assertEquals(1, pc.KlGetPowerState());
		pc.KlPowerOff();
		// Power is switched back on before the work-state calls.
		assertEquals(0, pc.KlGetPowerState());
		pc.KlPowerOn();
		assertEquals(0, pc.KlSetWorkState(3));
		assertEquals(3, pc.KlGetWorkState());
		pc.KlLedOn();
		assertTrue(door.led);
		pc.KlLedOff();
		pc.KlSetMonitorMode(2);
		pc.KlControlDirection(PlayerCore.CORE_MD_DOWN);
		// The LED is off, monitor mode is 2, and one step down takes tilt from 0 to -1.
		assertEquals(Arrays.asList(false, 2, -1), Arrays.asList(door.led, door.monitorMode, door.tilt));
		assertEquals(0, pc.KlSyncTime(PlayerCoreLiveTest.t(2030, 1, 1, 0, 0, 0)));
		// Syncing to 2030 moves the camera's clock more than 100 days ahead of now.
		assertTrue(door.clockOffset > 100L * 24 * 3600 * 1000);
		pc.Stop();
	}

	@Test
	public void p2pClientAndOldDeviceTree() throws Exception {
		ClientCore cc = ClientCore.getInstance();
		// For a reachable P2P server the start returns non-zero and the connection state is 2.
		assertNotEquals(0, cc.CLTStartClient("127.0.0.1", 8300));
		assertEquals(2, cc.QueryP2pServerConnState());
		// a P2P login now goes through the client
		PlayerCore pc = core(DOOR);
		pc.CameraGetDevChNum(1, DOOR, 0, "admin", "door1234", 0, 0);
		assertEquals(0, pc.CameraStartGetAlarmInfo()); // keeps the session
		// With the client running, the login is made through it.
		assertEquals("P2P", pc.GetConnectedType());
		pc.CameraStopGetAlarmInfo();
		assertNotEquals(0, cc.CLTStartClient("8.8.8.8", 8300)); // not reachable here: stays connecting
		assertEquals(1, cc.QueryP2pServerConnState());
		assertEquals(0, cc.SetDevP2pConnTimeout(5000));
		assertEquals(0, cc.CLTStopClient());
		// A second stop has nothing to stop and returns -1.
		assertEquals(-1, cc.CLTStopClient());
		assertEquals(0, cc.QueryP2pServerConnState());
		assertEquals(0, NewAllStreamParser.kedaOffset(YARD));
		// kedaOffset finds the yard and gives -1 for an unknown id; that lookup also appears in
		// the client log.
		assertEquals(-1, NewAllStreamParser.kedaOffset("nobody"));
		NewAllStreamParser.SetVendorClientFlag("tdks", "v");
		assertEquals("tdks", NewAllStreamParser.sDevVendorFlag);
		String log = cc.CLTLogData(4096);
		// The log holds the connect attempt, the timeout and the lookup, and the size argument
		// caps the returned text.
		assertTrue(log.contains("8.8.8.8:8300 connecting") && log.contains("timeout 5000") && log.contains("keda device nobody"));
		assertTrue(cc.CLTLogData(10).length() <= 10);

		File old = tmp.newFile("old.list");
		// There are four pipe-separated node lines: a folder, a door device under it, that
		// device's channel with stream type 1 in the last field, and a yard device by address.
		Files.write(old.toPath(), Arrays.asList("1|0|0|Home|0|0||||||0|0", "2|1|1|Door|2|1|UM12345678||0|admin|door1234|0|0",
				"3|2|2|Door 1|2|1|UM12345678||0|admin|door1234|0|1", "4|0|1|Yard|0|2||127.0.0.2|34567|admin||0|0"));
		PlayerClient client = new PlayerClient(old.getPath());
		List<TFileListNode> tree = cc.GetDevList(client, 0, new ArrayList<>());
		List<String> names = new ArrayList<>();
		for (TFileListNode n : tree) names.add(n.sNodeName + "/" + n.dwParentNodeId);
		assertEquals(Arrays.asList("Home/0", "Door/1", "Door 1/2", "Yard/0"), names);
		// The folder node has no connection info.
		assertNull(client.QueryDevNodeInfo(tree.get(0)));
		TDevNodeInfor i = client.QueryDevNodeInfo(tree.get(3));
		assertEquals(Arrays.asList("127.0.0.2", 34567), Arrays.asList(i.pAddress, i.devport));
		assertEquals(1, client.QueryDevNodeInfo(tree.get(2)).streamtype);
		assertEquals(0, client.DevListQuery(3));
	}
}
