/*
 * Tests the owner screen by reaching it the way a user does: the helpers shared from
 * SaleDetailsTest open the list and tap a sale's row, the company info is tapped next, and
 * AppHost.follow returns the activity that tap started. Each run starts from a fresh AppHost
 * process with a fixed device location. The one test checks a fully filled owner and a bare owner.
 * It also makes a tap while the owner's details are still held back on the AsyncTask serial
 * executor.
 */
package net.talbeto.talbeto;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.ListActivity;
import net.talbeto.talbeto.activities.OwnerInfoActivity;
import net.talbeto.talbeto.activities.SaleDetailsActivity;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.talbeto.talbeto.SaleDetailsTest.details;
import static net.talbeto.talbeto.SaleDetailsTest.list;
import static net.talbeto.talbeto.SaleDetailsTest.tap;
import static net.talbeto.talbeto.SaleDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the owner screen, opened from the sale details. */
@RunWith(RobolectricTestRunner.class)
public class OwnerInfoTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
    }

    private static OwnerInfoActivity owner(ListActivity list, int saleId) {
        SaleDetailsActivity d = details(list, saleId);
        tap(d, R.id.companyInfo);
        OwnerInfoActivity owner = AppHost.follow(d);
        // The owner's details arrive after the screen opens, so this waits until both phone and
        // terms are non-empty; reading earlier would see blank views.
        assertTrue(AppHost.waitFor(() -> text(owner, R.id.phone).length() > 0 && text(owner, R.id.terms).length() > 0));
        return owner;
    }

    private static int colour(OwnerInfoActivity owner, int id) {
        return ((TextView) owner.findViewById(id)).getCurrentTextColor();
    }

    /** Taps the button; returns the link it opened, or null. */
    private static String link(OwnerInfoActivity owner, int id) {
        // The click's intent is taken off the shadow's started-activity queue, so each call sees
        // only its own tap; a button that opens nothing leaves the queue empty and yields null.
        owner.findViewById(id).performClick();
        Intent intent = shadowOf(owner).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void showsTheOwnerWithLinksAndTheTerms() {
        ListActivity list = list();
        OwnerInfoActivity owner = owner(list, 101);
        assertEquals("Oak Bend Estate Services", text(owner, R.id.ownerName));
        assertEquals("512-555-0142", text(owner, R.id.phone));
        assertEquals("oakbend-estates.example", text(owner, R.id.url));
        assertEquals("Cash or card.\r\nAll items sold as is.\r\nPaid items must be picked up by 5pm.", text(owner, R.id.terms));
        assertEquals(0xFF3b5998, colour(owner, R.id.facebook));
        assertEquals(0xFF0084b4, colour(owner, R.id.twitter));
        assertEquals(0xFF517fa4, colour(owner, R.id.instagram));
        // The linkedIn button opens nothing below, and the bare owner's facebook button shows this
        // same colour.
        assertEquals(0xFF9E9E9E, colour(owner, R.id.linkedIn));
        assertEquals("https://social.example/facebook/oakbendestates", link(owner, R.id.facebook));
        assertEquals("https://twitter.com/oakbendestates", link(owner, R.id.twitter));
        assertEquals("https://social.example/instagram/oakbendestates", link(owner, R.id.instagram));
        assertNull(link(owner, R.id.linkedIn));

        // No phone, website, links or terms.
        OwnerInfoActivity bare = owner(list, 102);
        assertEquals("Congress Auction Co.", text(bare, R.id.ownerName));
        assertEquals("Unavailable", text(bare, R.id.phone));
        assertEquals(0xFFE0E0E0, colour(bare, R.id.urlIcon));
        assertEquals(0xFF9E9E9E, colour(bare, R.id.facebook));
        assertNull(link(bare, R.id.twitter));
        assertEquals("No terms have been entered", text(bare, R.id.terms));

        // A tap before the owner's details arrive opens nothing.
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // This task blocks the serial executor until the latch is released, so work queued behind
        // it cannot run yet and the early tap reliably happens before the details load.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slowNetwork.await();
            } catch (InterruptedException e) {
                // Restores the interrupted flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        SaleDetailsActivity d = details(list, 104);
        tap(d, R.id.companyInfo);
        OwnerInfoActivity early = AppHost.follow(d);
        assertNull(link(early, R.id.youTube));
        slowNetwork.countDown();
        // The same button opens its link once the phone shows, so the link is read from the loaded
        // details at tap time.
        assertTrue(AppHost.waitFor(() -> text(early, R.id.phone).length() > 0));
        assertEquals("https://social.example/youtube/southaustinhelpers", link(early, R.id.youTube));
    }
}
