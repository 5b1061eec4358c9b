/*
 * Each method turns a whole reply text into its response class with fastjson, which maps JSON keys
 * onto public fields by name. Keys with no matching field are ignored, and absent keys leave
 * defaults (null, 0 or false). The function argument is never read, so the return type alone
 * decides the shape. Callers must catch the runtime exception on bad text and check h for null, as
 * PostClient does.
 */
package com.Player.web.websocket;

import com.Player.web.response.ResponseBanner;
import com.Player.web.response.ResponseCommon;
import com.Player.web.response.ResponseContent;
import com.Player.web.response.ResponseDevList;
import com.Player.web.response.ResponseDevState;
import com.Player.web.response.ResponseQueryAlarm;
import com.Player.web.response.ResponseQueryAlarmSettings;
import com.Player.web.response.ResponseQueryUserInfo;
import com.Player.web.response.ResponseServer;
import com.Player.web.response.ResponseServerList;
import com.alibaba.fastjson.JSON;

/** Parses each reply the cloud sends; a reply that is not JSON throws fastjson's JSONException. */
public class TextResponse {

	/**
	 * Any "b" in the text is dropped, because ResponseCommon has no b field.
	 */
	public static ResponseCommon responseWithNoData(String text) {
		return JSON.parseObject(text, ResponseCommon.class);
	}

	public static ResponseServer getServer(int function, String text) {
		return JSON.parseObject(text, ResponseServer.class);
	}

	public static ResponseServerList getServerList(int function, String text) {
		return JSON.parseObject(text, ResponseServerList.class);
	}

	/**
	 * isRootDir and isDevListCache stay false unless the text itself holds those keys.
	 */
	public static ResponseDevList nodeList(int function, String text) {
		return JSON.parseObject(text, ResponseDevList.class);
	}

	public static ResponseDevState getDevState(int function, String text) {
		return JSON.parseObject(text, ResponseDevState.class);
	}

	public static ResponseQueryAlarm queryAlarm(int function, String text) {
		return JSON.parseObject(text, ResponseQueryAlarm.class);
	}

	public static ResponseQueryAlarmSettings queryAlarmSettings(int function, String text) {
		return JSON.parseObject(text, ResponseQueryAlarmSettings.class);
	}

	public static ResponseQueryUserInfo queryUserInfo(String text) {
		return JSON.parseObject(text, ResponseQueryUserInfo.class);
	}

	public static ResponseBanner getBanner(int function, String text) {
		return JSON.parseObject(text, ResponseBanner.class);
	}

	/**
	 * All four content queries share ResponseContent, so a change to its fields affects every one
	 * of them.
	 */
	public static ResponseContent queryInfomation(int function, String text) {
		return JSON.parseObject(text, ResponseContent.class);
	}

	public static ResponseContent getBabyInfo(int function, String text) {
		return JSON.parseObject(text, ResponseContent.class);
	}

	public static ResponseContent getCookbook(int function, String text) {
		return JSON.parseObject(text, ResponseContent.class);
	}

	public static ResponseContent getCoursesInfo(int function, String text) {
		return JSON.parseObject(text, ResponseContent.class);
	}
}
