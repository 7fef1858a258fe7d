/*
 * Shows a tenant's lease document: onCreate reads session values from the "paxi_data" preferences
 * and, if no token is stored, sends the user to the login screen. Otherwise it posts the token,
 * key, language and lease id to the "tenant/lease" endpoint while a loading overlay is visible. A
 * successful reply passes the first data record to refreshContent, which takes its "url_pdf" field
 * and hands it to getWebview to load in the page's WebView. Every error path hides the overlay,
 * and all but the missing-"url_pdf" path also shows a toast.
 */
package com.solvimex.android.paxi.tenant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class TntLeasePDFActivity extends AppCompatActivity {
    //Shared Preferences
    private static final String PaxiData = "paxi_data";
    private String TAG = TntLeasePDFActivity.class.getSimpleName();

    private RelativeLayout RL_loading;

    private String token;
    private String email;
    private String api_url;
    private String key;
    private String lease_id;
    private String lang;
    private String building_option;

    private PaxiApi paxiApi;

    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnt_lease_pdf);

        //get shared preferences
        SharedPreferences shared = getSharedPreferences(PaxiData, MODE_PRIVATE);
        // The "not found!" default is a sentinel, so a missing token can be detected below, unlike
        // the other fields, which default to an empty string.
        token = (shared.getString("token", "not found!"));
        email = (shared.getString("email", ""));
        api_url = (shared.getString("api_url", ""));
        key = (shared.getString("key", ""));
        lease_id = (shared.getString("lease_id", ""));
        lang = (shared.getString("lang", ""));

        // The early return keeps the lease request from being sent and the back button from being
        // wired when the token is absent.
        if (token.equalsIgnoreCase("not found!")){
            //relogin
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(TntLeasePDFActivity.this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        //loading
        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
        // The overlay stays up until the request's success, error or failure path hides it.
        RL_loading.setVisibility(View.VISIBLE);

        //get lease data from api
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        params.put("lease_id", lease_id);
        params.put("device", "android");
        Log.d(TAG, "showHome: " + params);

        paxiApi.clientPost(api_url, "tenant/lease", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: "+message);

                    JSONObject messageObj = new JSONObject(message);
                    // The code is compared as text, so both a numeric 200 and the string "200"
                    // count as success.
                    if (messageObj.get("code").toString().equalsIgnoreCase("200")) {
                        // Only the first element of the "data" array is used; an empty array
                        // throws a JSONException, which is caught below.
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        refreshContent(dataObj);
                    } else {
                        // A non-200 reply is expected to carry "error_display" in data[0]; if it
                        // is absent, the catch block shows the exception message instead.
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(TntLeasePDFActivity.this.getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // This catch covers both malformed JSON and missing keys, and it always
                    // removes the overlay so the screen does not stay blocked.
                    Toast.makeText(TntLeasePDFActivity.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: "+e.getMessage());
                    RL_loading.setVisibility(View.GONE);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,  byte[] errorResponse, Throwable e) {
                // Network or HTTP errors land here, and the throwable's message is shown to the
                // user.
                Log.d(TAG, "onFailure: "+e.getMessage());
                RL_loading.setVisibility(View.GONE);
                Toast.makeText(TntLeasePDFActivity.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        //close activity
        RelativeLayout btn_back = (RelativeLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void refreshContent(JSONObject dataobj) { //put data to display
        // The overlay is hidden before parsing, so if "url_pdf" is missing the error is only
        // logged and the page shows no document.
        RL_loading.setVisibility(View.GONE);
        String webview_url=null;
        try{
            webview_url  = dataobj.getString("url_pdf");
            Log.d(TAG,"pdf_url: "+webview_url);
            getWebview(webview_url);
        }catch (JSONException e) {
            Log.d(TAG,"Error refreshContent: "+e.getMessage());
        }
    }

    private void getWebview(String webview_url) {
        Log.d(TAG,"getWebview: "+webview_url);
        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
        // The overlay is shown again for the page load and is hidden by onPageFinished below.
        RL_loading.setVisibility(View.VISIBLE);
        WebView mWebView = (WebView) findViewById(R.id.WV_owner);
        // Passing true also clears disk-cached files, so the document is fetched again rather than
        // taken from an earlier load.
        mWebView.clearCache(true);
        // Setting a WebViewClient keeps link navigation inside this WebView and gives a callback
        // for when loading ends.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                RL_loading.setVisibility(View.GONE);
            }
        });
        WebSettings webSettings = mWebView .getSettings();
        // Script and zoom support are enabled before loadUrl, so they apply to the first page
        // loaded.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        mWebView .loadUrl(webview_url);
    }

}
