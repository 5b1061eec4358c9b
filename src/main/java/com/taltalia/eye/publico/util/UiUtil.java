package com.taltalia.eye.publico.util;

import android.util.DisplayMetrics;

import com.taltalia.eye.App;

/** Screen metrics for sizing views in code; init reads them from the app. */
public class UiUtil {
	public static float density = 1f;
	public static int screenWidth;
	public static int screenHeight;

	public static void init() {
		DisplayMetrics dm = App.getInstance().getResources().getDisplayMetrics();
		density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
}
