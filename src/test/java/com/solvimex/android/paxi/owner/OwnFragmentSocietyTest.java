/*
 * Checks the owner's society tab, at tab index 3, across its three sections: notices, webboard and
 * complaints. Each section's list is compared with the backend's answer for that section. Tapping
 * a notice opens a dialog; tapping a webboard post or a complaint starts its own screen with the
 * item's id. The tab's section buttons reveal each section before its list is checked. The second
 * test hands the tab and its two section buttons to the shared failure helper.
 */
package com.solvimex.android.paxi.owner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OwnFragmentSocietyTest extends OwnerTestBase {

    /** The complain tab fails with the loop over data unmended: it lists only the first complaint. */
    @Test
    public void noticesWebboardAndEveryComplaint() throws Exception {
        OwnMainActivity activity = startMain();
        View v = openTab(activity, 3, OwnFragmentSociety.class).getView();

        JSONArray notices = owner("society/notice", "");
        ListView list = v.findViewById(R.id.listViewNotice);
        assertEquals(notices.length(), list.getAdapter().getCount());
        assertEquals(notices.getJSONObject(0).getString("title"), text(row(list, 0), R.id.s_title));
        // ShadowListView needs its items populated before performItemClick can find the row at a
        // position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(notices.getJSONObject(0).getString("title"), ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        // The detail is shown as rendered HTML, so it is compared with the plain text of
        // Html.fromHtml, not the raw markup.
        assertEquals(Html.fromHtml(notices.getJSONObject(0).getString("detail")).toString(),
                ((TextView) dialog.findViewById(R.id.text_detail)).getText().toString());
        click(dialog.findViewById(R.id.btn_close));

        JSONArray posts = owner("society/webboard", "");
        click(v.findViewById(R.id.RL_tab_webboard));
        // The webboard list is read only after its section becomes visible.
        waitFor(() -> v.findViewById(R.id.LL_webboard).getVisibility() == View.VISIBLE);
        list = v.findViewById(R.id.listViewWebboard);
        assertEquals(posts.length(), list.getAdapter().getCount());
        assertEquals(posts.getJSONObject(0).getString("title"), text(row(list, 0), R.id.s_title));
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OwnWebboardCommentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(posts.getJSONObject(0).getString("webboard_id"), intent.getStringExtra("webboard_id"));

        JSONArray complains = owner("society/complain", "").getJSONObject(0).getJSONArray("complains");
        // Checks that the backend answer itself has every seeded complaint, so the list count
        // below covers all of them.
        assertEquals(seed().getJSONArray("complains").length(), complains.length());
        click(v.findViewById(R.id.RL_tab_complain));
        waitFor(() -> v.findViewById(R.id.LL_complain).getVisibility() == View.VISIBLE);
        list = v.findViewById(R.id.listViewComplain);
        assertEquals(complains.length(), list.getAdapter().getCount());
        for (int i = 0; i < complains.length(); i++) {
            JSONObject c = complains.getJSONObject(i);
            assertEquals(c.getString("detail"), text(row(list, i), R.id.s_title));
            // The second line of a row joins line1, line2 and line3 with single spaces.
            assertEquals(c.getString("line1") + " " + c.getString("line2") + " " + c.getString("line3"), text(row(list, i), R.id.s_datetime));
        }
        int last = complains.length() - 1;
        shadowOf(list).populateItems();
        // The last row is clicked, so the id passed must belong to that row and not to the first
        // complaint.
        shadowOf(list).performItemClick(last);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OwnComplainDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The complaint id travels under the "webboard_id" extra, as the detail screen reads it.
        assertEquals(complains.getJSONObject(last).getString("complain_id"), intent.getStringExtra("webboard_id"));
    }

    /** A failed request hides the loading layer; an answer after leaving the tab is dropped. */
    @Test
    public void aFailedRequestHidesTheLoadingLayerAndALateAnswerIsDropped() throws Exception {
        assertFailureHidesTheLayerAndLateAnswerIsDropped(3, OwnFragmentSociety.class, R.id.RL_tab_webboard, R.id.RL_tab_complain);
    }
}
