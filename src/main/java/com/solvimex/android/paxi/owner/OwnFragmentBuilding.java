/*
 * Shows an owner's buildings in a spinner, fetches the floor zones of the chosen building from the
 * server and lays them out in a five-column grid. newInstance stores the building list as a JSON
 * string in the fragment arguments. onCreateView reads the session values and API base URL from
 * shared preferences, then calls refreshContent, which loads the first building. A spinner
 * selection leads to getOwnerFloorZone, and a floor-zone tap leads to getDetail, whose rooms
 * dialog starts the room detail screen. The fields v, items, dropdown, messageObj, alert and
 * mLastClickTime are shared across these callbacks.
 */
package com.solvimex.android.paxi.owner;

import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.Adapter.FloorZoneAdapter;
import com.solvimex.android.paxi.Adapter.RoomZoneAdapter;
import com.solvimex.android.paxi.Model.UnitFloorZone;
import com.solvimex.android.paxi.Model.UnitRoomZone;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnFragmentBuilding extends Fragment {
    /**
     * Filled from shared preferences in onCreateView and sent with every floor-zone request; token
     * falls back to "not found!" when absent, and the others default to empty.
     */
    private String token, email, key, api_url;
    /**
     * Root view inflated in onCreateView; refreshContent and the request callbacks call
     * findViewById on it, so they must run after onCreateView.
     */
    View v;
    /**
     * Name of the shared preferences file that holds the session values.
     */
    private static final String PaxiData = "paxi_data";

    private String TAG = OwnFragmentBuilding.class.getSimpleName();
    private PaxiApi paxiApi;
    private JSONObject messageObj;
    /**
     * Holds the most recently created rooms dialog; its back button and room taps dismiss
     * whichever dialog is stored here.
     */
    private AlertDialog alert;
    private Spinner dropdown;
    private ArrayList<String> items;
    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime, shared by the floor-zone
     * grid and the room grid, so a tap on either within one second of an accepted tap on the other
     * is also ignored.
     */
    private long mLastClickTime = 0;

    /**
     * The payload is stored as a JSON string argument so the fragment can rebuild it from its
     * Bundle; messageObj must not be null because toString is called on it.
     */
    public static OwnFragmentBuilding newInstance(JSONObject messageObj) {
        OwnFragmentBuilding myFragment = new OwnFragmentBuilding();

        Log.d("messageObj-OwnBuilding:", "" + messageObj);

        Bundle args = new Bundle();
        args.putString("messageObj", messageObj.toString());
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_own_building, container, false);

        SharedPreferences shared = getActivity().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        token = (shared.getString("token", "not found!"));
        email = (shared.getString("email", ""));
        key = (shared.getString("key", ""));
        api_url = (shared.getString("api_url", ""));

        // Runs last because it needs v and the session values set above.
        refreshContent();

        return v;
    }

    public void refreshContent() {
        try {
            // Parses the argument string again on each call and expects a data array whose entries
            // carry title and building_id.
            messageObj = new JSONObject(getArguments().getString("messageObj"));
            final JSONArray data = messageObj.getJSONArray("data");

            dropdown = (Spinner) v.findViewById(R.id.spinner);
            items = new ArrayList<>();
            // Index i in items matches index i in data. The selection listener relies on this
            // order to map a position back to its building_id.
            for (int i = 0; i < data.length(); i++) {
                items.add(data.getJSONObject(i).getString("title"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spin_building, items);
            adapter.setDropDownViewResource(R.layout.spin_item);
            dropdown.setAdapter(adapter);
            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        final JSONArray data = messageObj.getJSONArray("data");
                        // Only the selected position sends a request, so buildings that share a
                        // title are told apart.
                        for (int i = 0; i < items.size(); i++) {
                            if (i == position) {
                                getOwnerFloorZone(data.getJSONObject(i).getString("building_id"));
                            }
                        }
                    } catch(JSONException e) {
                        Log.d(TAG, "onItemSelected: " + e.getMessage());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });

            // Loads the first building's zones right away; if data is empty, getJSONObject(0)
            // throws JSONException and only a log line results. get(...).toString() accepts a
            // numeric building_id as well as a string one.
            getOwnerFloorZone(data.getJSONObject(0).get("building_id").toString());
        } catch (JSONException e) {
            Log.d(TAG, "Error refreshContent: " + e.getMessage());
        }
    }

    /**
     * Posts the session values and building_id to the owner/floorzone endpoint. On code 200 it
     * replaces the grid adapter with the building's floor zones; any other code except 401 shows
     * the server's error_display text, and 401 shows nothing.
     */
    public void getOwnerFloorZone(String building_id) {
        // The overlay is shown before the request and hidden when it succeeds or fails.
        final RelativeLayout loading = (RelativeLayout) v.findViewById(R.id.RL_loading);
        loading.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("email", email);
        params.put("building_id", building_id);
        params.put("device", "android");
        Log.d(TAG, "showHome: building_id=" + building_id);

        paxiApi.clientPost(api_url, "owner/floorzone", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                // Callbacks can arrive after the fragment is detached, when getActivity() returns
                // null; returning early avoids using it, and the overlay is left as it was.
                if (!isAdded()) return;
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: " + message);

                    JSONObject messageObj = new JSONObject(message);

                    // Compared as text, so both a numeric 200 and the string "200" match.
                    String code = messageObj.get("code").toString();
                    if (code.equalsIgnoreCase("200")) {
                        JSONArray data = messageObj.getJSONArray("data");
                        // Only the first entry of data is read; its floorzones array holds each
                        // zone's id, title, detail and raw rooms array, which getDetail parses
                        // later.
                        JSONObject dataObj = data.getJSONObject(0);

                        Log.d(TAG, "onSuccess: " + dataObj);

                        JSONArray floorzones = dataObj.getJSONArray("floorzones");

                        ArrayList<UnitFloorZone> list_FloorZone = new ArrayList<>();
                        for (int j = 0; j < floorzones.length(); j++) {
                            list_FloorZone.add(new UnitFloorZone(
                                    floorzones.getJSONObject(j).getString("floorzone_id"),
                                    floorzones.getJSONObject(j).getString("floorzone_title"),
                                    floorzones.getJSONObject(j).getString("floorzone_detail"),
                                    floorzones.getJSONObject(j).getJSONArray("rooms")
                            ));
                        }

                        GridView gridview = (GridView) v.findViewById(R.id.gridview);
                        gridview.setNumColumns(5);
                        final FloorZoneAdapter adapter = new FloorZoneAdapter(getActivity(), list_FloorZone);
                        gridview.setAdapter(adapter);
                        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                              @Override
                              public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                  // The title toast comes before the debounce check, so even
                                  // ignored taps show it.
                                  Toast.makeText(getActivity(), adapter.getTitle(position), Toast.LENGTH_SHORT).show();

                                  // ignore repeated taps within one second
                                  if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                      return;
                                  }
                                  mLastClickTime = SystemClock.elapsedRealtime();

                                  // The adapter item is the UnitFloorZone built above, which
                                  // carries its rooms array into the dialog.
                                  getDetail(adapter.getItem(position));
                              }
                          }
                        );
                    } else if (!code.equalsIgnoreCase("401")) {

                        JSONArray data = messageObj.getJSONArray("data");
                        JSONObject dataObj = data.getJSONObject(0);
                        String error_display = dataObj.get("error_display").toString();

                        Toast.makeText(getActivity().getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                    }
                    // Hidden after every parsed response whatever the code; a JSONException
                    // anywhere above jumps to the catch, which hides it too.
                    loading.setVisibility(View.GONE);

                } catch (JSONException e) {
                    Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isAdded()) return;
                // Uses the server body when there is one; with no body, as on a connection
                // failure, the throwable's text is shown instead.
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e);

                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: " + message);
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds and shows a dialog that lists the rooms of one floor zone in a five-column grid;
     * tapping a room opens OwnRoomDetailActivity with its room_id and closes the dialog.
     */
    public void getDetail(UnitFloorZone floorZone) {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_rooms, null);

        ArrayList<UnitRoomZone> list_RoomZone = new ArrayList<>();
        try {
            // Parsing stops at the first room missing room_id, room_title or room_status; rooms
            // read before it are still shown.
            for (int j = 0; j < floorZone.rooms.length(); j++) {
                list_RoomZone.add(new UnitRoomZone(
                        floorZone.rooms.getJSONObject(j).getString("room_id"),
                        floorZone.rooms.getJSONObject(j).getString("room_title"),
                        floorZone.rooms.getJSONObject(j).getString("room_status")
                ));
            }
        } catch (JSONException e) {
            Log.d(TAG, "getDetail: " + e.getMessage());
        }

        GridView gridRoom = (GridView) dialoglayout.findViewById(R.id.gridRoom);
        gridRoom.setNumColumns(5);
        final RoomZoneAdapter roomAdapter = new RoomZoneAdapter(getActivity(), list_RoomZone);
        gridRoom.setAdapter(roomAdapter);

        gridRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                  Toast.makeText(getActivity(), roomAdapter.getTitle(position), Toast.LENGTH_SHORT).show();

                  if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                      return;
                  }
                  mLastClickTime = SystemClock.elapsedRealtime();

                  Intent intent = new Intent(getActivity(), OwnRoomDetailActivity.class);

                  intent.putExtra("room_id", roomAdapter.getId(position));

                  startActivity(intent);

                  // Dismisses through the alert field, which holds this dialog as long as no newer
                  // one has been created.
                  alert.dismiss();
              }
          }
        );

        TextView title_floor = (TextView) dialoglayout.findViewById(R.id.title_floor);
        // Joins the selected building title and the zone title with no separator, e.g. "Tower A"
        // and "Floor 2" give "Tower AFloor 2".
        title_floor.setText(dropdown.getSelectedItem().toString() + floorZone.title);

        ImageView btn_back = (ImageView) dialoglayout.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);
        // Stored in the field before show, so the listeners above, which read alert only when
        // clicked, dismiss this dialog.
        alert = builder_dialog.create();
        alert.show();
    }
}
