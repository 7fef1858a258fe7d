/*
 * Renders the tenant home tab from a JSON object passed to newInstance, which stores it as a
 * string argument so it can be rebuilt with the fragment. In onCreateView, refreshContent parses
 * that string again, keeps the rent object, the three "detail" arrays and the invoice PDF URL in
 * fields, and fills the summary texts. Click handlers on the panels open dialogs built from those
 * fields, or start TntHomeInvoicePDFActivity with url_pdf. The dialogs depend on refreshContent
 * having filled the fields first. All three dialogs share the single alert field, which their back
 * buttons dismiss.
 */
package com.solvimex.android.paxi.tenant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvimex.android.paxi.Adapter.MeterHomeTenantAdapter;
import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.Model.MeterHomeTenant;
import com.solvimex.android.paxi.PaxiApi;
import com.solvimex.android.paxi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TntFragmentHome extends Fragment {

    private String TAG = TntFragmentHome.class.getSimpleName();
    /**
     * Set in onCreateView before refreshContent runs, because refreshContent looks up its
     * TextViews through this root view.
     */
    View v;

    private long mLastClickTime = 0;

    //Shard References Preference
    private static final String PaxiData = "paxi_data";
    private String token;
    private String lang;

    private JSONObject messageObj;
    /**
     * detail comes from rent, Wdetail from wmeter and Edetail from emeter. All three are assigned
     * in refreshContent and read later when a dialog opens.
     */
    private JSONArray detail,Wdetail,Edetail;
    private PaxiApi PaxiApi;
    /**
     * Holds the most recently created dialog. Each show method overwrites it, and a back button
     * dismisses whatever dialog this refers to at click time.
     */
    private Dialog alert;

    private JSONObject rentObj;

    /**
     * Stays "" if refreshContent fails before the invoice URL is read, and in that case the
     * invoice click passes an empty URL.
     */
    private String url_pdf = "";

    private LangAdmin langAdmin;

    /**
     * messageObj must be non-null because toString is called on it. It is stored as a string
     * because a Bundle cannot hold a JSONObject.
     */
    public static TntFragmentHome newInstance(JSONObject messageObj) {
        TntFragmentHome myFragment = new TntFragmentHome();
        Log.d("messageObj-OwnHome :", messageObj+"");

        Bundle args = new Bundle();
        args.putString("messageObj",messageObj.toString());

        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_tnt_home, container, false);

        RelativeLayout emeter;
        emeter = (RelativeLayout) v.findViewById(R.id.RL_emeter);
        emeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogEMeter();
            }
        });

        RelativeLayout wmeter;
        wmeter = (RelativeLayout) v.findViewById(R.id.RL_wmeter);
        wmeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogWMeter();
            }
        });

        RelativeLayout RL_invoice;
        RL_invoice = (RelativeLayout) v.findViewById(R.id.RL_invoice);
        RL_invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // url_pdf is read at click time, so the value comes from the refreshContent run
                // that finished before the click.
                Intent intent = new Intent(getActivity(),TntHomeInvoicePDFActivity.class);
                intent.putExtra("url_pdf",url_pdf);
                startActivity(intent);
            }
        });

        LinearLayout LL_rent;
        LL_rent = (LinearLayout)v.findViewById(R.id.LL_rent);
        LL_rent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogRent();
            }
        });

        // Runs after the listeners are attached and before the view is returned, so the fields are
        // filled before any click can reach a dialog.
        refreshContent();
        return v;
    }

    /**
     * Parses and assigns in a fixed order, and any missing key stops the rest. For example, if
     * "wmeter" is absent, the exception is thrown before detail, Wdetail, Edetail and url_pdf are
     * assigned, and no TextView gets text.
     */
    private void refreshContent() {
        try {
            SharedPreferences shared = getContext().getSharedPreferences(PaxiData, Context.MODE_PRIVATE);
            // LangAdmin is built from the "admin_label" preference string. Its rent labels are
            // later looked up by the lang value read below.
            langAdmin = new LangAdmin(shared.getString("admin_label", ""));

            // If no language is stored, the key "not found!" is used for the lookup. When
            // langAdmin.rent lacks that key, the rent dialog's try block fails at its first line
            // and shows only the inflated layout.
            lang = (shared.getString("lang", "not found!"));

            messageObj = new JSONObject(getArguments().getString("messageObj"));
            String title = messageObj.getString("title");
            String client_name = messageObj.getString("client_name");
            rentObj = messageObj.getJSONObject("rent");
            JSONObject invoice = messageObj.getJSONObject("invoice");
            JSONObject emeter = messageObj.getJSONObject("emeter");
            JSONObject wmeter = messageObj.getJSONObject("wmeter");
            detail = rentObj.getJSONArray("detail");
            Wdetail = wmeter.getJSONArray("detail");
            Edetail = emeter.getJSONArray("detail");
            url_pdf = invoice.getString("url_pdf");

            TextView tenent_name = (TextView) v.findViewById(R.id.tenent_name);
            tenent_name.setText(title);

            TextView clientname = (TextView) v.findViewById(R.id.clientname);
            clientname.setText(client_name);

            TextView line1 = (TextView) v.findViewById(R.id.line1);
            line1.setText(rentObj.getString("line1"));

            TextView line2 = (TextView) v.findViewById(R.id.line2);
            line2.setText(rentObj.getString("line2"));

            TextView line3 = (TextView) v.findViewById(R.id.line3);
            line3.setText(rentObj.getString("line3"));

            Log.e(TAG, invoice.getString("line1"));
            TextView invoice_month = (TextView) v.findViewById(R.id.invoice_month);
            invoice_month.setText(invoice.getString("line1"));

            TextView invoice_year = (TextView) v.findViewById(R.id.invoice_year);
            invoice_year.setText(invoice.getString("line2"));

            TextView _emeter = (TextView) v.findViewById(R.id.emeter);
            _emeter.setText(emeter.getString("line1"));


            TextView _wmeter = (TextView) v.findViewById(R.id.wmeter);
            _wmeter.setText(wmeter.getString("line1"));

        } catch (JSONException e) {
            Log.d(TAG, "refreshContent: "+e.getMessage());
        }
    }


    /**
     * Builds the rent breakdown in code: a centred bold total taken from rent line2, then one
     * "label : cost" row for each rent detail entry. Rows are added to a freshly inflated layout,
     * so reopening the dialog never doubles them.
     */
    private void showDialogRent() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_tnt_home_rent, null);

        ImageView btn_back = (ImageView)dialoglayout.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        LinearLayout LL_rent = (LinearLayout)dialoglayout.findViewById(R.id.LL_rent);
        // setPadding takes raw pixels, so the visible spacing varies with screen density.
        LL_rent.setPadding(20, 20, 20, 20);

        try {
            TextView title_floor = (TextView) dialoglayout.findViewById(R.id.title_floor);
            title_floor.setText(langAdmin.rent.getString(lang) + " : " + rentObj.getString("line1"));

            LinearLayout.LayoutParams paramsMW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams paramsWW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The asset font is loaded again on every open. It is applied to the total and the row
            // labels, while cost values keep the default typeface.
            Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/notosansthai_regular.ttf");

            LinearLayout LinTotal = new LinearLayout(getActivity());
            LinTotal.setLayoutParams(paramsMW);
            LinTotal.setGravity(Gravity.CENTER);
            LinTotal.setPadding(60, 30, 60, 45);

            TextView total = new TextView(getActivity());
            total.setLayoutParams(paramsWW);
            total.setText(rentObj.getString("line2"));
            total.setTextColor(getResources().getColor(R.color.mw_font_turquoise));
            total.setTypeface(typeFace);
            // Bold is applied on top of the asset font set just before.
            total.setTypeface(total.getTypeface(), Typeface.BOLD);
            // The single-argument setTextSize interprets 20 as scaled pixels.
            total.setTextSize(20);
            LinTotal.addView(total);
            LL_rent.addView(LinTotal);

            // A detail entry missing "label" or "cost" ends the loop. Rows added before that entry
            // stay in the dialog.
            for (int i = 0; i < detail.length(); i++) {
                LinearLayout LL1 = new LinearLayout(getActivity());
                LL1.setLayoutParams(paramsMW);
                LL1.setOrientation(LinearLayout.HORIZONTAL);
                LL1.setPadding(60, 15, 60, 15);

                TextView textView1 = new TextView(getActivity());
                textView1.setLayoutParams(paramsWW);
                textView1.setText(detail.getJSONObject(i).getString("label") + " : ");
                textView1.setTypeface(typeFace);
                LL1.addView(textView1);

                TextView textView2 = new TextView(getActivity());
                textView2.setLayoutParams(paramsWW);
                textView2.setText(detail.getJSONObject(i).getString("cost"));
                textView2.setTypeface(textView2.getTypeface(), Typeface.BOLD);

                LL1.addView(textView2);

                LL_rent.addView(LL1);
            }
        }catch (JSONException e){
            Log.d(TAG, "getDetail: "+e.getMessage());
        }


        // The dialog is shown even after a JSONException, with whatever rows were built by then.
        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);

        alert = builder_dialog.create();
        alert.show();
    }

    /**
     * Turns each emeter detail entry's date, time and meter strings into a MeterHomeTenant for the
     * list adapter. A malformed entry ends the loop, and the entries before it are still listed.
     */
    private void showDialogEMeter() {

        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_meter_home_tnt, null);

        ArrayList<MeterHomeTenant> list_MeterStatus = new ArrayList<MeterHomeTenant>();
        try{
            for(int i = 0; i<Edetail.length();i++){
                list_MeterStatus.add(new MeterHomeTenant(Edetail.getJSONObject(i).getString("date"),
                                                        Edetail.getJSONObject(i).getString("time"),
                                                        Edetail.getJSONObject(i).getString("meter")));
            }
        } catch (JSONException e) {
            Log.d(TAG, "getDetail: "+e.getMessage());
        }

        MeterHomeTenantAdapter adapter = new MeterHomeTenantAdapter(getActivity(),list_MeterStatus);
        TextView title_floor = (TextView) dialoglayout.findViewById(R.id.title_floor);
        // The title is a fixed literal rather than a LangAdmin label, so it does not follow the
        // stored lang setting.
        title_floor.setText("มิเตอร์ไฟ");
        ListView listView = (ListView)dialoglayout.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        ImageView btn_back = (ImageView)dialoglayout.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);

        alert = builder_dialog.create();
        alert.show();
    }

    /**
     * Same flow as showDialogEMeter and the same layout, but it reads Wdetail and sets a different
     * fixed title.
     */
    private void showDialogWMeter() {

        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_meter_home_tnt, null);

        ArrayList<MeterHomeTenant> list_MeterStatus = new ArrayList<MeterHomeTenant>();
        try{
            for(int i = 0; i<Wdetail.length();i++){
                list_MeterStatus.add(new MeterHomeTenant(Wdetail.getJSONObject(i).getString("date"),
                                                        Wdetail.getJSONObject(i).getString("time"),
                                                        Wdetail.getJSONObject(i).getString("meter")));
            }
        } catch (JSONException e) {
            Log.d(TAG, "getDetail: "+e.getMessage());
        }

        MeterHomeTenantAdapter adapter = new MeterHomeTenantAdapter(getActivity(),list_MeterStatus);
        TextView title_floor = (TextView) dialoglayout.findViewById(R.id.title_floor);
        title_floor.setText("มิเตอร์น้ำ");
        ListView listView = (ListView)dialoglayout.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        ImageView btn_back = (ImageView)dialoglayout.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder_dialog = new AlertDialog.Builder(getActivity());
        builder_dialog.setView(dialoglayout);

        alert = builder_dialog.create();
        alert.show();
    }

}
