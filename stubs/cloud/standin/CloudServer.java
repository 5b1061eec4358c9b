// Stand-in for the SDK's cloud service (server lookup, accounts, device tree, device state, alarm subscriptions,
// alarms, push settings and content), which can't be had: a small server on loopback keeping everything in memory.
// HTTP (JDK HttpServer): POST {"h":{..},"b":{..}} to /api (the same texts TextRequest builds). WebSocket
// (Java-WebSocket): the same messages on ws://host:8888/umeye_ws_api, the address WebRequest.getAddress builds.
// Its server lookup answers with its own address. The cameras of the camera stand-in (camera.standin.Cameras) are
// its online devices; while it runs they report the alarms they raise to it, in-process.
package cloud.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import camera.standin.Cameras;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public class CloudServer {
	public static final int WS_PORT = 8888;
	public static final String WS_PATH = "/umeye_ws_api";
	/** result codes: success, bad request, no/unknown session, wrong password, unknown user/node, user exists */
	public static final int OK = 200, BAD = 400, NO_SESSION = 401, WRONG_PASSWORD = 402, NOT_FOUND = 404,
			EXISTS = 409;

	final String host;
	int httpPort, wsPort;
	HttpServer http;
	WebSocketServer ws;
	Timer cameras;
	final BiConsumer<Cameras.Camera, Cameras.Alarm> alarmReport = (c, a) -> deviceReport(c.id, a.channel, a.type, a.name);

	final Map<String, JSONObject> users = new LinkedHashMap<>();
	final Map<String, String> sessions = new HashMap<>();
	/** node tree of each owner (user name, or "local:" + push token) */
	final Map<String, List<JSONObject>> trees = new HashMap<>();
	int nextNodeId = 1, nextAlarm = 1;
	final List<JSONObject> subs = new ArrayList<>();
	final List<JSONObject> alarms = new ArrayList<>();
	/** setUserPush settings by owner|dev|channel, phone push settings by token */
	public final Map<String, JSONObject> pushSettings = new LinkedHashMap<>();
	public final Map<String, JSONObject> mobilePush = new LinkedHashMap<>();
	/** passwords mailed by a reset, by user */
	public final Map<String, String> mailbox = new HashMap<>();
	final Map<Integer, JSONArray> content = new HashMap<>();
	final JSONArray servers = new JSONArray();

	/** httpPort 0 picks a free port; wsPort is where WebSocket clients look (WS_PORT for WebRequest). */
	public CloudServer(String host, int httpPort, int wsPort) {
		this.host = host;
		this.httpPort = httpPort;
		this.wsPort = wsPort;
	}

	public int httpPort() {
		return httpPort;
	}

	public synchronized void start() throws IOException, InterruptedException {
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.createContext("/api", ex -> reply(ex, handle(body(ex))));
		http.start();
		httpPort = http.getAddress().getPort();
		if (servers.isEmpty())
			servers.add(server("standin", host, httpPort));
		if (wsPort > 0) {
			final CountDownLatch started = new CountDownLatch(1);
			final Exception[] failed = new Exception[1];
			ws = new WebSocketServer(new InetSocketAddress(host, wsPort)) {
				public void onOpen(WebSocket conn, ClientHandshake hs) {
					if (!hs.getResourceDescriptor().startsWith(WS_PATH))
						conn.close(1008, "unknown path");
				}

				public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				}

				public void onMessage(WebSocket conn, String message) {
					conn.send(handle(message));
				}

				public void onError(WebSocket conn, Exception ex) {
					if (conn == null) {
						failed[0] = ex;
						started.countDown();
					}
				}

				public void onStart() {
					started.countDown();
				}
			};
			ws.setReuseAddr(true);
			ws.start();
			if (!started.await(10, TimeUnit.SECONDS) || failed[0] != null) {
				stop();
				throw new IOException("WebSocket not started on " + host + ":" + wsPort, failed[0]);
			}
		}
		Cameras.cloud = alarmReport;
		cameras = new Timer("camera alarms", true);
		cameras.schedule(new TimerTask() {
			public void run() {
				for (Cameras.Camera c : Cameras.all())
					c.detect();
			}
		}, 0, 200);
	}

	public void stop() {
		if (cameras != null)
			cameras.cancel();
		cameras = null;
		if (Cameras.cloud == alarmReport)
			Cameras.cloud = null;
		if (http != null)
			http.stop(0);
		http = null;
		try {
			if (ws != null)
				ws.stop(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ws = null;
	}

	static String body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange ex, String text) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static JSONObject server(String name, String ip, int port) {
		JSONObject s = new JSONObject(true);
		s.put("name", name);
		s.put("ip", ip);
		s.put("port", port);
		return s;
	}

	/** Content the server hands out: keys banners, infomation, baby_info, cookbook, courses, servers. */
	public synchronized void loadData(JSONObject data) {
		String[] keys = { "banners", "infomation", "baby_info", "cookbook", "courses" };
		int[] fns = { 312, 401, 402, 403, 404 };
		for (int i = 0; i < keys.length; i++)
			if (data.containsKey(keys[i]))
				content.put(fns[i], data.getJSONArray(keys[i]));
		if (data.containsKey("servers")) {
			servers.clear();
			servers.addAll(data.getJSONArray("servers"));
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static JSONObject result(int e, String session, JSONObject b) {
		JSONObject h = new JSONObject(true);
		h.put("e", e);
		if (session != null)
			h.put("s", session);
		JSONObject o = new JSONObject(true);
		o.put("h", h);
		if (b != null && !b.isEmpty())
			o.put("b", b);
		return o;
	}

	static JSONObject err(int e) {
		return result(e, null, null);
	}

	static JSONObject body(String k, Object v) {
		JSONObject b = new JSONObject(true);
		b.put(k, v);
		return b;
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	/** Answers one request text. */
	public synchronized String handle(String text) {
		JSONObject req;
		try {
			req = JSON.parseObject(text);
		} catch (RuntimeException e) {
			return err(BAD).toJSONString();
		}
		JSONObject h = req == null ? null : req.getJSONObject("h");
		if (h == null)
			return err(BAD).toJSONString();
		JSONObject b = req.getJSONObject("b");
		if (b == null)
			b = new JSONObject();
		String user = sessions.get(h.getString("s"));
		String owner = user != null ? user
				: h.getIntValue("l") == 1 && !empty(h.getString("k")) ? "local:" + h.getString("k") : null;
		return answer(h.getIntValue("a"), b, h, user, owner).toJSONString();
	}

	JSONObject answer(int fn, JSONObject b, JSONObject h, String user, String owner) {
		switch (fn) {
		case 100: {
			JSONObject s = new JSONObject(true);
			s.put("ust_ip", host);
			s.put("ust_port", httpPort);
			s.put("auth_ip", host);
			s.put("auth_port", httpPort);
			s.put("http_port", httpPort);
			return result(OK, null, s);
		}
		case 101:
			return result(OK, null, body("srvs", servers));
		case 201:
			return register(b);
		case 202: {
			JSONObject u = users.get(b.getString("user_name"));
			if (u == null)
				return err(NOT_FOUND);
			if (!u.getString("password").equals(b.getString("password")))
				return err(WRONG_PASSWORD);
			return result(OK, newSession(u.getString("user_name")), null);
		}
		case 203:
			if (user == null)
				return err(NO_SESSION);
			sessions.remove(h.getString("s"));
			if (b.getIntValue("disable_alarm") == 1)
				for (JSONObject s : subs)
					if (user.equals(s.getString("owner")))
						s.put("disable_notify", 1);
			return err(OK);
		case 208: {
			if (user == null)
				return err(NO_SESSION);
			JSONObject u = users.get(empty(b.getString("user_name")) ? user : b.getString("user_name"));
			if (u == null || !user.equals(u.getString("user_name")))
				return err(NOT_FOUND);
			JSONObject info = (JSONObject) u.clone();
			info.remove("password");
			return result(OK, null, info);
		}
		case 210: {
			JSONObject u = users.get(user != null ? user : b.getString("user_name"));
			if (u == null)
				return err(user == null && empty(b.getString("user_name")) ? NO_SESSION : NOT_FOUND);
			if (!u.getString("password").equals(b.getString("old_passwd")))
				return err(WRONG_PASSWORD);
			if (empty(b.getString("new_passwd")))
				return err(BAD);
			u.put("password", b.getString("new_passwd"));
			return err(OK);
		}
		case 211: {
			JSONObject u = users.get(b.getString("user_name"));
			if (u == null)
				return err(NOT_FOUND);
			String pwd = UUID.randomUUID().toString().substring(0, 8);
			u.put("password", pwd);
			mailbox.put(u.getString("user_name"), pwd);
			return err(OK);
		}
		case 235:
		case 237:
			return devState(b, owner);
		case 312:
			return result(OK, null, body("banners", content.getOrDefault(312, new JSONArray())));
		case 401:
		case 402:
		case 403:
		case 404:
			return result(OK, null, body("items", content.getOrDefault(fn, new JSONArray())));
		case 280: {
			String token = b.getString("client_token");
			if (empty(token))
				return err(BAD);
			JSONObject p = new JSONObject(true);
			p.put("enable_push", b.getIntValue("enable_push"));
			p.put("platform_flag", b.getString("platform_flag"));
			p.put("user_name", b.getString("user_name"));
			p.put("client_id", h.getString("c"));
			mobilePush.put(token, p);
			return err(OK);
		}
		}
		if (owner == null)
			return err(NO_SESSION);
		switch (fn) {
		case 231:
			return nodeList(tree(owner), b);
		case 232:
			return addNode(tree(owner), b);
		case 233: {
			List<JSONObject> t = tree(owner);
			JSONObject n = node(t, b.getIntValue("node_id"));
			if (n == null)
				return err(NOT_FOUND);
			t.removeAll(descendants(t, n.getIntValue("node_id"), true));
			return err(OK);
		}
		case 234:
			return modifyNode(tree(owner), b);
		case 238:
			return modifyDevNum(tree(owner), b);
		case 261:
			return queryAlarm(owner, b);
		case 262:
			alarms.removeIf(a -> owner.equals(a.getString("owner")) && alarmMatches(a, b));
			return err(OK);
		case 271:
			return alarmSettings(owner, b.getJSONArray("dev_ids"));
		case 272:
			return subscribe(owner, b);
		case 279: {
			JSONObject p = (JSONObject) b.clone();
			p.put("client_token", h.getString("k"));
			pushSettings.put(owner + "|" + b.getString("dev_id") + "|" + b.getIntValue("channel_id"), p);
			return err(OK);
		}
		}
		return err(BAD);
	}

	String newSession(String user) {
		String s = UUID.randomUUID().toString().replace("-", "");
		sessions.put(s, user);
		return s;
	}

	JSONObject register(JSONObject b) {
		String name = b.getString("user_name");
		if (empty(name) || empty(b.getString("password")) || empty(b.getString("email")))
			return err(BAD);
		if (users.containsKey(name))
			return err(EXISTS);
		JSONObject u = new JSONObject(true);
		u.put("user_name", name);
		u.put("password", b.getString("password"));
		u.put("email", b.getString("email"));
		u.put("mobile", b.getString("mobile"));
		u.put("mobile_area", b.getString("mobile_area"));
		u.put("reg_time", now());
		users.put(name, u);
		return result(OK, newSession(name), null);
	}

	List<JSONObject> tree(String owner) {
		return trees.computeIfAbsent(owner, k -> new ArrayList<>());
	}

	static JSONObject node(List<JSONObject> t, int id) {
		for (JSONObject n : t)
			if (n.getIntValue("node_id") == id)
				return n;
		return null;
	}

	/** Nodes under id in list order, with the node itself when self is set. */
	static List<JSONObject> descendants(List<JSONObject> t, int id, boolean self) {
		Set<Integer> ids = new HashSet<>();
		ids.add(id);
		List<JSONObject> out = new ArrayList<>();
		boolean grown = true;
		while (grown) {
			grown = false;
			for (JSONObject n : t)
				if (!out.contains(n) && ids.contains(n.getIntValue("parent_node_id"))) {
					out.add(n);
					grown |= ids.add(n.getIntValue("node_id"));
				}
		}
		List<JSONObject> ordered = new ArrayList<>();
		for (JSONObject n : t)
			if (out.contains(n) || (self && n.getIntValue("node_id") == id))
				ordered.add(n);
		return ordered;
	}

	JSONObject nodeList(List<JSONObject> t, JSONObject b) {
		int parent = b.getIntValue("parent_node_id");
		if (parent != 0 && node(t, parent) == null)
			return err(NOT_FOUND);
		List<JSONObject> all = descendants(t, parent, false);
		int size = b.getIntValue("page_size"), from = size > 0 ? b.getIntValue("page_index") * size : 0;
		JSONArray nodes = new JSONArray();
		for (int i = from; i < all.size() && (size <= 0 || i < from + size); i++)
			nodes.add(all.get(i));
		JSONObject body = body("total", all.size());
		body.put("nodes", nodes);
		return result(OK, null, body);
	}

	static JSONObject conn(int mode, String umid, String addr, int port, int vendor, String user, String pwd,
			int chNum, int chNo, int stream) {
		JSONObject c = new JSONObject(true);
		c.put("ConnMode", mode);
		c.put("DevId", umid == null ? "" : umid);
		c.put("DevIp", addr == null ? "" : addr);
		c.put("DevPort", port);
		c.put("DevVendorId", vendor);
		c.put("DevUserName", user == null ? "" : user);
		c.put("DevUserPwd", pwd == null ? "" : pwd);
		c.put("DevChNum", chNum);
		c.put("DevChNo", chNo);
		c.put("DevStreamNo", stream);
		return c;
	}

	JSONObject newNode(String name, int parent, int type, JSONObject c, String custom) {
		JSONObject n = new JSONObject(true);
		n.put("node_id", nextNodeId++);
		n.put("parent_node_id", parent);
		n.put("node_name", name);
		n.put("node_type", type);
		n.put("custom_param", custom);
		setConn(n, c);
		return n;
	}

	static void setConn(JSONObject n, JSONObject c) {
		String umid = c.getString("DevId"), addr = c.getString("DevIp");
		String id = !empty(umid) ? umid : addr + ":" + c.getIntValue("DevPort");
		n.put("conn_mode", c.getIntValue("ConnMode"));
		n.put("vendor_id", c.getIntValue("DevVendorId"));
		n.put("umid", umid);
		n.put("ip", addr);
		n.put("dev_id", n.getIntValue("node_type") == 2 ? id + "@" + c.getIntValue("DevChNo") : id);
		n.put("dev_user", c.getString("DevUserName"));
		n.put("dev_passaword", c.getString("DevUserPwd"));
		n.put("dev_ch_num", c.getIntValue("DevChNum"));
		n.put("dev_ch_no", c.getIntValue("DevChNo"));
		n.put("conn_params", c.toJSONString());
	}

	JSONObject addNode(List<JSONObject> t, JSONObject b) {
		int parent = b.getIntValue("parent_node_id"), type = b.getIntValue("node_type");
		if (parent != 0 && node(t, parent) == null)
			return err(NOT_FOUND);
		if (empty(b.getString("node_name")))
			return err(BAD);
		JSONObject c = conn(b.getIntValue("conn_mode"), b.getString("dev_umid"), b.getString("dev_addr"),
				b.getIntValue("dev_port"), b.getIntValue("vendor_id"), b.getString("dev_user"),
				b.getString("dev_passwd"), b.getIntValue("dev_ch_num"), b.getIntValue("dev_ch_no"),
				b.getIntValue("dev_stream_no"));
		JSONObject n = newNode(b.getString("node_name"), parent, type, c, b.getString("custom_param"));
		t.add(n);
		if (type == 1)
			addChannels(t, n, 0, c.getIntValue("DevChNum"));
		return result(OK, null, body("node_id", n.getIntValue("node_id")));
	}

	void addChannels(List<JSONObject> t, JSONObject dev, int from, int to) {
		JSONObject dc = JSON.parseObject(dev.getString("conn_params"));
		int at = t.indexOf(dev) + 1 + descendants(t, dev.getIntValue("node_id"), false).size();
		for (int i = from; i < to; i++) {
			JSONObject c = (JSONObject) dc.clone();
			c.put("DevChNo", i);
			t.add(at++, newNode(dev.getString("node_name") + " " + (i + 1), dev.getIntValue("node_id"), 2, c,
					dev.getString("custom_param")));
		}
	}

	JSONObject modifyNode(List<JSONObject> t, JSONObject b) {
		JSONObject n = node(t, b.getIntValue("node_id"));
		if (n == null)
			return err(NOT_FOUND);
		if (!empty(b.getString("node_name")))
			n.put("node_name", b.getString("node_name"));
		n.put("custom_param", b.getString("custom_param"));
		List<JSONObject> changed = descendants(t, n.getIntValue("node_id"), true);
		for (JSONObject m : changed) {
			JSONObject old = JSON.parseObject(m.getString("conn_params"));
			JSONObject c = conn(b.getIntValue("conn_mode"), b.getString("dev_umid"), b.getString("dev_addr"),
					old.getIntValue("DevPort"), b.getIntValue("vendor_id"), b.getString("dev_user"),
					b.getString("dev_passwd"), m == n ? b.getIntValue("dev_ch_num") : old.getIntValue("DevChNum"),
					old.getIntValue("DevChNo"), b.getIntValue("dev_stream_no"));
			setConn(m, c);
			if (m != n)
				m.put("custom_param", b.getString("custom_param"));
		}
		return err(OK);
	}

	JSONObject modifyDevNum(List<JSONObject> t, JSONObject b) {
		JSONObject n = node(t, b.getIntValue("node_id"));
		if (n == null)
			return err(NOT_FOUND);
		int num = b.getIntValue("dev_ch_num"), id = n.getIntValue("node_id");
		if (n.getIntValue("node_type") != 1 || num < 0)
			return err(BAD);
		int old = n.getIntValue("dev_ch_num");
		t.removeIf(m -> m.getIntValue("parent_node_id") == id && m.getIntValue("dev_ch_no") >= num);
		JSONObject c = JSON.parseObject(n.getString("conn_params"));
		c.put("DevChNum", num);
		setConn(n, c);
		if (num > old)
			addChannels(t, n, old, num);
		return err(OK);
	}

	/** "umid" or "umid@channel" as [umid, channel or -1]. */
	static Object[] dev(String s) {
		int at = s.lastIndexOf('@');
		if (at > 0) {
			try {
				return new Object[] { s.substring(0, at), Integer.parseInt(s.substring(at + 1)) };
			} catch (NumberFormatException e) {
				// not a channel suffix
			}
		}
		return new Object[] { s, -1 };
	}

	JSONObject devState(JSONObject b, String owner) {
		JSONArray out = new JSONArray();
		JSONArray devs = b.getJSONArray("devs");
		for (int i = 0; devs != null && i < devs.size(); i++) {
			String d = devs.getString(i);
			Object[] dv = dev(d);
			JSONObject s = new JSONObject(true);
			s.put("dev_id", d);
			s.put("state", Cameras.byId((String) dv[0]) != null ? 1 : 0);
			if (b.getIntValue("need_arm_state") != 0) {
				int arm = 0;
				for (JSONObject sub : subs)
					if (sub.getString("owner").equals(owner) && sub.getString("dev").equals(dv[0])
							&& ((int) dv[1] < 0 || sub.getIntValue("channel") < 0
									|| sub.getIntValue("channel") == (int) dv[1])
							&& sub.getIntValue("disable_notify") == 0)
						arm = 1;
				s.put("arm_state", arm);
			}
			out.add(s);
		}
		return result(OK, null, body("devs", out));
	}

	static Set<Integer> intSet(String s) {
		Set<Integer> out = new HashSet<>();
		if (!empty(s))
			for (String p : s.split(","))
				if (!p.trim().isEmpty())
					out.add(Integer.parseInt(p.trim()));
		return out;
	}

	/** Whether alarm a passes the filters in b (alarm_ids, dev_id, start_time, channel_ids, alarm_type, level). */
	static boolean alarmMatches(JSONObject a, JSONObject b) {
		JSONArray ids = b.getJSONArray("alarm_ids");
		if (ids != null && !ids.contains(a.getString("alarm_id")))
			return false;
		if (!empty(b.getString("dev_id"))) {
			Object[] dv = dev(b.getString("dev_id"));
			if (!dv[0].equals(a.getString("dev_id"))
					|| ((int) dv[1] >= 0 && (int) dv[1] != a.getIntValue("channel_id")))
				return false;
		}
		if (!empty(b.getString("start_time")) && a.getString("alarm_time").compareTo(b.getString("start_time")) < 0)
			return false;
		JSONArray chs = b.getJSONArray("channel_ids");
		if (chs != null && !chs.isEmpty() && !chs.contains(a.getIntValue("channel_id")))
			return false;
		Set<Integer> types = intSet(b.getString("alarm_type")), levels = intSet(b.getString("alarm_level"));
		return (types.isEmpty() || types.contains(a.getIntValue("alarm_type")))
				&& (levels.isEmpty() || levels.contains(a.getIntValue("alarm_level")));
	}

	JSONObject queryAlarm(String owner, JSONObject b) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject a : alarms)
			if (owner.equals(a.getString("owner")) && alarmMatches(a, b))
				found.add(a);
		found.sort((x, y) -> y.getString("alarm_time").compareTo(x.getString("alarm_time")) != 0
				? y.getString("alarm_time").compareTo(x.getString("alarm_time"))
				: y.getString("alarm_id").compareTo(x.getString("alarm_id")));
		int size = b.getIntValue("page_size"), from = size > 0 ? b.getIntValue("page_index") * size : 0;
		JSONArray out = new JSONArray();
		for (int i = from; i < found.size() && (size <= 0 || i < from + size); i++) {
			JSONObject a = (JSONObject) found.get(i).clone();
			a.remove("owner");
			out.add(a);
		}
		JSONObject body = body("total", found.size());
		body.put("alarms", out);
		return result(OK, null, body);
	}

	JSONObject alarmSettings(String owner, JSONArray devIds) {
		JSONArray out = new JSONArray();
		for (JSONObject s : subs) {
			if (!owner.equals(s.getString("owner")))
				continue;
			boolean asked = devIds == null || devIds.isEmpty();
			for (int i = 0; !asked && i < devIds.size(); i++) {
				Object[] dv = dev(devIds.getString(i));
				asked = dv[0].equals(s.getString("dev"))
						&& ((int) dv[1] < 0 || (int) dv[1] == s.getIntValue("channel"));
			}
			if (asked) {
				JSONObject o = new JSONObject(true);
				o.put("dev_id", s.getString("dev"));
				o.put("channel", s.getIntValue("channel"));
				o.put("alarm_events", s.get("alarm_events"));
				o.put("disable_notify", s.getIntValue("disable_notify"));
				o.put("notify_param", s.getString("notify_param"));
				out.add(o);
			}
		}
		return result(OK, null, body("devs", out));
	}

	JSONObject subscribe(String owner, JSONObject b) {
		List<Object[]> devs = new ArrayList<>();
		JSONArray ds = b.getJSONArray("devs");
		for (int i = 0; ds != null && i < ds.size(); i++)
			devs.add(dev(ds.getString(i)));
		JSONArray infos = devs.isEmpty() ? b.getJSONArray("dev_infos") : null;
		for (int i = 0; infos != null && i < infos.size(); i++) {
			JSONObject in = infos.getJSONObject(i);
			String umid = !empty(in.getString("umid")) ? in.getString("umid") : in.getString("dev_id");
			if (!empty(umid))
				devs.add(new Object[] { umid, in.getIntValue("channel") });
		}
		int opcode = b.getIntValue("opcode");
		if (devs.isEmpty())
			return err(opcode == 2 ? OK : BAD);
		for (Object[] dv : devs) {
			Iterator<JSONObject> it = subs.iterator();
			while (it.hasNext()) {
				JSONObject s = it.next();
				if (owner.equals(s.getString("owner")) && dv[0].equals(s.getString("dev"))
						&& ((int) dv[1] < 0 || s.getIntValue("channel") == (int) dv[1]))
					it.remove();
			}
			if (opcode != 2) {
				JSONObject s = new JSONObject(true);
				s.put("owner", owner);
				s.put("dev", dv[0]);
				s.put("channel", dv[1]);
				s.put("alarm_events", b.getJSONArray("alarm_events"));
				s.put("disable_notify", b.getIntValue("disable_notify"));
				s.put("notify_param", b.getString("notify_param"));
				subs.add(s);
			}
		}
		return err(OK);
	}

	/** An alarm that camera umid raised: kept for every owner subscribed to it with notices on. */
	public synchronized void deviceReport(String umid, int ch, int type, String info) {
		Set<String> reached = new HashSet<>();
		for (JSONObject s : subs) {
			JSONArray ev = s.getJSONArray("alarm_events");
			if (umid.equals(s.getString("dev")) && (s.getIntValue("channel") < 0 || s.getIntValue("channel") == ch)
					&& (ev == null || ev.isEmpty() || ev.contains(type)) && s.getIntValue("disable_notify") == 0
					&& reached.add(s.getString("owner"))) {
				JSONObject a = new JSONObject(true);
				a.put("alarm_id", String.format("%s%04d", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()),
						nextAlarm++));
				a.put("owner", s.getString("owner"));
				a.put("dev_id", umid);
				a.put("channel_id", ch);
				a.put("alarm_type", type);
				a.put("alarm_time", now());
				a.put("alarm_info", info);
				alarms.add(a);
			}
		}
	}

	/** Hand run: CloudServer [host [httpPort [data.json]]]; WebSocket on host:8888. */
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		CloudServer s = new CloudServer(host, args.length > 1 ? Integer.parseInt(args[1]) : 18080, WS_PORT);
		if (args.length > 2)
			s.loadData(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)));
		s.start();
		System.out.println("cloud stand-in: http://" + host + ":" + s.httpPort() + "/api, ws://" + host + ":"
				+ WS_PORT + WS_PATH);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}
}
