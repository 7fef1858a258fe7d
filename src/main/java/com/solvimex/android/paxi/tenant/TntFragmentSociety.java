/*
 * Shows a tenant's community screen with three tabs (notices, webboard posts and complaints), each
 * drawn into its own list from a JSON array. The first array comes from the fragment arguments
 * built by newInstance. After that, each tab click sets current_tab and calls getData, which posts
 * to that tab's endpoint and passes the reply's data array to refreshContent. refreshContent reads
 * current_tab both to choose how each element is parsed and to choose which list and header
 * styling appear, so current_tab must be set before the data it describes arrives. The
 * notice-detail, complaint-creation and webboard-comment dialogs share the single alert field, and
 * a successful complaint post or comment post reloads the screen.
 */
package com.solvimex.android.paxi.tenant;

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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.Adapter.SocietyComplainAdapter;
import com.solvimex.android.paxi.Adapter.SocietyNoticeAdapter;
import com.solvimex.android.paxi.Adapter.SocietyWebboardAdapter;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.Model.Comment;
import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.Model.Society;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credentials, language and endpoint base are copied from shared preferences in onCreateView and
 * are sent with every request made here.
 */
public class TntFragmentSociety extends Fragment {
    private String TAG = TntFragmentSociety.class.getSimpleName();
    private PaxiApi paxiApi;
    /**
     * Holds the most recently created dialog. Each showDialog method overwrites it, and every
     * dismiss call acts on whatever it holds at that moment.
     */
    private Dialog alert;
    private RelativeLayout RL_loading;
    /**
     * Shared by the three tab listeners and the complaint send button, so one accepted click on
     * any of them blocks all of them for the next 1000 ms.
     */
    private long mLastClickTime = 0;
    /**
     * Name of the shared preferences file that the login data is read from.
     */
    private static final String PaxiData = "paxi_data";
    private String api_url;
    private String email;
    private String key;
    private String lang;
    private String token;
    private String lease_id;
    private LangAdmin langAdmin;
    /**
     * Starts as "notice", so the array passed to newInstance is parsed and shown as notices on
     * first display.
     */
    private String current_tab = "notice";
    private String tab_url;
    /**
     * Filled only when a complain-shaped reply is parsed; showDialogCompalin turns it into the
     * spinner entries.
     */
    private JSONArray typeArr;
    private JSONArray messageArr;
    /**
     * Root view kept after onCreateView, so refreshContent and getData can find child views later.
     */
    View v;

    /**
     * Bundle has no slot for a JSONArray, so the array travels as its string form and onCreateView
     * parses it back.
     */
    public static TntFragmentSociety newInstance(JSONArray messageArr) {
        TntFragmentSociety myFragment = new TntFragmentSociety();
        Log.d("messageArr-OwnRent:",""+messageArr);
        Bundle args = new Bundle();
        args.putString("messageArr", messageArr.toString());
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_tnt_society, container, false);
        // Missing preference keys fall back to "not found!" for the token and to empty strings for
        // the rest, and those values are sent to the server unchanged.
        SharedPreferences shared = getActivity().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        token = (shared.getString("token", "not found!"));
        email = (shared.getString("email", ""));
        api_url = (shared.getString("api_url", ""));
        key = (shared.getString("key", ""));
        lang = (shared.getString("lang", ""));
        lease_id = (shared.getString("lease_id", ""));
        langAdmin = new LangAdmin(shared.getString("admin_label", ""));


        // If the argument string cannot be parsed, the failure is only logged and messageArr keeps
        // its previous value.
        try {
            messageArr = new JSONArray(getArguments().getString("messageArr"));
        } catch (JSONException je) {
            Log.d(TAG, "onCreateView: " + je.getMessage());
        }

        RelativeLayout RL_tab_notice = v.findViewById(R.id.RL_tab_notice);
        RL_tab_notice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Debounce worked through: a click at 5000 ms is accepted; one at 5600 ms is
                // dropped because 600 < 1000; one at 6000 ms is accepted because 1000 is not <
                // 1000.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // current_tab is set before getData because both the endpoint chosen there and the
                // parsing in refreshContent read it.
                current_tab="notice";
                getData();
            }
        });
        RelativeLayout RL_tab_complain = v.findViewById(R.id.RL_tab_complain);
        RL_tab_complain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                current_tab="complain";
                getData();
            }
        });
        RelativeLayout RL_tab_webboard = v.findViewById(R.id.RL_tab_webboard);
        RL_tab_webboard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                current_tab="webboard";
                getData();
            }
        });


        // Draws the argument data straight away, with no request, using whatever current_tab holds
        // at that moment.
        refreshContent(messageArr);
        return v;
    }

    /**
     * Turns the array into Society rows according to current_tab, then binds them to that tab's
     * ListView, restyles the header and shows only that tab's container. A JSONException, such as
     * a missing key in any element, ends the method after logging, so neither the list nor the
     * header changes.
     */
    public void refreshContent(JSONArray messageArr) {

        try {
            ArrayList<Society> list_Society = new ArrayList<Society>();
            Log.d(TAG, "refreshContent: "+messageArr);
            Society row_society;
            JSONArray complainArr=new JSONArray();
            // For notice and webboard, each element becomes one row. Notice rows take five string
            // fields and webboard rows take eight, including webboard_id, which later opens the
            // comment screen.
            for (int i = 0; i < messageArr.length(); i++) {

                if (current_tab.equalsIgnoreCase("notice")) {
                    row_society = new Society(messageArr.getJSONObject(i).getString("line1"),
                            messageArr.getJSONObject(i).getString("line2"),
                            messageArr.getJSONObject(i).getString("line3"),
                            messageArr.getJSONObject(i).getString("title"),
                            messageArr.getJSONObject(i).getString("detail")
                    );
                    list_Society.add(row_society);
                }else if (current_tab.equalsIgnoreCase("webboard")) {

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
                    list_Society.add(row_society);
                } else if (current_tab.equalsIgnoreCase("complain")) {
                    // Complain replies are nested: element 0 carries a complains array of rows and
                    // type_all, the complaint types that the create dialog offers.
                    complainArr = messageArr.getJSONObject(0).getJSONArray("complains");
                    // Kept in a field because the create-complaint dialog needs it after this
                    // method returns.
                    typeArr = messageArr.getJSONObject(0).getJSONArray("type_all");
                    for (int j = 0; j < complainArr.length(); j++) {
                        row_society = new Society(complainArr.getJSONObject(j).getString("complain_id"),
                                complainArr.getJSONObject(j).getString("line1"),
                                complainArr.getJSONObject(j).getString("line2"),
                                complainArr.getJSONObject(j).getString("line3"),
                                complainArr.getJSONObject(j).getString("detail"),
                                complainArr.getJSONObject(j).getString("status"),
                                complainArr.getJSONObject(j).getString("status_label")

                        );
                        list_Society.add(row_society);
                    }
                }else{
                    // Any tab value other than the three known ones is parsed the same way as a
                    // notice.
                    row_society = new Society(messageArr.getJSONObject(i).getString("line1"),
                            messageArr.getJSONObject(i).getString("line2"),
                            messageArr.getJSONObject(i).getString("line3"),
                            messageArr.getJSONObject(i).getString("title"),
                            messageArr.getJSONObject(i).getString("detail")
                    );
                    list_Society.add(row_society);
                }
            }
            // Of the three containers, the chosen branch below makes exactly one visible and hides
            // the other two.
            LinearLayout LL_notice = v.findViewById(R.id.LL_notice);
            LinearLayout LL_webboard = v.findViewById(R.id.LL_webboard);
            LinearLayout LL_complain = v.findViewById(R.id.LL_complain);

            TextView title_society = v.findViewById(R.id.title_society);
            ImageView icon_title = v.findViewById(R.id.icon_title);
            TextView notice = v.findViewById(R.id.notice);
            TextView webboard = v.findViewById(R.id.webboard);
            TextView complain = v.findViewById(R.id.complain);

            // Each branch sets the header text and icon, colours the active tab label, builds a
            // new adapter over list_Society and replaces the list's click listener.
            if (current_tab.equalsIgnoreCase("notice")) {
                title_society.setText("ประกาศ");
                icon_title.setBackgroundResource(R.drawable.green_megaphone);
                notice.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));
                webboard.setTextColor(getResources().getColor(R.color.mw_grey_dark));
                complain.setTextColor(getResources().getColor(R.color.mw_grey_dark));
                final SocietyNoticeAdapter adapterNotice = new SocietyNoticeAdapter(getActivity(), list_Society);
                ListView listViewNotice = v.findViewById(R.id.listViewNotice);
                listViewNotice.setAdapter(adapterNotice);
                // Opens the notice dialog with the tapped row's title and detail. The adapter is
                // final so this listener can read it.
                listViewNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        showDialogNotice(
                                adapterNotice.getItem(position).title,
                                adapterNotice.getItem(position).detail
                        );
                    }
                });
                LL_notice.setVisibility(View.VISIBLE);
                LL_webboard.setVisibility(View.GONE);
                LL_complain.setVisibility(View.GONE);
            } else if (current_tab.equalsIgnoreCase("webboard")) {
                title_society.setText("เว็บบอร์ด");
                icon_title.setBackgroundResource(R.drawable.green_message);
                notice.setTextColor(getResources().getColor(R.color.mw_font_black));
                webboard.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));
                complain.setTextColor(getResources().getColor(R.color.mw_font_black));
                final SocietyWebboardAdapter adapterWebboard = new SocietyWebboardAdapter(getActivity(), list_Society);
                ListView listViewWebboard = v.findViewById(R.id.listViewWebboard);
                listViewWebboard.setAdapter(adapterWebboard);
                listViewWebboard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(TAG, "onItemWebboardClick: " + adapterWebboard.getItem(position).line1);

                        // Passes only the row's webboard_id; the comment activity is expected to
                        // fetch the rest itself.
                        Intent intent = new Intent(getActivity(), TntWebboardCommentActivity.class);
                        intent.putExtra("webboard_id", adapterWebboard.getItem(position).webboard_id);
                        startActivity(intent);
                    }
                });
                LL_notice.setVisibility(View.GONE);
                LL_webboard.setVisibility(View.VISIBLE);
                LL_complain.setVisibility(View.GONE);
            } else if (current_tab.equalsIgnoreCase("complain")) {
                title_society.setText("แจ้งซ่อม");
                icon_title.setBackgroundResource(R.drawable.green_megaphone);
                notice.setTextColor(getResources().getColor(R.color.mw_font_black));
                webboard.setTextColor(getResources().getColor(R.color.mw_font_black));
                complain.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));
                final SocietyComplainAdapter adapterComplain = new SocietyComplainAdapter(getActivity(), list_Society);
                ListView listViewComplain = v.findViewById(R.id.listViewComplain);
                listViewComplain.setAdapter(adapterComplain);
                listViewComplain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(TAG, "onItemComplainClick: " + adapterComplain.getItem(position).line1);

                        // Only complain_id is handed to the detail activity.
                        Intent intent = new Intent(getActivity(), TntComplainDetailActivity.class);
                        intent.putExtra("complain_id", adapterComplain.getItem(position).complain_id);
                        startActivity(intent);
                    }
                });

                TextView btn_create_complain = v.findViewById(R.id.btn_create_complain);
                // Reattached on every complain refresh; setOnClickListener replaces the earlier
                // listener, so one tap opens one dialog.
                btn_create_complain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialogCompalin();
                    }
                });
                LL_notice.setVisibility(View.GONE);
                LL_webboard.setVisibility(View.GONE);
                LL_complain.setVisibility(View.VISIBLE);
            }
        } catch (JSONException je) {
            Log.d(TAG, "Error refreshContent: " + je.getMessage());
        }
    }

    /**
     * Fetches data for current_tab and redraws it. The overlay shown here is hidden when the
     * request ends, on success or error.
     */
    public void getData() {
        RL_loading = v.findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);
        // lease_id is sent along with the session values to select which lease's data is returned.
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        params.put("device", "android");
        params.put("lease_id", lease_id);
        // Starts as the notice endpoint, so a current_tab outside the three known values still
        // requests notices.
        String tab_url = "tenant/society/notice";
        if (current_tab.equalsIgnoreCase("notice")) {
            tab_url = "tenant/society/notice";
        } else if (current_tab.equalsIgnoreCase("webboard")) {
            tab_url = "tenant/society/webboard";
        } else if (current_tab.equalsIgnoreCase("complain")) {
            tab_url = "tenant/society/complain";
        }

        paxiApi.clientPost(api_url, tab_url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The reply can arrive after the fragment has left its activity, when getContext
                // and getActivity would return null, so the handler stops.
                if (!isAdded()) return;
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    // The code is compared as text, so a numeric 200 and the string "200" both
                    // match; toString of an Integer 200 gives "200".
                    String code = messageObj.get("code").toString();
                    // The overlay is hidden after refreshContent, or where the request fails.
                    if (code.equalsIgnoreCase("200")) {
                        JSONArray dataObj = messageObj.getJSONArray("data");
                        refreshContent(dataObj);
                        RL_loading.setVisibility(View.GONE);
                    }else if(code.equalsIgnoreCase("401")) {
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getContext(), data_message, Toast.LENGTH_LONG).show();

                        Intent intent=new Intent(getActivity(),ClientLoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }else {
                        // Any code other than 200 or 401 must carry data[0].error_display. If it
                        // is absent, the JSONException handler shows the parser message instead.
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException je) {
                    // The parser's message is shown to the user directly; the log tag reads
                    // onFailure even though this is the success callback.
                    Toast.makeText(getContext(), je.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + je.getMessage());
                    RL_loading.setVisibility(View.GONE);
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isAdded()) return;
                // a network failure delivers no response body
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: " + message);
                RL_loading.setVisibility(View.GONE);
            }


        });
    }

    /**
     * Builds the complaint-creation dialog. Its spinner lists the types taken from typeArr, which
     * only a complain-tab refresh fills, and the button that opens it is reachable only inside the
     * complain container.
     */
    public void showDialogCompalin() {
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_tnt_complain, null);

        ArrayList<String> items = new ArrayList<String>();
        try {
            // Each type_all element is added as a string. A parse error stops filling, but entries
            // added before it stay.
            for (int i = 0; i < typeArr.length(); i++) {
                items.add(typeArr.getString(i));
            }
        } catch (JSONException je) {
            Log.d(TAG, "showDialogCompalin: " + je.getMessage());
        }

        final Spinner dropdown = dialoglayout.findViewById(R.id.spinner_complain);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spin_text, items);
        adapter.setDropDownViewResource(R.layout.spin_item);
        dropdown.setAdapter(adapter);

        final EditText edt_detail = dialoglayout.findViewById(R.id.detail);
        TextView btn_send = dialoglayout.findViewById(R.id.btn_send);
        // The send button uses the same mLastClickTime as the tabs, so a tab tap less than a
        // second earlier also drops this click.
        btn_send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The dialog's own layout is passed so that postComplain can show and hide the
                // loading overlay inside the dialog rather than the fragment's.
                postComplain(dialoglayout,
                        dropdown.getSelectedItem().toString(),
                        edt_detail.getText().toString()
                );
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);
        // Stored in alert so a successful postComplain can dismiss this dialog.
        alert = builder_dialog.create();

        alert.show();
    }

    /**
     * Sends the chosen type and free-text detail to the create endpoint, showing the dialog's
     * overlay until a reply or failure hides it.
     */
    public void postComplain(View dialoglayout, String type, String detail) {
        final RelativeLayout dialog_loading=dialoglayout.findViewById(R.id.RL_loading);
        dialog_loading.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        params.put("type", type);
        params.put("detail", detail);
        params.put("device", "android");

        Log.d(TAG, "postComment: type=" + type);
        paxiApi.clientPost(api_url, "tenant/society/complain/create", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (!isAdded()) return;
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);

                    String code = messageObj.get("code").toString();
                    // On 200 the dialog closes, and the reply's data array is drawn with the
                    // current current_tab. It must therefore have the complain shape, with element
                    // 0 holding complains and type_all.
                    if (code.equalsIgnoreCase("200")) {
                        dialog_loading.setVisibility(View.GONE);
                        alert.dismiss();
                        JSONArray dataObj = messageObj.getJSONArray("data");
                        Log.d(TAG, "onSuccessPost: " + dataObj);
                        refreshContent(dataObj);
                    } else {
                        // As in getData, any non-200 reply must carry data[0].error_display;
                        // otherwise the JSONException path shows the parser message. The dialog
                        // stays open so the user can retry.
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getActivity(), error_display, Toast.LENGTH_LONG).show();
                        dialog_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException je) {
                    Toast.makeText(getActivity(), je.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + je.getMessage());
                    dialog_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // This failure path has no isAdded check and no body fallback; it reports only the
                // throwable's message.
                Log.d(TAG, "onFailure: " + e.getMessage());
                dialog_loading.setVisibility(View.GONE);
                // the dialog's own context, as the tab may have been left while the request ran
                Toast.makeText(dialog_loading.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }


        });

    }

    /**
     * Shows a notice in a dialog. The title is set as plain text, while the detail goes through
     * Html.fromHtml, so markup in the server text is rendered rather than shown literally.
     */
    public void showDialogNotice(String notice_title, String notice_detail) {

        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_notice_detail, null);
        TextView text_title = dialoglayout.findViewById(R.id.text_title);
        text_title.setText(notice_title);
        TextView text_detail = dialoglayout.findViewById(R.id.text_detail);
        text_detail.setText(Html.fromHtml(notice_detail));

        ImageView btn_close = dialoglayout.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses whatever alert holds at tap time, which is this dialog unless another
                // one has been created since.
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);
        alert = builder_dialog.create();

        alert.show();
    }

    /**
     * Builds a webboard comment dialog by adding views by hand. For each comment it adds a
     * bordered vertical block with two lines: for msg "Hi", name "A" and date "D", the lines read
     * "Hi - A" and "A - D".
     */
    public void showDialogWebboard(String webboard_id, JSONArray comments) {
        LayoutInflater inflater;
        inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_webboard_comment, null);
        LinearLayout LL_comment = dialoglayout.findViewById(R.id.LL_comment);

        ArrayList<Comment> list_Comment= new ArrayList<Comment>();
        Comment row_comment;
        try {

            for (int i = 0; i < comments.length(); i++) {
                //create textview for each row
                TextView textView1= new TextView(getActivity());
                //create linearlayout for each row
                LinearLayout LL1= new LinearLayout(getActivity());
                // The same params object is given to the block and to both text views, so the
                // margins set on it below are read through every view that holds it.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LL1.setLayoutParams(params);
                LL1.setOrientation(LinearLayout.VERTICAL);
                LL1.setBackgroundResource(R.drawable.boarder_grey);

                params.setMargins(10,5,10,5);
                textView1.setLayoutParams(params);

                textView1.setText(comments.getJSONObject(i).getString("msg")+" - "+comments.getJSONObject(i).getString("name"));
                textView1.setPadding(8,4,8,4);
                LL1.addView(textView1);
                TextView textView2= new TextView(getActivity());

                textView2.setLayoutParams(params);
                textView2.setText(comments.getJSONObject(i).getString("name")+" - "+comments.getJSONObject(i).getString("date"));
                LL1.addView(textView2);
                LL_comment.addView(LL1);

                // Each comment is also parsed into a Comment object from six fields. A missing
                // field throws, which ends the loop, but blocks already added stay visible.
                row_comment = new Comment(
                        comments.getJSONObject(i).getString("comment_id"),
                        comments.getJSONObject(i).getString("name"),
                        comments.getJSONObject(i).getString("msg"),
                        comments.getJSONObject(i).getString("date"),
                        comments.getJSONObject(i).getString("is_edited"),
                        comments.getJSONObject(i).getString("can_edit")
                );
                list_Comment.add(row_comment);
            }
        } catch (JSONException je) {
            Log.d(TAG, "getDetail: " + je.getMessage());
        }

        final EditText edit_comment = dialoglayout.findViewById(R.id.edit_comment);
        RelativeLayout RL_btn = dialoglayout.findViewById(R.id.RL_btn);
        RL_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Editable is turned into a String by concatenation. Only an exactly empty box
                // is skipped; text made only of spaces is still posted.
                if (!("" + edit_comment.getText()).equalsIgnoreCase("")) {
                    postComment(webboard_id, "add", "" + edit_comment.getText());
                }
            }
        });

        ImageView btn_close = dialoglayout.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As in the notice dialog, this closes whatever alert currently refers to.
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);
        alert = builder_dialog.create();

        alert.show();
    }

    /**
     * Posts a comment change for one webboard post. With the shown code, comment_id is "0"
     * whichever action is passed, since both the default and the "add" branch set it to "0".
     */
    public void postComment(String webboard_id, String action, String comment_text) {
        String comment_id = "0";
        if (action == "add") {
            comment_id = "0";
        }
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        params.put("webboard_id", webboard_id);
        params.put("action", action);
        params.put("comment_id", comment_id);
        params.put("comment_text", comment_text);
        params.put("device", "android");

        Log.d(TAG, "postComment: webboard_id=" + webboard_id + ", action=" + action);
        // Unlike postComplain, this request shows no overlay of its own before it is sent.
        paxiApi.clientPost(api_url, "tenant/society/webboard/update_comment", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (!isAdded()) return;
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    String code = messageObj.get("code").toString();
                    // On 200 the dialog closes and getData refetches the current tab, which
                    // redraws the lists with the server's updated data.
                    if (code.equalsIgnoreCase("200")) {
                        alert.dismiss();
                        getData();
                        RL_loading.setVisibility(View.GONE);
                    }else if(code.equalsIgnoreCase("401")) {
                        String data_message = messageObj.get("message").toString();
                        Toast.makeText(getContext(), data_message, Toast.LENGTH_LONG).show();

                        Intent intent=new Intent(getActivity(),ClientLoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }else {
                        // A non-200, non-401 reply is expected to carry data[0].error_display;
                        // without it, the catch below shows the parser message instead.
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException je) {
                    // Only a toast and a log entry follow a parse error here; the dialog stays
                    // open.
                    Toast.makeText(getContext(), je.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + je.getMessage());
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // After the detach check, the failure shows the server body when there is one, or
                // else the throwable's text.
                if (!isAdded()) return;
                // a network failure delivers no response body
                String message = errorResponse != null ? new String(errorResponse) : String.valueOf(e);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: " + message);
            }


        });
    }


}
