package net.talbeto.talbeto.generated.queries;

/**
 * Carries the sale id spliced into the sale-directions request URL.
 */
public class SaleDirectionsAndroidQuery {
    public int saleId;

    public SaleDirectionsAndroidQuery(int saleId)
    {
        this.saleId = saleId;
    }
}
