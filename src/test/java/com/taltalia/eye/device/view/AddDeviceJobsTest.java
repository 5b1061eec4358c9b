/*
 * Uses the add-device screen as a person would, against the Cameras devices: adding by serial and
 * by address, showing and editing a saved device, leaving with or without the discard prompt, and
 * filling the serial from a QR code. saved() puts a device in the app's list through DeviceManager
 * and reads it back through DeviceListManager. show() hands that device to the screen, as the list
 * screen does. The test object subscribes itself to EventBus only while an edit is saved, catching
 * the DeviceChangedEvent in event. waitFor(readOnly) marks a finished save, because a saved device
 * is shown with its fields locked and the preview button visible.
 */
package com.taltalia.eye.device.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.Player.web.response.DevItemInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taltalia.eye.App;
import com.taltalia.eye.common.db.cache.DeviceCache;
import com.taltalia.eye.common.entity.Device;
import com.taltalia.eye.common.event.DeviceChangedEvent;
import com.taltalia.eye.common.manager.DeviceListManager;
import com.taltalia.eye.device.view.fragment.DeviceManageFragment;
import com.taltalia.eye.publico.listener.impl.LoadListenerImpl;
import com.taltalia.eye.sdk.device.manager.DeviceManager;
import com.tsvms.eye.R;

import camera.standin.Cameras;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Each job of the add-device screen, used as a person uses it, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest extends AppScreen {
	DeviceChangedEvent event;

	@Subscribe
	public void onDeviceChanged(DeviceChangedEvent e) {
		event = e;
	}

	/**
	 * True once the screen shows a saved device: the name field is disabled and the preview button
	 * is shown.
	 */
	boolean readOnly() {
		return !v(R.id.et_name).isEnabled() && v(R.id.to_preview).isShown();
	}

	@Test
	public void addsBySerialWithTheProbedChannels() throws Exception {
		start(null);
		type(R.id.et_name, "Yard");
		// The spaces around the serial are trimmed before saving, as the stored umid shows.
		type(R.id.et_serial, " xm0011223344aabb ");
		save();
		waitFor(this::readOnly);
		assertEquals(s(R.string.add_succeed), toast());
		assertEquals("4", text(R.id.et_chanel));
		assertTrue(DeviceManageFragment.deviceNames.contains("Yard"));
		List<DevItemInfo> list = listFile();
		// The probe found 4 channels, so the file holds the device plus 4 channel nodes; "Yard 4"
		// points back to the device through parent_node_id.
		assertEquals(5, list.size());
		assertEquals("xm0011223344aabb", list.get(0).umid);
		assertEquals(4, list.get(0).dev_ch_num);
		assertEquals("Yard 4", list.get(4).node_name);
		assertEquals(list.get(0).node_id, list.get(4).parent_node_id);
		assertEquals(0, Cameras.byId("xm0011223344aabb").sessions); // the probe logged out
	}

	@Test
	public void addsByAddressWithTheChosenStreams() throws Exception {
		start(null);
		tap(R.id.et_devtype);
		choose(1);
		// Address mode starts with port 5801 and swaps the serial field for the server field.
		assertEquals("5801", text(R.id.et_server_port));
		assertTrue(v(R.id.et_server).isShown() && !v(R.id.et_serial).isShown());
		type(R.id.et_name, "Door");
		type(R.id.et_server, "127.0.0.1");
		type(R.id.et_server_port, "5800");
		type(R.id.et_pwd, "door1234");
		tap(R.id.et_real);
		// Stream choices are picked by position: option 2 for live view reads "Third stream",
		// option 1 for playback.
		choose(2);
		tap(R.id.et_playback);
		choose(1);
		assertEquals("Third stream", text(R.id.et_real));
		save();
		waitFor(this::readOnly);
		DevItemInfo node = listFile().get(0);
		assertEquals(0, node.conn_mode);
		assertEquals("127.0.0.1", node.ip);
		assertEquals(1009, node.vendor_id);
		// The message argument prints custom_param if the expected stream keys are missing.
		assertTrue(node.custom_param, node.custom_param.contains("\"streamAll\":5"));
		assertTrue(node.custom_param, node.custom_param.contains("\"zeroChan\":1"));
	}

	/** A device in the app's list, as the list screen hands it over. */
	Device saved(int channels) throws Exception {
		Device d = new Device(false, null, "Yard", "xm0011223344aabb", channels, "admin", "", 3);
		List<Device> got = new ArrayList<>();
		// Adds the device, then loads the list in the add's success callback. waitFor holds until
		// the list arrives, and the name goes into deviceNames as the list screen would put it
		// there.
		DeviceManager.getInstance().addDevice(d, 0, new LoadListenerImpl() {
			@Override
			public void onSuccess(Object o) {
				DeviceListManager.getInstance().loadDevices(false, new LoadListenerImpl() {
					@Override
					public void onSuccess(Object list) {
						got.addAll((List<Device>) list);
					}
				});
			}
		});
		waitFor(() -> !got.isEmpty());
		DeviceManageFragment.deviceNames.add("Yard");
		return got.get(0);
	}

	Intent show(Device d) {
		return new Intent(App.getInstance(), AddDeviceActivity.class).putExtra("device", d);
	}

	@Test
	public void showsASavedDeviceAndHandsItToPreview() throws Exception {
		// A saved device opens read-only, with its probed count of 4 and sub stream for both
		// streams.
		start(show(saved(4)));
		assertTrue(readOnly());
		assertEquals("Yard", text(R.id.et_name));
		assertEquals("xm0011223344aabb", text(R.id.et_serial));
		assertFalse(v(R.id.et_server).isShown());
		assertEquals("4", text(R.id.et_chanel));
		assertEquals("Sub stream", text(R.id.et_real));
		assertEquals("Sub stream", text(R.id.et_playback));
		tap(R.id.to_preview);
		// Preview closes the screen with result code 100 and returns the device in the "device"
		// extra.
		assertTrue(a.isFinishing());
		assertEquals(100, shadowOf(a).getResultCode());
		Device d = (Device) shadowOf(a).getResultIntent().getSerializableExtra("device");
		assertEquals(1, d.previewStream);
	}

	@Test
	public void editsASavedDeviceAndSyncsItsChannels() throws Exception {
		Device d = saved(1);
		start(show(d));
		// The first save on a read-only device only switches it to editing, with the modify_dev
		// title.
		save();
		assertEquals(s(R.string.modify_dev), text(R.id.tv_title));
		type(R.id.et_name, "Yard east");
		// Registered only around the save that sends the event, and unregistered in finally so the
		// test object receives no later events.
		EventBus.getDefault().register(this);
		try {
			save();
			waitFor(this::readOnly);
		} finally {
			EventBus.getDefault().unregister(this);
		}
		assertEquals(s(R.string.modify_success), toast());
		// Saving the edit probes the camera, so the count saved as 1 comes back as 4 in the form,
		// the list file and the database row.
		assertEquals("4", text(R.id.et_chanel));
		assertTrue(DeviceManageFragment.deviceNames.contains("Yard east"));
		assertEquals("Yard east", event.device.devicename);
		List<DevItemInfo> list = listFile();
		assertEquals(5, list.size());
		assertEquals("Yard east", list.get(0).node_name);
		assertEquals(4, list.get(0).dev_ch_num);
		try (Cursor c = DeviceCache.getInstance(a).getReadableDatabase().rawQuery(
				"SELECT name, channels FROM device WHERE node_id = ?", new String[] { "" + list.get(0).node_id })) {
			assertTrue(c.moveToFirst());
			assertEquals("Yard east", c.getString(0));
			assertEquals(4, c.getInt(1));
		}
	}

	@Test
	public void leavesWithOrWithoutTheDiscardPrompt() throws Exception {
		start(null);
		// Backing out of a new add asks first. Confirming closes the screen with result code 300.
		tap(R.id.iv_title_back);
		assertFalse(a.isFinishing());
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
		assertEquals(300, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());

		Device d = saved(4);
		start(show(d));
		save();
		type(R.id.et_name, "Other");
		// With the name changed, back asks and cancel keeps the screen. Once the name is back to
		// the saved one, back closes without a prompt.
		tap(R.id.iv_title_back);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton));
		assertFalse(a.isFinishing());
		type(R.id.et_name, "Yard");
		tap(R.id.iv_title_back);
		assertTrue(a.isFinishing());
		assertEquals(300, shadowOf(a).getResultCode());
	}

	@Test
	public void scansTheSerialFromAQrCode() throws Exception {
		start(null);
		EditText serial = v(R.id.et_serial);
		// The touch lands 4 pixels inside the right padding, on the scan icon at the serial
		// field's right end.
		float x = serial.getWidth() - serial.getPaddingRight() - 4, y = serial.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		serial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Camera permission is asked for first. Granting it starts QrCodeScanActivity for a
		// result.
		assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
		shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA);
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
			new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(QrCodeScanActivity.class.getName(), scan.getComponent().getClassName());

		// A JSON code yields only its "u" value as the result; plain text such as "plain-42" comes
		// back unchanged.
		Intent result = scan(scan, "{\"v\":2,\"u\":\"UM12345678\",\"c\":\"x\",\"m\":\"IPC\",\"a\":\"\",\"d\":\"d\"}");
		assertEquals("UM12345678", result.getStringExtra("result"));
		assertEquals("plain-42", scan(scan, "plain-42").getStringExtra("result"));
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, result);
		assertEquals("UM12345678", text(R.id.et_serial));
	}

	/** Shows `text` as a QR code to the scan screen's camera; returns what the screen returned. */
	Intent scan(Intent intent, String text) throws Exception {
		QrCodeScanActivity s = Robolectric.buildActivity(QrCodeScanActivity.class, intent).setup().get();
		SurfaceView sv = s.findViewById(R.id.sv_scan);
		// Firing surfaceCreated by hand makes the activity open the camera and start the preview.
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(sv.getHolder());
		}
		assertTrue(shadowOf(s.camera).isPreviewing());
		Camera.Size size = s.camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// The code is two thirds of the preview height on each side and centred. For a 640×480
		// preview it is 320 pixels, offset 160 across and 80 down.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h * 2 / 3, h * 2 / 3);
		// An NV21 frame holds w×h luma bytes, then half as many chroma bytes. Filling with 128
		// gives neutral chroma, and each luma byte is set to 16 for dark modules or 235 for light
		// ones.
		byte[] nv21 = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int mx = i - (w - m.getWidth()) / 2, my = j - (h - m.getHeight()) / 2;
				boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
				nv21[j * w + i] = (byte) (dark ? 16 : 235);
			}
		}
		// A blank frame must not end the scan; only the frame carrying the code finishes the
		// activity with RESULT_OK.
		shadowOf(s.camera).invokePreviewCallback(new byte[w * h * 3 / 2]);
		assertFalse(s.isFinishing());
		shadowOf(s.camera).invokePreviewCallback(nv21);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		return shadowOf(s).getResultIntent();
	}
}
