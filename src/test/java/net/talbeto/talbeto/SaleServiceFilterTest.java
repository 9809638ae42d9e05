/*
 * Drives SaleService against the stub listings from a fixed search point, switching the saved tab
 * through SettingsService, refiltering and reading the filtered list. Setup loads the results once
 * so getSaleBySaleId finds the sales, and tab encodes each sale under the separator as a negative
 * id so order and separator position are checked in one list. The second test reads the no-address
 * counts and postal-code lists that filterSales leaves for the current tab.
 */
package net.talbeto.talbeto;

import android.location.Location;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.services.DatabaseService;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService.FilteredSaleList;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** The rules under the list and the map: SaleService's tab filters, their sort and the no-address counts. */
@RunWith(RobolectricTestRunner.class)
public class SaleServiceFilterTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        Location point = new Location("test");
        point.setLatitude(30.2460);
        point.setLongitude(-97.7680);
        SaleService.getInstance().setLocation(point);
        // The distance order noted here breaks ties between sales on the same date in the tab
        // assertions.
        SaleService.getInstance().GetSalesResults(); // 103, 104, 101, 106, 105, 102, 107 by distance
    }

    private static Sale sale(int id) {
        return SaleService.getInstance().getSaleBySaleId(id);
    }

    private static List<Integer> ids(Sale[] sales) {
        List<Integer> ids = new ArrayList<>();
        for (Sale sale : sales) {
            ids.add(sale.id);
        }
        return ids;
    }

    /** The tab's sales, with a minus sign on those under a separator. */
    private static List<Integer> tab(FilteredSaleList tab) {
        // The tab is saved first and the list refiltered after, so the ids below reflect this tab.
        SettingsService.getInstance().saveFilteredSaleListSetting(tab);
        SaleService.getInstance().filterSales();
        List<Integer> ids = new ArrayList<>();
        for (Sale sale : SaleService.getInstance().GetSalesResults().filteredSales) {
            // Only the first sale after the separator carries the flag: in (106, -104, 101) the
            // separator falls between 106 and 104.
            ids.add(sale.needSeparator ? -sale.id : sale.id);
        }
        return ids;
    }

    @Test
    public void tabsKeepTheirSalesByDateThenDistanceWithHiddenOnesLastAfterOneSeparator() {
        // By next date (101's past day and 106's running online sale count as today), then distance.
        assertEquals(asList(104, 101, 106, 105, 102, 103, 107), tab(FilteredSaleList.days));
        assertEquals(asList(104, 101, 106), tab(FilteredSaleList.today));
        assertEquals(asList(101, 106, 105, 102), tab(FilteredSaleList.tomorrow));
        assertEquals(asList(), tab(FilteredSaleList.fav));

        // One favourite and one sale with notes fill the fav tab; the two hidden sales move to the
        // end of each tab they belong to.
        DatabaseService.getInstance().toggleFavorite(sale(102));
        DatabaseService.getInstance().saveSaleNotes(sale(103), "Call first");
        DatabaseService.getInstance().toggleHidden(sale(101));
        DatabaseService.getInstance().toggleHidden(sale(104));
        // Notes alone put 103 in the fav tab.
        assertEquals(asList(102, 103), tab(FilteredSaleList.fav));
        // Behind the separator, 104 and 101 keep their date-then-distance order.
        assertEquals(asList(106, -104, 101), tab(FilteredSaleList.today));
        assertEquals(asList(106, 105, 102, -101), tab(FilteredSaleList.tomorrow));
        assertEquals(asList(106, 105, 102, 103, 107, -104, 101), tab(FilteredSaleList.days));
    }

    @Test
    public void noAddressSalesAreCountedPerPostalCodeWithinTheTab() {
        tab(FilteredSaleList.days);
        // 103 and 104 are both counted under postal code 78704, so each carries 2.
        assertEquals(2, sale(103).noAddressCount);
        assertEquals(2, sale(104).noAddressCount);
        assertEquals(asList(104, 103), ids(SaleService.getInstance().getSalesWithoutAddressInPostalCode("78704")));
        // A postal code with no such sale gives an empty array rather than null, since ids
        // iterates it.
        assertEquals(asList(), ids(SaleService.getInstance().getSalesWithoutAddressInPostalCode("78701")));

        tab(FilteredSaleList.today);
        // The today tab drops 103, so the count for 104 falls to 1: only the current tab's sales
        // are counted.
        assertEquals(1, sale(104).noAddressCount);
        assertEquals(asList(104), ids(SaleService.getInstance().getSalesWithoutAddressInPostalCode("78704")));
    }
}
