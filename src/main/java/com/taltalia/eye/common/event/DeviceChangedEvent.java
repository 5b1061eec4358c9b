package com.taltalia.eye.common.event;

import com.taltalia.eye.common.entity.Device;

/** Posted on EventBus after a device was edited and reloaded. */
public class DeviceChangedEvent {
	public final Device device;

	public DeviceChangedEvent(Device device) {
		this.device = device;
	}
}
