/*
 * Tests SplashActivity, which waits 4000 ms, stores the admin labels and then opens a screen
 * chosen by what the preferences hold. startAfterDelay runs once for each stored state: nothing
 * stored, a tenant role, an owner role, and an email with a token. A second test checks that a 503
 * from the label request shows up as a toast.
 */
package com.solvimex.android.paxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvimex.android.paxi.owner.OwnMainActivity;
import com.solvimex.android.paxi.tenant.TntMainAcitivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends PaxiTestBase {

    @Test
    public void afterItsDelayStoresTheLabelsAndOpensTheScreenForTheStoredUser() throws Exception {
        assertEquals(UserLoginActivity.class.getName(), startAfterDelay());
        assertEquals(adminLabel(), prefs().getString("admin_label", ""));

        // clear() drops everything stored before, labels included, so each case sees only the keys
        // put here.
        prefs().edit().clear().putString("role", "tenant").commit();
        assertEquals(TntMainAcitivity.class.getName(), startAfterDelay());

        prefs().edit().clear().putString("role", "owner").commit();
        assertEquals(OwnMainActivity.class.getName(), startAfterDelay());

        // An email and a token with no role lead to the passcode screen, not to sign-in.
        prefs().edit().clear().putString("email", seedUser("tenant").getString("email")).putString("token", "t0k3n").commit();
        assertEquals(ClientLoginActivity.class.getName(), startAfterDelay());
    }

    /** Starts the launcher, lets its 4000 ms pass and answers the class of the screen it opens. */
    private static String startAfterDelay() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Moves the looper past the delay. waitFor then covers the label request that is still in
        // flight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aFailedLabelRequestShowsItsError() throws Exception {
        backendDown();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // The toast carries the HTTP reason phrase of the 503.
        assertEquals("Service Unavailable", ShadowToast.getTextOfLatestToast());
    }
}
