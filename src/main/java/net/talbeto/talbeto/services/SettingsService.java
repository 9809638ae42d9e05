/*
 * Keeps the user's search and display preferences in one private SharedPreferences file, named by
 * the preference_file_key string resource, behind a lazily created singleton. On first access the
 * stored values are copied into an in-memory Settings object, which callers read through the
 * public field. saveSettings compares the new values with that copy, clears stale location data,
 * updates SaleService, writes every key and then marks sales for refresh. The other methods read
 * or write single keys straight from the file: saved coordinates, a generated client id, city and
 * state detail, the sale list filter and the current view.
 */
package net.talbeto.talbeto.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Objects;
import java.util.UUID;

import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.Settings;
import net.talbeto.talbeto.generated.viewModels.PostalCodeNumberAndroidViewModel;

public class SettingsService {

    /**
     * Created by the first getInstance call and reused by every later one.
     */
    private static SettingsService instance;

    /**
     * In-memory copy of the persisted settings; loadSettings fills its fields, saveSettings
     * replaces the whole reference and savePostalCode changes only postalCode.
     */
    public Settings settings;

    /**
     * Callers always get the same instance, with settings already loaded from the preferences
     * file.
     */
    public static SettingsService getInstance() {
        if(instance == null) {
            instance = new SettingsService();
            // Must be assigned before loadSettings runs, because loadSettings writes into this
            // object's fields and would throw a NullPointerException on a null settings.
            instance.settings = new Settings();
            instance.loadSettings();
        }

        return instance;
    }

    /**
     * Each constant carries the int stored under the filtered_sale_list key;
     * loadFilteredSaleListSetting maps those ints back to constants.
     */
    public enum FilteredSaleList
    {
        fav(0),
        today(1),
        tomorrow(2),
        days(3);

        private final int value;

        FilteredSaleList(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each constant carries the int stored under the current_view key; loadCurrentViewSetting maps
     * it back.
     */
    public enum CurrentView
    {
        mapView(0),
        listView(1);

        private final int value;

        CurrentView(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Reads the stored int and maps it back to a constant; a missing key yields 1 and so today,
     * and any unknown number, such as 7, also falls through to today.
     */
    public FilteredSaleList loadFilteredSaleListSetting()
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The key is the text of the filtered_sale_list string resource rather than a PrefName
        // constant, so it must stay the same between saves and loads.
        int value = sharedPref.getInt(GlobalApplication.getInstance().getApplicationContext().getString(R.string.filtered_sale_list), 1);

        switch (value)
        {
            case 0:
                return FilteredSaleList.fav;
            case 1:
                return FilteredSaleList.today;
            case 2:
                return FilteredSaleList.tomorrow;
            case 3:
                return FilteredSaleList.days;
            default:
                return FilteredSaleList.today;
        }
    }

    /**
     * Stores the constant's int value; commit writes to disk on the calling thread before
     * returning.
     */
    public void saveFilteredSaleListSetting(FilteredSaleList filteredSaleList)
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(GlobalApplication.getInstance().getApplicationContext().getString(R.string.filtered_sale_list),
                filteredSaleList.getValue());
        editor.commit();
    }

    /**
     * Each key is a PrefName constant's name, so renaming a constant changes the key and the old
     * stored value is no longer found, falling back to these defaults: location search on, postal
     * code search off, postal code "99999", distance 30, maxDays 7, every sale type on and
     * appearanceMode 0.
     */
    private void loadSettings()
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        settings.searchByLocation = sharedPref.getBoolean(PrefName.searchByLocation.name(), true);
        settings.searchByPostalCode = sharedPref.getBoolean(PrefName.searchByPostalCode.name(), false);
        settings.postalCode = sharedPref.getString(PrefName.postalCode.name(), "99999");
        settings.distance = sharedPref.getInt(PrefName.distance.name(), 30);
        settings.maxDays = sharedPref.getInt(PrefName.maxDays.name(), 7);
        settings.estateSale = sharedPref.getBoolean(PrefName.estateSale.name(), true);
        settings.auction = sharedPref.getBoolean(PrefName.auction.name(), true);
        settings.movingSale = sharedPref.getBoolean(PrefName.movingSale.name(), true);
        settings.businessLiquidation = sharedPref.getBoolean(PrefName.businessLiquidation.name(), true);
        settings.salesMovedOffsiteToWarehouse = sharedPref.getBoolean(PrefName.salesMovedOffsiteToWarehouse.name(), true);
        settings.byAppointmentOnly = sharedPref.getBoolean(PrefName.byAppointmentOnly.name(), true);
        settings.onlineOnlyAuction = sharedPref.getBoolean(PrefName.onlineOnlyAuction.name(), true);
        settings.auctionHouse = sharedPref.getBoolean(PrefName.auctionHouse.name(), true);
        settings.movedOffsiteToStore = sharedPref.getBoolean(PrefName.movedOffsiteToStore.name(), true);
        settings.charitySale = sharedPref.getBoolean(PrefName.charitySale.name(), true);
        settings.outsideSale = sharedPref.getBoolean(PrefName.outsideSale.name(), true);
        settings.singleItemType = sharedPref.getBoolean(PrefName.singleItemType.name(), true);
        settings.buyoutCleanout = sharedPref.getBoolean(PrefName.buyoutCleanout.name(), true);
        settings.demolition = sharedPref.getBoolean(PrefName.demolition.name(), true);
        settings.onlineEstateSale = sharedPref.getBoolean(PrefName.onlineEstateSale.name(), true);
        settings.appearanceMode = sharedPref.getInt(PrefName.appearanceMode.name(), 0);
    }

    /**
     * Persists a whole Settings object and informs SaleService of changes that affect which sales
     * are shown; the order is comparison, location clearing, distance update, write, refresh
     * request.
     */
    public void saveSettings(Settings newSettings)
    {
        // Uses this class's equals, which compares this.settings field by field with newSettings;
        // when every compared field matches, nothing is written and SaleService is not told
        // anything.
        if(this.equals(newSettings) == true)return;

        // Objects.equals tolerates a null postal code on either side; a changed code zeroes the
        // stored coordinates so hasLocationSaved reports false until saveLocation runs again.
        if(!Objects.equals(this.settings.postalCode, newSettings.postalCode))
        {
            clearLocation();
        }

        //clear location if changed to use location instead of postal code
        if(this.settings.searchByLocation == false && newSettings.searchByLocation == true)
        {
            // Clears SaleService's own location, separate from the stored coordinates that
            // clearLocation zeroes.
            SaleService.getInstance().clearLocation();
        }

        // SaleService receives the new distance on every save that gets past the equality check,
        // even when the distance itself did not change.
        SaleService.getInstance().setDistance(newSettings.distance);

        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The caller's object becomes the in-memory copy by reference, so later changes the caller
        // makes to newSettings also show in settings.
        this.settings = newSettings;
        editor.putBoolean(PrefName.searchByLocation.name(), newSettings.searchByLocation);
        editor.putBoolean(PrefName.searchByPostalCode.name(), newSettings.searchByPostalCode);
        editor.putString(PrefName.postalCode.name(), newSettings.postalCode);
        editor.putInt(PrefName.distance.name(), newSettings.distance);
        editor.putInt(PrefName.maxDays.name(), newSettings.maxDays);
        editor.putBoolean(PrefName.estateSale.name(), newSettings.estateSale);
        editor.putBoolean(PrefName.auction.name(), newSettings.auction);
        editor.putBoolean(PrefName.movingSale.name(), newSettings.movingSale);
        editor.putBoolean(PrefName.businessLiquidation.name(), newSettings.businessLiquidation);
        editor.putBoolean(PrefName.salesMovedOffsiteToWarehouse.name(), newSettings.salesMovedOffsiteToWarehouse);
        editor.putBoolean(PrefName.byAppointmentOnly.name(), newSettings.byAppointmentOnly);
        editor.putBoolean(PrefName.onlineOnlyAuction.name(), newSettings.onlineOnlyAuction);
        editor.putBoolean(PrefName.auctionHouse.name(), newSettings.auctionHouse);
        editor.putBoolean(PrefName.movedOffsiteToStore.name(), newSettings.movedOffsiteToStore);
        editor.putBoolean(PrefName.charitySale.name(), newSettings.charitySale);
        editor.putBoolean(PrefName.outsideSale.name(), newSettings.outsideSale);
        editor.putBoolean(PrefName.singleItemType.name(), newSettings.singleItemType);
        editor.putBoolean(PrefName.buyoutCleanout.name(), newSettings.buyoutCleanout);
        editor.putBoolean(PrefName.demolition.name(), newSettings.demolition);
        editor.putBoolean(PrefName.onlineEstateSale.name(), newSettings.onlineEstateSale);
        editor.putInt(PrefName.appearanceMode.name(), newSettings.appearanceMode);

        // The refresh request is made only after commit has written the values.
        editor.commit();
        SaleService.getInstance().setNeedsRefresh();
    }

    /**
     * Updates both the stored key and the in-memory field; unlike saveSettings it does not clear
     * coordinates, update SaleService or request a refresh.
     */
    public void savePostalCode(String postalCode)
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PrefName.postalCode.name(), postalCode);
        editor.commit();
        this.settings.postalCode = postalCode;
    }

    /**
     * Counts a location as saved only when both coordinates are non-zero, since zero is both the
     * read default and what clearLocation writes; a stored point of (0, 12.5) therefore reports
     * false.
     */
    public boolean hasLocationSaved()
    {
        Location savedLocation = getLocation();

        if(savedLocation.getLatitude() != 0 && savedLocation.getLongitude() != 0)
            return true;
        return false;
    }

    /**
     * Builds a new Location each call from the stored floats; keys that were never written give 0
     * for latitude and longitude.
     */
    public Location getLocation()
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The provider string only labels the Location object and is not read elsewhere in this
        // class.
        Location savedLocation = new Location("savedLocation");
        savedLocation.setLatitude(sharedPref.getFloat(PrefName.latitude.name(), 0));
        savedLocation.setLongitude(sharedPref.getFloat(PrefName.longitude.name(), 0));

        return savedLocation;
    }

    //store saved location
    public void saveLocation(Location location)
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Coordinates are narrowed from double to float for storage, so getLocation returns them
        // with float precision, about seven significant digits.
        editor.putFloat(PrefName.latitude.name(), (float) location.getLatitude());
        editor.putFloat(PrefName.longitude.name(), (float) location.getLongitude());

        editor.commit();
    }

    //get client uuid
    public String getUUIDString()
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String clientId = sharedPref.getString(PrefName.clientId.name(), "");

        // An empty string is the read default, so it is treated as no id stored yet.
        if(clientId.isEmpty())
        {
            clientId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(PrefName.clientId.name(), clientId);
            editor.commit();
        }

        return clientId;
    }

    /**
     * Returns a new object each call, filled from the keys written by saveLocationDetail; fields
     * never saved come back as empty strings.
     */
    public PostalCodeNumberAndroidViewModel getPostalCodeNumberAndroidViewModel()
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        PostalCodeNumberAndroidViewModel postalCodeNumberAndroidViewModel = new PostalCodeNumberAndroidViewModel();
        postalCodeNumberAndroidViewModel.cityName = sharedPref.getString(PrefName.gaCityName.name(), "");
        postalCodeNumberAndroidViewModel.stateCode = sharedPref.getString(PrefName.gaStateCode.name(), "");
        postalCodeNumberAndroidViewModel.postalCodeNumber = sharedPref.getString(PrefName.gaPostalCodeNumber.name(), "");

        return postalCodeNumberAndroidViewModel;
    }

    /**
     * Writes the three detail fields under their own keys, separate from the postalCode key used
     * by the settings screen values.
     */
    public void saveLocationDetail(PostalCodeNumberAndroidViewModel postalCodeNumberAndroidViewModel)
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(PrefName.gaCityName.name(), postalCodeNumberAndroidViewModel.cityName);
        editor.putString(PrefName.gaStateCode.name(), postalCodeNumberAndroidViewModel.stateCode);
        editor.putString(PrefName.gaPostalCodeNumber.name(), postalCodeNumberAndroidViewModel.postalCodeNumber);

        editor.commit();
    }

    /**
     * Writes zeros instead of removing the keys, which hasLocationSaved reads as no saved
     * location.
     */
    private void clearLocation()
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(PrefName.latitude.name(), 0);
        editor.putFloat(PrefName.longitude.name(), 0);
        editor.commit();
    }

    /**
     * Compares this service's settings with a Settings object, not with another SettingsService,
     * so passing a SettingsService returns false; every field that saveSettings writes is checked,
     * and this.settings.postalCode must be non-null or the postal code comparison throws a
     * NullPointerException.
     */
    @Override
    public boolean equals(Object obj)
    {
        if ( !(obj instanceof Settings) )
            return false;

        Settings settingObj = (Settings)obj;

        if(this.settings.auction == settingObj.auction && this.settings.estateSale == settingObj.estateSale && this.settings.movingSale == settingObj.movingSale)
        {
            if(this.settings.businessLiquidation == settingObj.businessLiquidation && this.settings.salesMovedOffsiteToWarehouse == settingObj.salesMovedOffsiteToWarehouse)
            {
                if(this.settings.byAppointmentOnly == settingObj.byAppointmentOnly && this.settings.onlineOnlyAuction == settingObj.onlineOnlyAuction
                        && this.settings.auctionHouse == settingObj.auctionHouse)
                {
                    if(this.settings.movedOffsiteToStore == settingObj.movedOffsiteToStore && this.settings.charitySale == settingObj.charitySale
                            && this.settings.outsideSale == settingObj.outsideSale)
                    {
                        if(this.settings.singleItemType == settingObj.singleItemType && this.settings.buyoutCleanout == settingObj.buyoutCleanout
                                && this.settings.demolition == settingObj.demolition)
                        {
                            if(this.settings.onlineEstateSale == settingObj.onlineEstateSale && this.settings.searchByLocation == settingObj.searchByLocation
                                    && this.settings.searchByPostalCode == settingObj.searchByPostalCode && this.settings.postalCode.equals(settingObj.postalCode))
                            {
                                if(this.settings.distance == settingObj.distance && this.settings.maxDays == settingObj.maxDays
                                        && this.settings.appearanceMode == settingObj.appearanceMode)
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Packs the fifteen sale type flags into one int, one bit per type, from bit 0 for estateSale
     * up to bit 14 for onlineEstateSale; with only estateSale and movingSale on the result is 1 +
     * 4 = 5, and with all on it is 32767.
     */
    public int getSavedSaleTypeBitWiseValue()
    {
        // Reloads from the preferences file first, so the result reflects what was last committed,
        // not unsaved in-memory edits; this also overwrites the fields of the current settings
        // object, which may be an object a caller passed to saveSettings.
        this.loadSettings();

        int value = 0;

        if(this.settings.estateSale)
        {
            // Each type's bit position here is fixed; whatever reads this value depends on the
            // same order, so changing or reusing a shift changes which types are selected.
            value = value | (1 << 0);
        }
        if(this.settings.auction)
        {
            value = value | (1 << 1);
        }
        if(this.settings.movingSale)
        {
            value = value | (1 << 2);
        }
        if(this.settings.businessLiquidation)
        {
            value = value | (1 << 3);
        }
        if(this.settings.salesMovedOffsiteToWarehouse)
        {
            value = value | (1 << 4);
        }
        if(this.settings.byAppointmentOnly)
        {
            value = value | (1 << 5);
        }
        if(this.settings.onlineOnlyAuction)
        {
            value = value | (1 << 6);
        }
        if(this.settings.auctionHouse)
        {
            value = value | (1 << 7);
        }
        if(this.settings.movedOffsiteToStore)
        {
            value = value | (1 << 8);
        }
        if(this.settings.charitySale)
        {
            value = value | (1 << 9);
        }
        if(this.settings.outsideSale)
        {
            value = value | (1 << 10);
        }
        if(this.settings.singleItemType)
        {
            value = value | (1 << 11);
        }
        if(this.settings.buyoutCleanout)
        {
            value = value | (1 << 12);
        }
        if(this.settings.demolition)
        {
            value = value | (1 << 13);
        }
        if(this.settings.onlineEstateSale)
        {
            value = value | (1 << 14);
        }

        return value;
    }

    /**
     * A missing key yields 0 and so mapView, and any unknown number also falls back to mapView.
     */
    public CurrentView loadCurrentViewSetting()
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The key is the text of the current_view string resource rather than a PrefName constant.
        int value = sharedPref.getInt(GlobalApplication.getInstance().getApplicationContext().getString(R.string.current_view), 0);

        switch(value)
        {
            case 0:
                return CurrentView.mapView;
            case 1:
                return CurrentView.listView;
        }
        return CurrentView.mapView;
    }

    public void saveCurrentViewSetting(CurrentView currentView)
    {
        SharedPreferences sharedPref = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the constant's int value, which loadCurrentViewSetting maps back to the same
        // constant.
        editor.putInt(GlobalApplication.getInstance().getApplicationContext().getString(R.string.current_view), currentView.getValue());

        editor.commit();
    }

    /**
     * Only each constant's name is used as a preference key in this class, so reordering constants
     * leaves stored data readable, while renaming one loses its stored value.
     */
    public enum PrefName
    {
        estateSale,
        auction,
        movingSale,
        businessLiquidation,
        salesMovedOffsiteToWarehouse,
        byAppointmentOnly,
        onlineOnlyAuction,
        auctionHouse,
        movedOffsiteToStore,
        charitySale,
        outsideSale,
        singleItemType,
        buyoutCleanout,
        demolition,
        onlineEstateSale,

        searchByLocation,
        searchByPostalCode,
        postalCode,
        distance,
        maxDays,

        /**
         * Written as floats by saveLocation and zeroed by clearLocation.
         */
        latitude,
        longitude,
        clientId,

        /**
         * Written together by saveLocationDetail and read back by
         * getPostalCodeNumberAndroidViewModel.
         */
        gaCityName,
        gaStateCode,
        gaPostalCodeNumber,

        appearanceMode
    }
}
