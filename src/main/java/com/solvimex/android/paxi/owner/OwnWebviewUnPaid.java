/*
 * Displays a remote PDF for an owner inside a WebView on the unpaid layout, with its title in a
 * header. onCreate checks for a stored session token and sends the user to the login screen when
 * it is missing, then reads pdf_url and title from the intent extras and calls getWebview.
 * getWebview shows the loading overlay, clears the WebView cache and loads the document through an
 * embedded online viewer, hiding the overlay when the page finishes. The back button finishes the
 * activity.
 */
package com.solvimex.android.paxi.owner;

import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

public class OwnWebviewUnPaid extends AppCompatActivity {
    private PaxiApi paxiApi;
    private RelativeLayout RL_loading;
    private static final String PaxiData = "paxi_data";
    private String token, email, api_url,key,lang,building_option;
    private String TAG = OwnWebviewUnPaid.class.getSimpleName();
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_webview_unpaid);
        // The literal default "not found!" signals that no token was saved.
        token = this.getSharedPreferences(PaxiData, MODE_PRIVATE).getString("token", "not found!");
        if(token.equalsIgnoreCase("not found!")){
            Toast.makeText(getApplicationContext(),"token not found!",Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
        }
        // The launching intent must carry extras; pdf_url and title are read from them.
        Bundle extras = getIntent().getExtras();
        final String webview_url = extras.getString("pdf_url");
        final String title = extras.getString("title");

        TextView title_pdf = (TextView) findViewById(R.id.title_pdf);
        title_pdf.setText(title);
        Log.d(TAG, "pdf_url: " + webview_url);
        getWebview(webview_url);
        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getWebview(String webview_url) {
        Log.d(TAG, "getWebview: " + webview_url);
        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        WebView mWebView = (WebView) findViewById(R.id.WV_owner);
        // Clearing the cache, including disk files, makes each open fetch the document again.
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the overlay shown at the start of getWebview once loading completes.
                RL_loading.setVisibility(View.GONE);
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Uri.encode percent-escapes the PDF address so its own ? and & characters stay inside the
        // viewer's url parameter instead of splitting its query.
        mWebView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(webview_url));
    }
}
