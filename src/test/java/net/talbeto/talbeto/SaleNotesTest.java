package net.talbeto.talbeto;

import android.widget.EditText;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.activities.SaleDetailsActivity;
import net.talbeto.talbeto.services.DatabaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.talbeto.talbeto.SaleDetailsTest.details;
import static net.talbeto.talbeto.SaleDetailsTest.list;
import static net.talbeto.talbeto.SaleDetailsTest.tap;
import static net.talbeto.talbeto.SaleDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the notes screen, opened from the sale details; notes make the sale a favourite with notes. */
@RunWith(RobolectricTestRunner.class)
public class SaleNotesTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
    }

    /** Opens the notes, writes the text (null: leaves it) and leaves the screen; returns the text shown on opening. */
    private static String write(SaleDetailsActivity d, String notes) {
        tap(d, R.id.notesIcon);
        SaleNotes screen = AppHost.follow(d);
        EditText field = screen.findViewById(R.id.saleNotesText);
        String shown = field.getText().toString();
        if (notes != null) field.setText(notes);
        screen.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        AppHost.idle();
        return shown;
    }

    private static int pencil(SaleDetailsActivity d) {
        return shadowOf(((ImageView) d.findViewById(R.id.notesIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void savesTheNotesAndTheyMakeTheSaleAFavouriteWithNotes() {
        SaleDetailsActivity d = details(list(), 101);

        // Empty notes on a sale that is no favourite leave it as it was.
        assertEquals("", write(d, null));
        assertEquals("\uF08A", text(d, R.id.favorite));
        assertEquals(R.drawable.pencil_na, pencil(d));

        assertEquals("", write(d, "Bring a truck for the sideboard"));
        assertEquals("\uF004", text(d, R.id.favorite));
        assertEquals(R.drawable.pencil, pencil(d));
        assertEquals("Bring a truck for the sideboard", DatabaseService.getInstance().getSaleNotes(101));

        // Emptied notes drop the notes but keep the favourite.
        assertEquals("Bring a truck for the sideboard", write(d, ""));
        assertEquals("\uF004", text(d, R.id.favorite));
        assertEquals(R.drawable.pencil_na, pencil(d));
        assertEquals("", DatabaseService.getInstance().getSaleNotes(101));
    }
}
