/*
 * Drives SettingsActivity under Robolectric and checks that what the user changes is saved on
 * pause and used by SettingsService and the next map search. openSettings and backToMap move
 * between screens through the navigation drawer, taking the next started intent from the shadow
 * activity, and step clicks the view beside a counter in its row. The first test needs the stub
 * sales and the device location from setUp; the other two build Settings on its own and read the
 * saved values after a pause.
 */
package net.talbeto.talbeto;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.navigation.NavigationView;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.MapActivity;
import net.talbeto.talbeto.activities.SettingsActivity;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the settings screen, saved when it pauses and used by the next search. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
        // Stored files outlive newProcess, so the tab is pinned here and the map's markers do not
        // depend on a tab saved by an earlier test.
        SettingsService.getInstance().saveFilteredSaleListSetting(SettingsService.FilteredSaleList.days);
    }

    /** The app's next start runs before the next test's newProcess: leave it no non-default appearance. */
    @After
    public void tearDown() {
        AppHost.newProcess();
    }

    /** Opens Settings from the drawer of the given screen. */
    static ActivityController<SettingsActivity> openSettings(Activity from) {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The drawer action only records the intent; building the activity from it and calling
        // setup runs the screen up to resume.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** Leaves Settings for the map through the drawer, as a user does, and returns the new map. */
    static MapActivity backToMap(ActivityController<SettingsActivity> settings) {
        ((NavigationView) settings.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_map, 0);
        // Pausing saves the settings before follow builds the new map, so that map's search reads
        // them.
        settings.pause().stop();
        return AppHost.follow(settings.get());
    }

    /** Taps the stepper beside the counter (-1 the minus, +1 the plus) the given number of times. */
    private static String step(TextView counter, int side, int times) {
        // The steppers sit beside the counter in the same row: side -1 is the view just before it,
        // +1 the one just after.
        ViewGroup row = (ViewGroup) counter.getParent();
        for (int i = 0; i < times; i++) {
            row.getChildAt(row.indexOfChild(counter) + side).performClick();
        }
        return counter.getText().toString();
    }

    @Test
    public void changedSettingsAreSavedOnPauseAndUsedByTheNextSearch() {
        MapActivity map = (MapActivity) AppHost.launch();
        // Before any change all seven stub sales are on the map.
        assertTrue(LocationSearchTest.markers(map).startsWith("[101, 102, 103, 104, 105, 106, 107] "));
        // Waits until the postal code of the located point is stored, so Settings opens with it in
        // place.
        assertTrue(AppHost.waitFor(() -> "78704".equals(SettingsService.getInstance().settings.postalCode)));
        ActivityController<SettingsActivity> controller = openSettings(map);
        SettingsActivity settings = controller.get();
        TextView distance = settings.findViewById(R.id.numberDistance);
        TextView days = settings.findViewById(R.id.numberDays);
        assertEquals("30 7", distance.getText() + " " + days.getText());
        // The expected values are where the counters end up, not the start plus or minus the taps:
        // eight taps take the distance from 30 to 100, and the days counter shows 2 after six taps
        // down from 7.
        assertEquals("100", step(distance, 1, 8));
        assertEquals("10", step(distance, -1, 10));
        assertEquals("2", step(days, -1, 6));
        assertEquals("14", step(days, 1, 13));
        settings.findViewById(R.id.onlineOnlyAuctionSwitch).performClick();
        ((Spinner) settings.findViewById(R.id.appearanceSpinner)).setSelection(2);
        // Idling lets the spinner's selection listener run before night mode is checked.
        AppHost.idle();
        // Index 2 of the appearance spinner turns night mode on.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        MapActivity next = backToMap(controller);
        // 10 miles drops 107, 14 days brings 108, online-only auctions (105) are off.
        assertTrue(LocationSearchTest.markers(next).startsWith("[101, 102, 103, 104, 106, 108] "));
        // The new map's text shows the 14-day range.
        assertTrue(AppHost.screenText(next).contains("14-DAYS"));
        assertEquals(2, SettingsService.getInstance().settings.appearanceMode);
    }

    @Test
    public void postalSearchWithNoPostalCodeFallsBackToLocationSearch() {
        // Settings is built on its own, with no map before it.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().findViewById(R.id.postalCodeSwitch).performClick();
        // Turning postal search on turns the location switch off and enables the postal-code
        // field.
        assertFalse(((Switch) controller.get().findViewById(R.id.myLocationSwitch)).isChecked());
        assertTrue(controller.get().findViewById(R.id.editPostalCode).isEnabled());
        // With no postal code entered, the pause saves location search instead of postal search.
        controller.pause();
        assertTrue(SettingsService.getInstance().settings.searchByLocation);
        assertFalse(SettingsService.getInstance().settings.searchByPostalCode);
    }

    @Test
    public void eachSaleTypeSwitchSavesAndShowsItsOwnBit() {
        // Index = bit of the sale-type field; bit 9 (charity sales) has no switch.
        int[] switches = {R.id.talbeToSwitch, R.id.auctionsSwitch, R.id.movingSalesSwitch, R.id.businessLiquidationsSwitch,
                R.id.movedOffsiteToWarehouseSwitch, R.id.byAppointmentOnlySwitch, R.id.onlineOnlyAuctionSwitch,
                R.id.auctionHouseSwitch, R.id.movedOffsiteToStoreSwitch, 0, R.id.outsideSwitch, R.id.singleItemTypeSwitch,
                R.id.buyoutCleanoutSwitch, R.id.demolitionSwitch, R.id.onlineEstateSaleSwitch};
        // 32767 has the 15 low bits set, one for each index of the array.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        int expected = 32767;
        for (int bit = 0; bit < switches.length; bit++) {
            // Index 9 holds 0 and is skipped, so bit 9 stays set throughout.
            if (switches[bit] == 0) continue;
            controller.get().findViewById(switches[bit]).performClick();
            // Pause saves; resume brings the screen back so the next switch can be clicked.
            controller.pause().resume();
            // Each click clears only its own bit in the saved mask.
            expected &= ~(1 << bit);
            assertEquals("bit " + bit, expected, SettingsService.getInstance().getSavedSaleTypeBitWiseValue());
            // Odd bits back on (saved at the next pause), even bits stay off.
            if (bit % 2 == 1) {
                // Clicked back on here; the next pause saves it, so the next iteration's expected
                // mask already has this bit set.
                controller.get().findViewById(switches[bit]).performClick();
                expected |= 1 << bit;
            }
        }
        // Destroyed so the reopened screen can show only what was saved.
        controller.pause().stop().destroy();

        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int bit = 0; bit < switches.length; bit++) {
            // Odd bits must show checked and even bits unchecked.
            if (switches[bit] != 0) assertEquals("bit " + bit, bit % 2 == 1, ((Switch) reopened.findViewById(switches[bit])).isChecked());
        }
    }
}
