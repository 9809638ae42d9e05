/*
 * Shows the owner details and terms for one sale, chosen by the id passed in the launching intent.
 * onCreate looks the sale up through SaleService and goes back at once if it gets an empty marker
 * object. Otherwise it binds the views and starts two background tasks that fill fields of the
 * shared sale object and update their views on the main thread when each finishes. The public goTo
 * methods take a View, as click handlers do, and open a link only when the matching owner field is
 * non-empty. Each resume logs a screen view whose path is built from the saved postal-code
 * settings.
 */
package net.talbeto.talbeto.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.generated.viewModels.PostalCodeNumberAndroidViewModel;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

public class OwnerInfoActivity extends AppCompatActivity {

    TextView ownerName;
    TextView phone;
    TextView url;
    TextView terms;
    /**
     * The icon views and social buttons are bound in setupFontAwesomeFonts, not in onCreate, so
     * they stay null until it runs.
     */
    TextView phoneIcon;
    TextView urlIcon;

    Button facebook;
    Button twitter;
    Button instagram;
    Button linkedIn;
    Button youTube;
    Button pinterest;

    /**
     * Shared by both tasks, onResume and the click handlers; the background tasks fill its owner
     * and terms fields in place.
     */
    Sale sale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra is read as an Object and cast to int, so the launcher must put an int under
        // sale_id.
        int saleId = (int) getIntent().getExtras().get("sale_id");

        sale = SaleService.getInstance().getSaleBySaleId(saleId);

        // An empty marker object stands for a sale that was not found; returning here skips view
        // binding and both tasks.
        if (sale.isEmptyObject)
        {
            onBackPressed();
            return;
        }

        ownerName = (TextView)findViewById(R.id.ownerName);
        phone = (TextView)findViewById(R.id.phone);
        url = (TextView)findViewById(R.id.url);
        terms = (TextView)findViewById(R.id.terms);

        // Must run before the tasks start, because onPostExecute writes to urlIcon and the social
        // buttons that this binds.
        setupFontAwesomeFonts();

        // The two tasks run independently, so owner info and terms can arrive in either order;
        // each task updates only its own views.
        new GetOwnerInfoTask().execute();
        new GetTermsTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so coming back from a link opened here logs
        // another screen view.
        if (sale != null) logSaleOwner(sale);
    }

    private void logSaleOwner(Sale sale)
    {
        PostalCodeNumberAndroidViewModel postalCodeNumberViewModel = SettingsService.getInstance().getPostalCodeNumberAndroidViewModel();

        // If any location part is empty, nothing is logged, rather than sending a partial path.
        if (postalCodeNumberViewModel.cityName.isEmpty() || postalCodeNumberViewModel.stateCode.isEmpty() || postalCodeNumberViewModel.postalCodeNumber.isEmpty())
        {
            return;
        }

        String city = postalCodeNumberViewModel.cityName.replace(" ", "-");

        // A zero orgId is logged as private.
        String saleOwnedBy = (sale.orgId != 0) ? String.valueOf(sale.orgId) : "private";

        // For example, state code AB, city New Town, postal code 12345 and orgId 7 give
        // /AB/New-Town/12345/7.
        String locationUrl = "/" + postalCodeNumberViewModel.stateCode + "/" + city + "/" + postalCodeNumberViewModel.postalCodeNumber + "/" + saleOwnedBy;

        GlobalApplication.getInstance().logScreenView(locationUrl, sale.name, "Sale Owner");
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

    private class GetOwnerInfoTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... tokens) {
            // Runs off the main thread and fills owner fields of the shared sale in place; the
            // task returns no result.
            SaleService.getInstance().getOwnerInfo(sale);

            return null;
        }

        /**
         * Runs on the main thread after doInBackground, so the views can be changed here.
         */
        protected void onPostExecute(Void result) {
            if (sale.orgName != null)
                ownerName.setText(sale.orgName);

            // Without a saleOwner only the org name is shown; the phone, website and social
            // buttons keep their layout defaults.
            if (sale.saleOwner == null) return;

            phone.setText(getPhoneNumber());

            // The website icon is greyed out when there is no website; the phone row is always
            // filled once an owner exists.
            if (sale.saleOwner.websiteUrl != null && !sale.saleOwner.websiteUrl.isEmpty()) {
                url.setText(parseCompanyWebsiteUrl(sale.saleOwner.websiteUrl));
            } else {
                urlIcon.setTextColor(0xFFE0E0E0);
            }

            // Each social button keeps its layout color unless its link is non-empty, in which
            // case it gets its own color. The goTo handlers check the same fields, so a dim button
            // does nothing when tapped.
            if (sale.saleOwner.facebookUrl != null && !sale.saleOwner.facebookUrl.isEmpty()) {
                facebook.setTextColor(0xFF3b5998);
            }

            if (sale.saleOwner.twitterHandle != null && !sale.saleOwner.twitterHandle.isEmpty()) {
                twitter.setTextColor(0xFF0084b4);
            }

            if (sale.saleOwner.instagramUrl != null && !sale.saleOwner.instagramUrl.isEmpty()) {
                instagram.setTextColor(0xFF517fa4);
            }

            if (sale.saleOwner.linkedInUrl != null && !sale.saleOwner.linkedInUrl.isEmpty()) {
                linkedIn.setTextColor(0xFF007ba4);
            }

            if (sale.saleOwner.youTubeUrl != null && !sale.saleOwner.youTubeUrl.isEmpty()) {
                youTube.setTextColor(0xFFbb0000);
            }

            if (sale.saleOwner.pinterestUrl != null && !sale.saleOwner.pinterestUrl.isEmpty()) {
                pinterest.setTextColor(0xFFcb201d);
            }
        }
    }

    private class GetTermsTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... tokens) {
            SaleService.getInstance().getTerms(sale);

            return null;
        }

        protected void onPostExecute(Void result) {
            // Each carriage return becomes CR LF, so text with lone CR line breaks shows separate
            // lines; an existing CR LF becomes CR CR LF.
            if (sale.terms != null)
                terms.setText(sale.terms.replace("\r", "\r\n"));
        }
    }

    private String getPhoneNumber()
    {
        // An empty phone number is replaced by a localized unavailable message taken from the app
        // resources.
        return sale.saleOwner.phoneNumber.isEmpty() ?
                GlobalApplication.getInstance().getString(R.string.phoneNumberUnavailable) :
                sale.saleOwner.phoneNumber;
    }
    private void setupFontAwesomeFonts()
    {
        // The typeface is loaded from the app assets on every call, and all eight views bound
        // below receive it.
        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/fontawesome-webfont.ttf");

        phoneIcon = (TextView)findViewById(R.id.phoneIcon);
        urlIcon = (TextView)findViewById(R.id.urlIcon);
        facebook = (Button)findViewById(R.id.facebook);
        twitter = (Button)findViewById(R.id.twitter);
        instagram = (Button)findViewById(R.id.instagram);
        linkedIn = (Button)findViewById(R.id.linkedIn);
        youTube = (Button)findViewById(R.id.youTube);
        pinterest = (Button)findViewById(R.id.pinterest);

        phoneIcon.setTypeface(tf);
        urlIcon.setTypeface(tf);
        facebook.setTypeface(tf);
        twitter.setTypeface(tf);
        instagram.setTypeface(tf);
        linkedIn.setTypeface(tf);
        youTube.setTypeface(tf);
        pinterest.setTypeface(tf);
    }

    private String parseCompanyWebsiteUrl(String url)
    {
        return url.replace("http://", "")
                  .replace("https://", "")
                  .replace("www.", "");
    }

    public void goToFacebook(View view) {
        if (sale.saleOwner != null && sale.saleOwner.facebookUrl != null && !sale.saleOwner.facebookUrl.isEmpty())
        {
            goToUrl(sale.saleOwner.facebookUrl);
        }
    }

    public void goToTwitter(View view) {
        if (sale.saleOwner != null && sale.saleOwner.twitterHandle != null && !sale.saleOwner.twitterHandle.isEmpty())
        {
            // Only a handle is stored for this network, so the profile address is built from a
            // fixed base plus the handle.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + sale.saleOwner.twitterHandle));
            startActivity(intent);
        }
    }

    public void goToInstagram(View view) {
        if (sale.saleOwner != null && sale.saleOwner.instagramUrl != null && !sale.saleOwner.instagramUrl.isEmpty())
        {
            goToUrl(sale.saleOwner.instagramUrl);
        }
    }

    public void goToLinkedIn(View view) {
        if (sale.saleOwner != null && sale.saleOwner.linkedInUrl != null && !sale.saleOwner.linkedInUrl.isEmpty())
        {
            goToUrl(sale.saleOwner.linkedInUrl);
        }
    }

    public void goToYouTube(View view) {
        if (sale.saleOwner != null && sale.saleOwner.youTubeUrl != null && !sale.saleOwner.youTubeUrl.isEmpty())
        {
            goToUrl(sale.saleOwner.youTubeUrl);
        }
    }

    public void goToPinterest(View view) {
        if (sale.saleOwner != null && sale.saleOwner.pinterestUrl != null && !sale.saleOwner.pinterestUrl.isEmpty())
        {
            goToUrl(sale.saleOwner.pinterestUrl);
        }
    }

    private void goToUrl (String url) {
        // The string is parsed as stored, with no scheme added, and handed to whichever app
        // handles ACTION_VIEW for it.
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
}
