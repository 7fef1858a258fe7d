/*
 * Builds the tenant's Others tab: a language picker, menu rows that open the profile, lease,
 * rent-history and change-password screens, and a sign-out row. Session values (token, key, lang,
 * api_url) are read once from shared preferences in onCreateView and kept in fields that the
 * change-password request sends later. Picking a language relabels the rows through setTextByLang,
 * asks the host activity to relabel too, and stores the choice through changeLang. The password
 * dialog posts three fields, each hashed by encryptPassword, and reports the server's answer in a
 * toast. The change-password row and the dialog's send button share one one-second click throttle.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;
import com.solvimex.android.paxi.UserLoginActivity;

import cz.msebera.android.httpclient.Header;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class TntFragmentOthers extends Fragment{

    private String TAG = TntFragmentOthers.class.getSimpleName();

    /**
     * The same preference file name is used by the rents tab and the invoice activity, so they all
     * read the same token, lang and admin_label.
     */
    private static final String PaxiData = "paxi_data";

    private String api_url;

    private PaxiApi paxiApi;



    private ImageView toolbar_title;

    /**
     * Holds the SystemClock.elapsedRealtime value of the last accepted click. The change-password
     * row and the dialog's send button share this one field, so a send within 1000 ms of opening
     * the dialog is ignored.
     */
    private long mLastClickTime = 0;

    /**
     * Holds the most recently created change-password dialog; the close button and a successful
     * response both dismiss whatever this holds at that moment.
     */
    private Dialog alert;

    private String token,key,lang,admin_label;

    private ImageView icon_lang;

    private Spinner dropdown;

    private LangAdmin langAdmin;

    View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.tab_tnt_others, container, false);

        //get preference storage
        SharedPreferences shared = getActivity().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        //get user token
        token = shared.getString("token", "not found!");
        // As with token, a missing key or lang yields "not found!", while a missing api_url yields
        // "". The lang field keeps the value read here and is not reassigned when the spinner
        // changes.
        key = shared.getString("key", "not found!");
        lang = shared.getString("lang", "not found!");
        api_url = shared.getString("api_url", "");
        admin_label = shared.getString("admin_label", "not found!");

        toolbar_title = (ImageView) v.findViewById(R.id.toolbar_title);
        icon_lang = (ImageView) v.findViewById(R.id.icon_lang);

        dropdown = (Spinner)v.findViewById(R.id.spinner);
        // Spinner positions are fixed: 0 is Thai and 1 is English. The listener and changeLang
        // match on these exact labels.
        String[] items = new String[]{"ภาษาไทย", "English"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spin_lang, items);
        adapter.setDropDownViewResource(R.layout.spin_item);
        dropdown.setAdapter(adapter);
        // Any stored value other than "en", including the "not found!" default, preselects Thai.
        if (lang.equalsIgnoreCase("en")) {
            dropdown.setSelection(1);
        } else {
            dropdown.setSelection(0);
        }
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the English label maps to "en"; every other item is treated as Thai.
                if (parent.getItemAtPosition(position).toString().equalsIgnoreCase("English")) {
                    setTextByLang("en");
                } else {
                    setTextByLang("th");
                }

                // Runs after relabelling, so the stored lang follows the spinner's current item.
                changeLang();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Matches only when no token key exists in preferences. The activity is finished, but the
        // rest of this method still runs and returns the view.
        if (token.equalsIgnoreCase("not found!")) {
            Toast.makeText(getActivity(), "token not found!", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(getActivity(), UserLoginActivity.class);
            startActivity(intent);
            getActivity().finish();
        }

        RelativeLayout RL_my_profile = (RelativeLayout) v.findViewById(R.id.RL_my_profile);
        RL_my_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), TntProfileActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout RL_lease = (RelativeLayout) v.findViewById(R.id.RL_lease);
        RL_lease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), TntLeasePDFActivity.class);
                String url_pdf = "";
                intent.putExtra("url_pdf", url_pdf);

                startActivity(intent);
            }
        });

        RelativeLayout RL_change_pass = (RelativeLayout) v.findViewById(R.id.RL_change_pass);
        RL_change_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                showDialogChangePass();
            }
        });

        RelativeLayout RL_history = (RelativeLayout) v.findViewById(R.id.RL_history);
        RL_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), TntRentHistoryActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout RL_SignOut = (RelativeLayout) v.findViewById(R.id.RL_SignOut);
        RL_SignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //remove token
                SharedPreferences.Editor editor = shared.edit();
                // Sign-out stores an empty string in place of the token. commit writes
                // synchronously before the login screen starts.
                editor.putString("token", "");
                editor.commit();

                Intent intent = new Intent(getActivity(), UserLoginActivity.class);
                startActivity(intent);
                getActivity().finish();

            }
        });

        return v;
    }

    /**
     * Inflates a fresh layout on each call and replaces alert with the new dialog, so the close
     * and success paths act only on the latest one.
     */
    public void showDialogChangePass() {

        final View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_change_pass, null);

        ImageView btn_close = (ImageView) dialoglayout.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);

        final TextView btn_send = (TextView) dialoglayout.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Passes the whole dialog layout so that postChangePwd can read all three fields
                // and toggle the dialog's loading overlay.
                postChangePwd(dialoglayout);
            }
        });

        alert = builder_dialog.create();
        alert.show();

    }

    /**
     * Shows the overlay, sends token, key, the lang read at creation and the three hashed
     * passwords to tenant/change_pwd, and hides the overlay in each branch of the handler. New and
     * confirm are not compared here; both are hashed and sent.
     */
    public void postChangePwd(View dialoglayout) {

        final RelativeLayout RL_loading = (RelativeLayout) dialoglayout.findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        //get input elements
        EditText current_pwd = (EditText) dialoglayout.findViewById(R.id.current_pwd);
        EditText new_pwd = (EditText) dialoglayout.findViewById(R.id.new_pwd);
        EditText confirm_pwd = (EditText) dialoglayout.findViewById(R.id.confirm_pwd);

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        // Each password is hashed on its own, so equal new and confirm inputs give equal hashes
        // for the server to compare.
        params.put("current_pwd", encryptPassword(current_pwd.getText().toString()));
        params.put("new_pwd", encryptPassword(new_pwd.getText().toString()));
        params.put("confirm_pwd", encryptPassword(confirm_pwd.getText().toString()));
        params.put("device", "android");

        paxiApi.clientPost(api_url, "tenant/change_pwd", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Drops the response once the fragment has left its activity, because getActivity
                // would then return null for the toasts below.
                if (!isAdded()) return;

                String message = new String(response);

                try {

                    Log.d(TAG, "onSuccess: " + message);

                    JSONObject messageObj = new JSONObject(message);

                    // The code is compared as text, so either a JSON number 200 or the string
                    // "200" counts as success.
                    if (messageObj.get("code").toString().equalsIgnoreCase("200")) {

                        Toast.makeText(getActivity(), "Password Changed", Toast.LENGTH_SHORT).show();

                        JSONObject messageSub = messageObj.getJSONArray("data").getJSONObject(0);

                        // Only the success branch closes the dialog; on an error reply the typed
                        // fields stay open for another try.
                        alert.dismiss();

                        RL_loading.setVisibility(View.GONE);
                    } else {

                        // Error replies must carry data as an array whose first object has
                        // error_display. Otherwise a JSONException goes to the catch, which shows
                        // the parser's message instead.
                        JSONObject messageSub = messageObj.getJSONArray("data").getJSONObject(0);
                        String error_msg = messageSub.get("error_display").toString();
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_LONG).show();

                        RL_loading.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();

                    Log.d(TAG, "onFailure: " + e.getMessage());
                    RL_loading.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.d(TAG, "onFailure: " + e.getMessage());
                RL_loading.setVisibility(View.GONE);
                // the dialog's own context, as the tab may have been left while the request ran
                Toast.makeText(RL_loading.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Saves the spinner's current label as "th" or "en"; any other label writes nothing. It reads
     * the spinner rather than a parameter, so it must run after the selection has changed.
     */
    public void changeLang() {
        SharedPreferences shared = getContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();

        if (dropdown.getSelectedItem().toString().equalsIgnoreCase("ภาษาไทย")) {
            editor.putString("lang", "th");
            editor.commit();
        } else if (dropdown.getSelectedItem().toString().equalsIgnoreCase("English")) {
            editor.putString("lang", "en");
            editor.commit();
        }

    }

    /**
     * Requires the host activity to be TntMainAcitivity, or the cast throws. Label texts come from
     * a LangAdmin built from the admin_label preference, and each lookup uses lang as the JSON
     * key. If one lookup fails, the remaining labels and the icon stay unchanged and the error is
     * only logged.
     */
    public void setTextByLang(String lang) {

        ((TntMainAcitivity)getActivity()).setTextByLang(lang, true);

        Log.d(TAG, "setTextByLang: " + lang);

        SharedPreferences shared = getContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);

        //initial Localization Text
        langAdmin = new LangAdmin(shared.getString("admin_label", ""));

        try {

            TextView lbl_sign_out = (TextView) v.findViewById(R.id.lbl_sign_out);
            lbl_sign_out.setText(langAdmin.sign_out.getString(lang));

            TextView lbl_my_profile = (TextView) v.findViewById(R.id.lbl_my_profile);
            lbl_my_profile.setText(langAdmin.my_profile.getString(lang));

            TextView lbl_change_pass = (TextView) v.findViewById(R.id.lbl_change_pass);
            lbl_change_pass.setText(langAdmin.change_pwd.getString(lang));

            TextView lbl_lease = (TextView) v.findViewById(R.id.lbl_lease);
            lbl_lease.setText(langAdmin.lease.getString(lang));

            TextView lbl_history = (TextView) v.findViewById(R.id.lbl_history);
            lbl_history.setText(langAdmin.billing_history.getString(lang));

            // The icon changes only for "th" or "en"; any other code leaves it as it was.
            if (lang.equalsIgnoreCase("th")) {
                Log.d(TAG, "setTextByLang: THAI");
                icon_lang.setBackgroundResource(R.drawable.green_th);
            } else if (lang.equalsIgnoreCase("en")) {
                Log.d(TAG, "setTextByLang: EN");
                icon_lang.setBackgroundResource(R.drawable.green_en);
            }

        } catch (JSONException e) {
            Log.d(TAG, "setTextByLang: " + e.getMessage());
        }

    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each byte as two
     * lowercase hex digits, giving 32 characters. Returns "" if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a negative byte into 0–255. For example, byte -1 becomes
                // 255, written "ff", and byte 10 becomes "a", which is padded to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Hashes the reversed password. Builds a 45-character string from three parts: 9 chars at
     * indices 17–25 of that hash, then the 32-char MD5 of the password itself, then 4 chars at
     * indices 8–11 of the first hash. Returns the MD5 of that string, 32 hex chars. The slices
     * rely on md5 returning its full 32 characters.
     */
    private String encryptPassword(String _password){

        String revPassword = md5(new StringBuilder(_password).reverse().toString());

        String encryptPassword = "";

        encryptPassword += revPassword.substring(17, 26);

        encryptPassword += md5(_password);

        encryptPassword += revPassword.substring(8,12);

        return md5(encryptPassword);
    }

}
