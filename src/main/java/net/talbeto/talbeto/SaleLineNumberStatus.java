package net.talbeto.talbeto;

/**
 * The line-number state of a whole sale, summed up from its line numbers by
 * Sale.getSaleLineNumberStatus. None means the sale has no line numbers.
 */
public enum SaleLineNumberStatus {
    None,
    Open,
    AvailableSoon,
    AvailableLater,
    Closed
}
