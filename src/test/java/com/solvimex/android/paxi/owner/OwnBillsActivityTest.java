/*
 * Tests the owner's paid and unpaid bill lists, which show one row per floor, each with a grid of
 * rooms. Each test reaches a list the way the app does: startMain, then the buildings tab, then
 * the rent tab, then a tap on paid or unpaid, whose started intent carries the month and year. The
 * two floors helpers render the on-screen list and the backend's billing/detail answer as the same
 * "floor: room room | " text, so the two can be compared. opensItsBill taps the first room that
 * has a bill and checks the PDF viewer screen it opens. Other tests lay the floors out 1080 pixels
 * wide to check grid heights, and check that a failed request hides the loading layer.
 */
package com.solvimex.android.paxi.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.solvimex.android.paxi.Adapter.FloorRentAdapter;
import com.solvimex.android.paxi.Model.FloorRent;
import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Locale;
import static org.junit.Assert.assertTrue;

/** OwnPaidActivity and OwnUnpaidActivity, opened from the rent tab. */
public class OwnBillsActivityTest extends OwnerTestBase {

    @Test
    public void paidListsTheMonthsRoomsSwitchesBuildingAndOpensABill() throws Exception {
        OwnMainActivity main = startMain();
        Intent intent = fromRentTab(main, R.id.LL_paid);
        OwnPaidActivity activity = Robolectric.buildActivity(OwnPaidActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The same building list the spinner shows, asked of the backend directly.
        JSONArray buildings = owner("option_buildings", "");
        JSONObject first = bills("paid", intent, buildings.getJSONObject(0));
        // The adapter must exist before floors can read it. settle then lets the second answer for
        // the first building arrive, so that answer cannot overwrite the list after the building
        // switch below.
        waitFor(() -> list.getAdapter() != null && floors(list).equals(floors(first)));
        settle();

        Spinner spinner = activity.findViewById(R.id.spinner);
        // The spinner has one entry per building.
        assertEquals(buildings.length(), spinner.getAdapter().getCount());
        clickLater();
        // Selecting the second building makes the screen ask for that building's bills.
        spinner.setSelection(1);
        JSONObject second = bills("paid", intent, buildings.getJSONObject(1));
        waitFor(() -> floors(list).equals(floors(second)));

        opensItsBill(activity, list, second, OwnWebviewPaid.class);
    }

    @Test
    public void unpaidListsTheMonthsRoomsAndOpensABill() throws Exception {
        OwnMainActivity main = startMain();
        Intent intent = fromRentTab(main, R.id.LL_unpaid);
        OwnUnpaidActivity activity = Robolectric.buildActivity(OwnUnpaidActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // pending is the type the backend uses for unpaid bills.
        JSONObject pending = bills("pending", intent, owner("option_buildings", "").getJSONObject(0));
        waitFor(() -> list.getAdapter() != null && floors(list).equals(floors(pending)));

        // the first unpaid room is the seed tenant's (lease L1002, whose bill of this month is pending)
        JSONObject seed = seed();
        JSONObject lease = seed.getJSONArray("leases").getJSONObject(0);
        JSONObject bill = lease.getJSONArray("bills").getJSONObject(0);
        JSONObject building = seed.getJSONArray("buildings").getJSONObject(0);
        // The expected total is the rent, plus electric units times epu, plus water units times
        // wpu, plus every fee. For example, rent 5000, 100 units at 7, 10 units at 18 and one fee
        // of 300 give 5000 + 700 + 180 + 300 = 6180.
        double total = lease.getDouble("rent") + bill.getInt("e_units") * building.getDouble("epu") + bill.getInt("w_units") * building.getDouble("wpu");
        for (int i = 0; i < lease.getJSONArray("fees").length(); i++) {
            total += lease.getJSONArray("fees").getJSONObject(i).getDouble("fee");
        }
        // The first room in the first floor's grid.
        View cell = row(row(list, 0).<GridView>findViewById(R.id.gridview), 0);
        assertEquals(seedUser("tenant").getString("fullname"), text(cell, R.id.name));
        // US format with comma grouping and two decimals, so 6180 shows as "6,180.00 THB".
        assertEquals(String.format(Locale.US, "%,.2f THB", total), text(cell, R.id.cost));

        opensItsBill(activity, list, pending, OwnWebviewUnPaid.class);
    }

    /** Opens the buildings tab (which keeps building_option), then the rent tab, and taps paid or unpaid. */
    private static Intent fromRentTab(OwnMainActivity main, int rowId) {
        // Order matters: the rent tab is opened only after the buildings tab has run.
        openTab(main, 0, OwnFragmentBuilding.class);
        View rent = openTab(main, 1, OwnFragmentRent.class).getView();
        click(rent.findViewById(rowId));
        // The intent is taken off the main screen here and handed to the caller, which builds the
        // list screen from it.
        return shadowOf(main).getNextStartedActivity();
    }

    private static JSONObject bills(String type, Intent intent, JSONObject building) throws Exception {
        // Asks for one building's bills for the month and year that the rent tab put into the
        // intent. The answer's first element holds floorzones.
        return owner("billing/detail", "type=" + type + "&month=" + intent.getStringExtra("month") + "&year=" + intent.getStringExtra("year")
                + "&building_id=" + building.getString("building_id")).getJSONObject(0);
    }

    /** "floor: room room | ..." as the screen shows it. */
    private static String floors(ListView list) {
        StringBuilder s = new StringBuilder();
        // Each list row is one floor, and the adapter of that row's grid holds its rooms.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View floor = row(list, i);
            s.append(text(floor, R.id.txt_floor)).append(":");
            GridView grid = floor.findViewById(R.id.gridview);
            for (int j = 0; j < grid.getAdapter().getCount(); j++) {
                s.append(" ").append(text(row(grid, j), R.id.title));
            }
            // Every floor ends with the separator. For example, floors A and B with rooms 1 and 2
            // give "A: 1 | B: 2 | ".
            s.append(" | ");
        }
        return s.toString();
    }

    /** The same, from the backend's answer. */
    private static String floors(JSONObject answer) {
        StringBuilder s = new StringBuilder();
        try {
            JSONArray zones = answer.getJSONArray("floorzones");
            for (int i = 0; i < zones.length(); i++) {
                s.append(zones.getJSONObject(i).getString("label")).append(":");
                JSONArray rooms = zones.getJSONObject(i).getJSONArray("rooms");
                for (int j = 0; j < rooms.length(); j++) {
                    s.append(" ").append(rooms.getJSONObject(j).getString("room"));
                }
                s.append(" | ");
            }
        } catch (Exception e) {
            // Any JSON error is rethrown unchecked, so this helper can be called inside waitFor's
            // lambda.
            throw new IllegalStateException(e);
        }
        return s.toString();
    }

    private static void opensItsBill(Activity activity, ListView list, JSONObject answer, Class<? extends Activity> screen) throws Exception {
        JSONArray zones = answer.getJSONArray("floorzones");
        for (int i = 0; i < zones.length(); i++) {
            JSONArray rooms = zones.getJSONObject(i).getJSONArray("rooms");
            // Floors without rooms are skipped. List row i matches floor zone i because both
            // follow the answer's order.
            if (rooms.length() == 0) {
                continue;
            }
            GridView grid = row(list, i).findViewById(R.id.gridview);
            // Taps the first room in the grid, as a user would.
            grid.performItemClick(row(grid, 0), 0, 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getName(), intent.getComponent().getClassName());
            String url = rooms.getJSONObject(0).getString("pdf_url");
            assertEquals(url, intent.getStringExtra("pdf_url"));

            Activity page = Robolectric.buildActivity(screen, intent).setup().get();
            assertEquals(rooms.getJSONObject(0).getString("room"), text(page.getWindow().getDecorView(), R.id.title_pdf));
            WebView webView = page.findViewById(R.id.WV_owner);
            // The viewer loads the PDF through the Google Docs viewer, with the PDF url encoded as
            // a query value.
            assertEquals("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url), shadowOf(webView).getLastLoadedUrl());
            return;
        }
        // Only reached when every floor has no rooms.
        fail("no room with a bill");
    }

    @Test
    public void eachFloorsGridIsTallEnoughForAllItsRooms() throws Exception {
        Intent intent = fromRentTab(startMain(), R.id.LL_paid);
        OwnPaidActivity activity = Robolectric.buildActivity(OwnPaidActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        roomsFit(list);

        // a floor of ten rooms fills two rows of five
        JSONArray ten = new JSONArray();
        for (int i = 0; i < 10; i++) {
            // Ten rooms, R0 to R9, with empty name, total and pdf_url, which is enough for the
            // layout.
            ten.put(new JSONObject().put("room_id", i).put("room", "R" + i).put("name", "").put("total", "").put("pdf_url", ""));
        }
        ArrayList<FloorRent> floors = new ArrayList<>();
        floors.add(new FloorRent("F", ten));
        // Replaces the screen's adapter, so the list shows only this one floor.
        list.setAdapter(new FloorRentAdapter(activity, floors));
        roomsFit(list);
    }

    /** Lays each floor out at phone width and checks that its grid shows its last room whole. */
    private static void roomsFit(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View floor = row(list, i);
            GridView grid = floor.findViewById(R.id.gridview);
            int rooms = grid.getAdapter().getCount();
            // The width is fixed at 1080 pixels and the height is unbounded, so each row takes the
            // height its grid asks for.
            floor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            floor.layout(0, 0, 1080, floor.getMeasuredHeight());
            // Every room must be laid out as a child of the grid.
            assertEquals(rooms, grid.getChildCount());
            // An empty grid passes, with a bottom of 0.
            int bottom = rooms == 0 ? 0 : grid.getChildAt(rooms - 1).getBottom();
            assertTrue("last room ends at " + bottom + " below the grid's " + grid.getHeight(), bottom <= grid.getHeight());
        }
    }

    /** A failed request hides the loading layer. */
    @Test
    public void unpaidHidesTheLoadingLayerWhenItsRequestFails() throws Exception {
        Intent intent = fromRentTab(startMain(), R.id.LL_unpaid);
        // The backend goes down after the intent is taken, so the unpaid screen's own request gets
        // the 503.
        backendDown();
        OwnUnpaidActivity activity = Robolectric.buildActivity(OwnUnpaidActivity.class, intent).setup().get();
        View loading = activity.findViewById(R.id.RL_loading);
        // downRequests shows that the screen really sent a request to the port before the GONE
        // state is accepted.
        waitFor(() -> !downRequests.isEmpty() && loading.getVisibility() == View.GONE);
    }
}
