/*
 * Supplies a list view with webboard topic rows from Society entries. Each row_society row shows
 * the title and one text made of line1, line2 and line3 separated by spaces.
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

public class SocietyWebboardAdapter extends BaseAdapter{

	Context mContext;
	/**
	 * Shares the list object passed in, so getCount follows its current size. getItem hands back
	 * the whole Society at a position, including fields such as webboard_id that the row does not
	 * show.
	 */
	ArrayList<Society> mOriginalValues, mDisplayedValues;
	String option = "null";

	public SocietyWebboardAdapter(Context context, ArrayList<Society> mJobArrayList) {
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
		title.setText(mDisplayedValues.get(position).title);

		TextView s_datetime = (TextView) v.findViewById(R.id.s_datetime);
		// For example, lines "A", "B" and "C" display as "A B C".
		s_datetime.setText(mDisplayedValues.get(position).line1 + " " + mDisplayedValues.get(position).line2 + " " + mDisplayedValues.get(position).line3);

		return v;
	}
}
