/*
 * Fills a grid of floor zone cells, each showing a title and a detail text from the caller's list
 * at that position. Helper lookups give callers a cell's id or title by position, for example
 * inside a click handler.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvimex.android.paxi.Model.UnitFloorZone;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

public class FloorZoneAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<UnitFloorZone> mOriginalValues;
    ArrayList<UnitFloorZone> mDisplayedValues;
    String option = "null";

    /**
     * Both list fields refer to the caller's list, not a copy.
     */
    public FloorZoneAdapter(Context context, ArrayList<UnitFloorZone> mArratList) {
        mContext = context;
        mOriginalValues = mArratList;
        mDisplayedValues = mArratList;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();
    }

    @Override
    public UnitFloorZone getItem(int position) {
        return mDisplayedValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0; the zone's own id comes from getFloorZoneId.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = mInflater.inflate(R.layout.grid_floorzone, parent, false);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(mDisplayedValues.get(position).title);

        TextView detail = (TextView) view.findViewById(R.id.detail);
        detail.setText(mDisplayedValues.get(position).detail);

        return view;
    }


    /**
     * The position must be from 0 to getCount() - 1, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public String getFloorZoneId(int position) {
        return mDisplayedValues.get(position).id;
    }

    public String getTitle(int position) {
        return mDisplayedValues.get(position).title;
    }
}
