/*
 * Builds the owner's settings tab: a language spinner, a change-password row and a sign-out row.
 * When the view is created it reads the token, key, language and API URL from the shared
 * preference file named by PaxiData. Picking a language first relabels this tab and the hosting
 * OwnMainActivity through setTextByLang, then stores "th" or "en" through changeLang. The
 * change-password row opens a dialog whose send button calls postChangePwd, which hashes each
 * entered password with encryptPassword (built on md5) before posting. The dialog is kept in the
 * alert field so that the close button and a successful reply can dismiss it.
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

public class OwnFragmentOthers extends Fragment {
    private PaxiApi paxiApi;
    private String TAG = OwnFragmentOthers.class.getSimpleName();
    private static final String PaxiData = "paxi_data";
    private String token;
    private String key;
    private String lang;
    private String api_url;
    private String admin_label;

    /**
     * Holds the dialog most recently created by showDialogChangePass; the close button and the
     * success path of postChangePwd dismiss whichever dialog it refers to.
     */
    private Dialog alert;
    private LangAdmin langAdmin;

    private TextView toolbar_title;
    private TextView lbl_sign_out;

    private ImageView icon_lang;

    private View v;

    private Spinner dropdown;

    /**
     * Debounce timestamp in elapsedRealtime milliseconds, shared by the change-password row and
     * the dialog's send button, so a tap on either is ignored within 1000 ms of an accepted tap on
     * the other.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_others, container, false);

        SharedPreferences shared = getActivity().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        // A missing key falls back to the "not found!" placeholder rather than null, so later
        // string comparisons and request parameters do not see null.
        token = shared.getString("token", "not found!");
        key = shared.getString("key", "not found!");
        lang = shared.getString("lang", "not found!");

        api_url = shared.getString("api_url", "");
        admin_label = shared.getString("admin_label", "not found!");
        lbl_sign_out = (TextView)v.findViewById(R.id.lbl_sign_out);
        toolbar_title = (TextView)v.findViewById(R.id.toolbar_title);

        icon_lang = (ImageView) v.findViewById(R.id.icon_lang);

        //Dropdown lang
        dropdown = (Spinner) v.findViewById(R.id.spinner);
        // Position 0 is the Thai label and position 1 is "English"; the listener and changeLang
        // both compare against these exact labels, so renaming an item means updating those
        // comparisons too.
        String[] items = new String[]{"ภาษาไทย", "English"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spin_text, items);
        adapter.setDropDownViewResource(R.layout.spin_item);
        dropdown.setAdapter(adapter);

        // Only a stored "en" selects English; "th", an empty value or the "not found!" fallback
        // all select position 0.
        if (lang.equalsIgnoreCase("en")){
            dropdown.setSelection(1);
        }else{
            dropdown.setSelection(0);
        }

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The language code is chosen from the item's label, not its position: "English"
                // maps to "en" and any other label maps to "th".
                if (parent.getItemAtPosition(position).toString().equalsIgnoreCase("English")){
                    setTextByLang("en");
                }else{
                    setTextByLang("th");
                }

                // changeLang reads the spinner's current selection itself rather than the position
                // passed here, and persists the matching code for the next read of the
                // preferences.
                changeLang();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        RelativeLayout RL_change_pass = (RelativeLayout)v.findViewById(R.id.RL_change_pass);
        RL_change_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores the tap if the last accepted tap was under 1000 ms ago, so a double tap
                // does not open two dialogs.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){ return; }
                mLastClickTime = SystemClock.elapsedRealtime();


                showDialogChangePass();
            }
        });

        RelativeLayout RL_SignOut = (RelativeLayout)v.findViewById(R.id.RL_SignOut);
        RL_SignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token is overwritten with an empty string rather than removed; commit writes
                // synchronously, so the cleared token is stored before the login screen starts and
                // this activity finishes.
                SharedPreferences.Editor editor = shared.edit();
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
     * Each call inflates a new layout, creates a new dialog and stores it in alert, replacing the
     * previous reference.
     */
    public void showDialogChangePass(){
        // inflate change password dialog layout
        final View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_change_pass, null);

        ImageView btn_close = (ImageView)dialoglayout.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);

        TextView btn_send = (TextView)dialoglayout.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same 1000 ms window as the row that opened the dialog, so taps less
                // than a second apart send only one change request.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){ return; }
                mLastClickTime = SystemClock.elapsedRealtime();

                postChangePwd(dialoglayout);
            }
        });

        alert = builder_dialog.create();
        alert.show();
    }

    public void postChangePwd(View dialoglayout){
        // The overlay is shown before the request and hidden again on each response path below,
        // including parse errors and transport failures.
        final RelativeLayout RL_loading = (RelativeLayout)dialoglayout.findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        final EditText current_pwd = (EditText)dialoglayout.findViewById(R.id.current_pwd);
        final EditText new_pwd = (EditText)dialoglayout.findViewById(R.id.new_pwd);
        final EditText confirm_pwd = (EditText)dialoglayout.findViewById(R.id.confirm_pwd);

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        // Each field is sent only as the output of encryptPassword, never as typed; an empty field
        // still yields a 32-character hash.
        params.put("current_pwd", encryptPassword(current_pwd.getText().toString()));
        params.put("new_pwd", encryptPassword(new_pwd.getText().toString()));
        params.put("confirm_pwd", encryptPassword(confirm_pwd.getText().toString()));
        params.put("device", "android");

        PaxiApi.clientPost(api_url, "owner/change_pwd", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The callback can arrive after the fragment is detached, and returning early
                // avoids calling getActivity or getContext when there is no host.
                if (!isAdded()) return;
                String message = new String(response);
                try {
                    Log.d(TAG, "onSuccess: "+message);
                    JSONObject messageObj = new JSONObject(message);
                    // The code is read with get().toString(), so both a numeric 200 and the string
                    // "200" match below.
                    String code = messageObj.get("code").toString();

                    if (code.equalsIgnoreCase("200")) {
                        Toast.makeText(getActivity(), "Password Changed", Toast.LENGTH_SHORT).show();

                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        alert.dismiss();

                        RL_loading.setVisibility(View.GONE);

                    } else {
                        // On any code other than "200", the message shown is taken from
                        // error_display in the first element of the "data" array.
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        String error_display = dataObj.get("error_display").toString();
                        Toast.makeText(getActivity(), error_display, Toast.LENGTH_LONG).show();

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
                if (!isAdded()) return;
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: "+e.getMessage());
                RL_loading.setVisibility(View.GONE);
            }
        });
    }

    //CHANGE LANG
    public void changeLang(){
        // Maps the selected label back to a code; a label matching neither branch leaves the
        // stored value unchanged.
        SharedPreferences shared = getContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();

        if (dropdown.getSelectedItem().toString().equalsIgnoreCase("ภาษาไทย")) {
            editor.putString("lang", "th");
            editor.commit();
        }else if(dropdown.getSelectedItem().toString().equalsIgnoreCase("English")) {
            editor.putString("lang", "en");
            editor.commit();
        }
    }



    /**
     * Requires the host activity to be OwnMainActivity, otherwise the cast throws. The code passed
     * in selects the entry read from LangAdmin's sign_out and other objects and chooses the flag
     * icon.
     */
    public void setTextByLang(String lang){
        ((OwnMainActivity)getActivity()).setTextByLang(lang, true);

        Log.d(TAG, "setTextByLang: "+lang);

        SharedPreferences shared = getContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        // LangAdmin is rebuilt from the stored admin_label on every call rather than reusing the
        // field, so it reflects the current preference contents.
        langAdmin = new LangAdmin(shared.getString("admin_label", ""));

        try {
            lbl_sign_out.setText(langAdmin.sign_out.getString(lang));
            toolbar_title.setText(langAdmin.other.getString(lang));

            if (lang.equalsIgnoreCase("th")){
                Log.d(TAG, "setTextByLang: "+"THAI");
                icon_lang.setBackgroundResource(R.drawable.green_th);
            }else if (lang.equalsIgnoreCase("en")){
                Log.d(TAG, "setTextByLang: "+"EN");
                icon_lang.setBackgroundResource(R.drawable.green_en);
            }

        } catch (JSONException e) {
            // A missing entry for the code is only logged; labels and the icon that were not yet
            // set keep their previous values.
            Log.d(TAG, "setTextByLang: "+e.getMessage());
        }
    }


    /**
     * Returns the 32-character lowercase hex MD5 of s, taking the bytes in the platform default
     * charset, or an empty string if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        String hex = "";

        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending: byte -1 gives "ff"
                // instead of "ffffffff", and byte 10 gives "a", which the loop below pads to "0a".
                hex = Integer.toHexString(0xFF & aMessageDigest);

                while (hex.length() < 2)
                    hex = "0" + hex;

                hexString.append(hex);
            }

            hex = hexString.toString();

            return hex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Mixes two MD5 digests. For a password p it takes md5 of p reversed, keeps characters 17 to
     * 25 (9 chars), appends md5(p) (32 chars), then appends characters 8 to 11 of the reversed
     * digest (4 chars), and returns md5 of that 45-character string. The substring offsets rely on
     * md5 returning the full 32 hex characters, and equal inputs always give equal results.
     */
    private String encryptPassword(String _password){
        String encryptPassword = "";

        String revPassword = md5((new StringBuilder(_password)).reverse().toString());
        encryptPassword += revPassword.substring(17, 26);
        encryptPassword += md5(_password);
        encryptPassword += revPassword.substring(8, 12);

        encryptPassword = md5(encryptPassword);
        return encryptPassword;

    }
}
