package com.taltalia.eye.device.view.fragment;

import java.util.ArrayList;
import java.util.List;

/** Names of the devices in the list, shared with the add screen for its duplicate check. */
public class DeviceManageFragment {
	public static List<String> deviceNames = new ArrayList<String>();
}
