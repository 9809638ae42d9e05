/*
 * Each test starts a fresh app process with a fixed location, launches the map and waits for the
 * first sales load before driving it. The first test reads analytics events from the Robolectric
 * log under the analytics tag. The second polls the stub server's recorded POST bodies, because
 * those posts happen asynchronously.
 */
package net.talbeto.talbeto;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.MapActivity;
import net.talbeto.talbeto.activities.SaleInfoActivity;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: screen views, clicks and errors reach the analytics stand-in; the city page view and third-party clicks reach the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private MapActivity map;

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
        map = (MapActivity) AppHost.launch();
        AppHost.waitForSales(map);
    }

    @Test
    public void screenViewsClicksAndErrorsAreLogged() {
        // Switching to the tomorrow tab and then refreshing produce the screen-view and click
        // events checked below; the refresh starts a new load, so the test waits again.
        map.findViewById(R.id.tomorrow).performClick();
        map.findViewById(R.id.map_refresh).performClick();
        AppHost.waitForSales(map);
        // a sale that the server no longer knows: 404
        Sale gone = new Sale();
        gone.id = 999;
        // This lookup should fail and log an error event that names the method.
        SaleService.getInstance().getOwnerInfo(gone);

        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Each message is an event name followed by its parameters, and the assertions match
            // the whole string.
            events.add(item.msg);
        }
        assertTrue(events.toString(), events.contains("screen_view {message=Map Tomorrow, screen_class=/TX/Austin/78704, screen_name=Austin, TX Estate Sales around 78704}"));
        assertTrue(events.toString(), events.contains("Map_Refresh {message=Android click}"));
        assertTrue(events.toString(), events.contains("App_Error_Android {message=io exception, method=getOwnerInfo}"));
    }

    @Test
    public void cityPageViewAndThirdPartyClicksReachTheServer() {
        // The trailing & keeps the check from matching a longer id that merely starts with this
        // one.
        String cid = "cid=" + SettingsService.getInstance().getUUIDString() + "&";
        assertTrue(AppHost.waitFor(() -> AppHost.server().postedBodies("www.google-analytics.com/collect").stream()
                .anyMatch(body -> body.startsWith("v=1&t=pageview&") && body.contains(cid) && body.contains("&dp=/TX/Austin/78704&"))));

        // The exact JSON the click report should post, with slashes escaped as the JSON encoder
        // writes them.
        String click = "{\"saleId\":105,\"orgId\":34,\"auctionUrl\":\"https:\\/\\/bids.auction-house.example\\/sales\\/105\",\"auctionUrlIsAtgUrl\":false}";
        // Counting before and after keeps an earlier post of the same body, from another load,
        // from satisfying the check.
        int before = Collections.frequency(AppHost.server().postedBodies("www.sales-portal.example"), click);
        SaleInfoActivity info = Robolectric.buildActivity(SaleInfoActivity.class,
                new Intent(map, SaleInfoActivity.class).putExtra("sale_id", 105)).setup().get();
        WebView description = info.findViewById(R.id.saleDescription);
        // Calls the description's link handling directly; that call should post the click report.
        shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, (WebResourceRequest) null);
        assertTrue(AppHost.waitFor(() -> Collections.frequency(AppHost.server().postedBodies("www.sales-portal.example"), click) > before));
    }
}
