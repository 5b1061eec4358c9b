/*
 * Base for screens that put a custom title bar (back icon, title, right icon) into the platform
 * action bar. The screen's title, the back key and simple dialogs are routed through that bar.
 * onCreate inflates the bar and installs it, then creates the presenter, and only after that runs
 * the subclass hooks, so the bar's views exist before any hook runs. setTitle reaches the bar's
 * text through onTitleChanged, and the back key runs whatever listener setTitleBar registered. One
 * loading dialog is built on first use and reused after that.
 */
package com.taltalia.eye.publico.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qing.mvpart.util.AndPermissionUtils;
import com.taltalia.eye.publico.widget.dialog.TipDialog;
import com.tsvms.eye.R;

/**
 * A screen with a title bar (back icon, title, right icon) in the action bar. onCreate sets the
 * layout, then calls initView and initData in that order.
 */
public abstract class TitlebarBaseActivity<P> extends Activity {
	protected P presenter;
	private TextView titleView;
	private ImageView backView;
	private ImageView rightView;
	private OnClickListener backListener;
	private Dialog loadingDialog;

	public abstract int getLayoutId();

	public abstract P createPresenter();

	public abstract void initView(Bundle savedInstanceState);

	public abstract void initData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// Inflated with no parent; its size comes from the MATCH_PARENT layout params given to
		// setCustomView below.
		View bar = getLayoutInflater().inflate(R.layout.publico_titlebar, null);
		titleView = (TextView) bar.findViewById(R.id.tv_title);
		backView = (ImageView) bar.findViewById(R.id.iv_title_back);
		rightView = (ImageView) bar.findViewById(R.id.iv_title_right);
		ActionBar actionBar = getActionBar();
		// With no action bar the title bar is never shown, but its views were still found above,
		// so the setters keep working.
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.public_titlebar_bg)));
			actionBar.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Made before initView and initData so both hooks can already use it.
		presenter = createPresenter();
		initView(savedInstanceState);
		initData();
	}

	public void setTitleBar(String title, int backIcon, OnClickListener onBack) {
		setTitle(title);
		backView.setImageResource(backIcon);
		// Kept so that onBackPressed can run the same listener as a tap on the icon.
		backListener = onBack;
		backView.setOnClickListener(onBack);
	}

	public void setTitleRightButton(int icon, OnClickListener listener) {
		setTitleRightIcon(icon);
		rightView.setOnClickListener(listener);
	}

	public void setTitleRightIcon(int icon) {
		rightView.setImageResource(icon);
		// Made visible here whatever the layout's starting visibility is.
		rightView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Guards a title change that arrives before onCreate has found the view.
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/** The back key does what the title bar's back icon does. */
	@Override
	public void onBackPressed() {
		if (backListener != null) {
			backListener.onClick(backView);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AndPermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
	}

	public Activity getActivity() {
		return this;
	}

	public LayoutInflater getInflater() {
		return getLayoutInflater();
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToastRes(int resId) {
		showToast(getString(resId));
	}

	/** A message the user confirms. */
	public void showTip(int resId) {
		// A new dialog on each call, so two quick calls show two stacked dialogs.
		TipDialog tip = new TipDialog(this);
		tip.setMessage(resId);
		tip.show();
	}

	public void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new Dialog(this, R.style.MyDialog);
			loadingDialog.setContentView(R.layout.dialog_loading);
			// Not cancelable, so the back key cannot close it; only hideLoading does.
			loadingDialog.setCancelable(false);
		}
		// No dialog is shown once the activity is finishing, since its window may already be going
		// away.
		if (!isFinishing()) {
			loadingDialog.show();
		}
	}

	public void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	public String getInputText(EditText edit) {
		return edit.getText().toString();
	}

	public void setInputText(EditText edit, String text) {
		edit.setText(text == null ? "" : text);
		// Puts the cursor after the last character.
		edit.setSelection(edit.getText().length());
	}

	/** True when the field holds nothing but spaces. */
	public boolean TipsEmpty(EditText edit) {
		return TextUtils.isEmpty(getInputText(edit).trim());
	}
}
