/*
 * Shows the pending billing detail for one building and one month; it follows the paid screen's
 * flow with its own request type and layouts. onCreate reads the session from shared preferences
 * and the first building id, month and year from the intent, then calls getRentDetail.
 * getRentDetail posts to owner/billing/detail with type "pending", and a "200" reply passes
 * data[0] to refreshContent. refreshContent fills the list view through FloorRentAdapter with the
 * "unpaid" mode. Picking a building in the spinner repeats the request for that building with the
 * same month and year.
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

public class OwnUnpaidActivity extends AppCompatActivity {

    /**
     * Name of the shared preferences file holding the session values, the same file the paid and
     * room detail screens read.
     */
    private static final String PaxiData = "paxi_data";
    private String TAG = OwnUnpaidActivity.class.getSimpleName();

    /**
     * Read once in onCreate; token, key and lang are sent with every getRentDetail request. token
     * falls back to "not found!" when absent.
     */
    private String token;
    private String email;
    private String api_url;
    private String key;
    private String lang;
    /**
     * Raw JSON text from preferences, parsed once for the spinner titles and again on every
     * selection to look up building ids.
     */
    private String building_option;
    /**
     * Reassigned at the start of each request; the callbacks read the field to hide the loader.
     */
    private RelativeLayout RL_loading;
    /**
     * Fixed from the intent, so spinner changes query the same period that was chosen at launch.
     */
    private String current_month;
    private String current_year;
    private Spinner dropdown;

    private PaxiApi paxiApi;
    private long mLastClickTime = 0;

    /**
     * Spinner titles in the same order as the data array of building_option.
     */
    ArrayList<String> items;



    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_own_unpaid);

        SharedPreferences shared = getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        token = (shared.getString("token", "not found!"));
        email = (shared.getString("email", ""));
        api_url = (shared.getString("api_url", ""));
        key = (shared.getString("key", ""));
        lang = (shared.getString("lang", ""));

        dropdown = (Spinner)findViewById(R.id.spinner);

        // extras must be non-null; the fields are set before getRentDetail reads month and year
        // into its params.
        Bundle extras = this.getIntent().getExtras();
        String building_id = extras.getString("first_building_id");
        current_month = extras.getString("month");
        current_year = extras.getString("year");

        getRentDetail(building_id);

        // If the key is missing, "not found!" fails to parse, the catch below runs and the spinner
        // stays empty.
        building_option = shared.getString("building_option", "not found!");

        items = new ArrayList<String>();
        try {
            JSONObject responseObject = new JSONObject(building_option);
            JSONArray arr = responseObject.getJSONArray("data");

            // A missing title throws and ends the loop; titles added before the failure remain in
            // the spinner.
            for (int i = 0; i < arr.length(); i++) {
                String building = arr.getJSONObject(i).getString("title");
                items.add(building);
            }
        } catch (JSONException e) {
            Log.d(TAG, "onCreate2: "+e.getMessage());
        }

        // The unpaid layouts are used for both the closed spinner and its dropdown rows.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spin_text_unpaid,items);
        adapter.setDropDownViewResource(R.layout.spin_item_unpaid);
        dropdown.setAdapter(adapter);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The stored text is parsed anew on every selection instead of keeping the
                    // array from onCreate.
                    JSONObject responseObject = new JSONObject(building_option);
                    JSONArray arr = responseObject.getJSONArray("data");
                    // The index i of the selected position selects building_id from arr, so both
                    // lists must keep the same order; buildings that share a title are told apart.
                    for (int i = 0; i < items.size(); i++) {
                        // With position 1 only the pass i == 1 matches, so arr entry 1's
                        // building_id is requested.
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
                // Ends this screen and returns to whichever activity started it.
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
        // The only request value that differs from the paid screen, which sends "paid".
        params.put("type", "pending");
        params.put("lang", lang);
        params.put("month", current_month);
        params.put("year", current_year);
        params.put("building_id", building_id);
        params.put("device", "android");
        Log.d(TAG, "getRentDetail: "+current_month);
        Log.d(TAG, "getRentDetail: "+current_year);
        Log.d(TAG, "showOwnUnPaid: building_id=" + building_id);
        paxiApi.clientPost(api_url, "owner/billing/detail", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String message = new String(response);

                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    // code is compared as text, so a numeric 200 in the body matches "200".
                    String code = messageObj.get("code").toString();

                    if (code.equalsIgnoreCase("200")) {

                        JSONArray data_array = messageObj.getJSONArray("data");
                        // Reads only data[0]; an empty array goes to the catch, which hides the
                        // loader.
                        JSONObject dataObj = data_array.getJSONObject(0);
                        refreshContent(dataObj);

                        /*FOR SHOW LAYOUT*/
                        RL_loading.setVisibility(View.GONE);

                    } else if (code.equalsIgnoreCase("401")) {
                        // A rejected session shows the server message, opens login and finishes;
                        // the loader is not hidden on this branch.
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(OwnUnpaidActivity.this, data_message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(OwnUnpaidActivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Other codes read data[0].error_display; a missing field sends control to
                        // the catch, which toasts the parse message.
                        JSONArray data_array = messageObj.getJSONArray("data");
                        JSONObject dataObj = data_array.getJSONObject(0);
                        String error_display = dataObj.get("error_display").toString();
                        Toast.makeText(OwnUnpaidActivity.this, error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    Toast.makeText(OwnUnpaidActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    RL_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] header, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e);
                // The body is shown when there is one; otherwise the throwable's text is shown.
                Toast.makeText(OwnUnpaidActivity.this, message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: " + message);
                RL_loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Turns each floorzones entry into a FloorRent from its label and rooms array, then installs a
     * new adapter on the list view.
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
            // A bad entry ends the loop, but the zones read before it are still shown; a missing
            // floorzones leaves an empty list.
            Log.d(TAG, "refreshContent: " + e.getMessage());
        }
        // The "unpaid" argument is the one difference from the paid screen's adapter setup.
        FloorRentAdapter floorRent_adapter = new FloorRentAdapter(this, "unpaid", list_FloorRent);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(floorRent_adapter);
    }

}
