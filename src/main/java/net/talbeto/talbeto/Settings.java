package net.talbeto.talbeto;

/**
 * The search settings. SettingsService loads, compares and saves every field; SettingsActivity
 * fills a new object from its views. The starting values are the defaults that loadSettings uses
 * for a missing key, so a field the settings screen has no view for (charitySale) keeps its default
 * rather than turning off.
 */
public class Settings {
    public boolean searchByLocation = true;
    public boolean searchByPostalCode = false;
    // "99999" stands for no postal code entered.
    public String postalCode = "99999";
    public int distance = 30;
    public int maxDays = 7;
    // 0 follows the system, 1 is light, 2 is dark: the appearance spinner's position.
    public int appearanceMode = 0;

    public boolean estateSale = true, auction = true, movingSale = true, businessLiquidation = true,
            salesMovedOffsiteToWarehouse = true, byAppointmentOnly = true, onlineOnlyAuction = true,
            auctionHouse = true, movedOffsiteToStore = true, charitySale = true, outsideSale = true,
            singleItemType = true, buyoutCleanout = true, demolition = true, onlineEstateSale = true;
}
