/*
 * Shows one room's detail and its lease. onCreate reads the session from shared preferences and
 * sends the user to login if no token is stored; otherwise it asks getRoomDetail for the room_id
 * from the intent. On a "200" reply setDetail fills the text views, keeps the lease object in
 * dataLease and wires the lease row. Tapping that row passes dataLease to getLease, which builds
 * and shows a dialog from dialog_lease. A 401 reply sends the user to login and finishes this
 * screen.
 */
package com.solvimex.android.paxi.owner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnRoomDetailActivity extends AppCompatActivity{
    /**
     * Name of the shared preferences file holding the session values, the same one the billing
     * screens read.
     */
    private static final String PaxiData = "paxi_data";
    private String TAG = OwnRoomDetailActivity.class.getSimpleName();

    /**
     * Defaults to "not found!", the exact marker onCreate compares against to decide whether to
     * redirect to login.
     */
    private String token;
    private String email;
    private String api_url;
    private String key;
    private String lang;
    /**
     * Set in setDetail and read when the lease row is tapped; the row has no click listener until
     * setDetail has run.
     */
    private JSONObject dataLease;

    /**
     * Holds the most recent lease dialog; each tap builds and shows a new dialog and overwrites
     * this reference.
     */
    private AlertDialog alert;
    private PaxiApi paxiApi;
    private long mLastClickTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_detail);

        // The application context opens the same named preferences file that an activity context
        // would.
        SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        token = (shared.getString("token", "not found!"));
        api_url = (shared.getString("api_url", ""));
        email = (shared.getString("email", ""));
        Log.d(TAG, "onCreate: api_url" + api_url);
        key = (shared.getString("key", ""));
        lang = (shared.getString("lang", ""));

        // Without a token the user is sent to login and this screen stops here.
        if(token.equalsIgnoreCase("not found!")){
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        Bundle extras = this.getIntent().getExtras();
        // extras must be non-null; a missing room_id yields null, which is still put into the
        // request.
        String room_id = extras.getString("room_id");

        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs after the back button is wired, so it is the last step of onCreate.
        getRoomDetail(room_id);
    }

    /**
     * Posts to owner/room/detail; the loading layer is shown first and hidden in both onSuccess
     * paths and in onFailure.
     */
    private void getRoomDetail(String room_id) {

        //Menampilkan Loading RelativeLayout
        RelativeLayout RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        params.put("room_id", room_id);
        params.put("device", "android");
        Log.d(TAG, "showHome: room_id=" + room_id);

        // Unlike the billing screens, no type, month or year is sent; the room is chosen by
        // room_id alone.
        paxiApi.clientPost(api_url, "owner/room/detail", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String message = new String(response);

                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    // code is read as text, so a numeric 200 in the body matches the string
                    // comparisons below.
                    String code = messageObj.get("code").toString();

                    if (code.equalsIgnoreCase("200")) {

                        JSONArray data_array = messageObj.getJSONArray("data");
                        // Only data[0] is read; an empty array throws into the catch, which still
                        // hides the loader.
                        JSONObject dataObj = data_array.getJSONObject(0);

                        setDetail(dataObj);

                    } else if (code.equalsIgnoreCase("401")) {
                        // A rejected session shows the server message, opens login and finishes
                        // this screen.
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), data_message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(OwnRoomDetailActivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Other codes are expected to carry data[0].error_display; if it is
                        // absent, the catch shows the parse message.
                        JSONArray data_array = messageObj.getJSONArray("data");
                        JSONObject dataObj = data_array.getJSONObject(0);
                        String error_display = dataObj.get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                    }

                    //Disable Loading RelativeLayout
                    RelativeLayout RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
                    RL_loading.setVisibility(View.GONE);

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());

                    //Disable Loading RelativeLayout
                    RelativeLayout RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
                    RL_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] header, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                // The loader view is looked up again here because the local from the enclosing
                // method is not used in this callback.
                findViewById(R.id.RL_loading).setVisibility(View.GONE);
                Log.d(TAG, "onFailure: " + message);
            }
        });
    }

    /**
     * Views are filled in order; the first missing key throws, so the views after it and the lease
     * click listener stay unset.
     */
    private void setDetail(JSONObject dataObj) {
        try {
            //SetHeaderTitle
            TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
            // The toolbar shows a fixed label followed by the room's title.
            toolbar_title.setText("รายละเอียด ห้อง "+dataObj.get("title").toString());

            //SetRoom
            TextView building_label = (TextView) findViewById(R.id.building_label);
            building_label.setText(dataObj.get("building_label").toString());
            TextView size = (TextView) findViewById(R.id.size);
            size.setText(dataObj.get("size").toString());
            TextView tenant_label = (TextView) findViewById(R.id.tenant_label);
            tenant_label.setText(dataObj.get("tenant_label").toString());
            TextView emeter = (TextView) findViewById(R.id.emeter);
            emeter.setText(dataObj.get("emeter").toString());
            TextView wmeter = (TextView) findViewById(R.id.wmeter);
            wmeter.setText(dataObj.get("wmeter").toString());

            //ClickLease
            dataLease = dataObj.getJSONObject("lease");
            RelativeLayout RL_lease = (RelativeLayout) findViewById(R.id.RL_lease);
            RL_lease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getLease(dataLease);
                }
            });

        } catch (JSONException e) {
            Log.d(TAG, "setDetail: " + e.getMessage());
        }
    }

    //Click Lease
    public void getLease(JSONObject lease){
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the window that holds this
        // layout.
        View dialoglayout = inflater.inflate(R.layout.dialog_lease, null);

        // A missing key stops the filling at that field; the dialog is still shown, with the later
        // fields left as laid out.
        try{
            //SetHeaderTitle
            TextView toolbar_title = (TextView) dialoglayout.findViewById(R.id.toolbar_title);
            toolbar_title.setText("สัญญาเช่า ห้อง "+lease.getString("room"));
            TextView tenant = (TextView) dialoglayout.findViewById(R.id.tenant);
            tenant.setText(lease.getString("tenant"));
            TextView card_id = (TextView) dialoglayout.findViewById(R.id.card_id);
            card_id.setText(lease.getString("card_id"));
            TextView detail = (TextView) dialoglayout.findViewById(R.id.detail);
            detail.setText(lease.getString("detail"));
        } catch (JSONException e) {
            Log.d(TAG, "getLease: " + e.getMessage());
        }

        // This back button calls the activity's finish, so it ends the whole room screen, not just
        // the dialog.
        ImageView btn_back = (ImageView) dialoglayout.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The dialog is built on the activity context; a tap on the lease row runs this whole
        // method again.
        final AlertDialog.Builder builder_dialog = new AlertDialog.Builder(this);
        builder_dialog.setView(dialoglayout);
        alert = builder_dialog.create();
        alert.show();
    }

}
