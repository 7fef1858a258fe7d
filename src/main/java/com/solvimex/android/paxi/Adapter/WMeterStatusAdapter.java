/*
 * Supplies a list view with meter status rows from MeterStatus entries in the row_wmeter layout.
 * getView fills the detail and label texts, then picks the label colour and the status icon
 * together from the status string.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvimex.android.paxi.Model.MeterStatus;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

public class WMeterStatusAdapter extends BaseAdapter{

	Context mContext;
	/**
	 * Both refer to the list passed to the constructor itself.
	 */
	ArrayList<MeterStatus> mOriginalValues, mDisplayedValues;
	String option = "null";

	public WMeterStatusAdapter(Context context, ArrayList<MeterStatus> mJobArrayList) {
		this.mContext = context;
		this.mOriginalValues = mJobArrayList;
		this.mDisplayedValues = mJobArrayList;
	}

	@Override
	public int getCount() {
		return mDisplayedValues.size();
	}

	@Override
	public MeterStatus getItem(int position) {
		return mDisplayedValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(v==null) {
			v = mInflater.inflate(R.layout.row_wmeter, parent, false);
		}

		TextView detail = (TextView) v.findViewById(R.id.detail);
		detail.setText(mDisplayedValues.get(position).detail);

		TextView status_label = (TextView) v.findViewById(R.id.status_label);
		status_label.setText(mDisplayedValues.get(position).status_label);

		ImageView icon_status = (ImageView) v.findViewById(R.id.icon_status);

		// Status is matched ignoring case, so "Warning" or "WARNING" gives yellow. Status must not
		// be null, because equalsIgnoreCase is called on it.
		if(mDisplayedValues.get(position).status.equalsIgnoreCase("warning")){
			status_label.setTextColor(v.getResources().getColor(R.color.mw_font_yellow));
			icon_status.setImageResource(R.drawable.yellow_water);
		}else if(mDisplayedValues.get(position).status.equalsIgnoreCase("critical")){
			status_label.setTextColor(v.getResources().getColor(R.color.mw_font_red));
			icon_status.setImageResource(R.drawable.red_water);
		}else{
			status_label.setTextColor(v.getResources().getColor(R.color.mw_font_turquoise2));
			icon_status.setImageResource(R.drawable.green_water);
		}

		return v;
	}
}
