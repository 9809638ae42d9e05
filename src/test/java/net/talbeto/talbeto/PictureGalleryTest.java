/*
 * Tests the picture gallery from the list onward: openGallery launches in list view and reaches
 * sale details either by tapping the sale's row or by building the details activity from an
 * intent. It waits for the picture count, then taps a picture in the header grid. Swipes and taps
 * are built as MotionEvents timed from SystemClock, and the main looper is advanced by hand so
 * page settling, image loads and the slideshow timer run when the test says. One test pages,
 * zooms, plays, shares and buys on a buy sale, then closes a screen mid-load; the other checks a
 * bid sale's lot link and its click log.
 */
package net.talbeto.talbeto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.time.Duration;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.PictureGalleryActivity;
import net.talbeto.talbeto.activities.SaleDetailsActivity;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.generated.viewModels.SalePicturesAndroidSalePicture;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the picture gallery opened from a picture of a sale's details. */
@RunWith(RobolectricTestRunner.class)
public class PictureGalleryTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
        // List view is saved before launch so AppHost.launch opens the screen holding
        // saleListView.
        SettingsService.getInstance().saveCurrentViewSetting(SettingsService.CurrentView.listView);
    }

    /** Opens the sale from the list (its row when listed under TODAY), then taps its picture. */
    private static PictureGalleryActivity openGallery(int saleId, int picture) {
        Activity list = AppHost.launch();
        AppHost.waitForSales(list);
        // The row index is searched in SaleService's filtered sales and then used as the list
        // position, so the two must be in the same order.
        Sale[] rows = SaleService.getInstance().GetSalesResults().filteredSales;
        int row = 0;
        while (row < rows.length && rows[row].id != saleId) row++;
        Activity details;
        if (row < rows.length) {
            ((ListView) list.findViewById(R.id.saleListView)).performItemClick(null, row, row);
            details = AppHost.follow(list);
        } else {
            // A sale missing from the rows is opened by building the details activity straight
            // from an intent that carries its id.
            Intent intent = new Intent(list, SaleDetailsActivity.class).putExtra("sale_id", saleId).putExtra("position", -1);
            details = Robolectric.buildActivity(SaleDetailsActivity.class, intent).setup().get();
        }
        // Waiting for "3 Pictures" limits this helper to sales with three pictures.
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(details).contains("3 Pictures")));
        GridView grid = details.findViewById(R.id.grid_view_with_header);
        // The grid's header takes one row of getNumColumns positions ahead of the pictures, so
        // picture p is at numColumns + p; with 2 columns, picture 1 is position 3.
        grid.performItemClick(null, grid.getNumColumns() + picture, picture);
        return AppHost.follow(details);
    }

    /** The page on screen. */
    private static View page(PictureGalleryActivity gallery) {
        ViewGroup pager = gallery.findViewById(R.id.picture_gallery_pager);
        // The page whose left edge equals the pager's scroll offset is the one on screen; the loop
        // has no bound, and with no match getChildAt returns null and the call throws.
        for (int i = 0; ; i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
    }

    /** What the page's picture shows once loaded: the drawing steps of its bitmap. */
    private static String picture(View page) {
        ImageView image = (ImageView) ((ViewGroup) page.findViewById(R.id.picture_frame_layout)).getChildAt(0);
        String[] shown = new String[1];
        // Each poll advances the main looper 250 ms so the image loader can deliver; the bitmap's
        // description names the drawable it came from, and "no_image" there means the placeholder
        // is still shown.
        assertTrue(AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            shown[0] = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
            return !shown[0].contains("no_image");
        }));
        return shown[0];
    }

    private static void touch(View view, long time, int action, float x) {
        // The y coordinate is a third of the view's height, which keeps every event inside the
        // view.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, view.getHeight() / 3f, 0));
    }

    private static void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        touch(pager, t, MotionEvent.ACTION_DOWN, 280);
        // Ten moves of 25 px every 10 ms carry the pointer from x=280 to x=30, and the up event at
        // t+110 ends a 250 px leftward drag within about a tenth of a second.
        for (int i = 1; i <= 10; i++) touch(pager, t + 10 * i, MotionEvent.ACTION_MOVE, 280 - 25 * i);
        touch(pager, t + 110, MotionEvent.ACTION_UP, 30);
        // The page settles as the screen redraws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Scroll positions are applied here by hand; the comment above says a redraw would apply
        // them.
        pager.computeScroll();
        pager.computeScroll();
    }

    private static void doubleTap(View pager) {
        long t = SystemClock.uptimeMillis();
        // Events go DOWN, UP, DOWN, UP at t, t+50, t+100 and t+150, all at x=160: two quick taps
        // in one spot.
        for (int i = 0; i < 4; i++) touch(pager, t + 50 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 160);
        AppHost.idle();
    }

    @Test
    public void buySaleGalleryPagesZoomsPlaysSharesAndBuys() {
        // Picture index 1 is the second picture, hence the title 2 of 3.
        PictureGalleryActivity gallery = openGallery(106, 1);
        View pager = gallery.findViewById(R.id.picture_gallery_pager);
        // Pictures come unsold first: Oil landscape, Framed print, then the sold Brooch set.
        assertEquals("2 of 3", gallery.getSupportActionBar().getTitle());
        View shown = page(gallery);
        assertEquals("Framed print", ((TextView) shown.findViewById(R.id.description_text_view)).getText().toString());
        assertTrue(picture(shown).contains("drawable/buy"));
        TextView button = shown.findViewById(R.id.contactButton);
        assertEquals("Buy on TalbeTo.NET", button.getText().toString());
        button.performClick();
        assertEquals("https://www.talbeto.net/online-sales/106", shadowOf(gallery).getNextStartedActivity().getDataString());
        // A buy tap posts nothing about sale 106 to the sales portal, unlike the bid tap in the
        // other test.
        assertTrue(AppHost.server().postedBodies("www.sales-portal.example").stream().noneMatch(body -> body.contains("106")));

        shadowOf(gallery).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.marketplace.example/TX/Austin/78704/106/1063", share.getStringExtra(Intent.EXTRA_TEXT));

        doubleTap(pager);
        swipeLeft(pager);
        // After one double tap the swipe leaves the page at 2 of 3; after the next double tap the
        // swipe turns it.
        assertEquals("2 of 3", gallery.getSupportActionBar().getTitle());
        doubleTap(pager);
        swipeLeft(pager);
        assertEquals("3 of 3", gallery.getSupportActionBar().getTitle());
        shown = page(gallery);
        assertTrue(picture(shown).contains("drawable/sold"));
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.contactButton).getVisibility());

        // The slideshow leaves a zoomed picture; once paused, swipes turn pages again.
        doubleTap(pager);
        // Playing jumps to 1 of 3 and moves on after 4 seconds; the second click pauses, so 8 more
        // seconds leave 2 of 3.
        shadowOf(gallery).clickMenuItem(R.id.menu_play);
        AppHost.idle();
        assertEquals("1 of 3", gallery.getSupportActionBar().getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("2 of 3", gallery.getSupportActionBar().getTitle());
        shadowOf(gallery).clickMenuItem(R.id.menu_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("2 of 3", gallery.getSupportActionBar().getTitle());
        swipeLeft(pager);
        assertEquals("3 of 3", gallery.getSupportActionBar().getTitle());

        // A sale link that can't be read: the button offers and opens the contact page. The
        // screen then closes while its pictures still load.
        Sale sale = SaleService.getInstance().getSaleBySaleId(106);
        // The link lacks its scheme, so the gallery built below offers "Contact to Buy" rather
        // than the buy link.
        sale.auctionUrl = "talbeto.net/online-sales/106";
        // Clearing Picasso's cache for each picture makes the rebuilt screen fetch them again, so
        // loads are still pending when it is destroyed.
        for (SalePicturesAndroidSalePicture picture : sale.salePictures) Picasso.with(gallery).invalidate(picture.url);
        // A fresh activity from the same intent, so the changed auction URL is read when the
        // screen is created.
        ActivityController<PictureGalleryActivity> again = Robolectric.buildActivity(PictureGalleryActivity.class, gallery.getIntent()).setup();
        AppHost.idle();
        button = page(again.get()).findViewById(R.id.contactButton);
        assertEquals("Contact to Buy", button.getText().toString());
        button.performClick();
        assertEquals("https://www.listing-portal.example/companies/email.aspx?orgId=null&pictureId=1063&saleId=106&subscriberId=7",
                shadowOf(again.get()).getNextStartedActivity().getDataString());
        again.pause().stop().destroy();
        // Time passes after destroy so pending loads finish against a closed screen; the test only
        // needs nothing to throw.
        AppHost.passTime();
    }

    private static long clicks105() {
        // Counts bodies posted to the sales portal that mention sale 105; tests compare the count
        // before and after a tap.
        return AppHost.server().postedBodies("www.sales-portal.example").stream().filter(b -> b.contains("\"saleId\":105")).count();
    }

    @Test
    public void bidSaleGalleryBidsOnALotBeforeTheStartAndLogsTheClick() {
        PictureGalleryActivity gallery = openGallery(105, 1);
        View shown = page(gallery);
        assertTrue(picture(shown).contains("drawable/bid"));
        TextView button = shown.findViewById(R.id.contactButton);
        assertEquals("Bid on Seller's Website", button.getText().toString());
        long before = clicks105();
        button.performClick();
        assertEquals("https://bids.auction-house.example/sales/105/lots/2", shadowOf(gallery).getNextStartedActivity().getDataString());
        // The click is logged after the link opens, so the count is polled.
        assertTrue(AppHost.waitFor(() -> clicks105() > before));

        // Without a lot URL the sale must have started; a sold lot has no button either.
        ViewGroup pager = gallery.findViewById(R.id.picture_gallery_pager);
        // Only pages the pager has created are checked; each other one must hide its button.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View other = pager.getChildAt(i);
            if (other != shown) assertEquals(View.INVISIBLE, other.findViewById(R.id.contactButton).getVisibility());
        }
    }
}
