/*
 * Covers DatabaseService's favorite, hidden and viewed tables, both through the screens and
 * through direct calls. Rows are expected to outlive AppHost.newProcess. The sale helper builds a
 * sale with a known last date and a fixed modified time. expiry reads the stored expirationDate
 * rows, so each assertion compares them with the latest sale date formatted as stored. columns
 * lists a table's column names to check the schema after an upgrade.
 */
package net.talbeto.talbeto;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.entities.SaleDate;
import net.talbeto.talbeto.services.DatabaseService;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17 and DatabaseService's rules: favourites, notes, hidden and viewed sales in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;
    /**
     * The text form of expirationDate. Assertions compare strings exactly, so the stored value has
     * to match to the second.
     */
    private static final SimpleDateFormat STORED = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
    }

    /** A sale whose one date ends lastDay days from now, modified at a fixed time in whole seconds, as stored. */
    private static Sale sale(int id, int lastDay) {
        Sale sale = new Sale();
        sale.id = id;
        sale.favoriteStatus = FavoriteStatus.Unfavorited;
        // Truncates to whole seconds so the stored text, which has no milliseconds, matches the
        // sale's date exactly; 12:00:00.750 becomes 12:00:00.000.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The one date runs from lastDay-1 to lastDay days from now. A lastDay of -1 gives a sale
        // that ended a day ago, which the expiry tests rely on.
        sale.dates = new SaleDate[]{new SaleDate(new Date(now + (lastDay - 1) * DAY), new Date(now + lastDay * DAY), true)};
        // Every sale shares this fixed modified time, so a viewed row still matches on reload
        // unless a test moves it.
        sale.utcDateModified = new Date(1700000000000L);
        return sale;
    }

    /** The expiration dates stored for the sale in the table. */
    private static String expiry(String table, int saleId) {
        Cursor c = DatabaseService.getInstance().getReadableDatabase().rawQuery(
                "SELECT expirationDate FROM " + table + " WHERE saleId = ?", new String[]{String.valueOf(saleId)});
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0));
        c.close();
        return sb.toString();
    }

    private static String columns(SQLiteDatabase db, String table) {
        // Column names come back even when the table has no rows, so this works on freshly
        // upgraded tables.
        Cursor c = db.rawQuery("SELECT * FROM " + table, null);
        String names = Arrays.toString(c.getColumnNames());
        c.close();
        return names;
    }

    @Test
    public void favouriteHiddenAndViewedSurviveARestartWithTheirExpiry() {
        // Choosing list view makes the launch open the list screen.
        SettingsService.getInstance().saveCurrentViewSetting(SettingsService.CurrentView.listView);
        Activity list = AppHost.launch();
        AppHost.waitForSales(list);
        Sale[] rows = SaleService.getInstance().GetSalesResults().filteredSales;
        int row = 0;
        while (rows[row].id != 101) row++;
        ((ListView) list.findViewById(R.id.saleListView)).performItemClick(null, row, row);
        Activity details = AppHost.follow(list);
        ((View) details.findViewById(R.id.favorite).getParent()).performClick();
        // Hides the sale from its details screen. Opening that screen is what the viewed assertion
        // below depends on.
        shadowOf(details).clickMenuItem(R.id.menu_showHide);

        AppHost.newProcess();
        Activity again = AppHost.launch();
        AppHost.waitForSales(again);
        Sale sale = SaleService.getInstance().getSaleBySaleId(101);
        assertEquals(FavoriteStatus.Favorited, sale.favoriteStatus);
        assertTrue(sale.hidden);
        assertTrue(sale.viewed);
        String latest = STORED.format(sale.getLatestSaleDate());
        // All three tables should hold the latest sale date as expiry, joined into one comparison.
        assertEquals(latest + latest + latest, expiry("favorite", 101) + expiry("hidden", 101) + expiry("viewed", 101));
    }

    @Test
    public void upgradesVersionOneAndTwoKeepingTheirFavourites() {
        // Each pass writes a database at an old schema: version 1's favorite table has no
        // saleNotes column, version 2's has one. Opening through DatabaseService must then bring
        // it to version 3.
        for (int version = 1; version <= 2; version++) {
            AppHost.newProcess();
            File file = AppHost.app().getDatabasePath(DatabaseService.DATABASE_NAME);
            file.getParentFile().mkdirs();
            // Removes the database left by the previous pass or by setUp.
            SQLiteDatabase.deleteDatabase(file);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE favorite(_id INTEGER PRIMARY KEY, saleId INTEGER, expirationDate TEXT" + (version == 2 ? ", saleNotes TEXT)" : ")"));
            Sale sale = sale(300 + version, 2);
            old.execSQL("INSERT INTO favorite(saleId, expirationDate) VALUES (?, ?)", new Object[]{sale.id, STORED.format(sale.getLatestSaleDate())});
            if (version == 2) old.execSQL("UPDATE favorite SET saleNotes = 'bring a dolly'");
            // The stored version number is what opening through DatabaseService compares against 3
            // to decide to upgrade.
            old.setVersion(version);
            old.close();

            SQLiteDatabase db = DatabaseService.getInstance().getReadableDatabase();
            assertEquals(3, db.getVersion());
            assertEquals("[_id, saleId, expirationDate, saleNotes]", columns(db, "favorite"));
            assertEquals("[_id, saleId, expirationDate]", columns(db, "hidden"));
            assertEquals("[_id, saleId, dateModified, expirationDate]", columns(db, "viewed"));
            DatabaseService.getInstance().setFavoriteHiddenAndViewedStatusForSales(new Sale[]{sale});
            // Notes carried over from version 2 show as HasNotes; a version 1 row is a plain
            // favorite.
            assertEquals(version == 2 ? FavoriteStatus.HasNotes : FavoriteStatus.Favorited, sale.favoriteStatus);
            assertEquals(version == 2 ? "bring a dolly" : null, DatabaseService.getInstance().getSaleNotes(sale.id));
        }
    }

    @Test
    public void favouriteAndNotesRules() {
        DatabaseService db = DatabaseService.getInstance();
        Sale sale = sale(201, 2);
        // Toggling an unfavorited sale adds a row whose expiry is the sale's latest date.
        db.toggleFavorite(sale);
        assertEquals(FavoriteStatus.Favorited, sale.favoriteStatus);
        assertEquals(STORED.format(sale.getLatestSaleDate()), expiry("favorite", 201));
        db.saveSaleNotes(sale, "bring cash");
        assertEquals(FavoriteStatus.HasNotes, sale.favoriteStatus);
        assertEquals("bring cash", db.getSaleNotes(201));
        // Emptied notes keep the favourite.
        db.saveSaleNotes(sale, "");
        assertEquals(FavoriteStatus.Favorited, sale.favoriteStatus);
        assertEquals("", db.getSaleNotes(201));
        // Unfavouriting drops the notes with the row.
        db.saveSaleNotes(sale, "gate code 12");
        // Notes were non-empty here, yet unfavoriting still removes the row.
        db.toggleFavorite(sale);
        assertEquals(FavoriteStatus.Unfavorited, sale.favoriteStatus);
        assertEquals("", expiry("favorite", 201));

        // Notes on a sale that is no favourite make it one; empty notes leave it alone.
        Sale other = sale(202, 3);
        db.saveSaleNotes(other, "");
        assertEquals(FavoriteStatus.Unfavorited, other.favoriteStatus);
        assertEquals("", expiry("favorite", 202));
        db.saveSaleNotes(other, "call first");
        assertEquals(FavoriteStatus.HasNotes, other.favoriteStatus);

        AppHost.newProcess();
        Sale reloaded = sale(202, 3);
        // Reloads the status in a new process, so the state comes only from the database.
        DatabaseService.getInstance().setFavoriteHiddenAndViewedStatusForSales(new Sale[]{reloaded, sale(201, 2)});
        assertEquals(FavoriteStatus.HasNotes, reloaded.favoriteStatus);
        assertEquals("call first", DatabaseService.getInstance().getSaleNotes(202));
    }

    @Test
    public void hiddenViewedAndExpiryRules() {
        DatabaseService db = DatabaseService.getInstance();
        Sale hidden = sale(211, 2);
        db.toggleHidden(hidden);
        assertTrue(hidden.hidden);
        // A second toggle deletes the row.
        db.toggleHidden(hidden);
        assertFalse(hidden.hidden);
        assertEquals("", expiry("hidden", 211));
        // A third toggle leaves sale 211 hidden for the reload below.
        db.toggleHidden(hidden);

        // A viewed sale stays viewed until the sale is modified.
        db.setViewed(sale(212, 2));
        db.setViewed(sale(213, 2));
        AppHost.newProcess();
        Sale sameAgain = sale(212, 2);
        Sale modified = sale(213, 2);
        // One hour later than stored, so the viewed row no longer matches.
        modified.utcDateModified = new Date(modified.utcDateModified.getTime() + 3600000L);
        // Same id as the hidden sale, but its last date is four days away instead of two.
        Sale hiddenAgain = sale(211, 4);
        DatabaseService.getInstance().setFavoriteHiddenAndViewedStatusForSales(new Sale[]{sameAgain, modified, hiddenAgain});
        assertTrue(sameAgain.viewed);
        assertFalse(modified.viewed);
        assertEquals("", expiry("viewed", 213));
        // A later date moves the expiry along.
        assertTrue(hiddenAgain.hidden);
        assertEquals(STORED.format(hiddenAgain.getLatestSaleDate()), expiry("hidden", 211));

        // Rows past their expiry go at the next sync, listed or not; a listed sale's later date keeps its row.
        db = DatabaseService.getInstance();
        // Ended a day ago, so every row written for it is already past its expiry.
        Sale ended = sale(221, -1);
        db.toggleFavorite(ended);
        db.toggleHidden(ended);
        db.setViewed(ended);
        // Sale 222 is stored with an ended date, then listed with a date two days ahead.
        db.toggleFavorite(sale(222, -1));
        Sale extendedNow = sale(222, 2);
        db.setFavoriteHiddenAndViewedStatusForSales(new Sale[]{extendedNow});
        assertEquals("", expiry("favorite", 221) + expiry("hidden", 221) + expiry("viewed", 221));
        assertEquals(FavoriteStatus.Favorited, extendedNow.favoriteStatus);
        assertEquals(STORED.format(extendedNow.getLatestSaleDate()), expiry("favorite", 222));
    }
}
