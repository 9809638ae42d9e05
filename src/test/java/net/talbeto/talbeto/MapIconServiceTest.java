/*
 * Pins down how MapIconService.getIconResourceIdForSale picks a marker drawable from a sale's
 * status, type, address state, the active filter tab and the dots flag. Sales are built by hand
 * with only the fields the rules read. The stack cases instead load real sales around a fixed
 * point through SaleService. icon turns the returned resource id into its entry name so the
 * expectations read as drawable names.
 */
package net.talbeto.talbeto;

import android.location.Location;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.services.MapIconService;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;
import net.talbeto.talbeto.services.SettingsService.FilteredSaleList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The rules by which MapIconService names a marker's drawable. */
@RunWith(RobolectricTestRunner.class)
public class MapIconServiceTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void colourGoesByFavouriteThenTomorrowTabThenToday() {
        // Colour rules: a favourite is green. On the Tomorrow tab, a sale on tomorrow is red even
        // if it is also on today. Otherwise a sale on today is blue, a sale only on tomorrow is
        // red, and any other sale is grey.
        assertEquals("blue_tag", icon(sale(1, false, true, false), FilteredSaleList.today, false));
        assertEquals("red_tag", icon(sale(1, false, false, true), FilteredSaleList.today, false));
        assertEquals("grey_tag", icon(sale(1, false, false, false), FilteredSaleList.days, false));
        assertEquals("blue_tag", icon(sale(1, false, true, true), FilteredSaleList.days, false));
        assertEquals("red_tag", icon(sale(1, false, true, true), FilteredSaleList.tomorrow, false));
        Sale favourite = sale(1, false, true, true);
        favourite.favoriteStatus = FavoriteStatus.HasNotes;
        assertEquals("green_tag", icon(favourite, FilteredSaleList.tomorrow, false));
    }

    @Test
    public void typeNamesAndTheNoAddressSuffix() {
        // Each single-bit type maps to its own name; 3 has two bits set and yields tag, the same
        // as 1.
        int[] types = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 3};
        String[] names = {"tag", "gavel", "truck", "briefcase", "building", "phone", "globe_na", "hand", "cart", "heart",
                "sun", "ticket", "archive", "wrench", "tags_na", "tag"};
        for (int i = 0; i < types.length; i++) {
            assertEquals("blue_" + names[i], icon(sale(types[i], false, true, false), FilteredSaleList.today, false));
            // Names that already end in _na keep a single suffix in the no-address variant, so
            // globe_na stays globe_na.
            assertEquals("blue_" + names[i].replace("_na", "") + "_na", icon(sale(types[i], true, true, false), FilteredSaleList.today, false));
        }
    }

    @Test
    public void noAddressSalesGetStacksGreyMarkersOrTheirOwnIcon() {
        // a lone no-address sale: its own icon when it is on today or tomorrow, else grey (a grey marker among dots)
        assertEquals("blue_truck_na", icon(sale(4, true, true, false), FilteredSaleList.days, true));
        assertEquals("grey_truck_na", icon(sale(4, true, false, false), FilteredSaleList.days, false));
        assertEquals("greymarker", icon(sale(4, true, false, false), FilteredSaleList.days, true));
        // With dots, only a no-address grey sale becomes greymarker; an addressed grey sale keeps
        // its icon.
        assertEquals("grey_truck", icon(sale(4, false, false, false), FilteredSaleList.days, true));

        // 103 (days 3-4) and 104 (today) share 78704 without an address: the stack's colour follows the sale's status
        SettingsService.getInstance().saveFilteredSaleListSetting(FilteredSaleList.days);
        Location point = new Location("test");
        point.setLatitude(30.2460);
        point.setLongitude(-97.7680);
        SaleService.getInstance().setLocation(point);
        SaleService.getInstance().GetSalesResults();
        Sale later = SaleService.getInstance().getSaleBySaleId(103);
        assertEquals("blue_stack_na", icon(SaleService.getInstance().getSaleBySaleId(104), FilteredSaleList.days, false));
        assertEquals("blue_stack_na", icon(SaleService.getInstance().getSaleBySaleId(104), FilteredSaleList.days, true));
        assertEquals("grey_stack_na", icon(later, FilteredSaleList.days, false));
        // With dots, a grey stack becomes greymarker_dark rather than greymarker.
        assertEquals("greymarker_dark", icon(later, FilteredSaleList.days, true));
        later.saleGoingOnTomorrow = true;
        // Setting the status fields directly changes the stack colour: tomorrow gives red, and
        // favourited then gives green even with dots.
        assertEquals("red_stack_na", icon(later, FilteredSaleList.days, false));
        later.favoriteStatus = FavoriteStatus.Favorited;
        assertEquals("green_stack_na", icon(later, FilteredSaleList.days, true));
    }

    private static Sale sale(int type, boolean noAddress, boolean today, boolean tomorrow) {
        Sale sale = new Sale();
        sale.type = type;
        sale.noAddress = noAddress;
        // A count of 1 makes the sale a lone no-address sale, not a stack.
        sale.noAddressCount = noAddress ? 1 : 0;
        sale.saleGoingOnToday = today;
        sale.saleGoingOnTomorrow = tomorrow;
        sale.favoriteStatus = FavoriteStatus.Unfavorited;
        return sale;
    }

    private static String icon(Sale sale, FilteredSaleList filter, boolean dots) {
        int id = MapIconService.getInstance().getIconResourceIdForSale(sale, filter, dots);
        return AppHost.app().getResources().getResourceEntryName(id);
    }
}
