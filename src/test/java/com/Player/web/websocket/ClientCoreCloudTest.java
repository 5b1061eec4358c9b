/*
 * Drives ClientCore end to end against a CloudServer started on a loopback address of its own,
 * with every answer caught by a Rec handler. call() starts a request with a fresh Rec, then pumps
 * the Robolectric main looper until the n-th message arrives. e() reads the "h.e" status code out
 * of whatever response object the message carries. setUp resets the static WebRequest and
 * ClientCore fields, which live on between tests in one JVM, before pointing a new core at the
 * server. Tests that need a session call login() first.
 */
package com.Player.web.websocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.Player.web.request.P2pConnectInfo;
import com.Player.web.response.*;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import camera.standin.Cameras;
import cloud.standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientCoreCloudTest {
	/**
	 * Device id answered by the Cameras door camera: cloudDeviceList expects a client log line for
	 * logging in to it and an online state for it, and alarmsSubscribeReportQueryDelete turns on
	 * its motion detection.
	 */
	static final String UMID = "UM12345678";
	static final java.util.Random RND = new java.util.Random();
	/**
	 * Set afresh by setUp to the chosen loopback address; saved server records and the WebSocket
	 * URL are compared with it.
	 */
	static String HOST;
	CloudServer server;
	ClientCore core;
	Application app;

	/**
	 * The Rec of the latest call(), so a test can look at earlier messages than the one call()
	 * returned, such as the cached first reply of getNodeList.
	 */
	static Rec last;

	/**
	 * Collects every message posted to it, in arrival order, for call() to poll.
	 */
	static class Rec extends Handler {
		final List<Message> got = new ArrayList<>();

		@Override
		public void handleMessage(Message m) {
			// Keeps a copy, because the looper recycles the dispatched message once handleMessage
			// returns, which would clear or reuse the fields of a kept reference.
			got.add(Message.obtain(m));
		}
	}

	/**
	 * A request that takes the handler it must answer, so each test passes its request as a lambda
	 * or method reference and call() supplies the Rec.
	 */
	interface Call {
		void run(Handler h);
	}

	/** Runs call and returns the n-th message its handler gets. */
	static Message call(int n, Call c) throws Exception {
		Rec r = last = new Rec();
		c.run(r);
		// Deadline of 15 seconds. idle() runs what the core posted to the paused main looper, and
		// the short sleep gives the core's background threads time to post.
		long end = System.currentTimeMillis() + 15000;
		while (r.got.size() < n && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// n counts from 1, so call(2, c) returns got.get(1) and fails with "no reply" when only
		// one message came.
		assertTrue("no reply", r.got.size() >= n);
		return r.got.get(n - 1);
	}

	static Message call(Call c) throws Exception {
		return call(1, c);
	}

	/**
	 * Serializes the response in m.obj to JSON and reads its h.e field, so it works for any
	 * response class with that header shape; the tests compare it with codes such as 200, 401, 402
	 * and 404.
	 */
	static int e(Message m) {
		return JSON.parseObject(JSON.toJSONString(m.obj)).getJSONObject("h").getIntValue("e");
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// a loopback address of its own per test: a server still closing, or a run beside this one, keeps its port 8888
		for (int i = 0; server == null; i++) {
			server = new CloudServer(HOST = "127.0.0." + (100 + RND.nextInt(150)), 0, CloudServer.WS_PORT);
			try {
				server.start();
			} catch (java.io.IOException e) {
				server = null;
				// After the sixth failed start (i from 0 to 5) the last IOException fails the
				// test.
				if (i == 5)
					throw e;
			}
		}
		// These statics would otherwise carry a session, a resolved address or a cached client
		// over from the previous test.
		WebRequest.USER_HTTPS = false;
		WebRequest.postClient = null;
		WebRequest.ipAddress = "";
		WebRequest.client_token = "";
		ClientCore.SESSION_ID = "";
		ClientCore.isWebSocket = ClientCore.isAppointServer = ClientCore.isSuportLocalAlarmPush = false;
		core = new ClientCore();
		// setupHost and CLTStartClient both take the server's address and HTTP port, so lookups
		// and the client reach this test's server only.
		core.setupHost(app, HOST, server.httpPort(), "cid", 0, "flag", "1.0", "");
		core.CLTStartClient(HOST, server.httpPort());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void login(String user) throws Exception {
		Message m = call(h -> core.registeredUser(user, "pw", user + "@x", "", "", "", 0, h));
		assertEquals(200, e(m));
		assertEquals(200, e(call(h -> core.loginServerAtUserId(app, user, "pw", h))));
		// Gives the device-list cache a file under the app's files directory, which getNodeList
		// uses once isDevListCache is on.
		core.cacheListPath = new File(app.getFilesDir(), "cache.data").getPath();
	}

	@Test
	public void serverLookupAndP2pClient() throws Exception {
		// A started client reports state 2. The first stop answers 0 and the second answers -1,
		// because the client is already stopped.
		assertEquals(2, core.QueryP2pServerConnState());
		assertEquals(0, core.CLTStopClient());
		assertEquals(-1, core.CLTStopClient());
		ClientCore.ustServerAddress = HOST;
		core.restartClientCore(app);
		// Polls up to about 10 seconds (1000 rounds of 10 ms) for the restarted client to reach
		// state 2 again.
		for (int i = 0; i < 1000 && core.QueryP2pServerConnState() != 2; i++)
			Thread.sleep(10);
		assertEquals(2, core.QueryP2pServerConnState());
		ClientCore.SESSION_ID = "s";
		core.setLocalList(true);
		// The assertions below show that releasing resets the connection state to 0, drops the
		// login, and turns the local-list mode off.
		core.RelaseClient();
		assertEquals(0, core.QueryP2pServerConnState());
		assertFalse(core.IsLogin());
		assertFalse(core.isLocalList());

		Message m = call(h -> core.getCurrentBestServer(app, h));
		assertEquals(200, m.what);
		assertEquals(server.httpPort(), ((ResponseServer) m.obj).b.http_port);
		// A successful lookup is stored under "loginInfo" with the host it came from.
		ResponseServer saved = SharedPrefsUtil.getLoginInfo(app, "loginInfo");
		assertEquals(HOST, saved.host);
		// today's record for the same host is reused (it carries the host, a fresh lookup does not)
		assertEquals(HOST, ((ResponseServer) call(h -> core.getCurrentBestServer(app, h)).obj).host);
		// Moves the record to another day of the month that is still valid: d % 28 + 1 gives 28→1,
		// 31→4 and 5→6, and never equals d. The stale record is then not reused, so the reply
		// below has no host.
		saved.day = saved.day % 28 + 1;
		SharedPrefsUtil.setLoginInfo(app, "loginInfo", saved);
		assertNull(((ResponseServer) call(h -> core.getCurrentBestServer(app, h)).obj).host);
		// The lookup rewrites the record, keeping the month but not the shifted day.
		assertEquals(saved.month, SharedPrefsUtil.getLoginInfo(app, "loginInfo").month);
		assertNotEquals(saved.day, SharedPrefsUtil.getLoginInfo(app, "loginInfo").day);
		assertEquals(HOST, core.getCurrentServer()[0]);
		assertEquals(1, ((ResponseServerList) call(core::getServerList).obj).b.srvs.size());

		ClientCore.isAppointServer = true;
		// In appointed-server mode the lookup answers with a response whose body b is null.
		m = call(h -> core.getCurrentBestServer(app, h));
		assertNull(((ResponseServer) m.obj).b);
		ClientCore.isAppointServer = false;

		// cloud gone: the saved record, then nothing
		server.stop();
		// Cleared again as in setUp, before the requests that go to the stopped server.
		WebRequest.postClient = null;
		// A stored record lets authUstServer answer with its ust_ip even with no cloud. Once the
		// record is cleared, the same call answers with what -101.
		assertTrue(core.setCurrentBestServer(app, "127.0.0.9", 9));
		m = call(h -> core.authUstServer(app, "", h));
		assertEquals("127.0.0.9", ((ResponseServer) m.obj).b.ust_ip);
		SharedPrefsUtil.clearLoginInfo(app);
		assertEquals(-101, call(h -> core.authUstServer(app, "", h)).what);
	}

	@Test
	public void accountRegisterLoginPasswordsInfoLogout() throws Exception {
		// An empty user name or an empty e-mail is refused before any request, with what 0 and no
		// h.e to read.
		assertEquals(0, call(h -> core.registeredUser("", "pw", "a@x", "", "", "", 0, h)).what);
		assertEquals(0, call(h -> core.registeredUser("u", "pw", "", "", "", "", 0, h)).what);
		login("ann");
		assertTrue(core.IsLogin());
		// A wrong password answers 402 and leaves the core logged out.
		assertEquals(402, e(call(h -> core.loginServerAtUserId(app, "ann", "bad", h))));
		assertFalse(core.IsLogin());
		assertEquals(200, e(call(h -> core.loginServerAtUserId(app, "ann", "pw", h))));
		assertEquals(200, e(call(h -> core.modifyUserPassword("pw", "pw2", h))));
		// The form that names the user checks the old password; "pw" was replaced by "pw2" just
		// above, so it answers 402.
		assertEquals(402, e(call(h -> core.modifyUserPassword("ann", "pw", "pw3", h))));
		assertEquals(200, e(call(h -> core.modifyUserPassword("ann", "pw2", "pw3", h))));
		ResponseQueryUserInfo info = (ResponseQueryUserInfo) call(h -> core.queryUserInfo(app, "ann", h)).obj;
		assertEquals("ann@x", info.b.email);
		assertEquals(200, e(call(h -> core.resetUserPassword("ann", 0, h))));
		// Resetting the password of an unknown user answers 404. For a known user the new password
		// lands in server.mailbox, which is used for the last login.
		assertEquals(404, e(call(h -> core.resetUserPassword("bob", 0, h))));
		assertEquals(200, e(call(h -> core.logoutServer(0, h))));
		assertFalse(core.IsLogin());
		// After logout, a session request answers 401.
		assertEquals(401, e(call(h -> core.getNodeList(false, 0, 0, 0, h))));
		String mailed = server.mailbox.get("ann");
		assertEquals(200, e(call(h -> core.loginServerAtUserId(app, "ann", mailed, h))));
	}

	List<DevItemInfo> nodes(Message m) {
		return ((ResponseDevList) m.obj).b.nodes;
	}

	@Test
	public void cloudDeviceList() throws Exception {
		login("dev");
		// One add of "cam" comes back as three nodes: the device plus channel nodes "cam 1" and
		// "cam 2".
		assertEquals(200, e(call(h -> core.addNodeInfo("cam", 0, 1, 2, 0, UMID, "", 0, "admin", "door1234", 2, 0, 0, h))));
		List<DevItemInfo> list = nodes(call(h -> core.getNodeList(false, 0, 0, 0, h)));
		assertEquals(Arrays.asList("cam", "cam 1", "cam 2"), names(list));
		core.preConnectDev(list, 4);
		// Waits up to about 10 seconds for the client log to show the pre-connect login to the
		// door camera.
		for (int i = 0; i < 1000 && !core.CLTLogData(100000).contains("login " + UMID + " ok"); i++)
			Thread.sleep(10);
		assertTrue(core.CLTLogData(100000).contains("login " + UMID + " ok"));
		String id = String.valueOf(list.get(0).node_id);
		assertEquals(200, e(call(h -> core.modifyNodeInfo(id, "door", 0, 1, 2, UMID, "", 0, "admin", "x", 2, 0, h))));
		// Renaming the device renames the parent node, and raising its count to 3 adds "door 3".
		assertEquals(200, e(call(h -> core.modifyDevNum(id, UMID, 3, h))));
		assertEquals(404, e(call(h -> core.deleteNodeInfo("999", 0, 1, h))));
		core.isDevListCache = true;
		// With the cache on, getNodeList answers twice, first from the cache and then from the
		// server, so the test waits for the second message.
		list = nodes(call(2, h -> core.getNodeList(false, 0, 0, 0, h)));
		assertEquals(Arrays.asList("door", "cam 1", "cam 2", "door 3"), names(list));
		assertEquals("x", list.get(1).dev_passaword);
		// the cache answers first with the list the server sent last
		call(2, h -> core.getNodeList(false, 0, 0, 0, h));
		assertTrue(((ResponseDevList) last.got.get(0).obj).isDevListCache);
		assertEquals(names(list), names(nodes(last.got.get(0))));

		// the door camera of the camera stand-in is online; UM2 is no camera
		ResponseDevState st = (ResponseDevState) call(h -> core.getDevState(Arrays.asList(UMID, "UM2"), h)).obj;
		assertEquals(1, st.b.devs.get(0).state);
		assertEquals(0, st.b.devs.get(1).state);
		// The "@0" suffix names channel 0 of the device, whose arm_state is 0.
		st = (ResponseDevState) call(h -> core.getDevState(1, Arrays.asList(UMID + "@0"), h)).obj;
		assertEquals(0, st.b.devs.get(0).arm_state);
		assertEquals(200, e(call(h -> core.deleteNodeInfo(id, 0, 1, h))));
		// Deleting the parent node removes its channel nodes too, leaving an empty list.
		assertTrue(nodes(call(2, h -> core.getNodeList(false, 0, 0, 0, h))).isEmpty());
	}

	static List<String> names(List<DevItemInfo> l) {
		List<String> out = new ArrayList<>();
		for (DevItemInfo d : l)
			out.add(d.node_name);
		return out;
	}

	@Test
	public void localListFile() throws Exception {
		// In local-list mode, nodes live in the file at localFilePath. Requests answer with their
		// code in what, not in h.e.
		core.setLocalList(true);
		core.localFilePath = new File(app.getFilesDir(), "local.data").getPath();
		assertEquals(200, call(h -> core.addNodeInfo("cam", 0, 1, 2, 0, "UM1", "", 5801, "admin", "", 2, 0, 0, h)).what);
		List<DevItemInfo> list = core.readLocalNodeList(core.localFilePath).b.nodes;
		assertEquals(Arrays.asList("cam", "cam 1", "cam 2"), names(list));
		assertEquals("UM1", list.get(2).umid);
		String id = String.valueOf(list.get(0).node_id);
		call(h -> core.modifyNodeInfo(id, "door", 0, 1, 2, "UM2", "", 0, "admin", "", 2, 0, h));
		assertEquals(200, call(h -> core.modifyDevNum(id, "UM2", 4, h)).what);
		// An id not in the file, such as "1", answers -103 instead of 200.
		assertEquals(-103, call(h -> core.modifyDevNum("1", "UM2", 4, h)).what);
		list = nodes(call(h -> core.getNodeList(0, 0, 0, h)));
		assertEquals(Arrays.asList("door", "cam 1", "cam 2", "door 3", "door 4"), names(list));
		assertEquals("UM2", list.get(1).umid);
		// Channel nodes keep the port 5801 given when the device was added, inside their
		// conn_params.
		assertEquals(5801, com.Player.web.request.ConnectInfo.changetoConnectInfo(list.get(1).conn_params).DevPort);
		assertTrue(core.setPlayHistory(String.valueOf(list.get(2).node_id)));
		// setPlayHistory writes the isSelectToPlay mark into the file itself.
		assertTrue(core.readLocalNodeList(core.localFilePath).b.nodes.get(2).isSelectToPlay);
		call(h -> core.modifyDevNum(id, "UM2", 1, h));
		// Shrinking the count to 1 leaves the parent plus one channel node: 2 nodes.
		assertEquals(2, core.readLocalNodeList(core.localFilePath).b.nodes.size());
		assertEquals(200, call(h -> core.deleteNodeInfo(id, 0, 1, h)).what);
		assertTrue(core.readLocalNodeList(core.localFilePath).b.nodes.isEmpty());
		// a channel node's id is made with its channel number
		call(h -> core.addNodeInfo("ch", 0, 2, 2, 0, "UM9", "", 0, "admin", "", 4, 2, 0, h));
		DevItemInfo ch = core.readLocalNodeList(core.localFilePath).b.nodes.get(0);
		assertEquals(core.encryptDevId(String.valueOf(ch.node_id), "UM9", 2), ch.dev_id);
	}

	/**
	 * Makes the server receive an alarm from device umid on channel ch with the given type, as a
	 * camera would send it.
	 */
	void report(String umid, int ch, int type) {
		server.deviceReport(umid, ch, type, "");
	}

	@Test
	public void alarmsSubscribeReportQueryDelete() throws Exception {
		login("al");
		// UM1 is subscribed to alarm types 1 and 2 only. Of the four reports, the type-5 one and
		// the one from unsubscribed UM9 are not stored, leaving 2 alarms.
		assertEquals(200, e(call(h -> core.alarmSettings(1, "", new int[] { 1, 2 }, h, "UM1"))));
		report("UM1", 0, 1);
		report("UM1", 1, 2);
		report("UM1", 0, 5);
		report("UM9", 0, 1);
		ResponseQueryAlarm q = (ResponseQueryAlarm) call(core::queryAlarmList).obj;
		assertEquals(2, q.b.alarms.size());
		assertEquals(1, ((ResponseQueryAlarm) call(h -> core.queryAlarmList("2", h)).obj).b.total);
		// Filtering on "UM1@0" returns the channel-0 alarm, which is the type-1 one.
		q = (ResponseQueryAlarm) call(h -> core.queryAlarm(0, 10, "UM1@0", null, null, null, null, h)).obj;
		assertEquals(1, q.b.alarms.get(0).alarm_type);
		ResponseQueryAlarmSettings s = (ResponseQueryAlarmSettings) call(h -> core.queryAlarmSettings("UM1", h)).obj;
		assertArrayEquals(new int[] { 1, 2 }, s.b.devs.get(0).alarm_events);
		// notices off: a new alarm is not kept
		assertEquals(200, e(call(h -> core.alarmSettingsEx(3, "", new int[] { 1 }, 1, h, "UM1"))));
		report("UM1", 0, 1);
		s = (ResponseQueryAlarmSettings) call(h -> core.queryAlarmSettings(new String[] { "UM1" }, h)).obj;
		assertEquals(1, s.b.devs.get(0).disable_notify);
		// The report sent with notices off left the total at 2.
		assertEquals(2, ((ResponseQueryAlarm) call(core::queryAlarmList).obj).b.total);
		String id = q.b.alarms.get(0).alarm_id;
		// Deleting by alarm id removes one alarm; deleting by device removes the rest.
		call(h -> core.deleteAlarm(new String[] { id }, h));
		assertEquals(1, ((ResponseQueryAlarm) call(core::queryAlarmList).obj).b.total);
		call(h -> core.deleteAlarm("UM1", h));
		assertEquals(0, ((ResponseQueryAlarm) call(core::queryAlarmList).obj).b.total);
		// Subscribing with an empty type list still stores the two type-7 reports below. Deleting
		// with the channel filter {3} removes only the channel-3 one, leaving 1.
		assertEquals(200, e(call(h -> core.alarmSettings(1, "", new int[0], h, new P2pConnectInfo[0], "UM1"))));
		report("UM1", 3, 7);
		report("UM1", 2, 7);
		call(h -> core.deleteAllAlarm("UM1", null, null, new int[] { 3 }, null, null, h));
		assertEquals(1, ((ResponseQueryAlarm) call(core::queryAlarmList).obj).b.total);
		call(core::deleteAllAlarm);
		assertEquals(0, ((ResponseQueryAlarm) call(core::queryAlarmList).obj).b.total);
		// subscribing another device leaves UM3 channel 2 as its own request set it
		P2pConnectInfo um3 = new P2pConnectInfo();
		um3.umid = "UM3";
		um3.channel = 2;
		assertEquals(200, e(call(h -> core.alarmSettings(1, "", new int[] { 7, 8 }, h, new P2pConnectInfo[] { um3 }))));
		assertEquals(200, e(call(h -> core.alarmSettings(1, "", new int[] { 1 }, h, UMID))));
		s = (ResponseQueryAlarmSettings) call(h -> core.queryAlarmSettings("UM3", h)).obj;
		assertArrayEquals(new int[] { 7, 8 }, s.b.devs.get(0).alarm_events);
		// the door camera, subscribed, reports its motion alarms once detection is on
		Cameras.reload();
		// Turns on motion detection on channel 0. The loop re-queries every 100 ms for up to 5
		// seconds until the camera's alarm reaches the server.
		Cameras.byId(UMID).setConfig("motion.0", "{\"iChNo\":0,\"iEnable\":1}");
		long end = System.currentTimeMillis() + 5000;
		do {
			Thread.sleep(100);
			q = (ResponseQueryAlarm) call(h -> core.queryAlarm(0, 10, UMID, null, null, null, null, h)).obj;
		} while (q.b.total == 0 && System.currentTimeMillis() < end);
		assertTrue("no motion alarm", q.b.total > 0);
		assertEquals("Motion", q.b.alarms.get(0).alarm_info);
		assertEquals(1, q.b.alarms.get(0).alarm_type);
		// Reloaded again so later tests start from the camera's unchanged settings.
		Cameras.reload();
		core.setLocalList(true);
		// Local-list mode refuses alarm deletion, with CLIENT_UNSUPPORT_LOCAL_PUSH in what.
		assertEquals(ClientCore.CLIENT_UNSUPPORT_LOCAL_PUSH, call(h -> core.deleteAllAlarm(h)).what);
	}

	@Test
	public void pushSettings() throws Exception {
		login("pu");
		// The token set here goes out as client_token with setUserPush. The server keys each
		// stored setting as "user|umid|channel".
		core.setPushToken("tok");
		assertEquals(200, e(call(h -> core.setUserPush(1, 2, "UM1", 0, 1, "pu", h))));
		// The longer form, which also takes a phone type and a number, stores enable_push 0 for
		// channel 1 here.
		assertEquals(200, e(call(h -> core.setUserPush(0, 2, "UM1", 1, 1, "phone", "7", "pu", h))));
		JSONObject p = server.pushSettings.get("pu|UM1|0");
		assertEquals("tok", p.getString("client_token"));
		assertEquals(0, server.pushSettings.get("pu|UM1|1").getIntValue("enable_push"));
		assertEquals("tok", WebRequest.client_token);
		// Without a login, the setting is keyed by the token and keeps the user name and platform
		// flag.
		assertEquals(200, e(call(h -> core.setUserPushWithNoLogin(1, "harry", "tok2", "fcm", h))));
		assertEquals("fcm", server.mobilePush.get("tok2").getString("platform_flag"));
		assertEquals("harry", server.mobilePush.get("tok2").getString("user_name"));
		core.setLocalList(true);
		// Here the local-list refusal comes back in h.e, unlike deleteAllAlarm, which puts it in
		// what.
		assertEquals(ClientCore.CLIENT_UNSUPPORT_LOCAL_PUSH, e(call(h -> core.setUserPush(1, 2, "UM1", 0, 1, "pu", h))));
	}

	@Test
	public void contentFromServerData() throws Exception {
		// Replaces the server's content. Each getter below reads one section: banners, infomation,
		// baby_info, cookbook, or the empty courses.
		server.loadData(JSON.parseObject("{\"banners\":[{\"title\":\"b1\"}],\"infomation\":[{\"title\":\"i1\"},{\"title\":\"i2\"}],"
				+ "\"baby_info\":[{\"title\":\"baby\"}],\"cookbook\":[{\"title\":\"soup\"}],\"courses\":[]}"));
		assertEquals("b1", ((ResponseBanner) call(core::getBanners).obj).b.banners.get(0).title);
		assertEquals(2, ((ResponseContent) call(core::queryInfomation).obj).b.items.size());
		assertEquals("baby", ((ResponseContent) call(core::getBabyInfo).obj).b.items.get(0).title);
		assertEquals("soup", ((ResponseContent) call(core::getCookbook).obj).b.items.get(0).title);
		assertTrue(((ResponseContent) call(core::getCoursesInfo).obj).b.items.isEmpty());
	}

	@Test
	public void webSocketRequests() throws Exception {
		login("ws");
		// With WebSocket on and no stored address, the first request looks the address up. It
		// stores the ws URL, with port 8888 and path umeye_ws_api, in WebRequest.ipAddress.
		ClientCore.isWebSocket = true;
		WebRequest.ipAddress = "";
		assertEquals(200, e(call(h -> core.addNodeInfo("cam", 0, 1, 2, 0, "UM1", "", 0, "admin", "", 1, 0, 0, h))));
		assertEquals("ws://" + HOST + ":8888/umeye_ws_api", WebRequest.ipAddress);
		assertEquals(HOST, core.getCurrentServer()[1]);
		assertEquals(2, nodes(call(h -> core.getNodeList(false, 0, 0, 0, h))).size());
		assertEquals(404, e(call(h -> core.modifyDevNum("999", "UM1", 2, h))));
		ClientCore.SESSION_ID = "gone";
		// An unknown session id answers 401 over the socket as well.
		assertEquals(401, e(call(h -> core.getNodeList(false, 0, 0, 0, h))));
		// a lookup socket that cannot open is reported as a failure
		WebRequest.ipAddress = "ws://" + HOST + ":1/umeye_ws_api";
		WebRequest r = new WebRequest(core);
		// The handler is driven by hand with message 1. With the socket address on port 1, it
		// reports SERVER_CONNECT_FAILED as what.
		assertEquals(WebRequest.SERVER_CONNECT_FAILED, call(h -> r.new GetAddressHandler(100, null, h).sendEmptyMessage(1)).what);
		// with HTTPS on, a password change never goes out over plain ws: the plain stand-in can't be reached
		WebRequest.USER_HTTPS = true;
		WebRequest.ipAddress = "";
		int timeOut = ClientCore.TIME_OUT;
		// A shorter timeout keeps the failed attempt quick. The finally block restores the old
		// value so later tests keep it.
		ClientCore.TIME_OUT = 2000;
		try {
			assertEquals(WebRequest.SERVER_CONNECT_FAILED, call(h -> core.modifyUserPassword("pw", "pw2", h)).what);
		} finally {
			ClientCore.TIME_OUT = timeOut;
		}
	}
}
