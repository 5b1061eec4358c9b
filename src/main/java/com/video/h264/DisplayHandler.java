package com.video.h264;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.Player.Core.PlayerCore;

import java.nio.ByteBuffer;

/**
 * Runs on the thread that creates it (DecodeDisplay.Play, the main thread). Each message carries
 * the picture size in arg1/arg2; the RGB565 picture in pRGBBuffer is copied into bm, which is
 * put on the ImageView. bm is kept for snapshots.
 */
public class DisplayHandler extends Handler
{
	public ByteBuffer	pRGBBuffer	= null;
	public Bitmap		bm			= null;
	PlayerCore			playercore;
	ImageView			mImageView;

	public DisplayHandler(PlayerCore playercore, ImageView mImageView)
	{
		this.playercore = playercore;
		this.mImageView = mImageView;
	}

	@Override
	public void handleMessage(Message msg)
	{
		ByteBuffer rgb = pRGBBuffer;
		int w = msg.arg1, h = msg.arg2;
		if(rgb == null || w <= 0 || h <= 0 || rgb.capacity() < w * h * 2 || !playercore.ThreadisTrue)
		{
			return;
		}
		Bitmap b = bm;
		if(b == null || b.isRecycled() || b.getWidth() != w || b.getHeight() != h)
		{
			b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		}
		synchronized(rgb)
		{
			rgb.rewind();
			b.copyPixelsFromBuffer(rgb);
			rgb.rewind();
		}
		bm = b;
		if(mImageView != null)
		{
			mImageView.setImageBitmap(b);
			mImageView.invalidate();
		}
	}
}
