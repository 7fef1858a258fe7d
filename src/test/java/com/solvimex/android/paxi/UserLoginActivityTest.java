/*
 * Tests UserLoginActivity, the email-and-password sign-in screen, with the admin labels fetched
 * from the test backend and stored before the screen opens. One test checks that the role and
 * language spinners take their texts from the label JSON, and that the chosen language is stored
 * and kept when the screen opens again. Others sign the seed tenant in and check every value
 * stored for later screens, show the backend's message for a wrong password, open the
 * forgot-password dialog, and check that a 503 hides the loading overlay.
 */
package com.solvimex.android.paxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UserLoginActivityTest extends PaxiTestBase {

    @Test
    public void rolesAndLanguageSpinnersRelabelTheScreen() throws Exception {
        String label = adminLabel();
        prefs().edit().putString("admin_label", label).commit();
        // The labels sit in data[0], and each key holds one text per language code, for example
        // sign_in.th.
        JSONObject labels = new JSONObject(label).getJSONArray("data").getJSONObject(0);
        UserLoginActivity activity = Robolectric.setupActivity(UserLoginActivity.class);

        Spinner roles = activity.findViewById(R.id.spinner);
        // The role spinner lists tenant at position 0 and owner at position 1.
        assertEquals(labels.getJSONObject("tenant").getString("en"), roles.getItemAtPosition(0));
        assertEquals(labels.getJSONObject("owner").getString("en"), roles.getItemAtPosition(1));

        Spinner languages = activity.findViewById(R.id.spinner_lang);
        TextView signIn = activity.findViewById(R.id.btn_login);
        // Moves the clock two seconds ahead before the selection, the same as before a click.
        clickLater();
        // Position 1 is Thai, so both the button text and the stored lang switch to th.
        languages.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(labels.getJSONObject("sign_in").getString("th"), signIn.getText().toString());
        assertEquals("th", prefs().getString("lang", ""));

        // the screen opened again keeps the stored Thai
        UserLoginActivity again = Robolectric.setupActivity(UserLoginActivity.class);
        // The new instance reads lang from the preferences, so it starts in Thai without any
        // selection.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(labels.getJSONObject("sign_in").getString("th"), ((TextView) again.findViewById(R.id.btn_login)).getText().toString());
        assertEquals("th", prefs().getString("lang", ""));

        clickLater();
        // Selects position 0, English, back on the first instance.
        languages.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(labels.getJSONObject("sign_in").getString("en"), signIn.getText().toString());
        assertEquals("en", prefs().getString("lang", ""));
    }

    @Test
    public void tenantSignsInAndGoesOnToSetThePasscode() throws Exception {
        prefs().edit().putString("admin_label", adminLabel()).commit();
        UserLoginActivity activity = Robolectric.setupActivity(UserLoginActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText("tenant@paxi.test");
        ((EditText) activity.findViewById(R.id.password)).setText("tenant1234");
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        click(activity.findViewById(R.id.btn_login));

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ClientSetPasscodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        String apiUrl = prefs().getString("api_url", "");
        // api_url is the client base that the backend hands out, not the admin base used to sign
        // in.
        assertEquals(backend.clientBase(), apiUrl);
        assertEquals("TNT0001", prefs().getString("key", ""));
        assertEquals("tenant@paxi.test", prefs().getString("email", ""));
        // A new sign-in screen fills in the stored email.
        assertEquals("tenant@paxi.test", ((EditText) Robolectric.setupActivity(UserLoginActivity.class).findViewById(R.id.email)).getText().toString());
        assertEquals("tenant", prefs().getString("role", ""));
        // L1002 is the lease_id of the seed tenant's first room.
        assertEquals("L1002", prefs().getString("lease_id", ""));
        // client_label holds the raw answer of the label request made at the client base.
        assertEquals(http("GET", apiUrl + "/label?device=android&version=1.0.0", null), prefs().getString("client_label", ""));
        // the stored token is the session the backend now holds
        assertEquals("200", new JSONObject(http("POST", apiUrl + "/tenant/my_profile", "token=" + prefs().getString("token", "")
                + "&key=TNT0001&lease_id=L1002&lang=en&device=android")).getString("code"));
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessageAndStays() throws Exception {
        prefs().edit().putString("admin_label", adminLabel()).commit();
        UserLoginActivity activity = Robolectric.setupActivity(UserLoginActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText("tenant@paxi.test");
        ((EditText) activity.findViewById(R.id.password)).setText("tenant12345");
        click(activity.findViewById(R.id.btn_login));

        waitFor(() -> "Incorrect email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.RL_loading).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forgotPasswordDialogOpensWithItsLabelsAndBackClosesIt() throws Exception {
        String label = adminLabel();
        prefs().edit().putString("admin_label", label).commit();
        JSONObject labels = new JSONObject(label).getJSONArray("data").getJSONObject(0);
        UserLoginActivity activity = Robolectric.setupActivity(UserLoginActivity.class);
        // lbl_forget_ass is the forgot-password link. Its dialog is read back through
        // ShadowAlertDialog.
        click(activity.findViewById(R.id.lbl_forget_ass));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(labels.getJSONObject("forgot_pwd").getString("en"), ((TextView) dialog.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(labels.getJSONObject("email_reset_pwd").getString("en"), ((TextView) dialog.findViewById(R.id.content1)).getText().toString());
        assertEquals(labels.getJSONObject("send").getString("en"), ((TextView) dialog.findViewById(R.id.btn_send)).getText().toString());
        // The dialog's own back button dismisses it.
        click(dialog.findViewById(R.id.btn_back));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFailedSignInHidesTheOverlay() throws Exception {
        prefs().edit().putString("admin_label", adminLabel()).commit();
        // The backend goes down after the labels are stored, so only the sign-in request fails.
        backendDown();
        UserLoginActivity activity = Robolectric.setupActivity(UserLoginActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText("tenant@paxi.test");
        ((EditText) activity.findViewById(R.id.password)).setText("tenant1234");
        click(activity.findViewById(R.id.btn_login));

        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.RL_loading).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
