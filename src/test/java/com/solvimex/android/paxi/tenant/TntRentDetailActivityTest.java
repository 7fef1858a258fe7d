/*
 * Checks TntRentDetailActivity for one bill. It must show the labels, key, status with its colour,
 * costs and one row per monthly fee from the backend's rent/detail answer. The pay dialog's slip
 * button must start TntBankPaymentActivity for a result, with the bill's payment fields as extras.
 * A paid bill must show turquoise. Tapping pay before the bill has loaded must start nothing, and
 * a failed load must hide the overlay after its toast.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TntRentDetailActivityTest extends TntTestBase {

    /** Opens a bill's detail as the rent tab does, with its rent_key, and waits for it. */
    private static TntRentDetailActivity open(String rentKey) {
        // The rent_key extra is the only input, as when the rent tab opens a bill.
        TntRentDetailActivity detail = Robolectric.buildActivity(TntRentDetailActivity.class,
                new Intent().putExtra("rent_key", rentKey)).setup().get();
        // An empty rent_key view means the bill has not been applied yet, so the wait ends once it
        // has any text.
        waitFor(() -> ((TextView) detail.findViewById(R.id.rent_key)).length() > 0);
        return detail;
    }

    @Test
    public void detailShowsTheBillAndPayWithSlipStartsThePayment() throws Exception {
        signIn("tenant", "en");
        JSONObject labels = labels();
        TntRentDetailActivity screen = open(currentRentKey());
        JSONObject bill = answer("rent/detail", "&rent_key=" + currentRentKey()).getJSONArray("data").getJSONObject(0);
        JSONObject detail = bill.getJSONObject("detail");
        View v = screen.getWindow().getDecorView();
        assertEquals(labels.getJSONObject("status").getString("en") + " : ", text(v, R.id.txt_status));
        assertEquals(labels.getJSONObject("billing_id").getString("en") + " : ", text(v, R.id.txt_billing_id));
        assertEquals(labels.getJSONObject("payment").getString("en"), text(v, R.id.txt_payment));
        assertEquals(labels.getJSONObject("rent").getString("en") + " : " + bill.getString("line2"), text(v, R.id.txt_title));
        assertEquals(currentRentKey(), text(v, R.id.rent_key));
        // This month's bill is expected to be pending, so its label is the seed's English pending
        // text for bills.
        assertEquals(seed().getJSONObject("statuses").getJSONObject("bill").getJSONObject("pending").getString("en"), text(v, R.id.status_label));
        assertEquals(screen.getResources().getColor(R.color.mw_font_red), ((TextView) screen.findViewById(R.id.status_label)).getCurrentTextColor());
        assertEquals(bill.getString("line1"), text(v, R.id.line1));
        assertEquals(bill.getString("line2"), text(v, R.id.line2));
        assertEquals(detail.getString("rent"), text(v, R.id.rent));
        assertEquals(detail.getString("ecost"), text(v, R.id.ecost));
        assertEquals(detail.getString("wcost"), text(v, R.id.wcost));
        LinearLayout fees = screen.findViewById(R.id.monthly_fee);
        JSONArray monthly = detail.getJSONArray("monthly_fee");
        // The fee rows must match the seed lease's fee count. Each row reads item, " : ", then
        // fee, e.g. two fees give two TextViews.
        assertEquals(seedLease().getJSONArray("fees").length(), fees.getChildCount());
        for (int i = 0; i < monthly.length(); i++) {
            assertEquals(monthly.getJSONObject(i).getString("item") + " : " + monthly.getJSONObject(i).getString("fee"),
                    ((TextView) fees.getChildAt(i)).getText().toString());
        }

        click(screen.findViewById(R.id.LL_paid));
        AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(labels.getJSONObject("pay_with_slip").getString("en"), text(pay.getWindow().getDecorView(), R.id.btn_bank));
        click(pay.findViewById(R.id.btn_bank));
        // Payment is started for a result, so the intent is read from the for-result queue.
        Intent payment = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TntBankPaymentActivity.class.getName(), payment.getComponent().getClassName());
        JSONObject fields = bill.getJSONObject("payment");
        // Each payment field must be passed on under the same extra name; the name is the
        // assertion message, so a failure shows which field differs.
        for (String name : new String[]{"billing_key", "total", "s3_path", "s3_filename", "s3_bucket", "s3_key", "s3_secret", "s3_poolid"}) {
            assertEquals(name, fields.getString(name), payment.getStringExtra(name));
        }
        // the transfer time is the backend's "now", so only its parts are compared
        assertEquals(payment.getStringExtra("hrs") + ":" + payment.getStringExtra("min"), payment.getStringExtra("time"));
        // Only the date's length is compared, since the value depends on the moment of the call.
        assertEquals(fields.getString("date").length(), payment.getStringExtra("date").length());
        assertFalse(pay.isShowing());
    }

    @Test
    public void paidBillShowsItsStatusInTurquoise() throws Exception {
        signIn("tenant", "en");
        // data[1] of the rent answer is expected to be a paid bill, and this is checked before it
        // is used.
        JSONObject paid = answer("rent", "").getJSONArray("data").getJSONObject(1);
        assertEquals("paid", paid.getString("status"));
        TntRentDetailActivity screen = open(paid.getString("rent_key"));
        TextView status = screen.findViewById(R.id.status_label);
        assertEquals(paid.getString("status_label"), status.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.mw_font_turquoise2), status.getCurrentTextColor());
    }

    /** Paying before the bill has come, then a bill that cannot be fetched. */
    @Test
    public void payBeforeTheBillAndAFailedLoad() throws Exception {
        signIn("tenant", "en");
        backendDown();
        // With backendDown() in effect, the bill never arrives, so the pay button is tapped on an
        // empty screen.
        TntRentDetailActivity screen = Robolectric.buildActivity(TntRentDetailActivity.class,
                new Intent().putExtra("rent_key", currentRentKey())).setup().get();
        click(screen.findViewById(R.id.LL_paid));
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_bank));
        // No payment screen may start without a loaded bill.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.RL_loading).getVisibility());
    }
}
