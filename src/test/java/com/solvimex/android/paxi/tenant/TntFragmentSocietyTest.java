/*
 * Drives the society tab (position 3) of the tenant main screen through its three inner tabs:
 * notices, webboard and complaints. Each list is compared with the backend's direct answer, and
 * tapping a row must open a dialog or start the matching screen with its id. One test creates a
 * complaint through the dialog, first with an empty detail that the backend refuses and then with
 * a real one. Another test uses backendDown() and checks that the loading overlays are hidden
 * after the error toasts. It also checks that a tab answer arriving after the user left for
 * another main tab leaves that tab shown.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solvimex.android.paxi.Model.Society;
import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TntFragmentSocietyTest extends TntTestBase {

    /** Taps one of the society screen's own tabs and waits for its list. */
    private static ListView showList(View society, int tab, int section, int list) {
        click(society.findViewById(tab));
        waitFor(() -> society.findViewById(section).getVisibility() == View.VISIBLE
                && society.findViewById(R.id.RL_loading).getVisibility() == View.GONE);
        return society.findViewById(list);
    }

    @Test
    public void societyListsNoticesWebboardAndComplaintsAndOpensThem() throws Exception {
        TntMainAcitivity main = startMain();
        // The notice section is the one visible when the society tab first opens, so no inner tab
        // is tapped before reading its list.
        View society = openTab(main, 3, TntFragmentSociety.class);
        assertEquals(View.VISIBLE, society.findViewById(R.id.LL_notice).getVisibility());

        // notices: a row opens a dialog with the title and the HTML detail
        JSONArray notices = answer("society/notice", "").getJSONArray("data");
        ListView noticeList = society.findViewById(R.id.listViewNotice);
        // the seed's notices for the tenant's building
        int seen = 0;
        // The id is wrapped in quotes so that contains matches a whole JSON string element;
        // without them, building "7" would also match an array holding "17".
        String building = "\"" + seedRoom().getString("building_id") + "\"";
        JSONArray seedNotices = seed().getJSONArray("notices");
        for (int i = 0; i < seedNotices.length(); i++) {
            // This counts each seed notice whose building_ids include the tenant's building. The
            // notice call must return exactly that many.
            seen += seedNotices.getJSONObject(i).getJSONArray("building_ids").toString().contains(building) ? 1 : 0;
        }
        assertEquals(seen, notices.length());
        assertEquals(notices.length(), noticeList.getAdapter().getCount());
        assertEquals(notices.getJSONObject(0).getString("title"), text(noticeList.getAdapter().getView(0, null, noticeList), R.id.s_title));
        // Position 0 is the first notice, and the dialog it opens is read as the latest
        // AlertDialog.
        noticeList.performItemClick(null, 0, 0);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(notices.getJSONObject(0).getString("title"), text(notice.getWindow().getDecorView(), R.id.text_title));
        // The detail is HTML, so it is compared after Html.fromHtml turns it into the plain text
        // the dialog shows.
        assertEquals(Html.fromHtml(notices.getJSONObject(0).getString("detail")).toString(), text(notice.getWindow().getDecorView(), R.id.text_detail));
        click(notice.findViewById(R.id.btn_close));
        assertFalse(notice.isShowing());

        // webboard: a post opens its comments screen
        JSONArray posts = answer("society/webboard", "").getJSONArray("data");
        ListView postList = showList(society, R.id.RL_tab_webboard, R.id.LL_webboard, R.id.listViewWebboard);
        // Switching to the webboard tab must hide the notice section, so only one section is
        // visible at a time.
        assertEquals(View.GONE, society.findViewById(R.id.LL_notice).getVisibility());
        assertEquals(posts.length(), postList.getAdapter().getCount());
        assertEquals(posts.getJSONObject(1).getString("title"), text(postList.getAdapter().getView(1, null, postList), R.id.s_title));
        postList.performItemClick(null, 1, 0);
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(TntWebboardCommentActivity.class.getName(), post.getComponent().getClassName());
        // Position 1 is used rather than 0 so the test would catch a row index that is off by one.
        assertEquals(posts.getJSONObject(1).getString("webboard_id"), post.getStringExtra("webboard_id"));

        // complaints: the tenant's own, each opening its detail
        JSONArray complains = answer("society/complain", "").getJSONArray("data").getJSONObject(0).getJSONArray("complains");
        ListView complainList = showList(society, R.id.RL_tab_complain, R.id.LL_complain, R.id.listViewComplain);
        assertEquals(complains.length(), complainList.getAdapter().getCount());
        assertEquals(complains.getJSONObject(0).getString("detail"), text(complainList.getAdapter().getView(0, null, complainList), R.id.s_title));
        complainList.performItemClick(null, 0, 0);
        Intent complain = shadowOf(main).getNextStartedActivity();
        assertEquals(TntComplainDetailActivity.class.getName(), complain.getComponent().getClassName());
        assertEquals(complains.getJSONObject(0).getString("complain_id"), complain.getStringExtra("complain_id"));
    }

    @Test
    public void creatingAComplaintAddsItAndAnEmptyOneIsRefused() throws Exception {
        TntMainAcitivity main = startMain();
        View society = openTab(main, 3, TntFragmentSociety.class);
        ListView list = showList(society, R.id.RL_tab_complain, R.id.LL_complain, R.id.listViewComplain);
        // The count is taken before creating a complaint, so the refresh can be checked as exactly
        // one more row.
        int before = list.getAdapter().getCount();

        click(society.findViewById(R.id.btn_create_complain));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner types = dialog.findViewById(R.id.spinner_complain);
        JSONArray seedTypes = seed().getJSONArray("complain_types");
        assertEquals(seedTypes.length(), types.getAdapter().getCount());
        clickLater();
        // Type 1 is chosen so that the new row's line3 can be compared with the seed's second
        // complaint type.
        types.setSelection(1);
        // Idling the main looper lets the spinner's selection callback run before send is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        // the backend refuses an empty detail: its message shows and the dialog stays
        click(dialog.findViewById(R.id.btn_send));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast carries the backend's own message, the seed's English empty_detail text.
        assertEquals(seed().getJSONObject("texts").getJSONObject("empty_detail").getString("en"), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        String detail = "The balcony door lock is stuck.";
        ((EditText) dialog.findViewById(R.id.detail)).setText(detail);
        click(dialog.findViewById(R.id.btn_send));
        waitFor(() -> !dialog.isShowing());
        // After the dialog closes, the list must grow by one, and the new complaint must come
        // first at position 0.
        waitFor(() -> list.getAdapter().getCount() == before + 1);
        Society added = (Society) list.getAdapter().getItem(0);
        assertEquals(detail, added.detail);
        assertEquals(seedTypes.getJSONObject(1).getString("en"), added.line3);
        assertEquals(seed().getJSONObject("statuses").getJSONObject("complain").getJSONObject("pending").getString("en"), added.status_label);
        // The new complaint's id is used to ask the backend directly for its stored detail.
        JSONObject stored = answer("society/complain/detail", "&complain_id=" + added.complain_id).getJSONArray("data").getJSONObject(0);
        assertEquals(detail, stored.getString("detail"));
    }

    @Test
    public void failedComplaintAndTabFetchHideTheirOverlays() throws Exception {
        TntMainAcitivity main = startMain();
        View society = openTab(main, 3, TntFragmentSociety.class);
        showList(society, R.id.RL_tab_complain, R.id.LL_complain, R.id.listViewComplain);
        click(society.findViewById(R.id.btn_create_complain));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.detail)).setText("The balcony door lock is stuck.");
        // With backendDown() in effect, the send fails; the dialog's own RL_loading must then be
        // hidden once the toast appears.
        backendDown();
        click(dialog.findViewById(R.id.btn_send));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.GONE, dialog.findViewById(R.id.RL_loading).getVisibility());

        // Resetting the toast makes the next wait depend only on the webboard fetch's error.
        ShadowToast.reset();
        click(society.findViewById(R.id.RL_tab_webboard));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.GONE, society.findViewById(R.id.RL_loading).getVisibility());

        // the answer to a tab fetch comes after the user has left for the others tab
        int asked = downRequests.size();
        click(society.findViewById(R.id.RL_tab_complain));
        click((View) ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(4).getCustomView().getParent());
        // The fragment switch is committed at once, so the late tab answer arrives while
        // TntFragmentOthers is shown.
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> downRequests.size() > asked);
        settle();
        // The late answer must leave the others tab in place.
        assertTrue(shown(main) instanceof TntFragmentOthers);
    }
}
