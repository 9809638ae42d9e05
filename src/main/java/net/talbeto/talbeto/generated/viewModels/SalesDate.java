/*
 * Jackson target for one sale date whose date strings are left unparsed. SaleDate's SalesDate
 * constructor later parses the local values in the default zone and the UTC values in UTC.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesDate {
    public String localStartDate;
    public String localEndDate;
    public Boolean showEndTime;
    public String utcStartDate;
    public String utcEndDate;
    public SalesAndroidLineNumber lineNumber;
}
