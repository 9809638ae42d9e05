/*
 * Jackson target holding a sale's terms text; extra JSON properties are ignored.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SaleTermsAndroidViewModel implements Serializable {
    public String terms;
}
