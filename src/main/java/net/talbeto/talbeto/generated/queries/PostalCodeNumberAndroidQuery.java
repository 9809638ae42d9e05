package net.talbeto.talbeto.generated.queries;

/**
 * Holds a latitude and longitude pair that the PostalCodeNumber request URL inserts as bare
 * numbers.
 */
public class PostalCodeNumberAndroidQuery {
    public double latitude;
    public double longitude;

    public PostalCodeNumberAndroidQuery(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
