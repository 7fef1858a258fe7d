/*
 * Checks TntLeasePDFActivity when it is started with an empty url_pdf. It must fetch the lease URL
 * from the backend's lease call and load it into its WebView. With backendDown() in effect, it
 * must show a toast and hide its loading overlay.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.solvimex.android.paxi.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TntLeasePDFActivityTest extends TntTestBase {

    @Test
    public void leaseOpensTheLeaseUrl() throws Exception {
        signIn("tenant", "en");
        // the others tab starts it with an empty url_pdf; the screen asks tenant/lease for the URL
        TntLeasePDFActivity screen = Robolectric.buildActivity(TntLeasePDFActivity.class,
                new Intent().putExtra("url_pdf", "")).setup().get();
        WebView page = screen.findViewById(R.id.WV_owner);
        // The URL is not known when the screen starts, so the test waits until the WebView has
        // loaded any URL.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        String url = answer("lease", "").getJSONArray("data").getJSONObject(0).getString("url_pdf");
        // The backend's URL must end with /lease/ followed by the seed lease's id.
        assertTrue(url.endsWith("/lease/" + seedLease().getString("lease_id")));
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void failedLeaseRequestHidesTheOverlayAndSaysSo() throws Exception {
        assertFailedLoadHidesTheOverlayAndSaysSo(TntLeasePDFActivity.class,
                new Intent().putExtra("url_pdf", ""));
    }
}
