/*
 * Checks the location-driven search: which sales come back around a fix and the postal code saved
 * for it. It also covers the dialogs shown when permission is refused or location services are
 * off, a fix that arrives after the screen was paused and resumed, and the review-prompt counter
 * kept in shared preferences. markers reads the map fragment's markers, using the snippet as the
 * sale id and treating the marker without a snippet as the user pin. reviewAsks drives SaleService
 * directly, without any screen.
 */
package net.talbeto.talbeto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.ListActivity;
import net.talbeto.talbeto.activities.MapActivity;
import net.talbeto.talbeto.activities.SettingsActivity;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: sales near the device, the dialogs when location cannot be had, and the review counter. */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
        // Every case uses the 7-day filter, so sales on later days appear.
        SettingsService.getInstance().saveFilteredSaleListSetting(SettingsService.FilteredSaleList.days);
    }

    /** The sale ids of the map's markers and, last, the user pin's position. */
    static String markers(MapActivity map) {
        // Waits for sales first; the TreeSet sorts ids as strings, so the text is stable, e.g.
        // "[101, 102] You are here 30.246,-97.768", since a double prints 30.2460 as 30.246.
        AppHost.waitForSales(map);
        TreeSet<String> ids = new TreeSet<>();
        String pin = "";
        for (Marker m : ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers()) {
            if (m.getSnippet() != null) ids.add(m.getSnippet());
            else pin = m.getTitle() + " " + m.getPosition().latitude + "," + m.getPosition().longitude;
        }
        return ids + " " + pin;
    }

    @Test
    public void showsTheSalesAroundTheFixAndSavesItsPostalCode() {
        MapActivity map = (MapActivity) AppHost.launch();
        // 7 days, 30 miles, all types: 108 (day 10) is outside the window.
        assertEquals("[101, 102, 103, 104, 105, 106, 107] You are here 30.246,-97.768", markers(map));
        // The postal code found for the fix is saved to settings and then shown on the settings
        // screen.
        assertTrue(AppHost.waitFor(() -> "78704".equals(SettingsService.getInstance().settings.postalCode)));

        ((NavigationView) map.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity settings = AppHost.follow(map);
        assertEquals("78704", ((EditText) settings.findViewById(R.id.editPostalCode)).getText().toString());
    }

    @Test
    public void refusedPermissionOrLocationOffShowsItsDialog() {
        // With both permissions denied, the launch requests fine location first.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity map = AppHost.launch();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // The denial result is fed back by hand, as the system would after the user refuses.
        map.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Error\n" + map.getString(R.string.location_services_denied), dialogText(dialog));
        // The positive button opens settings with the postal-code switch on, so the search can
        // fall back to a postal code.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsActivity settings = AppHost.follow(map);
        assertTrue(((Switch) settings.findViewById(R.id.postalCodeSwitch)).isChecked());

        // The list, with permission but location services off.
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
        // Here permission is held but services are off: a different dialog appears, with a
        // negative button, and its positive button opens the system location settings.
        AppHost.turnLocationOff();
        SettingsService.getInstance().saveCurrentViewSetting(SettingsService.CurrentView.listView);
        Activity list = AppHost.launch();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.location_services_error_dialog) + "\n" + list.getString(R.string.location_services_enabled_error), dialogText(dialog));
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void aFixAwaitedWhileTheScreenWasAwayStillLoadsItsSales() {
        // With no last-known location, the screen waits for a fix. It is paused and resumed while
        // waiting, and the fix arriving after that must still load sales; the loop does this once
        // on the list and once on the map.
        LocationManager manager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.2460);
        fix.setLongitude(-97.7680);
        for (boolean onList : new boolean[]{true, false}) {
            AppHost.newProcess();
            SettingsService.getInstance().saveCurrentViewSetting(onList ? SettingsService.CurrentView.listView : SettingsService.CurrentView.mapView);
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
            Activity screen = AppHost.launch();
            if (onList) {
                // Before the first results: clearing the search and changing the tab show the empty list.
                ((ViewGroup) screen.findViewById(R.id.searchText).getParent()).getChildAt(1).performClick();
                screen.findViewById(R.id.today).performClick();
                AppHost.idle();
                assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, screen.findViewById(R.id.noSalesScrollView).getLayoutParams().height);
            }
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
            // The fix is delivered on both providers so whichever one the screen listens to gets
            // it.
            shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, fix);
            shadowOf(manager).simulateLocation(LocationManager.NETWORK_PROVIDER, fix);
            assertTrue(AppHost.waitForSales(screen));
            assertTrue(onList ? !FilterTabsTest.saleNames((ListActivity) screen).isEmpty() : markers((MapActivity) screen).endsWith("You are here 30.246,-97.768"));
        }
    }

    private static String dialogText(AlertDialog dialog) {
        // Fails unless the dialog is showing, then joins its title and text with a newline.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText() + "\n"
                + ((TextView) dialog.findViewById(R.id.alert_dialog_text)).getText();
    }

    @Test
    public void asksForAReviewFromThe15thTo44thLoadUnlessTheUserOptedOut() {
        Location here = new Location("test");
        here.setLatitude(30.2460);
        here.setLongitude(-97.7680);
        // Setting the location on SaleService directly lets GetSalesResults run with no activity.
        SaleService.getInstance().setLocation(here);
        // Asking happens when the count before a load is 15 to 44. From 13, the loads see 13, 14
        // and 15, so only the third asks; from 44, the first load asks and the next, at 45, does
        // not; an opt-out at 20 never asks.
        assertEquals("[false, false, true]", reviewAsks(13, false, 3));
        assertEquals("[true, false]", reviewAsks(44, false, 2));
        assertEquals("[false]", reviewAsks(20, true, 1));
    }

    /** askForReview of each of n loads after saleLoadCount was set to count. */
    private static String reviewAsks(int count, boolean stopAsking, int n) {
        Context app = AppHost.app();
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putInt("saleLoadCount", count).putInt("savedAppVersionNumber", 3).putBoolean("stopAskingForReview", stopAsking).commit();
        List<Boolean> asks = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Marks the results stale before each call so every call does a fresh load and moves
            // the counter on.
            SaleService.getInstance().setNeedsRefresh();
            SalesResults results = SaleService.getInstance().GetSalesResults();
            assertEquals(false, results.hasError);
            asks.add(results.askForReview);
        }
        return asks.toString();
    }
}
