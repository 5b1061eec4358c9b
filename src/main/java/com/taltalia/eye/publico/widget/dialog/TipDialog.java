/*
 * A dialog in the MyDialog style showing a string resource and one button, which dismisses it
 * unless setPositiveButton gives it an action.
 */
package com.taltalia.eye.publico.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tsvms.eye.R;

/** A message with one confirm button. */
public class TipDialog extends Dialog {
	private final TextView messageView;
	private final Button positiveButton;

	public TipDialog(Context context) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.dialog_tip);
		messageView = (TextView) findViewById(R.id.tv_tip_message);
		positiveButton = (Button) findViewById(R.id.btn_tip_ok);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setMessage(int resId) {
		messageView.setText(resId);
	}

	/**
	 * A non-null action runs instead of dismissing, so it must close the dialog itself, as
	 * DeviceSupportChecker's prompt does.
	 */
	public void setPositiveButton(int textId, final Runnable action) {
		positiveButton.setText(textId);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (action != null) {
					action.run();
				} else {
					dismiss();
				}
			}
		});
	}
}
