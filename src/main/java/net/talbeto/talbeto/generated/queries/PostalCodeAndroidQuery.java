/*
 * Carries the postal code string that the PostalCode request URL embeds in quotes.
 */
package net.talbeto.talbeto.generated.queries;

public class PostalCodeAndroidQuery {
    public String postalCodeNumber;

    public PostalCodeAndroidQuery(String postalCodeNumber)
    {
        this.postalCodeNumber = postalCodeNumber;
    }
}
