// Stand-in for the MVP library's view contract (com.qing.mvpart, not served): what a screen offers its helpers.
package com.qing.mvpart.mvp;

import android.app.Activity;

public interface IView {
	Activity getActivity();

	void showLoading();

	void hideLoading();

	void showToast(String msg);

	void hideKeyboard();
}
