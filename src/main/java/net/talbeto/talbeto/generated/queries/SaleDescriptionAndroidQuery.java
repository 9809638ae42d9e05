package net.talbeto.talbeto.generated.queries;

/**
 * Carries the sale id spliced into the sale-description request URL.
 */
public class SaleDescriptionAndroidQuery {
    public int saleId;

    public SaleDescriptionAndroidQuery(int saleId)
    {
        this.saleId = saleId;
    }
}
