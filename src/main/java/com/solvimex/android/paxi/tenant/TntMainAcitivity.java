/*
 * Runs the tenant's main screen. It reads the session from the "paxi_data" preferences and goes
 * back to login when no token is stored. It builds a five-tab bar whose labels come from the
 * admin_label JSON in the chosen language. Each tab selection shows the progress view and starts a
 * POST, or for the last tab a direct fragment swap. The matching handler then replaces the
 * fragment in fragment_container and restores the content view. The tab listener, setTextByLang
 * and every response handler share the label fields, the lang value and the Switcher, so the
 * Switcher and listener must exist before the first tab is selected.
 */
package com.solvimex.android.paxi.tenant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.switcher.Switcher;

public class TntMainAcitivity extends AppCompatActivity{
    private final String TAG = TntMainAcitivity.class.getSimpleName();
    /**
     * Preferences file read in onCreate and again in setTextByLang; the keys used are token,
     * api_url, lease_id, email, key, lang and admin_label.
     */
    private static final String PaxiData = "paxi_data";
    TabLayout tabLayout;
    /**
     * token, key, lease_id and lang go out as form fields with each tab request, and api_url is
     * the base handed to clientPost with each path.
     */
    private String token;
    private String key;
    private String lease_id;
    private String email;
    private String api_url;
    private String lang;

    /**
     * Tab labels for the current language, set by setTextByLang and written back by the listener
     * whenever it recolours a tab; if a lookup there throws, labels assigned before it hold new
     * text and the later ones keep their old values, null on the first call.
     */
    private String tab_meter;
    private String tab_noti;
    private String tab_rent;
    private String tab_home;
    private String tab_others;

    private PaxiApi paxiApi;
    private LangAdmin langAdmin;
    /**
     * Switches the screen between the content, error, progress and empty views registered in
     * onCreate.
     */
    Switcher switcher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnt_main);

        // token defaults to the "not found!" marker so a missing login can be detected below; the
        // other keys default to an empty string.
        SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, MODE_PRIVATE);
        token = shared.getString("token", "not found!");
        api_url = shared.getString("api_url", "");
        lease_id = shared.getString("lease_id", "");
        email = shared.getString("email", "");
        Log.d(TAG, "onCreate: api_url"+api_url);
        key     = shared.getString("key", "");

        // The check ignores case, so a stored token equal to the marker also counts as missing;
        // the return stops onCreate before the Switcher and tabs are set up.
        if (token.equalsIgnoreCase("not found!")) {
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(TntMainAcitivity.this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Built before the tab listener because every selection and every response handler calls
        // the Switcher.
        switcher = new Switcher.Builder(TntMainAcitivity.this)
                .addContentView(findViewById(R.id.fragment_container))
                .addErrorView(findViewById(R.id.error_view))
                .addProgressView(findViewById(R.id.progress_view))
                .addEmptyView(findViewById(R.id.empty_view))
                .build();

        // The content view starts visible so the container shows until the first tab selection
        // switches to progress.
        switcher.showContentView();

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Positions 0 to 4 map to rent, meter, home, society and others; any other position only
        // changes the text colour and starts no request.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The progress view stays up until a request returns code "200" or fails. Only then
                // does a handler call showContentView. Other codes leave it showing.
                switcher.showProgressView();

                // Each tab must carry a custom view holding text1 and icon, as the casts and calls
                // below rely on them.
                View viewTab               = tab.getCustomView();
                final TextView text1       = (TextView) viewTab.findViewById(R.id.text1);
                final ImageView icon1      = (ImageView) viewTab.findViewById(R.id.icon);

                text1.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));

                // Example: selecting position 2 calls showHome, which only queues the POST, then
                // sets the green_home icon and the tab_home label; the fragment swap happens later
                // in the response handler.
                if(tab.getPosition()==0){
                    showRent();
                    icon1.setImageResource(R.drawable.green_payment);
                    text1.setText(tab_rent);
                }else if(tab.getPosition()==1){
                    showMeter();
                    icon1.setImageResource(R.drawable.green_meter);
                    text1.setText(tab_meter);
                }else if(tab.getPosition()==2){
                    showHome();
                    icon1.setImageResource(R.drawable.green_home);
                    text1.setText(tab_home);
                }else if(tab.getPosition()==3){
                    showSociety();
                    icon1.setImageResource(R.drawable.green_talk);
                    text1.setText(tab_noti);
                }else if(tab.getPosition()==4){
                    showOthers();
                    icon1.setImageResource(R.drawable.green_dot);
                    text1.setText(tab_others);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselecting starts no request; it only puts the gray icon and light black text
                // back on the tab being left.
                View viewTab               = tab.getCustomView();
                final TextView text1       = (TextView) viewTab.findViewById(R.id.text1);
                final ImageView icon1      = (ImageView) viewTab.findViewById(R.id.icon);

                text1.setTextColor(getResources().getColor(R.color.mw_font_black_light));
                if(tab.getPosition()==0){
                    icon1.setImageResource(R.drawable.gray_payment);
                    text1.setText(tab_rent);
                }else if(tab.getPosition()==1){
                    icon1.setImageResource(R.drawable.gray_meter);
                    text1.setText(tab_meter);
                }else if(tab.getPosition()==2){
                    icon1.setImageResource(R.drawable.gray_home);
                    text1.setText(tab_home);
                }else if(tab.getPosition()==3){
                    icon1.setImageResource(R.drawable.gray_talk);
                    text1.setText(tab_noti);
                }else if(tab.getPosition()==4){
                    icon1.setImageResource(R.drawable.gray_dot);
                    text1.setText(tab_others);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab repeats the selection path, so the same request is sent again
                // and the content is reloaded.
                switcher.showProgressView();
                View viewTab               = tab.getCustomView();
                final TextView text1       = (TextView) viewTab.findViewById(R.id.text1);
                final ImageView icon1      = (ImageView) viewTab.findViewById(R.id.icon);

                text1.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));

                if(tab.getPosition()==0){
                    showRent();
                    icon1.setImageResource(R.drawable.green_payment);
                    text1.setText(tab_rent);
                }else if(tab.getPosition()==1){
                    showMeter();
                    icon1.setImageResource(R.drawable.green_meter);
                    text1.setText(tab_meter);
                }else if(tab.getPosition()==2){
                    showHome();
                    icon1.setImageResource(R.drawable.green_home);
                    text1.setText(tab_home);
                }else if(tab.getPosition()==3){
                    showSociety();
                    icon1.setImageResource(R.drawable.green_talk);
                    text1.setText(tab_noti);
                }else if(tab.getPosition()==4){
                    showOthers();
                    icon1.setImageResource(R.drawable.green_dot);
                    text1.setText(tab_others);
                }
            }
        });

        // Only "en", in any case, picks English; any other stored value, including the
        // missing-value marker, falls back to "th", and setTextByLang then saves that code as lang
        // for the requests.
        lang = shared.getString("lang", "not found!");
        if(lang.equalsIgnoreCase("en")){
            setTextByLang("en", false);
        }else{
            setTextByLang("th", false);
        }
        // The Handler posts to this thread's looper, so the home tab is selected at least 100 ms
        // after onCreate returns, through the listener registered above, which loads the home
        // data.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabLayout.getTabAt(2).select();
            }
        }, 100);
    }

    /**
     * Rebuilds LangAdmin from the stored admin_label string on each call, reads the five labels
     * for code, and writes them into the five custom views. It resets icons 0 to 3 to gray and
     * leaves text colours unchanged. Only tab 4's icon can be shown green here, through
     * is_tabOther. It also stores code in lang, so later requests send it.
     */
    public void setTextByLang(String code, boolean is_tabOther){
        this.lang = code;
        Log.d(TAG, "setTextByLang: "+code);
        SharedPreferences shared = getSharedPreferences(PaxiData, MODE_PRIVATE);
        langAdmin = new LangAdmin(shared.getString("admin_label", ""));

        try{
            // getString throws JSONException when a label object has no entry for this code, which
            // ends the lookups at that point.
            tab_rent = langAdmin.rent.getString(code);
            tab_meter = langAdmin.meter.getString(code);
            tab_home = langAdmin.home.getString(code);
            tab_noti = langAdmin.society.getString(code);
            tab_others = langAdmin.other.getString(code);
        }catch (JSONException e){
            Log.d(TAG, "setTextByLang: "+e.getMessage());
        }



        View tab0                  = tabLayout.getTabAt(0).getCustomView();
        final TextView text0       = (TextView) tab0.findViewById(R.id.text1);
        final ImageView icon0      = (ImageView) tab0.findViewById(R.id.icon);
        text0.setText(tab_rent);
        // Only the first tab's text size is forced to 10sp; the others keep the size from the tab
        // layout.
        text0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        icon0.setImageResource(R.drawable.gray_payment);

        View tab1                  = tabLayout.getTabAt(1).getCustomView();
        final TextView text1       = (TextView) tab1.findViewById(R.id.text1);
        final ImageView icon1      = (ImageView) tab1.findViewById(R.id.icon);
        text1.setText(tab_meter);
        icon1.setImageResource(R.drawable.gray_meter);

        View tab2                  = tabLayout.getTabAt(2).getCustomView();
        final TextView text2       = (TextView) tab2.findViewById(R.id.text1);
        final ImageView icon2      = (ImageView) tab2.findViewById(R.id.icon);
        text2.setText(tab_home);
        icon2.setImageResource(R.drawable.gray_home);


        View tab3                  = tabLayout.getTabAt(3).getCustomView();
        final TextView text3       = (TextView) tab3.findViewById(R.id.text1);
        final ImageView icon3      = (ImageView) tab3.findViewById(R.id.icon);
        text3.setText(tab_noti);
        icon3.setImageResource(R.drawable.gray_talk);

        View tab4                  = tabLayout.getTabAt(4).getCustomView();
        final TextView text4       = (TextView) tab4.findViewById(R.id.text1);
        final ImageView icon4      = (ImageView) tab4.findViewById(R.id.icon);
        text4.setText(tab_others);

        if(is_tabOther){
            icon4.setImageResource(R.drawable.green_dot);
        }else{
            icon4.setImageResource(R.drawable.gray_dot);
        }
    }

    @Override
    public void onBackPressed() {
        // From any tab other than home, Back returns to home, which reloads it through the
        // listener. On home, moveTaskToBack(true) sends the whole task to the background instead
        // of finishing this activity.
        if(tabLayout.getSelectedTabPosition() !=2){
            tabLayout.getTabAt(2).select();
        }else{
            moveTaskToBack(true);
        }
    }

    private long mLastClickTime = 0;
    private void showLease(){
        switcher.showErrorView();
    }


    private void showMeter(){
        // Every loader sends the same five fields; device is always "android".
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lease_id", lease_id);
        params.put("lang", lang);
        params.put("device", "android");

        // The meter request uses the path tenant/meter/today; both callbacks run later, after the
        // listener has already set the icon and label.
        paxiApi.clientPost(api_url, "tenant/meter/today", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // An answer for a tab the user has since left is dropped, as that tab's own request
                // shows the screen now selected.
                if (tabLayout.getSelectedTabPosition() != 1) return;
                // Decoded with the platform default charset.
                String message = new String(responseBody);
                try{
                    Log.d(TAG, "onSuccess: "+message);
                    JSONObject messageObj = new JSONObject(message);
                    // The code is read with get().toString(), so a numeric 200 and the string
                    // "200" both match.
                    String code = messageObj.get("code").toString();
                    if(code.equalsIgnoreCase("200")){
                        // Only the first element of data is passed on; an empty array throws
                        // JSONException, which the catch below reports while the progress view
                        // stays up.
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        Fragment fragment = TntFragmentMeter.newInstance(dataObj);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, fragment);
                        // commitAllowingStateLoss lets the swap happen even if the reply arrives
                        // after the activity saved its state, where plain commit would throw
                        // IllegalStateException; the new fragment may then be lost on restore.
                        fragmentTransaction.commitAllowingStateLoss();
                        switcher.showContentView();
                    }else if(code.equalsIgnoreCase("401")){
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), data_message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(TntMainAcitivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        // Any other code is expected to carry an error_display inside data[0]; if
                        // that entry is missing, the catch below handles the JSONException.
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                    }

                }catch(JSONException e){
                    // Reports malformed JSON or missing keys; it does not call showContentView.
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: "+e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                // Shows the response body when there is one, otherwise the exception message.
                String message = responseBody != null ? new String(responseBody) : error.getMessage();
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: "+message);
                // Unlike onSuccess, this callback does not check the selected tab, so a late
                // failure from a tab already left also hides the progress view and shows whatever
                // fragment is in the container.
                switcher.showContentView();
            }
        });
    }

    private void showRent(){
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lease_id", lease_id);
        params.put("lang", lang);
        params.put("device", "android");

        // The rent request uses the path tenant/rent and answers only while position 0 is
        // selected.
        paxiApi.clientPost(api_url, "tenant/rent", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                if (tabLayout.getSelectedTabPosition() != 0) return;
                String message = new String(responseBody);
                try{
                    Log.d(TAG, "onSuccess: "+message);
                    JSONObject messageObj = new JSONObject(message);
                    String code = messageObj.get("code").toString();
                    if(code.equalsIgnoreCase("200")){
                        // The whole data array goes to TntFragmentRents, so an empty array is
                        // passed on instead of failing as in the meter handler.
                        JSONArray dataObj = messageObj.getJSONArray("data");
                        Fragment fragment = TntFragmentRents.newInstance(dataObj);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, fragment);
                        fragmentTransaction.commitAllowingStateLoss();
                        switcher.showContentView();
                    }else if(code.equalsIgnoreCase("401")){
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), data_message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(TntMainAcitivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                    }

                }catch(JSONException e){
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: "+e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                String message = responseBody != null ? new String(responseBody) : error.getMessage();
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: "+message);
                switcher.showContentView();
            }
        });
    }

    private void showHome(){
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lease_id", lease_id);
        params.put("lang", lang);
        params.put("device", "android");
        // The home request uses the path tenant/home and answers only while position 2 is
        // selected.
        paxiApi.clientPost(api_url, "tenant/home", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                if (tabLayout.getSelectedTabPosition() != 2) return;
                String message = new String(responseBody);
                try{
                    Log.d(TAG, "onSuccess: "+message);
                    JSONObject messageObj = new JSONObject(message);
                    String code = messageObj.get("code").toString();

                    if(code.equalsIgnoreCase("200")){
                        // Like the meter handler, only data[0] is used, and an empty array ends in
                        // the catch below.
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        Fragment fragment = TntFragmentHome.newInstance(dataObj);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, fragment);
                        fragmentTransaction.commitAllowingStateLoss();
                        switcher.showContentView();
                    }else if(code.equalsIgnoreCase("401")){
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), data_message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(TntMainAcitivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                    }

                }catch(JSONException e){
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: "+e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                // Only the exception message is shown here, even if the server sent a body.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: "+error.getMessage());
                switcher.showContentView();
            }
        });
    }

    private void showSociety(){
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        params.put("lease_id", lease_id);
        params.put("device", "android");
        // The notice request uses the path tenant/society/notice and answers only while position 3
        // is selected.
        paxiApi.clientPost(api_url, "tenant/society/notice", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                if (tabLayout.getSelectedTabPosition() != 3) return;
                String message = new String(responseBody);
                try{
                    Log.d(TAG, "onSuccess: "+message);
                    JSONObject messageObj = new JSONObject(message);
                    String code = messageObj.get("code").toString();
                    if(code.equalsIgnoreCase("200")){
                        // Passes the full data array to TntFragmentSociety, so an empty list is
                        // not an error here.
                        JSONArray dataObj = messageObj.getJSONArray("data");
                        Fragment fragment = TntFragmentSociety.newInstance(dataObj);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, fragment);
                        fragmentTransaction.commitAllowingStateLoss();
                        switcher.showContentView();
                    }else if(code.equalsIgnoreCase("401")){
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), data_message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(TntMainAcitivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                    }

                }catch(JSONException e){
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: "+e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                String message = responseBody != null ? new String(responseBody) : error.getMessage();
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: "+message);
                switcher.showContentView();
            }
        });
    }

    /**
     * Starts no request: the content view returns at once and the fragment is replaced right away.
     * Replies for other tabs still in flight are dropped by their position checks because position
     * 4 is now selected.
     */
    private void showOthers(){
        switcher.showContentView();
        Fragment fragment = new TntFragmentOthers();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        // Plain commit is used because this runs straight from the tab listener on the main thread
        // rather than from a late network callback.
        fragmentTransaction.commit();
    }
}
