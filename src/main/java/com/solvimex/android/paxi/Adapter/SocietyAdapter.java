/*
 * Supplies a list view with rows built from Society entries, one row_society row per entry showing
 * the title and the three line fields. The list view sizes itself from getCount and calls getView
 * for each visible position, passing back a scrolled-off row when it has one.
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

public class SocietyAdapter extends BaseAdapter{

	Context mContext;
	/**
	 * Both names point at the very list given to the constructor, not a copy, so the caller's
	 * later changes to it are what getCount and getView see.
	 */
	ArrayList<Society> mOriginalValues, mDisplayedValues;
	String option = "null";

	public SocietyAdapter(Context context, ArrayList<Society> mJobArrayList) {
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

		TextView line1 = (TextView) v.findViewById(R.id.line1);
		line1.setText(mDisplayedValues.get(position).line1);

		TextView line2 = (TextView) v.findViewById(R.id.line2);
		line2.setText(mDisplayedValues.get(position).line2);

		TextView line3 = (TextView) v.findViewById(R.id.line3);
		line3.setText(mDisplayedValues.get(position).line3);

		TextView title = (TextView) v.findViewById(R.id.s_title);
		title.setText(mDisplayedValues.get(position).title);

		return v;
	}
}
