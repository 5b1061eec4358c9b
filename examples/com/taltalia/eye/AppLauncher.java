/*
 * Renders AddDeviceActivity to a PNG under Robolectric. main stores the target path in a system
 * property and runs the Screen test. The test builds the activity on a 360x640 dp xhdpi display
 * and lays out its decor view at full display size. It then draws the view into a bitmap and
 * writes that bitmap as a PNG. The exit status is 0 only when the test passed.
 */
package com.taltalia.eye;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.taltalia.eye.device.view.AddDeviceActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: App, then its launcher screen AddDeviceActivity (EDIT mode),
 * and writes a screenshot PNG (path: first argument, default target/add-device.png).
 */
public class AppLauncher {
	public static void main(String[] args) {
		// a property, because the screen runs in Robolectric's own class loader
		System.setProperty("screenshot", args.length > 0 ? args[0] : "target/add-device.png");
		// Robolectric then instruments the Android classes itself instead of using its
		// preinstrumented jars.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public static class Screen {
		@Test
		public void show() throws Exception {
			AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
			View root = activity.getWindow().getDecorView();
			// At xhdpi one dp is two pixels, so these qualifiers give a 720x1280 pixel display.
			int w = root.getResources().getDisplayMetrics().widthPixels;
			int h = root.getResources().getDisplayMetrics().heightPixels;
			// EXACTLY specs followed by an explicit layout give the decor view the full display
			// size before it is drawn, whatever layout pass setup did or did not run.
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// NATIVE graphics mode makes this draw produce real pixels in the bitmap.
			root.draw(new Canvas(bitmap));
			// getAbsoluteFile makes sure a bare file name still has a parent folder for mkdirs.
			File file = new File(System.getProperty("screenshot")).getAbsoluteFile();
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot of " + activity.getTitle() + ": " + file);
		}
	}
}
