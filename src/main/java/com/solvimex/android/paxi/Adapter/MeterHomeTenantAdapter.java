/*
 * Lists entries that each show a date, a time and a meter value taken from the caller's list at
 * that position. Rows are inflated once, and recycled views are refilled with the current entry on
 * each call.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvimex.android.paxi.Model.MeterHomeTenant;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

public class MeterHomeTenantAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<MeterHomeTenant> mOriginalValues;
    ArrayList<MeterHomeTenant> mDisplayedValues;
    String option = "null";

    /**
     * Both list fields hold the caller's list by reference, not a copy, so changes to it appear
     * after a refresh.
     */
    public MeterHomeTenantAdapter(Context context, ArrayList<MeterHomeTenant> mJobArrayList) {
        mContext = context;
        mOriginalValues = mJobArrayList;
        mDisplayedValues = mJobArrayList;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();
    }

    @Override
    public MeterHomeTenant getItem(int position) {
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
            view = mInflater.inflate(R.layout.row_meter_home_tenant, parent, false);
        }

        // All three texts are overwritten on every call, so a recycled row shows only the current
        // entry.
        TextView date = (TextView) view.findViewById(R.id.date);
        date.setText(mDisplayedValues.get(position).date);

        TextView time = (TextView) view.findViewById(R.id.time);
        time.setText(mDisplayedValues.get(position).time);

        TextView meter = (TextView) view.findViewById(R.id.meter);
        meter.setText(mDisplayedValues.get(position).meter);

        return view;
    }
}
