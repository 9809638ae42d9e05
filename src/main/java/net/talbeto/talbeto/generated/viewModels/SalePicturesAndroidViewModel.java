/*
 * Jackson wrapper for the pictures response, holding its salePictures array.
 */
package net.talbeto.talbeto.generated.viewModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalePicturesAndroidViewModel {
    public SalePicturesAndroidSalePicture[] salePictures;
}
