/*
 * Turns each query object into a request URL whose query parameter is a percent-encoded JSON
 * object, and pairs that URL with the view model class for the endpoint's response. Each nested
 * class does all its work in its constructor. It reads the query's public fields and splices them
 * into a fixed template by string concatenation. Values therefore appear as Java's string
 * conversion prints them and are not encoded further. The type field is fixed per class and never
 * depends on the query.
 */
package net.talbeto.talbeto.generated;

import net.talbeto.talbeto.generated.queries.PostalCodeAndroidQuery;
import net.talbeto.talbeto.generated.queries.PostalCodeNumberAndroidQuery;
import net.talbeto.talbeto.generated.queries.SaleDescriptionAndroidQuery;
import net.talbeto.talbeto.generated.queries.SaleDirectionsAndroidQuery;
import net.talbeto.talbeto.generated.queries.SaleOwnerDetailsAndroidQuery;
import net.talbeto.talbeto.generated.queries.SalePicturesAndroidQuery;
import net.talbeto.talbeto.generated.queries.SaleTermsAndroidQuery;
import net.talbeto.talbeto.generated.queries.SalesAndroidQuery;
import net.talbeto.talbeto.generated.viewModels.PostalCodeAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.PostalCodeNumberAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SaleDescriptionAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SaleDirectionsAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SaleOwnerDetailsAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SalePicturesAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SaleTermsAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SalesAndroidViewModel;

public class GeneratedQueries {

    public static class Sales {
        public Sales(SalesAndroidQuery q)
        {
            // Latitude, longitude, distance and the bit field go in as bare JSON numbers, while
            // the two date strings are wrapped in encoded quotes. For example, latitude 40.5
            // becomes %22latitude%22%3A%2040.5 inside the braces, which decodes to "latitude":
            // 40.5.
            url = "https://www.listings.example/api/legacy/android/queries/combined-sales/sales?query=%7B%22latitude%22%3A%20"+ q.Latitude +"%2C%22longitude%22%3A%20"+ q.Longitude +"%2C%22distance%22%3A%20"+ q.Distance +"%2C%22minLocalDate%22%3A%20%22"+ q.MinLocalDate +"%22%2C%22maxLocalDate%22%3A%20%22"+ q.MaxLocalDate +"%22%2C%20%22saleTypeBitField%22%3A%20"+ q.SaleTypeBitField +"%7D";
        }
       /**
        * Class token for the view model that matches this endpoint's response.
        */
       public Class<SalesAndroidViewModel> type = SalesAndroidViewModel.class;
       public String url;
    }

    public static class SalePictures {
        public SalePictures(SalePicturesAndroidQuery q)
        {
            // With saleId 42, the parameter decodes to {"saleId": 42}. The directions, description
            // and terms classes below follow the same single-id pattern against their own paths.
            url = "https://www.listings.example/api/legacy/android/queries/traditional-sales/sale-pictures?query=%7B%22saleId%22%3A%20"+ q.saleId +"%7D";
        }
       public Class<SalePicturesAndroidViewModel> type = SalePicturesAndroidViewModel.class;
       public String url;
    }

    public static class SaleDirections {
        public SaleDirections(SaleDirectionsAndroidQuery q)
        {
            url = "https://www.listings.example/api/legacy/android/queries/traditional-sales/sale-directions?query=%7B%22saleId%22%3A%20"+ q.saleId +"%7D";
        }
       public Class<SaleDirectionsAndroidViewModel> type = SaleDirectionsAndroidViewModel.class;
       public String url;
    }

    public static class SaleDescription {
        public SaleDescription(SaleDescriptionAndroidQuery q)
        {
            url = "https://www.listings.example/api/legacy/android/queries/traditional-sales/sale-description?query=%7B%22saleId%22%3A%20"+ q.saleId +"%7D";
        }
       public Class<SaleDescriptionAndroidViewModel> type = SaleDescriptionAndroidViewModel.class;
       public String url;
    }

    public static class SaleTerms {
        public SaleTerms(SaleTermsAndroidQuery q)
        {
            url = "https://www.listings.example/api/legacy/android/queries/traditional-sales/sale-terms?query=%7B%22saleId%22%3A%20"+ q.saleId +"%7D";
        }
       public Class<SaleTermsAndroidViewModel> type = SaleTermsAndroidViewModel.class;
       public String url;
    }

    public static class PostalCodeNumber {
        public PostalCodeNumber(PostalCodeNumberAndroidQuery q)
        {
            // Both coordinates are inserted as bare numbers, so each double prints in
            // Double.toString form, which switches to exponent notation for small magnitudes such
            // as 1.0E-4.
            url = "https://www.listings.example/api/legacy/android/queries/locations/postal-code-number?query=%7B%22latitude%22%3A%20"+ q.latitude +"%2C%20%22longitude%22%3A%20"+ q.longitude +"%7D";
        }
       public Class<PostalCodeNumberAndroidViewModel> type = PostalCodeNumberAndroidViewModel.class;
       public String url;
    }

    public static class PostalCode {
        public PostalCode(PostalCodeAndroidQuery q)
        {
            // Unlike the coordinate queries, the postal code is a string and is wrapped in encoded
            // quotes, for example {"postalCodeNumber": "12345"}.
            url = "https://www.listings.example/api/legacy/android/queries/locations/postal-code?query=%7B%22postalCodeNumber%22%3A%20%22"+ q.postalCodeNumber +"%22%7D";
        }
       public Class<PostalCodeAndroidViewModel> type = PostalCodeAndroidViewModel.class;
       public String url;
    }

    public static class SaleOwnerDetails {
        public SaleOwnerDetails(SaleOwnerDetailsAndroidQuery q)
        {
            // This template also embeds encoded newlines around the saleId member, so the decoded
            // JSON spans three lines; JSON treats those newlines as whitespace.
            url = "https://www.listings.example/api/legacy/android/queries/combined-sales/sale-owner-details?query=%7B%0A%22saleId%22%3A%20"+ q.saleId +"%0A%7D";
        }
       public Class<SaleOwnerDetailsAndroidViewModel> type = SaleOwnerDetailsAndroidViewModel.class;
       public String url;
    }

}
