package net.talbeto.talbeto;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.services.DatabaseService;
import net.talbeto.talbeto.services.SaleService;

/**
 * Shows the saved notes of the sale named by the "sale_id" extra and saves what the user writes
 * each time the screen leaves the foreground. DatabaseService decides what the notes do to the
 * sale's favorite status.
 */
public class SaleNotes extends AppCompatActivity {

    EditText notes;

    Sale sale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_notes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.saleNotesToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int saleId = (int) getIntent().getExtras().get("sale_id");

        sale = SaleService.getInstance().getSaleBySaleId(saleId);

        // An empty sale closes the screen; notes stays null, so nothing is saved for it.
        if (sale.isEmptyObject)
        {
            onBackPressed();
            return;
        }

        notes = (EditText) findViewById(R.id.saleNotesText);
        notes.setText(DatabaseService.getInstance().getSaleNotes(sale.id));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Back and Up both pass through here, so leaving the screen any way keeps the notes.
        if (notes != null) {
            DatabaseService.getInstance().saveSaleNotes(sale, notes.getText().toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
