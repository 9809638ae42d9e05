/*
 * Jackson target for the coordinate-to-postal-code response, with city, code and state; properties
 * it does not declare are ignored.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PostalCodeNumberAndroidViewModel implements Serializable {
    public String cityName;
    public String postalCodeNumber;
    public String stateCode;
}
