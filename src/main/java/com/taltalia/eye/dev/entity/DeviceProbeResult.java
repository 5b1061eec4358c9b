package com.taltalia.eye.dev.entity;

/** What a probe of a camera found: its channel count and its capability bytes (may be null). */
public class DeviceProbeResult {
	private final int channelCount;
	private final byte[] data;

	public DeviceProbeResult(int channelCount, byte[] data) {
		this.channelCount = channelCount;
		this.data = data;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public byte[] getData() {
		return data;
	}
}
