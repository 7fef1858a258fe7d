/*
 * Static wrapper around one shared AsyncHttpClient that turns endpoint paths into full URLs. get
 * and post prefix a fixed base read once from the paxi.base_url system property with a built-in
 * default, while clientGet and clientPost join a caller-given base and path with a slash, as both
 * passcode screens do with their stored api_url.
 */
package com.solvimex.android.paxi;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class PaxiApi {
    private final static String BASE_URL = System.getProperty("paxi.base_url", "https://admin.api-host.example/api/v1/");

    /**
     * One client serves every request, set up with 80 and 443 as the HTTP and HTTPS ports.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void clientGet(String clientUrl, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteClientUrl(clientUrl, url), params, responseHandler);
    }

    public static void clientPost(String clientUrl, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteClientUrl(clientUrl, url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        Log.d("Paxi Api", "getAbsoluteUrl: "+BASE_URL + relativeUrl);
        // Nothing is inserted between base and path, so BASE_URL must end in a slash, as the
        // default does.
        return BASE_URL + relativeUrl;
    }

    private static String getAbsoluteClientUrl(String clientUrl, String relativeUrl) {
        Log.d("Paxi Client Api", "getAbsoluteClientUrl: "+clientUrl +"/"+relativeUrl);
        // The slash is always added: base "a" and path "owner/login" give "a/owner/login".
        return clientUrl + "/" + relativeUrl;
    }

}
