/*
 * Jackson target for a sale owner's contact details and profile links. Every field is a String, so
 * any member absent from the response stays null, and unknown properties are skipped.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SaleOwnerDetailsAndroidViewModel implements Serializable {
    public String companyLogoUrl;
    public String name;
    public String phoneNumber;
    public String twitterHandle;
    public String facebookUrl;
    public String youTubeUrl;
    public String pinterestUrl;
    public String instagramUrl;
    public String linkedInUrl;
    public String websiteUrl;
}
