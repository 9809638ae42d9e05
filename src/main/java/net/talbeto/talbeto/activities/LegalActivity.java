/*
 * Renders the terms of service and privacy text from a string resource into one TextView after the
 * shared drawer setup, with tappable links.
 */
package net.talbeto.talbeto.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.talbeto.talbeto.R;

/**
 * Activity class used to display the terms of service and privacy policy links to the user
 */
public class LegalActivity extends BaseActivity {
    TextView mainText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        createDrawerAndToolBar("Legal", false);

        mainText = findViewById(R.id.mainText);
        // The two URL strings fill the format arguments of tos_privacy_html in order: the terms
        // URL first, then the privacy URL.
        String tosPrivacyHtml = getString(R.string.tos_privacy_html,
                getString(R.string.terms_url), getString(R.string.privacy_url));
        // Legacy mode separates block elements with blank lines, and the movement method set next
        // makes the resulting links respond to taps.
        mainText.setText(Html.fromHtml(tosPrivacyHtml, Html.FROM_HTML_MODE_LEGACY));
        mainText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
