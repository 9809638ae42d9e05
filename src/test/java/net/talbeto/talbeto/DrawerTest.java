/*
 * Launches the map with a fixed location and waits for its sales. It then fires each drawer item
 * in turn through the NavigationView's menu and checks the class of the next started activity.
 * items and screens are parallel arrays matched by index, so a new item needs an entry in both at
 * the same position.
 */
package net.talbeto.talbeto;

import android.app.Activity;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.AboutActivity;
import net.talbeto.talbeto.activities.FeedbackActivity;
import net.talbeto.talbeto.activities.LegalActivity;
import net.talbeto.talbeto.activities.ListActivity;
import net.talbeto.talbeto.activities.MapActivity;
import net.talbeto.talbeto.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: each item of the navigation drawer opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void eachItemOpensItsScreen() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
        Activity map = AppHost.launch();
        AppHost.waitForSales(map);
        Menu menu = ((NavigationView) map.findViewById(R.id.nav_view)).getMenu();

        int[] items = {R.id.nav_map, R.id.nav_list, R.id.nav_settings, R.id.nav_feedback, R.id.nav_legal, R.id.nav_about};
        Class<?>[] screens = {MapActivity.class, ListActivity.class, SettingsActivity.class, FeedbackActivity.class, LegalActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Runs the item's selection as a tap would. getNextStartedActivity consumes each
            // intent, so every check sees only the intent from its own item.
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
