/*
 * Shows a chart page in a WebView. newInstance stores the JSON object as a string argument under
 * "messageArr", and onCreateView parses it back and passes it to refreshContent. refreshContent
 * hands the object's "url_chart" value to getWebview, which shows the loading overlay, loads the
 * URL, and hides the overlay once the page finishes.
 */
package com.solvimex.android.paxi.tenant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.solvimex.android.paxi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TntFragmentMeter extends Fragment {

    private String TAG = TntFragmentMeter.class.getSimpleName();
    View v;

    private JSONObject messageObj;
    private RelativeLayout RL_loading;

    public static TntFragmentMeter newInstance(JSONObject messageObj) {
        TntFragmentMeter myFragment = new TntFragmentMeter();
        Log.d("messageArr-OwnHome :", messageObj+"");

        Bundle args = new Bundle();
        args.putString("messageArr",messageObj.toString());

        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_tnt_meter, container, false);

        try {
            // If parsing fails messageObj stays null and refreshContent throws a
            // NullPointerException, not a JSONException.
            messageObj = new JSONObject(getArguments().getString("messageArr"));
        } catch (JSONException e) {
            Log.d(TAG, "onCreateView: "+e.getMessage());
        }

        refreshContent(messageObj);
        return v;
    }

    /**
     * A missing "url_chart" throws JSONException, which is swallowed. Nothing is then loaded, and
     * the overlay keeps the visibility set in its layout.
     */
    public void refreshContent(JSONObject messageObj){
        try {
            Log.d(TAG, "refreshContent: "+messageObj.get("url_chart"));
            getWebview(messageObj.get("url_chart").toString());
        } catch (JSONException e) {

        }
    }

    private void getWebview(String webview_url) {
        Log.d(TAG, "getWebview: "+webview_url);
        RL_loading = (RelativeLayout) v.findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        WebView mWebView = (WebView) v.findViewById(R.id.WV_owner);
        // Passing true also clears the disk cache, so the chart page is fetched again rather than
        // served from an earlier load.
        mWebView.clearCache(true);

        // Setting a WebViewClient keeps link navigation inside this WebView. Its onPageFinished
        // hides the overlay shown just above.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                RL_loading.setVisibility(View.GONE);
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        // Scripts on the loaded page run only because of this setting.
        webSettings.setJavaScriptEnabled(true);

        mWebView.loadUrl(webview_url);
    }
}
