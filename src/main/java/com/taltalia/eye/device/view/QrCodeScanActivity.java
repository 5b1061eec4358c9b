/*
 * Opens the camera in onResume and releases it in onPause. The preview starts once both the camera
 * and the surface exist, whichever comes second. Each preview frame is decoded in the callback,
 * and the first frame holding a QR code ends the activity with the parsed serial as its result.
 */
package com.taltalia.eye.device.view;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.qing.mvpart.util.LogUtil;
import com.taltalia.eye.sdk.qv.entity.DeviceQrCodeV2;
import com.tsvms.eye.R;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code from the camera's preview frames and returns the device serial as the "result"
 * extra: the uid of a DeviceQrCodeV2 JSON code, or the code's text when it is not one.
 */
public class QrCodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final QRCodeReader reader = new QRCodeReader();
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	/**
	 * Null while the activity is paused or after a failed open.
	 */
	Camera camera;
	private SurfaceHolder surface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_activity_qrcode_scan);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		((SurfaceView) findViewById(R.id.sv_scan)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Opens the default camera. If that fails, the activity finishes without setting a
			// result.
			camera = Camera.open();
		} catch (RuntimeException e) {
			LogUtil.error("camera open failed: " + e);
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		if (surface != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is removed before release, so no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surface);
			camera.startPreview();
		} catch (IOException e) {
			LogUtil.error("preview failed: " + e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface = holder;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surface = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Frames can still arrive after finish, so they are dropped instead of setting the result
		// again.
		if (isFinishing()) {
			return;
		}
		// The frame array carries no size, so the dimensions come from the camera's current
		// parameters.
		Camera.Size size = cam.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			Intent result = new Intent();
			result.putExtra("result", parseUid(text));
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/** The QR text in a YUV (NV21) frame, or null when the frame holds none. */
	String decode(byte[] yuv, int width, int height) {
		// The crop covers the whole frame. Only the leading width*height luminance bytes are read,
		// for example the first 307200 bytes of a 640x480 frame.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Clears reader state after every attempt, whether decoding succeeded or not.
			reader.reset();
		}
	}

	static String parseUid(String text) {
		try {
			// SupportNonPublicField lets fastjson fill non-public fields. Text that is not such
			// JSON fails here or yields a null uid, and the raw text is returned.
			DeviceQrCodeV2 code = JSON.parseObject(text, DeviceQrCodeV2.class, Feature.SupportNonPublicField);
			if (code != null && code.getUid() != null) {
				return code.getUid();
			}
		} catch (RuntimeException e) {
			LogUtil.debug("not a device code: " + text);
		}
		return text;
	}
}
