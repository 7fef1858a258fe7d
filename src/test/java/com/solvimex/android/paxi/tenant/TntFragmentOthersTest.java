/*
 * Tests the tenant's others tab. The first test switches the language both ways and checks the tab
 * and row labels. It then checks that each row starts its screen or dialog, and that sign-out
 * clears the token and returns to login. The rest change the password through the tab's dialog: a
 * match lets the new password sign in, a differing confirmation is refused with the old password
 * still valid, and a downed backend leaves the dialog open with its loading layer hidden.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.solvimex.android.paxi.ClientSetPasscodeActivity;
import com.solvimex.android.paxi.R;
import com.solvimex.android.paxi.UserLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TntFragmentOthersTest extends TntTestBase {

    private static String opened(TntMainAcitivity main) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next screen
        // started, in order.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void languageRelabelsAndRowsOpenTheirScreensAndSignOut() throws Exception {
        TntMainAcitivity main = startMain();
        View others = openTab(main, 4, TntFragmentOthers.class);
        JSONObject labels = labels();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        Spinner languages = others.findViewById(R.id.spinner);
        String[] tabKeys = {"rent", "meter", "home", "society", "other"};
        for (String lang : new String[]{"th", "en"}) {
            // Spinner position 0 is Thai and 1 English; the loop ends on en, so the rest of the
            // test runs in English.
            languages.setSelection(lang.equals("th") ? 0 : 1);
            // Idling the main looper lets the spinner's selection be handled before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(lang, prefs().getString("lang", ""));
            for (int i = 0; i < tabKeys.length; i++) {
                // Tab i must carry the label of tabKeys[i] in the chosen language, read from text1
                // of its custom view.
                assertEquals(labels.getJSONObject(tabKeys[i]).getString(lang), text(tabs.getTabAt(i).getCustomView(), R.id.text1));
            }
            assertEquals(labels.getJSONObject("my_profile").getString(lang), text(others, R.id.lbl_my_profile));
            assertEquals(labels.getJSONObject("lease").getString(lang), text(others, R.id.lbl_lease));
            assertEquals(labels.getJSONObject("change_pwd").getString(lang), text(others, R.id.lbl_change_pass));
            assertEquals(labels.getJSONObject("billing_history").getString(lang), text(others, R.id.lbl_history));
            assertEquals(labels.getJSONObject("sign_out").getString(lang), text(others, R.id.lbl_sign_out));
        }

        click(others.findViewById(R.id.RL_my_profile));
        assertEquals(TntProfileActivity.class.getName(), opened(main));
        click(others.findViewById(R.id.RL_lease));
        assertEquals(TntLeasePDFActivity.class.getName(), opened(main));
        click(others.findViewById(R.id.RL_history));
        assertEquals(TntRentHistoryActivity.class.getName(), opened(main));
        click(others.findViewById(R.id.RL_change_pass));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_close).performClick();

        click(others.findViewById(R.id.RL_SignOut));
        // The token is kept as an empty string rather than removed; a removed key would return the
        // null default.
        assertEquals("", prefs().getString("token", null));
        assertEquals(UserLoginActivity.class.getName(), opened(main));
        assertTrue(main.isFinishing());
    }

    /** Opens the change-password dialog of the others tab and sends the three fields. */
    private AlertDialog changePassword(String current, String typed, String confirm) throws Exception {
        // Starts its own main screen, so a caller needs no setup of its own.
        TntMainAcitivity main = startMain();
        View others = openTab(main, 4, TntFragmentOthers.class);
        click(others.findViewById(R.id.RL_change_pass));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.current_pwd)).setText(current);
        ((EditText) dialog.findViewById(R.id.new_pwd)).setText(typed);
        ((EditText) dialog.findViewById(R.id.confirm_pwd)).setText(confirm);
        click(dialog.findViewById(R.id.btn_send));
        // Waiting for the hidden loading layer serves both callers, the accepted change and the
        // refused one.
        waitFor(() -> dialog.findViewById(R.id.RL_loading).getVisibility() == View.GONE);
        return dialog;
    }

    @Test
    public void changedPasswordIsTheOneSignInTakes() throws Exception {
        // the seed's tenant types tenant1234 (stubs/seed.json)
        AlertDialog dialog = changePassword("tenant1234", "malee-5678", "malee-5678");
        assertEquals("Password Changed", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(seedUser("tenant").getString("email"));
        ((EditText) login.findViewById(R.id.password)).setText("malee-5678");
        click(login.findViewById(R.id.btn_login));
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it;
        // reaching the passcode screen shows the new password was accepted.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(ClientSetPasscodeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmationThatDiffersIsRefused() throws Exception {
        AlertDialog dialog = changePassword("tenant1234", "malee-5678", "malee-5679");
        assertTrue(dialog.isShowing());
        assertEquals(seed().getJSONObject("texts").getJSONObject("pwd_mismatch").getString("en"), ShadowToast.getTextOfLatestToast());
        // the seed password still signs in
        JSONObject user = seedUser("tenant");
        // A direct sign-in call with the seed password must still answer code 200, so the refused
        // change left the password as it was.
        assertEquals("200", new JSONObject(http("POST", backend.adminBase() + "tenant/authen", "email=" + enc(user.getString("email"))
                + "&password=" + user.getString("password") + "&device=android")).getString("code"));
    }

    @Test
    public void failedPasswordChangeHidesTheOverlayAndSaysSo() throws Exception {
        TntMainAcitivity main = startMain();
        click(openTab(main, 4, TntFragmentOthers.class).findViewById(R.id.RL_change_pass));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The backend goes down only after the dialog is open, so only the send request meets it.
        backendDown();
        click(dialog.findViewById(R.id.btn_send));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // After the failure toast, the loading layer must be hidden and the dialog still open for
        // another try.
        assertEquals(View.GONE, dialog.findViewById(R.id.RL_loading).getVisibility());
        assertTrue(dialog.isShowing());
    }
}
