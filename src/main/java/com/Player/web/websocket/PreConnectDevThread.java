package com.Player.web.websocket;

import com.Player.Source.LogOut;
import com.Player.web.request.ConnectInfo;
import com.stream.NewAllStreamParser;

/**
 * Opens the P2P route to one device ahead of playing it: logs in through the P2P client with the node's
 * conn_params (by device id, conn mode 2) and logs out again, leaving the route known to the client.
 */
public class PreConnectDevThread extends Thread {
	final String connParams;

	public PreConnectDevThread(String connParams) {
		this.connParams = connParams;
	}

	@Override
	public void run() {
		ConnectInfo info = ConnectInfo.changetoConnectInfo(connParams);
		NewAllStreamParser parser = new NewAllStreamParser();
		try {
			// 0 ok, -1 not found, -2 refused
			int result = parser.Login(info.DevVendorId, info.DevId, info.DevPort, info.DevUserName, info.DevUserPwd, 2);
			LogOut.d("PreConnectDev", info.DevId + " pre-connect: " + result);
			if (result == 0)
				parser.Logout();
		} finally {
			parser.Cleanup();
		}
	}
}
