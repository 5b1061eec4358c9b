/*
 * Stores each record as one JSON string under its key in a private preferences file, and reading
 * it back gives null for a missing, empty or unparsable entry.
 */
package com.Player.web.websocket;

import android.content.Context;
import android.content.SharedPreferences;

import com.Player.web.response.ResponseServer;
import com.alibaba.fastjson.JSON;

/** Keeps server records (the best-server record "loginInfo", per-user ones) as JSON in shared preferences. */
public class SharedPrefsUtil {

	static final String PREFS = "client_core_servers";

	static SharedPreferences prefs(Context con) {
		return con.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static ResponseServer getLoginInfo(Context con, String key) {
		if (con == null)
			return null;
		String json = prefs(con).getString(key, null);
		if (json == null || json.length() == 0)
			return null;
		try {
			return JSON.parseObject(json, ResponseServer.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static boolean setLoginInfo(Context con, String key, ResponseServer server) {
		if (con == null || server == null)
			return false;
		// commit writes synchronously and returns whether the write succeeded, so a slow disk
		// blocks the calling thread.
		return prefs(con).edit().putString(key, JSON.toJSONString(server)).commit();
	}

	/** Drops the saved best-server record. */
	public static boolean clearLoginInfo(Context con) {
		// Only the "loginInfo" key is removed, and records kept under other keys stay.
		return con != null && prefs(con).edit().remove("loginInfo").commit();
	}
}
