/*
 * Handles the sign-in screen for tenants and owners, with on-screen text taken from the label JSON
 * that the splash screen saved in the "paxi_data" preferences. Spinner choices set the role and
 * the language; changing the language relabels the widgets and saves the chosen code under "lang".
 * Login hashes the password, posts it to the role's authen endpoint and saves token, key, email,
 * api_url, role and lease_id. For a tenant or owner, it then loads client labels from the returned
 * api_url and opens the passcode setup screen. A single timestamp debounces the forgot-password
 * link, the language spinner, the login button and the dialog's send button.
 */
package com.solvimex.android.paxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.owner.OwnMainActivity;
import com.solvimex.android.paxi.tenant.TntMainAcitivity;

import cz.msebera.android.httpclient.Header;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends AppCompatActivity {
    private String TAG = UserLoginActivity.class.getSimpleName();
    private static final String PaxiData = "paxi_data";
    private PaxiApi paxiApi;
    private EditText email,password;
    /**
     * _role starts as the stored role and is overwritten by actionLogin; setTextByLang uses it to
     * reselect the role spinner entry.
     */
    private String _role, _email, url_api;
    private RelativeLayout RL_loading;
    private LangAdmin langAdmin;
    private String _tenant, _owner, lang;
    private Spinner dropdown, dropdown_lang;
    private TextView lbl_forget_ass;
    private TextView toolbar_title;
    private AlertDialog alert;
    /**
     * One timestamp is shared by every debounced control, so a tap on any of them blocks the
     * others for 1000 ms as well.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Fallback version text, shown only if the package lookup below fails.
        String versionName = "1.0.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView version_name = (TextView)findViewById(R.id.version_name);
        version_name.setText(versionName);
        
        SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        _role = (shared.getString("role", ""));
        _email = (shared.getString("email", ""));
        // LangAdmin is built from the label response saved by the splash screen; each label object
        // is keyed by language code ("en" or "th").
        langAdmin = new LangAdmin(shared.getString("admin_label", ""));

        email = (EditText)findViewById(R.id.email);

        email.setText(_email);

        password = (EditText)findViewById(R.id.password);

        lbl_forget_ass = (TextView)findViewById(R.id.lbl_forget_ass);
        lbl_forget_ass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                getDialogForget();
            }
        });

        dropdown_lang = (Spinner)findViewById(R.id.spinner_lang);
        dropdown = (Spinner)findViewById(R.id.spinner);
        // Only "en" selects English; any other stored value is treated as Thai.
        lang = shared.getString("lang", "en");

        if(lang.equalsIgnoreCase("en")){
            setTextByLang("en");
        } else {
            setTextByLang("th");
        }

        try {
            Log.d(TAG, "langAdmin.tenant.getString(lang): "+langAdmin.tenant.getString(lang));
            // Entry order is fixed: index 0 is tenant and index 1 is owner, which the setSelection
            // calls here and in setTextByLang rely on.
            String[] items = new String[]{langAdmin.tenant.getString(lang), langAdmin.owner.getString(lang)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spin_text, items);
            adapter.setDropDownViewResource(R.layout.spin_item);
            dropdown.setAdapter(adapter);

            if(_role.equalsIgnoreCase("owner")){
                dropdown.setSelection(1);
            } else {
                dropdown.setSelection(0);
            }

            // Index 0 is English and index 1 is Thai, matching the selection index set just below.
            String[] items_lang = new String[]{langAdmin.lang.getString("en"), langAdmin.lang.getString("th")};
            ArrayAdapter<String> adapter_lang = new ArrayAdapter<String>(this, R.layout.spin_text, items_lang);
            adapter_lang.setDropDownViewResource(R.layout.spin_item);
            dropdown_lang.setAdapter(adapter_lang);
            dropdown_lang.setSelection(lang.equalsIgnoreCase("en") ? 0 : 1);
        } catch (JSONException e) {
            Log.d(TAG, "onCreate1: "+e.getMessage());
        }

        dropdown_lang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // The choice is matched against the literal "English"; any other entry is treated
                // as Thai.
                if(parent.getItemAtPosition(position).toString().equalsIgnoreCase("English")){
                    setTextByLang("en");
                } else {
                    setTextByLang("th");
                }

                // setTextByLang receives the new code directly, and changeLang then updates the
                // lang field. actionLogin reads that field to find the owner label, so it must
                // match the spinner's current labels.
                changeLang();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        TextView btn_login = (TextView)findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                actionLogin();
            }
        });
    }

    public void actionLogin(){
        RL_loading = (RelativeLayout)findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);
        String pwd = "";
        try {
            Log.d(TAG, "actionLogin: "+langAdmin.owner.getString(lang)+"/"+dropdown.getSelectedItem().toString());

            // The role comes from comparing the selected text with the owner label in the current
            // language; any other selection counts as tenant.
            if(dropdown.getSelectedItem().toString().equalsIgnoreCase(langAdmin.owner.getString(lang))){
                _role = "owner";
                url_api = "owner/authen";
                pwd = password.getText().toString();
            } else {
                _role = "tenant";
                url_api = "tenant/authen";
                pwd = password.getText().toString();
            }

        } catch (JSONException e) {
            Log.d(TAG, "actionLogin: "+e.getMessage());
        }

        RequestParams params = new RequestParams();
        params.put("passcode","YOUR_PASSCODE");
        params.put("email",email.getText().toString());
        // Only the derived hash from encryptPassword is sent, never the typed password.
        params.put("password",encryptPassword(pwd));
        params.put("device","android");
        params.put("version",5);
        // String concatenation turns a null Firebase token into the text "null" instead of passing
        // null.
        params.put("device_token",""+ FirebaseInstanceId.getInstance().getToken());

        paxiApi.post(url_api, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String message = new String(responseBody);
                String messageFail, error_display;
                try {
                    Log.d(TAG, "onSuccess: "+message);
                    JSONObject messageObj = new JSONObject(message);
                    String code =  messageObj.get("code").toString();
                    if(code.equalsIgnoreCase("200")){
                        // Only the first data element and the first room's lease_id are used; an
                        // empty array throws a JSONException, which the catch below handles.
                        JSONObject dataObj = messageObj.getJSONArray("data").getJSONObject(0);
                        String token = dataObj.get("token").toString();
                        String key = dataObj.get("key").toString();
                        String role = dataObj.get("type").toString();
                        String email = dataObj.get("email").toString();
                        String api_url = dataObj.get("api_url").toString();

                        JSONArray rooms = dataObj.getJSONArray("rooms");
                        String lease_id = rooms.getJSONObject(0).get("lease_id").toString();

                        SharedPreferences shared = getApplicationContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared.edit();
                        editor.putString("token", token);
                        editor.putString("key", key);
                        editor.putString("email", email);
                        editor.putString("api_url", api_url);
                        editor.putString("role", role);
                        editor.putString("lease_id", lease_id);
                        editor.commit();
                        // For tenant or owner the loading overlay stays visible while
                        // getClientLabel runs; any other role is shown in a toast and the login
                        // screen restarts.
                        if(role.equalsIgnoreCase("tenant") || role.equalsIgnoreCase("owner")){
                            getClientLabel(api_url);
                        }  else {
                            Log.d(TAG, "onSuccess: Role is not owner or tenant");
                            RL_loading.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), role, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(UserLoginActivity.this, UserLoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else if (code.equalsIgnoreCase("204")){
                        RL_loading.setVisibility(View.GONE);
                        messageFail = messageObj.get("message").toString();
                        Toast.makeText(getApplicationContext(), messageFail, Toast.LENGTH_LONG).show();

                    } else {
                        RL_loading.setVisibility(View.GONE);
                        JSONObject dataObj = messageObj.getJSONArray("message").getJSONObject(0);
                        error_display = dataObj.get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    RL_loading.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: "+e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The response body is preferred when present; String.valueOf turns a null
                // exception message into "null" rather than failing.
                String message = responseBody != null ? new String(responseBody) : String.valueOf(error.getMessage());
                RL_loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: "+message);
            }
        });
    }

    /**
     * Returns the MD5 digest as 64 lowercase hex characters... Returns the MD5 digest as 32
     * lowercase hex characters, two per byte. The bytes come from getBytes() in the platform
     * default charset. If MD5 is unavailable the exception is only printed and an empty string is
     * returned.
     */
    public static final String md5(final String toEncrypt) {
        String result = "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF removes sign extension, so byte -1 becomes 255 and then "ff".
                // Padding restores the leading zero, so 0x0A gives "a", which becomes "0a".
                String s = Integer.toHexString(aByte & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            result = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a 45-character string and hashes it again. The parts are characters 17 to 25 (nine
     * chars) of the MD5 of the reversed password, then the 32-char MD5 of the password, then
     * characters 8 to 11 (four chars) of the reversed-password hash. For input "abc", reversed
     * "cba" is hashed and sliced around md5("abc"); the result is always 32 hex chars.
     */
    private String encryptPassword(String _password){
        String revPassword;
        String encryptPassword = "";
        revPassword = md5(new StringBuilder(_password).reverse().toString());
        encryptPassword += revPassword.substring(17, 26);
        encryptPassword += md5(_password);
        encryptPassword += revPassword.substring(8, 12);

        return md5(encryptPassword);
    }

    private void getClientLabel(String api_url){
        Log.d(TAG, "getClientLabel-api_url: "+api_url);
        RequestParams params = new RequestParams();
        params.put("passcode","YOUR_PASSCODE");
        params.put("email",email.getText().toString());
        params.put("device","android");
        params.put("version","1.0.0");
        // The host comes from the api_url returned at login rather than from a fixed address, so
        // each client's labels load from its own server.
        paxiApi.clientGet(api_url,"label", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String message = new String(responseBody);
                try {
                    Log.d(TAG, "onSuccess: "+message);
                    JSONObject messageObj = new JSONObject(message);
                    String code =  messageObj.get("code").toString();
                    // On 200 the raw label response is saved as client_label before
                    // ClientSetPasscodeActivity opens and this screen finishes.
                    if(code.equalsIgnoreCase("200")){

                        SharedPreferences c_shared = getApplicationContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
                        SharedPreferences.Editor c_editor = c_shared.edit();
                        c_editor.putString("client_label", message);
                        c_editor.commit();

                        Intent intent = new Intent(UserLoginActivity.this, ClientSetPasscodeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    RL_loading.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: "+e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String message = responseBody != null ? new String(responseBody) : String.valueOf(error.getMessage());
                RL_loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: "+message);
            }
        });
    }

    /**
     * Each call inflates and shows a new dialog and stores it in alert, so the back button
     * dismisses the latest one.
     */
    public void getDialogForget(){
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_forgot_pwd, null);
        toolbar_title = (TextView)dialoglayout.findViewById(R.id.toolbar_title);

        EditText text = (EditText)dialoglayout.findViewById(R.id.email);
        TextView content1 = (TextView)dialoglayout.findViewById(R.id.content1);
        TextView btn_send = (TextView)dialoglayout.findViewById(R.id.btn_send);

        try {
            // Uses the lang field; if a label is missing, the JSONException is logged and the
            // layout's default text stays.
            toolbar_title.setText(langAdmin.forgot_pwd.getString(lang));
            content1.setText(langAdmin.email_reset_pwd.getString(lang));
            btn_send.setText(langAdmin.send.getString(lang));
        } catch (JSONException e) {
            Log.d(TAG, "getDialogForget: "+e.getMessage());
        }
        ImageView btn_back = (ImageView)dialoglayout.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
            }
        });
        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(this);
        builder_dialog.setView(dialoglayout);
        alert = builder_dialog.create();
        alert.show();
    }

    /**
     * Applies the labels for the given code without changing the lang field. The role adapter is
     * rebuilt so the tenant and owner names switch language, and the entry matching _role is
     * reselected.
     */
    public void setTextByLang(String lang){
        Log.d(TAG, "setTextByLang: "+lang);
        try {
            password.setHint(langAdmin.password.getString(lang));
            TextView btn_login = (TextView)findViewById(R.id.btn_login);
            btn_login.setText(langAdmin.sign_in.getString(lang));
            lbl_forget_ass.setText(langAdmin.forgot_pwd.getString(lang));
            _tenant = langAdmin.tenant.getString(lang);
            _owner = langAdmin.owner.getString(lang);

            String[] items = new String[]{langAdmin.tenant.getString(lang), langAdmin.owner.getString(lang)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spin_text, items);
            adapter.setDropDownViewResource(R.layout.spin_item);
            dropdown.setAdapter(adapter);

            if(_role.equalsIgnoreCase("owner")){
                dropdown.setSelection(1);
            } else {
                dropdown.setSelection(0);
            }

        } catch (JSONException e) {
            Log.d(TAG, "setTextByLang: "+e.getMessage());
        }
    }

    /**
     * Maps the selected language label back to its code by comparing it with the "th" and "en"
     * entries in langAdmin.lang. If neither matches, nothing is saved and lang is unchanged.
     * commit() writes synchronously, so the next screen reads the new value.
     */
    public void changeLang(){
        SharedPreferences shared = getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        try {
            Log.d(TAG, "changeLang: "+dropdown.getSelectedItem().toString());
            if(dropdown_lang.getSelectedItem().toString().equalsIgnoreCase(langAdmin.lang.getString("th"))){
                editor.putString("lang", "th");
                editor.commit();
                lang = "th";
            } else if (dropdown_lang.getSelectedItem().toString().equalsIgnoreCase(langAdmin.lang.getString("en"))) {
                editor.putString("lang", "en");
                editor.commit();
                lang = "en";
            }
            Log.d(TAG, "changeLang: "+lang);
        } catch (JSONException e) {
            Log.d(TAG, "changeLang: "+e.getMessage());
        }
    }
}
