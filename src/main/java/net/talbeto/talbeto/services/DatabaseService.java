/*
 * Persists per-sale favorite, hidden and viewed marks in three SQLite tables through one lazily
 * created helper, and copies those marks onto Sale objects. Each table keys rows by sale id and
 * stores an expiration text in "yyyy-MM-dd HH:mm:ss" form taken from the sale's latest date. The
 * sync method pushes those dates forward and then deletes rows whose date has passed. User actions
 * write the row, set the matching field on the Sale and send a local broadcast carrying the sale
 * id; the favorite and hidden toggles also ask SaleService to re-filter.
 */
package net.talbeto.talbeto.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.talbeto.talbeto.FavoriteStatus;
import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.entities.Sale;

import org.apache.commons.lang3.time.DateUtils;

public class DatabaseService extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs with their stored
     * version, so each new schema step needs its own case there as well as a place in onCreate.
     */
    private static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "favoriteSales.db";

    public static final String COMMON_COLUMN_ID = "_id";
    public static final String COMMON_COLUMN_SALE_ID = "saleId";
    public static final String COMMON_COLUMN_EXPIRATION_DATE = "expirationDate";

    /**
     * These reference table and column constants declared further down. That compiles because they
     * are class-qualified compile-time constants, and onCreate and onUpgrade share these strings,
     * so both build the same schema.
     */
    public static final String DATABASE_ADD_COLUMN_SALENOTES = "ALTER TABLE " + DatabaseService.FAVORITE_TABLE_NAME + " ADD COLUMN " + DatabaseService.FAVORITE_COLUMN_SALE_NOTES + " TEXT;";
    public static final String DATABASE_ADD_NEW_TABLE_HIDDEN = "CREATE TABLE " + DatabaseService.HIDDEN_TABLE_NAME + "(" +
            COMMON_COLUMN_ID + " INTEGER PRIMARY KEY, " +
            COMMON_COLUMN_SALE_ID + " INTEGER, " +
            COMMON_COLUMN_EXPIRATION_DATE + " TEXT" + ")";

    public static final String DATABASE_ADD_NEW_TABLE_VIEWED = "CREATE TABLE " + DatabaseService.VIEWED_TABLE_NAME + "(" +
            COMMON_COLUMN_ID + " INTEGER PRIMARY KEY, " +
            COMMON_COLUMN_SALE_ID + " INTEGER, " +
            DatabaseService.VIEWED_COLUMN_DATE_MODIFIED + " TEXT, " +
            COMMON_COLUMN_EXPIRATION_DATE + " TEXT" + ")";

    public static final String FAVORITE_TABLE_NAME = "favorite";
    public static final String HIDDEN_TABLE_NAME = "hidden";
    public static final String VIEWED_TABLE_NAME = "viewed";

    public static final String FAVORITE_COLUMN_SALE_NOTES = "saleNotes";
    public static final String VIEWED_COLUMN_DATE_MODIFIED = "dateModified";

    /**
     * Created on first use from the application instance, so the helper is not tied to any
     * Activity.
     */
    private static DatabaseService instance = null;
    public static DatabaseService getInstance() {
        if (instance == null) {
            instance = new DatabaseService(GlobalApplication.getInstance());
        }
        return instance;
    }

    private DatabaseService(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Fresh installs get the notes column directly, which is the same shape a version 1
        // database reaches after the ALTER in onUpgrade.
        String DATABASE_CREATE_FAVORITE = "" +
                "CREATE TABLE " + FAVORITE_TABLE_NAME + "(" +
                COMMON_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                COMMON_COLUMN_SALE_ID + " INTEGER, " +
                COMMON_COLUMN_EXPIRATION_DATE + " TEXT, " +
                FAVORITE_COLUMN_SALE_NOTES + " TEXT)";
        db.execSQL(DATABASE_CREATE_FAVORITE);

        db.execSQL(DATABASE_ADD_NEW_TABLE_HIDDEN);

        db.execSQL(DATABASE_ADD_NEW_TABLE_VIEWED);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // execute individual queries in fall through mode as
        // each version's changes are applied atop all priors
        switch (oldVersion) {
            // Example: from version 1 the notes column is added and control falls into case 2,
            // which creates both new tables; from version 2 only the tables are created. Any other
            // old version runs nothing.
            case 1: db.execSQL(DATABASE_ADD_COLUMN_SALENOTES);
            case 2: db.execSQL(DATABASE_ADD_NEW_TABLE_HIDDEN);
                    db.execSQL(DATABASE_ADD_NEW_TABLE_VIEWED);
        }
    }

    /**
     * Loads all three tables once, then flags each sale by matching rows on sale id. A favorite
     * row sets favoriteStatus from its notes, and a hidden row sets hidden. A viewed row sets
     * viewed only if its stored modification date equals the sale's current one; otherwise the row
     * is deleted, so a changed sale reads as unviewed. Matching rows first have their expiration
     * moved up to the sale's latest date, and expired rows are purged only at the end.
     */
    public void setFavoriteHiddenAndViewedStatusForSales(Sale[] sales){
        List<Sale> listOfSales = Arrays.asList(sales);

        List<Favorite> listOfFavorites = getListOfFavorites();
        List<Hidden> listOfHidden = getListOfHidden();
        List<Viewed> listOfViewed = getListOfViewed();

        for (Sale sale :
                listOfSales) {
            Date saleLatestDate = sale.getLatestSaleDate();

            for (Favorite favorite : listOfFavorites) {
                if (favorite.saleId == sale.id) {
                    updateItemExpirationDate(saleLatestDate, favorite.saleId, favorite.expirationDate, FAVORITE_TABLE_NAME);
                    setFavoriteStatus(sale, favorite.notes);
                }
            }
            for (Hidden hidden : listOfHidden) {
                if (hidden.saleId == sale.id) {
                    updateItemExpirationDate(saleLatestDate, hidden.saleId, hidden.expirationDate, HIDDEN_TABLE_NAME);
                    sale.hidden = true;
                }
            }
            for (Viewed viewed : listOfViewed) {
                if (viewed.saleId == sale.id) {
                    // isSameInstant throws IllegalArgumentException when either date is null, for
                    // example when the stored text failed to parse.
                    Boolean viewedSaleIsCurrentlyViewable = DateUtils.isSameInstant(viewed.dateModified, sale.utcDateModified);
                    if (viewedSaleIsCurrentlyViewable){
                        updateItemExpirationDate(saleLatestDate, viewed.saleId, viewed.expirationDate, VIEWED_TABLE_NAME);
                        sale.viewed = true;
                    } else {
                        removeItem(viewed.saleId, VIEWED_TABLE_NAME);
                    }
                }
            }
        }

        // Runs after the loop because updateItemExpirationDate mutates the listed Date objects in
        // place. A row whose stored date has passed but whose sale still runs later has been
        // pushed forward and survives. Rows for sales absent from the array keep their stored date
        // and are deleted once it is past.
        removeExpiredItems(listOfFavorites, FAVORITE_TABLE_NAME);
        removeExpiredItems(listOfHidden, HIDDEN_TABLE_NAME);
        removeExpiredItems(listOfViewed, VIEWED_TABLE_NAME);
    }

    private List<Favorite> getListOfFavorites(){
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads every row and builds one Favorite per row, so duplicate sale ids yield duplicate
        // entries.
        Cursor cursor = db.rawQuery("SELECT * FROM " + FAVORITE_TABLE_NAME, null);

        List<Favorite> favorites = new ArrayList<>();
        while (cursor.moveToNext()) {
            int saleId = cursor.getInt(cursor.getColumnIndex(COMMON_COLUMN_SALE_ID));
            String expirationDate = cursor.getString(cursor.getColumnIndex(COMMON_COLUMN_EXPIRATION_DATE));
            String notes = cursor.getString(cursor.getColumnIndex(FAVORITE_COLUMN_SALE_NOTES));
            favorites.add(new Favorite(saleId, expirationDate, notes));
        }
        cursor.close();
        return favorites;
    }

    private void setFavoriteStatus(Sale sale, String saleNotes) {
        // TextUtils.isEmpty treats null and "" alike, so a favorite without notes reads as
        // Favorited, and any text makes it HasNotes.
        if (TextUtils.isEmpty(saleNotes)) {
            sale.favoriteStatus = FavoriteStatus.Favorited;
        }
        else {
            sale.favoriteStatus = FavoriteStatus.HasNotes;
        }
    }

    // region Favorites

    public void toggleFavorite(Sale sale) {
        // Both favorited states go to Unfavorited and delete the row, so any notes are discarded
        // with it. An unfavorited sale gets a new row with empty notes that expires at the sale's
        // latest date.
        switch (sale.favoriteStatus) {
            case Favorited:
                GlobalApplication.getInstance().logClick("Sale_Unfavorited");
                sale.favoriteStatus = FavoriteStatus.Unfavorited;
                removeItem(sale.id, FAVORITE_TABLE_NAME);
                break;
            case HasNotes:
                GlobalApplication.getInstance().logClick("Sale_Notes_Removed");
                GlobalApplication.getInstance().logClick("Sale_Unfavorited");
                sale.favoriteStatus = FavoriteStatus.Unfavorited;
                removeItem(sale.id, FAVORITE_TABLE_NAME);
                break;
            case Unfavorited:
                GlobalApplication.getInstance().logClick("Sale_Favorited");
                sale.favoriteStatus = FavoriteStatus.Favorited;
                insertFavorite(sale.id, sale.getLatestSaleDate());
                break;
        }
        SaleService.getInstance().filterSales();
        notifyStatusChanged(sale.id, "favorite-status-changed");
    }

    private void insertFavorite(int saleId, Date saleLastDate) {
        insertFavoriteWithNotes(saleId, saleLastDate, "");
    }

    private void insertFavoriteWithNotes(int saleId, Date saleLatestDate, String notes) {
        // The pattern has no zone, so the text is written in the device's default time zone.
        // BaseDBObject parses it back with the same pattern and zone, which gives whole-second
        // precision.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SQLiteDatabase db = getWritableDatabase();

        ContentValues newFav = new ContentValues();
        newFav.put(DatabaseService.COMMON_COLUMN_SALE_ID, saleId);
        newFav.put(DatabaseService.COMMON_COLUMN_EXPIRATION_DATE, simpleDateFormat.format(saleLatestDate));
        newFav.put(DatabaseService.FAVORITE_COLUMN_SALE_NOTES, notes);
        db.insert(DatabaseService.FAVORITE_TABLE_NAME, null, newFav);
    }

    // endregion

    // region Favorite Sale Notes

    public String getSaleNotes(int saleId) {
        // Defaults to "" when the sale has no favorite row; with several rows only the first is
        // read.
        String saleNotes = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + FAVORITE_COLUMN_SALE_NOTES + " FROM " + FAVORITE_TABLE_NAME + " WHERE " + COMMON_COLUMN_SALE_ID + " = ?", new String[]{Integer.toString(saleId)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            saleNotes = cursor.getString(cursor.getColumnIndex(FAVORITE_COLUMN_SALE_NOTES));
        }
        cursor.close();
        return saleNotes;
    }

    /**
     * With exactly one favorite row, the notes are compared, the change is logged and the row is
     * updated. Otherwise (no row, or duplicates), every row for the sale is deleted and, if the
     * notes are non-empty, one fresh favorite holding them is inserted. Example: a row with notes
     * "gate code" saved as "" logs Sale_Notes_Removed and stores "", and the sale becomes
     * Favorited, so it stays a favorite.
     */
    public void saveSaleNotes(Sale sale, String notes) {
        Cursor favoritesCursor = this.getReadableDatabase().rawQuery("SELECT * FROM " + FAVORITE_TABLE_NAME + " WHERE " + COMMON_COLUMN_SALE_ID + " = " + sale.id, null);
        if (favoritesCursor.getCount() == 1) {
            favoritesCursor.moveToFirst();

            String originalNotes = favoritesCursor.getString(favoritesCursor.getColumnIndex(FAVORITE_COLUMN_SALE_NOTES));
            // Closed inside this branch because the early return below would otherwise leave it
            // open.
            favoritesCursor.close();
            boolean originalNotesAreEmpty = TextUtils.isEmpty(originalNotes);
            boolean updatedNotesAreEmpty = TextUtils.isEmpty(notes);

            // if no previous notes and no updated notes, do nothing
            if (originalNotesAreEmpty && updatedNotesAreEmpty) {
                return;
            }
            else if (originalNotesAreEmpty && !updatedNotesAreEmpty) {
                GlobalApplication.getInstance().logClick("Sale_Notes_Added");
            }
            else if (!originalNotesAreEmpty && updatedNotesAreEmpty) {
                GlobalApplication.getInstance().logClick("Sale_Notes_Removed");
            }

            // Also reached when old and new notes are both non-empty, which updates the row
            // without logging anything.
            updateFavoriteNotes(notes, sale.id);
        }
        else {
            favoritesCursor.close();
            // clear any existing favorite entries before inserting a fresh one
            removeItem(sale.id, FAVORITE_TABLE_NAME);

            // Returns without touching the Sale's status or broadcasting, even though any rows for
            // the sale were just deleted.
            if (TextUtils.isEmpty(notes)) {
                return;
            }
            GlobalApplication.getInstance().logClick("Sale_Favorited");
            GlobalApplication.getInstance().logClick("Sale_Notes_Added");
            insertFavoriteWithNotes(sale.id, sale.getLatestSaleDate(), notes);
        }

        // Empty notes here yield Favorited, so clearing the notes keeps the favorite.
        setFavoriteStatus(sale, notes);
        notifyStatusChanged(sale.id, "favorite-status-changed");
    }

    private void updateFavoriteNotes(String notes, int saleId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseService.FAVORITE_COLUMN_SALE_NOTES, notes);
        // Updates every row with this sale id, not just one.
        db.update(DatabaseService.FAVORITE_TABLE_NAME, cv, DatabaseService.COMMON_COLUMN_SALE_ID + " = ? ", new String[] {Integer.toString(saleId)});
    }

    // endregion

    // region Hidden

    private List<Hidden> getListOfHidden(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + HIDDEN_TABLE_NAME, null);

        List<Hidden> hidden = new ArrayList<>();
        while (cursor.moveToNext()) {
            int saleId = cursor.getInt(cursor.getColumnIndex(COMMON_COLUMN_SALE_ID));
            String expirationDate = cursor.getString(cursor.getColumnIndex(COMMON_COLUMN_EXPIRATION_DATE));
            hidden.add(new Hidden(saleId, expirationDate));
        }
        cursor.close();
        return hidden;
    }

    /**
     * Follows the same shape as toggleFavorite. The flag flips, the row is deleted or inserted
     * with the sale's latest date as expiry, then sales are re-filtered and a hidden-status
     * broadcast is sent.
     */
    public void toggleHidden(Sale sale) {
        if (sale.hidden) {
            sale.hidden = false;
            removeItem(sale.id, HIDDEN_TABLE_NAME);
        }
        else {
            sale.hidden = true;
            insertHiddenSale(sale.id, sale.getLatestSaleDate());
        }

        SaleService.getInstance().filterSales();

        notifyStatusChanged(sale.id, "hidden-status-changed");
    }

    private void insertHiddenSale(int saleId, Date saleLastDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SQLiteDatabase db = getWritableDatabase();

        ContentValues newHidden = new ContentValues();
        newHidden.put(DatabaseService.COMMON_COLUMN_SALE_ID, saleId);
        newHidden.put(DatabaseService.COMMON_COLUMN_EXPIRATION_DATE, simpleDateFormat.format(saleLastDate));
        db.insert(DatabaseService.HIDDEN_TABLE_NAME, null, newHidden);
    }

    // endregion

    // region Viewed

    private List<Viewed> getListOfViewed(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + VIEWED_TABLE_NAME, null);

        List<Viewed> viewed = new ArrayList<>();
        while (cursor.moveToNext()) {
            int saleId = cursor.getInt(cursor.getColumnIndex(COMMON_COLUMN_SALE_ID));
            String expirationDate = cursor.getString(cursor.getColumnIndex(COMMON_COLUMN_EXPIRATION_DATE));
            String dateModified = cursor.getString(cursor.getColumnIndex(VIEWED_COLUMN_DATE_MODIFIED));
            viewed.add(new Viewed(saleId, expirationDate, dateModified));
        }
        cursor.close();
        return viewed;
    }

    /**
     * Records the sale's current modification date so the sync can later drop the mark when the
     * sale changes; unlike the toggles, it does not re-filter sales.
     */
    public void setViewed(Sale sale) {
        sale.viewed = true;
        insertViewedSale(sale.id, sale.utcDateModified, sale.getLatestSaleDate());

        notifyStatusChanged(sale.id, "viewed-status-changed");
    }

    private void insertViewedSale(int saleId, Date dateModified, Date saleLastDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SQLiteDatabase db = getWritableDatabase();

        ContentValues newViewed = new ContentValues();
        newViewed.put(DatabaseService.COMMON_COLUMN_SALE_ID, saleId);
        newViewed.put(DatabaseService.COMMON_COLUMN_EXPIRATION_DATE, simpleDateFormat.format(saleLastDate));
        // Stored with the same second-precision pattern as the expiration, because the sync parses
        // both columns with that one pattern.
        newViewed.put(DatabaseService.VIEWED_COLUMN_DATE_MODIFIED, simpleDateFormat.format(dateModified));
        db.insert(DatabaseService.VIEWED_TABLE_NAME, null, newViewed);
    }

    // endregion

    private void updateItemExpirationDate(Date saleLatestDate, int saleId, Date itemExpirationDate, String tableName){
        // Only moves the expiry later; a row whose stored date is already at or after the sale's
        // latest date is left untouched. after throws NullPointerException if the stored date
        // failed to parse.
        boolean isChanged = saleLatestDate.after(itemExpirationDate);
        if (isChanged) {
            // Mutating the caller's Date keeps the in-memory list in step with the database, which
            // removeExpiredItems relies on.
            itemExpirationDate.setTime(saleLatestDate.getTime());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SQLiteDatabase db = getWritableDatabase();

            ContentValues updatedValues = new ContentValues();
            updatedValues.put(DatabaseService.COMMON_COLUMN_EXPIRATION_DATE, simpleDateFormat.format(saleLatestDate));
            // Updates every row for the sale in the given table.
            db.update(tableName, updatedValues, DatabaseService.COMMON_COLUMN_SALE_ID + " = ? ", new String[] {Integer.toString(saleId)});
        }
    }

    private void removeExpiredItems(List<? extends BaseDBObject> items, String tableName){

        Date now = new Date();

        for (BaseDBObject item :
                items) {
            // A row counts as expired only when its expiry instant is strictly before now.
            boolean isExpired = now.after(item.expirationDate);
            if (isExpired) {
                removeItem(item.saleId, tableName);
            }
        }
    }

    private void removeItem(int saleId, String tableName) {
        // Deletes all rows with the sale id in that table, so duplicates are removed together.
        getWritableDatabase().delete(tableName, COMMON_COLUMN_SALE_ID + " = ? ", new String[] {Integer.toString(saleId)});
    }

    private void notifyStatusChanged(int saleId, String notifyBroadCastMessage){
        // The message string is the Intent action that receivers must register for, and the id
        // travels as the int extra "sale_id". LocalBroadcastManager delivers only inside this
        // process.
        Intent intent = new Intent(notifyBroadCastMessage);
        intent.putExtra("sale_id", saleId);
        LocalBroadcastManager.getInstance(GlobalApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Holds one parsed row. The expiry Date is mutable and is the same object that
     * updateItemExpirationDate moves forward.
     */
    private class BaseDBObject {
        public int saleId;
        public Date expirationDate;

        public BaseDBObject(int saleId, String expirationDate){
            this.saleId = saleId;
            this.expirationDate = convertStringDate(expirationDate);
        }

        private Date convertStringDate(String date){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // parse with a ParsePosition returns null instead of throwing when the text does not
            // match, so a bad stored value becomes a null date.
            return formatter.parse(date, new ParsePosition(0));
        }
    }

    private class Favorite extends BaseDBObject{
        public String notes;

        public Favorite(int saleId, String expirationDate, String notes) {
            super(saleId, expirationDate);
            this.notes = notes;
        }
    }


    private class Hidden extends BaseDBObject{

        public Hidden(int saleId, String expirationDate) {
            super(saleId, expirationDate);
        }
    }

    private class Viewed extends BaseDBObject{
        public Date dateModified;

        public Viewed(int saleId, String expirationDate, String dateModified){
            super(saleId, expirationDate);
            this.dateModified = super.convertStringDate(dateModified);
        }
    }
}
