package net.talbeto.talbeto.generated.queries;

/**
 * Carries the sale id spliced into the sale-owner-details request URL.
 */
public class SaleOwnerDetailsAndroidQuery {
    public int saleId;

    public SaleOwnerDetailsAndroidQuery(int saleId)
    {
        this.saleId = saleId;
    }
}
