// Stand-in for the MVP library's permission helper (com.qing.mvpart, not served): checks the permission through
// the context; when it is missing, asks the system and hands the answer to the waiting request.
package com.qing.mvpart.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

import com.qing.mvpart.mvp.IView;

public class AndPermissionUtils {
	public static final int REQUEST_CODE = 0x7a11;
	private static SimpleRequestPermission pending;

	public static void requestCamera(IView view, SimpleRequestPermission request) {
		request(view.getActivity(), request, Manifest.permission.CAMERA);
	}

	public static void request(Activity activity, SimpleRequestPermission request, String... permissions) {
		boolean granted = true;
		for (String p : permissions) {
			// checkPermission works before API 23 too, where every declared permission is granted at install
			granted &= activity.checkPermission(p, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			request.onGranted();
		} else {
			pending = request;
			activity.requestPermissions(permissions, REQUEST_CODE);
		}
	}

	/** Called from the activity's onRequestPermissionsResult. */
	public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		SimpleRequestPermission request = pending;
		if (requestCode != REQUEST_CODE || request == null) {
			return;
		}
		pending = null;
		boolean granted = grantResults.length > 0;
		for (int r : grantResults) {
			granted &= r == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			request.onGranted();
		} else {
			request.onDenied();
		}
	}

	public abstract static class SimpleRequestPermission {
		protected final IView view;

		public SimpleRequestPermission(IView view) {
			this.view = view;
		}

		public abstract void onGranted();

		public void onDenied() {
			view.showToast("Permission denied");
		}
	}
}
