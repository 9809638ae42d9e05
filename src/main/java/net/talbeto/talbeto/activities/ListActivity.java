/*
 * Shows a list of sales from SaleService, with a search box, swipe and button refresh, and footer
 * rows for a review prompt and a rotating ad. getSales decides whether a device location fix is
 * needed first: it checks permissions and provider state, then uses either the last known location
 * or a single requested update, and onLocationChanged starts GetSalesTask together with a task
 * that saves a postal code for that location. GetSalesTask stores the results in mSalesResults and
 * calls buildList, which shows either filteredSales or a search subset and switches between the
 * list and the no-sales panels by changing layout heights. Local broadcasts about filter or detail
 * changes rebuild the list from the cached results, and onItemClick maps list positions back to
 * the same arrays that buildList showed. The spinner, swipe indicator and refresh buttons are
 * reset when GetSalesTask finishes and on getSales's early permission and provider exits.
 */
package net.talbeto.talbeto.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.talbeto.talbeto.CityViewLogger;
import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.JSONAdapter;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.SalesResults;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.generated.viewModels.PostalCodeNumberAndroidViewModel;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

/**
 * Serves as the list's item click listener, the listener for single location fixes and the swipe
 * refresh listener, so those callbacks all work on this activity's fields.
 */
public class ListActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener, LocationListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * A new adapter is created on each buildList call; noReview calls notifyDataSetChanged on the
     * current one before rebuilding.
     */
    JSONAdapter mJSONAdapter;
    ListView mainListView;
    private AlertDialog alert;
    /**
     * Review footer view, set by getReviewRow; buildList removes it and sets it back to null once
     * the results stop asking for a review.
     */
    private View reviewRow;
    /**
     * Ad footer view; placeAdRow removes the previous one before inflating and adding a new one,
     * so repeated calls do not pile up ad rows.
     */
    private View adRow;
    /**
     * Opened when the ad row is tapped; whichever setAdRow method placeAdRow picked last sets it,
     * and onCreate gives it the marketplace address until then.
     */
    private String adUrl;

    /**
     * Latest results from GetSalesTask; null until the first fetch completes, and buildList and
     * onResume treat null as nothing loaded yet.
     */
    private SalesResults mSalesResults;
    private ProgressBar mProgressCircle;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private FrameLayout noSalesFrame;
    private ScrollView noSalesScrollView;
    private LinearLayout noFavsLayout;
    private TextView noFavoriteHeart;
    private EditText searchText;
    private TextView noSalesTitle;
    /**
     * Picks which of the three ads placeAdRow shows on each call.
     */
    private Random randomGenerator;

    private LocationManager mLocationManager;
    /**
     * Provider name chosen by setupLocationManager; getSales runs the setup again if it is null.
     */
    private String mProvider;
    /**
     * True while a single location update is outstanding; getSales sets it, onLocationChanged
     * clears it, and onResume reads it to ask again after onPause removed the request.
     */
    private boolean mLocationRequested;

    private TextView refreshButton;
    private TextView refreshButtonOnFav;


    /**
     * Rebuilds from the cached mSalesResults without a new fetch, then logs a screen view because
     * the filter tab is part of the logged tab name.
     */
    private BroadcastReceiver salesFilterChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            buildList();
            logScreenView();
        }
    };
    /**
     * Brings the list back to the sale shown in details: after the rebuild it selects the row at
     * the sender's "position" extra; negative positions are ignored.
     */
    private BroadcastReceiver saleDetailsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                // The extra is read as an Object and unboxed to int by the cast.
                int saleIndex = (int) intent.getExtras().get("position");
                if (saleIndex >= 0) {
                    buildList();
                    mainListView.setSelection(saleIndex);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        createDrawerAndToolBar(getString(R.string.title_activity_list), true);

        // Registered here and unregistered only in onDestroy, so the receivers still rebuild the
        // list while the activity is paused behind another screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(salesFilterChangedReceiver, new IntentFilter("sales-filter-changed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(saleDetailsChangedReceiver, new IntentFilter("sale-details-changed"));

        // Records the list as the current view in settings.
        SettingsService.getInstance().saveCurrentViewSetting(SettingsService.CurrentView.listView);

        mProgressCircle = (ProgressBar) findViewById(R.id.progressCircle);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        noSalesFrame = (FrameLayout) findViewById(R.id.noSalesFrame);
        noSalesScrollView = (ScrollView) findViewById(R.id.noSalesScrollView);
        noFavsLayout = (LinearLayout) findViewById(R.id.noFavsLayout);
        searchText = (EditText) findViewById(R.id.searchText);
        noSalesTitle = (TextView) findViewById(R.id.noSalesTitle);
        randomGenerator = new Random();
        adUrl = "https://www.marketsite.example/marketplace?source=app";

        // Only the Go action runs a search; returning false for other actions leaves them to the
        // default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    GlobalApplication.getInstance().logClick("List_Search_Box");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // buildList reads searchText itself and filters filteredSales into
                    // searchedSales.
                    buildList();
                    return true;
                }
                return false;
            }
        });

        setupFontAwesomeFonts();
        setupLocationManager();
        // The spinner starts and the first fetch begins before the refresh buttons are looked up
        // below, which is why getSales checks refreshButton for null.
        startRefreshSpinner();
        getSales();

        // The same icon font is loaded again here for the two refresh buttons.
        Typeface fontAwesomeFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/fontawesome-webfont.ttf");
        refreshButton = (TextView) findViewById(R.id.refreshSaleListButton);
        refreshButtonOnFav = (TextView) findViewById(R.id.refreshSaleListButtonOnFav);
        refreshButton.setTypeface(fontAwesomeFont);
        refreshButtonOnFav.setTypeface(fontAwesomeFont);

        // Moves initial focus to the main layout rather than leaving it on the search box.
        findViewById(R.id.mainLayout).requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds only for the favourites tab and only once results exist; other tabs keep their
        // list as it is.
        if (mSalesResults != null && SettingsService.getInstance().loadFilteredSaleListSetting() == SettingsService.FilteredSaleList.fav) {
            buildList();
        }
        // A single update that onPause removed before its fix arrived is asked for again.
        if (mLocationRequested) {
            mLocationManager.requestSingleUpdate(mProvider, this, null);
        }

        logScreenView();

        // A new CityViewLogger task is started on every resume.
        new CityViewLogger().execute();//log city view in the background

    }

    @Override
    protected void onPause() {
        //clean up location listener
        // Stops updates so the listener does not keep receiving fixes while paused; onResume asks
        // again for a fix that is still awaited.
        mLocationManager.removeUpdates(this);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(salesFilterChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(saleDetailsChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is the one passed to requestPermissions in getSales.
        if (requestCode == REQUEST_CODE_ASK_PERMISSION) {
            // An empty grantResults means the request was cancelled; index 0 is the only
            // permission requested, fine location.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getSales();//run getSales all over again...
            } else {
                // Permission was denied or request was cancelled
                displayDialog(getString(R.string.location_services_error_dialog), getString(R.string.location_services_denied), getString(R.string.dialog_ok_button), getListenerForSettingViewIntent(), null, false);
            }
        }
    }

    /**
     * Called both by the location manager and directly by getSales with the last known fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        //got the user's current location...
        SaleService.getInstance().setLocation(location);

        // Removing the listener also ends a pending single update, so a later fix is not handled
        // twice.
        mLocationManager.removeUpdates(this); //don't need continual updates
        mLocationRequested = false;
        // Both tasks run after setLocation, so they work from the location SaleService now holds.
        new GetSalesTask().execute();//get list of local sales
        new SavePostalCodeFromLocationTask().execute();//save the found postal code as a new "default search location"
    }

    /**
     * Provider state changes are ignored here; getSales checks GPS and network state itself on
     * each fetch.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Marks the cached results stale and drops the stored location before fetching again.
     */
    @Override
    public void onRefresh() {
        // Also reached from refreshClick, where no swipe gesture has turned the indicator on.
        mSwipeRefreshLayout.setRefreshing(true);

        SaleService.getInstance().setNeedsRefresh();
        SaleService.getInstance().clearLocation();
        getSales();
    }

    /**
     * With search text, position i indexes searchedSales; otherwise it indexes filteredSales, and
     * positions past the array are footer rows. For example, with 3 filtered sales, positions 0 to
     * 2 open sales and position 3 is the first footer.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int i, long id) {
        Intent intent = new Intent(this, SaleDetailsActivity.class);
        // In search mode this is the index in searchedSales, not in filteredSales.
        intent.putExtra("position", i);

        if (searchText != null && searchText.getText().toString().length() > 0) {
            // The bounds check makes every footer tap in search mode, the ad row included, simply
            // return.
            if (mSalesResults.searchedSales != null && i < mSalesResults.searchedSales.length) {
                Sale searchedSale = mSalesResults.searchedSales[i];
                if (searchedSale.isMarketplaceSale) {
                    // Marketplace sales open on the website instead of the details screen.
                    OpenMarketplaceWebsite(searchedSale);
                    return;
                }

                intent.putExtra("sale_id", searchedSale.id);
            } else {
                return;
            }
        } else {
            // Footer rows come after the sale rows, so position filteredSales.length is the first
            // footer. When it is the ad row, it opens adUrl, which the last placeAdRow call chose.
            if (mSalesResults.filteredSales != null && i == mSalesResults.filteredSales.length && v == adRow) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                startActivity(browse);
                return;
            }
            if (mSalesResults.filteredSales != null && i < mSalesResults.filteredSales.length) {
                Sale sale = mSalesResults.filteredSales[i];
                if (sale.isMarketplaceSale) {
                    OpenMarketplaceWebsite(sale);
                    return;
                }

                intent.putExtra("sale_id", sale.id);
            } else {
                return; // hit the review row
            }
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Builds the path state/city-slug/postal/marketplace/id, with only spaces in the city name
     * turned into dashes. For example, state ST, city New Town, postal 12345 and id 9 give
     * ST/New-Town/12345/marketplace/9 after the site address.
     */
    private void OpenMarketplaceWebsite(Sale sale) {
        String cityNameSlug = sale.cityName.replace(" ", "-");
        String marketplaceUrl = "https://www.marketsite.example/" + sale.stateCode + "/" + cityNameSlug + "/" + sale.postalCodeNumber + "/marketplace/" + sale.id;

        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(marketplaceUrl));
        startActivity(browse);
    }

    /**
     * Opens the marketplace page in a browser.
     */
    public void noSalesClick(View view) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.marketsite.example/marketplace"));
        startActivity(browse);
    }

    public void refreshClick(View view) {
        // The buttons stay disabled until GetSalesTask's onPostExecute, or an early return of
        // getSales, enables them again.
        setRefreshButtonsEnabledState(false);
        startRefreshSpinner();
        onRefresh();
    }

    /**
     * Points searchedSales back at filteredSales, then rebuilds; with the text now empty,
     * buildList and onItemClick both use filteredSales.
     */
    public void clearSearch(View view) {
        searchText.setText("");
        if (mSalesResults != null) mSalesResults.searchedSales = mSalesResults.filteredSales;

        //then close keyboard
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        buildList();
    }

    public void yesReviewAppButton(View view) {
        displayDialogReview();
    }

    public void noReviewAppButton(View view) {
        noReview();
    }

    /**
     * Closes the review dialog if it is showing, opens the store page, then records that no
     * further review prompts are wanted.
     */
    public void yesReviewAppButtonRateUsNow(View view) {
        boolean reviewDialogIsInitialized = alert != null;
        if (reviewDialogIsInitialized && alert.isShowing()) {
            alert.dismiss();
        }

        //open the play store for this app. 
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=APP_PACKAGE_ID"));
        startActivity(intent);//it up in play store
        noReview(); //consider them done forever with this rigamarole
    }

    /**
     * Only closes the dialog; the review footer and the stored preference are left alone, so the
     * prompt can appear again.
     */
    public void yesReviewAppButtonNextTime(View view) {
        boolean reviewDialogIsInitialized = alert != null;
        if (reviewDialogIsInitialized && alert.isShowing()) {
            alert.dismiss();
        }
        //do nothing else, next time
    }

    /**
     * Same as the rate-now handler, without opening the store page.
     */
    public void yesReviewAppButtonStopAsking(View view) {
        boolean reviewDialogIsInitialized = alert != null;
        if (reviewDialogIsInitialized && alert.isShowing()) {
            alert.dismiss();
        }
        noReview();
    }

    /**
     * Each call builds a new dialog and overwrites alert, so the handlers above dismiss only the
     * latest one.
     */
    protected void displayDialogReview() {
        View alertDiagLayout = this.getLayoutInflater().inflate(R.layout.alert_dialog_review, null);
        AlertDialog.Builder alertDiagBuilder = new AlertDialog.Builder(this);

        alertDiagBuilder.setView(alertDiagLayout);

        alert = alertDiagBuilder.create();
        alert.show();
    }

    /**
     * Asks for a low-power, coarse provider with no speed, altitude, bearing or cost;
     * getBestProvider with enabledOnly false can return a disabled provider, so getSales checks
     * GPS and network state on its own.
     */
    private void setupLocationManager() {
        // Get the location manager
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Define the criteria how to select the location provider
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);

        //get the best provider (GPS or Network)
        mProvider = mLocationManager.getBestProvider(criteria, false);
    }

    /**
     * Fetches right away when search by location is off or no new location is needed. Otherwise it
     * gets a location first, and the fetch starts from onLocationChanged, either at once with the
     * last known fix or later when the single requested update arrives.
     */
    private void getSales() {
        if (SettingsService.getInstance().settings.searchByLocation && SaleService.getInstance().needsLocation()) {
            // check pemissions first. 
            int permissionCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            // Both coarse and fine permission must be held. The request asks for fine only, with
            // REQUEST_CODE_ASK_PERMISSION, which onRequestPermissionsResult matches.
            if ((permissionCoarse != PackageManager.PERMISSION_GRANTED) || (permissionFine != PackageManager.PERMISSION_GRANTED)) {
                //permission isn't granted
                stopRefreshSpinner();
                // A refresh's swipe indicator and buttons are reset too; the first call, from
                // onCreate, comes before the buttons are looked up.
                mSwipeRefreshLayout.setRefreshing(false);
                if (refreshButton != null) setRefreshButtonsEnabledState(true);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSION);
                return;
            }

            //Check if GPS and/or Netowork positioning services are enabled.  
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                stopRefreshSpinner();
                mSwipeRefreshLayout.setRefreshing(false);
                if (refreshButton != null) setRefreshButtonsEnabledState(true);
                displayDialog(getString(R.string.location_services_error_dialog), getString(R.string.location_services_enabled_error), getString(R.string.dialog_ok_button), getListenerForDeviceLocationsSettingsIntent(), getListenerForSettingViewIntent(), true); //location services error
                return;
            }
            if (mLocationManager == null || mProvider == null) {
                setupLocationManager();
            }
            // A cached fix avoids waiting; without one, the single update is requested, and a null
            // Looper delivers it on the calling thread's looper.
            Location location = mLocationManager.getLastKnownLocation(mProvider);
            if (location != null) {
                // Initialize the location fields
                onLocationChanged(location);
            } else {
                mLocationRequested = true;
                mLocationManager.requestSingleUpdate(mProvider, this, null);
            }
        } else {
            //we have a location set and we don't need a new one, 
            new GetSalesTask().execute();
        }
    }

    /**
     * Logs nothing unless city, state and postal code are all set. For example, city Old Mill,
     * state ST and postal 00000 give screen name /ST/Old-Mill/00000 and title "Old Mill, ST Estate
     * Sales around 00000".
     */
    private void logScreenView() {
        PostalCodeNumberAndroidViewModel postalCodeNumberViewModel = SettingsService.getInstance().getPostalCodeNumberAndroidViewModel();
        if (postalCodeNumberViewModel.cityName.isEmpty() || postalCodeNumberViewModel.stateCode.isEmpty() || postalCodeNumberViewModel.postalCodeNumber.isEmpty()) {
            return;//we aren't set, quit
        }
        String cityNameSlug = postalCodeNumberViewModel.cityName.replace(" ", "-");//spaces become dashes
        String screenName = "/" + postalCodeNumberViewModel.stateCode + "/" + cityNameSlug + "/" + postalCodeNumberViewModel.postalCodeNumber;//ex: "/ST/City-Name/00000";
        String screenTitle = postalCodeNumberViewModel.cityName + ", " + postalCodeNumberViewModel.stateCode + " Estate Sales around " + postalCodeNumberViewModel.postalCodeNumber;
        String tabName = "";
        int maxDays = SettingsService.getInstance().settings.maxDays;

        SettingsService.FilteredSaleList filteredSaleList = SettingsService.getInstance().loadFilteredSaleListSetting();
        // The days tab appends maxDays, for example "List Future_Days: 7"; any value not listed
        // leaves tabName empty.
        switch (filteredSaleList) {
            case tomorrow:
                tabName = "List Tomorrow";
                break;
            case days:
                tabName = "List Future_Days: " + maxDays;
                break;
            case today:
                tabName = "List Today";
                break;
            case fav:
                tabName = "List Favs";
                break;
        }

        GlobalApplication.getInstance().logScreenView(screenName, screenTitle, tabName);
    }

    /**
     * Loads results on a background thread and applies them on the main thread in onPostExecute.
     */
    private class GetSalesTask extends AsyncTask<Void, Void, SalesResults> {
        @Override
        protected SalesResults doInBackground(Void... params) {
            return SaleService.getInstance().GetSalesResults();
        }

        @Override
        protected void onPostExecute(SalesResults salesResults) {
            // Cancel the progress spinner and set the results
            mSalesResults = salesResults;
            if (mSalesResults.hasError) {
                displayDialog(getString(R.string.dialog_api_error), mSalesResults.appMessage, getString(R.string.dialog_ok_button), null, null, false); //api error                  
            } else {
                // A non-error message is shown in a dialog and the list is still built.
                if (mSalesResults.appMessage != null && mSalesResults.appMessage.length() > 0) {
                    displayDialog(getString(R.string.dialog_api_message), mSalesResults.appMessage, getString(R.string.dialog_ok_button), null, null, false); //api message
                }
                buildList();
            }
            // Reset on both branches so a failed fetch does not leave the spinner or disabled
            // buttons behind.
            stopRefreshSpinner();
            mSwipeRefreshLayout.setRefreshing(false);
            setRefreshButtonsEnabledState(true);
        }
    }

    /**
     * Looks up the postal code for the stored location in the background and saves it as the
     * default search location.
     */
    private class SavePostalCodeFromLocationTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return SaleService.getInstance().GetPostalCodeNumberByLocation();
        }

        @Override
        protected void onPostExecute(String postalCodeNumber) {
            SettingsService.getInstance().savePostalCode(postalCodeNumber);
        }
    }

    /**
     * Returns early to the no-sales panel when nothing is loaded. Otherwise it syncs the review
     * footer, places an ad footer, sets a fresh adapter and feeds it filteredSales or the search
     * subset.
     */
    private void buildList() {
        // Check for results
        if (mSalesResults == null || mSalesResults.filteredSales == null) {
            showNoSales();
            return;
        }
        //get ready for the list and setup the list adapter with our sale values
        mainListView = (ListView) findViewById(R.id.saleListView);

        // The review footer is inflated and added while reviewRow is null. It is removed again,
        // and reviewRow cleared, once the results stop asking for a review.
        if (reviewRow == null && weWantThemToReview() && mainListView != null) {
            mainListView.addFooterView(getReviewRow());//add review row
        } else if (reviewRow != null && !weWantThemToReview()) {
            if (mainListView != null) {
                mainListView.removeFooterView(reviewRow);
                reviewRow.setVisibility(View.GONE);//so onClick can't be pressed
                reviewRow = null;
                if (mJSONAdapter != null)
                    mJSONAdapter.notifyDataSetChanged();
            }
        }

        // While a review footer is present, placeAdRow is skipped, and any ad row already attached
        // keeps its ad.
        if (reviewRow == null) {
            placeAdRow();
        }


        // Initialize our adapter
        mJSONAdapter = new JSONAdapter(this, getLayoutInflater());
        mainListView.setAdapter(mJSONAdapter);

        // Populate the list with our data pulled from the API in the background.
        if (mSalesResults.filteredSales.length >= 1) {
            if (searchText == null || searchText.getText().toString().length() <= 0) {
                mJSONAdapter.updateData(mSalesResults.filteredSales);
                mainListView.setOnItemClickListener(this);
                showSales();
            } else {
                // The subset is recomputed from the current text on every build, so the adapter
                // and onItemClick read the same searchedSales array.
                setupSearchSales(searchText.getText().toString());
                mJSONAdapter.updateData(mSalesResults.searchedSales);
                mainListView.setOnItemClickListener(this);
                showSales();
            }
        } else {
            showNoSales();
        }
    }

    private View getReviewRow() {
        //add review row
        reviewRow = getLayoutInflater().inflate(R.layout.review_row, null);
        return reviewRow;
    }

    /**
     * nextInt(3) returns 0, 1 or 2, picking the marketplace, subscriber or list-a-sale ad; each
     * choice sets the text and adUrl together, so a tap opens the address that matches the ad
     * shown.
     */
    private void placeAdRow() {
        if (adRow != null) {
            mainListView.removeFooterView(adRow);
        }
        //add ad row
        mainListView.addFooterView(getAdRow());
        TextView title = (TextView) adRow.findViewById(R.id.title);
        TextView subtitle = (TextView) adRow.findViewById(R.id.subtitle);

        Integer programId = randomGenerator.nextInt(3);  //higher value if you want more than 3 different ads
        switch (programId) {
            case 0:
                //marketplace promo ad
                setAdRowMarketplace(title, subtitle);
                break;
            case 1:
                //subscriber promo ad
                setAdRowSubscriber(title, subtitle);
                break;
            case 2:
                //sale listing promo ad
                setAdRowListSale(title, subtitle);
                break;
        }

        title.invalidate();
        subtitle.invalidate();
        title.requestLayout();
        subtitle.requestLayout();

        return;
    }

    private View getAdRow() {
        //add ad row
        adRow = getLayoutInflater().inflate(R.layout.ad_row, null);
        return adRow;
    }

    private void setAdRowMarketplace(TextView title, TextView subtitle) {
        title.setText("Check out the Online Marketplace!");
        subtitle.setText("Shop estate sales online with the MarketSite Marketplace.");
        adUrl = "https://www.marketsite.example/marketplace?source=app";
    }

    private void setAdRowSubscriber(TextView title, TextView subtitle) {
        title.setText("Get free sale notifications!");
        subtitle.setText("Create a subscriber account and be notified of estate sales.");
        adUrl = "https://www.marketsite.example/sign-up-sale-notifications?source=app";
    }

    private void setAdRowListSale(TextView title, TextView subtitle) {
        title.setText("List a sale with MarketSite!");
        subtitle.setText("Reach millions of potential buyers by listing with the largest estate sale website.");
        adUrl = "https://www.marketsite.example/advertise?source=app";
    }


    /**
     * Answers yes before any results exist; after that, the results' askForReview flag decides.
     */
    private Boolean weWantThemToReview() {
        return (mSalesResults != null) ? mSalesResults.askForReview : true;
    }


    /**
     * Case-insensitive substring match over address, name, city, state, postal code and
     * description, keeping the order of filteredSales. For example, the query "Elm" becomes "elm"
     * and matches address "12 Elm St". The postal code is compared as its string form without
     * lowercasing.
     */
    private void setupSearchSales(String search) {
        List<Sale> searchedSales = new ArrayList<Sale>();
        String lowerQuery = search.toLowerCase();


        for (Sale sale : mSalesResults.filteredSales) {
            Boolean include = false;

            include = sale.address.toLowerCase().contains(lowerQuery) ||
                    sale.name.toLowerCase().contains(lowerQuery) ||
                    sale.cityName.toLowerCase().contains(lowerQuery) ||
                    sale.stateCode.toLowerCase().contains(lowerQuery) ||
                    String.valueOf(sale.postalCodeNumber).contains(lowerQuery) ||
                    sale.description.toLowerCase().contains(lowerQuery);


            if (include) {
                searchedSales.add(sale);
            }
        }

        mSalesResults.searchedSales = searchedSales.toArray(new Sale[searchedSales.size()]);
    }

    /**
     * Applies the icon font to the heart glyph view.
     */
    private void setupFontAwesomeFonts() {
        Typeface fontAwesomeFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/fontawesome-webfont.ttf");
        noFavoriteHeart = (TextView) findViewById(R.id.heart);// get the TextView which will display..
        noFavoriteHeart.setTypeface(fontAwesomeFont);
    }

    /**
     * Hides the list by giving the swipe layout zero height and the no-sales frame full height,
     * then shows one of two panels: the favourites panel in the favourites tab, the scroll view in
     * the others.
     */
    private void showNoSales() {
        ViewGroup.LayoutParams layoutBaseParams = mSwipeRefreshLayout.getLayoutParams();
        LinearLayout.LayoutParams layoutNoSalesParams = (LinearLayout.LayoutParams) noSalesFrame.getLayoutParams();
        FrameLayout.LayoutParams layoutScrollParams = (FrameLayout.LayoutParams) noSalesScrollView.getLayoutParams();
        FrameLayout.LayoutParams layoutNoFavsParams = (FrameLayout.LayoutParams) noFavsLayout.getLayoutParams();


        layoutBaseParams.height = 0;
        mSwipeRefreshLayout.setLayoutParams(layoutBaseParams);

        //Setting height programmatically
        int fullHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutNoSalesParams.height = fullHeight;
        noSalesFrame.setLayoutParams(layoutNoSalesParams);

        if (SettingsService.getInstance().loadFilteredSaleListSetting() == SettingsService.FilteredSaleList.fav) {
            layoutScrollParams.height = 0;
            layoutNoFavsParams.height = fullHeight;
        } else {

            layoutNoFavsParams.height = 0;
            layoutScrollParams.height = fullHeight;

            // Sales exist overall but none match this tab, so the title points to the days tab.
            if (mSalesResults != null && mSalesResults.sales != null && mSalesResults.sales.length > 0) {
                int maxDays = SettingsService.getInstance().settings.maxDays;
                // For example, 1 sale and maxDays 7 give "No sales here, but there is 1 sale
                // listed in the 7-DAYS tab."; 5 sales use "there are 5 sales".
                String checkThisOutText = (mSalesResults.sales.length == 1) ? "No sales here, but there is " + mSalesResults.sales.length + " sale " : "No sales here, but there are " + mSalesResults.sales.length + " sales ";
                checkThisOutText += "listed in the " + maxDays + "-DAYS tab.";

                noSalesTitle.setText(checkThisOutText);
            }

        }

        noSalesScrollView.setLayoutParams(layoutScrollParams);
        noFavsLayout.setLayoutParams(layoutNoFavsParams);
    }

    /**
     * Gives the list its height back and collapses the no-sales frame with its panels.
     */
    private void showSales() {
        ViewGroup.LayoutParams layoutBaseParams = mSwipeRefreshLayout.getLayoutParams();
        layoutBaseParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mSwipeRefreshLayout.setLayoutParams(layoutBaseParams);

        mSwipeRefreshLayout.setLayoutParams(layoutBaseParams);

        // Only the no-sales frame and the favourites panel are collapsed; the scroll view keeps
        // the height showNoSales last gave it, inside the collapsed frame.
        LinearLayout.LayoutParams layoutNoSalesParams = (LinearLayout.LayoutParams) noSalesFrame.getLayoutParams();
        layoutNoSalesParams.height = 0;
        noSalesFrame.setLayoutParams(layoutNoSalesParams);

        FrameLayout.LayoutParams layoutNoFavsParams = (FrameLayout.LayoutParams) noFavsLayout.getLayoutParams();
        layoutNoFavsParams.height = 0;
        noFavsLayout.setLayoutParams(layoutNoFavsParams);
    }

    private void startRefreshSpinner() {
        mProgressCircle.setVisibility(View.VISIBLE);
    }

    private void stopRefreshSpinner() {
        mProgressCircle.setVisibility(View.GONE);
        mProgressCircle.invalidate();
    }

    /**
     * Both buttons must already be looked up; onCreate does that only after the first getSales
     * call.
     */
    private void setRefreshButtonsEnabledState(boolean state) {
        refreshButton.setEnabled(state);
        refreshButtonOnFav.setEnabled(state);
    }

    /**
     * Stores the stopAskingForReview flag with a synchronous commit, then takes the review footer
     * out of the list and rebuilds it.
     */
    private void noReview() {
        Context c = GlobalApplication.getInstance().getApplicationContext();
        SharedPreferences sharedPref = c.getSharedPreferences(c.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("stopAskingForReview", true);

        editor.commit();
        mainListView.removeFooterView(reviewRow);
        reviewRow.setVisibility(View.GONE);//so onClick can't be pressed
        mJSONAdapter.notifyDataSetChanged();
        buildList();
    }
}
