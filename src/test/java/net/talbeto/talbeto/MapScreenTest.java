/*
 * Exercises MapActivity after a launch at a fixed fix with sales loaded. It covers marker icons,
 * the single-sale callout and its heart, address and more buttons, the list shown for a no-address
 * stack, and the refresh, pan-search and home controls. Markers are matched by their snippet,
 * which holds the sale id; the user pin has none. describe names the drawable each icon came from,
 * through either its resource id or its bitmap's shadow description.
 */
package net.talbeto.talbeto;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.MapActivity;
import net.talbeto.talbeto.activities.SaleDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the map's markers, callouts and their buttons, refresh, home and the search after a pan. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Set in setUp only after sales have loaded, so each test starts with markers on the map.
     */
    private MapActivity map;
    private GoogleMap googleMap;

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
        map = (MapActivity) AppHost.launch();
        waitForSales();
        googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void showsMarkersAndTheCalloutWithItsButtons() {
        // The default filter shows three sales; the pin has a null snippet, and the camera starts
        // on the fix at zoom 9.4.
        assertEquals("[104 blue_heart_na, 101 blue_tag, 106 blue_tags_na, null user_pin]", markers().toString());
        assertEquals("You are here", marker(null).getTitle());
        assertAt(new LatLng(30.2460, -97.7680), googleMap.getCameraPosition().target);
        assertEquals(9.4f, googleMap.getCameraPosition().zoom, 0.001f);

        googleMap.clickMarker(marker("101"));
        String callout = AppHost.screenText(map);
        for (String text : new String[]{"Mid-Century House Contents", "by Oak Bend Estate Services", "Today 8am - 11:59pm", "1204 Oak Bend Dr, Austin", "0.3 mi"}) {
            assertTrue(text, callout.contains(text));
        }
        assertTrue(((TextView) map.findViewById(R.id.marker_sale_dates)).getText().length() > 0);
        TextView heart = map.findViewById(R.id.favIcon);
        assertEquals("\uf08a", heart.getText().toString());

        // Tapping the heart favourites the sale: its glyph changes, and the marker is redrawn with
        // the green icon.
        heart.performClick();
        AppHost.idle();
        assertEquals("\uf004", heart.getText().toString());
        assertEquals("101 green_tag", describe(marker("101")));

        map.findViewById(R.id.marker_sale_address).performClick();
        Intent maps = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The address tap opens a maps query built from the street, city, state and postal code,
        // URL-encoded.
        assertEquals("http://maps.google.com/maps?q=1204%20Oak%20Bend%20Dr%20Austin%2C%20TX%2078704", maps.getDataString());

        ((View) map.findViewById(R.id.moreIcon).getParent()).performClick();
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(SaleDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101, details.getIntExtra("sale_id", 0));

        googleMap.clickMap(new LatLng(30.25, -97.76));
        // Tapping elsewhere on the map collapses the callout to height 0.
        assertEquals(0, map.findViewById(R.id.marker_info).getLayoutParams().height);
    }

    @Test
    public void noAddressSalesSharingAPostalCodeOpenTheirList() {
        map.findViewById(R.id.days).performClick();
        AppHost.idle();
        // On the days tab, 103 shares 104's postal code without an address, so 104 shows the stack
        // icon.
        assertEquals("104 blue_stack_na", describe(marker("104")));

        googleMap.clickMarker(marker("104"));
        AppHost.idle();
        assertTrue(map.findViewById(R.id.multipleMarkerInfo).getLayoutParams().height > 0);
        assertEquals(0, map.findViewById(R.id.marker_info).getLayoutParams().height);
        assertEquals("2 sales in the 78704 postal code", ((TextView) map.findViewById(R.id.multipleMarkerSubtitle)).getText().toString());
        ListView rows = map.findViewById(R.id.mapMarkerListView);
        assertEquals(2, rows.getAdapter().getCount());

        // Row 1 of the stack's list is 103.
        rows.performItemClick(null, 1, 1);
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(SaleDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(103, details.getIntExtra("sale_id", 0));
    }

    @Test
    public void refreshSearchesAroundTheMapCentreAndHomeGoesBack() {
        map.findViewById(R.id.days).performClick();
        AppHost.idle();
        LatLng roundRock = new LatLng(30.5083, -97.6789);
        googleMap.dragTo(roundRock);
        // After the pan settles, the crosshair shows, but Round Rock lies within the 30-mile
        // distance, so no search runs by itself and the pin stays at the old search.
        idleFor(2000);
        assertEquals(View.VISIBLE, map.findViewById(R.id.crosshair).getVisibility());
        assertAt(new LatLng(30.2460, -97.7680), marker(null).getPosition());

        map.findViewById(R.id.map_refresh).performClick();
        waitForSales();
        // Refresh searches around the map centre, and the pin moves there.
        assertAt(roundRock, marker(null).getPosition());

        // about 33 miles south of the last search, past the 30-mile distance; Round Rock's 107 drops
        LatLng south = new LatLng(30.05, -97.85);
        googleMap.dragTo(south);
        // The pan-search fires between 1400 and 1600 ms after a pan that ends beyond the search
        // distance; the pin moves only after the extra 200 ms.
        idleFor(1400);
        assertAt(roundRock, marker(null).getPosition());
        idleFor(200);
        waitForSales();
        assertAt(south, marker(null).getPosition());
        // Six sales plus the pin, with 107 dropped.
        assertEquals(7, markers().size());
        assertTrue(markers().toString(), !markers().contains("107 grey_tag"));

        map.findViewById(R.id.map_center).performClick();
        waitForSales();
        assertAt(new LatLng(30.2460, -97.7680), marker(null).getPosition());
        assertAt(new LatLng(30.2460, -97.7680), googleMap.getCameraPosition().target);
        assertEquals(9.4f, googleMap.getCameraPosition().zoom, 0.001f);
        // Home searches at the fix again, giving seven sales plus the pin, and resets the camera.
        assertEquals(8, markers().size());

        // Home with location services off stops at their dialog and leaves refresh usable.
        AppHost.turnLocationOff();
        map.findViewById(R.id.map_center).performClick();
        // Home stops at the location dialog and must leave refresh enabled.
        assertTrue(map.findViewById(R.id.map_refresh).isEnabled());
    }

    private void waitForSales() {
        assertTrue(AppHost.waitForSales(map));
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.toString(), actual.toString());
    }

    private static void idleFor(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Marker marker(String saleId) {
        for (Marker marker : googleMap.getMarkers()) {
            // String.valueOf turns a null id and a null snippet into the same text, so
            // marker(null) finds the pin.
            if (String.valueOf(saleId).equals(String.valueOf(marker.getSnippet()))) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + saleId);
    }

    private List<String> markers() {
        List<String> list = new ArrayList<>();
        for (Marker marker : googleMap.getMarkers()) {
            list.add(describe(marker));
        }
        return list;
    }

    /** The sale id and the drawable that the icon was made from (the not-viewed overlay is drawn after it). */
    private String describe(Marker marker) {
        // An icon made straight from a resource keeps its id; a composed bitmap is named from the
        // first drawable in its shadow description, or "?" when none is found.
        if (marker.getIcon().getBitmap() == null) {
            return marker.getSnippet() + " " + map.getResources().getResourceEntryName(marker.getIcon().getResourceId());
        }
        Matcher m = Pattern.compile("drawable/(\\w+)").matcher(shadowOf(marker.getIcon().getBitmap()).getDescription());
        return marker.getSnippet() + " " + (m.find() ? m.group(1) : "?");
    }
}
