/*
 * Shows the splash layout for four seconds, then fetches the admin label set from the server and
 * routes to the next screen. When the response code is 200, the whole response body is saved under
 * "admin_label" in the shared "paxi_data" preferences, for the login screen to read. The next
 * screen is chosen from the role, email and token already stored there: owner main screen, tenant
 * main screen, full login, or client login. Any other response code, parse error or network
 * failure only shows a toast and leaves the splash open. The delayed task is cancelled in
 * onDestroy.
 */
package com.solvimex.android.paxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.owner.OwnMainActivity;
import com.solvimex.android.paxi.tenant.TntMainAcitivity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private String TAG = SplashActivity.class.getSimpleName();
    private static final String PaxiData = "paxi_data";
    /**
     * Delay in milliseconds before the label request is sent, so the splash stays up for at least
     * four seconds even on a fast network.
     */
    private final int SPLASH_DISPLAY_LENGTH = 4000;
    private PaxiApi paxiApi;
    private String token, admin_label, email, role;
    private long mLastClickTime = 0;
    /**
     * The Handler is created on the main thread, so the delayed runnable and its UI calls run
     * there; onDestroy uses this same reference to clear the pending task.
     */
    private final Handler handler = new Handler();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_splash);
        /* After a delay, fetch the admin labels and open the screen
         * that matches the stored role, closing this Splash-Screen.*/
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Preferences are read when the delay ends rather than in onCreate, so the routing
                // below uses the stored values as they are at that moment. A missing key gives an
                // empty string, except admin_label, which is only logged here.
                SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
                token = (shared.getString("token", ""));
                admin_label = (shared.getString("admin_label", "not found!"));
                email = (shared.getString("email", ""));
                role = (shared.getString("role", ""));
                Log.d(TAG, "run-admin_label: "+admin_label);
                RequestParams params = new RequestParams();
                params.put("device","android");
                params.put("version","1.0.0");
                // The request sends only the device type and a fixed version string; its success
                // callback does all the routing.
                paxiApi.get("label", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String message = new String(responseBody);
                        String error_display;
                        Intent mainIntent;
                        try {
                            Log.d(TAG, "onSuccess: "+message);
                            JSONObject messageObj = new JSONObject(message);
                            // The code is compared as text, so a numeric 200 and a string "200"
                            // both match.
                            if(messageObj.get("code").toString().equalsIgnoreCase("200")){
                                SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = shared.edit();
                                // The raw response is stored unparsed; UserLoginActivity later
                                // builds a LangAdmin from this same string.
                                editor.putString("admin_label", message);
                                editor.commit();

                                // The role was read before the request started, so a role saved
                                // during the request is not seen here.
                                if(role.equalsIgnoreCase("owner")){
                                    Intent intent = new Intent(SplashActivity.this, OwnMainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else if(role.equalsIgnoreCase("tenant")) {
                                    Intent intent = new Intent(SplashActivity.this, TntMainAcitivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // The full login screen opens when either email or token is
                                    // empty; ClientLoginActivity opens only when both are present
                                    // and the stored role is neither owner nor tenant.
                                    if (email.equalsIgnoreCase("") || token.equalsIgnoreCase("")){
                                        mainIntent = new Intent(SplashActivity.this, UserLoginActivity.class);
                                        SplashActivity.this.startActivity(mainIntent);
                                        SplashActivity.this.finish();
                                    } else {
                                        Log.d(TAG, "run1: "+email);
                                        mainIntent = new Intent(SplashActivity.this, ClientLoginActivity.class);
                                        SplashActivity.this.startActivity(mainIntent);
                                        SplashActivity.this.finish();
                                    }

                                }
                            } else {
                                // For a non-200 code the error text is taken from the first
                                // element of the "message" array. No screen is opened, so the user
                                // stays on the splash.
                                JSONObject dataObj = messageObj.getJSONArray("message").getJSONObject(0);
                                error_display = dataObj.get("error_display").toString();
                                Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            Log.d(TAG, "onFailure: "+e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A network failure is only reported; the request is not retried and no
                        // screen is opened.
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                        Log.d(TAG, "onFailure: "+error.getMessage());
                    }
                });

            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        // the delayed start is dropped when the splash is closed before it runs
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
