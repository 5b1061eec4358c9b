/*
 * Holds one device-tree node as the server reports it, with its connection data both as separate
 * fields and as the conn_params JSON.
 */
package com.Player.web.response;

import com.Player.web.request.ConnectInfo;

/** One node of the device tree: 0 directory, 1 device, 2 channel. */
public class DevItemInfo {
	public int node_id;
	public int parent_node_id;
	public String node_name;
	public int node_type;
	public int conn_mode;
	public int vendor_id;
	/** ConnectInfo as JSON */
	public String conn_params;
	public String umid;
	public String ip;
	public String dev_id;
	public String dev_user;
	public String dev_passaword;
	public int dev_ch_num;
	public int dev_ch_no;
	public String custom_param;
	public boolean isSelectToPlay;

	/**
	 * Fills a ConnectInfo from the arguments and returns its JSON, the form kept in conn_params,
	 * which ConnectInfo.changetoConnectInfo parses back.
	 */
	public static String toConnectParams(int conn_mode, String dev_id, String ip, int port, int vendor_id,
			String dev_user, String dev_pwd, int dev_ch_num, int dev_ch_no, int stream_no) {
		ConnectInfo info = new ConnectInfo();
		info.DevPort = port;
		info.ConnMode = conn_mode;
		// Null strings are stored as "", so none of the string fields is null when it is
		// serialized.
		info.DevId = dev_id == null ? "" : dev_id;
		info.DevIp = ip == null ? "" : ip;
		info.DevVendorId = vendor_id;
		info.DevUserName = dev_user == null ? "" : dev_user;
		info.DevUserPwd = dev_pwd == null ? "" : dev_pwd;
		info.DevChNum = dev_ch_num;
		info.DevChNo = dev_ch_no;
		info.DevStreamNo = stream_no;
		return info.toJson();
	}
}
