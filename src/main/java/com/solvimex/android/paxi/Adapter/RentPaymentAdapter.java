/*
 * Lists rent payment entries, each row showing a coloured status label, four captions in the
 * chosen language, and the entry's rent key and two text lines. Captions are looked up in the
 * LangAdmin object by the lang key on every getView call. A failed lookup is logged, and the rest
 * of that row's filling is skipped.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.Model.RentPayment;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

import org.json.JSONException;

public class RentPaymentAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<RentPayment> mOriginalValues;
    ArrayList<RentPayment> mDisplayedValues;
    String option = "null";
    /**
     * Key used to pick each caption's text; it stays "th" unless the four-argument constructor
     * passes another.
     */
    String lang = "th";
    LangAdmin langAdmin;
    /**
     * The list is kept by reference in both fields, and langAdmin and lang supply the captions.
     */
    public RentPaymentAdapter(Context context, ArrayList<RentPayment> mJobArrayList, LangAdmin langAdmin, String lang) {
        mContext = context;
        mOriginalValues = mJobArrayList;
        mDisplayedValues = mJobArrayList;
        this.langAdmin = langAdmin;
        this.lang = lang;
    }

    /**
     * Leaves langAdmin null and lang at "th".
     */
    public RentPaymentAdapter(Context context, ArrayList<RentPayment> mJobArrayList) {
        mContext = context;
        mOriginalValues = mJobArrayList;
        mDisplayedValues = mJobArrayList;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();
    }

    @Override
    public RentPayment getItem(int position) {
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

        if (view == null) {
            view = mInflater.inflate(R.layout.row_rent_payment, parent, false);
        }

        // status_label is filled before any caption lookup, so it shows even when a lookup fails.
        // Everything after the failing lookup, including the colour, the rent key and both lines,
        // keeps what the recycled view held.
        try {
            TextView status_label = (TextView) view.findViewById(R.id.status_label);
            status_label.setText(mDisplayedValues.get(position).status_label);

            TextView txt_status = (TextView) view.findViewById(R.id.txt_status);
            // langAdmin must be non-null here, because a null one throws NullPointerException,
            // which the JSONException catch does not handle. Each caption gets " : " appended, so
            // "Status" shows as "Status : ".
            txt_status.setText(langAdmin.status.getString(this.lang) + " : ");

            TextView txt_billing_id = (TextView) view.findViewById(R.id.txt_billing_id);
            txt_billing_id.setText(langAdmin.billing_id.getString(this.lang) + " : ");

            TextView txt_rent_month = (TextView) view.findViewById(R.id.txt_rent_month);
            txt_rent_month.setText(langAdmin.rent_month.getString(this.lang) + " : ");

            TextView txt_rent_total = (TextView) view.findViewById(R.id.txt_rent_total);
            txt_rent_total.setText(langAdmin.rent_total.getString(this.lang) + " : ");

            // The status is matched without regard to case: "wait_approve" gives yellow, "pending"
            // gives red, and any other value gives turquoise.
            if(mDisplayedValues.get(position).status.equalsIgnoreCase("wait_approve")) {
                status_label.setTextColor(view.getResources().getColor(R.color.mw_font_yellow));
            } else if(mDisplayedValues.get(position).status.equalsIgnoreCase("pending")) {
                status_label.setTextColor(view.getResources().getColor(R.color.mw_font_red));
            } else {
                status_label.setTextColor(view.getResources().getColor(R.color.mw_font_turquoise2));
            }

            TextView rent_key = (TextView) view.findViewById(R.id.rent_key);
            rent_key.setText(mDisplayedValues.get(position).rent_key);

            TextView line1 = (TextView) view.findViewById(R.id.line1);
            line1.setText(mDisplayedValues.get(position).line1);

            TextView line2 = (TextView) view.findViewById(R.id.line2);
            line2.setText(mDisplayedValues.get(position).line2);
        } catch (JSONException e) {
            Log.d("RenatPaymentAdapter", "getView: " + e.getMessage());
        }

        return view;
    }
}
