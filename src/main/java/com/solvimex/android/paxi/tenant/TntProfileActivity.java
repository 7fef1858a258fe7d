/*
 * Shows the signed-in tenant's profile. onCreate reads the session values from the paxi_data
 * preferences and posts them to the tenant/my_profile endpoint, keeping a loading overlay up until
 * an answer arrives. On a "200" code, the first element of the response's data array goes to
 * refreshContent, which fills the text views. Any other code, a parse error or a transport failure
 * shows a toast instead. The back button only closes the screen.
 */
package com.solvimex.android.paxi.tenant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TntProfileActivity extends AppCompatActivity {
    private String TAG = TntProfileActivity.class.getSimpleName();
    private PaxiApi paxiApi;
    /**
     * Session values copied from preferences in onCreate; lease_id, token, key and lang are sent
     * with the request, and lang also selects the label text.
     */
    private String lease_id, token, email, api_url, key, lang,building_option;

    private RelativeLayout RL_loading;

    /**
     * Per-language labels built from the stored admin_label string; refreshContent reads its room
     * entry by lang.
     */
    private LangAdmin langAdmin;
    private static final String PaxiData = "paxi_data";

    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnt_my_profile);

        SharedPreferences shared = getSharedPreferences(PaxiData, MODE_PRIVATE);
        // The literal default doubles as the marker for a missing token, so a stored value equal
        // to it, ignoring case, is treated as no session.
        token =shared.getString("token", "not found!");
        email = shared.getString("email","");
        api_url = shared.getString("api_url", "");
        key = shared.getString("key", "");
        lease_id = shared.getString("lease_id", "");
        lang = shared.getString("lang", "");
        langAdmin = new LangAdmin(shared.getString("admin_label", ""));
        // finish() does not stop onCreate, so it returns after the redirect to login.
        if(token.equalsIgnoreCase("not found!")){
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        RelativeLayout btn_back = (RelativeLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RL_loading= (RelativeLayout) findViewById(R.id.RL_loading);
        // The loading overlay is hidden in refreshContent, or where the answer is an error.
        RL_loading.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lease_id", lease_id);
        params.put("lang", lang);
        params.put("device", "android");
        Log.d(TAG, "showHome: lease_id=" + lease_id);
        // The request is asynchronous, so onCreate returns at once and the views are filled only
        // from the callbacks below.
        paxiApi.clientPost(api_url, "tenant/my_profile", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);
                String error_display = "";
                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    // get("code").toString() turns a numeric 200 and a string "200" into the same
                    // text, so either form passes; a missing code key throws and lands in the
                    // catch below.
                    if(messageObj.get("code").toString().equalsIgnoreCase("200")){
                        JSONArray dataObj =  messageObj.getJSONArray("data");
                        // Only element 0 of data is used; an empty array makes getJSONObject(0)
                        // throw, which toasts the exception message and hides the overlay.
                        refreshContent(dataObj.getJSONObject(0));
                    }else{
                        // Error answers are read with the same data[0] shape plus an error_display
                        // text; if that is absent, the catch handles it.
                        error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    RL_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // loopj routes transport errors and non-2xx HTTP answers here, so this is the only
                // path that does not parse the body.
                Log.d(TAG, "onFailure: " + e.getMessage());
                RL_loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void refreshContent(JSONObject dataObj){
        // The overlay is hidden before parsing, so it goes away even when a field below is
        // missing.
        RL_loading.setVisibility(View.GONE);
        try {
            TextView label_room = (TextView) findViewById(R.id.label_room);
            // Each getString throws on a missing key, which stops the remaining assignments; views
            // set before that keep their new text and the rest keep their layout defaults.
            label_room.setText(langAdmin.room.getString(lang) + " : ");
            TextView tv_fullname = (TextView) findViewById(R.id.fullname);
            tv_fullname.setText(dataObj.getString("fullname"));
            TextView tv_key = (TextView) findViewById(R.id.tnt_key);
            tv_key.setText(dataObj.getString("key"));
            TextView tv_email = (TextView) findViewById(R.id.email);
            tv_email.setText(dataObj.getString("email"));
            TextView tv_phone = (TextView) findViewById(R.id.phone_no);
            tv_phone.setText(dataObj.getString("phone_no"));
            TextView tv_room = (TextView) findViewById(R.id.room);
            tv_room.setText(dataObj.getString("room"));
            TextView tv_active_at = (TextView) findViewById(R.id.active_at);
            tv_active_at.setText(dataObj.getString("active_at"));
            TextView tv_address = (TextView) findViewById(R.id.address);
            // Three fields joined by single spaces: address "A", province "B" and postcode "10110"
            // give "A B 10110".
            tv_address.setText(dataObj.getString("address")+" "+dataObj.getString("province")+" "+dataObj.getString("postcode"));
        } catch (JSONException e) {
            Log.d(TAG, "Error refreshContent: " + e.getMessage());

        }
    }
}
