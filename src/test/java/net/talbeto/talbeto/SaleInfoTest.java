/*
 * Tests the sale info screen opened from a sale's details: directions text, the description HTML
 * loaded into a WebView, and taps on links in that HTML. tapLink hands a hand-built request to the
 * WebView's client, as the WebView would on a tap, then reads the intent that started. Click
 * logging is checked by counting bodies posted to the sales portal, which must rise for a bid
 * sale's link and stay the same for a buy sale's.
 */
package net.talbeto.talbeto;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.ListActivity;
import net.talbeto.talbeto.activities.SaleDetailsActivity;
import net.talbeto.talbeto.activities.SaleInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import static net.talbeto.talbeto.SaleDetailsTest.details;
import static net.talbeto.talbeto.SaleDetailsTest.list;
import static net.talbeto.talbeto.SaleDetailsTest.opened;
import static net.talbeto.talbeto.SaleDetailsTest.tap;
import static net.talbeto.talbeto.SaleDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: directions and description of a sale, opened from its details; links open the auction URL. */
@RunWith(RobolectricTestRunner.class)
public class SaleInfoTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
    }

    private static SaleInfoActivity info(ListActivity list, int saleId) {
        SaleDetailsActivity d = details(list, saleId);
        tap(d, R.id.descriptionIcon);
        SaleInfoActivity info = AppHost.follow(d);
        WebView web = info.findViewById(R.id.saleDescription);
        // Directions and description load separately, so the wait covers both before the screen is
        // used.
        assertTrue(AppHost.waitFor(() -> text(info, R.id.directions).length() > 0 && shadowOf(web).getLastLoadDataWithBaseURL() != null));
        return info;
    }

    private static String html(SaleInfoActivity info) {
        // The last HTML passed to loadDataWithBaseURL, not what a browser would render.
        return shadowOf((WebView) info.findViewById(R.id.saleDescription)).getLastLoadDataWithBaseURL().data;
    }

    /** Taps a link in the description as the WebView reports it to its client; returns the URL opened. */
    private static String tapLink(SaleInfoActivity info, String link) {
        WebView web = info.findViewById(R.id.saleDescription);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // True means the app handled the link itself rather than letting the WebView navigate;
        // opened() then reads the intent it started.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request));
        return opened(info);
    }

    private static long clicksLogged(int saleId) {
        return AppHost.server().postedBodies("www.sales-portal.example").stream().filter(b -> b.contains("\"saleId\":" + saleId)).count();
    }

    @Test
    public void showsDirectionsAndDescriptionAndOpensTheAuction() {
        ListActivity list = list();
        SaleInfoActivity estate = info(list, 101);
        assertEquals("Park on Oak Bend Dr and enter through the side gate.", text(estate, R.id.directions));
        // Font tags, style attributes and links are gone; their texts stay.
        assertTrue(html(estate).endsWith("<p>Three floors of mid-century furniture, hand tools and <b>vinyl records</b>.</p>"
                + "<p>Cash and cards accepted. More photos on our site.</p>"));

        Calendar day = Calendar.getInstance();
        // Two days ahead of today, formatted with the default locale as the expected reveal date
        // for sale 103.
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals("The address will be available at 6:00PM on " + new SimpleDateFormat("EEEE, MMMM d, yyyy").format(day.getTime()),
                text(info(list, 103), R.id.directions));

        // An ATG buy sale: buy header, the tap opens the auction, no click is logged.
        SaleInfoActivity buy = info(list, 106);
        // Read before the tap, so the final check proves the tap logged nothing for sale 106.
        long buyClicks = clicksLogged(106);
        assertTrue(html(buy).contains("<a href=\"https://www.talbeto.net/online-sales/106\">Buy on TalbeTo.NET</a>"));
        assertEquals("https://www.talbeto.net/online-sales/106", tapLink(buy, "https://www.talbeto.net/online-sales/106"));

        // A bid sale elsewhere: bid header, font tags gone, the tap on any link logs a third-party click.
        SaleInfoActivity bid = info(list, 105);
        assertEquals("Online only; pick-up at 88 Rainey St after the auction.", text(bid, R.id.directions));
        assertTrue(html(bid).contains("<a href=\"https://bids.auction-house.example/sales/105\">Bid on Seller's Website</a>"));
        assertTrue(html(bid).contains("<p>Bidding opens tomorrow. Pick-up within 3 days.</p>"));
        long before = clicksLogged(105);
        assertEquals("https://bids.auction-house.example/sales/105", tapLink(bid, "https://bids.auction-house.example/sales/105"));
        // Exactly one more logged click for sale 105; the log arrives after the link opens, so it
        // is polled.
        assertTrue(AppHost.waitFor(() -> clicksLogged(105) == before + 1));
        assertEquals(buyClicks, clicksLogged(106));
    }
}
