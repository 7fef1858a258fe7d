/*
 * Opens the tenant's complaint with the longest log and checks its status label, text and log rows
 * against the seed and the backend's detail answer.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TntComplainDetailActivityTest extends TntTestBase {

    @Test
    public void detailShowsStatusTextAndLog() throws Exception {
        signIn("tenant", "en");
        // the tenant's complaint with the longest log, as the society tab passes it
        JSONArray seedComplains = seed().getJSONArray("complains");
        JSONObject complain = null;
        for (int i = 0; i < seedComplains.length(); i++) {
            JSONObject c = seedComplains.getJSONObject(i);
            // Keeps only complaints whose user_key equals the signed-in key. The strict
            // greater-than keeps the first of equally long logs, and with no match complain stays
            // null and the getString below fails.
            if (c.optString("user_key").equals(prefs().getString("key", ""))
                    && (complain == null || c.getJSONArray("logs").length() > complain.getJSONArray("logs").length())) {
                complain = c;
            }
        }
        String id = complain.getString("complain_id");
        TntComplainDetailActivity screen = Robolectric.buildActivity(TntComplainDetailActivity.class,
                new Intent().putExtra("complain_id", id)).setup().get();
        View v = screen.getWindow().getDecorView();
        waitFor(() -> screen.findViewById(R.id.RL_loading).getVisibility() == View.GONE);

        JSONObject detail = answer("society/complain/detail", "&complain_id=" + id).getJSONArray("data").getJSONObject(0);
        // The status label must be the seed's English name for the complaint's status.
        assertEquals(seed().getJSONObject("statuses").getJSONObject("complain").getJSONObject(complain.getString("status")).getString("en"),
                text(v, R.id.status_label));
        assertEquals(complain.getString("detail"), text(v, R.id.detail));
        ListView log = screen.findViewById(R.id.listViewComplain);
        JSONArray logs = detail.getJSONArray("logs");
        assertEquals(complain.getJSONArray("logs").length(), log.getAdapter().getCount());
        // Rows are built with getView and no recycled view. Status and name come from the
        // backend's log but the comment from the seed's log at the same index, so both must list
        // entries in the same order.
        for (int i = 0; i < logs.length(); i++) {
            View row = log.getAdapter().getView(i, null, log);
            assertEquals(logs.getJSONObject(i).getString("status_label"), text(row, R.id.status_label));
            assertEquals(logs.getJSONObject(i).getString("name"), text(row, R.id.name));
            assertEquals(complain.getJSONArray("logs").getJSONObject(i).getString("comment"), text(row, R.id.comment));
        }
    }
}
