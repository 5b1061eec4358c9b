/*
 * Drives the add-device activity the way a user would, for subclasses to script. start builds and
 * resumes the activity through Robolectric and keeps it in the field that every other view helper
 * reads, so it must come first. Typing and tapping run the paused main looper so posted work
 * happens. choose, toast and listFile then read back what the screen produced: dialog rows, the
 * last toast and the JSON device list the client core saved.
 */
package com.taltalia.eye.device.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Player.web.response.DevItemInfo;
import com.Player.web.websocket.ClientCore;
import com.alibaba.fastjson.JSON;
import com.qing.mvpart.util.ClickUtil;
import com.taltalia.eye.App;
import com.taltalia.eye.device.view.fragment.DeviceManageFragment;
import com.tsvms.eye.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The add-device screen driven as a person does: typing, tapping, waiting for the screen to answer. */
abstract class AppScreen {
	AddDeviceActivity a;

	@Before
	public void clean() {
		DeviceManageFragment.deviceNames.clear();
		ClickUtil.isFastClick(0); // forget the last click of an earlier test
		// Deletes the saved device list so listFile sees only what the current test writes;
		// listFile throws if nothing was saved since.
		new File(ClientCore.getInstance().localFilePath).delete();
	}

	AddDeviceActivity start(Intent intent) {
		ActivityController<AddDeviceActivity> c = Robolectric.buildActivity(AddDeviceActivity.class, intent);
		return a = c.setup().get();
	}

	<T extends View> T v(int id) {
		return a.findViewById(id);
	}

	String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	void type(int id, String s) {
		EditText e = v(id);
		// Fails the test when the field is hidden or disabled, since a user could not type into
		// it.
		assertTrue(e.isShown() && e.isEnabled());
		e.requestFocus();
		e.getText().clear();
		e.getText().append(s);
	}

	void tap(View view) {
		// Moves the main looper's clock on a second, running what was posted in that time, before
		// the click; idle afterwards runs what the click posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(view.isShown());
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int id) {
		tap(v(id));
	}

	void save() {
		tap(R.id.iv_title_right);
	}

	/** Taps row `pos` of the option dialog that is open. */
	void choose(int pos) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_adddev);
		// Builds a row view from the adapter to pass as the clicked row, and passes the position
		// as its id too.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 400 tries 25 ms apart, about 10 s, idling the main looper each time.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue("screen did not answer", done.getAsBoolean());
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String s(int id) {
		return App.getInstance().getString(id);
	}

	/** The SDK's local device list as stored on disk. */
	static List<DevItemInfo> listFile() throws Exception {
		File f = new File(ClientCore.getInstance().localFilePath);
		return JSON.parseArray(new String(Files.readAllBytes(f.toPath()), "UTF-8"), DevItemInfo.class);
	}
}
