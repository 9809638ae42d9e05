/*
 * Checks SettingsService against its stored preferences across simulated restarts:
 * AppHost.newProcess drops the singletons while stored files stay, so getInstance after it shows
 * only what was persisted. The second test is a chain of saves in which each step depends on the
 * state the one before it left, so the steps must keep their order.
 */
package net.talbeto.talbeto;

import android.content.Context;
import android.location.Location;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of SettingsService: defaults, save and load, and what a save drops. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The app's next start runs before the next test's newProcess: leave it no non-default appearance. */
    @After
    public void tearDown() {
        AppHost.newProcess();
    }

    @Test
    public void loadsDefaultsAndReadsBackEverySavedField() {
        Settings s = SettingsService.getInstance().settings;
        // Defaults are compared as one string so a failure shows every field at once.
        assertEquals("true false 99999 30 7 0", s.searchByLocation + " " + s.searchByPostalCode + " " + s.postalCode
                + " " + s.distance + " " + s.maxDays + " " + s.appearanceMode);
        // All fifteen sale-type bits set: 32767 is 2^15 - 1.
        assertEquals(32767, SettingsService.getInstance().getSavedSaleTypeBitWiseValue());

        Settings all = new Settings();
        all.searchByLocation = false;
        all.searchByPostalCode = true;
        all.postalCode = "78664";
        all.distance = 50;
        all.maxDays = 3;
        all.appearanceMode = 2;
        all.estateSale = all.auction = all.movingSale = all.businessLiquidation = all.salesMovedOffsiteToWarehouse
                = all.byAppointmentOnly = all.onlineOnlyAuction = all.auctionHouse = all.movedOffsiteToStore = all.charitySale
                = all.outsideSale = all.singleItemType = all.buyoutCleanout = all.demolition = all.onlineEstateSale = false;
        // Saved, then a new process, so the reads below come from storage and not from the old
        // singleton.
        SettingsService.getInstance().saveSettings(all);
        AppHost.newProcess();
        // Every field set above survives the restart.
        assertTrue(SettingsService.getInstance().equals(all));
        // With every sale type off the mask is 0.
        assertEquals(0, SettingsService.getInstance().getSavedSaleTypeBitWiseValue());
    }

    @Test
    public void saveSkipsEqualSettingsAndDropsLocationsThatNoLongerApply() {
        SettingsService ss = SettingsService.getInstance();
        SaleService sales = SaleService.getInstance();
        Location point = new Location("test");
        point.setLatitude(30.243);
        point.setLongitude(-97.7695);
        ss.saveLocation(point);
        // The service's distance is set apart from the settings, so the next assertions can tell
        // whether a save touched it.
        sales.setDistance(99);

        // Default settings equal the loaded ones, so the save is skipped: the distance stays 99
        // and no distance key is written.
        ss.saveSettings(new Settings());
        assertEquals(99f, sales.getDistance(), 0);
        Context app = AppHost.app();
        assertFalse(app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).contains("distance"));

        // To postal search, same postal code: the saved point stays.
        Settings postal = new Settings();
        postal.searchByLocation = false;
        postal.searchByPostalCode = true;
        postal.distance = 50;
        ss.saveSettings(postal);
        assertEquals(50f, sales.getDistance(), 0);
        // postalCode keeps its default, the same as the loaded one, so the saved point stays.
        assertTrue(ss.hasLocationSaved());

        // Another postal code: its saved point goes.
        sales.setLocation(point);
        Settings otherCode = new Settings();
        otherCode.searchByLocation = false;
        otherCode.searchByPostalCode = true;
        otherCode.postalCode = "78664";
        ss.saveSettings(otherCode);
        // Changing the postal code removes the saved point, and needsLocation stays false while
        // postal search is on.
        assertFalse(ss.hasLocationSaved());
        assertFalse(sales.needsLocation());

        // Back to location search: the searched point goes, so the device is asked for a fix.
        ss.saveSettings(new Settings());
        // needsLocation turns true only after the switch back to location search.
        assertTrue(sales.needsLocation());
    }
}
