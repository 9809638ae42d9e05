package net.talbeto.talbeto;

import net.talbeto.talbeto.entities.Sale;

/**
 * The outcome of one search. sales is the whole fetched list, filteredSales the part the current
 * filter tab shows and searchedSales the part of that matching the list's search box. latitude and
 * longitude are the searched point, null until a search succeeds.
 */
public class SalesResults {
    public Sale[] sales, filteredSales, searchedSales;
    public boolean hasError, askForReview;
    public String appMessage;
    public Double latitude, longitude;
}
