/*
 * Supplies a list view with complaint rows from Society entries, using the row_society layout.
 * Each row shows the entry's detail in the title view and its three line fields, joined by spaces,
 * in the date-time view.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvimex.android.paxi.Model.Society;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

public class SocietyComplainAdapter extends BaseAdapter{

	Context mContext;
	ArrayList<Society> mOriginalValues, mDisplayedValues;
	String option = "null";

	public SocietyComplainAdapter(Context context, ArrayList<Society> mJobArrayList) {
		this.mContext = context;
		this.mOriginalValues = mJobArrayList;
		this.mDisplayedValues = mJobArrayList;
	}

	@Override
	public int getCount() {
		return mDisplayedValues.size();
	}

	@Override
	public Society getItem(int position) {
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
			v = mInflater.inflate(R.layout.row_society, parent, false);
		}

		TextView title = (TextView) v.findViewById(R.id.s_title);
		// Shows detail rather than title, because the complaint constructor of Society leaves
		// title null.
		title.setText(mDisplayedValues.get(position).detail);

		TextView s_datetime = (TextView) v.findViewById(R.id.s_datetime);
		// Java string joining writes a null field as the text null, so line1 "A", line2 "B" and a
		// null line3 show as "A B null".
		s_datetime.setText(mDisplayedValues.get(position).line1 + " " + mDisplayedValues.get(position).line2 + " " + mDisplayedValues.get(position).line3);

		return v;
	}
}
