package com.Player.Core;

/**
 * Device vendor ids as the connection calls take them.
 */
public class Constants {
	public static final int NPC_D_MON_VENDOR_ID_UMSP = 1;
	public static final int NPC_D_MON_VENDOR_ID_HZXM = 2;
}
