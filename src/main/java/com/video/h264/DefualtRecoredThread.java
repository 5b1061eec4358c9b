package com.video.h264;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.Player.Core.PlayerCore;

import java.nio.ByteBuffer;

/**
 * Built-in talk path: reads RecordVocSize bytes of 16 bit mono PCM at a time from the microphone
 * (RecordSamplingRate), encodes them to G.711 A-law and sends them with SendPPTAudio while
 * IsPPTaudio is set. PPTisover is cleared when the thread is made and set again when it ends,
 * which is what DecodeDisplay.StopRecordAudio waits for.
 */
public class DefualtRecoredThread extends Thread
{
	PlayerCore playercore;

	public DefualtRecoredThread(PlayerCore playercore)
	{
		this.playercore = playercore;
		playercore.PPTisover = false;
	}

	@Override
	public void run()
	{
		AudioRecord record = null;
		try
		{
			int rate = playercore.RecordSamplingRate;
			int size = Math.max(2, playercore.RecordVocSize & ~1);
			int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, size * 4));
			if(record.getState() != AudioRecord.STATE_INITIALIZED)
			{
				Log.e("RecoredThread", "AudioRecord not initialized");
				return;
			}
			record.startRecording();
			byte[] pcm = new byte[size];
			int idx = 0;
			while(playercore.IsPPTaudio)
			{
				int got = 0;
				while(got < size && playercore.IsPPTaudio)
				{
					int n = record.read(pcm, got, size - got);
					if(n < 0)
					{
						return;
					}
					if(n == 0)
					{
						Thread.sleep(5);
					}
					got += n;
				}
				if(got < size)
				{
					break;
				}
				byte[] alaw = G711aEncode(pcm, size);
				playercore.SendPPTAudio(ByteBuffer.wrap(alaw), alaw.length, idx++);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(record != null)
			{
				try
				{
					record.stop();
				}
				catch(IllegalStateException e)
				{
				}
				record.release();
			}
			playercore.PPTisover = true;
		}
	}

	/** 16 bit little-endian PCM to G.711 A-law: one output byte per two input bytes. */
	public static byte[] G711aEncode(byte[] pcm, int len)
	{
		byte[] out = new byte[len / 2];
		for(int i = 0; i < out.length; i++)
		{
			int s = (short)((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			int mask = 0xd5;
			if(s < 0)
			{
				mask = 0x55;
				s = -s - 1;
			}
			s >>= 3;
			int seg = 0;
			while(seg < 8 && s > (0x20 << seg) - 1)
			{
				seg++;
			}
			int a;
			if(seg >= 8)
			{
				a = 0x7f;
			}
			else
			{
				a = (seg << 4) | ((seg < 2 ? s >> 1 : s >> seg) & 0x0f);
			}
			out[i] = (byte)(a ^ mask);
		}
		return out;
	}
}
