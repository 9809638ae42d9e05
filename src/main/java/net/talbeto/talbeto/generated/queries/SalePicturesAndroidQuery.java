package net.talbeto.talbeto.generated.queries;

/**
 * Carries the sale id spliced into the sale-pictures request URL.
 */
public class SalePicturesAndroidQuery {
    public int saleId;

    public SalePicturesAndroidQuery(int saleId)
    {
        this.saleId = saleId;
    }
}
