/*
 * Single-method callback receiving the PlayerCore and an int progress value.
 */
package com.Player.Source;

import com.Player.Core.PlayerCore;

public interface LoadProgeressListener {
	void loadProgress(PlayerCore playerCore, int progress);
}
