/*
 * Exercises ListActivity as a user would: the sale rows and their markers, the review footer and
 * its dialog, the search box, and the two refresh controls. Helpers open the list in a fresh
 * AppHost process and wait for sales. They then build the rows straight from the list's adapter
 * and tap positions, reading the started Intent from the activity's shadow. State changed through
 * DatabaseService is seen only after a second openList, which relaunches the screen.
 */
package net.talbeto.talbeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.ListActivity;
import net.talbeto.talbeto.activities.SaleDetailsActivity;
import net.talbeto.talbeto.services.DatabaseService;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 6 and 7: the sales list's rows, footers and taps; its search box; its refresh. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    /**
     * The colour that a hidden sale's text is drawn in; rows are compared against it by their
     * current text colour.
     */
    private static final int GREY = Color.parseColor("#CCCCCC");

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
    }

    static ListActivity openList() {
        AppHost.idle(); // broadcasts still queued reach the screens of this process, not the next
        AppHost.newProcess();
        // Saving the list view before launch makes the launcher open ListActivity, and
        // waitForSales holds until rows exist, so callers always get a loaded list.
        SettingsService.getInstance().saveCurrentViewSetting(SettingsService.CurrentView.listView);
        ListActivity list = (ListActivity) AppHost.launch();
        assertTrue(AppHost.waitForSales(list));
        return list;
    }

    /** The row views as the list's adapter gives them: sale rows, then footers. */
    static View[] rows(ListActivity list) {
        ListView listView = list.findViewById(R.id.saleListView);
        ListAdapter adapter = listView.getAdapter();
        View[] rows = new View[adapter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            // With a null convert view, the adapter inflates a new row for each position, whatever
            // the ListView has laid out.
            rows[i] = adapter.getView(i, null, listView);
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Intent tap(ListActivity list, int position) {
        ListView listView = list.findViewById(R.id.saleListView);
        // The item id passed is the position. getNextStartedActivity returns null when a tap
        // starts nothing, which the review-row check relies on.
        listView.performItemClick(rows(list)[position], position, position);
        return shadowOf(list).getNextStartedActivity();
    }

    private static String day(Date date) {
        // Day of month without a leading zero, as the sale's date line prints it.
        return new SimpleDateFormat("d").format(date);
    }

    @Test
    public void rowsShowEachSaleAndTapsOpenDetailsMarketplaceOrAd() {
        // The days filter widens the window so all seven nearby sales are listed.
        SettingsService.getInstance().saveFilteredSaleListSetting(SettingsService.FilteredSaleList.days);
        // The first open only loads the sales so they can be fetched by id and changed; the second
        // open shows those changes.
        openList();
        DatabaseService db = DatabaseService.getInstance();
        db.toggleFavorite(SaleService.getInstance().getSaleBySaleId(101));
        db.saveSaleNotes(SaleService.getInstance().getSaleBySaleId(102), "Bring cash");
        db.toggleHidden(SaleService.getInstance().getSaleBySaleId(103));
        db.setViewed(SaleService.getInstance().getSaleBySaleId(104));

        ListActivity list = openList();
        View[] rows = rows(list);
        assertEquals(8, rows.length); // 104, 101, 106, 105, 102, 107, hidden 103 and the ad row

        View house = rows[1];
        Date now = new Date();
        // 86400000 ms is one day; the expected date line is the month abbreviation followed by
        // yesterday's, today's and tomorrow's day numbers.
        Date yesterday = new Date(now.getTime() - 86400000L), tomorrow = new Date(now.getTime() + 86400000L);
        assertEquals("Mid-Century House Contents", text(house, R.id.saleName));
        assertEquals("Oak Bend Estate Services", text(house, R.id.ownerName));
        assertEquals(list.getString(R.string.sale_type_estate_sale), text(house, R.id.saleType));
        assertEquals("0.3 mi", text(house, R.id.saleMiles));
        assertEquals("1204 Oak Bend Dr, Austin", text(house, R.id.address));
        assertEquals(new SimpleDateFormat("MMM").format(yesterday) + " " + day(yesterday) + ", " + day(now) + ", " + day(tomorrow), text(house, R.id.saleDate));
        assertEquals("Today 8am - 11:59pm", text(house, R.id.saleTime));
        // 101 was favourited, so its heart shows. Its viewed marker is visible because only 104
        // was marked viewed.
        assertEquals(View.VISIBLE, house.findViewById(R.id.favHeart).getVisibility());
        assertEquals(View.VISIBLE, house.findViewById(R.id.viewedMarker).getVisibility());

        // Row 4 is 102, which got notes, so its has-notes mark shows.
        View auction = rows[4];
        assertEquals(list.getString(R.string.sale_type_auction), text(auction, R.id.saleType));
        assertEquals("Tomorrow 10am", text(auction, R.id.saleTime));
        assertEquals(View.VISIBLE, auction.findViewById(R.id.favHasNotes).getVisibility());

        View rummage = rows[0];
        // Row 0 is 104, which has no street address, so only the city is shown; it was marked
        // viewed, so its marker is invisible.
        assertEquals("Austin", text(rummage, R.id.address));
        assertEquals(View.INVISIBLE, rummage.findViewById(R.id.viewedMarker).getVisibility());

        // The hidden sale comes last, greyed, under the one separator.
        assertEquals("Moving Sale, Everything Goes", text(rows[6], R.id.saleName));
        // Index 7 is the ad row, so only the seven sale rows are checked; only the hidden sale at
        // index 6 has the separator and grey text.
        for (int i = 0; i < 7; i++) {
            assertEquals(i == 6 ? View.VISIBLE : View.GONE, rows[i].findViewById(R.id.saleRowSeparator).getVisibility());
            assertEquals(i == 6, ((TextView) rows[i].findViewById(R.id.saleName)).getCurrentTextColor() == GREY);
        }
        // A greyed row that the list recycles for an unhidden sale is not grey.
        ListView listView = list.findViewById(R.id.saleListView);
        // The grey row 6 is passed back as the convert view for position 0, so the adapter must
        // reset the colour rather than keep it.
        View recycled = listView.getAdapter().getView(0, rows[6], listView);
        assertFalse(((TextView) recycled.findViewById(R.id.address)).getCurrentTextColor() == GREY);
        // A row whose picture is still loading, reused for a sale without one, keeps the placeholder.
        Picasso.with(list).invalidate(SaleService.getInstance().getSaleBySaleId(106).mainPicture);
        // Position 2 (106) starts its picture load, and its row is then reused for position 5
        // (107), which has no picture; passTime lets the old load finish.
        ImageView thumbnail = listView.getAdapter().getView(5, listView.getAdapter().getView(2, null, listView), listView).findViewById(R.id.saleImage);
        AppHost.passTime();
        // The shadow bitmap's description names the drawable it was decoded from, so the stale
        // picture must not have replaced the placeholder.
        assertTrue(shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getDescription().contains("no_image"));

        Intent details = tap(list, 4);
        assertEquals(SaleDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(102, details.getIntExtra("sale_id", 0));

        // Position 5 is 107. Its tap opens a web page, not details, and the URL carries the state,
        // city, postal code and sale id.
        Intent marketplace = tap(list, 5);
        assertEquals(Intent.ACTION_VIEW, marketplace.getAction());
        assertEquals("https://www.marketsite.example/TX/Round-Rock/78664/marketplace/107", marketplace.getDataString());

        String title = text(rows[7], R.id.title);
        // The ad row's title varies, so the expected page is chosen from the title text before
        // checking the URL that its tap opens.
        String page = title.contains("Marketplace") ? "marketplace" : title.contains("notifications") ? "sign-up-sale-notifications" : "advertise";
        assertTrue(text(rows[7], R.id.subtitle).length() > 0);
        assertEquals("https://www.marketsite.example/" + page + "?source=app", tap(list, 7).getDataString());
    }

    private static View find(View root, String text) {
        // Depth-first search for the first TextView whose whole text equals the given text; it
        // returns null if none matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The review footer's view, or null when the list has none. */
    private static View reviewRow(ListActivity list) {
        for (View row : rows(list)) {
            if (find(row, "Do you like this app?") != null) {
                return row;
            }
        }
        return null;
    }

    static SharedPreferences prefs() {
        return AppHost.app().getSharedPreferences(AppHost.app().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Opens the list at the 15th sale load, where the app asks for a review. */
    private static ListActivity listAskingForReview() {
        // A stored count of 15 with opt-out off makes the load done by openList ask; the asking
        // range is shown in LocationSearchTest.
        prefs().edit().putInt("saleLoadCount", 15).putBoolean("stopAskingForReview", false).commit();
        return openList();
    }

    private static boolean stoppedAsking() {
        return prefs().getBoolean("stopAskingForReview", false);
    }

    private static void clickInDialog(String text) {
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text).performClick();
        AppHost.idle();
    }

    @Test
    public void reviewRowAsksUntilTheUserRatesOrDeclines() {
        ListActivity list = listAskingForReview();
        // The row's position is found by identity among freshly built rows; tapping it starts no
        // activity, so tap returns null.
        assertNull(tap(list, Arrays.asList(rows(list)).indexOf(reviewRow(list)))); // the row itself opens nothing
        find(reviewRow(list), "Yes").performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Next time closes the dialog but keeps the row and leaves the opt-out flag false, so a
        // later load asks again.
        clickInDialog("Next time");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(reviewRow(list) != null);
        assertFalse(stoppedAsking());

        find(reviewRow(list), "Yes").performClick();
        clickInDialog("Rate it now");
        // Rate it now opens the store page for the package id, drops the row and sets the opt-out
        // flag.
        assertEquals("market://details?id=APP_PACKAGE_ID", shadowOf(list).getNextStartedActivity().getDataString());
        assertNull(reviewRow(list));
        assertTrue(stoppedAsking());

        list = listAskingForReview();
        find(reviewRow(list), "Yes").performClick();
        clickInDialog("Stop asking");
        assertNull(reviewRow(list));
        assertTrue(stoppedAsking());

        list = listAskingForReview();
        // No on the row itself opts out without any dialog.
        find(reviewRow(list), "No").performClick();
        assertNull(reviewRow(list));
        assertTrue(stoppedAsking());
        // The next load no longer asks.
        assertNull(reviewRow(openList()));
    }

    @Test
    public void searchKeepsTheMatchingRowsAndClearRestoresThemAll() {
        // With the days filter, all seven sales are searchable.
        SettingsService.getInstance().saveFilteredSaleListSetting(SettingsService.FilteredSaleList.days);
        ListActivity list = openList();
        EditText box = list.findViewById(R.id.searchText);
        String[][] searches = {
                {"lamar", "Online Estate Sale: Art and Jewelry"}, // address
                {"RUMMAGE", "Church Rummage Sale"}, // name
                {"round rock", "Farmhouse Estate Sale"}, // city
                {"78701", "Online Auction: Tools and Collectibles", "Downtown Office Auction"}, // postal code
                {"piano", "Moving Sale, Everything Goes"}}; // description
        for (String[] search : searches) {
            box.setText(search[0]);
            // The GO editor action runs the search. Matching ignores case and covers address,
            // name, city, postal code and description, one per entry of the array.
            box.onEditorAction(EditorInfo.IME_ACTION_GO);
            assertEquals(Arrays.asList(search).subList(1, search.length), FilterTabsTest.saleNames(list));
        }
        // After the last search, only 103 is left, at row 0.
        assertEquals(103, tap(list, 0).getIntExtra("sale_id", 0));

        ((ViewGroup) box.getParent()).getChildAt(1).performClick(); // CLEAR
        assertEquals("", box.getText().toString());
        // Clearing the box brings back all seven sales without another GO.
        assertEquals(7, FilterTabsTest.saleNames(list).size());
    }

    @Test
    public void pullToRefreshAndTheRefreshButtonFetchAgain() throws ReflectiveOperationException {
        ListActivity list = openList();
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh);
        // The refresh listener is read from its private field so the test can run what a pull runs
        // without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        AppHost.giveLocation(35.0, -101.0); // far from every sale
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh(); // what a pull calls
        assertTrue(AppHost.waitFor(() -> !swipe.isRefreshing()));
        // With no sales, the list's height drops to 0 and the no-sales view shows its title.
        assertEquals(0, swipe.getLayoutParams().height);
        assertEquals("No sales here.", text(list.getWindow().getDecorView(), R.id.noSalesTitle));

        AppHost.giveLocation(30.2460, -97.7680);
        View button = list.findViewById(R.id.refreshSaleListButton);
        button.performClick();
        // The button stays disabled while the fetch is running and is enabled again once sales
        // arrive.
        assertFalse(button.isEnabled());
        assertTrue(AppHost.waitForSales(list));
        assertTrue(button.isEnabled());
        // This test never set the days filter, so only the three sales of the default filter are
        // listed.
        assertEquals(3, FilterTabsTest.saleNames(list).size());

        // With location services off, both stop at their dialog and leave the controls usable.
        AppHost.turnLocationOff();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        button.performClick();
        // Idling lets both location-off paths reach their dialog; neither may leave the spinner
        // running or the button disabled.
        AppHost.idle();
        assertFalse(swipe.isRefreshing());
        assertTrue(button.isEnabled());
    }
}
