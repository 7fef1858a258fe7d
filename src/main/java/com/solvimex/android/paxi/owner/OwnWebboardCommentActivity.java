/*
 * Shows one webboard post and its comments to an owner, and lets the user add, edit or remove
 * comments. onCreate reads the post id from the intent and the session values from shared
 * preferences, then getWebboardDetail posts them to the detail endpoint and hands the first data
 * object to refreshContent, which rebuilds the title, body and comment cards. Cards whose can_edit
 * flag is "1" open editComment, a dialog whose buttons, like the send button under the list, call
 * postComment. A successful postComment feeds the returned post back into refreshContent, so the
 * list is redrawn from the server's reply rather than patched locally.
 */
package com.solvimex.android.paxi.owner;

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
import android.view.ViewGroup;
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

public class OwnWebboardCommentActivity extends AppCompatActivity {
    private PaxiApi paxiApi;
    /**
     * Holds the current edit dialog; editComment replaces it on each open, and both the close
     * button and a successful edit or remove dismiss it.
     */
    private Dialog alert;
    private RelativeLayout RL_loading;
    private static final String PaxiData = "paxi_data";
    /**
     * Session values read in onCreate; token, key and lang go with both requests, api_url is the
     * base passed to clientPost, and webboard_id comes from the launching intent.
     */
    private String token, email, api_url,key,lang,building_option,webboard_id;
    private String TAG = OwnWebboardCommentActivity.class.getSimpleName();
    private long mLastClickTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_own_webboard_comment);
        // getExtras() is dereferenced directly, so the launching intent must carry a bundle with
        // webboard_id.
        webboard_id = getIntent().getExtras().getString("webboard_id");
        Log.d(TAG, "onCreate: webboard_id" + webboard_id );
        SharedPreferences shared = this.getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        // The literal default "not found!" marks a missing token and is checked just below; the
        // other values default to empty strings.
        token = shared.getString("token", "not found!");
        email = shared.getString("email","");
        api_url = shared.getString("api_url","");
        key = shared.getString("key","");
        lang = shared.getString("lang","");

        // Without a saved token the user is sent to the login screen and this activity is
        // finished.
        if(token.equalsIgnoreCase("not found!")){
            Toast.makeText(getApplicationContext(),"token not found!",Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
        }
        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);
        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Loads the post as soon as the views are bound; RL_loading stays visible until the reply
        // is handled.
        getWebboardDetail();
    }

    public void getWebboardDetail(){
        RequestParams params = new RequestParams();
        params.put("token",token);
        params.put("key",key);
        params.put("lang",lang);
        params.put("device","android");
        params.put("webboard_id",webboard_id);
        Log.d(TAG, "showHome: "+params);
        paxiApi.clientPost(api_url,"owner/society/webboard/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The response body is decoded with the platform default charset before JSON
                // parsing.
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    // The code field is compared as text, so both a numeric 200 and the string
                    // "200" pass; the payload is the first element of the data array.
                    if(messageObj.get("code").toString().equalsIgnoreCase("200")){
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        refreshContent(dataObj);
                        RL_loading.setVisibility(View.GONE);
                    }else{
                        // Error replies carry a user-facing message in data[0].error_display,
                        // which is shown as a toast.
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete JSON shows its parser message in a toast.
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network and HTTP failures are only logged.
                Log.d(TAG, "onFailure: " + e.getMessage());
            }
        });
    }

    /**
     * Rebuilds the post views from one post object; called after the first load and after each
     * successful comment change.
     */
    public void refreshContent(JSONObject dataObj){
        LinearLayout LL_comment = (LinearLayout) findViewById(R.id.LL_comment);
        // Clearing first keeps repeated calls from stacking duplicate cards.
        if ( LL_comment.getChildCount() > 0 ) {
            LL_comment.removeAllViews();
        }
        ArrayList<Comment> list_Comment = new ArrayList<>();
        try {
            TextView webboard_title = (TextView) findViewById(R.id.webboard_title);
            webboard_title.setText(dataObj.getString("title"));
            TextView webboard_detail = (TextView) findViewById(R.id.webboard_detail);
            // The detail field is rendered as HTML markup, while the title is shown as plain text.
            webboard_detail.setText(Html.fromHtml(dataObj.getString("detail")));

            JSONArray comments = dataObj.getJSONArray("comments");
            // Each comment becomes a bordered vertical card: the message, then a footer row with
            // author, date and an optional edit icon.
            for (int i = 0; i < comments.length(); i++) {
                //Layer-1
                TextView textView1 = new TextView(this);
                LinearLayout LL1 = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LL1.setLayoutParams(params);
                LL1.setOrientation(LinearLayout.VERTICAL);
                LL1.setBackgroundResource(R.drawable.boarder_grey);
                // The same params object is already set on LL1 and is reused for textView1 and
                // textView2, so these 10/5 margins apply to all three.
                params.setMargins(10, 5, 10, 5);
                textView1.setLayoutParams(params);
                textView1.setText(comments.getJSONObject(i).getString("msg"));
                textView1.setTextSize(17);
                textView1.setPadding(8 , 4 , 8 , 4);
                LL1.addView(textView1);
                //Layer-2
                RelativeLayout RL2 = new RelativeLayout(this);
                RL2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                RL2.setPadding(8,4 , 8 , 4);
                TextView textView2 = new TextView(this);
                textView2.setLayoutParams(params);
                // Footer text has the form "name - date".
                textView2.setText(comments.getJSONObject(i).getString("name") + " - " + comments.getJSONObject(i).getString("date"));
                textView2.setTextSize(11);
                RL2.addView(textView2);
                //Layer-3
                RelativeLayout.LayoutParams paramsIM = new RelativeLayout.LayoutParams(15, 15);
                paramsIM.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsIM.addRule(RelativeLayout.CENTER_VERTICAL);
                // Only comments whose can_edit is "1" get the icon and become clickable; any other
                // value, such as "0", leaves a plain card.
                if(comments.getJSONObject(i).getString("can_edit").equalsIgnoreCase("1")){
                    // Copied into finals on each iteration so each card's listener opens the
                    // dialog for its own comment.
                    final String msg = comments.getJSONObject(i).getString("msg");
                    final String comment_id = comments.getJSONObject(i).getString("comment_id");
                    ImageView IM2 = new ImageView(this);
                    IM2.setLayoutParams(paramsIM);
                    IM2.setBackgroundResource(R.drawable.green_megaphone);
                    // The listener sits on the whole card LL1, not only on the icon.
                    LL1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editComment(msg,comment_id);
                        }
                    });
                    RL2.addView(IM2);
                }

                LL1.addView(RL2);
                LL_comment.addView(LL1);
                list_Comment.add(new Comment(
                        comments.getJSONObject(i).getString("comment_id"),
                        comments.getJSONObject(i).getString("name"),
                        comments.getJSONObject(i).getString("msg"),
                        comments.getJSONObject(i).getString("date"),
                        comments.getJSONObject(i).getString("is_edited"),
                        comments.getJSONObject(i).getString("can_edit")));
            }
        } catch (JSONException e) {
            // A missing key stops the loop at that comment; cards added before it stay on screen.
            Log.d(TAG, "getDetail: "+ e.getMessage());
        }

        final EditText edit_comment = (EditText) findViewById(R.id.edit_comment);
        RelativeLayout RL_btn = (RelativeLayout) findViewById(R.id.RL_btn);
        // The send listener is set again on every refresh, replacing the previous one; empty input
        // is ignored, and "0" is passed as comment_id for a new comment.
        RL_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!(edit_comment.getText()+"").equalsIgnoreCase("")){
                    postComment(webboard_id,"add",edit_comment.getText()+"","0");
                }
            }
        });
    }

    /**
     * Opens a dialog prefilled with msg; its send and delete buttons call postComment with "edit"
     * or "remove" and the comment_id captured by the card.
     */
    public void editComment(String msg,final String comment_id){
        Log.d(TAG, "editComment: " + msg);
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_edit_comment, null);
        LinearLayout layout = (LinearLayout) dialoglayout.findViewById(R.id.LL_comment);
        final EditText edit_comment = (EditText) dialoglayout.findViewById(R.id.edit_comment);
        edit_comment.setText(msg);
        TextView btn_send = (TextView) dialoglayout.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!(edit_comment.getText()+"").equalsIgnoreCase("")){
                    postComment(webboard_id,"edit",edit_comment.getText()+"",comment_id);
                }
            }
        });
        TextView btn_delete = (TextView) dialoglayout.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete also requires non-empty text in the box and sends that text along with
                // the remove action.
                if(!(edit_comment.getText()+"").equalsIgnoreCase("")){
                    postComment(webboard_id,"remove",edit_comment.getText()+"",comment_id);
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
        // Stored in the field so postComment can dismiss it after a successful edit or remove.
        alert = builder_dialog.create();
        alert.show();
    }

    /**
     * Posts one comment change; callers here pass "add", "edit" or "remove", and the webboard_id
     * parameter shadows the field of the same name.
     */
    public void postComment(String webboard_id,final String action,String comment_text,String comment_id){
        final String sent_comment_id;
        // New comments never carry an id: "add" with comment_id "7" still sends "0", while "edit"
        // with "7" sends "7".
        if(action.equalsIgnoreCase("add")){
            sent_comment_id = "0";
        }else{
            sent_comment_id = comment_id;
        }

        RequestParams params = new RequestParams();
        params.put("token",token);
        params.put("key",key);
        params.put("lang",lang);
        params.put("webboard_id",webboard_id);
        params.put("action",action);
        params.put("comment_id",sent_comment_id);
        params.put("comment_text",comment_text);
        params.put("device","android");
        Log.d(TAG, "postComment: "+ params);
        paxiApi.clientPost(api_url,"owner/society/webboard/update_comment", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    if(messageObj.get("code").toString().equalsIgnoreCase("200")){
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        Log.d(TAG, "onSuccessPost: " + dataObj);
                        // The reply holds the updated post, so the list is redrawn from it before
                        // the input is reset.
                        refreshContent(dataObj);
                        // After an add the inline box is cleared and the keyboard hidden; after
                        // edit or remove the dialog opened by editComment is dismissed.
                        if(action.equalsIgnoreCase("add")){
                            EditText edit_comment = (EditText) findViewById(R.id.edit_comment);
                            edit_comment.setText("");
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(edit_comment.getWindowToken(), 0);
                        }else{
                            alert.dismiss();
                        }
                        RL_loading.setVisibility(View.GONE);
                    }else{
                        String error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(OwnWebboardCommentActivity.this, error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(OwnWebboardCommentActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Failures leave the dialog and input as they are and are only logged.
                Log.d(TAG, "onFailure: " + e.getMessage());
            }
        });
    }
}
