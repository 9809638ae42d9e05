package net.talbeto.talbeto.generated.queries;

/**
 * Carries the sale id spliced into the sale-terms request URL.
 */
public class SaleTermsAndroidQuery {
    public int saleId;

    public SaleTermsAndroidQuery(int saleId)
    {
        this.saleId = saleId;
    }
}
