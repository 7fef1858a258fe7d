/*
 * Shows one tenant complaint on screen. It reads the complaint id from the launching intent and
 * the session values from the "paxi_data" preferences, then posts them to the
 * "tenant/society/complain/detail" endpoint through PaxiApi.clientPost. From the first element of
 * the response's data array it fills the status label, the detail text and a list of log entries.
 * onCreate must load the preference fields before postComplainDetail runs, because every request
 * parameter is read from those fields. The loading overlay is hidden on each reply path: success,
 * non-200 code, JSON parse failure and transport failure.
 */
package com.solvimex.android.paxi.tenant;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.Adapter.LogComplainAdapter;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.Model.LogComplain;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TntComplainDetailActivity extends AppCompatActivity {

    private String TAG = TntComplainDetailActivity.class.getSimpleName();
    private long mLastClickTime = 0;
    private RelativeLayout RL_loading;

    private String complain_id;

    private static final String PaxiData = "paxi_data";
    private String token;
    private String email;
    private String api_url,key,lang;
    private PaxiApi paxiApi;

    private String building_option;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnt_complain_detail);

        // getExtras() is dereferenced directly, so the launching intent must carry extras that
        // include a "complain_id" string.
        complain_id = getIntent().getExtras().getString("complain_id");

        SharedPreferences shared = getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        // "not found!" is the sentinel default tested below. The other keys default to an empty
        // string, and that empty value is sent unchanged in the request.
        token = (shared.getString("token", "not found!"));
        email = (shared.getString("email", ""));
        api_url = (shared.getString("api_url", ""));
        key = (shared.getString("key", ""));
        lang = (shared.getString("lang", ""));

        // With no token it hands over to sign-in and returns, so no detail request is sent with
        // the sentinel token.
        if(token.equalsIgnoreCase("not found!")){
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this,ClientLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // This class never makes the overlay visible, only hides it, so whether it shows during
        // the request depends on the layout's initial visibility.
        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);

        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        postComplainDetail();

    }

    /**
     * Sends token, key, lang, a fixed "android" device tag and the complaint id as form
     * parameters. The reply is handled in the callback: a body with code 200 is passed to
     * refreshContent, and any other code shows the server's error_display text as a toast.
     */
    public void postComplainDetail(){
        RequestParams params = new RequestParams();
        params.put("token",token);
        params.put("key",key);
        params.put("lang",lang);
        params.put("device","android");
        params.put("complain_id",complain_id);

        Log.d(TAG, "showHome: "+params);
        PaxiApi.clientPost(api_url, "tenant/society/complain/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: "+message);
                    JSONObject messageObj = new JSONObject(message);

                    // The code is compared through toString, so both a numeric 200 and a string
                    // "200" take the success branch.
                    if(messageObj.get("code").toString().equalsIgnoreCase("200")) {
                        // Only element 0 of data is used and any further elements are ignored. An
                        // empty array throws JSONException, which the catch below reports as a
                        // toast.
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        refreshContent(dataObj);
                        RL_loading.setVisibility(View.GONE);
                    }else{
                        // If a non-200 reply has no data[0].error_display, the JSONException catch
                        // shows the parser message instead of a server message.
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    RL_loading.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: "+e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                RL_loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: "+e.getMessage());
            }
        });
    }

    /**
     * Fills the views in order: status label, detail, then the log list. A missing key aborts
     * everything after it. For example, if one log entry lacks "comment", status and detail are
     * already shown, but the adapter is never set and the list stays empty.
     */
    public void refreshContent(JSONObject dataObj){
        try {
            TextView status_label = (TextView) findViewById(R.id.status_label);
            status_label.setText(dataObj.getString("status_label"));

            TextView detail = (TextView) findViewById(R.id.detail);
            detail.setText(dataObj.getString("detail"));

            JSONArray logs = dataObj.getJSONArray("logs");
            ArrayList<LogComplain> list_LogComplain = new ArrayList<LogComplain>();
            LogComplain row_logComplain;
            for(int i = 0; i<logs.length();i++){
                // Each log entry must carry six string keys. They are passed to LogComplain in the
                // order status, status_label, name, user_type, comment, date.
                row_logComplain = new LogComplain(logs.getJSONObject(i).getString("status"),
                        logs.getJSONObject(i).getString("status_label"),logs.getJSONObject(i).getString("name"),
                        logs.getJSONObject(i).getString("user_type"),logs.getJSONObject(i).getString("comment"),
                        logs.getJSONObject(i).getString("date"));

                list_LogComplain.add(row_logComplain);
            }

            LogComplainAdapter adapteLog = new LogComplainAdapter(this, list_LogComplain);
            ListView listViewLog = (ListView) findViewById(R.id.listViewComplain);
            listViewLog.setAdapter(adapteLog);

        }catch (JSONException e){
            Log.d(TAG, "refreshContent: "+e.getMessage());
        }
    }
}
