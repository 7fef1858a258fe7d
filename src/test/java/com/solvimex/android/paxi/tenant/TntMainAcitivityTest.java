/*
 * Checks how the tenant main screen handles sessions. A refused token at start, or one refused on
 * a later tab or inner society tab call, must send the screen to ClientLoginActivity with the
 * backend's bad_session message and finish it. No stored token must finish the screen without any
 * request. A rent tab answer that arrives after the screen stopped must still be shown.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.solvimex.android.paxi.ClientLoginActivity;
import com.solvimex.android.paxi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TntMainAcitivityTest extends TntTestBase {

    /** The screen went to the passcode sign-in with the backend's message, and closed. */
    private static void sentToPasscodeSignIn(Activity screen) throws Exception {
        // The next started activity is only peeked first, so the wait does not consume the intent
        // that the next line reads.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ClientLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(seed().getJSONObject("texts").getJSONObject("bad_session").getString("en"), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void staleTokenAtStartOpensPasscodeSignIn() throws Exception {
        signIn("tenant", "en");
        // The token is overwritten after signing in, so the first call from the main screen is
        // refused.
        prefs().edit().putString("token", "0123456789abcdef0123456789abcdef").commit();
        TntMainAcitivity main = Robolectric.buildActivity(TntMainAcitivity.class).setup().get();
        clickLater();
        sentToPasscodeSignIn(main);
    }

    /** A session that ends while the main screen is open: each tab's call, and the society screen's own tabs. */
    @Test
    public void tokenThatExpiresWhileOpenSendsEachTabToPasscodeSignIn() throws Exception {
        // Positions 0, 1 and 3 are the tabs that make a call of their own.
        for (int position : new int[]{0, 1, 3}) {
            TntMainAcitivity main = startMain();
            // signIn runs again after the screen opened; the screen's next tab call is then
            // expected to be refused as a bad session.
            signIn("tenant", "en");
            click((View) ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).getCustomView().getParent());
            sentToPasscodeSignIn(main);
        }
        TntMainAcitivity main = startMain();
        View society = openTab(main, 3, TntFragmentSociety.class);
        signIn("tenant", "en");
        click(society.findViewById(R.id.RL_tab_webboard));
        sentToPasscodeSignIn(main);
    }

    @Test
    public void noStoredTokenSendsNoRequest() throws Exception {
        signIn("tenant", "en");
        prefs().edit().remove("token").commit();
        backendDown();
        TntMainAcitivity main = Robolectric.buildActivity(TntMainAcitivity.class).setup().get();
        // Fifty rounds of idling and 20 ms sleeps, about a second, give any request time to appear
        // before downRequests is checked to be empty.
        for (int i = 0; i < 50; i++) {
            clickLater();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(main.isFinishing());
        assertEquals("[]", downRequests.toString());
    }

    /** The rent tab's answer arrives after the screen went to the background. */
    @Test
    public void tabAnswerAfterTheScreenStoppedIsStillShown() throws Exception {
        signIn("tenant", "en");
        ActivityController<TntMainAcitivity> controller = Robolectric.buildActivity(TntMainAcitivity.class).setup();
        TntMainAcitivity main = controller.get();
        clickLater();
        waitFor(() -> shown(main) instanceof TntFragmentHome);
        click((View) ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).getCustomView().getParent());
        // The screen is paused, its state is saved and it is stopped before the rent answer
        // arrives; the rent fragment must still become the one shown.
        controller.pause().saveInstanceState(new Bundle()).stop();
        waitFor(() -> shown(main) instanceof TntFragmentRents);
    }
}
