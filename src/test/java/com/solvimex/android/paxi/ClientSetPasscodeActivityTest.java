/*
 * Tests of ClientSetPasscodeActivity, where a signed-in tenant chooses a four-digit passcode.
 * After signIn stores the seed tenant's session, each test types into the passcode field and waits
 * for the screen to react to the backend's answer. A valid session sets the passcode and opens the
 * tenant main screen. A stale token is refused with the backend's message and the screen stays
 * open. A 503 only hides the overlay.
 */
package com.solvimex.android.paxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.solvimex.android.paxi.tenant.TntMainAcitivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ClientSetPasscodeActivityTest extends PaxiTestBase {
    private static final int[] DOTS = {R.id.c1, R.id.c2, R.id.c3, R.id.c4};

    @Test
    public void fourDigitsFillTheDotsSetThePasscodeAndOpenTheTenantsMainScreen() throws Exception {
        signIn("tenant", "en");
        ClientSetPasscodeActivity activity = Robolectric.setupActivity(ClientSetPasscodeActivity.class);
        EditText passcode = activity.findViewById(R.id.passcode);
        // Types 5, 6, 7 and 8 in turn. After the k-th digit the first k dots are visible and the
        // rest invisible; for example, after 6 dots 0 and 1 show and dots 2 and 3 do not.
        for (int typed = 1; typed <= 4; typed++) {
            passcode.append(String.valueOf(4 + typed));
            for (int dot = 0; dot < 4; dot++) {
                assertEquals(dot < typed ? View.VISIBLE : View.INVISIBLE, activity.findViewById(DOTS[dot]).getVisibility());
            }
        }

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TntMainAcitivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The key, email and username are stored as the backend returned them for the seed tenant.
        assertEquals("TNT0001", prefs().getString("key", ""));
        assertEquals("tenant@paxi.test", prefs().getString("email", ""));
        assertEquals("malee", prefs().getString("username", ""));
        // the backend now takes 5678 as the tenant's passcode
        assertEquals("200", new JSONObject(http("POST", prefs().getString("api_url", "") + "/tenant/login",
                "token=x&key=TNT0001&email=tenant%40paxi.test&passcode=5678&device=android")).getString("code"));
    }

    @Test
    public void aStaleSessionIsRefusedWithItsMessageAndBackReturnsToSignIn() throws Exception {
        signIn("tenant", "en");
        // A well-formed token that the backend does not hold, so the passcode request is refused.
        prefs().edit().putString("token", "0123456789abcdef0123456789abcdef").commit();
        ClientSetPasscodeActivity activity = Robolectric.setupActivity(ClientSetPasscodeActivity.class);
        ((EditText) activity.findViewById(R.id.passcode)).append("5678");

        waitFor(() -> "Please sign in again with your email and password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.RL_loading).getVisibility());
        // A refusal keeps the user on this screen: nothing is started and the activity is not
        // finishing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // click first moves the clock two seconds, past the screen's double-click guard.
        click(activity.findViewById(R.id.btn_back));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(UserLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedRequestHidesTheOverlay() throws Exception {
        signIn("tenant", "en");
        // backendDown runs before the screen opens, so even its first request meets the 503
        // server.
        backendDown();
        ClientSetPasscodeActivity activity = Robolectric.setupActivity(ClientSetPasscodeActivity.class);
        ((EditText) activity.findViewById(R.id.passcode)).append("5678");

        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.RL_loading).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
