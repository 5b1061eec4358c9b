package com.Player.Core;

/**
 * Told when the played record reaches its end.
 */
public interface OnFinishListener {
	void onFinish(PlayerCore playerCore);
}
