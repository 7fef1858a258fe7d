/*
 * Shows one owner complaint and lets the owner move it to a new status with a comment. onCreate
 * reads the webboard_id extra as complain_id and the session values, then postComplainDetail
 * fetches the complaint from owner/society/complain/detail. refreshContent fills the detail text,
 * status label and comment log, and stores next_statuses. The update button opens a dialog whose
 * spinner lists those statuses, and postUpdateStatus sends the choice to
 * owner/society/complain/update, then closes the dialog and redraws the same views from the reply.
 * Both requests share the token, key, lang and complain_id fields and the RL_loading overlay.
 */
package com.solvimex.android.paxi.owner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnComplainDetailActivity extends AppCompatActivity {
    private String TAG = OwnComplainDetailActivity.class.getSimpleName();
    private static final String PaxiData = "paxi_data";
    /**
     * Loading overlay, assigned in onCreate after the token check so it exists before either reply
     * handler hides it.
     */
    private RelativeLayout RL_loading;
    private String token;
    private String email;
    private PaxiApi paxiApi;
    private String api_url;
    private String key;
    private String lang;
    private String complain_id;
    /**
     * Statuses the complaint may move to, as objects with label and status keys. It is null until
     * the first detail reply and is replaced on each refresh.
     */
    private JSONArray next_statuses;
    /**
     * The open update dialog. postUpdateStatus dismisses it on success, and the dialog's own back
     * button closes it.
     */
    private Dialog alert;
    /**
     * Spinner inside the latest dialog; setDropdown and the send handler both read it through this
     * field.
     */
    private Spinner dropdown;
    private String building_option;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_own_complain_detail);

        // The launching intent must carry extras, since getExtras() is used without a check. The
        // id arrives under webboard_id but is sent to the server as complain_id.
        this.complain_id = getIntent().getExtras().getString("webboard_id");
        Log.d(TAG, "onCreate: webboard_id" + complain_id);

        SharedPreferences shared = getSharedPreferences(PaxiData, MODE_PRIVATE);
        this.token = shared.getString("token", "not found!");
        this.email = shared.getString("email", "");
        this.api_url = shared.getString("api_url" , "");
        this.key = shared.getString("key", "");
        // lang is sent with both the detail and the update request.
        this.lang = shared.getString("lang", "");

        // A missing token sends the user to the login screen and finishes this screen, which
        // stops here.
        if(token.equalsIgnoreCase("not found!")){
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(OwnComplainDetailActivity.this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
        ImageView btn_back = (ImageView)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView btn_update = (TextView)findViewById(R.id.btn_update);
        btn_update.setOnClickListener(new TextView.OnClickListener(){
            @Override
            public void onClick(View v) {
                showDialogUpdate();
            }
        });

        // RL_loading must be set before this call, because both reply handlers hide it.
        postComplainDetail();
    }

    /**
     * Builds the update dialog from next_statuses as last set by refreshContent; before a detail has
     * set it, no dialog opens. The spinner shows each status label, and the chosen label is mapped
     * back to its status code on send.
     */
    private void showDialogUpdate(){
        if (next_statuses == null) return;
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_own_complain_update, null);

        ImageView btn_back = (ImageView)dialoglayout.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        dropdown = (Spinner)dialoglayout.findViewById(R.id.spinner);
        // setDropdown fills the dropdown field, so that field must be assigned on the line above
        // first.
        setDropdown(dialoglayout,next_statuses);

        final EditText edit_comment = (EditText)dialoglayout.findViewById(R.id.edit_comment);
        // Kept in a final local so the click handler uses the list this dialog was built from,
        // even if a later refresh replaces next_statuses.
        final JSONArray statusesArr = next_statuses;
        TextView btn_send = (TextView)dialoglayout.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new TextView.OnClickListener(){
            @Override
            public void onClick(View v) {
                // An empty comment makes the send button do nothing. Whitespace-only text is not
                // empty, so it still passes.
                if (!("" + edit_comment.getText()).equalsIgnoreCase("")) {
                    try {
                        String type = "";
                        // Matches the selected label case-insensitively and keeps the last match;
                        // if none match, type stays empty and is still sent. With labels Open and
                        // Closed and Closed chosen, type becomes the status of the Closed entry.
                        for(int i = 0; i < statusesArr.length(); i++){
                            if (dropdown.getSelectedItem().toString().equalsIgnoreCase(statusesArr.getJSONObject(i).getString("label"))) {
                                type = statusesArr.getJSONObject(i).getString("status");
                            }
                        }
                        postUpdateStatus(type, "" + edit_comment.getText());
                    }
                    catch (JSONException e){
                        Log.d(TAG, "onClick: "+ e.getMessage());
                    }
                }
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(this);
        builder_dialog.setView(dialoglayout);
        // alert is overwritten each time, so the back and success handlers act on the newest
        // dialog.
        alert = builder_dialog.create();
        alert.show();
    }

    /**
     * Posts the chosen status code and comment for complain_id. On 200, the first data entry is
     * the updated complaint, which closes the dialog and redraws the detail.
     */
    private void postUpdateStatus(String type, String comment ){
        RL_loading.setVisibility(RelativeLayout.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang" , lang);
        params.put("device" , "android");
        params.put("complain_id" , complain_id);
        params.put("new_status" , type);
        params.put("comment" , comment);
        Log.d(TAG, "showHome: "+ params);
        paxiApi.clientPost(api_url, "owner/society/complain/update", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    String code = messageObj.get("code").toString();
                    if (code.equalsIgnoreCase("200")) {
                        // This entry has the same shape that refreshContent reads for the detail
                        // view, so one method serves both requests.
                        final JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        alert.dismiss();
                        //set refresh comment
                        refreshContent(dataObj);
                        RL_loading.setVisibility(RelativeLayout.GONE);
                    } else {
                        // Unlike the floor screen, every non-200 code, 401 included, shows
                        // error_display here. The dialog stays open so the user can send again.
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(RelativeLayout.GONE);
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    RL_loading.setVisibility(RelativeLayout.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                // A network failure shows its message and hides the overlay; the dialog stays open.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: " + e.getMessage());
                RL_loading.setVisibility(RelativeLayout.GONE);
            }
        });
    }

    /**
     * Fetches the complaint without first making the overlay visible; each handled reply hides it.
     */
    private void postComplainDetail(){
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang" , lang);
        params.put("device" , "android");
        params.put("complain_id" , complain_id);
        Log.d(TAG, "showHome: "+ params);
        paxiApi.clientPost(api_url, "owner/society/complain/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    String code = messageObj.get("code").toString();
                    if (code.equalsIgnoreCase("200")) {
                        final JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);

                        //set refresh comment
                        refreshContent(dataObj);
                        RL_loading.setVisibility(RelativeLayout.GONE);
                    } else {
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(RelativeLayout.GONE);
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    RL_loading.setVisibility(RelativeLayout.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: " + e.getMessage());
                RL_loading.setVisibility(RelativeLayout.GONE);
            }
        });
    }

    /**
     * Redraws the detail from one complaint object. It clears the comment list, then sets
     * next_statuses, the HTML detail text, the status label and one boxed entry per log item.
     */
    private void refreshContent(JSONObject dataObj){
        LinearLayout LL_comment = (LinearLayout) findViewById(R.id.LL_comment);
        // Clearing first stops the log entries from being added twice when the detail is redrawn
        // after an update.
        if(LL_comment.getChildCount() > 0){
            LL_comment.removeAllViews();
        }

        try {


        // next_statuses is set before the other keys are read, so a reply missing a later key
        // still updates the dialog's choices before the catch stops the rest.
        next_statuses = dataObj.getJSONArray("next_statuses");
        Log.d(TAG, "next_statuses: "+ next_statuses);
        TextView webboard_detail = (TextView)findViewById(R.id.webboard_detail);
        // Html.fromHtml renders the markup in the detail string instead of showing the tags as
        // text.
        webboard_detail.setText(Html.fromHtml(dataObj.getString("detail")));

        TextView  status_label = (TextView)findViewById(R.id.status_label);
        status_label.setText(dataObj.getString("status_label"));

        JSONArray logs =  dataObj.getJSONArray("logs");
        // Each log entry becomes a bordered vertical box with its comment in 17sp text and a
        // smaller 11sp "name - date" line below it. A log with three entries adds three boxes.
        for(int i = 0; i < logs.length(); i++) {
            TextView textView1 = new TextView(OwnComplainDetailActivity.this);
            // Create a new LinearLayout Object
            LinearLayout LL1 = new LinearLayout(OwnComplainDetailActivity.this);
            // Set LinearLayout Params
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LL1.setLayoutParams(params);
            LL1.setOrientation(LinearLayout.VERTICAL);
            LL1.setBackgroundResource(R.drawable.boarder_grey);
            // Set Margin to LayoutParams
            params.setMargins(10, 5, 10, 5);

            // Set Params to TextView
            textView1.setLayoutParams(params);
            textView1.setText(logs.getJSONObject(i).getString("comment"));
            textView1.setTextSize(17f);
            textView1.setPadding(8, 4, 8, 4);
            LL1.addView(textView1);

            RelativeLayout RL2 = new RelativeLayout(OwnComplainDetailActivity.this);

            RL2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            RL2.setPadding(8, 4, 8, 4) ;

            TextView textView2 = new TextView(OwnComplainDetailActivity.this);
            // Set Params to TextView
            textView2.setLayoutParams(params);
            // A log entry missing name or date throws here; boxes added for earlier entries stay
            // shown.
            textView2.setText(logs.getJSONObject(i).getString("name") +" - "+ logs.getJSONObject(i).getString("date"));
            textView2.setTextSize(11f);

            RL2.addView(textView2);


            LL1.addView(RL2);
            LL_comment.addView(LL1);
        }

        } catch (JSONException e) {
            // A parse error is only logged, leaving whatever was already set before it in place.
            Log.d(TAG, "getDetail: "+ e.getMessage());
        }

    }

    /**
     * Fills the spinner with each status label in array order. A malformed entry stops the loop
     * before the adapter is set, so the spinner then shows no items.
     */
    private void setDropdown(View dialog, JSONArray statusesArr){
        ArrayList<String> items = new ArrayList<>();
        try {
            for(int i = 0; i < statusesArr.length(); i++){
                items.add(statusesArr.getJSONObject(i).getString("label"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spin_text, items );
            adapter.setDropDownViewResource(R.layout.spin_item);
            dropdown.setAdapter(adapter);
        }
        catch (JSONException e){
            Log.d(TAG, "setDropdown: "+ e.getMessage() );
        }

    }

    private long mLastClickTime = 0;
}
