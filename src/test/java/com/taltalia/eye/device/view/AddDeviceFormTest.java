/*
 * Checks the add-device screen's form through AppScreen helpers: start(null) opens it with no
 * device, and type(), save(), toast() and v() work the form and read what it showed. The first
 * test checks the fields and defaults of a new add. The others fill the form step by step and
 * press save after each step, so each check is met in the order the screen runs them. Each failed
 * check is read back as a toast, or as a dialog's tip message through tip().
 */
package com.taltalia.eye.device.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Player.web.response.DevItemInfo;
import com.taltalia.eye.App;
import com.taltalia.eye.device.view.fragment.DeviceManageFragment;
import com.tsvms.eye.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The launcher screen opens in EDIT mode with its form; the add path's form checks. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceFormTest extends AppScreen {

	@Test
	public void opensInEditModeWithItsForm() {
		start(null);
		assertEquals(s(R.string.add_dev), text(R.id.tv_title));
		assertTrue(v(R.id.iv_title_back).isShown() && v(R.id.iv_title_right).isShown());
		// The device type starts at serial-number mode, where the channel count is fixed at "1"
		// and the server field and preview button are hidden.
		assertEquals("Serial number", text(R.id.et_devtype));
		for (int id : new int[] { R.id.et_name, R.id.et_serial, R.id.et_uname, R.id.et_pwd }) {
			assertTrue(v(id).isShown() && v(id).isEnabled());
		}
		// Index 2 of the compound drawables is the right-hand one, the icon that AddDeviceJobsTest
		// touches to scan a QR code.
		assertNotNull(((EditText) v(R.id.et_serial)).getCompoundDrawables()[2]);
		assertEquals("admin", text(R.id.et_uname));
		assertEquals("", text(R.id.et_pwd));
		assertEquals("1", text(R.id.et_chanel));
		assertFalse(v(R.id.et_chanel).isEnabled());
		assertEquals("Sub stream", text(R.id.et_real));
		assertEquals("Main stream", text(R.id.et_playback));
		assertEquals(View.GONE, v(R.id.et_server).getVisibility());
		assertEquals(View.GONE, v(R.id.to_preview).getVisibility());
	}

	/**
	 * Reads the message of the latest dialog, used by the checks that report through a dialog
	 * rather than a toast.
	 */
	String tip() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_tip_message)).getText().toString();
	}

	@Test
	public void serialFormChecksStopTheAdd() throws Exception {
		start(null);
		save();
		assertEquals(s(R.string.input_device_name), toast());
		type(R.id.et_name, "  ");
		save();
		// A name of only spaces is treated as empty.
		assertEquals(s(R.string.input_device_name), toast()); // spaces are no name
		type(R.id.et_name, "Door");
		save();
		assertEquals(s(R.string.input_serial), toast());
		type(R.id.et_serial, "UM12345678");
		type(R.id.et_uname, "");
		save();
		assertEquals(s(R.string.input_username), toast());
		type(R.id.et_uname, "admin");
		type(R.id.et_serial, "UM-1");
		// A serial that passes the empty checks can still be refused: a malformed one as an
		// invalid id, an unknown form as not supported.
		save();
		assertEquals(s(R.string.device_invalid_uid), tip());
		type(R.id.et_serial, "ABCD-123456-EFGHJ");
		save();
		assertEquals(s(R.string.device_not_supported), tip());
		type(R.id.et_serial, "UM12345678");
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, the save stops with net_error. The old network is put back so
		// the next check is reached.
		shadowOf(cm).setActiveNetworkInfo(null);
		save();
		assertEquals(s(R.string.net_error), tip());
		shadowOf(cm).setActiveNetworkInfo(net);
		DeviceManageFragment.deviceNames.add("Door");
		save();
		assertEquals(s(R.string.devicename_already_exist), toast());
		// After the duplicate-name toast, the form stays editable.
		shadowOf(getMainLooper()).idle();
		assertTrue(v(R.id.et_name).isEnabled());
	}

	@Test
	public void addressFormChecks() throws Exception {
		start(null);
		tap(R.id.et_devtype);
		// Option 1 switches the form to address mode, where the server address and port are
		// checked instead of the serial.
		choose(1);
		type(R.id.et_name, "Gate");
		type(R.id.et_server, "");
		save();
		assertEquals(s(R.string.input_service_address), toast());
		type(R.id.et_server, "bad_host!");
		save();
		assertEquals(s(R.string.IP_DNSS_address_error), toast());
		type(R.id.et_server_port, " ");
		save();
		assertEquals(s(R.string.input_service_port), toast());
		// a port beyond int's range ends the add and its loading
		type(R.id.et_server, "127.0.0.1");
		type(R.id.et_server_port, "99999999999");
		// Kept so that the loading dialog opened by save can be told apart from the type-choice
		// dialog.
		android.app.Dialog options = ShadowDialog.getLatestDialog();
		save();
		assertTrue(options != ShadowDialog.getLatestDialog()); // the loading shows
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refusedProbeKeepsTheTypedChannelCount() throws Exception {
		start(null);
		type(R.id.et_name, "Yard");
		type(R.id.et_serial, "xm0011223344aabb");
		type(R.id.et_pwd, "wrong");
		save();
		waitFor(() -> DeviceManageFragment.deviceNames.contains("Yard"));
		List<DevItemInfo> list = listFile();
		assertEquals(2, list.size());
		assertEquals(1, list.get(0).dev_ch_num);
		assertEquals("1", text(R.id.et_chanel));
	}

	static android.os.Looper getMainLooper() {
		return android.os.Looper.getMainLooper();
	}
}
