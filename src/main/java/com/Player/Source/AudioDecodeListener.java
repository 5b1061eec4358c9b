package com.Player.Source;

import com.Player.Core.PlayerCore;
import com.video.h264.DecodeDisplay;

/**
 * Lets an app take over audio/video decoding and talk from DecodeDisplay.
 */
public interface AudioDecodeListener {
	void StartAudioDecode(PlayerCore playercore, DecodeDisplay decodeDisplay);

	void startVideoDecode(DecodeDisplay decodeDisplay);

	void StartTalk(PlayerCore playercore);
}
