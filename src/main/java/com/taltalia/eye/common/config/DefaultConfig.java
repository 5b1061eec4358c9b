package com.taltalia.eye.common.config;

/** Defaults for new devices. */
public class DefaultConfig {
	/** Port of a device added by address. */
	public static int devicePort = 5801;
	/** Vendor id of a device added by address. */
	public static final int ADDRESS_VENDOR_ID = 1009;
}
