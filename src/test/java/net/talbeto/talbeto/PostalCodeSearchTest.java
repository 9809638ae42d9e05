package net.talbeto.talbeto;

import android.widget.EditText;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.MapActivity;
import net.talbeto.talbeto.activities.SettingsActivity;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: with search by postal code set in Settings, the sales around the code's point are shown. */
@RunWith(RobolectricTestRunner.class)
public class PostalCodeSearchTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
        SettingsService.getInstance().saveFilteredSaleListSetting(SettingsService.FilteredSaleList.days);
    }

    @Test
    public void showsTheSalesAroundThePostalCode() {
        MapActivity map = (MapActivity) AppHost.launch();
        LocationSearchTest.markers(map);
        assertTrue(AppHost.waitFor(() -> "78704".equals(SettingsService.getInstance().settings.postalCode)));

        ActivityController<SettingsActivity> settings = SettingsTest.openSettings(map);
        settings.get().findViewById(R.id.postalCodeSwitch).performClick();
        ((EditText) settings.get().findViewById(R.id.editPostalCode)).setText("78664");
        MapActivity next = SettingsTest.backToMap(settings);
        // The user pin stands on 78664's point in the stub data (Round Rock), not on the device.
        assertEquals("[101, 102, 103, 104, 105, 106, 107] You are here 30.5083,-97.6789", LocationSearchTest.markers(next));
    }
}
