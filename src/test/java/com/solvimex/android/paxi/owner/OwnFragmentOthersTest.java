/*
 * Tests the owner's others tab, at tab index 4. The language spinner relabels the toolbar,
 * sign-out label and every tab. The change-password dialog refuses bad input with the backend's
 * messages and accepts the right one. Sign-out clears the stored token and starts the sign-in
 * screen. The send helper types the three password fields and waits for the request to finish, and
 * each password test goes through it.
 */
package com.solvimex.android.paxi.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.solvimex.android.paxi.R;
import com.solvimex.android.paxi.UserLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OwnFragmentOthersTest extends OwnerTestBase {

    @Test
    public void languageSpinnerRelabelsTabsTitleAndSignOut() throws Exception {
        OwnMainActivity activity = startMain();
        View v = openTab(activity, 4, OwnFragmentOthers.class).getView();
        JSONObject labels = new JSONObject(adminLabel()).getJSONArray("data").getJSONObject(0);
        Spinner spinner = v.findViewById(R.id.spinner);
        // Spinner position 0 is expected to select "th" and position 1 "en", in that order.
        String[] lang = {"th", "en"};
        for (int position = 0; position < 2; position++) {
            clickLater();
            spinner.setSelection(position);
            // Runs the work posted to the main thread, so the labels are updated before they are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            String l = lang[position];
            assertEquals(l, prefs().getString("lang", ""));
            assertEquals(labels.getJSONObject("other").getString(l), text(v, R.id.toolbar_title));
            assertEquals(labels.getJSONObject("sign_out").getString(l), text(v, R.id.lbl_sign_out));
            TabLayout tabs = activity.findViewById(R.id.tab_layout);
            // The label keys are listed in tab order, from position 0 to 4.
            String[] keys = {"room_all", "rent", "home", "society", "other"};
            for (int t = 0; t < keys.length; t++) {
                assertEquals(labels.getJSONObject(keys[t]).getString(l), text(tabs.getTabAt(t).getCustomView(), R.id.text1));
            }
        }
    }

    @Test
    public void changePasswordRefusesAWrongCurrentOrDifferingConfirmation() throws Exception {
        AlertDialog dialog = openPasswordDialog();

        // the seed's owner types owner1234; a refusal leaves the password as it was, which the last try proves
        // each refusal shows the backend's message (stubs/seed.json's texts)
        String[][] refused = {{"owner0000", "owner5678", "owner5678", "wrong_pwd"}, {"owner1234", "owner5678", "owner8765", "pwd_mismatch"}};
        for (String[] typed : refused) {
            send(dialog, typed);
            assertTrue(dialog.isShowing());
            assertEquals(seed().getJSONObject("texts").getJSONObject(typed[3]).getString("en"), ShadowToast.getTextOfLatestToast());
        }
        send(dialog, new String[]{"owner1234", "owner5678", "owner5678"});
        // A successful change closes the dialog instead of hiding the loading layer.
        waitFor(() -> !dialog.isShowing());
        assertEquals("Password Changed", ShadowToast.getTextOfLatestToast());
    }

    /** The owner's others tab with its change-password dialog open. */
    private AlertDialog openPasswordDialog() throws Exception {
        View v = openTab(startMain(), 4, OwnFragmentOthers.class).getView();
        click(v.findViewById(R.id.RL_change_pass));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills the three fields from typed[0] to typed[2] and taps send; typed[3], when present, is
     * left to the caller.
     */
    private static void send(AlertDialog dialog, String[] typed) {
        ((EditText) dialog.findViewById(R.id.current_pwd)).setText(typed[0]);
        ((EditText) dialog.findViewById(R.id.new_pwd)).setText(typed[1]);
        ((EditText) dialog.findViewById(R.id.confirm_pwd)).setText(typed[2]);
        View loading = dialog.findViewById(R.id.RL_loading);
        click(dialog.findViewById(R.id.btn_send));
        // The layer shows at once on tap, before the answer, which also proves a request was sent.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // A refusal leaves the dialog open with the layer hidden, and a success closes the dialog,
        // so either one ends the wait.
        waitFor(() -> loading.getVisibility() == View.GONE || !dialog.isShowing());
    }

    @Test
    public void signOutClearsTheTokenAndOpensSignIn() throws Exception {
        OwnMainActivity activity = startMain();
        View v = openTab(activity, 4, OwnFragmentOthers.class).getView();
        click(v.findViewById(R.id.RL_SignOut));
        // The null default tells a removed key apart from one set to the empty string, and the
        // test expects the empty string.
        assertEquals("", prefs().getString("token", null));
        assertEquals(UserLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** A failed change request hides the dialog's loading layer and shows the error. */
    @Test
    public void aFailedPasswordChangeHidesTheLoadingLayerAndShowsTheError() throws Exception {
        AlertDialog dialog = openPasswordDialog();
        backendDown();
        send(dialog, new String[]{"owner1234", "owner5678", "owner5678"});
        // On failure the dialog stays open, so the user can try again.
        assertTrue(dialog.isShowing());
        assertEquals("Service Unavailable", ShadowToast.getTextOfLatestToast());
    }
}
