/*
 * Shows an owner's society screen with three sub tabs (notice, webboard and complain), each backed
 * by a list view filled from a JSON array. The first array arrives as a string in the fragment
 * arguments and is drawn as the notice tab. Tapping a tab sets current_tab, and getData posts to
 * that tab's endpoint; the answer's data array goes back through refreshContent. current_tab is
 * the shared state that picks the endpoint, how each row is parsed and which list container is
 * visible, so it must be set before getData runs. Notice rows open an HTML detail dialog, while
 * webboard and complain rows start a detail activity with the row's id.
 */
package com.solvimex.android.paxi.owner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.Adapter.SocietyComplainAdapter;
import com.solvimex.android.paxi.Adapter.SocietyNoticeAdapter;
import com.solvimex.android.paxi.Adapter.SocietyWebboardAdapter;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.Model.Society;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnFragmentSociety extends Fragment
{
    /**
     * Root view inflated in onCreateView; refreshContent and getData look up all their widgets
     * through it, so neither may run before onCreateView has set it.
     */
    View v;
    private PaxiApi paxiApi;
    /**
     * Session values read from shared preferences in onCreateView; token, key and lang go into
     * every request built by getData, and api_url is its base address.
     */
    private String api_url,token,email,key,lang,tab_url;
    /**
     * Holds only the array passed in the arguments; later server answers go straight to
     * refreshContent without being stored here.
     */
    private JSONArray messageArr;
    /**
     * Name of the private shared-preferences file the session values are read from.
     */
    private static final String PaxiData = "paxi_data";
    /**
     * The dialog opened last by either dialog method; each close button dismisses whatever this
     * holds, which is its own dialog because the field is set just before show.
     */
    private Dialog alert;
    private RelativeLayout RL_loading;
    private String TAG = OwnFragmentSociety.class.getSimpleName();
    /**
     * Time of the last accepted tab tap from elapsedRealtime; one value is shared by all three
     * tabs, so the debounce spans tab switches.
     */
    private long mLastClickTime = 0;
    /**
     * Selected sub tab: "notice", "complain" or "webboard". It starts as notice, so the argument
     * array is drawn as notices.
     */
    private String current_tab = "notice";

    /**
     * Serializes the array into a string argument so it survives fragment re-creation;
     * onCreateView parses it back. The array must not be null, since toString is called on it.
     */
    public static OwnFragmentSociety newInstance(JSONArray messageArr)
    {
        OwnFragmentSociety myFragment = new OwnFragmentSociety();
        Log.d("messageArr-OwnRent:",messageArr+"");
        Bundle args = new Bundle();
        args.putString("messageArr",messageArr.toString());
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_own_society, container, false);

        SharedPreferences shared = getActivity().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        // The token falls back to "not found!" when absent and the other values to an empty
        // string; all are read again each time the view is created.
        token = (shared.getString("token", "not found!"));
        email = (shared.getString("email", ""));
        api_url = (shared.getString("api_url", ""));
        key = (shared.getString("key", ""));
        lang = (shared.getString("lang", ""));

        // A parse failure is only logged, so messageArr keeps whatever value it had before.
        try {
            String messageStr = getArguments().getString("messageArr");
            messageArr = new JSONArray(messageStr);
        } catch (JSONException e) {
            Log.d(TAG, "onCreateView: "+e.getMessage());
        }

        // Each tab tap goes through the same steps: debounce, set current_tab, then request that
        // tab's data.
        RelativeLayout RL_tab_notice = (RelativeLayout) v.findViewById(R.id.RL_tab_notice);
        RL_tab_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps less than 1000 ms after the last accepted one are dropped. For example, a
                // notice tap at 5000 ms followed by a complain tap at 5600 ms gives 600 < 1000, so
                // the second tap starts no request.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The tab is changed before the request so that the answer, which is checked
                // against current_tab, is parsed with this tab's layout.
                current_tab = "notice";
                getData();
            }
        });

        RelativeLayout RL_tab_complain = (RelativeLayout) v.findViewById(R.id.RL_tab_complain);
        RL_tab_complain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                current_tab = "complain";
                getData();
            }
        });

        RelativeLayout RL_tab_webboard = (RelativeLayout) v.findViewById(R.id.RL_tab_webboard);
        RL_tab_webboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                current_tab = "webboard";
                getData();
            }
        });

        // Draws the argument array with the default notice tab; no request runs until a tab is
        // tapped.
        refreshContent(messageArr);
        return v;
    }

    // called on first display and whenever the sub tab changes
    public void refreshContent(JSONArray messageArr)
    {
        // Builds one Society per row, then shows only the current tab's container. A missing key
        // throws JSONException, which is logged; because the row list is built before any view is
        // touched, the screen then stays as it was.
        try {
            Log.d(TAG, "refreshContent: "+messageArr);
            final ArrayList<Society> list_Society = new ArrayList<Society>();
            // Complain answers nest their rows under the first element's "complains" array, so the
            // count comes from there. For example, data [{"complains":[a,b,c]}] gives 3 rows,
            // while a notice array of 3 objects gives 3 directly. An empty complain data array
            // throws at getJSONObject(0).
            int rows = current_tab.equalsIgnoreCase("complain") ? messageArr.getJSONObject(0).getJSONArray("complains").length() : messageArr.length();
            for (int i = 0; i < rows; i++)
            {
                Society row_society;
                if(current_tab.equalsIgnoreCase("notice")) {
                    // Notice rows use the five-string constructor; the title and detail read here
                    // are what the notice dialog shows.
                    row_society = new Society(
                            messageArr.getJSONObject(i).getString("line1"),
                            messageArr.getJSONObject(i).getString("line2"),
                            messageArr.getJSONObject(i).getString("line3"),
                            messageArr.getJSONObject(i).getString("title"),
                            messageArr.getJSONObject(i).getString("detail")
                    );
                }else if(current_tab.equalsIgnoreCase("webboard")) {
                    // Webboard rows also carry the id that is passed to the comment activity,
                    // along with the creator and comment count.
                    row_society = new Society(
                            messageArr.getJSONObject(i).getString("webboard_id"),
                            messageArr.getJSONObject(i).getString("line1"),
                            messageArr.getJSONObject(i).getString("line2"),
                            messageArr.getJSONObject(i).getString("line3"),
                            messageArr.getJSONObject(i).getString("title"),
                            messageArr.getJSONObject(i).getString("creator_name"),
                            messageArr.getJSONObject(i).getString("creator_type"),
                            messageArr.getJSONObject(i).getString("count_comment")
                    );
                }else if(current_tab.equalsIgnoreCase("complain")){
                    // Re-read for every row; it is the same nested array whose length set the row
                    // count.
                    JSONArray complainArr =  messageArr.getJSONObject(0).getJSONArray("complains");
                    row_society = new Society(
                            complainArr.getJSONObject(i).getString("complain_id"),
                            complainArr.getJSONObject(i).getString("line1"),
                            complainArr.getJSONObject(i).getString("line2"),
                            complainArr.getJSONObject(i).getString("line3"),
                            complainArr.getJSONObject(i).getString("detail"),
                            complainArr.getJSONObject(i).getString("status"),
                            complainArr.getJSONObject(i).getString("status_label")
                    );
                }else{
                    // Not reached with the three tab values set in this class; rows are parsed
                    // like notices.
                    row_society = new Society(
                            messageArr.getJSONObject(i).getString("line1"),
                            messageArr.getJSONObject(i).getString("line2"),
                            messageArr.getJSONObject(i).getString("line3"),
                            messageArr.getJSONObject(i).getString("title"),
                            messageArr.getJSONObject(i).getString("detail")
                    );
                }
                list_Society.add(row_society);
            }

            LinearLayout LL_notice = (LinearLayout) v.findViewById(R.id.LL_notice);
            LinearLayout LL_webboard = (LinearLayout) v.findViewById(R.id.LL_webboard);
            LinearLayout LL_complain = (LinearLayout) v.findViewById(R.id.LL_complain);
            TextView title_society = (TextView) v.findViewById(R.id.title_society);
            ImageView icon_title = (ImageView) v.findViewById(R.id.icon_title);

            TextView notice = (TextView) v.findViewById(R.id.notice);
            TextView webboard = (TextView) v.findViewById(R.id.webboard);
            TextView complain = (TextView) v.findViewById(R.id.complain);

            // Highlights the selected tab label in turquoise and the others in black, sets the
            // header text and icon, and attaches a new adapter and click listener to that tab's
            // list. The complain branch reuses the megaphone icon.
            if(current_tab.equalsIgnoreCase("notice")) {
                title_society.setText("ประกาศ");
                icon_title.setBackgroundResource(R.drawable.green_megaphone);
                notice.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));
                webboard.setTextColor(getResources().getColor(R.color.mw_font_black));
                complain.setTextColor(getResources().getColor(R.color.mw_font_black));

                //===   NOTICE  =====================================
                final SocietyNoticeAdapter adapterNotice = new SocietyNoticeAdapter(getActivity(), list_Society);
                ListView listViewNotice = (ListView)v.findViewById(R.id.listViewNotice);
                // A fresh adapter replaces the previous one on each refresh, so the list shows
                // only the newest rows.
                listViewNotice.setAdapter(adapterNotice);
                listViewNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Opens the notice dialog with the clicked row's title and its detail,
                        // which the dialog renders as HTML.
                        showDialogNotice(adapterNotice.getItem(position).title,adapterNotice.getItem(position).detail);
                    }
                });

                // Only one of the three containers is visible at a time; the same pattern repeats
                // in each branch.
                LL_notice.setVisibility(View.VISIBLE);
                LL_webboard.setVisibility(View.GONE);
                LL_complain.setVisibility(View.GONE);

            }else if(current_tab.equalsIgnoreCase("webboard")) {

                title_society.setText("เว็บบอร์ด");
                icon_title.setBackgroundResource(R.drawable.green_message);
                notice.setTextColor(getResources().getColor(R.color.mw_font_black));
                webboard.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));
                complain.setTextColor(getResources().getColor(R.color.mw_font_black));

                final SocietyWebboardAdapter adapterWebboard = new SocietyWebboardAdapter(getActivity(), list_Society);
                ListView listViewWebboard = (ListView)v.findViewById(R.id.listViewWebboard);
                listViewWebboard.setAdapter(adapterWebboard);
                listViewWebboard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                        Log.d(TAG,"onItemWebboardClick: "+adapterWebboard.getItem(position).webboard_id);
                        Intent intent = new Intent(getActivity(), OwnWebboardCommentActivity.class);
                        // The row id is passed under "webboard_id" for the comment screen to load.
                        intent.putExtra("webboard_id",adapterWebboard.getItem(position).webboard_id);
                        startActivity(intent);
                    }
                });

                LL_notice.setVisibility(View.GONE);
                LL_webboard.setVisibility(View.VISIBLE);
                LL_complain.setVisibility(View.GONE);
            }else if(current_tab.equalsIgnoreCase("complain")){
                title_society.setText("แจ้งซ่อม");
                icon_title.setBackgroundResource(R.drawable.green_megaphone);
                notice.setTextColor(getResources().getColor(R.color.mw_font_black));
                webboard.setTextColor(getResources().getColor(R.color.mw_font_black));
                complain.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));

                final SocietyComplainAdapter adapterComplain = new SocietyComplainAdapter(getActivity(), list_Society);
                ListView listViewComplain = (ListView)v.findViewById(R.id.listViewComplain);
                listViewComplain.setAdapter(adapterComplain);
                listViewComplain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(TAG,"onItemComplainClick: "+adapterComplain.getItem(position).line1);

                        Intent intent = new Intent(getActivity(), OwnComplainDetailActivity.class);
                        // The complain id is sent under the key "webboard_id", which is the key
                        // the detail activity receives.
                        intent.putExtra("webboard_id",adapterComplain.getItem(position).complain_id);
                        startActivity(intent);
                    }
                });

                LL_notice.setVisibility(View.GONE);
                LL_webboard.setVisibility(View.GONE);
                LL_complain.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            Log.d(TAG, "Error refreshContent: "+e.getMessage());
        }
    }

    /**
     * Shows a complaint title and HTML detail, plus one bordered block per log entry holding its
     * comment and a "name - date" line. A JSONException stops adding blocks, but the dialog still
     * opens with the blocks already added.
     */
    public void showDialogComplain(String notice_title, String notice_detail,JSONArray logs)
    {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_own_complain, null);

        TextView text_title = (TextView)dialoglayout.findViewById(R.id.complain_title);
        text_title.setText(notice_title);

        TextView text_detail = (TextView)dialoglayout.findViewById(R.id.complain_detail);
        text_detail.setText(Html.fromHtml(notice_detail));

        ImageView btn_close = (ImageView)dialoglayout.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        LinearLayout LL_comment = (LinearLayout)dialoglayout.findViewById(R.id.LL_comment);
        try {
            Log.d(TAG, "showDialogComplain: "+logs);
            Log.d(TAG, "showDialogComplain: "+logs.length());
            // logs must not be null; an empty array adds no blocks.
            for(int i=0;i<logs.length();i++)
            {
                TextView textView1 = new TextView(getActivity());
                LinearLayout LL1 = new LinearLayout(getActivity());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                LL1.setLayoutParams(params);
                LL1.setOrientation(LinearLayout.VERTICAL);
                LL1.setBackgroundResource(R.drawable.boarder_grey);
                // One params object is held by the block and by both text views, so these margins,
                // set after the block took the object, apply to all three.
                params.setMargins(10, 5, 10, 5);
                textView1.setLayoutParams(params);
                textView1.setText(logs.getJSONObject(i).getString("comment"));
                textView1.setPadding(8,4,8,4);
                LL1.addView(textView1);

                TextView textView2 = new TextView(getActivity());
                textView2.setLayoutParams(params);
                textView2.setText(logs.getJSONObject(i).getString("name") +" - "+logs.getJSONObject(i).getString("date"));
                LL1.addView(textView2);

                LL_comment.addView(LL1);
            }
        } catch (JSONException e) {
            Log.d(TAG, "getDetail: "+e.getMessage());
        }

        // The dialog is stored in alert before show, so the close button wired above dismisses
        // this instance.
        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);
        alert =  builder_dialog.create();
        alert.show();
    }

    /**
     * Same dialog pattern as the complaint dialog, with a title, HTML-rendered detail and a close
     * button, but without log entries.
     */
    public void showDialogNotice(String notice_title, String notice_detail)
    {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_notice_detail, null);

        TextView text_title = (TextView)dialoglayout.findViewById(R.id.text_title);
        text_title.setText(notice_title);

        TextView text_detail = (TextView)dialoglayout.findViewById(R.id.text_detail);
        text_detail.setText(Html.fromHtml(notice_detail));

        ImageView btn_close = (ImageView)dialoglayout.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);
        alert =  builder_dialog.create();
        alert.show();
    }

    /**
     * Requests the current tab's rows and redraws them on success. It must run after onCreateView,
     * since it reads the overlay and session values set there.
     */
    public void getData()
    {
        // Loading overlay stays visible until an answer arrives or the request fails.
        RL_loading = (RelativeLayout)v.findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        // Maps the tab to its endpoint path; notice is also the fallback path.
        String tab_url = "owner/society/notice";
        if(current_tab.equalsIgnoreCase("notice")) {
            tab_url = "owner/society/notice";
        }else if(current_tab.equalsIgnoreCase("webboard")) {
            tab_url = "owner/society/webboard";
        }else if(current_tab.equalsIgnoreCase("complain")) {
            tab_url = "owner/society/complain";
        }
        // Captured so the callback can tell whether the tab changed while the request was in
        // flight.
        final String request_tab = current_tab;

        // Every request sends the session token, key and language, plus a fixed device marker.
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        params.put("device", "android");

        Log.d(TAG, "showHome: "+tab_url);
        // Posts asynchronously through paxiApi; the callbacks run later, possibly after the
        // fragment is detached, which is why both check isAdded first.
        paxiApi.clientPost(api_url,tab_url,params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // An answer for a tab the user has since left is dropped; the newer request's
                // answer fills the screen and hides the overlay.
                if (!isAdded() || !request_tab.equalsIgnoreCase(current_tab)) return;
                // The body is decoded with the platform default charset.
                String message = new String(bytes);
                try {
                    Log.d(TAG, "onSuccess: "+message);
                    JSONObject messageObj = new JSONObject(message);
                    // The code is read as text and compared as a string, so both a numeric 200 and
                    // the string "200" match.
                    String code = messageObj.get("code").toString();
                    if (code.equalsIgnoreCase("200")) {
                        JSONArray dataObj = messageObj.getJSONArray("data");
                        refreshContent(dataObj);
                        // The overlay is hidden only after the new rows are drawn.
                        RL_loading.setVisibility(View.GONE);
                    } else if (code.equalsIgnoreCase("401")) {
                        // Shows the server message, opens the login screen and finishes the host
                        // activity; the overlay is left as it is because the screen is closing.
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getContext(), data_message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(getActivity(), ClientLoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        // Other codes expect data[0].error_display; if it is absent, the catch
                        // below shows the parser message instead.
                        JSONArray dataArr = messageObj.getJSONArray("data");
                        String error_display = dataArr.getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A malformed body shows the parser message and hides the loading overlay.
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    RL_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Only attachment is checked here, so a failure for a tab already left still shows
                // its toast and hides the overlay.
                if (!isAdded()) return;
                // no response body when the request never reached the server
                String message = bytes != null ? new String(bytes) : String.valueOf(throwable);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: "+message);
                RL_loading.setVisibility(View.GONE);
            }
        });
    }
}
