/*
 * Builds a feedback screen: after the shared drawer setup it fills three text views with an HTML
 * request for feedback, a tappable phone link and a summary of the device, app version and current
 * search settings. customerSupportButton sends the same kind of summary as plain text in a
 * prefilled email through a chooser, then closes the screen. getUserData and getUserDataNoHtml
 * read the same values from SettingsService and SaleService and follow the same branches, one with
 * HTML markup and one with newlines.
 */
package net.talbeto.talbeto.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import net.talbeto.talbeto.BuildConfig;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.SalesResults;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

/*
Activity class used to send feedback on the app
 */
public class FeedbackActivity extends BaseActivity {
    TextView mainTextView;
    TextView phoneTextView;
    TextView userDataTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        createDrawerAndToolBar("Feedback", false);

        mainTextView = findViewById(R.id.mainTextView);
        phoneTextView = findViewById(R.id.phoneTextView);
        userDataTextView = findViewById(R.id.userDataTextView);
        mainTextView.setText(Html.fromHtml("<h1>Tell Us What You Think (Please!)<p>" +
                "Do you love it? Do you hate it? Let us know. Tell us what is helping you " +
                "more as well as what you would like to see changed." +
                "</p>"));
        // The tel: anchor responds to taps only because this movement method is set on the view.
        phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
        phoneTextView.setText(Html.fromHtml("or give us a call at " +
                "<a href=\"tel:(555) 555-0100\">(555) 555-0100</a>"));
        userDataTextView.setText(Html.fromHtml(getUserData()));
    }

    private String getUserData() {
        // "#.##" with FLOOR keeps at most two decimals and rounds toward negative infinity, so
        // 41.2389 becomes 41.23, -72.6781 becomes -72.68, and trailing zeros are dropped.
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.FLOOR);

        String userDataString =
                "<p>Things to help us out:<br />" +
                        "Current User Device: " + Build.MODEL +
                        "<br />" +
                        "Current User OS: " + Build.VERSION.RELEASE +
                        "<br /><br />" +
                        "App Version: " + BuildConfig.VERSION_NAME + "<br />" +
                        "App Version Code: " + BuildConfig.VERSION_CODE + "</p>";

        // In location mode, coordinates appear only when SaleService has results with a latitude;
        // otherwise the location section is left out entirely. Postal mode always prints the saved
        // postal code.
        if (SettingsService.getInstance().settings.searchByLocation) {
            SalesResults sr = SaleService.getInstance().GetSalesResults();
            if (sr != null && sr.latitude != null) {
                userDataString +=
                        "<p>Searching By Location:" + "<br />" +
                                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; Latitude: " + df.format(sr.latitude) + "<br />" +
                                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; Longitude: " + df.format(sr.longitude) + "</p>";
            }
        } else {
            userDataString +=
                    "<p>Searching By Postal Code:<br />" +
                    "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; PostalCode: " + SettingsService.getInstance().settings.postalCode + "</p>";
        }

        // Distance and day settings are added in both modes, after the search section.
        userDataString +=
                "<p>" + "Current Distance Setting: " + SettingsService.getInstance().settings.distance + "<br />" +
                        "Current Day Setting: " + SettingsService.getInstance().settings.maxDays + "</p>";

        return userDataString;
    }

    /**
     * Plain-text twin of getUserData for the email body, with newlines in place of HTML tags. It
     * ends with a "Feedback:" line so the user writes beneath the data.
     */
    private String getUserDataNoHtml() {
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.FLOOR);

        String userDataString;
        userDataString = "Current User Device: " +
                        Build.MODEL + "\n" +
                        "Current User OS: " + Build.VERSION.RELEASE + "\n\n" +
                        "App Version: " + BuildConfig.VERSION_NAME + "\n" +
                        "App Version Code: " + BuildConfig.VERSION_CODE + "\n";

        if (SettingsService.getInstance().settings.searchByLocation) {
            SalesResults sr = SaleService.getInstance().GetSalesResults();
            if (sr != null && sr.latitude != null) {
                userDataString +=
                                "\nSearching By Location:\n" +
                                "- Latitude: " + df.format(sr.latitude) + "\n" +
                                "- Longitude: " + df.format(sr.longitude) + "\n";
            }
        } else {
            userDataString +=
                    "\nSearching By Postal Code:\n" +
                    "- PostalCode: " + SettingsService.getInstance().settings.postalCode + "\n";
        }

        userDataString +=
                "\nCurrent Distance Setting: " + SettingsService.getInstance().settings.distance + "\n" +
                "Current Day Setting: " + SettingsService.getInstance().settings.maxDays;
        userDataString +=
                "\n\n" +
                "Feedback: " + "\n";

        return userDataString;
    }

    public void customerSupportButton(View view) {
        String[] TO = {"support@company.example"};

        // ACTION_SENDTO with a bare mailto: URI limits matching apps to email handlers, while the
        // recipient, subject and body travel in the extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Android app");
        emailIntent.putExtra(Intent.EXTRA_TEXT, getUserDataNoHtml());

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            // The screen closes only after the chooser starts; if startActivity throws
            // ActivityNotFoundException, finish is skipped and a toast is shown instead, leaving
            // the user on this screen.
            finish();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(FeedbackActivity.this, "Unable to open email client.", Toast.LENGTH_SHORT).show();
        }
    }
}
