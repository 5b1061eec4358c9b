package com.taltalia.eye.common.entity;

import com.alibaba.fastjson.JSONObject;
import com.taltalia.eye.common.config.DefaultConfig;

import java.io.Serializable;

/**
 * A camera in the app's device list. linktype 0 is reached by serial (SDK connect mode 2),
 * linktype 1 by address and port (connect mode 0). streamAll packs the preview stream index and
 * the playback stream index as preview * 2 + playback.
 */
public class Device implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean online;
	public String deviceId;
	public String devicename;
	public String serial;
	public String address;
	public int port;
	public int vendorId;
	public String username;
	public String pwd;
	public int channels;
	public int linktype;
	public int streamAll;
	public int previewStream;
	/** JSON object of extra values kept with the node, e.g. "zeroChan". */
	public String customParam = "";
	private final PlayNode playnode = new PlayNode();

	public Device() {
	}

	/** A device reached by serial, as probed before adding. */
	public Device(String serial, String username, String pwd) {
		this(false, null, null, serial, 0, username, pwd, 0);
	}

	/** A device reached by address and port, as probed before adding. */
	public Device(String address, int port, String username, String pwd) {
		this(false, null, null, address, port, DefaultConfig.ADDRESS_VENDOR_ID, 0, username, pwd, 0);
	}

	public Device(boolean online, String deviceId, String devicename, String serial, int channels, String username,
			String pwd, int streamAll) {
		this.online = online;
		this.deviceId = deviceId;
		this.devicename = devicename;
		this.serial = serial;
		this.channels = channels;
		this.username = username;
		this.pwd = pwd;
		setStreamAll(streamAll);
		linktype = 0;
		playnode.node.iConnMode = 2;
	}

	public Device(boolean online, String deviceId, String devicename, String address, int port, int vendorId,
			int channels, String username, String pwd, int streamAll) {
		this(online, deviceId, devicename, null, channels, username, pwd, streamAll);
		this.address = address;
		this.port = port;
		this.vendorId = vendorId;
		linktype = 1;
		playnode.node.iConnMode = 0;
	}

	/** True when the form differs from the saved device in name, credentials or how it is reached. */
	public static boolean isModify(Device expect, Device current) {
		if (!same(expect.devicename, current.devicename) || !same(expect.username, current.username)
				|| !same(expect.pwd, current.pwd)) {
			return true;
		}
		if (current.serial != null) {
			return !same(expect.serial, current.serial);
		}
		return !same(expect.address, current.address) || expect.port != current.port;
	}

	private static boolean same(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	public void updateCustomParam(String key, int value) {
		JSONObject o = customObject();
		o.put(key, value);
		customParam = o.toJSONString();
	}

	public int getCustomParam(String key, int def) {
		Integer v = customObject().getInteger(key);
		return v == null ? def : v;
	}

	private JSONObject customObject() {
		try {
			JSONObject o = JSONObject.parseObject(customParam);
			return o == null ? new JSONObject() : o;
		} catch (RuntimeException e) {
			return new JSONObject();
		}
	}

	/** 1 or 2 as the probe reported the zero channel, 0 when unknown. */
	public int getHasZeroChannel() {
		return getCustomParam("zeroChan", 0);
	}

	public PlayNode getPlaynode() {
		return playnode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDevicename() {
		return devicename;
	}

	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getIpAddress() {
		return address;
	}

	public void setIpAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getChannels() {
		return channels;
	}

	public int getStreamAll() {
		return streamAll;
	}

	/** Also sets the preview stream the packed value names. */
	public void setStreamAll(int streamAll) {
		this.streamAll = streamAll;
		previewStream = streamAll / 2;
	}

	public void setPreviewStream(int previewStream) {
		this.previewStream = previewStream;
	}

	/** The device's node in the SDK's list. */
	public static class PlayNode implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Node node = new Node();
	}

	public static class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		public int dwNodeId;
		/** 2 by serial, 0 by address. */
		public int iConnMode;
	}
}
