/*
 * Checks that TntProfileActivity shows the seed tenant's name, key, email, phone and address,
 * along with the room and start date from the backend's my_profile answer. With backendDown() in
 * effect, it must show a toast and hide its loading overlay.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.solvimex.android.paxi.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TntProfileActivityTest extends TntTestBase {

    @Test
    public void profileShowsTheTenantAndRoom() throws Exception {
        signIn("tenant", "en");
        TntProfileActivity screen = Robolectric.setupActivity(TntProfileActivity.class);
        // The fields are read only once RL_loading is gone, which is when the profile answer has
        // been applied.
        waitFor(() -> screen.findViewById(R.id.RL_loading).getVisibility() == View.GONE);
        View v = screen.getWindow().getDecorView();
        JSONObject user = seedUser("tenant");
        JSONObject profile = answer("my_profile", "").getJSONArray("data").getJSONObject(0);
        // The room label is the admin label followed by " : ".
        assertEquals(labels().getJSONObject("room").getString("en") + " : ", text(v, R.id.label_room));
        assertEquals(user.getString("fullname"), text(v, R.id.fullname));
        assertEquals(user.getString("key"), text(v, R.id.tnt_key));
        assertEquals(user.getString("email"), text(v, R.id.email));
        assertEquals(user.getString("phone_no"), text(v, R.id.phone_no));
        assertEquals(profile.getString("room"), text(v, R.id.room));
        assertEquals(profile.getString("active_at"), text(v, R.id.active_at));
        // The address joins address, province and postcode with single spaces.
        assertEquals(user.getString("address") + " " + user.getString("province") + " " + user.getString("postcode"), text(v, R.id.address));
    }

    @Test
    public void failedProfileRequestHidesTheOverlayAndSaysSo() throws Exception {
        assertFailedLoadHidesTheOverlayAndSaysSo(TntProfileActivity.class, new Intent());
    }
}
