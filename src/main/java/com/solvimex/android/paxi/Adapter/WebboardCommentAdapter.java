/*
 * Supplies a list view with comment rows from Comment entries in the row_webboard_comment layout.
 * Each row shows the author name, the message and the date.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvimex.android.paxi.Model.Comment;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

public class WebboardCommentAdapter extends BaseAdapter{

	Context mContext;
	/**
	 * Both hold the list object passed to the constructor, so the caller's changes to it are what
	 * the adapter counts and shows.
	 */
	ArrayList<Comment> mOriginalValues, mDisplayedValues;
	String option = "null";

	public WebboardCommentAdapter(Context context, ArrayList<Comment> mJobArrayList) {
		this.mContext = context;
		this.mOriginalValues = mJobArrayList;
		this.mDisplayedValues = mJobArrayList;
	}

	@Override
	public int getCount() {
		return mDisplayedValues.size();
	}

	@Override
	public Comment getItem(int position) {
		return mDisplayedValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new row only when the list view has no row to recycle. All three texts are
		// rewritten on every call.
		if(v==null) {
			v = mInflater.inflate(R.layout.row_webboard_comment, parent, false);
		}

		TextView name = (TextView) v.findViewById(R.id.name);
		name.setText(mDisplayedValues.get(position).name);

		TextView msg = (TextView) v.findViewById(R.id.msg);
		msg.setText(mDisplayedValues.get(position).msg);

		TextView date = (TextView) v.findViewById(R.id.date);
		date.setText(mDisplayedValues.get(position).date);

		return v;
	}
}
