/*
 * Lets a signed-in user choose a four-digit passcode. onCreate reads the session values and
 * interface language from the shared preferences, fills two labels from LangAdmin's texts, and
 * sends the user to UserLoginActivity when no email is stored. Typing the fourth digit calls
 * action_set_passcode, which posts the passcode with the stored token and key to the role's
 * set_passcode endpoint through PaxiApi. A reply with code 200 stores the returned key, email and
 * username and opens the main screen for the role; other outcomes hide the overlay and show a
 * message, leaving the typed digits in the field.
 */
package com.solvimex.android.paxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.owner.OwnMainActivity;
import com.solvimex.android.paxi.tenant.TntMainAcitivity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSetPasscodeActivity extends AppCompatActivity {

    private static final String PaxiData = "paxi_data";
    private String TAG = ClientSetPasscodeActivity.class.getSimpleName();
    private PaxiApi paxiApi;
    /**
     * Loaded once in onCreate; token and key are both sent with the request, and role chooses the
     * endpoint and the screen opened after success.
     */
    private String token, key, api_url, email, role, role_api;
    private EditText passcode;
    /**
     * Shared by btn_back and LL_passcode, so an accepted tap on either blocks taps on both for
     * 1000 ms.
     */
    private long mLastClickTime = 0;
    private RelativeLayout RL_loading;
    private LangAdmin langAdmin;
    private String lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_setpasscode);

        SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, MODE_PRIVATE);
        token = (shared.getString("token", "not found!"));
        key = (shared.getString("key", "not found!"));
        api_url = (shared.getString("api_url", ""));

        email = (shared.getString("email", ""));
        role = (shared.getString("role", ""));

        langAdmin = new LangAdmin(shared.getString("admin_label", ""));
        // lang picks which language entry of each LangAdmin text is read, defaulting to "en".
        lang = shared.getString("lang", "en");

        // With no stored email the user goes back to the full login screen, and finish() removes
        // this one from the back stack.
        if (email.equalsIgnoreCase("")){
            Toast.makeText(getApplicationContext(), "email not found!", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(ClientSetPasscodeActivity.this, UserLoginActivity.class);
            startActivity(intent);
            finish();
        }

        TextView content1 = (TextView) findViewById(R.id.content1);

        TextView btn_back = (TextView) findViewById(R.id.btn_back);

        // If set_passcode has no entry for lang, getString throws before btn_back is set, so both
        // labels keep their layout text; the catch only logs.
        try {

            content1.setText(langAdmin.set_passcode.getString(lang));
            btn_back.setText(langAdmin.back.getString(lang));

        } catch (JSONException e) {
            Log.d(TAG, "onCreate: "+e.getMessage());
        }

        passcode = (EditText) findViewById(R.id.passcode);
        // Runs on every change; lengths 1 to 3 show that many dots, and a length of 0 or more than
        // four hides them all.
        passcode.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged: "+s.length());
                ImageView c1 = (ImageView) findViewById(R.id.c1);
                ImageView c2 = (ImageView) findViewById(R.id.c2);
                ImageView c3 = (ImageView) findViewById(R.id.c3);
                ImageView c4 = (ImageView) findViewById(R.id.c4);

                // one dot per entered digit; the fourth digit submits the passcode
                if(s.length()==4){
                    c1.setVisibility(View.VISIBLE);
                    c2.setVisibility(View.VISIBLE);
                    c3.setVisibility(View.VISIBLE);
                    c4.setVisibility(View.VISIBLE);
                    // Only a length of exactly four sends the request.
                    action_set_passcode();
                }else if(s.length()==3){
                    c1.setVisibility(View.VISIBLE);
                    c2.setVisibility(View.VISIBLE);
                    c3.setVisibility(View.VISIBLE);
                    c4.setVisibility(View.INVISIBLE);
                }
                else if(s.length()==2){
                    c1.setVisibility(View.VISIBLE);
                    c2.setVisibility(View.VISIBLE);
                    c3.setVisibility(View.INVISIBLE);
                    c4.setVisibility(View.INVISIBLE);
                }
                else if(s.length()==1){
                    c1.setVisibility(View.VISIBLE);
                    c2.setVisibility(View.INVISIBLE);
                    c3.setVisibility(View.INVISIBLE);
                    c4.setVisibility(View.INVISIBLE);
                }else{
                    c1.setVisibility(View.INVISIBLE);
                    c2.setVisibility(View.INVISIBLE);
                    c3.setVisibility(View.INVISIBLE);
                    c4.setVisibility(View.INVISIBLE);
                }



            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

            }

        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Debounce: taps less than 1000 ms after the last accepted one are dropped, and
                // the return to UserLoginActivity then waits 300 ms on a Handler bound to the UI
                // thread.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ClientSetPasscodeActivity.this, UserLoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 300);
            }
        });

        LinearLayout LL_passcode = (LinearLayout) findViewById(R.id.LL_passcode);
        LL_passcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                InputMethodManager mgr =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's state, so a tap shows it when hidden and
                // hides it when shown.
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

    }

    /**
     * Posts the four digits to the role's set_passcode endpoint and returns at once; the reply
     * arrives in the callbacks below, and every path that keeps this screen open hides the overlay
     * again.
     */
    public void action_set_passcode() {

        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passcode.getWindowToken(), 0);

        // Every role other than owner, including an empty one, uses the tenant endpoint, though
        // only tenant and owner lead to a main screen on success.
        if(role.equalsIgnoreCase("owner")){
            role_api = "owner/set_passcode";
        }else{
            role_api = "tenant/set_passcode";
        }

        RequestParams params = new RequestParams();
        // Both come from the preferences, so a value never stored is sent as the default text "not
        // found!".
        params.put("token", token);
        params.put("key", key);
        params.put("email", email);
        params.put("passcode", passcode.getText().toString());
        params.put("device", "android");
        params.put("version", "1.0.0");
        // The "" prefix turns a null Firebase token into the text "null".
        String device_token = ""+ FirebaseInstanceId.getInstance().getToken();
        params.put("device_token", device_token);
        Log.d(TAG, "set_passcode PARAM: " + role_api);

        // clientPost is static, so the call resolves on the PaxiApi class; the request runs in the
        // background.
        paxiApi.clientPost(api_url, role_api, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);

                try {
                    Log.d(TAG, "onSuccess: " + statusCode);
                    JSONObject messageObj = new JSONObject(message);
                    // The JSON code field, not the HTTP status, picks the branch; toString() lets
                    // a numeric 200 and a string "200" match alike.
                    String code= messageObj.get("code").toString();

                    if(code.equalsIgnoreCase("200")){

                        JSONArray dataArray = messageObj.getJSONArray("data");
                        // Only the first data element is read; an empty array or a missing field
                        // throws into the catch below.
                        JSONObject dataObj= dataArray.getJSONObject(0);

                        // The response's key, email and username replace the stored ones while the
                        // stored token is kept; these locals shadow the fields, which stay
                        // unchanged since every path of this branch finishes the activity.
                        String key = dataObj.get("key").toString();
                        String email = dataObj.get("email").toString();
                        String username = dataObj.get("username").toString();


                        SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor= shared.edit();
                        editor.putString("key", key);
                        editor.putString("email", email);
                        editor.putString("username", username);
                        // commit() writes synchronously, so the values are saved before the next
                        // screen starts.
                        editor.commit();

                        // role is the value read in onCreate, not anything from the response.
                        if(role.equalsIgnoreCase("tenant")){

                            Intent intent = new Intent(ClientSetPasscodeActivity.this, TntMainAcitivity.class);
                            startActivity(intent);
                            finish();

                        }else if(role.equalsIgnoreCase("owner")){

                            Intent intent = new Intent(ClientSetPasscodeActivity.this, OwnMainActivity.class);
                            startActivity(intent);
                            finish();

                        }else{

                            Log.d(TAG, "onSuccess: Role Not owner Or tenant");
                            RL_loading.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), role, Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(ClientSetPasscodeActivity.this, UserLoginActivity.class);
                            startActivity(intent);
                            finish();

                        }

                    }else if(code.equalsIgnoreCase("204")){
                        // Code 204 carries message as a plain string; the entered digits stay in
                        // the field and the dots stay shown.
                        RL_loading.setVisibility(View.GONE);
                        String messageFail= messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), messageFail, Toast.LENGTH_LONG).show();

                    }else{

                        RL_loading.setVisibility(View.GONE);
                        // Other codes carry message as an array whose first object holds
                        // error_display; any other shape throws and the catch shows the parser's
                        // message.
                        JSONArray arrayErr = messageObj.getJSONArray("message");
                        JSONObject obj = arrayErr.getJSONObject(0);
                        String error_display = obj.get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Covers a malformed body or a missing key in any branch above.
                    RL_loading.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                // With no response body, the throwable's text is shown instead.
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e);

                // Only the overlay is hidden; the four digits stay in the field.
                RL_loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: " + message);
            }

        });

    }


}
