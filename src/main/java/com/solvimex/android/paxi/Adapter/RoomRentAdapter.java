/*
 * Fills the cells of a room grid, each showing a title, a name and a cost from the caller's list
 * at that position. The type given at construction picks the unpaid cell layout when it equals
 * "unpaid" in any case, and the paid layout otherwise.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvimex.android.paxi.Model.RoomRent;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

public class RoomRentAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<RoomRent> mOriginalValues;
    ArrayList<RoomRent> mDisplayedValues;
    String option = "null";
    String type = "paid";

    /**
     * The list is held by reference in both fields, and type decides the cell layout.
     */
    public RoomRentAdapter(Context context, String type, ArrayList<RoomRent> mArratList) {
        mContext = context;
        mOriginalValues = mArratList;
        mDisplayedValues = mArratList;
        this.type = type;
    }
    /**
     * Keeps type at "paid", so cells use the paid layout.
     */
    public RoomRentAdapter(Context context, ArrayList<RoomRent> mArratList) {
        mContext = context;
        mOriginalValues = mArratList;
        mDisplayedValues = mArratList;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();
    }

    @Override
    public RoomRent getItem(int position) {
        return mDisplayedValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0, so callers read room data through getItem.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {

            // The layout is chosen only on first inflation; since type is fixed per adapter,
            // recycled cells already have the right one.
            if(type.equalsIgnoreCase("unpaid"))
                view = mInflater.inflate(R.layout.grid_room_unpaid, parent, false);
            else
                view = mInflater.inflate(R.layout.grid_room_paid, parent, false);
        }

        // The three texts are set on every call, so a recycled cell shows only the current room.
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(mDisplayedValues.get(position).title);

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(mDisplayedValues.get(position).name);

        TextView cost = (TextView) view.findViewById(R.id.cost);
        cost.setText(mDisplayedValues.get(position).cost);

        return view;
    }
}
