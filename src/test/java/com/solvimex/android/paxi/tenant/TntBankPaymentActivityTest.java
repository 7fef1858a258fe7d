/*
 * Tests the tenant's slip payment of the current month's bill for room B1-102. The rent detail
 * screen's paid dialog starts the bank payment screen for a result. That screen takes an image
 * through the content picker, uploads it and returns OK, after which the detail screen shows the
 * bill awaiting approval in yellow. The second test keeps the screen open both when upload is
 * tapped with no slip and when the upload is refused with a 403.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.solvimex.android.paxi.PaxiTestBase;
import com.solvimex.android.paxi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.YearMonth;

public class TntBankPaymentActivityTest extends PaxiTestBase {

    /** Opens the current, pending bill and asks to pay it with a slip: the payment screen's intent. */
    private Intent payWithSlip(TntRentDetailActivity detail) {
        // Waits until the rent key label has text, taken here as the sign that the bill has
        // loaded, before tapping paid.
        waitFor(() -> ((TextView) detail.findViewById(R.id.rent_key)).length() > 0);
        click(detail.findViewById(R.id.LL_paid));
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_bank));
        // The bank option starts the payment screen for a result, so the intent is read from the
        // started-for-result queue and later handed back to the detail screen together with that
        // result.
        return shadowOf(detail).getNextStartedActivityForResult().intent;
    }

    private static Intent pickedSlip() throws Exception {
        File slip = File.createTempFile("slip", ".png");
        // createTempFile has already made an empty file, so the copy needs REPLACE_EXISTING or it
        // would throw; the source path is relative, so the test must run from the module folder.
        Files.copy(Paths.get("src/main/res/drawable/green_payment.png"), slip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new Intent().setData(Uri.fromFile(slip));
    }

    @Test
    public void uploadedSlipLeavesTheBillWaitingForApproval() throws Exception {
        signIn("tenant", "en");
        YearMonth now = YearMonth.now();
        // The key is INV, the year, the month padded to two digits, then the room, so month 3
        // gives 03-B1-102 right after the year.
        String rentKey = String.format("INV%d%02d-B1-102", now.getYear(), now.getMonthValue());
        TntRentDetailActivity detail = Robolectric.buildActivity(TntRentDetailActivity.class,
                new Intent().putExtra("rent_key", rentKey)).setup().get();
        Intent payment = payWithSlip(detail);
        assertEquals(rentKey, payment.getStringExtra("billing_key"));

        TntBankPaymentActivity screen = Robolectric.buildActivity(TntBankPaymentActivity.class, payment).setup().get();
        assertEquals(rentKey, ((TextView) screen.findViewById(R.id.billing_key)).getText().toString());
        click(screen.findViewById(R.id.btn_album));
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, pickedSlip());

        click(screen.findViewById(R.id.btn_upload));
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The two screens are built apart, so Robolectric does not route the result between them;
        // it is delivered by hand with the same intent.
        shadowOf(detail).receiveResult(payment, Activity.RESULT_OK, null);
        TextView status = detail.findViewById(R.id.status_label);
        waitFor(() -> status.getText().toString().equals("Awaiting approval"));
        assertEquals(detail.getResources().getColor(R.color.mw_font_yellow), status.getCurrentTextColor());
    }

    @Test
    public void refusedOrMissingSlipKeepsTheScreenOpen() throws Exception {
        signIn("tenant", "en");
        YearMonth now = YearMonth.now();
        ActivityController<TntRentDetailActivity> detail = Robolectric.buildActivity(TntRentDetailActivity.class,
                new Intent().putExtra("rent_key", String.format("INV%d%02d-B1-102", now.getYear(), now.getMonthValue())));
        Intent payment = payWithSlip(detail.setup().get()).putExtra("s3_key", "AKIAUNKNOWNKEY");
        TntBankPaymentActivity screen = Robolectric.buildActivity(TntBankPaymentActivity.class, payment).setup().get();
        View loading = screen.findViewById(R.id.RL_loading);

        click(screen.findViewById(R.id.btn_upload));
        // With no slip chosen, the tap must leave the loading layer hidden at once, with no
        // waiting.
        assertEquals(View.GONE, loading.getVisibility());

        click(screen.findViewById(R.id.btn_album));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, pickedSlip());
        click(screen.findViewById(R.id.btn_upload));
        waitFor(() -> ShadowToast.getLatestToast() != null && loading.getVisibility() == View.GONE);
        assertFalse(screen.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("403"));
    }
}
