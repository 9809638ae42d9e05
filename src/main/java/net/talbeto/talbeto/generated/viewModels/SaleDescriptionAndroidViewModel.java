/*
 * Jackson target holding a sale's description text; extra JSON properties are ignored.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SaleDescriptionAndroidViewModel implements Serializable {
    public String description;
}
