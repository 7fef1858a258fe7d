/*
 * Checks that the building-floor screen, started while the backend is down, shows the failure as a
 * toast and ends with its loading overlay hidden.
 */
package com.solvimex.android.paxi.owner;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.solvimex.android.paxi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OwnBuildingFloorActivityTest extends OwnerTestBase {

    /** A failed request shows its message and takes the loading overlay away. */
    @Test
    public void aFailedRequestHidesTheLoadingOverlay() throws Exception {
        signIn("owner", "en");
        backendDown();
        ShadowToast.reset();
        OwnBuildingFloorActivity activity = Robolectric.buildActivity(OwnBuildingFloorActivity.class).setup().get();
        View loading = activity.findViewById(R.id.RL_loading);
        // The toast marks the failed request as handled, and the reset above keeps an older toast
        // from ending this wait early.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.GONE, loading.getVisibility());
    }
}
