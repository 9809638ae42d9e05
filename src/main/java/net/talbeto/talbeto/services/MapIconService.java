/*
 * Chooses a drawable resource id for a sale's map marker by assembling a resource name and looking
 * it up in the app package. A single sale gets color, then type, then an optional "_na" suffix
 * (for example "blue_gavel_na"). Grouped no-address sales share a stack icon whose color comes
 * from SaleService's status for that sale id.
 */
package net.talbeto.talbeto.services;

import net.talbeto.talbeto.FavoriteStatus;
import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.entities.Sale;

public class MapIconService {

    private static MapIconService instance = null;
    public static MapIconService getInstance() {
        if (instance == null) {
            instance = new MapIconService();
        }
        return instance;
    }

    /**
     * Branches are checked in order. A lone sale that is today, tomorrow or favorited takes the
     * per-sale name first, so with useBlackMarker and noAddress it still gets a colored icon
     * rather than "greymarker". Otherwise, a no-address sale under the black-marker option gets
     * "greymarker" when alone, or a stack icon defaulting to "greymarker_dark". Other groups use a
     * stack defaulting to "grey_stack_na", and everything else uses the per-sale name.
     * getIdentifier returns 0 if no drawable has that name.
     */
    public int getIconResourceIdForSale(Sale sale, SettingsService.FilteredSaleList filteredSaleList, boolean useBlackMarker) {
        if (sale.noAddressCount == 1 && (sale.saleGoingOnToday || sale.saleGoingOnTomorrow || sale.favoriteStatus != FavoriteStatus.Unfavorited)) {
            String iconName = buildIconResourceName(sale, filteredSaleList);
            return GlobalApplication.getInstance()
                    .getResources()
                    .getIdentifier(iconName, "drawable", GlobalApplication.getInstance().getPackageName());
        }
        else if ((useBlackMarker) && (sale.noAddress)) {
            String iconName = sale.noAddressCount == 1 ? "greymarker" : buildIconResourceNameForMultipleSalesInPostalCode(sale.id, "greymarker_dark");
            return GlobalApplication.getInstance()
                    .getResources()
                    .getIdentifier(iconName, "drawable", GlobalApplication.getInstance().getPackageName());
        }
        else if (sale.noAddressCount > 1) {
            String iconName = buildIconResourceNameForMultipleSalesInPostalCode(sale.id, "grey_stack_na");
            return GlobalApplication.getInstance()
                    .getResources()
                    .getIdentifier(iconName, "drawable", GlobalApplication.getInstance().getPackageName());
        }
        else {
            String iconName = buildIconResourceName(sale, filteredSaleList);
            return GlobalApplication.getInstance()
                    .getResources()
                    .getIdentifier(iconName, "drawable", GlobalApplication.getInstance().getPackageName());
        }
    }

    private String buildIconResourceName(Sale sale, SettingsService.FilteredSaleList filteredSaleList) {
        return getIconColor(sale, filteredSaleList) + getIconType(sale) + getNoAddressIndicator(sale);
    }

    private String buildIconResourceNameForMultipleSalesInPostalCode(int saleId, String defaultIcon) {
        SaleService.StatusForIconColorSelectionForSale status = SaleService.getInstance()
                .getStatusForIconColorSelectionForSale(saleId);
        // The fav, today and tomorrow statuses map to green, blue and red stacks; any other status
        // falls back to the caller's default name.
        switch(status) {
            case fav:
                return "green_stack_na";
            case today:
                return "blue_stack_na";
            case tomorrow:
                return "red_stack_na";
            default:
                return defaultIcon;
        }
    }

    private String getIconColor(Sale sale, SettingsService.FilteredSaleList filteredSaleList) {
        // A favorite wins over everything else. A sale on both today and tomorrow is blue normally
        // but red while the tomorrow list is shown. Example: an unfavorited sale on today only,
        // with the tomorrow filter, still gets "blue_".
        String colorString;
        if (sale.favoriteStatus != FavoriteStatus.Unfavorited) {
            colorString = "green_";
        }
        else if ((sale.saleGoingOnTomorrow) && (filteredSaleList == SettingsService.FilteredSaleList.tomorrow)) {
            colorString = "red_";
        }
        else if (sale.saleGoingOnToday) {
            colorString = "blue_";
        }
        else if (sale.saleGoingOnTomorrow) {
            colorString = "red_";
        }
        else {
            colorString = "grey_";
        }
        return colorString;
    }

    private String getIconType(Sale sale) {
        String typeString;
        // Only exact single-bit values are mapped; a combined value such as 3 (1 plus 2), or any
        // unknown one, falls to the default "tag".
        switch(sale.type) {
            case 1:
                typeString = "tag";
                break;
            case 2:
                typeString = "gavel";
                break;
            case 4:
                typeString = "truck";
                break;
            case 8:
                typeString = "briefcase";
                break;
            case 16:
                typeString = "building";
                break;
            case 32:
                typeString = "phone";
                break;
            case 64:
                typeString = "globe";
                break;
            case 128:
                typeString = "hand";
                break;
            case 256:
                typeString = "cart";
                break;
            case 512:
                typeString = "heart";
                break;
            case 1024:
                typeString = "sun";
                break;
            case 2048:
                typeString = "ticket";
                break;
            case 4096:
                typeString = "archive";
                break;
            case 8192:
                typeString = "wrench";
                break;
            case 16384:
                typeString = "tags";
                break;
            default:
                typeString = "tag";
                break;
        }
        return typeString;
    }

    private String getNoAddressIndicator(Sale sale) {
        String noAddressIndicator;
        // Types 64 and 16384 always get the suffix even when an address exists; for example, an
        // unfavorited sale of type 64 that is on neither day gives "grey_globe_na".
        if ((sale.type == 64) || (sale.type == 16384) || (sale.noAddress)) {
            noAddressIndicator = "_na";
        }
        else {
            noAddressIndicator = "";
        }
        return noAddressIndicator;
    }

}
