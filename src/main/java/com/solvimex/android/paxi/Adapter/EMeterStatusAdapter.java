/*
 * Shows a list of meter status entries, one row per item, each with a detail text, a status label
 * and a coloured lightning icon. The caller's list is held by reference, and getView reads the
 * item at the requested position, reusing a recycled row view when the list supplies one.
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

public class EMeterStatusAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<MeterStatus> mOriginalValues;
    ArrayList<MeterStatus> mDisplayedValues;
    String option = "null";

    /**
     * Both list fields point at the caller's list rather than a copy, so later changes to that
     * list show up once the list view is told to refresh.
     */
    public EMeterStatusAdapter(Context context, ArrayList<MeterStatus> mJobArrayList) {
        mContext = context;
        mOriginalValues = mJobArrayList;
        mDisplayedValues = mJobArrayList;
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = mInflater.inflate(R.layout.row_emeter, parent, false);
        }

        TextView detail = (TextView) view.findViewById(R.id.detail);
        detail.setText(mDisplayedValues.get(position).detail);

        TextView status_label = (TextView) view.findViewById(R.id.status_label);
        status_label.setText(mDisplayedValues.get(position).status_label);

        ImageView icon_status = (ImageView) view.findViewById(R.id.icon_status);

        // The status is matched without regard to case: "warning" gives yellow text and icon,
        // "danger" gives red, and any other value gives turquoise text with a green icon. Each
        // branch sets both colour and icon, so a recycled row never keeps the previous item's
        // look. A null status throws NullPointerException here.
        if(mDisplayedValues.get(position).status.equalsIgnoreCase("warning")) {
            status_label.setTextColor(view.getResources().getColor(R.color.mw_font_yellow));
            icon_status.setImageResource(R.drawable.yellow_lighting);
        } else if(mDisplayedValues.get(position).status.equalsIgnoreCase("danger")) {
            status_label.setTextColor(view.getResources().getColor(R.color.mw_font_red));
            icon_status.setImageResource(R.drawable.red_lighting);
        } else {
            status_label.setTextColor(view.getResources().getColor(R.color.mw_font_turquoise2));
            icon_status.setImageResource(R.drawable.green_lighting);
        }

        return view;
    }
}
