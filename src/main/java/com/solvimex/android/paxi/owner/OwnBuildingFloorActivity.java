/*
 * Shows an owner's floor screen. It reads the stored session values, sends them in one POST to the
 * owner/home path, and on a 200 reply fills a grid with ten generated units whose taps show a
 * short message. onCreate must run first, because getApi reads the token, key, email and api_url
 * fields it loads. A token stored as "not found!" sends the user to login before any request. A
 * loading overlay is shown when the request starts and hidden on each handled reply path,
 * including parse errors and failures. mLastClickTime is shared by all grid taps to drop repeated
 * ones.
 */
package com.solvimex.android.paxi.owner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.Adapter.RoomZoneAdapter;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.Model.UnitRoomZone;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnBuildingFloorActivity extends AppCompatActivity {
    private String TAG = OwnBuildingFloorActivity.class.getSimpleName();
    /**
     * Name of the shared preferences file that holds the session values read in onCreate.
     */
    private static final String PaxiData = "paxi_data";
    private String email;
    private String token;
    private String key;
    // HTTP Client
    private PaxiApi paxiApi;
    /**
     * Base address passed to clientPost along with each path; it is empty when nothing was stored.
     */
    private String api_url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_building_floordetail);
        // "not found!" is the default that marks a missing token.
        SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, MODE_PRIVATE);
        token = (shared.getString("token", "not found!"));
        api_url = shared.getString("api_url" , "");
        email = shared.getString("email", "");
        Log.d(TAG, "onCreate: api_url" + api_url);

        key = shared.getString("key" , "");
        // equalsIgnoreCase means any letter case of the default also counts as missing. The finish
        // plus return keep getApi from running.
        if (token.equalsIgnoreCase("not found!")) {
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(OwnBuildingFloorActivity.this, ClientLoginActivity.class);
            startActivity(intent);
            this.finish();
            return;
        }

        getApi();
    }
    /**
     * Posts the session values to owner/home and builds the grid from the reply. It relies on the
     * fields that onCreate sets.
     */
    public void getApi() {
        ((RelativeLayout) findViewById(R.id.RL_loading)).setVisibility(RelativeLayout.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("email", email);
        // device is fixed to android for every request.
        params.put("device", "android");
        Log.d(TAG, "showHome: " + params);
        paxiApi.clientPost(api_url, "owner/home", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    // code is compared as text, so a numeric 200 and the string "200" both match.
                    // A reply with no code key throws and lands in the catch block.
                    String code = messageObj.get("code").toString();
                    if (code.equalsIgnoreCase("200")) {
                        ArrayList<UnitRoomZone> list_FloorZone = new ArrayList<>();

                        // The grid content comes from this loop, not from the reply body. Each i
                        // from 0 to 9 gives ""+i, "10"+i, and "ready" when i%3 is nonzero or
                        // "none" otherwise. For example, i=0 gives "0","100","none" and i=4 gives
                        // "4","104","ready".
                        for (int i = 0; i < 10; i++) {
                            list_FloorZone.add(
                                    new UnitRoomZone(""+i,"10"+i,(i%3)>0?"ready":"none")
                            );
                        }
                        // The adapter and click listener are set anew on each successful reply,
                        // replacing any earlier ones.
                        final GridView gridview = (GridView) findViewById(R.id.gridview);
                        final RoomZoneAdapter adapter =  new RoomZoneAdapter(OwnBuildingFloorActivity.this, list_FloorZone);
                        gridview.setAdapter(adapter);
                        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // The toast shows before the time check, so every tap shows the
                                // title even inside the one-second window. Only the update of
                                // mLastClickTime is skipped then.
                                Toast.makeText(OwnBuildingFloorActivity.this, adapter.getTitle(position),Toast.LENGTH_SHORT).show();
                                // ignore clicks within one second of the last one
                                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();

                            }
                        });
                    } else {
                        // A 401 reply shows no message. Any other non-200 code shows the first
                        // data entry's error_display, and a reply lacking that array or key ends
                        // in the catch block.
                        if (!code.equalsIgnoreCase("401")) {
                            String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                            Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        }


                    }
                    ((RelativeLayout) findViewById(R.id.RL_loading)).setVisibility(RelativeLayout.GONE);
                } catch (JSONException e) {

                    // Malformed JSON or a missing field shows the parser's message and still hides
                    // the overlay, so the screen is not left covered.
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    ((RelativeLayout) findViewById(R.id.RL_loading)).setVisibility(RelativeLayout.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                // Prefers the server's error body, then the exception message, else the text
                // "null"; the loading overlay is hidden.
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e != null ? e.getMessage() : null);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                ((RelativeLayout) findViewById(R.id.RL_loading)).setVisibility(RelativeLayout.GONE);
                Log.d(TAG, "onFailure: " + message);
            }
        });
    }

    /**
     * Time of the last accepted grid tap, in elapsedRealtime milliseconds. Starting at 0, the
     * first tap passes once the device has been up more than a second.
     */
    private long mLastClickTime = 0;
}
