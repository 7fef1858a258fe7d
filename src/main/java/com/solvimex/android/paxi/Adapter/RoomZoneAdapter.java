/*
 * Fills a grid of room cells, each showing the room's title and an icon that is visible only when
 * the room's status is "available", matched without regard to case. Helper lookups return a room's
 * id or title by position for callers.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvimex.android.paxi.Model.UnitRoomZone;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

public class RoomZoneAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<UnitRoomZone> mOriginalValues;
    ArrayList<UnitRoomZone> mDisplayedValues;
    String option = "null";

    /**
     * Both list fields hold the caller's list by reference, not a copy.
     */
    public RoomZoneAdapter(Context context, ArrayList<UnitRoomZone> mArratList) {
        mContext = context;
        mOriginalValues = mArratList;
        mDisplayedValues = mArratList;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();
    }

    @Override
    public UnitRoomZone getItem(int position) {
        return mDisplayedValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0; the room's own id comes from getRoomId or getId.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = mInflater.inflate(R.layout.grid_roomzone, parent, false);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(mDisplayedValues.get(position).title);

        // Both branches set the visibility, so a recycled cell never keeps the previous room's
        // icon state. INVISIBLE keeps the icon's space, so every cell has the same layout. A null
        // status throws NullPointerException.
        if(mDisplayedValues.get(position).status.equalsIgnoreCase("available")) {
            ImageView im_man = (ImageView) view.findViewById(R.id.im_man);
            im_man.setVisibility(View.VISIBLE);
        } else {
            ImageView im_man = (ImageView) view.findViewById(R.id.im_man);
            im_man.setVisibility(View.INVISIBLE);
        }

        return view;
    }


    /**
     * getRoomId and getId both return the same id field.
     */
    public String getRoomId(int position) {
        return mDisplayedValues.get(position).id;
    }

    public String getTitle(int position) {
        return mDisplayedValues.get(position).title;
    }

    public String getId(int position) {
        return mDisplayedValues.get(position).id;
    }
}
