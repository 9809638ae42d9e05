/*
 * Holds one sale listing, built either from a JSON payload through Jackson or from a generated
 * view model, and works out its display text when it is built. Both constructors sort the dates,
 * mark each one as past, today, tomorrow or future, reshape online-only auction dates into a start
 * entry and an end entry, and then derive the going-on flags and the formatted day and time
 * strings. Later steps read the flags and the dates array that earlier steps set, so the order of
 * these calls matters. The line-number methods collect each sale date's LineNumber, rank their
 * status() results, and turn the best one into a title, a subtitle and a URL path. Month-day text
 * uses the moment the object was built as "now", while the line-number methods read the clock on
 * every call.
 */
package net.talbeto.talbeto.entities;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.talbeto.talbeto.FavoriteStatus;
import net.talbeto.talbeto.LineNumberStatus;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.SaleLineNumberStatus;
import net.talbeto.talbeto.generated.viewModels.SaleOwnerDetailsAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SalePicturesAndroidSalePicture;
import net.talbeto.talbeto.generated.viewModels.SalesAndroidSale;
import net.talbeto.talbeto.generated.viewModels.SalesDate;

import org.apache.commons.lang3.time.DateUtils;

// ignore unknown JSON properties when deserializing
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings({"ConstantConditions"})
public class Sale implements Serializable {
    // description is filled from the plainTextDescription field in both constructors.
    public String address, crimeWorriesAddress, cityName, description, videoUrl, typeName;
    public String utcShowAddressAfter,terms, directions, formattedTodayDayTime, formattedFutureDayTime,
            formattedTomorrowDayTime, formattedOnlineOnlyDayTime, postalCodeNumber, orgName,
            mainPicture, formattedMonthDay, formattedMonthDayTomorrow, name, phoneNumber, stateCode,
            auctionUrl, partialSaleAddress;
    public int id, orgId, subscriberId, type, noAddressCount, primaryMetroAreaId, orgPackageTypeId;
    public boolean isLocallyFeatured, isNationallyFeaturedThisWeek, isRegionallyFeaturedThisWeek, isMarketplaceSale;
    public boolean showPhoneNumber, hidden = false, viewed = false, hasHtmlDescriptionLoaded;
    public FavoriteStatus favoriteStatus;
    // Sorted by SaleDate's own ordering; for online-only types it is replaced by a new two-entry
    // array, and the other date logic reads it in that shape.
    public SaleDate[] dates;
    public double latitude, longitude, _distance;
    public Date utcDateFirstPublished, utcDateModified;
    // The Date associated with the Day of Week from the time the Sale is loaded
    Calendar calendarNow = new GregorianCalendar();
    // Set when the object is created and used as "now" by setFormattedMonthDay, so month-day text
    // stays fixed to that moment even if the object is kept for days.
    Date time = new Date();
    // Only the two full constructors set this to false; an object from the no-arg constructor
    // keeps true and has null dates and strings.
    public boolean isEmptyObject = true;
    public boolean saleGoingOnToday, saleGoingOnTomorrow, noAddress, needSeparator = false;
    public SaleOwnerDetailsAndroidViewModel saleOwner;
    public SalePicturesAndroidSalePicture[] salePictures;
    public Date nextStartDate;
    public Boolean isLineManagementMinimum;


    // Used when a Sale is filled field by field; none of the derived fields or flags are computed
    // here.
    @SuppressWarnings("unused")
    public Sale() {
        isMarketplaceSale = false;
    }

    // Jackson calls this constructor; the last property name is read with a capital I, unlike the
    // other keys. An absent orgName falls back to a fixed label, and videoUrl is always set to an
    // empty string on this path.
    @JsonCreator
    public Sale(
            @JsonProperty("address") String pAddress,
            @JsonProperty("crimeWorriesAddress") String pCrimeWorriesAddress,
            @JsonProperty("cityName") String pCityName,
            @JsonProperty("plainTextDescription") String pDescription,
            @JsonProperty("_distance") double pDistance,
            @JsonProperty("latitude") double pLatitude,
            @JsonProperty("isLocallyFeatured") boolean pIsLocallyFeatured,
            @JsonProperty("longitude") double pLongitude,
            @JsonProperty("mainPicture") String pMainPicture,
            @JsonProperty("isNationallyFeaturedThisWeek") boolean pIsNationallyFeaturedThisWeek,
            @JsonProperty("orgId") int pOrgID,
            @JsonProperty("subscriberId") int pSubscriberId,
            @JsonProperty("orgName") String pOrgName,
            @JsonProperty("postalCodeNumber") String pPostalCodeNumber,
            @JsonProperty("isRegionallyFeaturedThisWeek") boolean pIsRegionallyFeaturedThisWeek,
            @JsonProperty("dates") SaleDate[] pDates,
            @JsonProperty("id") int pID,
            @JsonProperty("name") String pName,
            @JsonProperty("type") int pSaleType,
            @JsonProperty("stateCode") String pStateCode,
            @JsonProperty("primaryMetroAreaId") int pPrimaryMetroAreaId,
            @JsonProperty("phoneNumber") String pPhoneNumber,
            @JsonProperty("showPhoneNumber") boolean pShowPhoneNumber,
            @JsonProperty("utcDateModified") String pUtcDateModified,
            @JsonProperty("isMarketplaceSale") boolean pIsMarketplaceSale,
            @JsonProperty("orgPackageTypeId") int pOrgPackageTypeId,
            @JsonProperty("utcDateFirstPublished") String pUtcDateFirstPublished,
            @JsonProperty("IsLineManagementMinimum") Boolean pIsLineManagementMinimum) {

        this.address = pAddress;
        this.crimeWorriesAddress = pCrimeWorriesAddress;
        this.cityName = pCityName;
        this.description = pDescription;

        this._distance = pDistance;
        this.latitude = pLatitude;
        this.isLocallyFeatured = pIsLocallyFeatured;
        this.longitude = pLongitude;
        this.mainPicture = pMainPicture;
        this.isNationallyFeaturedThisWeek = pIsNationallyFeaturedThisWeek;
        this.orgId = pOrgID;
        this.subscriberId = pSubscriberId;
        this.orgName = pOrgName == null? "Privately Listed Sale": pOrgName;
        this.postalCodeNumber = pPostalCodeNumber;
        this.isRegionallyFeaturedThisWeek = pIsRegionallyFeaturedThisWeek;
        this.id = pID;
        this.name = pName;
        this.type = pSaleType;
        this.stateCode = pStateCode;
        this.primaryMetroAreaId = pPrimaryMetroAreaId;
        this.phoneNumber = pPhoneNumber;
        this.showPhoneNumber = pShowPhoneNumber;
        this.utcDateModified = convertStringDate(pUtcDateModified);
        this.videoUrl = "";
        this.isMarketplaceSale = pIsMarketplaceSale;
        this.orgPackageTypeId = pOrgPackageTypeId;
        this.utcDateFirstPublished = convertStringDate(pUtcDateFirstPublished);
        this.isLineManagementMinimum = pIsLineManagementMinimum;

        this.dates = pDates;
        // The sort works in place, so pDates is reordered too; setFormattedDayTime later relies on
        // pDates[0] being the earliest date. A null array or a SaleDate that does not implement
        // Comparable would throw here.
        Arrays.sort(this.dates);
        this.formattedMonthDay = setFormattedMonthDay(this.dates, pSaleType, false);
        this.formattedMonthDayTomorrow = setFormattedMonthDay(this.dates, pSaleType, true);
        this.favoriteStatus = FavoriteStatus.Unfavorited;
        this.getSaleAddress(pAddress, pCityName);

        // These two type codes are handled as online-only auctions in every date method below; the
        // dates array must be replaced before setGoingOnTodayTomorrow indexes dates[1].
        if (pSaleType == 0x40 || pSaleType == 0x4000)
            addOnlineOnlyAuctionSaleDate(pDates);

        // address must be non-null here; an empty string is what marks a sale without an address.
        this.noAddress = this.address.length() == 0;

        // The flags set here feed setGoingOnTodayTomorrow and setFormattedDayTime, so this call
        // must come before both.
        setSaleDateStatus();
        setGoingOnTodayTomorrow();
        setFormattedDayTime(pDates, pSaleType, saleGoingOnToday, saleGoingOnTomorrow);
        this.isEmptyObject = false;
    }

    // Same derivation as the JSON constructor, but the owner name is copied with no fallback
    // label.
    public Sale(SalesAndroidSale androidSale) {
        SaleDate[] convertedDates = ConvertSalesDates(androidSale.dates);
        this.address = androidSale.address;
        this.crimeWorriesAddress = androidSale.crimeWorriesAddress;
        this.cityName = androidSale.city;
        this.description = androidSale.plainTextDescription;
        this.auctionUrl = androidSale.onlineAuctionUrl;
        this._distance = androidSale.distance;
        this.latitude = androidSale.latitude;
        this.isLocallyFeatured = androidSale.locallyFeatured;
        this.longitude = androidSale.longitude;
        this.mainPicture = androidSale.mainPictureUrl;
        this.isNationallyFeaturedThisWeek = androidSale.nationallyFeatured;
        this.orgId = androidSale.orgId;
        this.subscriberId = androidSale.subscriberId;
        this.orgName = androidSale.ownerName;
        this.postalCodeNumber = androidSale.postalCode;
        this.isRegionallyFeaturedThisWeek = androidSale.regionallyFeatured;
        this.dates = convertedDates;
        this.id = androidSale.id;
        this.name = androidSale.name;
        this.type = androidSale.type;
        this.stateCode = androidSale.stateCode;
        this.primaryMetroAreaId = androidSale.primaryMetroAreaId;
        this.phoneNumber = androidSale.phoneNumber;
        this.showPhoneNumber = androidSale.showPhoneNumber;
        this.utcDateModified = convertStringDate(androidSale.utcDateModified);
        this.videoUrl = androidSale.videoUrl;
        this.isMarketplaceSale = androidSale.isMarketplaceSale;
        this.orgPackageTypeId = androidSale.orgPackageTypeId;
        this.utcDateFirstPublished = convertStringDate(androidSale.utcDateFirstPublished);
        this.isLineManagementMinimum = androidSale.isLineManagementMinimum;

        Arrays.sort(this.dates);
        // Flags the sorted dates before the month-day text is built. The second call further down
        // flags the replacement entries that addOnlineOnlyAuctionSaleDate creates for online-only
        // sales.
        setSaleDateStatus();
        this.formattedMonthDay = setFormattedMonthDay(this.dates, this.type, false);
        this.formattedMonthDayTomorrow = setFormattedMonthDay(this.dates, this.type, true);
        this.favoriteStatus = FavoriteStatus.Unfavorited;
        this.getSaleAddress(androidSale.address, androidSale.city);

        if (this.type == 0x40 || this.type == 0x4000)
            addOnlineOnlyAuctionSaleDate(this.dates);

        this.noAddress = this.address.length() == 0;

        setSaleDateStatus();
        setGoingOnTodayTomorrow();
        setFormattedDayTime(convertedDates, this.type, saleGoingOnToday, saleGoingOnTomorrow);
        this.isEmptyObject = false;
    }

    // Priority is Open, then AvailableSoon, then AvailableLater, and Closed only when some line
    // number exists but none of those match. None means no sale date has a line number that is not
    // Deleted. Each status() call reads the clock again.
    public SaleLineNumberStatus getSaleLineNumberStatus() {
        var lineNumbers = getNonDeletedLineNumbersSortedByRegistrationOpens();
        if (lineNumbers.isEmpty()) return SaleLineNumberStatus.None;
        if (lineNumbers.stream().anyMatch(l -> l.status() == LineNumberStatus.Open)) return SaleLineNumberStatus.Open;
        if (lineNumbers.stream().anyMatch(l -> l.status() == LineNumberStatus.AvailableSoon)) return SaleLineNumberStatus.AvailableSoon;
        if (lineNumbers.stream().anyMatch(l -> l.status() == LineNumberStatus.AvailableLater)) return SaleLineNumberStatus.AvailableLater;
        return SaleLineNumberStatus.Closed;
    }

    // AvailableSoon and AvailableLater share one title with the opening time appended; None yields
    // an empty string.
    public String getLineNumberStatusTitle(Context activity) {
        var lineStatus = getSaleLineNumberStatus();
        if (lineStatus == SaleLineNumberStatus.Open) {
            return activity.getString(R.string.line_number_registration_open_title);
        } else if (lineStatus == SaleLineNumberStatus.AvailableSoon || lineStatus == SaleLineNumberStatus.AvailableLater) {
            var lineOpensText = getLineNumberOpensText();
            return activity.getString(R.string.line_number_registration_remind_title) + lineOpensText;
        } else if (lineStatus == SaleLineNumberStatus.Closed) {
            return activity.getString(R.string.line_number_registration_closed);
        }
        return "";
    }

    // Only AvailableLater and Open have a subtitle; AvailableSoon, Closed and None all return an
    // empty string.
    public String getLineNumberStatusSubtitle(Context activity) {
        var lineStatus = getSaleLineNumberStatus();
        if (lineStatus == SaleLineNumberStatus.AvailableLater) {
            return activity.getString(R.string.line_number_registration_remind_subtitle);
        } else if (lineStatus == SaleLineNumberStatus.Open) {
            return activity.getString(R.string.line_number_registration_open_subtitle);
        } else {
            return "";
        }
    }

    // Only spaces are replaced in the city name. Example: state "tx", city "Fort Worth", postal
    // "76102", id 42 gives "/TX/Fort-Worth/76102/42/linenumbers". stateCode and cityName must be
    // non-null.
    public String getUrlParametersForLineNumber() {
        var stateCode = this.stateCode.toUpperCase();
        var cityName = this.cityName.replace(" ", "-");
        var postalCode = this.postalCodeNumber;
        var saleId = this.id;
        return String.format("/%s/%s/%s/%d/linenumbers", stateCode, cityName, postalCode, saleId);
    }


    private List<LineNumber> getNonDeletedLineNumbersSortedByRegistrationOpens() {
        var lineNumberList = new ArrayList<LineNumber>();

        if (this.dates != null) {
            for (SaleDate saleDate : this.dates) {
                // A line number with a null opens or closes date reports Deleted, so it is left
                // out here.
                if (saleDate.lineNumber != null && saleDate.lineNumber.status() != LineNumberStatus.Deleted) {
                    lineNumberList.add(saleDate.lineNumber);
                }
            }
        }
        // The filter above guarantees that utcDateRegistrationOpens is non-null, so this
        // comparator never sees null.
        lineNumberList.sort((a, b) -> a.utcDateRegistrationOpens.compareTo(b.utcDateRegistrationOpens));
        return lineNumberList;
    }

    // Returns the text appended to the reminder title, or an empty string when no line number is
    // open or upcoming.
    private String getLineNumberOpensText() {
        var nextAvailableLineNumber = getNextAvailableLineNumber();
        if (nextAvailableLineNumber == null) return  "";
        var opensDate = nextAvailableLineNumber.utcDateRegistrationOpens;
        String lineOpensText;
        // Both sides are taken in the device zone, so "today" means the device's calendar day.
        LocalDate currentDate = new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        ZonedDateTime registrationOpensDate = opensDate.toInstant().atZone(ZoneId.systemDefault());
        if (currentDate.equals(registrationOpensDate.toLocalDate())) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("h:mm a");
            lineOpensText = " at " + formatter.format(registrationOpensDate) + " today!";
        } else {
            // Counts whole calendar days. Example: today is Monday and registration opens
            // Wednesday at 8:00, so the result is " in 2 days"; for exactly one day the "s" is
            // dropped.
            long daysDifference = ChronoUnit.DAYS.between(currentDate, registrationOpensDate);
            lineOpensText = " in " + daysDifference + " day" + (daysDifference == 1 ? "" : "s");
        }
        return lineOpensText;
    }

    // Picks by the sale date's start order, not by the registration opening time: the first
    // still-running sale date whose line number is Open, AvailableSoon or AvailableLater wins.
    private LineNumber getNextAvailableLineNumber() {
        var saleDates = getSaleDatesNotExpiredSorted();
        var validLineNumbers = new ArrayList<LineNumber>();
        for (var saleDate : saleDates) {
            boolean validLineNumber = false;
            if (saleDate.lineNumber != null) {
                var lineNumberStatus = saleDate.lineNumber.status();
                validLineNumber = (lineNumberStatus == LineNumberStatus.Open ||
                        lineNumberStatus == LineNumberStatus.AvailableSoon ||
                        lineNumberStatus == LineNumberStatus.AvailableLater);
                if (validLineNumber) validLineNumbers.add(saleDate.lineNumber);
            }
        }
        return validLineNumbers.isEmpty() ? null : validLineNumbers.get(0);
    }

    private List<SaleDate> getSaleDatesNotExpiredSorted() {
        Instant now = Instant.now();
        var list = new ArrayList<SaleDate>();
        if (this.dates != null) {
            for (SaleDate saleDate : this.dates) {
                // A date counts as not expired only while now is strictly before its utcEndDate,
                // which must be non-null.
                if (now.isBefore(saleDate.utcEndDate.toInstant())) {
                    list.add(saleDate);
                }
            }
        }
        list.sort((a, b) -> a.utcStartDate.compareTo(b.utcStartDate));
        return list;
    }

    private static SaleDate[] ConvertSalesDates(SalesDate[] salesDates) {
        // The result has the same length and order as the input; each SalesDate is wrapped in a
        // new SaleDate.
        SaleDate[] convertedDates = new SaleDate[salesDates.length];
        for (int i = 0; i < salesDates.length; i++) {
            convertedDates[i] = new SaleDate(salesDates[i]);
        }
        return convertedDates;
    }

    // Returns null instead of throwing when the text does not match the pattern. The trailing Z
    // marks UTC, so the text is read in UTC, not in the device zone.
    private Date convertStringDate(String pdate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'k:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.parse(pdate, new ParsePosition(0));
    }

    // Flags are only ever set to true and never cleared, so running this again on the same objects
    // adds nothing new.
    private void setSaleDateStatus() {
        Date currentDate = new Date();
        Date tomorrowDate =  DateUtils.addDays(currentDate, 1);
        for (SaleDate myDate : dates) {
            // mark each sale date as past, today, tomorrow or future
            boolean isSaleDateToday = DateUtils.isSameDay(currentDate, myDate.startDate);
            boolean isSaleDateTomorrow = DateUtils.isSameDay(tomorrowDate, myDate.startDate);

            // Past is checked first, so a date that started today but has already ended is marked
            // past, not today. Today and tomorrow compare calendar days of startDate.
            if (currentDate.after(myDate.endDate)) {
                myDate.pastDate = true;
            } else if (isSaleDateToday){
                myDate.todaysDate = true;
            } else if (isSaleDateTomorrow){
                myDate.tomorrowsDate = true;
            } else {
                myDate.futureDate = true;
            }
        }
    }

    private void setGoingOnTodayTomorrow() {
        this.saleGoingOnToday = false;
        this.saleGoingOnTomorrow = false;
        // Online-only sales use the auction span instead of the per-date flags; all other types
        // are going on today or tomorrow if any date carries that flag.
        if(this.type == 0x40 || this.type == 0x4000){
            setGoingOnTodayTomorrowForOnlineSale();
        } else {
            for (SaleDate myDate : dates) {
                if (myDate.todaysDate)
                    this.saleGoingOnToday = true;
                if (myDate.tomorrowsDate)
                    this.saleGoingOnTomorrow = true;
            }
        }
    }

    private void setGoingOnTodayTomorrowForOnlineSale() {
        final Date now = new Date();
        final Date tomorrow = DateUtils.addDays(now, 1);
        // Relies on addOnlineOnlyAuctionSaleDate having run first: entry 0 starts at the auction
        // start and entry 1 ends at the auction end.
        final Date auctionStart = dates[0].startDate;
        final Date auctionEnd = dates[1].endDate;

        final boolean auctionStartsOrEndsToday = DateUtils.isSameDay(now, auctionStart)
                || DateUtils.isSameDay(now, auctionEnd);
        final boolean auctionStartsOrEndsTomorrow = DateUtils.isSameDay(tomorrow, auctionStart)
                || DateUtils.isSameDay(tomorrow, auctionEnd);

        // Both ends are inclusive, since "not before" and "not after" also accept equal instants.
        final boolean todayIsDuringAuction = !now.before(auctionStart) && !now.after(auctionEnd);
        final boolean tomorrowIsDuringAuction = !tomorrow.before(auctionStart) && !tomorrow.after(auctionEnd);

        // Example: an auction from Mon 9:00 to Thu 17:00. At Tue 12:00 both flags are true. At Thu
        // 18:00 today is true because the auction ends today, while tomorrow (Fri 18:00) is past
        // the end and on another day, so it is false.
        this.saleGoingOnToday = (auctionStartsOrEndsToday || todayIsDuringAuction);
        this.saleGoingOnTomorrow = (auctionStartsOrEndsTomorrow || tomorrowIsDuringAuction);
    }

    private void addOnlineOnlyAuctionSaleDate(SaleDate[] currDate){
        // the first date keeps the start time and ends at 23:59:59;
        // the second date holds the auction end time.
        SaleDate[] newOnlyOneAuctionSaleDate = new SaleDate[2];
        // Only the first sorted date is used and any other dates are dropped. Example: Mon 9:00 to
        // Thu 17:00 becomes Mon 9:00 to Mon 23:59:59, plus a zero-length entry at Thu 17:00.
        newOnlyOneAuctionSaleDate[0] = new SaleDate(currDate[0].startDate, getEndOfDay(currDate[0].startDate), false);
        newOnlyOneAuctionSaleDate[1] = new SaleDate(currDate[0].endDate, currDate[0].endDate, false);
        this.dates = newOnlyOneAuctionSaleDate;
    }

    private Date getEndOfDay(Date mDate){
        Calendar cal = new GregorianCalendar();
        cal.setTime(mDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Uses the device's default zone; the millisecond field is not reset, so it keeps the
        // input's milliseconds.
        cal.set(year, month, day, 23, 59, 59);
        return cal.getTime();
    }

    private String setFormattedMonthDay(SaleDate[] pDates, int saleType, boolean getTomorrow) {
        // "Now" comes from the construction time, not the clock, so repeated calls give the same
        // result.
        calendarNow.setTime(time);
        int currentDay = calendarNow.get(Calendar.DAY_OF_MONTH);
        int currentMonth = calendarNow.get(Calendar.MONTH)+1;
        // Moving one day ahead lets the bold check below match tomorrow's day number.
        if (getTomorrow){
            currentDay++;
        }
        // Online only with start date and end date
        if (saleType == 0x40 || saleType == 0x4000){
            // Example: a start of Jun 5 9:00 gives "Jun 5 9:00AM", which becomes "Jun 5 9am thru";
            // a start at 9:30PM keeps its minutes as "9:30pm".
            SimpleDateFormat startDateFormat = new SimpleDateFormat("MMM d h:mma");
            String startDateTime = startDateFormat.format(pDates[0].startDate);
            startDateTime += " thru";
            startDateTime = startDateTime.replace("AM", "am").replace("PM", "pm").replace(":00", "");
            return startDateTime;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MMM");
        // The month label comes from the first date only, so dates in a later month show only
        // their day numbers.
        String month = sdf.format(pDates[0].startDate);
        SaleDate pastDate;
        pastDate = pDates[0];

        for (SaleDate myDate : pDates) {
            SimpleDateFormat monthFormat = new SimpleDateFormat("M");
            SimpleDateFormat dayFormat = new SimpleDateFormat("d");
            int formattedDayOfMonth = Integer.parseInt(dayFormat.format(myDate.startDate));
            int formattedMonth = Integer.parseInt(monthFormat.format(myDate.startDate));

            // The first date is found by identity: it follows the month after a space, and each
            // later date follows a comma.
            if (pastDate == myDate)
                month +=  " ";
            else
                month += ", ";

            // convert date to html formatted date

            // if date has expired, HTML format date with a gray color
            if (currentDay > formattedDayOfMonth && currentMonth == formattedMonth) {
                // Greying applies only to days in the current month. Example: now is Jun 5 and the
                // dates are Jun 3, 5 and 6, so day 3 is wrapped in the grey font tag and 5 and 6
                // are left plain unless the bold case matches.
                month += "<font color=\"#909090\">" + dayFormat.format(myDate.startDate) + "</font>";
            } else if ((currentDay == formattedDayOfMonth && myDate.todaysDate)
                    || (currentDay == formattedDayOfMonth && getTomorrow && myDate.tomorrowsDate)) {
                // bold today's date if viewing today's event or bold tomorrow's date if viewing tomorrow's event.
                month += "<strong>" + String.valueOf(formattedDayOfMonth) + "</strong>";
            } else {
                month += dayFormat.format(myDate.startDate);
            }
        }
        month = month.replace("AM", "am").replace("PM", "pm").replace(":00", "");
        return month;
    }

    private void setFormattedDayTime(SaleDate[] pDates, int saleType, boolean goingOnToday, boolean goingOnTomorrow){
        if (saleType == 0x40 || saleType == 0x4000){
            // Uses the original array, whose first entry still holds the auction end. Example: an
            // end of Jun 9 5:00PM becomes "Jun 9 5pm".
            formattedOnlineOnlyDayTime = new SimpleDateFormat("MMM d h:mma").format(pDates[0].endDate);
            formattedOnlineOnlyDayTime = shortenTimeAndLowerCaseMeridian(formattedOnlineOnlyDayTime);
        } else {
            for (SaleDate myDate: dates) {
                // Each of the three strings is taken from the first matching date in sorted order;
                // the null checks keep any later match from overwriting it.
                if (myDate.todaysDate && formattedTodayDayTime == null) {
                    formattedTodayDayTime = "Today " + getFormattedStringFromDate(myDate, false);
                } else if (myDate.tomorrowsDate && formattedTomorrowDayTime == null) {
                    formattedTomorrowDayTime = "Tomorrow " + getFormattedStringFromDate(myDate, false);
                } else if (myDate.futureDate && formattedFutureDayTime == null) {
                    formattedFutureDayTime = ""+ getFormattedStringFromDate(myDate, true);
                }
            }
        }
    }

    // Example: a start of 8:00, an end of 14:30 and showEndTime give "8am - 2:30pm", with " (Sat)"
    // appended when the day of week is wanted.
    private String getFormattedStringFromDate(SaleDate pDate, boolean needDayOfWeek){
            SimpleDateFormat startTime = new SimpleDateFormat("h:mma");
            String showingDate;
            showingDate = startTime.format(pDate.startDate);
            if (pDate.showEndTime)
                showingDate += " - " + startTime.format(pDate.endDate);

            showingDate = shortenTimeAndLowerCaseMeridian(showingDate);

            if (needDayOfWeek){
                SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE");
                showingDate += " (" + dayOfWeekFormat.format(pDate.startDate) + ")";
            }
            return showingDate;
    }

    private void getSaleAddress(String pAddress, String pCityName) {
        String addressOption1;
        // Example: "12 Main St" and "Springfield" give "12 Main St, Springfield"; an empty address
        // gives just the city. The address field itself is left unchanged.
        addressOption1 = pAddress.length() != 0 ? pAddress + ", " : "";
        addressOption1 += pCityName;
        partialSaleAddress = addressOption1;
    }

    // common Date&Time modifiers
    private String shortenTimeAndLowerCaseMeridian(String startDate){
        return startDate.replace("AM", "am").replace("PM", "pm").replace(":00", "");
    }

    // Returns the greatest endDate among the dates, or null when the array is empty; the array
    // must not be null.
    public Date getLatestSaleDate() {
        Date latestDate = null;
        for (SaleDate saleDate : dates) {
            if (latestDate == null || latestDate.before(saleDate.endDate)) {
                latestDate = saleDate.endDate;
            }
        }
        return latestDate;
    }

}
