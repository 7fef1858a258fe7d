/*
 * Opens the tenant's meter tab and checks that its web view loads the chart URL of the seed's
 * lease, then that back returns to the home tab.
 */
package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;

import com.solvimex.android.paxi.R;

import org.junit.Test;

public class TntFragmentMeterTest extends TntTestBase {

    @Test
    public void meterTabOpensTheChartAndBackReturnsHome() throws Exception {
        TntMainAcitivity main = startMain();
        View meter = openTab(main, 1, TntFragmentMeter.class);
        String chart = answer("meter/today", "").getJSONArray("data").getJSONObject(0).getString("url_chart");
        assertTrue(chart.endsWith("/chart/" + seedLease().getString("lease_id")));
        // The URL is loaded exactly as the backend gives it.
        assertEquals(chart, shadowOf((WebView) meter.findViewById(R.id.WV_owner)).getLastLoadedUrl());

        main.onBackPressed();
        // Back selects tab 2, the home tab in the order rent, meter, home, society, other.
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        waitFor(() -> shown(main) instanceof TntFragmentHome);
    }
}
