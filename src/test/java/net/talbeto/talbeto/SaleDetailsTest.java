/*
 * Holds the navigation helpers that the owner and sale-info tests import statically, and tests the
 * sale details screen itself. list() saves list view and the N-days tab before launch; details()
 * finds a sale's row by id and clicks it; AppHost.follow returns the started activity. One test
 * checks the header, dates, picture counts and the viewed marker flipping. The other taps each
 * action and checks the started intents, toasts, toolbar menu titles and the hidden table in the
 * database.
 */
package net.talbeto.talbeto;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.ListActivity;
import net.talbeto.talbeto.activities.OwnerInfoActivity;
import net.talbeto.talbeto.activities.SaleDetailsActivity;
import net.talbeto.talbeto.activities.SaleInfoActivity;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.services.DatabaseService;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the sale details screen, reached by tapping a row of the list. */
@RunWith(RobolectricTestRunner.class)
public class SaleDetailsTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
    }

    /** Launches into the list with the N-DAYS tab saved; waits for the rows. */
    static ListActivity list() {
        SettingsService.getInstance().saveCurrentViewSetting(SettingsService.CurrentView.listView);
        // Both settings are saved before launch so the first screen is the list on the N-days tab.
        SettingsService.getInstance().saveFilteredSaleListSetting(SettingsService.FilteredSaleList.days);
        ListActivity list = (ListActivity) AppHost.launch();
        // A timeout returns false and fails here, not later in position().
        assertTrue(AppHost.waitForSales(list));
        return list;
    }

    private static int position(ListView rows, int saleId) {
        for (int i = 0; i < rows.getCount(); i++) {
            // Items that are not Sale are skipped yet still counted, so the index returned is the
            // adapter position.
            if (rows.getItemAtPosition(i) instanceof Sale && ((Sale) rows.getItemAtPosition(i)).id == saleId) return i;
        }
        throw new AssertionError("no row for sale " + saleId);
    }

    /** Taps the sale's row and brings up the details screen that it opens. */
    static SaleDetailsActivity details(ListActivity list, int saleId) {
        ListView rows = list.findViewById(R.id.saleListView);
        int i = position(rows, saleId);
        // A freshly built row view is passed as the clicked view, not null.
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        return AppHost.follow(list);
    }

    private static int viewedMarker(ListActivity list, int saleId) {
        ListView rows = list.findViewById(R.id.saleListView);
        // A new row view is built each time, so its marker reflects the sale's current viewed
        // state.
        return rows.getAdapter().getView(position(rows, saleId), null, rows).findViewById(R.id.viewedMarker).getVisibility();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
    }

    static String opened(Activity a) {
        // Throws NullPointerException if nothing was started.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    private static boolean pictures(SaleDetailsActivity d, String count) {
        // Pictures load after the screen opens, so this polls the count text rather than reading
        // it once.
        return AppHost.waitFor(() -> text(d, R.id.picturesCount).equals(count));
    }

    @Test
    public void showsTheHeaderAndPicturesAndMarksTheSaleViewed() {
        ListActivity list = list();
        // Visible before the sale is opened, invisible afterwards.
        assertEquals(View.VISIBLE, viewedMarker(list, 101));
        SaleDetailsActivity d = details(list, 101);
        assertTrue(pictures(d, "3 Pictures"));
        assertEquals("Mid-Century House Contents", text(d, R.id.saleName));
        assertEquals("Oak Bend Estate Services", text(d, R.id.companyInfo));
        assertEquals("1204 Oak Bend Dr\nAustin, TX 78704", text(d, R.id.address));
        assertEquals("Locally Featured - Estate Sale", text(d, R.id.saleType));
        // Yesterday dimmed, today and tomorrow in full, no fourth date.
        assertEquals(0.6f, d.findViewById(R.id.date1).getAlpha(), 0.01f);
        assertEquals(1f, d.findViewById(R.id.date2).getAlpha(), 0.01f);
        // 9am to 3:30pm is the 6.5-hour span the calendar event below must have.
        assertEquals("9am - 3:30pm", text(d, R.id.dateTimes3));
        assertEquals(View.GONE, d.findViewById(R.id.date4).getVisibility());
        assertEquals("Line numbers are available now", text(d, R.id.lineNumberStatusTitle));
        assertEquals(View.INVISIBLE, viewedMarker(list, 101));

        // No address, regionally featured, no video, no line numbers.
        SaleDetailsActivity moving = details(list, 103);
        assertEquals("Not available at this time\nAustin, TX 78704", text(moving, R.id.address));
        assertEquals("Regionally Featured - Moving Sale", text(moving, R.id.saleType));
        // Null means the video container is absent from the screen, not merely hidden.
        assertNull(moving.findViewById(R.id.videoContainer));
        assertEquals(View.GONE, moving.findViewById(R.id.lineNumberStatusContainer).getVisibility());
        assertTrue(pictures(moving, "1 Pictures"));
    }

    @Test
    public void actionsOpenTheirScreensAndApps() {
        SaleDetailsActivity d = details(list(), 101);
        assertTrue(pictures(d, "3 Pictures"));
        tap(d, R.id.favorite);
        assertEquals("Sale Favorited", ShadowToast.getTextOfLatestToast());
        // Each tap flips the favorite glyph and raises a matching toast; a second tap restores the
        // first glyph.
        assertEquals("\uF004", text(d, R.id.favorite));
        tap(d, R.id.favorite);
        assertEquals("Sale Favorite Removed", ShadowToast.getTextOfLatestToast());
        assertEquals("\uF08A", text(d, R.id.favorite));

        tap(d, R.id.notesIcon);
        assertStarted(d, SaleNotes.class);
        tap(d, R.id.descriptionIcon);
        assertStarted(d, SaleInfoActivity.class);
        tap(d, R.id.companyInfo);
        assertStarted(d, OwnerInfoActivity.class);
        tap(d, R.id.address);
        // Spaces in the address become %20 and the comma %2C in the map query.
        assertEquals("http://maps.google.com/maps?q=1204%20Oak%20Bend%20Dr%20Austin%2C%20TX%2078704", opened(d));
        d.findViewById(R.id.videoContainer).performClick();
        assertEquals("https://videos.listings.example/sales/101.mp4", opened(d));
        d.findViewById(R.id.lineNumberStatusButton).performClick();
        assertEquals("https://www.marketplace.example/TX/Austin/78704/101/linenumbers", opened(d));

        d.findViewById(R.id.date3).performClick();
        Intent event = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Mid-Century House Contents", event.getStringExtra("title"));
        assertEquals("1204 Oak Bend Dr, Austin, TX 78704", event.getStringExtra("eventLocation"));
        // 6.5 hours is 23,400,000 ms between begin and end, within 1 ms.
        assertEquals(6.5 * 3600000, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0), 1);

        Menu menu = ((Toolbar) d.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.menu_share, 0);
        // The started intent carries the share intent in its EXTRA_INTENT extra, as a chooser
        // intent does.
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.marketplace.example/TX/Austin/78704/101", share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.menu_showHide, 0);
        assertEquals("Sale Hidden", ShadowToast.getTextOfLatestToast());
        assertEquals("Show Sale", menu.findItem(R.id.menu_showHide).getTitle().toString());
        // Reads the hidden table directly, so hiding must persist at once, not just change the
        // menu title.
        assertEquals(1, hiddenRows());
        menu.performIdentifierAction(R.id.menu_showHide, 0);
        assertEquals("Sale Visible", ShadowToast.getTextOfLatestToast());
        assertEquals("Hide Sale", menu.findItem(R.id.menu_showHide).getTitle().toString());
        assertEquals(0, hiddenRows());
    }

    private static void assertStarted(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The id is fixed at 101, so this fits only screens opened for sale 101.
        assertEquals(101, intent.getIntExtra("sale_id", 0));
    }

    private static int hiddenRows() {
        // try-with-resources closes the cursor even when the query or count throws.
        try (Cursor c = DatabaseService.getInstance().getReadableDatabase().rawQuery("SELECT saleId FROM hidden WHERE saleId = ?", new String[]{"101"})) {
            return c.getCount();
        }
    }
}
