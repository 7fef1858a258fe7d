/*
 * Drives the complaint detail screen against the stubbed backend. Expected values come from the
 * backend's own detail answer for the same complaint. The first test walks the whole update path:
 * load the detail, open the update dialog, refuse an empty comment, then send a status and comment
 * and check both the screen and the stored status. The second test turns the backend off at two
 * points: after the dialog is open, and before a fresh detail load.
 */
package com.solvimex.android.paxi.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OwnComplainDetailActivityTest extends OwnerTestBase {

    @Test
    public void movingToANextStatusWithACommentAddsItToTheLog() throws Exception {
        signIn("owner", "en");
        // the seed's first complaint that may move on to more than one status
        JSONObject seed = seed();
        // Scans the seed's complaints in order until one is found. The loop has no upper bound, so
        // a seed without such a complaint ends with getJSONObject throwing once the index passes
        // the end of the array.
        String id = null;
        for (int i = 0; id == null; i++) {
            JSONObject c = seed.getJSONArray("complains").getJSONObject(i);
            // complain_flow maps a status to the statuses it may move to. The id is taken only
            // when that list has two or more entries, so the spinner has a real choice.
            id = seed.getJSONObject("complain_flow").getJSONArray(c.getString("status")).length() > 1 ? c.getString("complain_id") : null;
        }
        // the society list passes the complaint's id as "webboard_id"
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OwnComplainDetailActivity.class).putExtra("webboard_id", id);
        OwnComplainDetailActivity activity = Robolectric.buildActivity(OwnComplainDetailActivity.class, intent).setup().get();
        // Read before any update, so it holds the log count and status label the screen should
        // show at first.
        JSONObject before = owner("society/complain/detail", "complain_id=" + id).getJSONObject(0);
        LinearLayout log = activity.findViewById(R.id.LL_comment);
        TextView status = activity.findViewById(R.id.status_label);
        View loading = activity.findViewById(R.id.RL_loading);
        int logs = before.getJSONArray("logs").length();
        // The log and label are only filled once loading ends, so they are checked after this
        // wait.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(logs, log.getChildCount());
        assertEquals(before.getString("status_label"), status.getText().toString());

        click(activity.findViewById(R.id.btn_update));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner spinner = dialog.findViewById(R.id.spinner);
        JSONArray next = before.getJSONArray("next_statuses");
        assertEquals(next.length(), spinner.getAdapter().getCount());
        for (int i = 0; i < next.length(); i++) {
            assertEquals(next.getJSONObject(i).getString("label"), spinner.getItemAtPosition(i));
        }

        // an empty comment sends nothing: the request would show the loading layer at once
        click(dialog.findViewById(R.id.btn_send));
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(dialog.isShowing());

        // The last entry is at position 1 or higher because the list has more than one entry, so
        // setSelection moves away from position 0 instead of leaving it as it was.
        JSONObject chosen = next.getJSONObject(next.length() - 1);
        spinner.setSelection(next.length() - 1);
        ((EditText) dialog.findViewById(R.id.edit_comment)).setText("Checked with the tenant.");
        click(dialog.findViewById(R.id.btn_send));
        waitFor(() -> !dialog.isShowing() && loading.getVisibility() == View.GONE);
        assertEquals(chosen.getString("label"), status.getText().toString());
        assertEquals(logs + 1, log.getChildCount());
        // The new entry is appended after the existing ones at index logs, and its first child
        // holds the comment text.
        assertEquals("Checked with the tenant.", ((TextView) ((ViewGroup) log.getChildAt(logs)).getChildAt(0)).getText().toString());
        // Reading the detail from the backend again shows the status was stored there, not only
        // shown on the screen.
        assertEquals(chosen.getString("status"), owner("society/complain/detail", "complain_id=" + id).getJSONObject(0).getString("status"));
    }

    /** A failed request hides the loading layer; update tapped after a failed detail opens nothing. */
    @Test
    public void failedRequestsLeaveTheScreenUsable() throws Exception {
        signIn("owner", "en");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OwnComplainDetailActivity.class)
                .putExtra("webboard_id", seed().getJSONArray("complains").getJSONObject(0).getString("complain_id"));
        OwnComplainDetailActivity activity = Robolectric.buildActivity(OwnComplainDetailActivity.class, intent).setup().get();
        View loading = activity.findViewById(R.id.RL_loading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        click(activity.findViewById(R.id.btn_update));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_comment)).setText("Checked with the tenant.");
        // The backend is turned off only after the detail has loaded and the dialog is open, so
        // only the send fails.
        backendDown();
        click(dialog.findViewById(R.id.btn_send));
        waitFor(() -> loading.getVisibility() == View.GONE);
        // After a failed send, the dialog stays open with the typed comment.
        assertTrue(dialog.isShowing());
        assertEquals("Service Unavailable", ShadowToast.getTextOfLatestToast());

        // the detail itself fails: no statuses to choose from, and the layer goes
        OwnComplainDetailActivity failed = Robolectric.buildActivity(OwnComplainDetailActivity.class, intent).setup().get();
        // Two failed requests have now reached the down backend: the send above and this screen's
        // detail load.
        waitFor(() -> downRequests.size() == 2);
        settle();
        click(failed.findViewById(R.id.btn_update));
        // The latest dialog is still the first screen's dialog, so tapping update here opened
        // nothing new.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> failed.findViewById(R.id.RL_loading).getVisibility() == View.GONE);
    }
}
