package net.talbeto.talbeto;

import java.util.Comparator;

import net.talbeto.talbeto.entities.Sale;

/**
 * Orders sales by nextStartDate, earliest first, and sales on the same date by distance, nearest
 * first. nextStartDate must be set, as SaleService.filterSales does before sorting.
 */
public class SaleDateThenDistanceComparator implements Comparator<Sale> {

    @Override
    public int compare(Sale first, Sale second) {
        int byDate = first.nextStartDate.compareTo(second.nextStartDate);
        if (byDate != 0) return byDate;

        return Double.compare(first._distance, second._distance);
    }
}
