/*
 * Drives the app under Robolectric to check two launch rules: a fresh launch opens MapActivity,
 * and once the list view is saved, the next launch opens ListActivity. It also checks that
 * GlobalApplication.onCreate turns the stored appearanceMode into AppCompat's default night mode.
 * Each case starts from a new AppHost process with a fixed location.
 */
package net.talbeto.talbeto;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.ListActivity;
import net.talbeto.talbeto.activities.MapActivity;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the launcher opens the saved view; the application applies the saved appearance. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
    }

    @Test
    public void opensTheMapByDefaultAndTheListOnceItWasShown() {
        Activity first = AppHost.launch();
        assertTrue(first instanceof MapActivity);
        // Waits out this launch's background lookups before the next newProcess call, so a late
        // result cannot land in the second launch.
        settle();

        AppHost.newProcess();
        // The setting is written after newProcess and before launch because the launcher reads it
        // at start.
        SettingsService.getInstance().saveCurrentViewSetting(SettingsService.CurrentView.listView);
        assertTrue(AppHost.launch() instanceof ListActivity);
        settle();
    }

    /** Lets the screen's search and postal-code lookup finish, so none lands in a later process. */
    private static void settle() {
        // For the fix given in setUp, the lookup saves 78704, so its arrival marks the launch as
        // finished.
        assertTrue(AppHost.waitFor(() -> "78704".equals(SettingsService.getInstance().settings.postalCode)));
    }

    @Test
    public void appliesTheSavedAppearance() {
        Context app = AppHost.app();
        // commit writes synchronously, so the new value is stored before onCreate reads it; in
        // this test 2 gives night mode and 1 gives day mode.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putInt("appearanceMode", 2).commit();
        AppHost.newProcess();
        ((GlobalApplication) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putInt("appearanceMode", 1).commit();
        AppHost.newProcess();
        ((GlobalApplication) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
