package com.taltalia.eye.sdk.check.serial;

import android.content.Context;

import com.taltalia.eye.publico.widget.dialog.TipDialog;
import com.tsvms.eye.R;

import java.util.regex.Pattern;

/**
 * Recognises serials of device families this app cannot add (dash-grouped ids such as
 * "ABCD-123456-EFGHJ" used by other P2P clouds), so the user is told why instead of "invalid".
 */
public class DeviceSupportChecker {
	private static final Pattern FOREIGN = Pattern.compile("^[A-Za-z]{3,6}-\\d{5,8}-[A-Za-z]{4,6}$");

	public static boolean matchesSerial(String serial) {
		return serial != null && FOREIGN.matcher(serial.trim()).matches();
	}

	/** Shows the not-supported prompt; onConfirm (may be null) runs when it is confirmed. */
	public static void showPrompt(Context context, final Runnable onConfirm) {
		final TipDialog dialog = new TipDialog(context);
		dialog.setMessage(R.string.device_not_supported);
		dialog.setPositiveButton(R.string.general_confirm, new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				if (onConfirm != null) {
					onConfirm.run();
				}
			}
		});
		dialog.show();
	}
}
