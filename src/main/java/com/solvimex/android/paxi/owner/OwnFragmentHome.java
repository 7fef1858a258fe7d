/*
 * Shows an owner's summary: the rent month, rent and room percentages, a rent ratio, and electric
 * and water meter status labels, all read from the JSON payload passed through newInstance.
 * onCreateView loads the session values, wires the two meter panels to their dialogs and calls
 * refreshContent. refreshContent fills the views and keeps each meter's details array in a field.
 * Tapping a meter panel opens a dialog that turns the saved array into MeterStatus rows for a list
 * adapter.
 */
package com.solvimex.android.paxi.owner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvimex.android.paxi.Adapter.EMeterStatusAdapter;
import com.solvimex.android.paxi.Adapter.WMeterStatusAdapter;
import com.solvimex.android.paxi.Model.MeterStatus;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnFragmentHome extends Fragment {
    private String token, email, api_url;
    View v;
    private static final String PaxiData = "paxi_data";

    private String TAG = OwnFragmentHome.class.getSimpleName();
    private PaxiApi paxiApi;
    private JSONObject messageObj;
    /**
     * Holds the latest meter dialog; both back buttons dismiss the one stored here.
     */
    private AlertDialog alert;
    /**
     * Start empty, so a meter dialog opened before refreshContent succeeds shows an empty list;
     * refreshContent replaces them with each meter's details array.
     */
    private JSONArray emeterArray = new JSONArray(), wmeterArray = new JSONArray();
    private long mLastClickTime = 0;

    /**
     * Stores the payload as a JSON string argument; messageObj must not be null because toString
     * is called on it.
     */
    public static OwnFragmentHome newInstance(JSONObject messageObj) {
        OwnFragmentHome myFragment = new OwnFragmentHome();

        Log.d("messageObj-OwnHome :", "" + messageObj);

        Bundle args = new Bundle();
        args.putString("messageObj", messageObj.toString());
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_own_home, container, false);

        SharedPreferences shared = getActivity().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        token = (shared.getString("token", "not found!"));
        email = (shared.getString("email", ""));
        api_url = (shared.getString("api_url", ""));

        // Tapping anywhere in the panel opens the electric meter dialog.
        RelativeLayout emeter = (RelativeLayout) v.findViewById(R.id.RL_emeter);
        emeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogEMeter();
            }
        });

        RelativeLayout wmeter = (RelativeLayout) v.findViewById(R.id.RL_wmeter);
        wmeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogWMeter();
            }
        });

        // Runs after the listeners are attached; the dialogs read the arrays that this call fills.
        refreshContent();

        return v;
    }

    public void refreshContent() {
        try {
            // The payload must hold room, rent, emeter and wmeter objects. If any lookup fails,
            // the rest of the setup is skipped, later views keep their layout defaults, and the
            // meter arrays keep their earlier values (empty at first).
            messageObj = new JSONObject(getArguments().getString("messageObj"));
            JSONObject room = messageObj.getJSONObject("room");
            JSONObject rent = messageObj.getJSONObject("rent");
            JSONObject emeter = messageObj.getJSONObject("emeter");
            JSONObject wmeter = messageObj.getJSONObject("wmeter");

            TextView date = (TextView) v.findViewById(R.id.date);
            date.setText(rent.getString("month_label"));

            ProgressBar rent_graph = (ProgressBar) v.findViewById(R.id.rent_graph);
            // percent arrives as a string and is rounded to the nearest int, e.g. "66.6" becomes
            // 67, which both the bar and the label use.
            int rent_int = Math.round(Float.parseFloat(rent.getString("percent")));
            rent_graph.setProgress(rent_int);
            TextView rent_percent = (TextView) v.findViewById(R.id.rent_percent);
            rent_percent.setText(rent_int + "%");
            TextView rent_ratio = (TextView) v.findViewById(R.id.rent_ratio);
            // Shown as current/total, e.g. 12 and 20 give "12/20".
            rent_ratio.setText(rent.getString("current") + "/" + rent.getString("total"));

            ProgressBar room_graph = (ProgressBar) v.findViewById(R.id.room_graph);
            int room_int = Math.round(Float.parseFloat(room.getString("percent")));
            room_graph.setProgress(room_int);
            TextView room_percent = (TextView) v.findViewById(R.id.room_percent);
            room_percent.setText(room_int + "%");

            TextView e_status = (TextView) v.findViewById(R.id.e_status);
            e_status.setText(emeter.getString("status_label"));
            // Kept for showDialogEMeter, which builds its list only when the dialog opens.
            this.emeterArray = emeter.getJSONArray("details");

            TextView w_status = (TextView) v.findViewById(R.id.w_status);
            w_status.setText(wmeter.getString("status_label"));
            this.wmeterArray = wmeter.getJSONArray("details");

        } catch (JSONException e) {
            Log.d(TAG, "Error refreshContent: " + e.getMessage());
        }
    }

    /**
     * Turns each entry of emeterArray (status, label, detail) into a MeterStatus and shows them in
     * a list dialog; an entry missing a key stops the loop, and entries read before it are kept.
     */
    private void showDialogEMeter() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_e_meter, null);

        ArrayList<MeterStatus> list_MeterStatus = new ArrayList<>();
        try {
            for (int j = 0; j < this.emeterArray.length(); j++) {
                list_MeterStatus.add(new MeterStatus(
                        this.emeterArray.getJSONObject(j).getString("status"),
                        this.emeterArray.getJSONObject(j).getString("label"),
                        this.emeterArray.getJSONObject(j).getString("detail")
                ));
            }
        } catch (JSONException e) {
            Log.d(TAG, "getDetail: " + e.getMessage());
        }
        EMeterStatusAdapter adapter = new EMeterStatusAdapter(getActivity(), list_MeterStatus);

        ListView listView = (ListView) dialoglayout.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        ImageView btn_back = (ImageView) dialoglayout.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);
        // Assigned before show, so the back button's listener dismisses this dialog.
        alert = builder_dialog.create();
        alert.show();
    }

    /**
     * Works like showDialogEMeter but reads wmeterArray with the water meter layout and adapter.
     */
    private void showDialogWMeter() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_w_meter, null);

        ArrayList<MeterStatus> list_MeterStatus = new ArrayList<>();
        try {
            for (int j = 0; j < this.wmeterArray.length(); j++) {
                list_MeterStatus.add(new MeterStatus(
                        this.wmeterArray.getJSONObject(j).getString("status"),
                        this.wmeterArray.getJSONObject(j).getString("label"),
                        this.wmeterArray.getJSONObject(j).getString("detail")
                ));
            }
        } catch (JSONException e) {
            Log.d(TAG, "getDetail: " + e.getMessage());
        }
        WMeterStatusAdapter adapter = new WMeterStatusAdapter(getActivity(), list_MeterStatus);

        ListView listView = (ListView) dialoglayout.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        ImageView btn_back = (ImageView) dialoglayout.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);
        alert = builder_dialog.create();
        alert.show();
    }
}
