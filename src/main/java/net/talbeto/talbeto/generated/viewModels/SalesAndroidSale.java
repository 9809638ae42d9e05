/*
 * Jackson target for one sale in the combined sales response. Primitive members such as id, type
 * or the featured flags fall back to 0 or false when the JSON omits them, while the boxed
 * isLineManagementMinimum stays null. Timestamps stay as strings. Each element of dates can be
 * converted with the SaleDate constructor that takes a SalesDate.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesAndroidSale {
    public double latitude;
    public double longitude;
    public double distance;
    public int id;
    public int subscriberId;
    public int orgId;
    public int orgPackageTypeId;
    public int type;
    public String mainPictureUrl;
    public String videoUrl;
    public boolean locallyFeatured;
    public boolean nationallyFeatured;
    public boolean regionallyFeatured;
    public String onlineAuctionUrl;
    public boolean isMarketplaceSale;
    public String postalCode;
    public String address;
    public String city;
    public String stateCode;
    public String name;
    public boolean showPhoneNumber;
    public String utcDateFirstPublished;
    public String utcDateModified;
    public String ownerName;
    public String phoneNumber;
    public Boolean isLineManagementMinimum;
    public int primaryMetroAreaId;
    public SalesDate[] dates;
    public String plainTextDescription;
    public String crimeWorriesAddress;
}
