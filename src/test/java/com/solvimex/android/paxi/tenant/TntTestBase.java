package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.solvimex.android.paxi.PaxiTestBase;
import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.YearMonth;
import java.util.Locale;

/** What the tenant screens' tests share: the main screen as the app opens it, and the backend's own answers. */
abstract class TntTestBase extends PaxiTestBase {

    /** Signs the seed tenant in and opens TntMainAcitivity, which selects and loads the home tab. */
    protected TntMainAcitivity startMain() throws Exception {
        // Every test reads the "en" texts, so the sign-in uses that language.
        signIn("tenant", "en");
        TntMainAcitivity main = Robolectric.buildActivity(TntMainAcitivity.class).setup().get();
        clickLater();
        // The wait includes the view, since a fragment can be attached before its view exists and
        // callers read from the view.
        waitFor(() -> shown(main) instanceof TntFragmentHome && shown(main).getView() != null);
        return main;
    }

    /** Opens the screen for the seed tenant while the backend is down: it must say so and hide its loading overlay. */
    protected void assertFailedLoadHidesTheOverlayAndSaysSo(Class<? extends Activity> screen, Intent intent) throws Exception {
        signIn("tenant", "en");
        // The backend goes down only after signing in, so the sign-in itself still works.
        backendDown();
        Activity started = Robolectric.buildActivity(screen, intent).setup().get();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.GONE, started.findViewById(R.id.RL_loading).getVisibility());
    }

    protected static Fragment shown(TntMainAcitivity main) {
        // Null until the first fragment has been added to the container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a tab of the main screen and waits for its screen. */
    protected static View openTab(TntMainAcitivity main, int position, Class<? extends Fragment> screen) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The tap goes to the custom view's parent, the tab's own view.
        click((View) tabs.getTabAt(position).getCustomView().getParent());
        // Waits for the requested screen's view, not just any shown fragment, since the home tab
        // is already showing.
        waitFor(() -> screen.isInstance(shown(main)) && shown(main).getView() != null);
        return shown(main).getView();
    }

    protected static String text(View parent, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The backend's answer to a tenant call, asked directly with the stored session. */
    protected static JSONObject answer(String path, String fields) throws Exception {
        SharedPreferences p = prefs();
        // The session fields are the stored ones the app sends. fields is appended as it stands,
        // so it must start with "&" and already be URL-encoded; pass "" for none.
        return new JSONObject(http("POST", p.getString("api_url", "") + "/tenant/" + path,
                "token=" + p.getString("token", "") + "&key=" + p.getString("key", "") + "&lease_id=" + p.getString("lease_id", "")
                        + "&lang=" + p.getString("lang", "") + "&device=android" + fields));
    }

    /** The admin labels, data[0], as LangAdmin reads them. */
    protected static JSONObject labels() throws Exception {
        // Throws JSONException if no labels are stored.
        return new JSONObject(prefs().getString("admin_label", "")).getJSONArray("data").getJSONObject(0);
    }

    /** The seed's record of the signed-in tenant's lease. */
    protected static JSONObject seedLease() throws Exception {
        JSONArray leases = seed().getJSONArray("leases");
        for (int i = 0; i < leases.length(); i++) {
            // The lease is matched by the lease_id stored at sign-in; with no match the lookup
            // throws.
            if (leases.getJSONObject(i).getString("lease_id").equals(prefs().getString("lease_id", ""))) {
                return leases.getJSONObject(i);
            }
        }
        throw new IllegalStateException("no lease");
    }

    /** The seed's room of the lease, with the id of its building put in. */
    protected static JSONObject seedRoom() throws Exception {
        JSONArray buildings = seed().getJSONArray("buildings");
        for (int b = 0; b < buildings.length(); b++) {
            JSONArray zones = buildings.getJSONObject(b).getJSONArray("floorzones");
            for (int z = 0; z < zones.length(); z++) {
                JSONArray rooms = zones.getJSONObject(z).getJSONArray("rooms");
                for (int r = 0; r < rooms.length(); r++) {
                    if (rooms.getJSONObject(r).getString("room_id").equals(seedLease().getString("room_id"))) {
                        // put adds building_id to the room object and returns that same object.
                        return rooms.getJSONObject(r).put("building_id", buildings.getJSONObject(b).getString("building_id"));
                    }
                }
            }
        }
        throw new IllegalStateException("no room");
    }

    /** The key of the lease's bill of this month, as the backend names bills. */
    protected static String currentRentKey() throws Exception {
        YearMonth now = YearMonth.now();
        // The month is padded to two digits and Locale.US keeps the digits ASCII: month 3 and
        // room_id R1 give INV<year>03-R1. The month comes from the default clock and zone, so it
        // must agree with the backend's month.
        return String.format(Locale.US, "INV%d%02d-%s", now.getYear(), now.getMonthValue(), seedLease().getString("room_id"));
    }
}
