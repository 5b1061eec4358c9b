/*
 * Supplies one row per option string to a list view, reusing recycled row views and showing the
 * check mark only on the row at selectedPosition.
 */
package com.taltalia.eye.dev.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tsvms.eye.R;

/** Rows of an option dialog; the selected row shows its check mark. */
public class DeviceOptionAdapter extends BaseAdapter {
	private final Context context;
	private final String[] options;
	/**
	 * Public so callers can move the mark. Visible rows redraw only after notifyDataSetChanged.
	 */
	public int selectedPosition;

	public DeviceOptionAdapter(Context context, String[] options, int selectedPosition) {
		this.context = context;
		this.options = options;
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return options.length;
	}

	@Override
	public String getItem(int position) {
		return options[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.adddev_option_item, parent, false);
		TextView text = (TextView) view.findViewById(R.id.tv_option);
		ImageView check = (ImageView) view.findViewById(R.id.iv_option_check);
		text.setText(options[position]);
		// Both states are set because a recycled view may arrive with the mark shown. INVISIBLE
		// rather than GONE keeps the icon's space, so row layout does not shift.
		check.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
