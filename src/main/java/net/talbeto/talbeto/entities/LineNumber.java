package net.talbeto.talbeto.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import net.talbeto.talbeto.LineNumberStatus;
import net.talbeto.talbeto.generated.viewModels.SalesAndroidLineNumber;

/**
 * Registration window for one sale date's line numbers, built from the generated view model with
 * its UTC text timestamps parsed into Dates.
 */
@SuppressWarnings("WeakerAccess")
public class LineNumber {
    public Integer saleId;
    public Integer saleDateId;
    public Integer lineNumberId;
    public String lineNumberColorTypeForeground;
    public String lineNumberColorTypeBackground;
    public Boolean registrationEnabled;
    public Boolean allowGuests;
    public Date utcDateRegistrationOpens;
    public Date utcDateRegistrationCloses;
    public Date utcDateUserDeleted;

    public LineNumber(SalesAndroidLineNumber lineNumber) {

        // The timestamps end in a literal Z, so the formatter is pinned to UTC instead of the
        // device zone.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'k:mm:ss'Z'");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.saleId = lineNumber.saleId;
        this.saleDateId = lineNumber.saleDateId;
        this.lineNumberId = lineNumber.lineNumberId;
        this.lineNumberColorTypeForeground = lineNumber.lineNumberColorTypeForeground;
        this.lineNumberColorTypeBackground = lineNumber.lineNumberColorTypeBackground;
        this.registrationEnabled = lineNumber.registrationEnabled;
        this.allowGuests = lineNumber.allowGuests;
        // A parse failure is only printed. The failing date and any later ones stay null, and
        // status() counts a line number without both the opens and closes dates as Deleted.
        try {
            this.utcDateRegistrationOpens = dateFormatter.parse(lineNumber.utcDateRegistrationOpens);
            this.utcDateRegistrationCloses = dateFormatter.parse(lineNumber.utcDateRegistrationCloses);
            if (lineNumber.utcDateUserDeleted != null) {
                this.utcDateUserDeleted = dateFormatter.parse(lineNumber.utcDateUserDeleted);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: Deleted wins (also when the window could not be read), then Closed when
     * disabled or past closing. Both window ends count as Open. Example: opens 10:00, closes 12:00;
     * at 9:45 it is AvailableSoon, at 9:30 or earlier AvailableLater.
     */
    public LineNumberStatus status() {
        if (this.utcDateUserDeleted != null || this.utcDateRegistrationOpens == null || this.utcDateRegistrationCloses == null) {
            return LineNumberStatus.Deleted;
        }
        Instant currentDate = Instant.now();
        Instant registrationOpens = this.utcDateRegistrationOpens.toInstant();
        Instant registrationCloses = this.utcDateRegistrationCloses.toInstant();
        Instant reminderTime = this.utcDateRegistrationOpens.toInstant().minus(Duration.ofMinutes(30));
        // registrationEnabled must be non-null here, because unboxing null throws.
        if (!this.registrationEnabled || currentDate.isAfter(registrationCloses)) {
            return LineNumberStatus.Closed;
        }
        if ((currentDate.equals(registrationOpens) || currentDate.isAfter(registrationOpens)) &&
                (currentDate.equals(registrationCloses) || currentDate.isBefore(registrationCloses))) {
            return LineNumberStatus.Open;
        }
        if (currentDate.isAfter(reminderTime)) {
            return LineNumberStatus.AvailableSoon;
        }
        return LineNumberStatus.AvailableLater;
    }
}
