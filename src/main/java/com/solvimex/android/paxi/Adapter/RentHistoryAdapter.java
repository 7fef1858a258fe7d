/*
 * Lists rent history entries, one row per item with a number, a month label and a cost from the
 * caller's list. The cost of the first row is coloured yellow, and the cost of every later row is
 * turquoise.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvimex.android.paxi.Model.RentHistory;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

public class RentHistoryAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<RentHistory> mOriginalValues;
    ArrayList<RentHistory> mDisplayedValues;
    String option = "null";

    /**
     * Both list fields hold the caller's list by reference, not a copy.
     */
    public RentHistoryAdapter(Context context, ArrayList<RentHistory> mJobArrayList) {
        mContext = context;
        mOriginalValues = mJobArrayList;
        mDisplayedValues = mJobArrayList;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();
    }

    @Override
    public RentHistory getItem(int position) {
        return mDisplayedValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only the first row is recoloured; a reused view gets the layout's colour back.
        if (view == null) {
            view = mInflater.inflate(R.layout.row_rent_history, parent, false);
        }

        TextView no = (TextView) view.findViewById(R.id.no);
        no.setText(mDisplayedValues.get(position).no);

        TextView month = (TextView) view.findViewById(R.id.month);
        month.setText(mDisplayedValues.get(position).label);

        TextView cost = (TextView) view.findViewById(R.id.cost);
        cost.setText(mDisplayedValues.get(position).cost);

        // Position 0 takes yellow and every other position takes turquoise. Both branches set a
        // colour, so a recycled row always gets the colour for its new position; for example, a
        // view first used for row 0 and reused for row 7 turns turquoise.
        if(position < 1)
            cost.setTextColor(view.getResources().getColor(R.color.mw_font_yellow));
        else
            cost.setTextColor(view.getResources().getColor(R.color.mw_font_turquoise));

        return view;
    }
}
