package com.taltalia.eye.sdk.device.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.Player.Core.PlayerClient;
import com.Player.Core.PlayerCore;
import com.Player.Source.TDevNodeInfor;
import com.Player.web.response.ResponseCommon;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.App;
import com.taltalia.eye.common.entity.Device;
import com.taltalia.eye.dev.entity.DeviceProbeResult;
import com.taltalia.eye.publico.listener.LoadListener;

import java.util.regex.Pattern;

/** Adds, edits and probes devices through the SDK (ClientCore's device list, PlayerCore's device calls). */
public class DeviceManager {
	private static final DeviceManager INSTANCE = new DeviceManager();
	private static final Pattern SERIAL = Pattern.compile("^[A-Za-z0-9]{8,32}$");

	public static DeviceManager getInstance() {
		return INSTANCE;
	}

	/** type 0 adds by serial (connect mode 2), 1 by address and port (connect mode 0); channel nodes come with it. */
	public void addDevice(Device device, int type, LoadListener listener) {
		device.updateCustomParam("streamAll", device.streamAll);
		boolean bySerial = type == 0;
		ClientCore.getInstance().addNodeInfo(device.devicename, 0, 1, bySerial ? 2 : 0, device.vendorId,
			bySerial ? device.serial : "", bySerial ? "" : device.address, bySerial ? 0 : device.port,
			device.username, device.pwd, device.channels, 0, device.streamAll / 2, device.customParam,
			replyHandler(device, listener));
	}

	/** Stores name, credentials, address and streams of a listed device. */
	public void modifyDevice(Device device, LoadListener listener) {
		device.updateCustomParam("streamAll", device.streamAll);
		boolean bySerial = device.getPlaynode().node.iConnMode == 2;
		ClientCore.getInstance().modifyNodeInfo(String.valueOf(device.getPlaynode().node.dwNodeId),
			device.devicename, 0, 1, bySerial ? 2 : 0, bySerial ? device.serial : "", bySerial ? "" : device.address,
			device.vendorId, device.username, device.pwd, device.channels, device.streamAll / 2, device.customParam,
			replyHandler(device, listener));
	}

	private Handler replyHandler(final Device device, final LoadListener listener) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ResponseCommon rc = msg.obj instanceof ResponseCommon ? (ResponseCommon) msg.obj : null;
				if (msg.what == 200 && rc != null && rc.h != null && rc.h.e == 200) {
					listener.onSuccess(device);
				} else {
					listener.onFailed(msg.what);
				}
			}
		};
	}

	/** Derives what follows from the node: link type from the connect mode, streams from the kept values. */
	public void initDevice(Device device) {
		device.linktype = device.getPlaynode().node.iConnMode == 2 ? 0 : 1;
		device.setStreamAll(device.getCustomParam("streamAll", device.streamAll));
	}

	public boolean isValidSerial(String serial) {
		return serial != null && SERIAL.matcher(serial).matches();
	}

	/** The flag at `index` of the capability bytes (e.g. 16: zero channel, 1 yes, 2 no); 0 when absent. */
	public int parseFlag(byte[] data, int index) {
		if (data == null || index < 0 || index >= data.length) {
			return 0;
		}
		return data[index] & 0xff;
	}

	/**
	 * Connects to the camera and asks for its channel count and channel info. Null when the
	 * camera is unknown or refuses the credentials. Runs off the main thread. The probe goes
	 * through a PlayerCore of its own; the client (the SDK's old-format list) is not needed for it.
	 */
	public DeviceProbeResult queryDeviceInfo(PlayerClient client, Device device) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		PlayerCore core = new PlayerCore(App.getInstance());
		boolean bySerial = device.linktype == 0;
		int channels = core.CameraGetDevChNum(device.vendorId, bySerial ? device.serial : device.address,
			bySerial ? 0 : device.port, device.username, device.pwd, 0, 0);
		if (channels <= 0) {
			return null;
		}
		TDevNodeInfor info = core.CameraQueryChInfo();
		return new DeviceProbeResult(channels, info == null ? null : info.pData);
	}
}
