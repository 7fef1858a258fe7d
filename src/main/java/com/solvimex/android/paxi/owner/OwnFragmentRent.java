/*
 * Shows one month's rent-collection summary for an owner: the paid percentage as a progress bar,
 * plus the total, paid and pending tenant counts. The first summary is the JSON given to
 * newInstance, stored as a string argument and passed to refreshContent, which fills the views and
 * records month, year and first_building_id. The previous and next buttons shift that month and
 * call getData, which posts owner/billing and feeds the first "data" element back into
 * refreshContent. The paid and unpaid rows open detail activities for whatever month the fields
 * hold.
 */
package com.solvimex.android.paxi.owner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnFragmentRent extends Fragment {
    private PaxiApi paxiApi;
    private String TAG = OwnFragmentRent.class.getSimpleName();
    private static final String PaxiData = "paxi_data";
    private String email;
    private String token;
    private String api_url;
    private String key;
    private String lang;

    View v;

    /**
     * Looked up in getData on each call, so it stays null until the first month change.
     */
    private RelativeLayout RL_loading;

    /**
     * Month and year are kept as the strings received from the server and parsed to int only when
     * stepping between months.
     */
    private String current_month;
    private String current_year;
    private String first_building_id;

    private JSONObject messageObj;

    /**
     * One timestamp is shared by the paid, unpaid, previous and next controls, so any of them is
     * ignored within 1000 ms of an accepted tap on another.
     */
    private long mLastClickTime = 0;


    // newInstance constructor for creating fragment with arguments
    public static OwnFragmentRent newInstance(JSONObject messageObj) {
        OwnFragmentRent myFragment = new OwnFragmentRent();
        Log.d("messageObj-OwnRent:", ""+messageObj);

        Bundle args = new Bundle();
        // The JSON is stored in its string form because a Bundle cannot hold a JSONObject
        // directly; onCreateView parses it back.
        args.putString("messageObj", messageObj.toString());
        myFragment.setArguments(args);

        return myFragment;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_own_rent, container, false);

        SharedPreferences shared = getActivity().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        token = shared.getString("token", "not found!");
        email = shared.getString("email", "");
        api_url = shared.getString("api_url", "");
        key = shared.getString("key", "");
        lang = shared.getString("lang", "");


        LinearLayout LL_paid = (LinearLayout)v.findViewById(R.id.LL_paid);
        LL_paid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){ return; }
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(getActivity(), OwnPaidActivity.class);
                // Passes the month and year the fields hold at tap time, so after navigating, the
                // detail screen opens for the month last requested.
                intent.putExtra("first_building_id",first_building_id);
                intent.putExtra("month",current_month);
                intent.putExtra("year",current_year);
                startActivity(intent);
            }
        });

        LinearLayout LL_unpaid = (LinearLayout)v.findViewById(R.id.LL_unpaid);
        LL_unpaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){ return; }
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(getActivity(), OwnUnpaidActivity.class);
                intent.putExtra("first_building_id",first_building_id);
                intent.putExtra("month",current_month);
                intent.putExtra("year",current_year);
                startActivity(intent);
            }
        });


        try {
            // The argument is parsed each time the view is created, so a recreated view starts
            // again from the summary given to newInstance, not from the last month fetched.
            messageObj = new JSONObject(getArguments().getString("messageObj"));
        } catch (JSONException e) {
            Log.d(TAG, "onCreateView: "+e.getMessage());
        }

        ImageView btn_previous = (ImageView)v.findViewById(R.id.btn_previous);
        btn_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){ return; }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Stepping back from month 1 gives 0, which wraps to month 12 of the previous
                // year: month 1 of year Y becomes month 12 of year Y-1.
                int int_month = Integer.parseInt(current_month)-1;
                int int_year = Integer.parseInt(current_year);

                if(int_month < 1){
                    int_month = 12;
                    int_year--;
                }

                // The fields are updated before the request is sent, so they hold the new month
                // even when getData does not succeed.
                current_month = ""+int_month;
                current_year = ""+int_year;

                getData();
            }
        });

        ImageView btn_next = (ImageView)v.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){ return; }
                mLastClickTime = SystemClock.elapsedRealtime();

                int int_month = Integer.parseInt(current_month)+1;
                int int_year = Integer.parseInt(current_year);

                // Month 12 steps to 13, which wraps to month 1 of the following year.
                if(int_month > 12){
                    int_month = 1;
                    int_year++;
                }

                current_month = ""+int_month;
                current_year = ""+int_year;

                getData();
            }
        });

        refreshContent(messageObj);

        return v;
    }

    /**
     * Fields and views are set in order, so a missing key stops the update at that point: values
     * read before it are kept, and later views keep their previous text.
     */
    public void refreshContent(JSONObject messageObj){
        try {
            Log.d(TAG, "refreshContent: " + messageObj);

            current_month = messageObj.getString("month");
            current_year = messageObj.getString("year");

            first_building_id = messageObj.getString("first_building_id");

            TextView building_title = (TextView) v.findViewById(R.id.building_title);
            building_title.setText(messageObj.getString("mount_year_label"));

            ProgressBar rent_graph = (ProgressBar) v.findViewById(R.id.rent_graph);
            // paid_percent may carry decimals; it is parsed as a float and rounded, so "66.67"
            // becomes 67, and that same int drives both the bar and the percentage label.
            int rent_int = Math.round(Float.parseFloat(messageObj.getString("paid_percent")));
            rent_graph.setProgress(rent_int);

            TextView rent_percent = (TextView) v.findViewById(R.id.rent_percent);
            rent_percent.setText(rent_int + "%");

            TextView rent_ratio = (TextView) v.findViewById(R.id.total);
            rent_ratio.setText("ผู้เช่าทั้งหมด " + messageObj.getString("count_all") + " ราย");

            TextView paid = (TextView) v.findViewById(R.id.paid);
            paid.setText(messageObj.getString("count_paid") + " ราย");

            TextView unpaid = (TextView) v.findViewById(R.id.unpaid);
            unpaid.setText(messageObj.getString("count_pending") + " ราย");
        }catch (JSONException e){
            Log.d(TAG, "Error refreshContent: "+e.getMessage());
        }
    }

    public void getData(){
        // The overlay is hidden on every reply path except 401, where the host activity is
        // finished instead.
        RL_loading = (RelativeLayout)v.findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        // Sends the month and year already advanced by the navigation buttons.
        params.put("month", current_month);
        params.put("year", current_year);
        params.put("device", "android");

        Log.d(TAG, "showHome: "+params);

        PaxiApi.clientPost(api_url, "owner/billing", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Returns early if the fragment was detached while the request was running, so
                // getContext and getActivity are not used without a host.
                if (!isAdded()) return;
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: "+message);
                    JSONObject messageObj = new JSONObject(message);
                    String code = messageObj.get("code").toString();

                    // A "200" reply carries the new summary as the first element of "data", which
                    // must have the same keys that refreshContent reads from the newInstance
                    // argument.
                    if (code.equalsIgnoreCase("200")) {
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);

                        refreshContent(dataObj);

                        RL_loading.setVisibility(View.GONE);
                    } else if (code.equalsIgnoreCase("401")) {

                        // A 401 reply reads the top-level "message" instead of "data", then sends
                        // the user to the client login screen and finishes the host activity.
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getContext(), data_message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(getActivity(), ClientLoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();

                    } else {
                        // Any other code shows error_display from the first "data" element and
                        // leaves the current summary on screen.
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        String error_display = dataObj.get("error_display").toString();

                        Toast.makeText(getContext(), error_display, Toast.LENGTH_LONG).show();

                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    RL_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isAdded()) return;
                // no body when the request fails before a response arrives
                String message = errorResponse != null ? new String(errorResponse) : e.getMessage();

                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

                Log.d(TAG, "onFailure: "+message);
                RL_loading.setVisibility(View.GONE);
            }
        });

    }

}
