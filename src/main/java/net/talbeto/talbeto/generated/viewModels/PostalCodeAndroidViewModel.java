/*
 * Jackson target for a postal code lookup response, giving the code and its coordinates; unknown
 * JSON properties are skipped.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PostalCodeAndroidViewModel implements Serializable {
    public double latitude;
    public double longitude;
    public String postalCodeNumber;
}
