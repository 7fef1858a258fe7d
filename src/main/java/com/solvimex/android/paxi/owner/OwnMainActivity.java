/*
 * Shows the property owner's main screen: a five-tab bar whose selection loads each section into
 * one fragment container. onCreate reads the session values from the paxi_data preferences and
 * sends the user to login when no token is stored. It then wires a Switcher over the content,
 * progress, error and empty views, sets tab labels through setTextByLang and selects the home tab.
 * Selecting or reselecting a tab recolours its custom view and calls one loader. Four loaders post
 * to an owner endpoint and, when an answer arrives, swap in the matching fragment and return from
 * the progress view to content; showOthers swaps in its fragment at once. A 401 code in any reply
 * ends the screen and opens login.
 */
package com.solvimex.android.paxi.owner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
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

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.switcher.Switcher;

/**
 * Session fields are filled once in onCreate and read by every loader; the tab label fields are
 * written by setTextByLang and written again onto a tab's view on each selection change.
 */
public class OwnMainActivity extends AppCompatActivity {

    /**
     * Preferences file that holds the session values read here and the building_option reply that
     * showBuilding writes.
     */
    private static final String PaxiData = "paxi_data";
    /**
     * Used only through clientPost, which takes the base URL, an endpoint path, the request
     * parameters and a response handler.
     */
    private PaxiApi paxiApi;

    /**
     * Localized labels for tabs 0 to 4 in order; each stays null until setTextByLang reads it
     * successfully.
     */
    private String tab_building;
    private String tab_rentle;
    private String tab_home;
    private String tab_noti;
    private String tab_others;

    private LangAdmin langAdmin;

    /**
     * Session values from preferences. token defaults to the marker "not found!" so onCreate can
     * detect a missing login, the others default to empty text, and lang is read later in
     * onCreate.
     */
    private String token, lang, api_url ,email,key;
    TabLayout tabLayout;

    private String TAG = OwnMainActivity.class.getSimpleName();

    Switcher switcher;

    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_own_main);
        // Preferences are looked up by name, so setTextByLang, which goes through the activity
        // context, reads the same file.
        SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, MODE_PRIVATE);
        token = shared.getString("token", "not found!");
        api_url = shared.getString("api_url", "");
        email = shared.getString("email", "");
        Log.d(TAG, "onCreate: api_url" + api_url);
        key = shared.getString("key","");

        // Without a token the user is sent to login and this screen stops here.
        if (token.equalsIgnoreCase("not found!")) {
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(OwnMainActivity.this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // The Switcher toggles the fragment container against progress, error and empty views;
        // this class only moves between the progress and content states.
        switcher = new Switcher.Builder(this).addContentView(findViewById(R.id.fragment_container))
                .addErrorView(findViewById(R.id.error_view))
                .addProgressView(findViewById(R.id.progress_view))
                .addEmptyView(findViewById(R.id.empty_view)).build();

        switcher.showContentView();


        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // The listener is registered before the labels are set and before the home tab is
        // selected, so the delayed selection below reaches onTabSelected.
        tabLayout.setOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // The progress view stays up until a loader answers and calls
                        // showContentView.
                        switcher.showProgressView();
                        // Every tab needs a custom view holding views with ids text1 and icon; a
                        // tab without one makes these lookups throw NullPointerException.
                        View view = tab.getCustomView();
                        TextView text1 = (TextView) view.findViewById(R.id.text1);
                        ImageView icon = (ImageView) view.findViewById(R.id.icon);
                        text1.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));

                        // Positions map to loaders: 0 buildings, 1 rent, 2 home, 3 society
                        // notices, 4 others; any other position only recolours the text.
                        if (tab.getPosition() == 0) {
                            showBuilding();
                            icon.setImageResource(R.drawable.green_building);
                            text1.setText(tab_building);
                        } else if (tab.getPosition() == 1) {
                            showRent();
                            icon.setImageResource(R.drawable.green_graph);
                            text1.setText(tab_rentle);
                        } else if (tab.getPosition() == 2) {
                            showHome();
                            icon.setImageResource(R.drawable.green_home);
                            text1.setText(tab_home);
                        } else if (tab.getPosition() == 3) {
                            showSociety();
                            icon.setImageResource(R.drawable.green_megaphone);
                            text1.setText(tab_noti);
                        } else if (tab.getPosition() == 4) {
                            showOthers();
                            icon.setImageResource(R.drawable.green_dot);
                            text1.setText(tab_others);
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        // Returns the tab to its gray icon and light black text; no content is
                        // loaded here.
                        View view = tab.getCustomView();

                        TextView text1 = (TextView) view.findViewById(R.id.text1);
                        ImageView icon = (ImageView) view.findViewById(R.id.icon);
                        text1.setTextColor(getResources().getColor(R.color.mw_font_black_light));


                        if (tab.getPosition() == 0) {
                            icon.setImageResource(R.drawable.gray_building);
                            text1.setText(tab_building);
                        } else if (tab.getPosition() == 1) {

                            icon.setImageResource(R.drawable.gray_graph);
                            text1.setText(tab_rentle);
                        } else if (tab.getPosition() == 2) {

                            icon.setImageResource(R.drawable.gray_home);
                            text1.setText(tab_home);
                        } else if (tab.getPosition() == 3) {

                            icon.setImageResource(R.drawable.gray_megaphone);
                            text1.setText(tab_noti);
                        } else if (tab.getPosition() == 4) {

                            icon.setImageResource(R.drawable.gray_dot);
                            text1.setText(tab_others);
                        }
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        // Reselecting the current tab reloads it with the same steps as
                        // onTabSelected, so tapping a tab again refreshes that section.
                        switcher.showProgressView();
                        View view = tab.getCustomView();

                        TextView text1 = (TextView) view.findViewById(R.id.text1);
                        ImageView icon = (ImageView) view.findViewById(R.id.icon);
                        text1.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));

                        if (tab.getPosition() == 0) {
                            showBuilding();
                            icon.setImageResource(R.drawable.green_building);
                            text1.setText(tab_building);
                        } else if (tab.getPosition() == 1) {
                            showRent();
                            icon.setImageResource(R.drawable.green_graph);
                            text1.setText(tab_rentle);
                        } else if (tab.getPosition() == 2) {
                            showHome();
                            icon.setImageResource(R.drawable.green_home);
                            text1.setText(tab_home);
                        } else if (tab.getPosition() == 3) {
                            showSociety();
                            icon.setImageResource(R.drawable.green_megaphone);
                            text1.setText(tab_noti);
                        } else if (tab.getPosition() == 4) {
                            showOthers();
                            icon.setImageResource(R.drawable.green_dot);
                            text1.setText(tab_others);
                        }
                    }
                }
        );


        // Only "en" picks English labels; any other stored value, including the missing-value
        // default, picks Thai. The lang field keeps the stored string, and that string is what
        // every loader sends.
        lang = shared.getString("lang", "not found!");
        if (lang.equalsIgnoreCase("en")) {

            setTextByLang("en", false);
        } else {

            setTextByLang("th", false);
        }

        // Open the home tab shortly after the layout is set up
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Selecting tab 2 moves selection off the default first tab, so onTabUnselected
                // grays tab 0 and onTabSelected loads the home section.
                tabLayout.getTabAt(2).select();
            }
        }, 100);

    }

    /**
     * Builds a LangAdmin from the admin_label JSON string in preferences and reads each tab label
     * by language code; for example, lang "en" takes the "en" entry of room_all. A missing entry
     * raises JSONException, which is only logged: labels read before it take new values, and later
     * ones keep what they had, which is null on the first call. Then it writes every label onto
     * tabs 0 to 4 in the unselected gray style. When is_tabOther is true, the others tab gets its
     * green dot instead.
     */
    public void setTextByLang(String lang, boolean is_tabOther) {
        Log.d(TAG, "setTextByLang: " + lang);
        SharedPreferences shared = getSharedPreferences(PaxiData, MODE_PRIVATE);
        langAdmin = new LangAdmin(shared.getString("admin_label", ""));

        try {
            tab_building = langAdmin.room_all.getString(lang);
            tab_rentle = langAdmin.rent.getString(lang);
            tab_home = langAdmin.home.getString(lang);
            tab_noti = langAdmin.society.getString(lang);
            tab_others = langAdmin.other.getString(lang);

        } catch (JSONException e) {
            Log.d(TAG, "setTextByLang: " + e.getMessage());
        }



            // getTabAt returns null for a position that does not exist, so the bar must hold at
            // least five tabs or these lines throw NullPointerException.
            View tab0 = tabLayout.getTabAt(0).getCustomView();
            TextView text0 = (TextView) tab0.findViewById(R.id.text1);
            ImageView icon0 = (ImageView) tab0.findViewById(R.id.icon);
        text0.setText(tab_building);
        // Only the first label is shrunk to 10sp; the others keep the size set by their layout.
        text0.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            icon0.setImageResource(R.drawable.gray_building);


            View tab1 = tabLayout.getTabAt(1).getCustomView();
            TextView text1 = (TextView) tab1.findViewById(R.id.text1);
            ImageView icon1 = (ImageView) tab1.findViewById(R.id.icon);
            text1.setText(tab_rentle);
            icon1.setImageResource(R.drawable.gray_graph);


            View tab2 = tabLayout.getTabAt(2).getCustomView();
            TextView text2 = (TextView) tab2.findViewById(R.id.text1);
            ImageView icon2 = (ImageView) tab2.findViewById(R.id.icon);
            text2.setText(tab_home);
            icon2.setImageResource(R.drawable.gray_home);


            View tab3 = tabLayout.getTabAt(3).getCustomView();
            TextView text3 = (TextView) tab3.findViewById(R.id.text1);
            ImageView icon3 = (ImageView) tab3.findViewById(R.id.icon);
            text3.setText(tab_noti);
            icon3.setImageResource(R.drawable.gray_megaphone);


            View tab4 = tabLayout.getTabAt(4).getCustomView();
            TextView text4 = (TextView) tab4.findViewById(R.id.text1);
            ImageView icon4 = (ImageView) tab4.findViewById(R.id.icon);
        text4.setText(tab_others);
        if(is_tabOther){
            icon4.setImageResource(R.drawable.green_dot);
        }else {
            icon4.setImageResource(R.drawable.gray_dot);
        }
    }


    @Override
    public void onBackPressed() {
        // Back from any other tab first returns to home. On home the task moves to the background,
        // so the activity is not finished and keeps its state.
        if (tabLayout.getSelectedTabPosition() != 2) {
            tabLayout.getTabAt(2).select();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Posts the session to owner/option_buildings. On code 200 the whole reply, not just its data
     * array, is saved as building_option and handed to OwnFragmentBuilding.
     */
    private void showBuilding() {
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("email", email);
        params.put("lang", lang);
        params.put("device","android");

        Log.d(TAG, "showBuilding");


        paxiApi.clientPost(api_url, "owner/option_buildings", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);

                JSONObject messageObj;
                try {

                    Log.d(TAG, "onSuccess: " + message);
                    messageObj = new JSONObject(message);
                    // The code field in the reply body, not the HTTP status, picks the branch. It
                    // is compared as text, so a numeric 200 and the string "200" both match.
                    String code = messageObj.get("code").toString();

                    if (code.equalsIgnoreCase("200")) {
                        // The result is discarded, but the call throws JSONException when data is
                        // absent or empty, sending control to the catch before anything is saved.
                        messageObj.getJSONArray("data").getJSONObject(0);

                        SharedPreferences shared = getSharedPreferences(PaxiData, MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared.edit();
                        editor.putString("building_option", messageObj.toString());
                        // commit writes synchronously, so the saved copy is in place before the
                        // fragment is created.
                        editor.commit();

                        OwnFragmentBuilding fragment = OwnFragmentBuilding.newInstance(messageObj);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, fragment);
                        // A response may arrive after the activity state is saved (in the
                        // background), where commit() would throw IllegalStateException.
                        fragmentTransaction.commitAllowingStateLoss();
                        switcher.showContentView();


                    } else if (code.equalsIgnoreCase("401")) {
                        // A 401 code ends this activity and opens login; the progress view is left
                        // up, since the screen closes.
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), data_message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(OwnMainActivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Other codes expect data[0].error_display; if it is missing, the catch
                        // branch shows the parser's message instead.
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        switcher.showContentView();

                    }


                } catch (JSONException e) {

                    // Any parse failure still returns to the content view, so the progress view
                    // set by the tab listener does not stay up.
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    switcher.showContentView();

                    Log.d(TAG, "onFailure: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A transport failure shows the exception text and restores the previous content;
                // the fragment is not replaced.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                switcher.showContentView();
                Log.d(TAG, "onFailure: " + e.getMessage());
            }
        });
    }

    /**
     * Posts token, key, lang and the current month and year, taken in the device's default time
     * zone, to owner/billing; unlike the other loaders it sends no email. On 200 only data[0] goes
     * to OwnFragmentRent.
     */
    private void showRent() {

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Log.d(TAG, "showRent: " + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH));
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        // Calendar.MONTH is zero-based; the month is sent as 1 to 12, the numbering OwnFragmentRent
        // steps through.
        params.put("month", calendar.get(Calendar.MONTH) + 1);
        params.put("year", calendar.get(Calendar.YEAR));
        params.put("device","android");

        Log.d(TAG, "showHome");


        paxiApi.clientPost(api_url, "owner/billing", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);

                JSONObject messageObj;
                try {

                    Log.d(TAG, "onSuccess: " + message);
                    messageObj = new JSONObject(message);
                    String code = messageObj.get("code").toString();

                    if (code.equalsIgnoreCase("200")) {
                        // data must hold at least one object; an empty array throws into the catch
                        // branch.
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);

                        OwnFragmentRent fragment = OwnFragmentRent.newInstance(dataObj);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, fragment);
                        fragmentTransaction.commitAllowingStateLoss();

                        switcher.showContentView();

                    } else if (code.equalsIgnoreCase("401")) {
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), data_message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(OwnMainActivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        switcher.showContentView();

                    }


                } catch (JSONException e) {

                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    switcher.showContentView();

                    Log.d(TAG, "onFailure: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Shows the server's error body when one came back, otherwise the throwable's
                // text; String.valueOf prints "null" instead of throwing when e is null.
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                switcher.showContentView();
                Log.d(TAG, "onFailure: " + message);
            }
        });

    }

    /**
     * Posts the session to owner/home and passes data[0] to OwnFragmentHome; its 401, error-code
     * and failure handling matches showBuilding.
     */
    private void showHome() {

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("email", email);
        params.put("lang", lang);
        params.put("device","android");

        Log.d(TAG, "showHome");


        paxiApi.clientPost(api_url, "owner/home", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);

                JSONObject messageObj;
                try {

                    Log.d(TAG, "onSuccess: " + message);
                    messageObj = new JSONObject(message);
                    String code = messageObj.get("code").toString();

                    if (code.equalsIgnoreCase("200")) {
                        // An empty data array throws here and is handled by the catch branch,
                        // leaving the previous fragment in place.
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);

                        OwnFragmentHome fragment = OwnFragmentHome.newInstance(dataObj);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, fragment);
                        fragmentTransaction.commitAllowingStateLoss();
                        switcher.showContentView();

                    } else if (code.equalsIgnoreCase("401")) {
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), data_message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(OwnMainActivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        switcher.showContentView();

                    }


                } catch (JSONException e) {

                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    switcher.showContentView();

                    Log.d(TAG, "onFailure: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                switcher.showContentView();
                Log.d(TAG, "onFailure: " + e.getMessage());
            }
        });
    }

    /**
     * Posts the session to owner/society/notice. Unlike the other loaders it passes the whole data
     * array to OwnFragmentSociety, so a 200 reply with an empty array still builds the fragment.
     */
    private void showSociety() {

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("email", email);
        params.put("lang", lang);
        params.put("device","android");

        Log.d(TAG, "showHome");


        paxiApi.clientPost(api_url, "owner/society/notice", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);

                JSONObject messageObj;
                try {

                    Log.d(TAG, "onSuccess: " + message);
                    messageObj = new JSONObject(message);
                    String code = messageObj.get("code").toString();

                    if (code.equalsIgnoreCase("200")) {
                        JSONArray dataObj = messageObj.getJSONArray("data");

                        OwnFragmentSociety fragment = OwnFragmentSociety.newInstance(dataObj);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, fragment);
                        fragmentTransaction.commitAllowingStateLoss();

                        switcher.showContentView();

                    } else if (code.equalsIgnoreCase("401")) {
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), data_message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(OwnMainActivity.this, ClientLoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        switcher.showContentView();

                    }


                } catch (JSONException e) {

                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    switcher.showContentView();

                    Log.d(TAG, "onFailure: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                switcher.showContentView();
                Log.d(TAG, "onFailure: " + message);
            }
        });
    }

    /**
     * Needs no server call: it clears the progress view set by the tab listener and replaces the
     * fragment at once. It uses plain commit because it runs synchronously from the tab event, not
     * from a network callback.
     */
    private void showOthers() {


        switcher.showContentView();
        OwnFragmentOthers fragment = new OwnFragmentOthers();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();

    }


}
