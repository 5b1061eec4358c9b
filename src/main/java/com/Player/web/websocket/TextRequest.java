/*
 * Each public builder fills a body object for its message and pairs it with a header from head,
 * which client and local may extend. text then nests the two as "h" and "b" and serializes them.
 * Every object is built with JSONObject(true), so keys come out in the order they were put. The
 * session id is read from ClientCore.SESSION_ID when the request is built, so a null session id
 * gives an empty s. Parameter order differs from builder to builder, for example clientId before
 * or after clientType, so check positions when calling.
 */
package com.Player.web.websocket;

import com.Player.web.request.P2pConnectInfo;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Builds the JSON text of every request sent to the cloud: {"h":{...},"b":{...}}. The header carries the
 * message code (a), the session id (s), and where used the client id (c), client type (t), custom flag (f),
 * push token (k) and the local-login flag (l).
 */
public class TextRequest {

	static JSONObject head(int function) {
		// true makes the object insertion-ordered, so a always comes first in the header.
		JSONObject h = new JSONObject(true);
		h.put("a", function);
		// A null session becomes "", so s is present in every header.
		h.put("s", ClientCore.SESSION_ID == null ? "" : ClientCore.SESSION_ID);
		return h;
	}

	/**
	 * Adds f, t and c to the given header and returns that same object, which lets the calls be
	 * nested.
	 */
	static JSONObject client(JSONObject h, String customFlag, int clientType, String clientId) {
		h.put("f", customFlag);
		h.put("t", clientType);
		h.put("c", clientId);
		return h;
	}

	/**
	 * Always used as local(client(head(...))), which puts l and k after the client keys; k is read
	 * from the static WebRequest.client_token at build time, so the token must be set before the
	 * request is built.
	 */
	static JSONObject local(JSONObject h, boolean localLogin) {
		h.put("l", localLogin ? 1 : 0);
		h.put("k", WebRequest.client_token);
		return h;
	}

	/**
	 * A null body leaves "b" out entirely rather than writing it; getBanner and commonRequest rely
	 * on this.
	 */
	static String text(JSONObject h, JSONObject b) {
		JSONObject o = new JSONObject(true);
		o.put("h", h);
		if (b != null)
			o.put("b", b);
		// Under toJSONString's default settings, values put as null are omitted, so a null
		// argument drops its key instead of sending null.
		return o.toJSONString();
	}

	/**
	 * A null array gives an empty JSON array, never null; for example, {3, 7} gives [3,7].
	 */
	static JSONArray ints(int[] a) {
		JSONArray arr = new JSONArray();
		if (a != null)
			for (int v : a)
				arr.add(v);
		return arr;
	}

	/**
	 * Registration carries the client keys in its header but not l or k, unlike the alarm and push
	 * messages.
	 */
	public static String regist(int function, String user_name, String password, String customFlag, int clientType,
			String clientId, String email, String mobile, String verify_code, String mobile_area, int oauthType,
			int langId) {
		JSONObject b = new JSONObject(true);
		b.put("user_name", user_name);
		b.put("password", password);
		b.put("email", email);
		b.put("mobile", mobile);
		b.put("verify_code", verify_code);
		b.put("mobile_area", mobile_area);
		b.put("oauth_type", oauthType);
		b.put("lang_id", langId);
		return text(client(head(function), customFlag, clientType, clientId), b);
	}

	/**
	 * client_ver goes in the body, not the header.
	 */
	public static String login(int function, String user_name, String password, String customFlag, int clientType,
			String clientId, String clientVer) {
		JSONObject b = new JSONObject(true);
		b.put("user_name", user_name);
		b.put("password", password);
		b.put("client_ver", clientVer);
		return text(client(head(function), customFlag, clientType, clientId), b);
	}

	/**
	 * The push token and the disable_alarm flag go in the body; a null token drops client_token,
	 * as text explains.
	 */
	public static String logout(int function, String customFlag, int clientType, String clientId, String token,
			int disableAlarm) {
		JSONObject b = new JSONObject(true);
		b.put("client_token", token);
		b.put("disable_alarm", disableAlarm);
		return text(client(head(function), customFlag, clientType, clientId), b);
	}

	/**
	 * Only the session in the header identifies the caller, since no client keys are added; the
	 * paging values pass through unchecked.
	 */
	public static String nodeList(int function, int parent_node_id, int page_index, int page_size) {
		JSONObject b = new JSONObject(true);
		b.put("parent_node_id", parent_node_id);
		b.put("page_index", page_index);
		b.put("page_size", page_size);
		return text(head(function), b);
	}

	/**
	 * All fourteen node fields go into the body in argument order, and the header holds only a and
	 * s.
	 */
	public static String addNodeInfo(int function, int parent_node_id, int node_type, String node_name,
			int conn_mode, int vendor_id, String dev_umid, String dev_addr, int dev_port, String dev_user,
			String dev_passwd, int dev_ch_num, int dev_ch_no, int dev_stream_no, String custom_param) {
		JSONObject b = new JSONObject(true);
		b.put("parent_node_id", parent_node_id);
		b.put("node_type", node_type);
		b.put("node_name", node_name);
		b.put("conn_mode", conn_mode);
		b.put("vendor_id", vendor_id);
		b.put("dev_umid", dev_umid);
		b.put("dev_addr", dev_addr);
		b.put("dev_port", dev_port);
		b.put("dev_user", dev_user);
		b.put("dev_passwd", dev_passwd);
		b.put("dev_ch_num", dev_ch_num);
		b.put("dev_ch_no", dev_ch_no);
		b.put("dev_stream_no", dev_stream_no);
		b.put("custom_param", custom_param);
		return text(head(function), b);
	}

	/** WebRequest keeps ClientCore's parent_node_id and node_type in its node_type and id_type fields. */
	public static String deleteNodeInfo(int function, String node_id, int parent_node_id, int node_type) {
		// node_id is sent as a string here, as in modifyNodeInfo and modifyNodeNum.
		JSONObject b = new JSONObject(true);
		b.put("node_id", node_id);
		b.put("parent_node_id", parent_node_id);
		b.put("node_type", node_type);
		return text(head(function), b);
	}

	/** Arguments in the order ClientCore.modifyNodeInfo hands them to WebRequest. */
	public static String modifyNodeInfo(int function, String node_id, String node_name, int parent_node_id,
			int node_type, int conn_mode, String dev_umid, String dev_addr, int vendor_id, String dev_user,
			String dev_passwd, int dev_ch_num, int dev_stream_no, String custom_param) {
		// Unlike addNodeInfo, the body carries no dev_port and no dev_ch_no, so neither value is
		// sent.
		JSONObject b = new JSONObject(true);
		b.put("node_id", node_id);
		b.put("node_name", node_name);
		b.put("parent_node_id", parent_node_id);
		b.put("node_type", node_type);
		b.put("conn_mode", conn_mode);
		b.put("dev_umid", dev_umid);
		b.put("dev_addr", dev_addr);
		b.put("vendor_id", vendor_id);
		b.put("dev_user", dev_user);
		b.put("dev_passwd", dev_passwd);
		b.put("dev_ch_num", dev_ch_num);
		b.put("dev_stream_no", dev_stream_no);
		b.put("custom_param", custom_param);
		return text(head(function), b);
	}

	/**
	 * Sends only a new channel count, with the node named by both node_id and dev_id.
	 */
	public static String modifyNodeNum(int function, String node_id, String dev_id, int dev_ch_num) {
		JSONObject b = new JSONObject(true);
		b.put("node_id", node_id);
		b.put("dev_id", dev_id);
		b.put("dev_ch_num", dev_ch_num);
		return text(head(function), b);
	}

	/** Arguments in the order ClientCore.queryAlarm hands them to WebRequest. */
	public static String queryAlarm(int function, int page_index, int page_size, String sort, String dev_id,
			String start_time, int[] channel_ids, String alarm_type, String alarm_level, String customFlag,
			int clientType, String clientId, boolean localLogin) {
		// sort, alarm_type and alarm_level are strings passed through as given; channel_ids is
		// left out when null, while an empty array sends [].
		JSONObject b = new JSONObject(true);
		b.put("page_index", page_index);
		b.put("page_size", page_size);
		b.put("sort", sort);
		b.put("dev_id", dev_id);
		b.put("start_time", start_time);
		if (channel_ids != null)
			b.put("channel_ids", ints(channel_ids));
		b.put("alarm_type", alarm_type);
		b.put("alarm_level", alarm_level);
		// The resulting header key order is a, s, f, t, c, l, k.
		return text(local(client(head(function), customFlag, clientType, clientId), localLogin), b);
	}

	/** dev_ids is one id or an array of ids. */
	public static String queryAlarmSettings(int function, String clientId, int clientType, Object dev_ids,
			String customFlag, boolean localLogin) {
		// String[] is tested first, so an array gives one entry per element and any other non-null
		// object becomes a single id; for example, {"A","B@1"} gives ["A","B@1"], "A" gives ["A"],
		// and null gives [].
		JSONObject b = new JSONObject(true);
		JSONArray devs = new JSONArray();
		if (dev_ids instanceof String[]) {
			for (String d : (String[]) dev_ids)
				devs.add(d);
		} else if (dev_ids != null) {
			devs.add(String.valueOf(dev_ids));
		}
		b.put("dev_ids", devs);
		return text(local(client(head(function), customFlag, clientType, clientId), localLogin), b);
	}

	/** Arguments in the order ClientCore's deleteAlarm/deleteAllAlarm hand them to WebRequest. */
	public static String deleteAlarm(int function, String dev_id, String[] alarm_ids, String dev_ch_num,
			String dev_stream, int[] channel_ids, String alarm_type, String alarm_level, String customFlag,
			int clientType, String clientId, boolean localLogin) {
		// alarm_ids is turned into a JSON array by JSON.toJSON and, like channel_ids, is skipped
		// when null; dev_ch_num and dev_stream are strings here, not ints.
		JSONObject b = new JSONObject(true);
		b.put("dev_id", dev_id);
		if (alarm_ids != null)
			b.put("alarm_ids", JSON.toJSON(alarm_ids));
		b.put("dev_ch_num", dev_ch_num);
		b.put("dev_stream", dev_stream);
		if (channel_ids != null)
			b.put("channel_ids", ints(channel_ids));
		b.put("alarm_type", alarm_type);
		b.put("alarm_level", alarm_level);
		return text(local(client(head(function), customFlag, clientType, clientId), localLogin), b);
	}

	public static String modifyPassword(int function, String user_name, String customFlag, int clientType,
			String clientId, String old_passwd, String new_passwd) {
		// Both passwords travel in the body next to the user name, and the header carries the
		// client keys.
		JSONObject b = new JSONObject(true);
		b.put("user_name", user_name);
		b.put("old_passwd", old_passwd);
		b.put("new_passwd", new_passwd);
		return text(client(head(function), customFlag, clientType, clientId), b);
	}

	public static String getDevState(int function, String customFlag, int need_arm_state, List<String> devs) {
		// A null devs list still sends [] rather than dropping the key; need_arm_state asks for
		// arm_state to be filled in the reply.
		JSONObject b = new JSONObject(true);
		b.put("need_arm_state", need_arm_state);
		b.put("devs", devs == null ? new JSONArray() : JSON.toJSON(devs));
		// This header gets only f, with no t or c.
		JSONObject h = head(function);
		h.put("f", customFlag);
		return text(h, b);
	}

	/**
	 * Sent without client keys, under whatever session is current when it is built.
	 */
	public static String resetUserPassword(int function, String user_name, int langId) {
		JSONObject b = new JSONObject(true);
		b.put("user_name", user_name);
		b.put("lang_id", langId);
		return text(head(function), b);
	}

	public static String getServer(int function, String user_name, String customFlag, String clientId,
			int clientType, int localLogin) {
		// local_login is an int in the body here, whereas the alarm messages carry it as l in the
		// header through local.
		JSONObject b = new JSONObject(true);
		b.put("user_name", user_name);
		b.put("local_login", localLogin);
		return text(client(head(function), customFlag, clientType, clientId), b);
	}

	/**
	 * As in getDevState, the header gets f alone.
	 */
	public static String getServerList(int function, String customFlag, int langId) {
		JSONObject b = new JSONObject(true);
		b.put("lang_id", langId);
		JSONObject h = head(function);
		h.put("f", customFlag);
		return text(h, b);
	}

	/** Arguments in the order ClientCore.setUserPush hands them to WebRequest. */
	public static String setUserPush(int function, int action, String clientId, int clientType, int alarm_class,
			String dev_id, String customFlag, int channel_id, int alarm_type, boolean localLogin, String phone_model,
			String version_code, String user_id) {
		// action is sent under the name enable_push.
		JSONObject b = new JSONObject(true);
		b.put("enable_push", action);
		b.put("alarm_class", alarm_class);
		b.put("dev_id", dev_id);
		b.put("channel_id", channel_id);
		b.put("alarm_type", alarm_type);
		b.put("phone_model", phone_model);
		b.put("version_code", version_code);
		b.put("user_id", user_id);
		return text(local(client(head(function), customFlag, clientType, clientId), localLogin), b);
	}

	public static String setMobilePush(int function, int enable_push, String customFlag, int clientType,
			String clientId, int unread_count, String client_token, String platform_flag, String user_name) {
		// user_name is the last parameter; PostClient passes the name saved by its last
		// isServerConnected.
		JSONObject b = new JSONObject(true);
		b.put("enable_push", enable_push);
		b.put("unread_count", unread_count);
		b.put("client_token", client_token);
		b.put("platform_flag", platform_flag);
		b.put("user_name", user_name);
		return text(client(head(function), customFlag, clientType, clientId), b);
	}

	public static String queryUserInfo(int function, String user_name, String customFlag, int clientType,
			String clientId) {
		JSONObject b = new JSONObject(true);
		b.put("user_name", user_name);
		return text(client(head(function), customFlag, clientType, clientId), b);
	}

	/**
	 * No body: the text is only {"h":{...}} with the client keys.
	 */
	public static String getBanner(int function, String clientId, int clientType, String customFlag) {
		return text(client(head(function), customFlag, clientType, clientId), null);
	}

	/**
	 * opcode 1 subscribes with notices on, 2 drops the subscriptions, others keep them with disable_notify. The
	 * devices are the non-empty devs ("umid" or "umid@channel") and the channels in infos.
	 */
	public static String alarmSettings(int function, int opcode, String clientId, int clientType, int notify_type,
			String notify_param, int[] alarm_events, int disable_notify, String customFlag, boolean localLogin,
			P2pConnectInfo[] infos, String... devs) {
		// notify_param, alarm_events and disable_notify are sent for every opcode, and a null
		// alarm_events becomes [].
		JSONObject b = new JSONObject(true);
		b.put("opcode", opcode);
		b.put("notify_type", notify_type);
		b.put("notify_param", notify_param);
		b.put("alarm_events", ints(alarm_events));
		b.put("disable_notify", disable_notify);
		// Empty and null entries are skipped; for example, ("A", "", null, "B@2") gives
		// ["A","B@2"].
		JSONArray d = new JSONArray();
		if (devs != null)
			for (String s : devs)
				if (s != null && s.length() > 0)
					d.add(s);
		b.put("devs", d);
		// dev_infos is written only when infos is not null, as whatever fastjson makes of each
		// P2pConnectInfo.
		if (infos != null)
			b.put("dev_infos", JSON.toJSON(infos));
		return text(local(client(head(function), customFlag, clientType, clientId), localLogin), b);
	}

	/**
	 * Header only, for messages fully described by the message code and the session.
	 */
	public static String commonRequest(int function) {
		return text(head(function), null);
	}
}
