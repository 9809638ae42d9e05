/*
 * Jackson target for a sale's directions and address details. The availability date is bound by
 * Jackson's default Date handling, and undeclared properties are ignored.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SaleDirectionsAndroidViewModel implements Serializable {
    public String directions;
    public String crimeWorriesAddress;
    public Date localDateAddressAvailable;
}
