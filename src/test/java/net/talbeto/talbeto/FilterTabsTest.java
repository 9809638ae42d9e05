/*
 * Checks that picking a filter tab saves it in SettingsService and redraws both the list and the
 * map, with a tab changed on one screen checked on the other. It also checks what the list shows
 * when a tab is empty. The helpers read the sale names from the list rows, the map markers by
 * snippet or title, and a view's layout height, which is how the list swaps panels.
 */
package net.talbeto.talbeto;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.ListActivity;
import net.talbeto.talbeto.activities.MapActivity;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 5: the FAV, TODAY, TOMORROW and N-DAYS tabs on the list and the map. */
@RunWith(RobolectricTestRunner.class)
public class FilterTabsTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
    }

    static List<String> saleNames(ListActivity list) {
        List<String> names = new ArrayList<>();
        for (View row : ListScreenTest.rows(list)) {
            // Rows without a saleName view are skipped, so only sale rows are counted.
            if (row.findViewById(R.id.saleName) != null) {
                names.add(ListScreenTest.text(row, R.id.saleName));
            }
        }
        return names;
    }

    private static List<String> markers(MapActivity map) {
        List<String> snippets = new ArrayList<>();
        for (Marker marker : ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers()) {
            // Sale markers carry the sale id as snippet; the user's pin has no snippet, so its
            // title is used.
            snippets.add(marker.getSnippet() != null ? marker.getSnippet() : marker.getTitle());
        }
        return snippets;
    }

    private static int height(ListActivity list, int id) {
        // The list hides a panel with height 0 and shows one with MATCH_PARENT or WRAP_CONTENT.
        return list.findViewById(id).getLayoutParams().height;
    }

    @Test
    public void aTabIsSavedAppliedAndRedrawsBothScreens() {
        MapActivity map = (MapActivity) AppHost.launch();
        assertTrue(AppHost.waitForSales(map));
        ((NavigationView) map.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_list, 0);
        ListActivity list = AppHost.follow(map);
        assertTrue(AppHost.waitForSales(list));
        assertEquals(Arrays.asList("Church Rummage Sale", "Mid-Century House Contents", "Online Estate Sale: Art and Jewelry"), saleNames(list));
        // The days tab is labelled from maxDays, 7 by default.
        assertEquals("7-DAYS", ListScreenTest.text(list.getWindow().getDecorView(), R.id.days));

        list.findViewById(R.id.tomorrow).performClick();
        // Runs the posted work so both screens have redrawn before the checks.
        AppHost.idle();
        assertEquals(SettingsService.FilteredSaleList.tomorrow, SettingsService.getInstance().loadFilteredSaleListSetting());
        // The selected tab is marked by having a background, and the others have none.
        assertNotNull(list.findViewById(R.id.tomorrow).getBackground());
        assertNull(list.findViewById(R.id.today).getBackground());
        assertEquals(Arrays.asList("Mid-Century House Contents", "Online Estate Sale: Art and Jewelry",
                "Online Auction: Tools and Collectibles", "Downtown Office Auction"), saleNames(list));
        assertEquals("Tomorrow 9am - 3:30pm", ListScreenTest.text(ListScreenTest.rows(list)[0], R.id.saleTime));
        // The list's tab change must also reach the map: one marker per sale, named by id, then
        // the user's pin.
        assertEquals(Arrays.asList("101", "106", "105", "102", "You are here"), markers(map));

        // No favourites: the list shows the no-favourites panel and the map only the user's pin.
        map.findViewById(R.id.fav).performClick();
        AppHost.idle();
        assertEquals(SettingsService.FilteredSaleList.fav, SettingsService.getInstance().loadFilteredSaleListSetting());
        assertEquals(0, height(list, R.id.swipe_refresh));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, height(list, R.id.noFavsLayout));
        assertTrue(AppHost.screenText(list).contains("No favorites yet. Tap the heart on a sale to add it here."));
        assertEquals(Arrays.asList("You are here"), markers(map));
    }

    @Test
    public void anEmptyTabPointsToTheSalesInTheDaysTab() {
        // Writes the distance before the list opens, so the search uses 10 instead of the default
        // 30.
        ListScreenTest.prefs().edit().putInt("distance", 10).commit();
        AppHost.giveLocation(30.5083, -97.6789); // Round Rock: one sale within 10 miles, on day 5

        ListActivity list = ListScreenTest.openList();
        assertEquals(0, height(list, R.id.swipe_refresh));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, height(list, R.id.noSalesScrollView));
        // The empty tab counts the sales in the days tab and names that tab by its label.
        assertEquals("No sales here, but there is 1 sale listed in the 7-DAYS tab.", ListScreenTest.text(list.getWindow().getDecorView(), R.id.noSalesTitle));

        list.findViewById(R.id.days).performClick();
        AppHost.idle();
        // After switching to the days tab the list is back and the empty-state panel is collapsed.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, height(list, R.id.swipe_refresh));
        assertEquals(0, height(list, R.id.noSalesFrame));
        assertEquals(Arrays.asList("Farmhouse Estate Sale"), saleNames(list));
    }
}
