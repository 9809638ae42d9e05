package net.talbeto.talbeto;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;

import net.talbeto.stubs.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: Feedback, Legal and About, opened from the drawer; Feedback mails the diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        AppHost.giveLocation(30.2460, -97.7680);
    }

    private static Activity open(Activity from, int item) {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return AppHost.follow(from);
    }

    private static View withText(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void showTheirTextsAndFeedbackMailsThePlainDiagnostics() {
        Activity map = AppHost.launch();
        AppHost.waitForSales(map);

        TextView legal = open(map, R.id.nav_legal).findViewById(R.id.mainText);
        assertEquals("By using this app you agree to the Terms of Service and the Privacy Policy.", legal.getText().toString().trim());
        URLSpan[] links = ((Spanned) legal.getText()).getSpans(0, legal.length(), URLSpan.class);
        assertEquals("https://www.company.example/terms", links[0].getURL());
        assertEquals("https://www.company.example/privacy", links[1].getURL());

        String about = AppHost.screenText(open(map, R.id.nav_about));
        assertTrue(about, about.contains("App Version: 3.53 - App Version Code: 77"));
        assertTrue(about, about.contains("© 2002 to " + Calendar.getInstance().get(Calendar.YEAR) + " EXAMPLE COMPANY, LLC."));

        Activity feedback = open(map, R.id.nav_feedback);
        String shown = AppHost.screenText(feedback);
        assertTrue(shown, shown.contains("Tell Us What You Think (Please!)"));
        assertTrue(shown, shown.contains("Latitude: 30.24"));
        assertTrue(shown, shown.contains("Current Distance Setting: 30"));

        withText(feedback.getWindow().getDecorView(), "Email Customer Support").performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Current User Device: " + Build.MODEL + "\nCurrent User OS: " + Build.VERSION.RELEASE
                + "\n\nApp Version: 3.53\nApp Version Code: 77\n\nSearching By Location:\n- Latitude: 30.24\n- Longitude: -97.77\n"
                + "\nCurrent Distance Setting: 30\nCurrent Day Setting: 7\n\nFeedback: \n", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }
}
