/*
 * Lists complaint log entries, one row per item, filling a status label, a name and a comment text
 * from the caller's list at that position. Rows are inflated once, and recycled views are refilled
 * on each call.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvimex.android.paxi.Model.LogComplain;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

public class LogComplainAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<LogComplain> mOriginalValues;
    ArrayList<LogComplain> mDisplayedValues;
    String option = "null";

    /**
     * Stores the caller's list in both fields by reference, so the rows follow changes to that
     * list after a refresh.
     */
    public LogComplainAdapter(Context context, ArrayList<LogComplain> mJobArrayList) {
        mContext = context;
        mOriginalValues = mJobArrayList;
        mDisplayedValues = mJobArrayList;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();
    }

    @Override
    public LogComplain getItem(int position) {
        return mDisplayedValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell entries apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = mInflater.inflate(R.layout.row_log_complain, parent, false);
        }

        // All three texts are set on every call, so a recycled row never shows a previous entry's
        // text.
        TextView status_label = (TextView) view.findViewById(R.id.status_label);
        status_label.setText(mDisplayedValues.get(position).status_label);

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(mDisplayedValues.get(position).name);

        TextView comment = (TextView) view.findViewById(R.id.comment);
        comment.setText(mDisplayedValues.get(position).comment);


        return view;
    }
}
