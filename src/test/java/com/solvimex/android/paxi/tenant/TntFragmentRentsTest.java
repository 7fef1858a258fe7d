/*
 * Checks the rent tab of the tenant main screen against the backend's own answer to the rent call.
 * Each bill row must show its key, status label and two lines, with a status colour that follows
 * the bill's status. Tapping the first row must start TntRentDetailActivity for this month's bill.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TntFragmentRentsTest extends TntTestBase {

    @Test
    public void rentTabListsTheBillsAndOpensOne() throws Exception {
        TntMainAcitivity main = startMain();
        // Position 0 is the rent tab; openTab returns only once a TntFragmentRents with a view is
        // shown.
        View rents = openTab(main, 0, TntFragmentRents.class);
        // The expected rows come from asking the backend directly with the stored session, so the
        // screen is compared with a live answer rather than a fixed copy.
        JSONArray bills = answer("rent", "").getJSONArray("data");
        ListView list = rents.findViewById(R.id.listView);
        assertEquals(labels().getJSONObject("rent").getString("en"), text(rents, R.id.txt_title));
        // The row count must match the seed lease's bills, so the rent call is expected to return
        // every bill of the lease.
        assertEquals(seedLease().getJSONArray("bills").length(), list.getAdapter().getCount());
        // The first bill must be this month's: currentRentKey builds INV, the year, the two-digit
        // month (3 becomes 03) and the room_id.
        assertEquals(currentRentKey(), bills.getJSONObject(0).getString("rent_key"));
        for (int i = 0; i < bills.length(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(bill.getString("rent_key"), text(row, R.id.rent_key));
            assertEquals(bill.getString("status_label"), text(row, R.id.status_label));
            assertEquals(bill.getString("line1"), text(row, R.id.line1));
            assertEquals(bill.getString("line2"), text(row, R.id.line2));
            // this month's bill is pending (red), the earlier ones are paid (turquoise)
            int colour = bill.getString("status").equals("pending") ? R.color.mw_font_red : R.color.mw_font_turquoise2;
            assertEquals(main.getResources().getColor(colour), ((TextView) row.findViewById(R.id.status_label)).getCurrentTextColor());
        }

        // Only position 0 is tapped, which is why row 0 must hold currentRentKey for the extra
        // checked below.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TntRentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(currentRentKey(), detail.getStringExtra("rent_key"));
    }
}
