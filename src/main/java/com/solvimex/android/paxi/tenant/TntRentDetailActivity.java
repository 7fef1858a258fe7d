/*
 * Shows one rent bill and lets the tenant start paying it. onCreate checks the stored token, sets
 * the localized field labels, takes the bill id from the rent_key extra and calls loadData.
 * loadData posts to tenant/rent/detail and passes the first data element to refreshContent.
 * refreshContent fills the bill fields, colors the status, rebuilds the monthly fee rows and keeps
 * the detail and payment objects in fields. Tapping the paid area opens a dialog whose bank button
 * hands the payment values to TntBankPaymentActivity; when that screen returns, onActivityResult
 * calls loadData again so the shown bill is refetched.
 */
package com.solvimex.android.paxi.tenant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TntRentDetailActivity extends AppCompatActivity {

    private String TAG = TntRentDetailActivity.class.getSimpleName();

    /**
     * rent_key names the bill and is sent with every loadData request; the other strings come from
     * preferences.
     */
    private String token, email, api_url, key, lang,building_option,rent_key;

    private RelativeLayout RL_loading;

    /**
     * The most recently built payment dialog; showDialog replaces it on each call, and the bank
     * button dismisses only this one.
     */
    private Dialog alert;

    private LangAdmin langAdmin;
    private static final String PaxiData = "paxi_data";
    private PaxiApi paxiApi;
    /**
     * Filled by refreshContent from the response's detail and payment objects; payment stays null
     * until the first successful load, which the bank button checks.
     */
    private JSONObject bill_detail,payment;
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnt_rent_detail);
        SharedPreferences shared = getSharedPreferences(PaxiData, MODE_PRIVATE);
        token = shared.getString("token", "not found!");
        email = shared.getString("email","");
        api_url = shared.getString("api_url", "");
        key = shared.getString("key", "");
        lang = shared.getString("lang", "");
        // finish() does not stop onCreate, so it returns after the redirect.
        if(token.equalsIgnoreCase("not found!")){
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Built only after the token check passes; the labels below, in refreshContent and in
        // showDialog all look up their text by lang in it.
        langAdmin = new LangAdmin(shared.getString("admin_label", ""));
        try {
            TextView txt_status = (TextView) findViewById(R.id.txt_status);
            // A missing label for lang throws and skips every later label in this block, but
            // onCreate still goes on to load the bill.
            txt_status.setText(langAdmin.status.getString(lang)+" : ");
            TextView txt_billing_id = (TextView) findViewById(R.id.txt_billing_id);
            txt_billing_id.setText(langAdmin.billing_id.getString(lang)+" : ");
            TextView txt_rent = (TextView) findViewById(R.id.txt_rent);
            txt_rent.setText(langAdmin.rent.getString(lang)+" : ");
            TextView txt_rent_month = (TextView) findViewById(R.id.txt_rent_month);
            txt_rent_month.setText(langAdmin.rent_month.getString(lang)+" : ");
            TextView txt_rent_total = (TextView) findViewById(R.id.txt_rent_total);
            txt_rent_total.setText(langAdmin.rent_total.getString(lang)+" : ");
            TextView txt_wcost = (TextView) findViewById(R.id.txt_wcost);
            txt_wcost.setText(langAdmin.wcost.getString(lang)+" : ");
            TextView txt_ecost = (TextView) findViewById(R.id.txt_ecost);
            txt_ecost.setText(langAdmin.ecost.getString(lang)+" : ");
            TextView txt_payment = (TextView) findViewById(R.id.txt_payment);
            txt_payment.setText(langAdmin.payment.getString(lang));
        } catch (JSONException e) {
            Log.d("LabelAdmin", "getDetail: " + e.getMessage());
        }


        Bundle extras = getIntent().getExtras();
        // The launching intent is expected to carry a rent_key extra, since it names the bill for
        // every request made from this screen.
        rent_key =  extras.getString("rent_key");



        RelativeLayout btn_back = (RelativeLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The request is asynchronous, so the paid listener below is active before payment is
        // filled and the dialog can open with no bill loaded yet.
        loadData();


        LinearLayout LL_paid = (LinearLayout) findViewById(R.id.LL_paid);
        // Each tap builds and shows a new dialog rather than reusing the previous one.
        LL_paid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    private void refreshContent(JSONObject dataObj){
        try {
            Log.d(TAG, "refreshContent: " + dataObj.optString("rent_key"));
            // bill_detail is assigned before payment; if detail is missing, payment keeps its
            // earlier value, which is null or the previous load's.
            bill_detail = dataObj.getJSONObject("detail");
            payment = dataObj.getJSONObject("payment");

            TextView txt_title = (TextView) findViewById(R.id.txt_title);
            // The title puts line2 after the localized rent label: label "Rent" and line2 "May"
            // give "Rent : May".
            txt_title.setText(langAdmin.rent.getString(lang)+" : "+dataObj.getString("line2"));

            TextView rent_key = (TextView) findViewById(R.id.rent_key);
            rent_key.setText(dataObj.getString("rent_key"));
            TextView status_label = (TextView) findViewById(R.id.status_label);
            status_label.setText(dataObj.getString("status_label"));
            TextView line1 = (TextView) findViewById(R.id.line1);
            line1.setText(dataObj.getString("line1"));
            TextView line2 = (TextView) findViewById(R.id.line2);
            line2.setText(dataObj.getString("line2"));

            TextView rent = (TextView) findViewById(R.id.rent);
            rent.setText(bill_detail.getString("rent"));
            TextView ecost = (TextView) findViewById(R.id.ecost);
            ecost.setText(bill_detail.getString("ecost"));
            TextView wcost = (TextView) findViewById(R.id.wcost);
            wcost.setText(bill_detail.getString("wcost"));

            // Status colors are chosen ignoring case: "wait_approve" gives yellow, "pending" gives
            // red, and any other value, including an empty one, gives turquoise.
            if(dataObj.getString("status").equalsIgnoreCase("wait_approve")){
                status_label.setTextColor(getResources().getColor(R.color.mw_font_yellow));
            }else if(dataObj.getString("status").equalsIgnoreCase("pending")){
                status_label.setTextColor(getResources().getColor(R.color.mw_font_red));
            }else{
                status_label.setTextColor(getResources().getColor(R.color.mw_font_turquoise2));
            }
            JSONArray monthlyFees = bill_detail.getJSONArray("monthly_fee");

            LinearLayout monthly_fee = (LinearLayout) findViewById(R.id.monthly_fee);

            // loadData runs again after the payment screen returns, so the old fee rows are
            // removed first; without this they would pile up on each reload.
            if (monthly_fee.getChildCount() > 0){
                monthly_fee.removeAllViews();
            }
            // The font is read from assets once per refresh and shared by every fee row.
            Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/notosansthai_regular.ttf");
            for (int i = 0; i < monthlyFees.length(); i++) {
                TextView textView1 = new TextView(this);
                // Each row reads "item : fee"; a missing key in one entry stops the loop, and the
                // rows already added stay.
                textView1.setText(monthlyFees.getJSONObject(i).getString("item") + " : " + monthlyFees.getJSONObject(i).getString("fee"));
                textView1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textView1.setPadding(0, 0, 0, 25);
                textView1.setTypeface(typeFace);
                monthly_fee.addView(textView1);
            }

        } catch (JSONException e) {
            Log.d(TAG, "Error refreshContent: " + e.getMessage());

        }
    }
    private void showDialog(){

        // The layout is inflated fresh on each call, so its texts and listeners are set anew every
        // time.
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_tnt_rent, null);
        TextView btn_bank = (TextView) dialoglayout.findViewById(R.id.btn_bank);
        TextView btn_credit = (TextView) dialoglayout.findViewById(R.id.btn_credit);
        try {
            btn_bank.setText(langAdmin.pay_with_slip.getString(lang));
            btn_credit.setText(langAdmin.pay_with_credit.getString(lang));
        } catch (JSONException e) {
            Log.d("DialogPayment", "Error DialogPayment: " + e.getMessage());
        }

        btn_bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every payment field, including the s3_* upload values, is passed to the bank
                // payment screen as a string extra. One missing key aborts the whole launch and
                // leaves the dialog open, as does a bill that has not loaded.
                if (payment == null) return;
                try {
                    Intent intent = new Intent(TntRentDetailActivity.this, TntBankPaymentActivity.class);

                    intent.putExtra("billing_key",payment.getString("billing_key"));
                    intent.putExtra("total", payment.getString("total"));
                    intent.putExtra("date",payment.getString("date") );
                    intent.putExtra("time", payment.getString("time"));
                    intent.putExtra("hrs",payment.getString("hrs") );
                    intent.putExtra("min",payment.getString("min") );

                    intent.putExtra("s3_path", payment.getString("s3_path"));
                    intent.putExtra("s3_filename", payment.getString("s3_filename"));
                    intent.putExtra("s3_bucket",payment.getString("s3_bucket"));
                    intent.putExtra("s3_key",payment.getString("s3_key") );
                    intent.putExtra("s3_secret", payment.getString("s3_secret"));
                    intent.putExtra("s3_poolid", payment.getString("s3_poolid"));
                    // Request code 1 is passed, but onActivityResult reloads whatever code comes
                    // back.
                    startActivityForResult(intent , 1);
                    // The dialog is dismissed only after every getString above has succeeded and
                    // the launch has been made.
                    alert.dismiss();
                } catch (JSONException e) {
                    Log.d(TAG, "onClick btn_bank: "+e.getMessage());
                }
            }
        });

        btn_credit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(this);
        builder_dialog.setView(dialoglayout);

        // alert is assigned before the dialog shows, so the bank button's dismiss reaches the
        // dialog it belongs to.
        alert = builder_dialog.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode, resultCode and data are ignored, so returning from the bank screen by any
        // path, paid or not, refetches the bill.
        loadData();
    }

    public void loadData(){
        // The overlay is hidden once the request ends, whether with the bill or with an error.
        RL_loading= (RelativeLayout) findViewById(R.id.RL_loading);
        RL_loading.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lang", lang);
        params.put("rent_key", rent_key);
        params.put("device", "android");
        Log.d(TAG, "refreshContent: rent_key=" + rent_key);
        paxiApi.clientPost(api_url, "tenant/rent/detail", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);
                String error_display = "";
                try {
                    Log.d(TAG, "onSuccess: " + statusCode);
                    JSONObject messageObj = new JSONObject(message);
                    // Comparing the text form accepts both a numeric 200 and a string "200"; a
                    // missing code key throws into the catch.
                    if(messageObj.get("code").toString().equalsIgnoreCase("200")){
                        JSONObject dataObj =  messageObj.getJSONArray("data").getJSONObject(0);
                        refreshContent(dataObj);
                        // refreshContent catches its own JSONException, so this line still runs
                        // when a bill field is missing and the overlay always hides.
                        RL_loading.setVisibility(View.GONE);
                    }else{
                        // Non-200 answers are read as data[0].error_display; if that shape is
                        // absent, the catch below shows the parse message instead.
                        error_display = messageObj.getJSONArray("data").getJSONObject(0).get("error_display").toString();
                        Toast.makeText(getApplicationContext(), error_display, Toast.LENGTH_LONG).show();
                        RL_loading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    RL_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // loopj routes transport errors and non-2xx HTTP answers here; the body is not
                // parsed on this path.
                Log.d(TAG, "onFailure: " + e.getMessage());
                RL_loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
