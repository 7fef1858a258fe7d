/*
 * Checks the tenant's home tab against the backend's home answer and the seed, then opens each of
 * its rows. These are the rent dialog with its total and cost lines, the electricity meter dialog
 * with its readings, and the invoice row. The invoice row starts the invoice screen, whose web
 * view loads the invoice URL. The bill shown is expected to still be pending.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TntFragmentHomeTest extends TntTestBase {

    @Test
    public void homeShowsTheLeaseAndOpensRentMeterAndInvoice() throws Exception {
        TntMainAcitivity main = startMain();
        JSONObject home = answer("home", "").getJSONArray("data").getJSONObject(0);
        JSONObject rent = home.getJSONObject("rent");
        View v = shown(main).getView();
        assertEquals(home.getString("title"), text(v, R.id.tenent_name));
        assertEquals(seedUser("tenant").getString("fullname"), text(v, R.id.clientname));
        assertEquals(rent.getString("line1"), text(v, R.id.line1));
        assertEquals(rent.getString("line2"), text(v, R.id.line2));
        // line3 must be the seed's English name of the pending bill status.
        assertEquals(seed().getJSONObject("statuses").getJSONObject("bill").getJSONObject("pending").getString("en"), text(v, R.id.line3));
        assertEquals(home.getJSONObject("invoice").getString("line1"), text(v, R.id.invoice_month));
        assertEquals(home.getJSONObject("invoice").getString("line2"), text(v, R.id.invoice_year));
        assertEquals(home.getJSONObject("emeter").getString("line1"), text(v, R.id.emeter));
        assertEquals(home.getJSONObject("wmeter").getString("line1"), text(v, R.id.wmeter));

        // the rent dialog: the total, then "label : cost" for rent, electricity, water and each fee
        click(v.findViewById(R.id.LL_rent));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title joins the rent label and the rent's line1 with " : ".
        assertEquals(labels().getJSONObject("rent").getString("en") + " : " + rent.getString("line1"), text(dialog.getWindow().getDecorView(), R.id.title_floor));
        LinearLayout rows = dialog.findViewById(R.id.LL_rent);
        JSONArray items = rent.getJSONArray("detail");
        assertEquals(3 + seedLease().getJSONArray("fees").length(), items.length());
        // The dialog has one row more than the items: row 0 holds line2, and item i sits in row i
        // + 1.
        assertEquals(1 + items.length(), rows.getChildCount());
        assertEquals(rent.getString("line2"), ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        for (int i = 0; i < items.length(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i + 1);
            // Each item row has two TextViews: the label with a trailing " : ", then the cost.
            assertEquals(items.getJSONObject(i).getString("label") + " : ", ((TextView) row.getChildAt(0)).getText().toString());
            assertEquals(items.getJSONObject(i).getString("cost"), ((TextView) row.getChildAt(1)).getText().toString());
        }
        click(dialog.findViewById(R.id.btn_back));
        // The back button is expected to dismiss the dialog before the meter row is tapped.
        assertFalse(dialog.isShowing());

        // the electricity meter dialog lists its readings, newest first
        click(v.findViewById(R.id.RL_emeter));
        ListView readings = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView);
        JSONArray detail = home.getJSONObject("emeter").getJSONArray("detail");
        // The row count is checked against the seed room's readings, and the row contents against
        // the backend's detail list.
        assertEquals(seedRoom().getJSONObject("emeter").getJSONArray("readings").length(), readings.getAdapter().getCount());
        for (int i = 0; i < detail.length(); i++) {
            View row = readings.getAdapter().getView(i, null, readings);
            assertEquals(detail.getJSONObject(i).getString("date"), text(row, R.id.date));
            assertEquals(detail.getJSONObject(i).getString("time"), text(row, R.id.time));
            assertEquals(detail.getJSONObject(i).getString("meter"), text(row, R.id.meter));
        }

        // the invoice row opens the invoice screen, which loads the invoice's URL
        click(v.findViewById(R.id.RL_invoice));
        // getNextStartedActivity also removes the intent from the queue.
        Intent invoice = shadowOf(main).getNextStartedActivity();
        assertEquals(TntHomeInvoicePDFActivity.class.getName(), invoice.getComponent().getClassName());
        String url = home.getJSONObject("invoice").getString("url_pdf");
        assertEquals(url, invoice.getStringExtra("url_pdf"));
        // The invoice URL must end with /invoice/ followed by the current rent key.
        assertTrue(url.endsWith("/invoice/" + currentRentKey()));
        WebView page = Robolectric.buildActivity(TntHomeInvoicePDFActivity.class, invoice).setup().get().findViewById(R.id.WV_owner);
        // The screen loads a page that carries the invoice URL, encoded, as its url parameter;
        // Uri.encode turns each / into %2F and : into %3A, so the raw URL would not match.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("url=" + Uri.encode(url)));
    }
}
