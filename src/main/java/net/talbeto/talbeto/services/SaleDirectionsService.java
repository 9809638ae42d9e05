/*
 * Picks the directions text shown for a sale. Explicit directions come first, then the
 * crimeWorriesAddress field prefixed with a resource string, then a message built from the time
 * the address becomes available, or a fixed fallback string.
 */
package net.talbeto.talbeto.services;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.generated.viewModels.SaleDirectionsAndroidViewModel;

public class SaleDirectionsService {

    public static String GetAdditionalDirections(SaleDirectionsAndroidViewModel saleDirections)
    {
        String description = "";

        // Both strings are dereferenced, so they must be non-null; an empty string moves on to the
        // next choice.
        if (!saleDirections.directions.isEmpty()) {
            description = saleDirections.directions;
        }
        else if (!saleDirections.crimeWorriesAddress.isEmpty()) {
            description = GlobalApplication.getInstance().getString(R.string.crime_worries_address)
                    + " "
                    + saleDirections.crimeWorriesAddress;
        }
        else {
            description = GetDirectionsForLocalDateAddressAvailable(saleDirections);
        }
        return description;
    }

    public static String GetDirectionsForLocalDateAddressAvailable(SaleDirectionsAndroidViewModel saleDirections) {
        if (saleDirections.localDateAddressAvailable == null)
        {
            return GlobalApplication.getInstance().getString(R.string.no_additional_directions);
        }
        else
        {
            // The calendar round trip keeps the same instant. The pattern gives a 12-hour time
            // with an AM/PM marker, then the weekday, month name, day and year, in the default
            // locale and time zone.
            Calendar cal = new GregorianCalendar();
            cal.setTime(saleDirections.localDateAddressAvailable);
            SimpleDateFormat format = new SimpleDateFormat("h:mma 'on' EEEE, MMMM d, yyyy");
            return GlobalApplication.getInstance().getString(R.string.additional_directions)
                    + " "
                    + format.format(cal.getTime());
        }
    }
}
