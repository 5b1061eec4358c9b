/*
 * Reads the node list through ClientCore, turns each device node into a Device and keeps that list
 * for cached loads. The reply handler is bound to the main looper, so results arrive there. Each
 * caller gets its own copy of the list, so changing the copy leaves the cache as it was.
 */
package com.taltalia.eye.common.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.Player.web.request.ConnectInfo;
import com.Player.web.response.DevItemInfo;
import com.Player.web.response.ResponseDevList;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.common.entity.Device;
import com.taltalia.eye.publico.listener.LoadListener;
import com.taltalia.eye.sdk.device.manager.DeviceManager;

import java.util.ArrayList;
import java.util.List;

/** The app's device list, read through ClientCore (the SDK's local-list file). */
public class DeviceListManager {
	private static final DeviceListManager INSTANCE = new DeviceListManager();
	private List<Device> devices;

	public static DeviceListManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Calls back on the main thread with a List of Device, one per device node (channel nodes are
	 * its channels). With useCache, a list loaded before is returned without reading again.
	 */
	public void loadDevices(boolean useCache, final LoadListener listener) {
		// The cache is filled only by a successful read; a failed read leaves any earlier list in
		// place.
		if (useCache && devices != null) {
			listener.onSuccess(new ArrayList<Device>(devices));
			return;
		}
		ClientCore.getInstance().getNodeList(0, 0, 0, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Success needs the message code 200 together with a header code of 200 and a
				// body. Anything else reports failure with msg.obj, which may be of another type.
				if (msg.what == 200 && msg.obj instanceof ResponseDevList) {
					ResponseDevList list = (ResponseDevList) msg.obj;
					if (list.h != null && list.h.e == 200 && list.b != null) {
						devices = toDevices(list.b.nodes);
						listener.onSuccess(new ArrayList<Device>(devices));
						return;
					}
				}
				listener.onFailed(msg.obj);
			}
		});
	}

	static List<Device> toDevices(List<DevItemInfo> nodes) {
		List<Device> result = new ArrayList<Device>();
		if (nodes == null) {
			return result;
		}
		for (DevItemInfo n : nodes) {
			// Only node_type 1 becomes a Device; every other node is skipped.
			if (n.node_type != 1) {
				continue;
			}
			ConnectInfo ci = TextUtils.isEmpty(n.conn_params) ? null : ConnectInfo.changetoConnectInfo(n.conn_params);
			String user = ci == null ? "" : ci.DevUserName;
			String pwd = ci == null ? "" : ci.DevUserPwd;
			// Doubled below so that setStreamAll gives it back as previewStream, with the playback
			// part 0. For example, DevStreamNo 1 gives streamAll 2 and previewStream 1.
			int stream = ci == null ? 0 : ci.DevStreamNo;
			Device d;
			// conn_mode 2 builds a serial device from umid. Any other mode builds an address
			// device whose port comes from conn_params, or 0 when there are none.
			if (n.conn_mode == 2) {
				d = new Device(false, n.dev_id, n.node_name, n.umid, n.dev_ch_num, user, pwd, stream * 2);
			} else {
				d = new Device(false, n.dev_id, n.node_name, n.ip, ci == null ? 0 : ci.DevPort, n.vendor_id,
					n.dev_ch_num, user, pwd, stream * 2);
			}
			d.customParam = n.custom_param == null ? "" : n.custom_param;
			// This node id is the key DeviceCache.update writes the row under.
			d.getPlaynode().node.dwNodeId = n.node_id;
			DeviceManager.getInstance().initDevice(d);
			result.add(d);
		}
		return result;
	}
}
