package com.taltalia.eye.common.config;

/** App-wide settings. The cloud host points at this machine; the app runs on its local device list. */
public class AppConfig {
	/** When on, a serial of a device family this app does not support gets its own prompt. */
	public static boolean serialCheckEnabled = true;
	/** Shown as address/port of a device reached by serial (linktype 0). */
	public static String defaultServerAddress = "127.0.0.1";
	public static int defaultServerPort = 8300;

	public static String serverHost = "127.0.0.1";
	public static int serverPort = 8300;
	public static String clientId = "eye";
	public static int langId = 1;
	public static String customFlag = "eye";
	public static String clientVer = "1.0";
	public static String localListFile = "devlist.json";
}
