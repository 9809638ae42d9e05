/*
 * Jackson target for one picture entry in a sale pictures response; missing int and boolean
 * members default to 0 and false.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalePicturesAndroidSalePicture {
    public int id;
    public String url;
    public String thumbnailUrl;
    public boolean sold;
    public String globalAtgLotUrl;
    public String description;
}
