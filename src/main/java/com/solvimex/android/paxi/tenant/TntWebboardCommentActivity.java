/*
 * Shows one webboard post with its comments and lets the tenant add a comment or edit and remove
 * their own. onCreate reads the session values from the "paxi_data" preferences and sends the user
 * to the login screen when no token is stored; otherwise it calls getWebboardDetail. That request
 * hands the first "data" element of the reply to refreshContent, which fills the title and detail
 * and rebuilds every comment row. Rows the server marks editable open editComment's dialog. That
 * dialog and the page's own send button both go through postComment, whose successful reply is
 * rendered again by refreshContent.
 */
package com.solvimex.android.paxi.tenant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.Model.Comment;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TntWebboardCommentActivity extends AppCompatActivity {
    private String TAG = TntWebboardCommentActivity.class.getSimpleName();

    /**
     * Name of the SharedPreferences file that holds the token, email, api_url, key and lang read
     * in onCreate.
     */
    private static final String PaxiData = "paxi_data";
    /**
     * Session and request values set once in onCreate and sent with every request; webboard_id
     * comes from the launching Intent.
     */
    private String token, email, api_url, key, lang, webboard_id, building_option;
    private RelativeLayout RL_loading;
    /**
     * The edit dialog most recently opened by editComment; each call replaces it, and postComment
     * dismisses it after a successful edit or remove.
     */
    private Dialog alert;
    private long mLastClickTime = 0;
    private PaxiApi paxiApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnt_webboard_comment);

        // The launching Intent must carry a "webboard_id" extra; with no extras at all,
        // getExtras() returns null and this line throws.
        webboard_id = getIntent().getExtras().getString("webboard_id");
        SharedPreferences shared = getSharedPreferences(PaxiData, MODE_PRIVATE);
        // "not found!" acts as a marker for a missing token and is checked right below; the other
        // keys fall back to an empty string.
        token = (shared.getString("token", "not found!"));
        email = (shared.getString("email", ""));
        api_url = (shared.getString("api_url", ""));
        key = (shared.getString("key", ""));
        lang = (shared.getString("lang", ""));
        // Without a stored token the screen opens ClientLoginActivity and finishes; the return
        // keeps the views and the request from being set up.
        if (token.equalsIgnoreCase("not found!")) {
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // The loading overlay; the response handlers hide it once a reply or an error arrives.
        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);

        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TntWebboardCommentActivity.this.finish();
            }
        });

        // Loads the post and its comments as soon as the screen is built.
        getWebboardDetail();
    }

    /**
     * Requests the post's detail for webboard_id, passing the same token, key, lang and device
     * fields that postComment sends.
     */
    public void getWebboardDetail() {
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        params.put("device", "android");
        params.put("webboard_id", webboard_id);

        Log.d(TAG, "showHome: " + params);

        // The handler methods run after the request completes, so the views they touch are already
        // set up by onCreate.
        paxiApi.clientPost(api_url, "tenant/society/webboard/detail", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String message = new String(response);

                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);

                    // The code is compared as text, so a reply with either the number 200 or the
                    // string "200" counts as success.
                    if (messageObj.get("code").toString().equalsIgnoreCase("200")) {
                        // Only the first element of the "data" array is used; it must hold
                        // "title", "detail" and "comments" for refreshContent.
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        refreshContent(dataObj);
                        RL_loading.setVisibility(View.GONE);
                    } else {
                        // On a non-200 code the server's "error_display" text from the first data
                        // element is shown to the user.
                        String error_display = (messageObj.getJSONArray("data").getJSONObject(0).get("error_display")).toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON shows the parser's message and still
                    // hides the loading overlay.
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    RL_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network or HTTP failures also hide the overlay so the screen does not stay
                // blocked.
                Log.d(TAG, "onFailure: " + e.getMessage());
                RL_loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rebuilds the comment list from a detail object, so it can be called again after each change
     * without leaving duplicate rows.
     */
    public void refreshContent(JSONObject dataObj) {

        LinearLayout LL_comment = (LinearLayout) findViewById(R.id.LL_comment);
        // Old rows are removed first; otherwise every refresh after a post would append a second
        // copy of all comments.
        if (LL_comment.getChildCount() > 0)
            LL_comment.removeAllViews();


        final ArrayList<Comment> list_Comment = new ArrayList<>();

        try {
            TextView webboard_title = (TextView) findViewById(R.id.webboard_title);
            webboard_title.setText(dataObj.getString("title"));
            TextView webboard_detail = (TextView) findViewById(R.id.webboard_detail);
            webboard_detail.setText(Html.fromHtml(dataObj.getString("detail")));

            // Each comment object needs "msg", "name", "date", "can_edit", "comment_id" and
            // "is_edited"; a missing key stops the loop. Rows built so far stay on screen, and the
            // send button is still wired below.
            JSONArray comments = dataObj.getJSONArray("comments");
            for (int i = 0; i < comments.length(); i++) {

                TextView textView1 = new TextView(this);
                LinearLayout LL1 = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LL1.setLayoutParams(params);
                LL1.setOrientation(LinearLayout.VERTICAL);
                LL1.setBackgroundResource(R.drawable.boarder_grey);
                // The same params object is set on the row and on both text views, so these 10/5
                // margins apply to all of them even though they are set after the row takes it.
                params.setMargins(10, 5, 10, 5);
                textView1.setLayoutParams(params);
                textView1.setText(comments.getJSONObject(i).getString("msg"));
                textView1.setTextSize(17);
                textView1.setPadding(8, 4, 8, 4);
                LL1.addView(textView1);

                RelativeLayout RL2 = new RelativeLayout(this);
                RL2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                RL2.setPadding(8, 4, 8, 4);

                TextView textView2 = new TextView(this);
                textView2.setLayoutParams(params);
                // The footer reads "name - date", for example "Ann - 2020-01-01" when name is Ann
                // and date is 2020-01-01.
                textView2.setText(comments.getJSONObject(i).getString("name") + " - " + comments.getJSONObject(i).getString("date"));
                textView2.setTextSize(11);
                RL2.addView(textView2);

                // A 15 by 15 pixel marker pinned to the right edge and centred vertically in the
                // footer.
                RelativeLayout.LayoutParams paramsIM = new RelativeLayout.LayoutParams(15, 15);
                paramsIM.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsIM.addRule(RelativeLayout.CENTER_VERTICAL);

                // Only comments whose "can_edit" is "1" get the marker and a click handler; other
                // rows are display only.
                if (comments.getJSONObject(i).getString("can_edit").equalsIgnoreCase("1")) {
                    // msg and comment_id are copied into final locals so the click listener can
                    // use this comment's values after the loop moves on.
                    final String msg = comments.getJSONObject(i).getString("msg");
                    final String comment_id = comments.getJSONObject(i).getString("comment_id");
                    ImageView IM2 = new ImageView(this);
                    IM2.setLayoutParams(paramsIM);
                    IM2.setBackgroundResource(R.drawable.green_megaphone);
                    // The whole row is clickable, not just the marker, and opens the edit dialog
                    // for this comment.
                    LL1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TntWebboardCommentActivity.this.editComment(msg, comment_id);
                        }
                    });
                    RL2.addView(IM2);
                }
                LL1.addView(RL2);
                LL_comment.addView(LL1);


                // Insert comment data in list
                list_Comment.add((new Comment(comments.getJSONObject(i).getString("comment_id")
                        , comments.getJSONObject(i).getString("name")
                        , comments.getJSONObject(i).getString("msg")
                        , comments.getJSONObject(i).getString("date")
                        , comments.getJSONObject(i).getString("is_edited")
                        , comments.getJSONObject(i).getString("can_edit"))));
            }


        } catch (JSONException e) {
            Log.d(TAG, "getDetail: " + e.getMessage());
        }

        // The page's own input field for new comments, separate from the field inside the edit
        // dialog.
        final EditText edit_comment = (EditText) findViewById(R.id.edit_comment);

        RelativeLayout RL_btn = (RelativeLayout) findViewById(R.id.RL_btn);
        // The listener is set again on every refresh; each new one replaces the previous listener.
        RL_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment_msg = edit_comment.getText() + "";
                // Empty input is ignored, so no request is sent; the id "0" is passed for a new
                // comment.
                if (!comment_msg.equalsIgnoreCase("")) {
                    postComment(webboard_id, "add", edit_comment.getText() + "", "0");
                }
            }
        });
    }

    /**
     * This opens a dialog prefilled with the comment text. Send and delete both act on comment_id,
     * and the dialog closes only through the close button or a successful post.
     */
    public void editComment(String msg, String comment_id) {
        Log.d(TAG, "editComment: " + msg);
        // Inflated with no parent, so the dialog's layout parameters come only from the dialog
        // itself.
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_edit_comment, null);

        LinearLayout layout = (LinearLayout) dialoglayout.findViewById(R.id.LL_comment);

        // Looked up in the dialog's own view, not the activity, so it does not clash with the page
        // field of the same id.
        final EditText edit_comment = (EditText) dialoglayout.findViewById(R.id.edit_comment);
        edit_comment.setText(msg);

        TextView btn_send = (TextView) dialoglayout.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment_msg = edit_comment.getText() + "";
                if (!comment_msg.equalsIgnoreCase("")) {
                    postComment(webboard_id, "edit", edit_comment.getText() + "", comment_id);
                }
            }
        });

        TextView btn_delete = (TextView) dialoglayout.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment_msg = edit_comment.getText() + "";
                // Remove is sent only while the text field is non-empty; the current text goes
                // along as comment_text.
                if (!comment_msg.equalsIgnoreCase("")) {
                    postComment(webboard_id, "remove", edit_comment.getText() + "", comment_id);
                }
            }
        });


        ImageView btn_close = (ImageView) dialoglayout.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });


        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(this);
        builder_dialog.setView(dialoglayout);
        // Stored in the field so the close button and postComment can dismiss this dialog.
        alert = builder_dialog.create();
        alert.show();
    }

    /**
     * Sends an "add", "edit" or "remove" request to update_comment. The parameter webboard_id
     * shadows the field of the same name, and callers pass the field's value.
     */
    public void postComment(String webboard_id, final String action, String comment_text, String comment_id) {


        // New comments are always sent with id "0"
        if (action.equalsIgnoreCase("add")) {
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

        Log.d(TAG, "postComment: " + params);

        // On a 200 reply the returned first data element is rendered by refreshContent, replacing
        // the current list.
        paxiApi.clientPost(api_url, "tenant/society/webboard/update_comment", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String message = new String(response);

                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);

                    if (messageObj.get("code").toString().equalsIgnoreCase("200")) {
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        Log.d(TAG, "onSuccessPost: " + dataObj);

                        refreshContent(dataObj);

                        // After an add, the page field is cleared and the keyboard hidden; after
                        // edit or remove, the dialog opened by editComment is closed instead.
                        if (action.equalsIgnoreCase("add")) {
                            EditText edit_comment = (EditText) findViewById(R.id.edit_comment);
                            edit_comment.setText("");
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(edit_comment.getWindowToken(), 0);
                        } else {
                            // Edit and remove requests come only from the dialog, so alert was set
                            // by editComment before this runs.
                            alert.dismiss();
                        }

                        RL_loading.setVisibility(View.GONE);
                    } else {
                        // The server's error text is shown, and the dialog stays open so the user
                        // can retry.
                        String error_display = (messageObj.getJSONArray("data").getJSONObject(0).get("error_display")).toString();
                        Toast.makeText(TntWebboardCommentActivity.this, error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A malformed reply shows the parser's message; the list is left as it was.
                    Toast.makeText(TntWebboardCommentActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failed request shows the error and leaves both the list and any open dialog
                // unchanged.
                Log.d(TAG, "onFailure: " + e.getMessage());
                Toast.makeText(TntWebboardCommentActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });


    }
}
