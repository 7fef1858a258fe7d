/*
 * Shows the tenant's rent list from a JSON array handed in through newInstance. The array travels
 * as a string in the fragment arguments, and refreshContent parses it again on each call. Each
 * element becomes a RentPayment for RentPaymentAdapter, with texts localized by the stored lang.
 * Tapping a row opens the rent detail screen for that row's rent_key, and on return the list is
 * rebuilt from the same arguments.
 */
package com.solvimex.android.paxi.tenant;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvimex.android.paxi.Adapter.RentPaymentAdapter;
import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.Model.RentPayment;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TntFragmentRents extends Fragment{

    private String TAG = TntFragmentRents.class.getSimpleName();

    private static final String PaxiData = "paxi_data";

    private PaxiApi PaxiApi;

    private long mLastClickTime = 0;

    private Dialog alert;

    private JSONArray messageArr;

    View v;

    private int REQUEST_RENT_DETAIL = 4;

    private String token;

    /**
     * The arguments keep only the array's toString form; a null array would throw here.
     */
    public static TntFragmentRents newInstance(JSONArray messageArr) {
        TntFragmentRents myFragment = new TntFragmentRents();

        Log.d("messageObj-OwnHome :", "" + messageArr);

        Bundle args = new Bundle();

        args.putString("messageObj", messageArr.toString());
        myFragment.setArguments(args);

        return myFragment;
    }

    public void refreshContent() {
        try {
            Log.d(TAG, "refreshContent: " + getArguments());
            // The arguments are the only data source, so each refresh shows the array given at
            // creation.
            messageArr = new JSONArray(getArguments().getString("messageObj"));

            //get data
            ArrayList<RentPayment> list_RentPayment = new ArrayList<>();
            try {
                // Every element must have all five string fields. The first element that fails
                // stops the loop, keeping the items already added.
                for(int i=0; i<messageArr.length(); i++) {
                    list_RentPayment.add(new RentPayment(
                            messageArr.getJSONObject(i).getString("rent_key")
                            ,messageArr.getJSONObject(i).getString("status")
                            ,messageArr.getJSONObject(i).getString("status_label")
                            ,messageArr.getJSONObject(i).getString("line1")
                            ,messageArr.getJSONObject(i).getString("line2")
                    ));
                }
            } catch (JSONException e) {
                Log.d(TAG, "getDetail: " + e.getMessage());
            }

            SharedPreferences shared = getContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);

            //initial Localization Text
            final LangAdmin langAdmin = new LangAdmin(shared.getString("admin_label", ""));
            final String lang = shared.getString("lang", "not found!");

            final RentPaymentAdapter adapter = new RentPaymentAdapter(getActivity(), list_RentPayment, langAdmin, lang);
            final ListView listView = (ListView) v.findViewById(R.id.listView);

            TextView txt_title = (TextView) v.findViewById(R.id.txt_title);
            // If the rent label lookup throws, the outer catch skips setAdapter and the click
            // listener, so the list stays empty.
            txt_title.setText(langAdmin.rent.getString(lang));
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent intent = new Intent(getActivity(), TntRentDetailActivity.class);
                    intent.putExtra("rent_key", adapter.getItem(position).rent_key);
                    // Passes request code 4, though onActivityResult below does not check it.
                    startActivityForResult(intent, REQUEST_RENT_DETAIL);
                }
            });

        } catch (JSONException e) {
            Log.d(TAG, "onCreateView: " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.tab_tnt_rents, container, false);

        refreshContent();

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Refreshes on any request or result code.
        refreshContent();
    }

}
