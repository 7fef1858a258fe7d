package com.solvimex.android.paxi.owner;

import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solvimex.android.paxi.PaxiTestBase;
import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;


/** Starts the owner's main screen as sign-in leaves it, and asks the backend what a screen should show. */
abstract class OwnerTestBase extends PaxiTestBase {

    /** The owner signed in, OwnMainActivity started, its home tab loaded. */
    protected OwnMainActivity startMain() throws Exception {
        signIn("owner", "en");
        OwnMainActivity activity = Robolectric.buildActivity(OwnMainActivity.class).setup().get();
        clickLater();
        // The fragment can be attached before its view exists; callers search the view, so both
        // are waited for.
        waitFor(() -> shown(activity) instanceof OwnFragmentHome && shown(activity).getView() != null);
        return activity;
    }

    protected static Fragment shown(OwnMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a tab of the main screen and waits for its content. */
    protected static <T extends Fragment> T openTab(OwnMainActivity activity, int position, Class<T> type) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(position).select();
        waitFor(() -> type.isInstance(shown(activity)) && shown(activity).getView() != null);
        return type.cast(shown(activity));
    }

    /** Taps the others tab, which asks nothing, and lets it replace the shown tab before any answer is handled. */
    protected static void leaveForOthers(OwnMainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(4).select();
        // Runs the tab switch now instead of on a later loop pass, so the old tab is gone before a
        // pending answer comes back.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * With the backend down, a tap on failing in the tab ends with the loading layer hidden; the answer
     * to a tap on late that comes after the tab is left is dropped without a crash.
     */
    protected void assertFailureHidesTheLayerAndLateAnswerIsDropped(int tab, Class<? extends Fragment> type, int failing, int late) throws Exception {
        OwnMainActivity activity = startMain();
        View v = openTab(activity, tab, type).getView();
        backendDown();
        click(v.findViewById(failing));
        View loading = v.findViewById(R.id.RL_loading);
        // The request must have reached the down backend and its failure must have hidden the
        // layer.
        waitFor(() -> downRequests.size() == 1 && loading.getVisibility() == View.GONE);

        click(v.findViewById(late));
        leaveForOthers(activity);
        // The late tap's request still reaches the backend; settle follows so any crash while
        // handling its answer shows in this test.
        waitFor(() -> downRequests.size() == 2);
        settle();
    }

    /** The backend's data for an owner path, asked outside the app with the stored session. */
    protected static JSONArray owner(String path, String params) throws Exception {
        SharedPreferences p = prefs();
        // Uses the api_url, token and key the app stored at sign-in, with lang fixed to en. params
        // is joined after a "&", so it must not start with one; empty params leaves a trailing
        // "&".
        return new JSONObject(http("POST", p.getString("api_url", "") + "/owner/" + path, "token=" + p.getString("token", "")
                + "&key=" + p.getString("key", "") + "&lang=en&device=android&" + params)).getJSONArray("data");
    }

    /** {all, paid} of the seed's bills in the month at that offset from this one. */
    protected static int[] seedBills(int offset) throws Exception {
        // Index 0 counts every bill with that offset, index 1 only those whose status is "paid";
        // three bills this month with one paid gives {3, 1} for offset 0.
        int[] count = new int[2];
        JSONArray leases = seed().getJSONArray("leases");
        for (int i = 0; i < leases.length(); i++) {
            JSONArray bills = leases.getJSONObject(i).getJSONArray("bills");
            for (int j = 0; j < bills.length(); j++) {
                if (bills.getJSONObject(j).getInt("offset") == offset) {
                    count[0]++;
                    count[1] += bills.getJSONObject(j).getString("status").equals("paid") ? 1 : 0;
                }
            }
        }
        return count;
    }

    protected static View row(AdapterView<?> list, int position) {
        // Builds a fresh row from the adapter with no recycled view, so positions off screen work
        // too.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
