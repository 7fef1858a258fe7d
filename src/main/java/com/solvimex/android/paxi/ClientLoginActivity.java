/*
 * Unlocks a stored account with a four-digit passcode. onCreate reads the saved session values
 * from the shared preferences file, sends the user to UserLoginActivity when no email is stored,
 * and wires a text watcher that shows one dot image per typed digit. The fourth digit calls
 * action_login, which shows the loading overlay and posts the passcode through PaxiApi. A reply
 * with code 200 rewrites the stored session values and opens the main screen for the stored role.
 * Other replies hide the overlay and show a message.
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
import com.solvimex.android.paxi.owner.OwnMainActivity;
import com.solvimex.android.paxi.tenant.TntMainAcitivity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLoginActivity extends AppCompatActivity {

    private static final String PaxiData = "paxi_data";
    private String TAG = ClientLoginActivity.class.getSimpleName();
    private PaxiApi paxiApi;
    /**
     * Loaded once in onCreate and read later by action_login and its callbacks; role picks both
     * the endpoint and the screen opened after success, while role_api holds the endpoint path
     * chosen for each request.
     */
    private String token, key, client_label, api_url, email, role, role_api;
    private EditText passcode;
    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime; change_user and LL_passcode
     * share it, so a tap on either within 1000 ms of an accepted tap on the other is also ignored.
     */
    private long mLastClickTime = 0;
    private RelativeLayout RL_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_login);

        // MODE_PRIVATE is the same mode the success handler uses when writing.
        SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, MODE_PRIVATE);
        // Each read falls back to a default when the key was never stored: the text "not found!"
        // for token, key and client_label, and an empty string for api_url, email and role.
        token = (shared.getString("token", "not found!"));
        key = (shared.getString("key", "not found!"));
        client_label = (shared.getString("client_label", "not found!"));
        api_url = (shared.getString("api_url", ""));

        email = (shared.getString("email", ""));
        role = (shared.getString("role", ""));

        // An empty email means no account is stored, so the user is sent to the full login screen
        // and finish() removes this one so Back does not return to it.
        if (email.equalsIgnoreCase("")){
            Toast.makeText(getApplicationContext(), "email not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(ClientLoginActivity.this, UserLoginActivity.class);
            startActivity(intent);
            finish();
        }

        passcode = (EditText) findViewById(R.id.passcode);
        // Runs on every change, including the setText("") calls in the response handlers, where
        // the new length 0 hides all four dots.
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
                    // Only a length of exactly four submits; a length of zero or of more than four
                    // falls to the final branch, which hides all dots and sends nothing.
                    action_login();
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

        TextView change_user = (TextView) findViewById(R.id.change_user);
        change_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: a tap less than 1000 ms after the last accepted tap is dropped; e.g.
                // an accepted tap at 5000 ms blocks taps until 6000 ms.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The Handler is created on the UI thread running onClick, so the switch to
                // UserLoginActivity runs on that thread 300 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ClientLoginActivity.this, UserLoginActivity.class);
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
                // toggleSoftInput flips the keyboard's current state, so a tap shows it when
                // hidden and hides it when shown.
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });


        /** Showing Soft Keyboard on Start */
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Sends the entered passcode to the role's login endpoint and returns at once; the reply is
     * handled in the callbacks below, and every path that keeps the user on this screen hides the
     * loading overlay again.
     */
    public void action_login() {

        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passcode.getWindowToken(), 0);

        // Any role other than owner, including an empty one, goes to the tenant endpoint; the
        // success handler, however, only opens a main screen for exactly tenant or owner.
        if(role.equalsIgnoreCase("owner")){
            role_api = "owner/login";
        }else{
            role_api = "tenant/login";
        }

        RequestParams params = new RequestParams();
        params.put("token", "YOUR_API_TOKEN");
        params.put("key", key);
        params.put("email", email);
        params.put("passcode", passcode.getText().toString());
        params.put("device", "android");
        params.put("version", "1.0.0");
        // Concatenating with "" turns a null Firebase token into the text "null" rather than
        // passing null.
        String device_token = ""+ FirebaseInstanceId.getInstance().getToken();
        params.put("device_token", device_token);
        Log.d(TAG, "action_login PARAM: " + role_api);

        // clientPost is static, so this call resolves on the PaxiApi class; the request runs in
        // the background and one of the two callbacks runs when it completes.
        paxiApi.clientPost(api_url, role_api, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);

                try {
                    Log.d(TAG, "onSuccess: " + statusCode);
                    JSONObject messageObj = new JSONObject(message);
                    // Branching uses the code field inside the JSON body, not the HTTP status,
                    // which is only logged; toString() makes a numeric 200 and a string "200"
                    // compare alike.
                    String code= messageObj.get("code").toString();

                    if(code.equalsIgnoreCase("200")){

                        JSONArray dataArray = messageObj.getJSONArray("data");
                        // Only the first element of data is read; an empty array or a missing
                        // field throws JSONException, handled by the catch below.
                        JSONObject dataObj= dataArray.getJSONObject(0);

                        // These locals shadow the fields, so only the stored preferences change;
                        // the fields are left as they were, and every path of this branch finishes
                        // the activity.
                        String token = dataObj.get("token").toString();
                        String key = dataObj.get("key").toString();
                        String email = dataObj.get("email").toString();
                        String username = dataObj.get("username").toString();


                        SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor= shared.edit();
                        editor.putString("token", token);
                        editor.putString("key", key);
                        editor.putString("email", email);
                        editor.putString("username", username);
                        // commit() writes synchronously, so the new values are saved before the
                        // next screen is started.
                        editor.commit();

                        if(role.equalsIgnoreCase("tenant")){

                            Intent intent = new Intent(ClientLoginActivity.this, TntMainAcitivity.class);
                            startActivity(intent);
                            finish();

                        }else if(role.equalsIgnoreCase("owner")){

                            Intent intent = new Intent(ClientLoginActivity.this, OwnMainActivity.class);
                            startActivity(intent);
                            finish();

                        }else{

                            Log.d(TAG, "onSuccess: Role Not owner Or tenant");
                            RL_loading.setVisibility(View.GONE);

                            Toast.makeText(getApplicationContext(), role, Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(ClientLoginActivity.this, UserLoginActivity.class);
                            startActivity(intent);
                            finish();

                        }


                    }else if(code.equalsIgnoreCase("204")){

                        // Code 204 carries message as a plain string; clearing the field re-runs
                        // the text watcher, which hides the dots so a new passcode can be typed.
                        passcode.setText("");
                        RL_loading.setVisibility(View.GONE);
                        String messageFail= messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), messageFail, Toast.LENGTH_LONG).show();

                    }else{

                        passcode.setText("");
                        RL_loading.setVisibility(View.GONE);
                        // Any other code must carry message as an array whose first object has
                        // error_display; if the body is shaped otherwise, the getters throw and
                        // the catch shows the parser's message.
                        JSONArray arrayErr = messageObj.getJSONArray("message");
                        JSONObject obj = arrayErr.getJSONObject(0);
                        String error_display = obj.get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Reached for a malformed body or a missing key in any branch; the field is
                    // not cleared here, so the four dots stay visible.
                    RL_loading.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                // With no response body, as on a connection error, the throwable's text is shown
                // instead.
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e);

                passcode.setText("");
                RL_loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: " + message);
            }

        });

    }

    /**
     * Static, so it works on any EditText and Context; focus is requested first so the keyboard,
     * once toggled on, types into this field.
     */
    public static void showKeyboard(EditText editText, Context context) {
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    public static void hideSoftKeyboard(EditText editText, Context context) {
        editText.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


}
