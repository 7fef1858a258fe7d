/*
 * Tests the owner's main screen and its tabs. The home tab's percentages and meter dialogs are
 * checked against totals worked out from the seed. The rent tab is stepped across a year boundary
 * and opens the paid and unpaid screens with that month's extras. A session refused after signing
 * in again elsewhere leads to passcode sign-in. Further tests cover failed tab loads, a tab answer
 * that arrives after the screen stops, a home answer without a water meter, and the rent tab's
 * failure and late-answer handling through the shared helper.
 */
package com.solvimex.android.paxi.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.YearMonth;

public class OwnMainActivityTest extends OwnerTestBase {

    @Test
    public void homeTabShowsTheSummaryAndEachMeterDialog() throws Exception {
        OwnMainActivity activity = startMain();
        View v = shown(activity).getView();
        JSONObject home = owner("home", "").getJSONObject(0);

        JSONObject seed = seed();
        // Counts every room in every floor zone of every building, which is the base for the let
        // percentage and the meter dialog sizes.
        int rooms = 0;
        for (int i = 0; i < seed.getJSONArray("buildings").length(); i++) {
            JSONArray zones = seed.getJSONArray("buildings").getJSONObject(i).getJSONArray("floorzones");
            for (int j = 0; j < zones.length(); j++) {
                rooms += zones.getJSONObject(j).getJSONArray("rooms").length();
            }
        }
        // Index 0 is used as the number of bills and index 1 as the number paid, as the ratio text
        // below shows.
        int[] bills = seedBills(0);
        assertEquals(home.getJSONObject("rent").getString("month_label"), text(v, R.id.date));
        // Rounded after scaling to a float percentage. For example, 3 paid of 8 gives 37.5, which
        // rounds to 38.
        int paid = Math.round(100f * bills[1] / bills[0]);
        // Leases over all rooms. For example, 5 leases in 12 rooms gives 41.67, which rounds to
        // 42.
        int let = Math.round(100f * seed.getJSONArray("leases").length() / rooms);
        assertEquals(paid + "%", text(v, R.id.rent_percent));
        assertEquals(paid, ((ProgressBar) v.findViewById(R.id.rent_graph)).getProgress());
        assertEquals(bills[1] + "/" + bills[0], text(v, R.id.rent_ratio));
        assertEquals(let + "%", text(v, R.id.room_percent));
        assertEquals(let, ((ProgressBar) v.findViewById(R.id.room_graph)).getProgress());
        assertEquals(home.getJSONObject("emeter").getString("status_label"), text(v, R.id.e_status));
        assertEquals(home.getJSONObject("wmeter").getString("status_label"), text(v, R.id.w_status));

        // normal, warning, and the third status of each kind: colour and icon of each row
        String[] kinds = {"emeter", "wmeter"};
        // The third status name differs by kind: "danger" for the electric meter and "critical"
        // for the water meter.
        String[] worst = {"danger", "critical"};
        int[] rowIds = {R.id.RL_emeter, R.id.RL_wmeter};
        int[][] icons = {{R.drawable.green_lighting, R.drawable.yellow_lighting, R.drawable.red_lighting},
                {R.drawable.green_water, R.drawable.yellow_water, R.drawable.red_water}};
        int[] colours = {R.color.mw_font_turquoise2, R.color.mw_font_yellow, R.color.mw_font_red};
        for (int k = 0; k < 2; k++) {
            click(v.findViewById(rowIds[k]));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = dialog.findViewById(R.id.listView);
            JSONArray details = home.getJSONObject(kinds[k]).getJSONArray("details");
            // The dialog has one row per room, while only the rows that have a detail entry are
            // checked below.
            assertEquals(rooms, list.getAdapter().getCount());
            for (int i = 0; i < details.length(); i++) {
                JSONObject detail = details.getJSONObject(i);
                View row = row(list, i);
                String status = detail.getString("status");
                // Only "warning" and the kind's own third status raise the level. Any other
                // status, including the other kind's third status, falls back to level 0.
                int level = status.equals("warning") ? 1 : status.equals(worst[k]) ? 2 : 0;
                assertEquals(detail.getString("detail"), text(row, R.id.detail));
                assertEquals(detail.getString("label"), text(row, R.id.status_label));
                assertEquals(activity.getColor(colours[level]), ((TextView) row.findViewById(R.id.status_label)).getCurrentTextColor());
                // Compares the resource id the drawable was created from, not the drawable object.
                assertEquals(icons[k][level], shadowOf(((ImageView) row.findViewById(R.id.icon_status)).getDrawable()).getCreatedFromResId());
            }
            click(dialog.findViewById(R.id.btn_back));
            assertTrue(!dialog.isShowing());
        }
    }

    /** Fails when showRent asks for Calendar.MONTH unmended (the month before, or month 0 in January). */
    @Test
    public void rentTabOpensOnTheCurrentMonthStepsMonthsAndOpensPaidAndUnpaid() throws Exception {
        OwnMainActivity activity = startMain();
        View v = openTab(activity, 1, OwnFragmentRent.class).getView();
        // The rent tab should open on the current month, so the expected billing answer is fetched
        // for it.
        YearMonth shown = YearMonth.now();
        JSONObject billing = owner("billing", "month=" + shown.getMonthValue() + "&year=" + shown.getYear()).getJSONObject(0);
        int[] bills = seedBills(0);
        assertEquals(billing.getString("mount_year_label"), text(v, R.id.building_title));
        assertEquals(Math.round(100f * bills[1] / bills[0]) + "%", text(v, R.id.rent_percent));
        assertEquals("ผู้เช่าทั้งหมด " + bills[0] + " ราย", text(v, R.id.total));
        assertEquals(bills[1] + " ราย", text(v, R.id.paid));
        // Unpaid is the total minus the paid count. For example, 8 bills with 3 paid shows 5.
        assertEquals((bills[0] - bills[1]) + " ราย", text(v, R.id.unpaid));

        // on to January of next year, then back across the year to December
        while (shown.getYear() == YearMonth.now().getYear()) {
            click(v.findViewById(R.id.btn_next));
            shown = shown.plusMonths(1);
            waitForLabel(v, shown);
        }
        // One step back crosses the year boundary again, to December.
        click(v.findViewById(R.id.btn_previous));
        shown = shown.minusMonths(1);
        waitForLabel(v, shown);

        Class<?>[] screens = {OwnPaidActivity.class, OwnUnpaidActivity.class};
        int[] rowIds = {R.id.LL_paid, R.id.LL_unpaid};
        for (int k = 0; k < 2; k++) {
            click(v.findViewById(rowIds[k]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[k].getName(), intent.getComponent().getClassName());
            // The month and year are passed as plain number strings, such as "12" and not "012".
            assertEquals(String.valueOf(shown.getMonthValue()), intent.getStringExtra("month"));
            assertEquals(String.valueOf(shown.getYear()), intent.getStringExtra("year"));
            // The building id is the one from the current month's billing answer, not the month
            // now shown.
            assertEquals(billing.getString("first_building_id"), intent.getStringExtra("first_building_id"));
        }

        // Going back from the rent tab selects tab position 2.
        activity.onBackPressed();
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    /**
     * Waits until the rent tab's title matches the backend's month-and-year label for the given
     * month.
     */
    private static void waitForLabel(View v, YearMonth month) throws Exception {
        String label = owner("billing", "month=" + month.getMonthValue() + "&year=" + month.getYear()).getJSONObject(0).getString("mount_year_label");
        waitFor(() -> text(v, R.id.building_title).equals(label));
    }

    @Test
    public void aRefusedSessionOpensPasscodeSignIn() throws Exception {
        signIn("owner", "en");
        // signing in again elsewhere gives a new token, so the stored one is refused
        JSONObject user = seedUser("owner");
        // The email is URL-encoded in the form body, and the password is sent as it is.
        http("POST", backend.adminBase() + "owner/authen", "email=" + enc(user.getString("email")) + "&password=" + user.getString("password"));
        // The backend's refusal message for the stored token is taken from a direct call, so the
        // toast can be compared with it.
        String message = new JSONObject(http("POST", prefs().getString("api_url", "") + "/owner/home",
                "token=" + prefs().getString("token", "") + "&key=" + prefs().getString("key", "") + "&lang=en")).getString("message");

        // Starting with the refused stored token should finish the screen and open the passcode
        // sign-in.
        OwnMainActivity activity = Robolectric.buildActivity(OwnMainActivity.class).setup().get();
        clickLater();
        waitFor(activity::isFinishing);
        assertEquals(ClientLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** A tab whose request fails shows a message and leaves the spinner for the content view. */
    @Test
    public void aFailedTabLoadShowsAMessageInsteadOfTheSpinner() throws Exception {
        OwnMainActivity activity = startMain();
        backendDown();
        View progress = activity.findViewById(R.id.progress_view);
        for (int tab = 0; tab < 4; tab++) {
            // Resetting before each tab makes sure every tab produces its own toast.
            ShadowToast.reset();
            ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
            waitFor(() -> progress.getVisibility() == View.GONE);
            assertTrue(ShadowToast.getTextOfLatestToast() != null);
        }
    }

    /** The answer to a tab's request may arrive after the screen went to the background. */
    @Test
    public void aTabAnswerArrivingAfterTheScreenStoppedIsShown() throws Exception {
        signIn("owner", "en");
        ActivityController<OwnMainActivity> controller = Robolectric.buildActivity(OwnMainActivity.class).setup();
        OwnMainActivity activity = controller.get();
        clickLater();
        // The home tab must be shown first, so that selecting tab 0 then starts a new request.
        waitFor(() -> shown(activity) instanceof OwnFragmentHome);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        // The screen is paused, its state saved and then stopped before the building answer
        // arrives.
        controller.pause().saveInstanceState(new Bundle()).stop();
        waitFor(() -> shown(activity) instanceof OwnFragmentBuilding);
    }

    /** A home answer without a water meter opens an empty meter dialog. */
    @Test
    public void homeTabWithoutAMeterOpensAnEmptyDialog() throws Exception {
        OwnMainActivity activity = startMain();
        JSONObject home = owner("home", "").getJSONObject(0);
        home.remove("wmeter");
        // commitNow shows the fragment built from the edited answer at once, so the click below
        // reaches it.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, OwnFragmentHome.newInstance(home)).commitNow();
        click(shown(activity).getView().findViewById(R.id.RL_wmeter));
        assertEquals(0, ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView)).getAdapter().getCount());
    }


    /** A failed billing request hides the loading layer; an answer after leaving the tab is dropped. */
    @Test
    public void rentTabHidesTheLoadingLayerWhenARequestFailsAndDropsALateAnswer() throws Exception {
        // The rent tab uses its next-month button both to cause the failing request and to start
        // the late one.
        assertFailureHidesTheLayerAndLateAnswerIsDropped(1, OwnFragmentRent.class, R.id.btn_next, R.id.btn_next);
    }
}
