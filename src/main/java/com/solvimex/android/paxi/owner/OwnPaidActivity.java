/*
 * Shows the paid billing detail for one building and one month. onCreate reads session values from
 * shared preferences and the first building id, month and year from the intent, then calls
 * getRentDetail right away. getRentDetail posts to owner/billing/detail with type "paid". On a
 * "200" code it hands data[0] to refreshContent, which fills the list view with FloorRent rows. A
 * spinner built from the stored building_option JSON lets the user pick another building, and its
 * handler calls getRentDetail again with that building's id while month and year stay fixed.
 */
package com.solvimex.android.paxi.owner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.Adapter.FloorRentAdapter;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.Model.FloorRent;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnPaidActivity extends AppCompatActivity {

    /**
     * Name of the shared preferences file that onCreate reads the session values from; the room
     * detail and unpaid screens read the same file.
     */
    private static final String PaxiData = "paxi_data";
    private String TAG = OwnPaidActivity.class.getSimpleName();

    /**
     * Copied once in onCreate; token, key and lang go into every getRentDetail request. token
     * falls back to "not found!" when absent, the other values to an empty string.
     */
    private String token;
    private String email;
    private String api_url;
    private String key;
    private String lang;
    /**
     * Raw JSON text from preferences, parsed in onCreate for the spinner titles and parsed again
     * on each selection for the building ids.
     */
    private String building_option;
    /**
     * Assigned at the start of each getRentDetail call and read by that call's callbacks to hide
     * the loader.
     */
    private RelativeLayout RL_loading;
    /**
     * Set once from the intent; requests started from the spinner reuse the same month and year.
     */
    private String current_month;
    private String current_year;
    private Spinner dropdown;

    private PaxiApi paxiApi;
    private long mLastClickTime = 0;

    /**
     * Spinner titles, kept in the same order as the data array of building_option so a spinner
     * position maps to an array index.
     */
    ArrayList<String> items;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_own_paid);

        SharedPreferences shared = getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        token = (shared.getString("token", "not found!"));
        email = (shared.getString("email", ""));
        api_url = (shared.getString("api_url", ""));
        key = (shared.getString("key", ""));
        lang = (shared.getString("lang", ""));

        dropdown = (Spinner)findViewById(R.id.spinner);

        // extras must be non-null; month and year are assigned before the first getRentDetail call
        // because it reads them into its params.
        Bundle extras = this.getIntent().getExtras();
        String building_id = extras.getString("first_building_id");
        current_month = extras.getString("month");
        current_year = extras.getString("year");

        getRentDetail(building_id);

        // If the key is absent, the value "not found!" is not valid JSON, so the catch below runs
        // and items stays empty, leaving the spinner with no rows.
        building_option = shared.getString("building_option", "not found!");

        items = new ArrayList<String>();
        try {
            JSONObject responseObject = new JSONObject(building_option);
            JSONArray arr = responseObject.getJSONArray("data");

            // Each entry's title becomes one spinner row; an entry without a title throws and ends
            // the loop, keeping the titles added so far.
            for (int i = 0; i < arr.length(); i++) {
                String building = arr.getJSONObject(i).getString("title");
                items.add(building);
            }
        } catch (JSONException e) {
            Log.d(TAG, "onCreate2: "+e.getMessage());
        }

        // spin_text_paid lays out the closed spinner and spin_item lays out each dropdown row.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spin_text_paid,items);
        adapter.setDropDownViewResource(R.layout.spin_item);
        dropdown.setAdapter(adapter);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject responseObject = new JSONObject(building_option);
                    JSONArray arr = responseObject.getJSONArray("data");
                    // Only the selected position fires a request, so buildings with the same
                    // title are told apart.
                    for (int i = 0; i < items.size(); i++) {
                        // For position 2 only the pass with i == 2 matches, so the building_id of
                        // arr entry 2 is sent.
                        if (i == position) {
                            getRentDetail(arr.getJSONObject(i).getString("building_id"));
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "onItemSelected: " + e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        //back to main
        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }//end oncreate

    public void getRentDetail(String building_id){
        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        // Only this value differs from the unpaid screen's request, which sends "pending" to the
        // same path.
        params.put("type", "paid");
        params.put("lang", lang);
        params.put("month", current_month);
        params.put("year", current_year);
        params.put("building_id", building_id);
        params.put("device", "android");
        Log.d(TAG, "getRentDetail: "+current_month);
        Log.d(TAG, "getRentDetail: "+current_year);
        Log.d(TAG, "showOwnPaid: building_id=" + building_id);
        paxiApi.clientPost(api_url, "owner/billing/detail", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String message = new String(response);

                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    // code is read as text, so a numeric 200 and a string "200" in the body both
                    // match the checks below.
                    String code = messageObj.get("code").toString();

                    if (code.equalsIgnoreCase("200")) {

                        JSONArray data_array = messageObj.getJSONArray("data");
                        // Only data[0] is shown; an empty array throws and lands in the catch,
                        // which hides the loader.
                        JSONObject dataObj = data_array.getJSONObject(0);
                        refreshContent(dataObj);

                        /*FOR SHOW LAYOUT*/
                        RL_loading.setVisibility(View.GONE);

                    } else if (code.equalsIgnoreCase("401")) {
                        // On a rejected session the server message is shown, login opens and this
                        // screen finishes; the loader is not hidden on this path.
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(OwnPaidActivity.this, data_message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(OwnPaidActivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Other codes are expected to carry data[0].error_display; if it is
                        // absent, the catch shows the parse message instead.
                        JSONArray data_array = messageObj.getJSONArray("data");
                        JSONObject dataObj = data_array.getJSONObject(0);
                        String error_display = dataObj.get("error_display").toString();
                        Toast.makeText(OwnPaidActivity.this, error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    // A parse error also hides the loading layer, as the "200" and error-code
                    // branches do.
                    Toast.makeText(OwnPaidActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    RL_loading.setVisibility(View.GONE);
                    Log.d(TAG, "onFailure: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] header, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e);
                // Network or HTTP failures show the raw body, or the throwable's text when there
                // is no body, and hide the loading layer.
                Toast.makeText(OwnPaidActivity.this, message, Toast.LENGTH_LONG).show();
                RL_loading.setVisibility(View.GONE);
                Log.d(TAG, "onFailure: " + message);
            }
        });
    }

    /**
     * Builds one FloorRent per floorzones entry from its label and rooms array, then sets a new
     * adapter, so each building switch redraws the whole list.
     */
    public void refreshContent(JSONObject dataObj) {
        ArrayList<FloorRent> list_FloorRent = new ArrayList<>();
        try {
            JSONArray jsonArray = dataObj.getJSONArray("floorzones");
            for (int i = 0; i < jsonArray.length(); i++) {
                list_FloorRent.add(new FloorRent(
                        jsonArray.getJSONObject(i).getString("label"),
                        jsonArray.getJSONObject(i).getJSONArray("rooms")
                ));
            }
        } catch (JSONException e) {
            // A bad entry stops the loop, but the entries read before it are still shown; if
            // floorzones is missing, the list is set empty.
            Log.d(TAG, "refreshContent: " + e.getMessage());
        }
        // Uses the two-argument constructor, whereas the unpaid screen also passes "unpaid".
        FloorRentAdapter floorRent_adapter = new FloorRentAdapter(this, list_FloorRent);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(floorRent_adapter);
    }

}
