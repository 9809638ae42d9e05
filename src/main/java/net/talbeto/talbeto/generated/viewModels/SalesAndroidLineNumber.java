/*
 * Jackson target for a line number attached to a sale date. Every member is boxed or a String, so
 * missing values stay null instead of taking a default, and the UTC timestamps are kept as
 * unparsed text.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesAndroidLineNumber {
    public Integer lineNumberId;
    public Boolean allowGuests;
    public String lineNumberColorTypeForeground;
    public String lineNumberColorTypeBackground;
    public Boolean registrationEnabled;
    public String utcDateRegistrationOpens;
    public String utcDateRegistrationCloses;
    public Integer saleId;
    public Integer saleDateId;
    public String utcDateUserDeleted;
}
