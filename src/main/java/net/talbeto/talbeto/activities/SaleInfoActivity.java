/*
 * Shows one sale's description and directions. onCreate reads a sale id from the launching intent
 * and looks the sale up through SaleService. It then starts two background tasks that each pass
 * the shared sale object to the service and, back on the UI thread, read fields from that same
 * object into the directions TextView and the description WebView. The description is wrapped in a
 * small HTML page styled with theme colors, gets a bid or buy link for two sale types, and has its
 * own anchor tags stripped. Any navigation inside the WebView opens the sale's auction URL in an
 * external app instead.
 */
package net.talbeto.talbeto.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.net.MalformedURLException;
import java.net.URL;

import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.services.ATGService;
import net.talbeto.talbeto.services.LogService;
import net.talbeto.talbeto.services.SaleService;

public class SaleInfoActivity extends AppCompatActivity {
    /**
     * Set once in onCreate and read by onResume, the WebView client and both tasks.
     */
    Sale sale;
    TextView directions;
    WebView saleDescription;
    String saleDescriptionTextColor;
    String saleDescriptionBackgroundColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Colors for the description
        saleDescriptionTextColor = String.format("#%06x", ContextCompat.getColor(this, R.color.primaryText) & 0xffffff);
        saleDescriptionBackgroundColor = String.format("#%06x", ContextCompat.getColor(this, R.color.windowBackground) & 0xffffff);

        setContentView(R.layout.activity_sale_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable home back navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        // The launching intent must carry an Integer under "sale_id"; a missing value makes the
        // unboxing throw.
        int saleId = (Integer) intent.getExtras().get("sale_id");

        SaleService service = SaleService.getInstance();
        sale = service.getSaleBySaleId(saleId);
        if (sale.isEmptyObject) {
            onBackPressed();
        }

        directions = (TextView) findViewById(R.id.directions);
        new GetDirectionsTask().execute();

        saleDescription = (WebView) findViewById(R.id.saleDescription);
        saleDescription.setWebViewClient(new SaleInfoWebViewClient());
        new GetDescriptionTask().execute();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (sale != null) {
            GlobalApplication.getInstance().logScreenView("Sale_Description_Terms_Directions_View", "saleId: " + sale.id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like back; returning true marks the item handled.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class SaleInfoWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            String auctionUrl = sale.auctionUrl;

            if (!ATGService.isAtgUrl(auctionUrl)) {
                if (sale != null) {
                    LogService.logThirdPartyClick(sale.id, sale.orgId, sale.subscriberId, auctionUrl);
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(auctionUrl));
            startActivity(intent);
            return true;
        }
    }

    private class GetDescriptionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            SaleService service = SaleService.getInstance();
            // The return value is ignored; onPostExecute reads sale.description after this call,
            // on the UI thread.
            service.getHtmlSaleDescription(sale);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String html = String.format("<html><head><style type=\"text/css\">body{color: %s; background-color: %s;}</style></head>",
                    saleDescriptionTextColor, saleDescriptionBackgroundColor);

            // Add links for bidding or buy now
            String salesActionDiv = "";
            // Only type codes 64 and 16384 get an action header: 16384 uses buy_header and 64 uses
            // bid_header, each filled with the auction URL and a domain formatted from its host.
            if (sale.type == 64
                    || sale.type == 16384) {
                try {
                    URL url = new URL(sale.auctionUrl);
                    String domain = ATGService.getFormattedDomainFromHost(url.getHost());

                    if (sale.type == 16384) {
                        salesActionDiv = getString(R.string.buy_header, sale.auctionUrl, domain);
                    } else {
                        salesActionDiv = getString(R.string.bid_header, sale.auctionUrl, domain);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // Strip hyperlinks from the description
            String strippedDesc = sale.description.replaceAll("<a href.+?>|<\\/a>", "");
            saleDescription.loadDataWithBaseURL(null, html + salesActionDiv + strippedDesc,
                    "text/html",
                    "utf-8",
                    null);
        }
    }

    private class GetDirectionsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            SaleService service = SaleService.getInstance();
            service.getDirections(sale);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after getDirections has returned, so the directions are read from the shared
            // sale.
            directions.setText(sale.directions);
        }
    }
}
