/*
 * Shows sales as markers on a Google map, with a callout panel for one sale or a list for several
 * address-less sales in one postal code. onCreate looks up views, sets up the location manager and
 * local broadcast receivers, then calls getSales. getSales either starts GetSalesTask at once or
 * first gets a location fix, asking for permission and location services as needed; the fix
 * arrives in onLocationChanged, which starts the task. The task stores mSalesResults and calls
 * setUpMapIfNeeded, which draws markers once onMapReady has set mMap. Moving the camera beyond the
 * search distance schedules a refresh around the map center after a delay, and clicking a marker
 * enlarges its icon and fills the callout.
 */
package net.talbeto.talbeto.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import net.talbeto.talbeto.CityViewLogger;
import net.talbeto.talbeto.FavoriteStatus;
import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.MapMarkerListAdapter;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.SalesResults;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.generated.viewModels.PostalCodeNumberAndroidViewModel;
import net.talbeto.talbeto.services.DatabaseService;
import net.talbeto.talbeto.services.MapIconService;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

/**
 * The activity itself is the listener for map readiness and loading, location fixes, marker clicks
 * and clicks in the multi-sale list, so all of those callbacks share the fields below.
 */
public class MapActivity extends BaseActivity implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback, LocationListener, GoogleMap.OnMarkerClickListener, AdapterView.OnItemClickListener {

    private GoogleMap mMap;
    /**
     * Sales shown in the multi-sale list; onItemClick indexes this array by list position, so it
     * must match the data given to the adapter in setMarkerDetailsForMultipleSales.
     */
    private Sale[] salesInMultiMarkerListView;
    /**
     * Height of the multi-sale callout in pixels, converted from 160 dp; at a display density of
     * 2.0 it is 320.
     */
    private int MULTI_SALES_CALLOUT_HEIGHT;
    private ListView multipleMarkerListView;
    /**
     * The selected marker is drawn 1.5 times larger, and this sale is what resetSelectedMarker
     * uses to rebuild its normal-size icon.
     */
    private Sale selectedSale;
    private Marker selectedMarker;
    private TextView marker_distance;
    private TextView marker_sale_name;
    private TextView marker_sale_owner;
    private TextView marker_sale_dates;
    private TextView marker_sale_time;
    private TextView marker_sale_address;
    private LinearLayout marker_buttons_box;
    private LinearLayout markerInfo;
    private LinearLayout multipleMarkerInfo;
    private TextView mapRefresh;
    private TextView mapCenter;
    private TextView milesIcon;
    private TextView favIcon;
    private TextView moreIcon;
    private TextView crosshair;
    /**
     * Latest results from GetSalesTask; it stays null until the first task finishes, and
     * setUpMapIfNeeded uses that to choose between drawing sales and the default country view.
     */
    private SalesResults mSalesResults;
    private ProgressBar mProgressCircle;
    /**
     * Set in setUpMap when there are more than 20 filtered sales, and passed to the icon service
     * on every later redraw so that rebuilt icons match the markers already on the map.
     */
    private boolean useDots;
    private final int portrait = Configuration.ORIENTATION_PORTRAIT;
    private final int landscape = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * Sale of the last clicked marker; the callout's more-info, favorite and address buttons all
     * act on it, so onMarkerClick must have set it before they are used.
     */
    private Sale currentSale;
    /**
     * Becomes true once the camera goes idle after drawing. Only then does a camera move show the
     * crosshair and mark the search as map-move based; it is cleared whenever the map is cleared.
     */
    private boolean mapWithSalesLoaded = false;
    /**
     * When true, setUpMap zooms to the radius that was visible on screen instead of the distance
     * in the settings; homeClick sets it back to false.
     */
    private boolean searchingByMapMove = false;
    /**
     * Holds the pending map-move refresh; onCameraIdle replaces it with a main-looper handler, and
     * onCameraMoveStarted removes the runnable from whichever handler is held at that moment.
     */
    Handler mapMoveHandler = new Handler();
    private LocationManager mLocationManager;
    /**
     * Provider chosen by the criteria in setupLocationManager; getSales chooses it again if it is
     * null.
     */
    private String mProvider;
    /**
     * True while a single location update is pending; onPause removes the listener, so onResume
     * requests the update again, and onLocationChanged clears the flag.
     */
    private boolean mLocationRequested;
    /**
     * Sale markers from the last setUpMap, without the user pin; used to find a sale's marker by
     * id when its favorite status changes.
     */
    private List<Marker> mapMarkers;

    /**
     * The order of setup matters: mProgressCircle and mLocationManager must exist before getSales
     * runs. mapRefresh is only looked up later, in setupFontAwesomeFonts, and the callout views
     * must exist before setMapCallOutForOrientation runs.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        createDrawerAndToolBar(getString(R.string.title_activity_map), true);

        mProgressCircle = (ProgressBar) findViewById(R.id.progressCircle);

        // All three receivers are registered for the activity's whole life and unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(salesFilterChangedReceiver,
                new IntentFilter("sales-filter-changed"));

        LocalBroadcastManager.getInstance(this).registerReceiver(favoriteStatusChangedReceiver,
                new IntentFilter("favorite-status-changed"));

        LocalBroadcastManager.getInstance(this).registerReceiver(hiddenStatusChangedReceiver,
                new IntentFilter("hidden-status-changed"));

        // save the map view setting
        SettingsService.getInstance().saveCurrentViewSetting(SettingsService.CurrentView.mapView);

        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady sets mMap later, so sales results may arrive either before or after the map
        // is ready, and setUpMapIfNeeded handles both orders.
        mapFrag.getMapAsync(this);

        setMapMarkerControls();
        setupLocationManager();
        getSales();
        calcZoomLevel(SettingsService.getInstance().settings.distance);
        setupFontAwesomeFonts();
        setMapCallOutForOrientation();
    }

    /**
     * Only in landscape: both callouts take half the display width (1920 px wide gives 960 each)
     * and the button box gets zero height. Portrait keeps the inflated layout.
     */
    private void setMapCallOutForOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == landscape) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            // set the main box to take up half the screen
            ViewGroup.LayoutParams markerInfoLayoutParams = markerInfo.getLayoutParams();
            markerInfoLayoutParams.width = width / 2;
            markerInfo.setLayoutParams(markerInfoLayoutParams);

            // remove the height from the button annotations
            ViewGroup.LayoutParams buttonLayoutParams = marker_buttons_box.getLayoutParams();
            buttonLayoutParams.height = 0;
            marker_buttons_box.setLayoutParams(buttonLayoutParams);

            // set the multi sales box to take up half the screen
            ViewGroup.LayoutParams multipleMarkerInfoLayoutParams = multipleMarkerInfo.getLayoutParams();
            multipleMarkerInfoLayoutParams.width = width / 2;
            multipleMarkerInfo.setLayoutParams(multipleMarkerInfoLayoutParams);

        }
    }

    /**
     * Asks for a low-power, coarse, free provider. getBestProvider with enabledOnly false may name
     * a disabled provider, so getSales checks separately that GPS or network location is switched
     * on.
     */
    private void setupLocationManager(){
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Define the criteria how to select the location provider
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);  // only a coarse estimate is needed
        criteria.setSpeedRequired(false);         // no need for speed
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        // get the best provider based on the selection
        mProvider = mLocationManager.getBestProvider(criteria, false);
    }

    private void setMapMarkerControls(){
        markerInfo = (LinearLayout) findViewById(R.id.marker_info);
        marker_sale_name = (TextView)findViewById(R.id.marker_sale_name);
        marker_sale_owner = (TextView)findViewById(R.id.marker_sale_owner);
        marker_sale_dates = (TextView)findViewById(R.id.marker_sale_dates);

        marker_sale_time = (TextView)findViewById(R.id.marker_sale_time);
        marker_sale_address = (TextView)findViewById(R.id.marker_sale_address);
        marker_buttons_box = (LinearLayout) findViewById(R.id.marker_buttons_box);
        marker_distance = (TextView) findViewById(R.id.milesText);

        multipleMarkerInfo = (LinearLayout) findViewById(R.id.multipleMarkerInfo);
        multipleMarkerListView = (ListView) findViewById(R.id.mapMarkerListView);
        multipleMarkerListView.setOnItemClickListener(this);

        // 160 dp converted with the current display metrics; at a density of 3.0 this gives 480
        // px.
        MULTI_SALES_CALLOUT_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, this.getResources().getDisplayMetrics());
    }

    /**
     * Starts the spinner, then takes one of two paths. A location-based search that still needs a
     * location first checks permissions and providers, then uses the last known fix or asks for
     * one update; both routes end in onLocationChanged, which runs GetSalesTask. Every early
     * return stops the spinner itself; otherwise GetSalesTask stops it.
     */
    private void getSales(){
        startRefreshSpinner();

        // if we’re doing a nearby search based on the current location, we’ll need the gps coords
        if(SettingsService.getInstance().settings.searchByLocation && SaleService.getInstance().needsLocation())
        {
            // if the location permissions are not granted
            int permissionCheckCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionCheckFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // Both permissions must be granted to continue, but only fine location is requested.
            // The request code must match the case in onRequestPermissionsResult, which calls
            // getSales again on grant.
            if(permissionCheckCoarse != PackageManager.PERMISSION_GRANTED ||
                    permissionCheckFine != PackageManager.PERMISSION_GRANTED ){
                stopRefreshSpinner();
                // The refresh button is enabled again too; the first call, from onCreate, comes
                // before it is looked up.
                if (mapRefresh != null) mapRefresh.setEnabled(true);
                // present system permission dialog.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        REQUEST_CODE_ASK_PERMISSION);
                return;
            }

            // if the gps setting is disable show alert diaglog
            if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                stopRefreshSpinner();
                if (mapRefresh != null) mapRefresh.setEnabled(true);
                // The dialog offers both the device location settings and the app settings screen,
                // and the map stays empty until getSales is called again.
                displayDialog(getString(R.string.location_services_error_dialog), getString(R.string.location_services_enabled_error), getString(R.string.dialog_ok_button), getListenerForDeviceLocationsSettingsIntent(), getListenerForSettingViewIntent(), true );
                return;
            }

            if(mLocationManager == null ||  mProvider == null ){
                // Define the criteria how to select the location provider
                setupLocationManager();
            }

            // A last known fix lets sales load at once without waiting for a new update.
            Location location = mLocationManager.getLastKnownLocation(mProvider);
            if(location != null) {
                onLocationChanged(location);
            } else {
                // A null looper delivers the callback on the calling thread, here the main thread.
                // onPause removes this listener if the fix has not arrived yet, and onResume asks
                // again.
                mLocationRequested = true;
                mLocationManager.requestSingleUpdate(mProvider, this, null);
            }
        }
        else
        {
            // No location is needed, so the sales are fetched straight away on a background
            // thread.
            new GetSalesTask().execute();
        }
    }

    /**
     * Only grantResults[0] is checked, because a single permission is requested. On a grant,
     * getSales runs again and rechecks both permissions; on a denial or a cancelled request, a
     * dialog points to the settings screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    getSales();
                } else {
                    displayDialog("Location Error", getString(R.string.location_services_denied), "Ok", getListenerForSettingViewIntent(), null, false);
                }
                return;
            }
        }
    }

    /**
     * Unregisters the three receivers added in onCreate, so the local broadcast manager no longer
     * holds this activity.
     */
    protected void onDestroy(){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(salesFilterChangedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(favoriteStatusChangedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(hiddenStatusChangedReceiver);
            super.onDestroy();
    }

    /**
     * Clears all markers and redraws them from the current mSalesResults without fetching again,
     * then logs the screen view again, because the tab name depends on the filter. Clearing
     * mapWithSalesLoaded keeps the redraw's camera move from starting a map-move search.
     */
    private BroadcastReceiver salesFilterChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mMap != null) {
                mMap.clear();
                mapWithSalesLoaded = false;
                setUpMapIfNeeded();
                logScreenView();
            }
        }
    };

    /**
     * Two updates can happen. The selected marker is redrawn enlarged and the callout heart is
     * refreshed; then, if the intent has extras, the marker whose snippet matches "sale_id" is
     * redrawn too, so the selected marker may be redrawn twice.
     */
    private BroadcastReceiver favoriteStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // since a marker is selected, we want to make sure it reflects the fact it was just favorited
            if(mMap != null && selectedMarker != null && selectedSale != null) {
                updateSelectedMarkerForFavoriteListener();
            }

            if(mMap != null && intent.getExtras() != null && mapMarkers != null) {
                updateIntentMapMarkerForFavoriteListener(intent);
            }
        }
    };

    /**
     * Clears the map and redraws it from mSalesResults; setUpMap skips every sale whose hidden
     * flag is set.
     */
    private BroadcastReceiver hiddenStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           mMap.clear();
           mapWithSalesLoaded = false;
           setUpMapIfNeeded();
        }
    };

    /**
     * Keeps the selected marker at 1.5 times its size while its icon changes to reflect the new
     * favorite status, and refreshes the callout's favorite glyph.
     */
    private void updateSelectedMarkerForFavoriteListener() {
        SettingsService.FilteredSaleList currentMenuSetting = SettingsService.getInstance().loadFilteredSaleListSetting();
        int iconResource = MapIconService.getInstance().getIconResourceIdForSale(currentSale, currentMenuSetting, useDots);
        selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(increaseMapMarkerSize(iconResource, selectedSale.viewed, selectedSale.noAddress)));
        setFavoriteIconInAnnotation();
    }

    /**
     * Expects the "sale_id" extra to hold an Integer. Markers whose snippet is not a number are
     * skipped; the matching marker stays enlarged if it is the selected one and is drawn at normal
     * size otherwise.
     */
    private void updateIntentMapMarkerForFavoriteListener(Intent intent) {
        int intentSaleId =  (Integer)intent.getExtras().get("sale_id");
        Sale sale = SaleService.getInstance().getSaleBySaleId(intentSaleId);
        if(sale.isEmptyObject) {
            return;
        }

        SettingsService.FilteredSaleList currentMenuSetting = SettingsService.getInstance().loadFilteredSaleListSetting();
        int iconResource = MapIconService.getInstance().getIconResourceIdForSale(sale, currentMenuSetting, useDots);
        for (Marker marker : mapMarkers) {
            int markerSaleId;
            try {
                markerSaleId = Integer.parseInt(marker.getSnippet());
            } catch (NumberFormatException e) {
                continue;
            }
            if(markerSaleId == intentSaleId) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(marker.equals(selectedMarker) ? increaseMapMarkerSize(iconResource, sale.viewed, sale.noAddress) : addNotViewedImage(iconResource, sale.viewed, sale.noAddress)));
            }
        }
    }

    /**
     * Requests again a single update that onPause cancelled, then logs the screen view and starts
     * a CityViewLogger on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mLocationRequested) {
            mLocationManager.requestSingleUpdate(mProvider, this, null);
        }
        logScreenView();

        CityViewLogger cityLogger = new CityViewLogger();
        cityLogger.execute();
    }

    /**
     * Logs only when city name, state code and postal code are all non-empty. For example "San
     * Jose", "CA", "95112" gives the screen name "/CA/San-Jose/95112" and the title "San Jose, CA
     * Estate Sales around 95112"; the days filter with maxDays 5 gives the tab "Map Future_Days:
     * 5".
     */
    private void logScreenView() {
        PostalCodeNumberAndroidViewModel postalCodeNumberViewModel = SettingsService.getInstance().getPostalCodeNumberAndroidViewModel();
        if(!postalCodeNumberViewModel.cityName.isEmpty() && !postalCodeNumberViewModel.stateCode.isEmpty() && !postalCodeNumberViewModel.postalCodeNumber.isEmpty()) {
            String cityNameSlug = postalCodeNumberViewModel.cityName.replace(" ", "-");
            String screenName = "/" + postalCodeNumberViewModel.stateCode + "/" + cityNameSlug + "/" + postalCodeNumberViewModel.postalCodeNumber;
            String screenTitle = postalCodeNumberViewModel.cityName + ", " + postalCodeNumberViewModel.stateCode + " Estate Sales around " + postalCodeNumberViewModel.postalCodeNumber;

            int maxDays = SettingsService.getInstance().settings.maxDays;
            String tabName = "";
            switch(SettingsService.getInstance().loadFilteredSaleListSetting()){
                case fav:
                    tabName = "Map Favs";
                    break;
                case today:
                    tabName = "Map Today";
                    break;
                case tomorrow:
                    tabName = "Map Tomorrow";
                    break;
                case days:
                    tabName = "Map Future_Days: " + maxDays;
                    break;
            }

            GlobalApplication.getInstance().logScreenView(screenName,  screenTitle, tabName);
        }
    }

    /**
     * Stops location updates while the activity is not visible; mLocationRequested stays set, so
     * onResume can ask again.
     */
    @Override
    protected void onPause(){
        mLocationManager.removeUpdates(this);
        super.onPause();
    }

    /**
     * Provider state changes are ignored here; getSales checks provider state itself on each call.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Reached from both the last known fix and a requested update. The location is stored in
     * SaleService before GetSalesTask reads it, updates are removed so each request yields one
     * fix, and a second task looks up the postal code for this location and saves it to the
     * settings.
     */
    @Override
    public void onLocationChanged(Location location) {
        SaleService.getInstance().setLocation(location);

        mLocationManager.removeUpdates(this);
        mLocationRequested = false;
        new GetSalesTask().execute();

        new SavePostalCodeFromLocationTask().execute();

    }

    /**
     * A marker's snippet holds its sale id, so the user pin, which has no numeric snippet, returns
     * false and gets the map's default handling. When noAddressCount is above 1 the marker stands
     * for several sales in one postal code; with 3 in 95112 the subtitle reads "3 sales in the
     * 95112 postal code". Returning false keeps the map's default camera move and info window.
     */
    public boolean onMarkerClick(final Marker marker){
        int saleId;
        try {
            saleId = Integer.parseInt(marker.getSnippet());
        } catch (NumberFormatException e) {
            return false;
        }

        currentSale = SaleService.getInstance().getSaleBySaleId(saleId);
        if(currentSale.isEmptyObject){
            return false;
        } else {
            if(currentSale.noAddressCount > 1){
                // update the call out for multiple markers to reflect we have multiple markers
                TextView textView = (TextView) findViewById(R.id.multipleMarkerSubtitle);
                textView.setText(currentSale.noAddressCount  + " sales in the " + currentSale.postalCodeNumber + " postal code");
                setMarkerDetailsForMultipleSales(currentSale.postalCodeNumber);
                showMapAnnotation(false);
            } else {
                setMarkerDetailsForSaleId(currentSale);
                showMapAnnotation(true);
            }
        }

        // reset the previous selected marker
        resetSelectedMarker();

        // resetSelectedMarker must run before these assignments, since it restores, and may
        // remove, the previously selected marker.
        selectedMarker = marker;
        selectedSale = currentSale;

        SettingsService.FilteredSaleList currentMenuSetting = SettingsService.getInstance().loadFilteredSaleListSetting();
        int rId = MapIconService.getInstance().getIconResourceIdForSale(currentSale, currentMenuSetting, useDots);
        selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(increaseMapMarkerSize(rId, selectedSale.viewed, selectedSale.noAddress)));

        return false;
    }

    /**
     * Scales the badged icon by 1.5 and rounds each side, so a 40 by 60 bitmap becomes 60 by 90,
     * without filtering.
     */
    private Bitmap increaseMapMarkerSize(int drawableResource, Boolean viewed, Boolean noAddress){
        Bitmap originalBitmap = addNotViewedImage(drawableResource, viewed, noAddress);
        return Bitmap.createScaledBitmap(originalBitmap, (int)Math.round(originalBitmap.getWidth() * 1.5), (int)Math.round(originalBitmap.getHeight() * 1.5), false);
    }

    /**
     * Restores the normal-size icon of the previous selection. While the favorites filter is
     * shown, a sale that is now unfavorited also has its marker removed from the map.
     */
    private void resetSelectedMarker(){
        if(selectedMarker != null) {
            SettingsService.FilteredSaleList currentMenuSetting = SettingsService.getInstance().loadFilteredSaleListSetting();
            int rId = MapIconService.getInstance().getIconResourceIdForSale(selectedSale, currentMenuSetting,useDots);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(addNotViewedImage(rId,selectedSale.viewed, selectedSale.noAddress));
            selectedMarker.setIcon(icon);

            if(selectedSale.favoriteStatus == FavoriteStatus.Unfavorited && currentMenuSetting == SettingsService.FilteredSaleList.fav){
                removeSelectedMarker();
            }
        }
    }

    /**
     * Builds a new adapter on every click, filled with the sales in that postal code that have no
     * address; the array is kept for onItemClick.
     */
    private void setMarkerDetailsForMultipleSales(String postalCode){
        salesInMultiMarkerListView = SaleService.getInstance().getSalesWithoutAddressInPostalCode(postalCode);
        MapMarkerListAdapter adapter = new MapMarkerListAdapter(this, getLayoutInflater());
        multipleMarkerListView.setAdapter(adapter);
        adapter.updateData(salesInMultiMarkerListView);
    }

    private void setMarkerDetailsForSaleId(Sale sale){
        marker_sale_name.setText(sale.name);
        marker_sale_owner.setText("by " + sale.orgName);
        // The month-day text is HTML, so it is rendered through Html.fromHtml.
        marker_sale_dates.setText(Html.fromHtml(getFormattedDayNumber(sale)));
        marker_sale_time.setText(getFormattedDayTime(sale));
        marker_sale_address.setText(sale.partialSaleAddress);
        marker_distance.setText(getFormattedMiles(sale._distance));
        setFavoriteIconInAnnotation();
    }

    /**
     * The tomorrow filter uses the sale's tomorrow month-day text; every other filter uses the
     * default one.
     */
    private String getFormattedDayNumber(Sale sale) {
        String dayNumber = sale.formattedMonthDay;
        SettingsService.FilteredSaleList currentSettingMenuSetting = SettingsService.getInstance().loadFilteredSaleListSetting();
        if(currentSettingMenuSetting == SettingsService.FilteredSaleList.tomorrow) {
            dayNumber = sale.formattedMonthDayTomorrow;
        }
        return dayNumber;
    }

    /**
     * Distances up to 10 miles keep one decimal and larger ones none: 4.76 gives "4.8 mi" and 12.4
     * gives "12 mi".
     */
    private String getFormattedMiles(double miles) {
        String formattedMiles = miles <= 10 ? String.format("%.1f", miles) : String.format("%.0f", miles);
        return formattedMiles + " mi";
    }

    /**
     * The two type values checked first always take the online-only text. Otherwise, the favorites
     * and days filters fall back from today to tomorrow to future text, while the today and
     * tomorrow filters use only their own day and leave an empty string if it is null.
     */
    private String getFormattedDayTime(Sale sale) {
        String dayTime = "";
        if(sale.type == 64 || sale.type == 16384) {
            dayTime = sale.formattedOnlineOnlyDayTime;
        }else {
            SettingsService.FilteredSaleList currentMenuSetting = SettingsService.getInstance().loadFilteredSaleListSetting();
            switch(currentMenuSetting){
                case fav:
                    if(sale.formattedTodayDayTime != null) {
                        dayTime = sale.formattedTodayDayTime;
                    } else if(sale.formattedTomorrowDayTime != null) {
                        dayTime = sale.formattedTomorrowDayTime;
                    } else {
                        dayTime = sale.formattedFutureDayTime;
                    }
                    break;
                case today:
                    if(sale.formattedTodayDayTime != null) {
                        dayTime = sale.formattedTodayDayTime;
                    }
                    break;
                case tomorrow:
                    if(sale.formattedTomorrowDayTime != null) {
                        dayTime = sale.formattedTomorrowDayTime;
                    }
                    break;
                case days:
                    if(sale.formattedTodayDayTime != null) {
                        dayTime = sale.formattedTodayDayTime;
                    } else if(sale.formattedTomorrowDayTime != null) {
                        dayTime = sale.formattedTomorrowDayTime;
                    } else {
                        dayTime = sale.formattedFutureDayTime;
                    }
                    break;
            }
        }
        return dayTime;
    }

    /**
     * The position indexes salesInMultiMarkerListView. Marketplace sales open their web page with
     * the city name's spaces turned into hyphens; others open SaleDetailsActivity with the
     * "sale_id" extra.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        Sale sale = salesInMultiMarkerListView[position];
        int saleId = sale.id;
        if(sale.isMarketplaceSale) {
            OpenMarketplaceWebsite(sale.cityName.replace(" ", "-"), sale.stateCode, sale.postalCodeNumber, saleId);
        } else {
            Intent intent = new Intent(this, SaleDetailsActivity.class);
            intent.putExtra("sale_id", saleId);
            startActivity(intent);
        }
    }

    /**
     * Applies the night style before storing the map. The fragment's view stays invisible until
     * onMapLoaded makes it visible, then setUpMapIfNeeded draws whatever results are already
     * there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // use the dark map style when night mode is active
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(MapActivity.this,R.raw.map_night));
        }

        mMap = googleMap;
        mMap.setOnMapLoadedCallback(this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getView().setVisibility(View.INVISIBLE);
        setUpMapIfNeeded();
    }

    @Override
    public void onMapLoaded() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getView().setVisibility(View.VISIBLE);
    }

    /**
     * When mMap is set, any results, even an empty list, go to setUpMap; with no results yet, the
     * camera moves to the default view. When mMap is null, the map is requested again, and
     * onMapReady calls back into this method.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if(mMap == null){
            SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFrag.getMapAsync(this);
            // Check if we were successful in obtaining the map.
            if(mMap != null){
                if(mSalesResults != null && mSalesResults.filteredSales.length > 0) {
                    setUpMap();
                } else {
                    setMapToUSA();
                }
            }
        } else {
            if(mSalesResults != null){
                setUpMap();
            } else {
                setMapToUSA();
            }
        }
    }

    /**
     * Fixed center and zoom 3.2, used when no results exist yet.
     */
    private void setMapToUSA(){
        LatLng latLng = new LatLng(39.5,-98.35);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 3.2f));
    }

    /**
     * Redraws everything from mSalesResults: it drops the selection and closes the callouts,
     * installs the map listeners, adds one marker per visible sale, then adds the user pin and
     * moves the camera. Callers clear the map first, so markers are not added twice.
     */
    private void setUpMap(){
        selectedMarker = null;
        closeMapAnnotation();
        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);

        // tell the map where we want listen for click events
        mMap.setOnMarkerClickListener(this);

        // listen for clicks on the map
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                closeMapAnnotation();
                resetSelectedMarker();
            }
        });
        // The crosshair appears only after the first idle that follows drawing. Removing the
        // pending runnable means a continued drag restarts the 1.5 second wait.
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if(mapWithSalesLoaded) {
                    crosshair.setVisibility(View.VISIBLE);
                    searchingByMapMove = true;
                }
                // cancel any existing refreshes
                mapMoveHandler.removeCallbacks(mapMoveRunnable);
            }
        });

        // see how far we’ve moved
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            // Converts meters to miles with 0.00062137: 48,280 m is 30.0 miles, and with a search
            // distance of 20 a refresh is scheduled, while an equal distance is not. The idle
            // after setUpMap's own camera move is what first sets mapWithSalesLoaded.
            @Override
            public void onCameraIdle() {
                mapWithSalesLoaded = true;
                Location mapCenterLocation = getMapCenterLocation();
                double distanceToMove = SaleService.getInstance().getLocation().distanceTo(mapCenterLocation) * 0.00062137f;
                if(Math.round(distanceToMove) > SettingsService.getInstance().settings.distance) {
                    // wait 1.5 seconds to see if we stop moving
                    mapMoveHandler = new Handler(Looper.getMainLooper());
                    mapMoveHandler.postDelayed(mapMoveRunnable, 1500);
                }
            }
        });

        if(mSalesResults != null  && mSalesResults.filteredSales != null && mSalesResults.filteredSales.length > 0) {
            //Decide to use dots or numbers based on number of sales.
            useDots = ((mSalesResults.filteredSales.length > 20) ? true : false);

            // Clear markers array
            mapMarkers = new ArrayList<>();

            // Hidden sales get no marker. The snippet stores the sale id as text, which is how
            // clicks and favorite updates find the sale again.
            for (Sale sale : mSalesResults.filteredSales) {
                if (sale.hidden == true) {
                    continue;
                }

                SettingsService.FilteredSaleList currentMenuSetting = SettingsService.getInstance().loadFilteredSaleListSetting();
                int rId = MapIconService.getInstance().getIconResourceIdForSale(sale, currentMenuSetting, useDots);
                // update map with filtered sales
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(sale.latitude, sale.longitude))
                        .snippet(String.valueOf(sale.id))
                        .icon(BitmapDescriptorFactory.fromBitmap(addNotViewedImage(rId, sale.viewed, sale.noAddress))));

                mapMarkers.add(marker);
            }
        }

        // The user pin is added only when the results carry coordinates, and it gets no snippet.
        // After a map-move search the zoom follows the radius that was visible, so 30 gives 9.4;
        // otherwise it follows the distance in the settings.
        if(mSalesResults != null && mSalesResults.latitude != null && mSalesResults.longitude != null) {

            LatLng userLatLng = new LatLng(mSalesResults.latitude, mSalesResults.longitude);
            mMap.addMarker(new MarkerOptions()
                    .position(userLatLng)
                    .title("You are here")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)));

            //Move only our location into center of screen
            float zoomLevel;
            if(searchingByMapMove){
                zoomLevel = calcZoomLevel(getDistanceInMilesRoundedToTens());
            } else {
                zoomLevel = calcZoomLevel(SettingsService.getInstance().settings.distance);
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, zoomLevel));
        }
    }

    /**
     * A Location with an empty provider name, used only to carry the camera target's coordinates
     * into distanceTo.
     */
    private Location getMapCenterLocation() {
        CameraPosition cameraPosition = mMap.getCameraPosition();
        LatLng latLng = cameraPosition.target;
        Location mapCenterLocation = new Location("");
        mapCenterLocation.setLatitude(latLng.latitude);
        mapCenterLocation.setLongitude(latLng.longitude);
        return mapCenterLocation;
    }

    /**
     * Also looks up mapCenter, mapRefresh and crosshair. Because this runs after getSales in
     * onCreate, mapRefresh is still null during that first getSales call.
     */
    private void setupFontAwesomeFonts(){
        Typeface fontAwesome = Typeface.createFromAsset(getResources().getAssets(), "fonts/fontawesome-webfont.ttf");

        mapCenter = (TextView) findViewById(R.id.map_center);
        mapRefresh = (TextView) findViewById(R.id.map_refresh);
        crosshair = (TextView) findViewById(R.id.crosshair);

        mapCenter.setTypeface(fontAwesome);
        milesIcon = (TextView) findViewById(R.id.milesIcon);
        favIcon = (TextView) findViewById(R.id.favIcon);
        moreIcon = (TextView) findViewById(R.id.moreIcon);
        mapRefresh.setTypeface(fontAwesome);
        milesIcon.setTypeface(fontAwesome);
        favIcon.setTypeface(fontAwesome);
        moreIcon.setTypeface(fontAwesome);
        crosshair.setTypeface(fontAwesome);
    }

    // Runnable posted by the map move handler once the camera is idle
    private Runnable mapMoveRunnable = new Runnable() {
        public void run() {
            Location location = getMapCenterLocation();
            mapMovedRefresh(location);
        }
    };

    /**
     * Disables refresh until GetSalesTask, or an early return in getSales, enables it again. It
     * then tells SaleService to search around the given point with the visible radius rounded to
     * tens, clears the map and hides the callouts.
     */
    public void mapMovedRefresh(Location location) {
        mapRefresh.setEnabled(false);
        mapWithSalesLoaded = false;
        if(mMap == null) {
            return;
        }

        mMap.clear();
        closeMapAnnotation();

        SaleService.getInstance().setUseMapLocation();
        SaleService.getInstance().setNeedsRefresh();
        SaleService.getInstance().setLocation(location);
        SaleService.getInstance().setDistance(getDistanceInMilesRoundedToTens());
        getSales();
        crosshair.setVisibility(View.GONE);
    }

    /**
     * The manual refresh button takes the same path as an automatic map-move refresh, centered on
     * the current camera target.
     */
    public void refreshClick(View view) {
        GlobalApplication.getInstance().logClick("Map_Refresh");
        Location location = getMapCenterLocation();
        mapMovedRefresh(location);
    }

    /**
     * Clears the stored location, so a location-based search gets a fresh fix, resets the distance
     * to the settings value, and restores the refresh button's look.
     */
    public void homeClick(View view) {
        GlobalApplication.getInstance().logClick("Map_Home");
        mapRefresh.setEnabled(false);
        mapWithSalesLoaded = false;
        searchingByMapMove = false;
        if(mMap == null) {
            return;
        }

        mMap.clear();
        closeMapAnnotation();

        // request sale list near the current location
        SaleService.getInstance().setNeedsRefresh();
        SaleService.getInstance().clearLocation();
        SaleService.getInstance().setDistance(SettingsService.getInstance().settings.distance);
        getSales();


        crosshair.setVisibility(View.GONE);
        mapRefresh.setBackgroundResource(R.drawable.map_buttons);
        mapRefresh.setTextColor(Color.parseColor("#989898"));
    }

    /**
     * Acts on currentSale, which onMarkerClick sets; marketplace sales open their web page instead
     * of the details screen.
     */
    public void moreInfoClick(View view) {
        if(currentSale.isMarketplaceSale){
            OpenMarketplaceWebsite(currentSale.cityName.replace(" ", "-"), currentSale.stateCode, currentSale.postalCodeNumber, currentSale.id);
        } else {
            Intent intent = new Intent(this, SaleDetailsActivity.class);
            intent.putExtra("sale_id", currentSale.id);
            startActivity(intent);
        }
    }

    /**
     * Only toggles the stored favorite. The marker and heart are updated by
     * favoriteStatusChangedReceiver when a "favorite-status-changed" broadcast arrives, not here.
     */
    public void favoriteClick(View view) {
        DatabaseService.getInstance().toggleFavorite(currentSale);
    }

    /**
     * Builds the path as state, city, zip, "marketplace", id; for example "CA", "San-Jose",
     * "95112" and 42 give "/CA/San-Jose/95112/marketplace/42".
     */
    private void OpenMarketplaceWebsite(String city, String stateCode, String zip, int saleId){
        String path = "/" + stateCode + "/"+ city + "/" + zip + "/marketplace/" + saleId;
        String url = "https://www.marketboard.example" + path;
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browseIntent);
    }
    /**
     * Favorited and HasNotes share one glyph and Unfavorited gets another; any other status leaves
     * the text as it was.
     */
    private void setFavoriteIconInAnnotation(){
        switch (currentSale.favoriteStatus){
            case Favorited:
            case HasNotes:
                favIcon.setText("\uf004");
                return;
            case Unfavorited:
                favIcon.setText("\uf08a");
                return;
        }
    }

    /**
     * The street address is included only when the sale has one. A sale without one in San Jose,
     * CA 95112 searches for "San Jose, CA 95112", URL-encoded into the maps query.
     */
    public void addressClick(View view) {
        String address = "";

        if(!currentSale.noAddress){
            address = currentSale.address + " ";
        }
        address += currentSale.cityName + ", " + currentSale.stateCode + " " + currentSale.postalCodeNumber;

        String mapsUrl = "http://maps.google.com/maps?q=";
        String urlSafeAddress = mapsUrl + Uri.encode(address);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSafeAddress));
        startActivity(browserIntent);
    }

    /**
     * Fetches results on a background thread and handles them on the main thread. An error shows a
     * dialog and leaves the map as it was. A message or an empty result shows a dialog but the map
     * is still set up, and the refresh button and spinner are always reset at the end.
     */
    private class GetSalesTask extends AsyncTask<Void, Void, SalesResults> {
        @Override
        protected SalesResults doInBackground(Void... voids) {
            return SaleService.getInstance().GetSalesResults();
        }
        @Override
        protected void onPostExecute(SalesResults salesResults) {
            mSalesResults = salesResults;
            if (mSalesResults.hasError) {
                displayDialog(getString(R.string.dialog_api_error), mSalesResults.appMessage, getString(R.string.dialog_ok_button), null, null, false);
            } else {
                if (mSalesResults.appMessage != null && mSalesResults.appMessage.length() > 0) {
                    displayDialog(getString(R.string.dialog_api_message), mSalesResults.appMessage, getString(R.string.dialog_ok_button), null, null, false);
                }
                if (mSalesResults.sales.length == 0) {
                    displayDialog(getString(R.string.dialog_no_sales_title), getString(R.string.dialog_no_sales_message), "Settings", getListenerForSettingViewIntent(), null, true);
                }
                setUpMapIfNeeded();
            }
            mapRefresh.setEnabled(true);
            stopRefreshSpinner();
        }
    }


    /**
     * Looks up the postal code for the location just stored in SaleService and saves it to the
     * settings.
     */
    private class SavePostalCodeFromLocationTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            return SaleService.getInstance().GetPostalCodeNumberByLocation();
        }
        @Override
        protected void onPostExecute(String postalCode) {
            SettingsService.getInstance().savePostalCode(postalCode);
        }
    }

    /**
     * Only one callout is shown at a time: the chosen one gets wrap-content height for a single
     * sale or the fixed height for multiple sales, and the other gets height zero.
     */
    private void showMapAnnotation(boolean single){
        ViewGroup.LayoutParams singleParams = markerInfo.getLayoutParams();
        ViewGroup.LayoutParams multipleParams = multipleMarkerInfo.getLayoutParams();

        if(single) {
            singleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            markerInfo.setLayoutParams(singleParams);

            multipleParams.height = 0;
            multipleMarkerInfo.setLayoutParams(multipleParams);

        }else {
            multipleParams.height = MULTI_SALES_CALLOUT_HEIGHT;
            multipleMarkerInfo.setLayoutParams(multipleParams);

            singleParams.height = 0;
            markerInfo.setLayoutParams(singleParams);
        }
    }

    /**
     * Hides both callouts by setting their heights to zero; their content stays as it was.
     */
    private void closeMapAnnotation(){
        ViewGroup.LayoutParams singleParams = markerInfo.getLayoutParams();
        singleParams.height = 0;
        markerInfo.setLayoutParams(singleParams);

        ViewGroup.LayoutParams multipleParams = multipleMarkerInfo.getLayoutParams();
        multipleParams.height = 0;
        multipleMarkerInfo.setLayoutParams(multipleParams);

    }

    /**
     * Removes the marker from the map and clears the reference, so the next resetSelectedMarker
     * does nothing.
     */
    private void removeSelectedMarker(){
        selectedMarker.remove();
        selectedMarker = null;
    }

    private void startRefreshSpinner() {
        mProgressCircle.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the spinner and invalidates it so it is redrawn.
     */
    private void stopRefreshSpinner() {
        mProgressCircle.setVisibility(View.GONE);
        mProgressCircle.invalidate();
    }

    /**
     * A viewed sale returns the plain pin. Otherwise a badge is drawn over the pin's top-left
     * corner: the triangle for sales with an address, the circle for sales without one. The result
     * has the pin's size and config, so any badge area beyond the pin is cut off.
     */
    public Bitmap addNotViewedImage(int resourceId, boolean viewed, Boolean noAddress) {
        Bitmap salePinIcon = BitmapFactory.decodeResource(getResources(), resourceId);
        Bitmap notViewed;
        if(viewed){
            return salePinIcon;
        } else {
            notViewed = BitmapFactory.decodeResource(this.getResources(), R.drawable.white_triangle);
            if(noAddress) {
                notViewed = BitmapFactory.decodeResource(this.getResources(), R.drawable.not_viewed_circle);
            }
        }

        Bitmap result = Bitmap.createBitmap(salePinIcon.getWidth(),
                salePinIcon.getHeight(),
                salePinIcon.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(salePinIcon, 0, 0, null);
        canvas.drawBitmap(notViewed, 0, 0, null);

        return result;
    }

    /**
     * Measures from the center of the visible region to its top edge, which is half the visible
     * height. For example 34,000 m is 21.1 miles, which rounds to 20; 3 miles rounds to 0 and is
     * raised to 10, and 160 is capped at 100.
     */
    private int getDistanceInMilesRoundedToTens() {
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

        // Get the top edge latitude and the center of the visible region
        double top = visibleRegion.latLngBounds.northeast.latitude;
        Location center = new Location("center");
        center.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        center.setLongitude(visibleRegion.latLngBounds.getCenter().longitude);
        Location topCenter = new Location("center");
        topCenter.setLatitude(top);
        topCenter.setLongitude(center.getLongitude());
        double distanceInMeters = center.distanceTo(topCenter);

        //convert meters to miles and make sure distance is between 10-100 miles
        double distance = distanceInMeters * 0.00062137;
        int roundedDistance = Math.max(10, Math.min(roundToTens(distance), 100));
        return roundedDistance;
    }

    /**
     * Rounds half up to the nearest ten: 25 gives 30 and 24.9 gives 20.
     */
    private int roundToTens(double distance) {
        return (int)(Math.round(distance/10) * 10);
    }

    /**
     * Maps a search radius in miles to a camera zoom, with a lower zoom for a larger radius. Only
     * multiples of ten from 10 to 90 have their own value; 100 and any other number get 7.67.
     */
    private float calcZoomLevel(int radius){
        float calcZoomLevel;
        switch (radius)
        {
            case 10:
                calcZoomLevel = 10.95f;
                break;
            case 20:
                calcZoomLevel = 9.95f;
                break;
            case 30:
                calcZoomLevel = 9.4f;
                break;
            case 40:
                calcZoomLevel = 8.98f;
                break;
            case 50:
                calcZoomLevel = 8.65f;
                break;
            case 60:
                calcZoomLevel = 8.39f;
                break;
            case 70:
                calcZoomLevel = 8.18f;
                break;
            case 80:
                calcZoomLevel = 8.00f;
                break;
            case 90:
                calcZoomLevel = 7.82f;
                break;
            case 100:
            default:
                calcZoomLevel = 7.67f;
        }
        return calcZoomLevel;
    }
}
