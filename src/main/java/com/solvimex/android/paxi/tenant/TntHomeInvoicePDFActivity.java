/*
 * Displays a PDF whose address arrives in the url_pdf intent extra. The PDF loads in a WebView
 * through a hosted document viewer, with a loading overlay that stays until the page finishes and
 * a back button that closes the screen. A missing token in the shared preferences sends the user
 * to the client login screen.
 */
package com.solvimex.android.paxi.tenant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

public class TntHomeInvoicePDFActivity extends AppCompatActivity {

    private String TAG = TntHomeInvoicePDFActivity.class.getSimpleName();

    private static final String PaxiData = "paxi_data";

    private  String email, token, key, lang, api_url, building_option;

    private PaxiApi paxiApi;

    private  long mLastClickTime = 0;

    private RelativeLayout RL_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnt_home_invoice);

        //get preference storage
        SharedPreferences shared = getSharedPreferences(PaxiData,MODE_PRIVATE);
        //get user token
        token = shared.getString("token","not found!");
        // finish only schedules the close, so onCreate still goes on to load the web view after
        // starting the login screen.
        if (token.equalsIgnoreCase("not found!")) {
            Toast.makeText(getApplicationContext(),"token not found!", Toast.LENGTH_LONG).show();

            //go to login
            Intent intent = new Intent(this,ClientLoginActivity.class);
            startActivity(intent);
            finish();
        }// if

        // The starting intent must carry extras; the url_pdf value is logged and loaded as given.
        String webview_url = getIntent().getExtras().getString("url_pdf");
        Log.d(TAG, "pdf_url: " + webview_url);
        getWebview(webview_url);

        final ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }// onCreate

    private void getWebview(String webview_url) {
        Log.d(TAG, "getWebview: " + webview_url);
        RL_loading = (RelativeLayout)findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        WebView mWebView = (WebView) findViewById(R.id.WV_owner);
        // Passing true also removes disk-cached files, so each opening fetches the document again.
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                RL_loading.setVisibility(View.GONE);

            }
        });
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is enabled for the viewer page. Uri.encode then percent-encodes the whole
        // address so it passes as one query value; for example, "a/b?c=d" becomes "a%2Fb%3Fc%3Dd".
        webSettings.setJavaScriptEnabled(true);
        // show the PDF through the Google Docs viewer
        mWebView.loadUrl("http://docs.google.com/gview?embedded=true&url="+Uri.encode(webview_url));
    }
}
