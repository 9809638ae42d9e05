/*
 * Opens Legal, About and Feedback through the map's drawer. It checks their texts, the links in
 * Legal, the mail Feedback builds and the dialing of its phone number. withText finds a Button by
 * its exact label, searching the view tree depth-first. The last part repeats Feedback after
 * location permission is refused, where the diagnostics drop the location block.
 */
package net.talbeto.talbeto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: Feedback, Legal and About, opened from the drawer; Feedback mails the diagnostics and dials its number. */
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
        // Only a Button with exactly this label matches; the first match in depth-first order
        // wins, and null means none.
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
        // The test expects the terms link first and the privacy link second.
        URLSpan[] links = ((Spanned) legal.getText()).getSpans(0, legal.length(), URLSpan.class);
        assertEquals("https://www.company.example/terms", links[0].getURL());
        assertEquals("https://www.company.example/privacy", links[1].getURL());

        String about = AppHost.screenText(open(map, R.id.nav_about));
        assertTrue(about, about.contains("App Version: 3.53 - App Version Code: 77"));
        // The end year comes from the device calendar, so the text must follow the current year.
        assertTrue(about, about.contains("© 2002 to " + Calendar.getInstance().get(Calendar.YEAR) + " EXAMPLE COMPANY, LLC."));

        Activity feedback = open(map, R.id.nav_feedback);
        String shown = AppHost.screenText(feedback);
        assertTrue(shown, shown.contains("Tell Us What You Think (Please!)"));
        assertTrue(shown, shown.contains("Latitude: 30.24"));
        assertTrue(shown, shown.contains("Current Distance Setting: 30"));

        withText(feedback.getWindow().getDecorView(), "Email Customer Support").performClick();
        // The started intent carries the mail intent under EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The whole body is compared exactly, so any change in wording, order or blank lines
        // breaks this.
        assertEquals("Current User Device: " + Build.MODEL + "\nCurrent User OS: " + Build.VERSION.RELEASE
                + "\n\nApp Version: 3.53\nApp Version Code: 77\n\nSearching By Location:\n- Latitude: 30.24\n- Longitude: -97.77\n"
                + "\nCurrent Distance Setting: 30\nCurrent Day Setting: 7\n\nFeedback: \n", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Sending the mail finishes Feedback, which is why the next part opens it again.
        assertTrue(feedback.isFinishing());

        // A tap on the phone number dials it.
        feedback = open(map, R.id.nav_feedback);
        TextView phone = feedback.findViewById(R.id.phoneTextView);
        Layout layout = phone.getLayout();
        // Picks a character inside the number, two past the start of "(555)", so the touch lands
        // on the link.
        int at = phone.getText().toString().indexOf("(555)") + 2;
        float x = phone.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
        // Layout coordinates exclude padding, so it is added. Going 2 pixels above the baseline
        // keeps the point inside the line.
        float y = phone.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(at)) - 2;
        // A down and an up at the same point make a tap, which the link handling turns into a view
        // intent for the tel: URI.
        phone.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        phone.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent dial = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:(555) 555-0100", dial.getDataString());

        // After a refused permission the search has no point: Feedback leaves the location section out.
        AppHost.newProcess();
        // Both location permissions are refused, and the denied result is then delivered as the
        // system callback would deliver it.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        map = AppHost.launch();
        map.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // The dialog shown after the refusal is dismissed so the drawer can be used.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        feedback = open(map, R.id.nav_feedback);
        shown = AppHost.screenText(feedback);
        assertTrue(shown, shown.contains("Current Distance Setting: 30") && !shown.contains("Latitude"));
        withText(feedback.getWindow().getDecorView(), "Email Customer Support").performClick();
        mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no location block, the distance line follows the version code directly.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Code: 77\n\nCurrent Distance Setting: 30\n"));
    }
}
