package com.taltalia.eye.pushcenter;

import com.Player.web.websocket.ClientCore;

/**
 * Keeps the push token of each push channel: slot 0 the GeTui client id, slot 1 the FCM token.
 * A new token is also handed to the SDK, whose push requests carry it.
 */
public class PushTokenManager {

	public static final int SLOT_COUNT = 2;

	/** Last online state the GeTui SDK reported. */
	public static volatile boolean gtOnline;

	private static final PushTokenManager INSTANCE = new PushTokenManager();

	private final String[] tokens = new String[SLOT_COUNT];

	public static PushTokenManager getInstance() {
		return INSTANCE;
	}

	public synchronized void setPushToken(int slot, String token) {
		tokens[slot] = token;
		ClientCore.getInstance().setPushToken(token);
	}

	public synchronized String getPushToken(int slot) {
		return tokens[slot];
	}
}
