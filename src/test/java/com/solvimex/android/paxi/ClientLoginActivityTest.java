/*
 * Robolectric tests of the passcode screen ClientLoginActivity, run against the test backend that
 * PaxiTestBase starts. Each test first signs a seed user in with signIn, which stores the token,
 * key and email and sets the passcode 1234. It then opens the screen and types digits into the
 * passcode field, and waitFor runs the main looper until the backend's answer shows up as a
 * started screen or a toast. The cases are: a right passcode after the token was cleared, a wrong
 * passcode, the change-user link, a missing stored email, and a backend that answers 503.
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

import com.solvimex.android.paxi.owner.OwnMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ClientLoginActivityTest extends PaxiTestBase {
    /**
     * The four dot views that show how many digits have been typed.
     */
    private static final int[] DOTS = {R.id.c1, R.id.c2, R.id.c3, R.id.c4};

    @Test
    public void afterSignOutThePasscodeSignsTheOwnerInAgain() throws Exception {
        signIn("owner", "en");
        // With the token cleared, the screen has only the stored key, email and passcode to sign
        // in with.
        prefs().edit().putString("token", "").commit();
        ClientLoginActivity activity = Robolectric.setupActivity(ClientLoginActivity.class);
        EditText passcode = activity.findViewById(R.id.passcode);
        // Digits go in one at a time, as typing would, so the screen sees each text change.
        for (char digit : "1234".toCharArray()) {
            passcode.append(String.valueOf(digit));
        }

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(OwnMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("somchai", prefs().getString("username", ""));
        // the stored token is the new session the backend holds
        assertEquals("200", new JSONObject(http("POST", prefs().getString("api_url", "") + "/owner/option_buildings",
                "token=" + prefs().getString("token", "") + "&key=OWN0001&email=owner%40paxi.test&lang=en&device=android")).getString("code"));
    }

    @Test
    public void aWrongPasscodeShowsTheMessageAndClearsTheField() throws Exception {
        signIn("tenant", "en");
        ClientLoginActivity activity = Robolectric.setupActivity(ClientLoginActivity.class);
        EditText passcode = activity.findViewById(R.id.passcode);
        // 4321 is not the 1234 that signIn set.
        passcode.append("4321");

        waitFor(() -> "Incorrect passcode".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong passcode empties the field and hides all four dots, so the user can start over.
        assertEquals("", passcode.getText().toString());
        for (int dot : DOTS) {
            assertEquals(View.INVISIBLE, activity.findViewById(dot).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.RL_loading).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void changeUserAndAMissingEmailGoToSignIn() throws Exception {
        signIn("tenant", "en");
        ClientLoginActivity activity = Robolectric.setupActivity(ClientLoginActivity.class);
        click(activity.findViewById(R.id.change_user));
        // Runs the main looper 300 ms ahead, so a delayed start after the click has happened
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(UserLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Without a stored email, the screen sends the user to sign-in during setup, with no click
        // needed.
        prefs().edit().remove("email").commit();
        ClientLoginActivity noEmail = Robolectric.setupActivity(ClientLoginActivity.class);
        assertEquals(UserLoginActivity.class.getName(), shadowOf(noEmail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(noEmail.isFinishing());
    }

    @Test
    public void aFailedRequestHidesTheOverlayAndClearsTheField() throws Exception {
        signIn("tenant", "en");
        // From here on, the port answers every request with 503.
        backendDown();
        ClientLoginActivity activity = Robolectric.setupActivity(ClientLoginActivity.class);
        EditText passcode = activity.findViewById(R.id.passcode);
        passcode.append("1234");

        // Any toast counts here, because its text comes from the failed request.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.RL_loading).getVisibility());
        assertEquals("", passcode.getText().toString());
    }
}
