/*
 * Gathers the search point, distance, local date bounds and sale-type bit field for the combined
 * sales request. GeneratedQueries.Sales copies each field into its URL template unchanged: the
 * dates as quoted strings and the rest as bare numbers.
 */
package net.talbeto.talbeto.generated.queries;

public class SalesAndroidQuery {
    public double Latitude;
    public double Longitude;
    public double Distance;
    public String MinLocalDate;
    public String MaxLocalDate;
    public int SaleTypeBitField;

    public SalesAndroidQuery(double latitude, double longitude, double distance, String minLocalDate, String maxLocalDate, int saleTypeBitField)
    {
        Latitude = latitude;
        Longitude = longitude;
        Distance = distance;
        MinLocalDate = minLocalDate;
        MaxLocalDate = maxLocalDate;
        SaleTypeBitField = saleTypeBitField;
    }
}
