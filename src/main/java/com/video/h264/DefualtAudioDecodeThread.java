package com.video.h264;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.Player.Core.PlayerCore;
import com.Player.Source.TSourceFrame;

/**
 * Built-in audio path: takes audio frames from PlayerCore while ThreadisTrue, decodes G.711
 * A-law to 16 bit PCM and plays it on an AudioTrack at PlayerSamplingRate. While the voice is
 * closed (CloseAudio) or playback paused, frames are taken and dropped, so sound resumes live.
 */
public class DefualtAudioDecodeThread extends Thread
{
	PlayerCore		playercore;
	DecodeDisplay	decodeDisplay;
	AudioTrack		audioTrack;
	DisplayHandler	handler;

	public DefualtAudioDecodeThread(PlayerCore playercore, DecodeDisplay decodeDisplay)
	{
		this.playercore = playercore;
		this.decodeDisplay = decodeDisplay;
		handler = decodeDisplay.displayHandler;
	}

	@Override
	public void run()
	{
		try
		{
			// Ends on Stop, or when a later Play has started another audio thread.
			while(playercore.ThreadisTrue && decodeDisplay.displayHandler == handler)
			{
				TSourceFrame frame = playercore.GetNextAudioFrame();
				if(frame == null || frame.iData == null || frame.iLen <= 0)
				{
					Thread.sleep(10);
					continue;
				}
				if(playercore.voicePause || playercore.IsPausing)
				{
					continue;
				}
				byte[] pcm = G711aDecode(frame.iData, Math.min(frame.iLen, frame.iData.length));
				if(audioTrack == null)
				{
					audioTrack = openTrack(playercore.PlayerSamplingRate);
					if(audioTrack == null)
					{
						continue;
					}
				}
				audioTrack.write(pcm, 0, pcm.length);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(audioTrack != null)
			{
				try
				{
					audioTrack.stop();
				}
				catch(IllegalStateException e)
				{
				}
				audioTrack.release();
				audioTrack = null;
			}
		}
	}

	static AudioTrack openTrack(int rate)
	{
		int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, rate / 5), AudioTrack.MODE_STREAM);
		if(track.getState() != AudioTrack.STATE_INITIALIZED)
		{
			Log.e("AudioDecode", "AudioTrack not initialized, rate " + rate);
			track.release();
			return null;
		}
		track.play();
		return track;
	}

	/** G.711 A-law to 16 bit little-endian PCM: two output bytes per input byte. */
	public static byte[] G711aDecode(byte[] alaw, int len)
	{
		byte[] pcm = new byte[len * 2];
		for(int i = 0; i < len; i++)
		{
			int a = (alaw[i] ^ 0x55) & 0xff;
			int t = (a & 0x0f) << 4;
			int seg = (a & 0x70) >> 4;
			if(seg == 0)
			{
				t += 8;
			}
			else
			{
				t = (t + 0x108) << (seg - 1);
			}
			int s = (a & 0x80) != 0 ? t : -t;
			pcm[2 * i] = (byte)s;
			pcm[2 * i + 1] = (byte)(s >> 8);
		}
		return pcm;
	}
}
