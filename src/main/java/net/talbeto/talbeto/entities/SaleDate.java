/*
 * Holds one sale date window as parsed Date values, built in one of three ways: from JSON through
 * Jackson, from existing Date objects, or from a generated SalesDate view model. Local strings are
 * parsed in the device's default time zone and UTC strings in UTC. Instances sort by start date.
 */
package net.talbeto.talbeto.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.talbeto.talbeto.generated.viewModels.SalesDate;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SaleDate implements Serializable, Comparable<SaleDate> {
    public int id;
    public String localStartDate;
    public String localEndDate;
    public Date startDate;
    public Date endDate;
    public Boolean showEndTime;
    public Date utcStartDate;
    public Date utcEndDate;
    public LineNumber lineNumber;
    public boolean pastDate = false;
    public boolean todaysDate = false;
    public boolean tomorrowsDate = false;
    public boolean futureDate = false;

    /**
     * This is Jackson's entry point. A ParsePosition parse returns null instead of throwing, so an
     * unparseable date leaves its field null. showEndTime is true only for the text "true" in any
     * case, and null gives false.
     */
    @JsonCreator
    public SaleDate(@JsonProperty("localStartDate") String localStartDate,
                    @JsonProperty("localEndDate") String localEndDate,
                    @JsonProperty("showEndTime") String showEndTime) {
        // The letter k reads hours 1-24, and 'Z' is a literal letter, so no zone offset is read
        // from the text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'k:mm:ss'Z'");

        this.startDate = sdf.parse(localStartDate, new ParsePosition(0));
        this.endDate = sdf.parse(localEndDate, new ParsePosition(0));
        this.showEndTime = Boolean.parseBoolean(showEndTime);
    }

    public SaleDate(Date startDate, Date endDate, boolean showEndTime)
    {
        this.startDate = startDate;
        this.endDate = endDate;
        this.showEndTime = showEndTime;
    }

    public SaleDate(SalesDate date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'k:mm:ss'Z'");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'k:mm:ss'Z'");
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A ParseException stops the remaining assignments, so every field after the failing one
        // stays null.
        try {
            startDate = sdf.parse(date.localStartDate);
            endDate = sdf.parse(date.localEndDate);
            utcStartDate = sdf2.parse(date.utcStartDate);
            utcEndDate = sdf2.parse(date.utcEndDate);
            showEndTime = date.showEndTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date.lineNumber != null)
        {
            lineNumber = new LineNumber(date.lineNumber);
        }
    }

    @Override
    public int compareTo(SaleDate another) {
        return startDate.compareTo(another.startDate);
    }
}
