/*
 * Checks the owner's room detail screen for room B1-102 against the backend's own room/detail
 * answer. It covers the toolbar title, five text fields looked up by name and the tenant name,
 * then the lease dialog opened from the lease row and what that dialog's back button does.
 * Expected values come from owner(), which asks the backend outside the app with the stored
 * session, and from the seeded tenant.
 */
package com.solvimex.android.paxi.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.solvimex.android.paxi.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class OwnRoomDetailActivityTest extends OwnerTestBase {

    @Test
    public void roomFieldsAndTheLeaseDialog() throws Exception {
        signIn("owner", "en");
        // the tenant's room, as a room of the buildings tab passes it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OwnRoomDetailActivity.class).putExtra("room_id", "B1-102");
        OwnRoomDetailActivity activity = Robolectric.buildActivity(OwnRoomDetailActivity.class, intent).setup().get();
        JSONObject room = owner("room/detail", "room_id=B1-102").getJSONObject(0);
        JSONObject tenant = seedUser("tenant");

        // The title keeps a fixed Thai prefix even though sign-in chose en; only the room title
        // after it comes from the backend.
        String title = "รายละเอียด ห้อง " + room.getString("title");
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.toolbar_title).equals(title));
        for (String field : new String[]{"building_label", "size", "tenant_label", "emeter", "wmeter"}) {
            // Each name in the array must also be a view id in the layout; an unknown name makes
            // getIdentifier return 0, findViewById finds no view and the getText call fails the
            // test.
            int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
            assertEquals(room.getString(field), ((TextView) activity.findViewById(id)).getText().toString());
        }
        // This ties the backend's tenant label to the seeded tenant, so the lease dialog below can
        // be checked against that same tenant's name and card id.
        assertEquals(tenant.getString("fullname"), room.getString("tenant_label"));

        click(activity.findViewById(R.id.RL_lease));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        JSONObject lease = room.getJSONObject("lease");
        assertEquals("สัญญาเช่า ห้อง " + lease.getString("room"), ((TextView) dialog.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(tenant.getString("fullname"), ((TextView) dialog.findViewById(R.id.tenant)).getText().toString());
        assertEquals(tenant.getString("card_id"), ((TextView) dialog.findViewById(R.id.card_id)).getText().toString());
        assertEquals(lease.getString("detail"), ((TextView) dialog.findViewById(R.id.detail)).getText().toString());

        // as written, the dialog's back closes the whole screen
        click(dialog.findViewById(R.id.btn_back));
        assertTrue(activity.isFinishing());
    }
}
