/*
 * Exercises the owner's building tab. The building list, also saved in preferences, fills a
 * spinner. Choosing a building loads its floor zones into a grid. Tapping a zone opens a dialog of
 * its rooms, and tapping a room starts the room detail screen. Expected values come from the
 * backend's answers for the same paths, read through owner and the zones helper. The second test
 * covers a failed zone load and a zone request still pending when the user leaves the tab.
 */
package com.solvimex.android.paxi.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OwnFragmentBuildingTest extends OwnerTestBase {

    @Test
    public void buildingsShowZonesAndAZoneOpensItsRooms() throws Exception {
        OwnMainActivity activity = startMain();
        View v = openTab(activity, 0, OwnFragmentBuilding.class).getView();
        JSONArray buildings = owner("option_buildings", "");
        // The stored preference holds the whole answer, and its data array must equal the live
        // building list.
        assertEquals(buildings.toString(), new JSONObject(prefs().getString("building_option", "")).getJSONArray("data").toString());

        Spinner spinner = v.findViewById(R.id.spinner);
        GridView grid = v.findViewById(R.id.gridview);
        for (int b = 0; b < buildings.length(); b++) {
            assertEquals(buildings.getJSONObject(b).getString("title"), spinner.getItemAtPosition(b));
        }
        JSONArray zones = zones(buildings.getJSONObject(0));
        // Building 0 is selected first, so the grid should first fill with that building's zones.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == zones.length());
        settle();

        clickLater();
        spinner.setSelection(1);
        JSONArray other = zones(buildings.getJSONObject(1));
        String firstZone = other.getJSONObject(0).getString("floorzone_title");
        // The title check stops a grid still showing building 0 from passing when the two
        // buildings have the same number of zones.
        waitFor(() -> grid.getAdapter().getCount() == other.length() && text(row(grid, 0), R.id.title).equals(firstZone));
        assertEquals(other.getJSONObject(0).getString("floorzone_detail"), text(row(grid, 0), R.id.detail));

        clickLater();
        grid.performItemClick(row(grid, 0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title joins the building title and the zone title with no separator between
        // them.
        assertEquals(buildings.getJSONObject(1).getString("title") + firstZone, ((TextView) dialog.findViewById(R.id.title_floor)).getText().toString());
        GridView rooms = dialog.findViewById(R.id.gridRoom);
        JSONArray expected = other.getJSONObject(0).getJSONArray("rooms");
        assertEquals(expected.length(), rooms.getAdapter().getCount());
        for (int i = 0; i < expected.length(); i++) {
            View cell = row(rooms, i);
            assertEquals(expected.getJSONObject(i).getString("room_title"), text(cell, R.id.title));
            // The icon is hidden only for rooms whose status is "available". Any other status
            // keeps it INVISIBLE, so its space stays in the cell.
            assertEquals(expected.getJSONObject(i).getString("room_status").equals("available") ? View.VISIBLE : View.INVISIBLE,
                    cell.findViewById(R.id.im_man).getVisibility());
        }

        clickLater();
        rooms.performItemClick(row(rooms, 0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OwnRoomDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(expected.getJSONObject(0).getString("room_id"), intent.getStringExtra("room_id"));
        // Choosing a room also closes the rooms dialog.
        assertFalse(dialog.isShowing());
    }

    /**
     * Returns the floorzones array from the first element of the floorzone answer for the
     * building's id.
     */
    private static JSONArray zones(JSONObject building) throws Exception {
        return owner("floorzone", "building_id=" + building.getString("building_id")).getJSONObject(0).getJSONArray("floorzones");
    }

    /** A failed floor-zone request hides the loading layer; an answer after leaving the tab is dropped. */
    @Test
    public void aFailedRequestHidesTheLoadingLayerAndALateAnswerIsDropped() throws Exception {
        OwnMainActivity activity = startMain();
        View v = openTab(activity, 0, OwnFragmentBuilding.class).getView();
        GridView grid = v.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null);
        settle();
        // The backend goes down only after the first zones have loaded, so only the next selection
        // fails.
        backendDown();
        Spinner spinner = v.findViewById(R.id.spinner);
        View loading = v.findViewById(R.id.RL_loading);
        clickLater();
        spinner.setSelection(1);
        // Waits until the request has reached the down backend and the loading layer is gone
        // again.
        waitFor(() -> !downRequests.isEmpty() && loading.getVisibility() == View.GONE);
        settle();

        // another building, and the user leaves the tab before its answer comes
        int asked = downRequests.size();
        // Calling the listener directly asks for building 0 again without changing the spinner's
        // selection.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        // The layer shows at once, before any answer, so the request is still pending when the tab
        // is left.
        assertEquals(View.VISIBLE, loading.getVisibility());
        leaveForOthers(activity);
        // No assertion follows. The test passes as long as handling the late answer after leaving
        // the tab throws nothing.
        waitFor(() -> downRequests.size() > asked);
        settle();
    }
}
