package net.talbeto.talbeto.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

import net.talbeto.talbeto.BuildConfig;
import net.talbeto.talbeto.R;

public class AboutActivity extends BaseActivity {
    TextView mainText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Passing false skips setFilteredSaleList, so the days label and the saved-filter
        // highlight are not set on this screen.
        createDrawerAndToolBar("About", false);

        mainText = findViewById(R.id.mainText);

        String versionCode = String.valueOf(BuildConfig.VERSION_CODE);
        // The end year is read from the device clock each time the screen is created, so it
        // follows the device date rather than the build.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String completeVersionText =
                "<h1><a href=\"http://www.company.example\">Example Company</a></h1>" +
                        "<p>App Version: " + BuildConfig.VERSION_NAME + " - App Version Code: " + versionCode + "</p>" +
                        "<p>Welcome to the <a href=\"http://www.company.example\">Example Company</a> dedicated sale finder app! You " +
                        "can use our app to quickly and easily locate and keep up-to-date on estate/tag sales, auctions, moving sales, " +
                        "and other types of estate liquidations in your area while out and about." +
                        "</p><p>© 2002 to " + year + " EXAMPLE COMPANY, LLC. " +
                        "All Rights Reserved</p>";
        mainText.setText(Html.fromHtml(completeVersionText));
        // Without LinkMovementMethod the anchors from Html.fromHtml are styled as links but do not
        // respond to taps.
        mainText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
