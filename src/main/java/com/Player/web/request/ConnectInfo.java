package com.Player.web.request;

import com.alibaba.fastjson.JSON;

/** Connection parameters of a device node, kept as JSON in DevItemInfo.conn_params. */
public class ConnectInfo {
	public int ConnMode;
	public String DevId = "";
	public String DevIp = "";
	public int DevPort;
	public int DevVendorId;
	public String DevUserName = "";
	public String DevUserPwd = "";
	public int DevChNum;
	public int DevChNo;
	public int DevStreamNo;

	/** Parses conn_params; an empty or broken string gives an empty ConnectInfo. */
	public static ConnectInfo changetoConnectInfo(String connParams) {
		ConnectInfo info = null;
		try {
			info = JSON.parseObject(connParams, ConnectInfo.class);
		} catch (Exception e) {
			info = null;
		}
		return info == null ? new ConnectInfo() : info;
	}

	public String toJson() {
		return JSON.toJSONString(this);
	}
}
