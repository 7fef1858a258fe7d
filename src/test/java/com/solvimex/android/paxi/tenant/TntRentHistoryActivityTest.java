/*
 * Checks that TntRentHistoryActivity lists the past bills from the backend's rent/history answer
 * with their number, month and cost. Tapping a row must open a dialog listing that bill's items
 * with their costs. With backendDown() in effect, it must show a toast and hide its loading
 * overlay.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TntRentHistoryActivityTest extends TntTestBase {

    @Test
    public void historyListsPastBillsAndARowOpensItsItems() throws Exception {
        signIn("tenant", "en");
        TntRentHistoryActivity screen = Robolectric.setupActivity(TntRentHistoryActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        // The wait ends once the list has an adapter, which is when the history answer has been
        // applied.
        waitFor(() -> list.getAdapter() != null);
        JSONArray history = answer("rent/history", "").getJSONArray("data");
        // every bill of the lease but this month's
        assertEquals(seedLease().getJSONArray("bills").length() - 1, list.getAdapter().getCount());
        for (int i = 0; i < history.length(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(history.getJSONObject(i).getString("no"), text(row, R.id.no));
            assertEquals(history.getJSONObject(i).getString("label"), text(row, R.id.month));
            assertEquals(history.getJSONObject(i).getString("cost"), text(row, R.id.cost));
        }

        // Row 1 is opened, and its dialog is compared with history[1].detail.
        list.performItemClick(null, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout rows = dialog.findViewById(R.id.LL_rent);
        JSONArray items = history.getJSONObject(1).getJSONArray("detail");
        // The dialog must hold three rows plus one per lease fee, e.g. five rows for two fees.
        assertEquals(3 + seedLease().getJSONArray("fees").length(), rows.getChildCount());
        for (int i = 0; i < items.length(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            assertEquals(items.getJSONObject(i).getString("label"), ((TextView) row.getChildAt(0)).getText().toString());
            // Each cost is shown with a space and บาท after it.
            assertEquals(items.getJSONObject(i).getString("cost") + " บาท", ((TextView) row.getChildAt(1)).getText().toString());
        }
    }

    @Test
    public void failedHistoryRequestHidesTheOverlayAndSaysSo() throws Exception {
        assertFailedLoadHidesTheOverlayAndSaysSo(TntRentHistoryActivity.class, new Intent());
    }
}
