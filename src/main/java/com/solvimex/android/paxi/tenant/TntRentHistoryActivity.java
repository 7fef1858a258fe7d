/*
 * Lists the tenant's past rent bills and shows the charges of one on tap. onCreate checks the
 * stored token, shows a loading overlay and posts the lease to tenant/rent/history. On a "200"
 * code the whole data array goes to refreshContent; otherwise the error text, the parse error or
 * the transport failure is shown as a toast. refreshContent turns each element into a RentHistory,
 * binds them to a ListView through RentHistoryAdapter and wires item taps to showDialogRent.
 * showDialogRent builds one bordered row per charge in that item's detail array.
 */
package com.solvimex.android.paxi.tenant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solvimex.android.paxi.Adapter.RentHistoryAdapter;
import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.Model.RentHistory;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TntRentHistoryActivity extends AppCompatActivity {
    private String TAG = TntRentHistoryActivity.class.getSimpleName();
    private PaxiApi paxiApi;
    /**
     * Session values copied from preferences in onCreate; lease_id, token, key and lang are sent
     * with the history request.
     */
    private String lease_id, token, email, api_url, key, lang,building_option;

    private RelativeLayout RL_loading;

    /**
     * The dialog last shown by showDialogRent; its back button dismisses through this field.
     */
    private Dialog alert;

    private static final String PaxiData = "paxi_data";

    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnt_rent_history);

        SharedPreferences shared = getSharedPreferences(PaxiData, MODE_PRIVATE);
        token =shared.getString("token", "not found!");
        email = shared.getString("email","");
        api_url = shared.getString("api_url", "");
        key = shared.getString("key", "");
        lease_id = shared.getString("lease_id", "");
        lang = shared.getString("lang", "");
        // Execution would continue after finish(), so it returns before the request below.
        if(token.equalsIgnoreCase("not found!")){
            Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, ClientLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        RelativeLayout btn_back = (RelativeLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RL_loading= (RelativeLayout) findViewById(R.id.RL_loading);
        // refreshContent hides this overlay, and so does each error path of the request.
        RL_loading.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("key", key);
        params.put("lease_id", lease_id);
        params.put("lang", lang);
        params.put("device", "android");
        Log.d(TAG, "showHome: lease_id=" + lease_id);
        // The call is asynchronous, so the list is filled only later from the callbacks below.
        paxiApi.clientPost(api_url, "tenant/rent/history", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = new String(response);
                String error_display = "";
                try {
                    Log.d(TAG, "onSuccess: " + message);
                    JSONObject messageObj = new JSONObject(message);
                    // The text form matches both a numeric 200 and a string "200"; a missing code
                    // key throws into the catch.
                    if(messageObj.get("code").toString().equalsIgnoreCase("200")){
                        JSONArray dataObj =  messageObj.getJSONArray("data");
                        // Every element is passed, not only the first; an empty array gives an
                        // empty list.
                        refreshContent(dataObj);
                    }else{
                        // Error answers are read as data[0].error_display, and a different shape
                        // falls to the catch below.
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
                Log.d(TAG, "onFailure: " + e.getMessage());
                RL_loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void refreshContent(JSONArray messageArr) {
        // Hidden before parsing, so the overlay goes away even when an element is malformed.
        RL_loading.setVisibility(View.GONE);
        try {
            Log.d(TAG, "refreshContent: " + messageArr);
            ArrayList<RentHistory> list_history = new ArrayList<>();
            for (int i =0; i < messageArr.length();i++){
                // Each element needs no, month, year, label, cost and a detail array; one missing
                // key aborts the loop, the adapter is then never set and the list shows no rows.
                list_history.add(new RentHistory(messageArr.getJSONObject(i).getString("no"),
                        messageArr.getJSONObject(i).getString("month"),
                        messageArr.getJSONObject(i).getString("year"),
                        messageArr.getJSONObject(i).getString("label"),
                        messageArr.getJSONObject(i).getString("cost"),
                        messageArr.getJSONObject(i).getJSONArray("detail")));

            }

            // Declared final so the click listener can reach it; ListView positions map directly
            // to adapter items.
            final RentHistoryAdapter adapter = new RentHistoryAdapter(this, list_history);
            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "onItemComplainClick: "+adapter.getItem(position).no);
                    // The chosen item's detail array is handed to the dialog as it came from the
                    // response.
                    showDialogRent(adapter.getItem(position).detail);
                }
            });
        } catch (JSONException e) {
            Log.d(TAG, "Error refreshContent: " + e.getMessage());

        }
    }


    private void showDialogRent(JSONArray detail){

        // Inflated anew on each tap, so LL_rent starts empty and rows from an earlier dialog do
        // not carry over.
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_rent_history, null);
        LinearLayout LL_rent = (LinearLayout) dialoglayout.findViewById(R.id.LL_rent);


        ImageView btn_back = (ImageView)  dialoglayout.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alert is assigned before show(), so by the time this can be tapped it points at
                // this dialog.
                alert.dismiss();
            }
        });

        try {
            for (int i =0; i < detail.length();i++){
                TextView textView1 = new TextView(this);

                LinearLayout LL1 = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LL1.setLayoutParams(params);
                LL1.setOrientation(LinearLayout.HORIZONTAL);
                LL1.setBackgroundResource(R.drawable.boarder_grey);
                // Margins are set after setLayoutParams, but LL1 holds this same object and reads
                // it only at layout, so the 10 px side and 5 px top and bottom margins still
                // apply.
                params.setMargins(10, 5, 10, 5);

                // params1 is shared by both text views of the row; both use wrap_content in each
                // direction.
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textView1.setLayoutParams(params1);
                textView1.setText(detail.getJSONObject(i).getString("label"));
                textView1.setPadding(8,4,8,4);

                LL1.addView(textView1);

                TextView textView2 = new TextView(this);
                textView2.setLayoutParams(params1);
                // The cost is followed by a fixed text suffix after a space.
                textView2.setText(detail.getJSONObject(i).getString("cost") + " บาท");

                LL1.addView(textView2);

                LL_rent.addView(LL1);
            }
        } catch (JSONException e) {
            // A missing key stops adding rows, but the dialog is still shown with the rows built
            // so far.
            Log.d(TAG, "getDetail: " + e.getMessage());
        }

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(this);
        builder_dialog.setView(dialoglayout);

        alert = builder_dialog.create();
        alert.show();
    }

}
