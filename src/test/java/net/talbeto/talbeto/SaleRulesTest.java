/*
 * Checks the sale rules through the app's own entities and services, with every sale date built
 * relative to the moment the test runs so the past, today, tomorrow and future flags hold on any
 * day. The helpers at, format and date turn day offsets into stamps in pattern P, both local and
 * UTC; line builds a registration window as minute offsets from now; sale wraps dates into a
 * listings model and passes it to the Sale constructor. Each test reads the flags, texts and
 * statuses that Sale, LineNumber and the services derive, and the UTC test pins the default zone
 * and restores it in finally.
 */
package net.talbeto.talbeto;

import net.talbeto.stubs.AppHost;
import net.talbeto.talbeto.entities.LineNumber;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.generated.viewModels.SaleDirectionsAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SalesAndroidLineNumber;
import net.talbeto.talbeto.generated.viewModels.SalesAndroidSale;
import net.talbeto.talbeto.generated.viewModels.SalesDate;
import net.talbeto.talbeto.services.ATGService;
import net.talbeto.talbeto.services.SaleDirectionsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules under jobs 9 and 11: sale dates and their texts, line-number status, directions, ATG domains. */
@RunWith(RobolectricTestRunner.class)
public class SaleRulesTest {
    /**
     * The trailing 'Z' is a quoted literal, so local stamps also end in Z and only the zone set on
     * the formatter tells local text from UTC text.
     */
    private static final String P = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Builds a local time on the day lying days from today, for example at(-1, 8, 0) is yesterday
     * at 08:00:00.000 in the default zone.
     */
    private static Date at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // The days are added first so month and year ends roll over; the six-field set below keeps
        // the shifted date and replaces only the time of day.
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
        // The six-field set leaves milliseconds as they were, so they are cleared here; without it
        // at(4, 12, 0) would not equal the latest sale date compared below.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * A new formatter on each call, so UTC set on one call never carries over to the next.
     */
    private static String format(String pattern, Date date, boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        if (utc) f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /**
     * Fills the local and the UTC fields from the same two instants, so they agree.
     */
    private static SalesDate date(Date start, Date end, boolean showEndTime, SalesAndroidLineNumber lineNumber) {
        SalesDate d = new SalesDate();
        d.localStartDate = format(P, start, false);
        d.localEndDate = format(P, end, false);
        d.utcStartDate = format(P, start, true);
        d.utcEndDate = format(P, end, true);
        d.showEndTime = showEndTime;
        d.lineNumber = lineNumber;
        return d;
    }

    // Built as SaleService builds it from the listings answer.
    private static Sale sale(int type, SalesDate... dates) {
        SalesAndroidSale s = new SalesAndroidSale();
        s.type = type;
        s.address = "1204 Oak Bend Dr";
        s.city = "Austin";
        s.utcDateModified = "2024-03-02T16:30:00Z";
        s.utcDateFirstPublished = "2024-03-01T15:00:00Z";
        s.dates = dates;
        return new Sale(s);
    }

    /**
     * Offsets are minutes from the current clock, so line(-10, 60, ...) opened ten minutes ago and
     * closes in an hour; deleted stamps the user-deleted time as now, otherwise it stays null.
     */
    private static SalesAndroidLineNumber line(long opensInMinutes, long closesInMinutes, boolean enabled, boolean deleted) {
        long now = System.currentTimeMillis();
        SalesAndroidLineNumber l = new SalesAndroidLineNumber();
        l.registrationEnabled = enabled;
        l.utcDateRegistrationOpens = format(P, new Date(now + opensInMinutes * 60000), true);
        l.utcDateRegistrationCloses = format(P, new Date(now + closesInMinutes * 60000), true);
        l.utcDateUserDeleted = deleted ? format(P, new Date(now), true) : null;
        return l;
    }

    @Test
    public void saleDatesGetTheirFlagsAndTexts() {
        // Given out of order; sorted by start.
        Sale estate = sale(1, date(at(1, 9, 0), at(1, 15, 30), true, null), date(at(-1, 8, 0), at(-1, 16, 0), true, null),
                date(at(0, 8, 0), at(0, 23, 59), true, null), date(at(3, 9, 0), at(3, 12, 0), true, null),
                date(at(4, 9, 0), at(4, 12, 0), false, null));
        // The five dates, given unordered, come out as yesterday, today, tomorrow, day 3 and day
        // 4.
        assertTrue(estate.dates[0].pastDate && estate.dates[1].todaysDate && estate.dates[2].tomorrowsDate
                && estate.dates[3].futureDate && estate.dates[4].futureDate);
        assertTrue(estate.saleGoingOnToday && estate.saleGoingOnTomorrow);
        assertEquals("Today 8am - 11:59pm", estate.formattedTodayDayTime);
        assertEquals("Tomorrow 9am - 3:30pm", estate.formattedTomorrowDayTime);
        // The future text takes the earliest future date, day 3, and its weekday is computed the
        // same way so the test holds on any day.
        assertEquals("9am - 12pm (" + format("EEE", at(3, 9, 0), false) + ")", estate.formattedFutureDayTime);
        // The month-day text marks today's day of the month in bold.
        assertTrue(estate.formattedMonthDay.contains("<strong>" + format("d", new Date(), false) + "</strong>"));
        // The latest date is the end of the day-4 date even though its end time is not shown.
        assertEquals(at(4, 12, 0), estate.getLatestSaleDate());

        // A date that ended earlier today is past: the sale is not on today.
        Sale ended = sale(1, date(at(0, 0, 0), new Date(System.currentTimeMillis() - 1000), true, null), date(at(2, 9, 0), at(2, 12, 0), true, null));
        // It started at midnight but ended a second ago, so it counts as past rather than today.
        assertTrue(ended.dates[0].pastDate);
        assertFalse(ended.saleGoingOnToday || ended.saleGoingOnTomorrow);
        assertNull(ended.formattedTodayDayTime);

        // Online bid sale from tomorrow to day 5: its start day and its end.
        Sale bid = sale(64, date(at(1, 10, 0), at(5, 18, 0), true, null));
        // A length of 2 shows that the five-day span is split into its start day and its end day,
        // not kept whole or expanded to every day between.
        assertEquals(2, bid.dates.length);
        assertEquals(at(5, 18, 0), bid.getLatestSaleDate());
        assertFalse(bid.saleGoingOnToday);
        assertTrue(bid.saleGoingOnTomorrow);
        // Month and day come from the same formatter as the app's text, so the expectation follows
        // the device locale.
        assertEquals(format("MMM d", at(5, 0, 0), false) + " 6pm", bid.formattedOnlineOnlyDayTime);
        assertEquals(format("MMM d", at(1, 0, 0), false) + " 10am thru", bid.formattedMonthDay);

        // An online sale that ends today is on today only.
        Sale endsToday = sale(64, date(at(-3, 10, 0), at(0, 23, 59), true, null));
        // It started three days ago and ends tonight, so today is set and tomorrow is not.
        assertTrue(endsToday.saleGoingOnToday);
        assertFalse(endsToday.saleGoingOnTomorrow);
    }

    @Test
    public void lineNumberStatusFollowsTheRegistrationWindow() {
        // Deleted wins even over an open, enabled window; disabled registration is Closed whatever
        // the window.
        assertEquals(LineNumberStatus.Deleted, status(-10, 60, true, true));
        assertEquals(LineNumberStatus.Closed, status(-10, 60, false, false));
        // A window that closed ten minutes ago is Closed even with registration enabled.
        assertEquals(LineNumberStatus.Closed, status(-120, -10, true, false));
        assertEquals(LineNumberStatus.Open, status(-10, 60, true, false));
        // Opening in 20 minutes is AvailableSoon while opening in 60 is AvailableLater, so the
        // split lies between those lead times.
        assertEquals(LineNumberStatus.AvailableSoon, status(20, 60, true, false));
        assertEquals(LineNumberStatus.AvailableLater, status(60, 120, true, false));

        // The sale takes the best status of its dates; deleted ones count for nothing.
        Sale open = sale(1, date(at(1, 9, 0), at(1, 12, 0), true, line(60, 120, true, false)),
                date(at(2, 9, 0), at(2, 12, 0), true, line(-10, 60, true, false)));
        // One date opening in an hour and one already open: the sale reports Open, the better of
        // the two.
        assertEquals(SaleLineNumberStatus.Open, open.getSaleLineNumberStatus());
        Sale later = sale(1, date(at(3, 9, 0), at(3, 12, 0), true, line(2 * 24 * 60, 3 * 24 * 60, true, false)),
                date(at(2, 9, 0), at(2, 12, 0), true, line(-10, 60, true, true)));
        // The deleted date's open window is ignored, leaving the date whose window opens in two
        // days.
        assertEquals(SaleLineNumberStatus.AvailableLater, later.getSaleLineNumberStatus());
        // A window opening 2 * 24 * 60 minutes ahead reads as whole days in the title.
        assertEquals("Line numbers open in 2 days", later.getLineNumberStatusTitle(AppHost.app()));
        // A sale with no line numbers at all reports None.
        assertEquals(SaleLineNumberStatus.None, sale(1, date(at(1, 9, 0), at(1, 12, 0), true, null)).getSaleLineNumberStatus());

        // A window that cannot be read counts for nothing, like a deleted one.
        SalesAndroidLineNumber unreadable = line(-10, 60, true, false);
        // The sale is still built from this text and its status read without an exception.
        unreadable.utcDateRegistrationOpens = "at ten";
        Sale soon = sale(1, date(at(1, 9, 0), at(1, 12, 0), true, unreadable), date(at(2, 9, 0), at(2, 12, 0), true, line(20, 60, true, false)));
        assertEquals(SaleLineNumberStatus.AvailableSoon, soon.getSaleLineNumberStatus());
    }

    @Test
    public void utcTimesAndTheLineManagementFlagAreRead() throws Exception {
        // Kept so finally can restore the default zone for later tests.
        TimeZone zone = TimeZone.getDefault();
        // A zone away from UTC makes a UTC stamp that was read as local time show up as a
        // different instant.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            // The sale built from the model keeps the modified stamp as the same instant in UTC.
            assertEquals(Instant.parse("2024-03-02T16:30:00Z"), sale(1, date(at(1, 9, 0), at(1, 12, 0), true, null)).utcDateModified.toInstant());
            // The Jackson path uses the keys of the listings JSON, including cityName and the
            // capitalised IsLineManagementMinimum, with showEndTime given as a string.
            Sale json = new ObjectMapper().readValue("{\"address\": \"1204 Oak Bend Dr\", \"cityName\": \"Austin\", \"utcDateModified\": \"2024-03-02T16:30:00Z\","
                    + " \"utcDateFirstPublished\": \"2024-03-01T15:00:00Z\","
                    + " \"IsLineManagementMinimum\": true, \"dates\": [{\"localStartDate\": \"" + format(P, at(1, 9, 0), false)
                    + "\", \"localEndDate\": \"" + format(P, at(1, 12, 0), false) + "\", \"showEndTime\": \"true\"}]}", Sale.class);
            assertEquals(Instant.parse("2024-03-01T15:00:00Z"), json.utcDateFirstPublished.toInstant());
            // The capitalised key lands on the isLineManagementMinimum field.
            assertEquals(Boolean.TRUE, json.isLineManagementMinimum);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * The status of a single LineNumber built from a window, with arguments as in line.
     */
    private static LineNumberStatus status(long opensInMinutes, long closesInMinutes, boolean enabled, boolean deleted) {
        return new LineNumber(line(opensInMinutes, closesInMinutes, enabled, deleted)).status();
    }

    @Test
    public void directionsTakeTheFirstTextThatTheSaleHas() {
        // Each assertion empties the text used before it, so the order tried is directions, then
        // the address note with its prefix, then the availability date, then the fixed fallback.
        SaleDirectionsAndroidViewModel d = new SaleDirectionsAndroidViewModel();
        d.directions = "Use the side gate.";
        d.crimeWorriesAddress = "Given at the door.";
        d.localDateAddressAvailable = new Date();
        assertEquals("Use the side gate.", SaleDirectionsService.GetAdditionalDirections(d));
        d.directions = "";
        assertEquals("Address note: Given at the door.", SaleDirectionsService.GetAdditionalDirections(d));
        d.crimeWorriesAddress = "";
        // Only the prefix is checked, since the date text depends on the current time.
        assertTrue(SaleDirectionsService.GetAdditionalDirections(d).startsWith("The address will be available at "));
        d.localDateAddressAvailable = null;
        assertEquals("No additional directions.", SaleDirectionsService.GetAdditionalDirections(d));
    }

    @Test
    public void atgDomainsAreKnownByTheirHost() {
        // The host decides: a known domain with any path matches.
        assertTrue(ATGService.isAtgUrl("https://www.bidspotter.co.uk/en-gb/auctions/1"));
        // A known name used only as a label inside another host does not match.
        assertFalse(ATGService.isAtgUrl("https://bidspotter.com.auction-house.example/"));
        assertFalse(ATGService.isAtgUrl(""));
        // The www prefix is dropped and the name given its display capitalisation.
        assertEquals("LiveAuctioneers.com", ATGService.getFormattedDomainFromHost("www.liveauctioneers.com"));
    }
}
