/*
 * Fetches sale listings from a web API, either around a device or map location or around a saved
 * postal code, and keeps the last results in one shared singleton along with a filtered, sorted
 * list derived from them. GetSalesResults picks the route. The postal-code route geocodes and
 * saves a location when none is stored, and both routes end in getSalesByLocation. That method
 * downloads sales, merges local favorite, hidden and viewed state, counts app usage for review
 * prompts, filters, and records location details. Results are reused until setNeedsRefresh is
 * called or the last fetch failed, and per-sale details are fetched lazily onto the cached Sale
 * objects. Every request is a blocking HTTP GET whose caught I/O failures are logged and turned
 * into empty, default or error results instead of being thrown.
 */
package net.talbeto.talbeto.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talbeto.talbeto.BuildConfig;
import net.talbeto.talbeto.CityViewLogger;
import net.talbeto.talbeto.FavoriteStatus;
import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.SaleDateThenDistanceComparator;
import net.talbeto.talbeto.SalesResults;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.entities.SaleDate;
import net.talbeto.talbeto.generated.GeneratedQueries;
import net.talbeto.talbeto.generated.queries.PostalCodeAndroidQuery;
import net.talbeto.talbeto.generated.queries.PostalCodeNumberAndroidQuery;
import net.talbeto.talbeto.generated.queries.SaleDescriptionAndroidQuery;
import net.talbeto.talbeto.generated.queries.SaleDirectionsAndroidQuery;
import net.talbeto.talbeto.generated.queries.SaleOwnerDetailsAndroidQuery;
import net.talbeto.talbeto.generated.queries.SalePicturesAndroidQuery;
import net.talbeto.talbeto.generated.queries.SaleTermsAndroidQuery;
import net.talbeto.talbeto.generated.queries.SalesAndroidQuery;
import net.talbeto.talbeto.generated.viewModels.PostalCodeAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.PostalCodeNumberAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SaleDescriptionAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SalePicturesAndroidSalePicture;
import net.talbeto.talbeto.generated.viewModels.SalePicturesAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SaleTermsAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SalesAndroidSale;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Holds mutable per-process state (location, distance, cached results) shared by every caller
 * through getInstance, so a change made from one screen is seen by the next fetch made from any
 * other.
 */
public class SaleService {

    /**
     * Icon-colour priority returned by getStatusForIconColorSelectionForSale; none is the default
     * when no matching rule applies.
     */
    public enum StatusForIconColorSelectionForSale {fav, today, tomorrow, none}

    /**
     * Created lazily by getInstance on first use and reused for the life of the process.
     */
    private static SaleService instance = null;
    /**
     * Centre of the location search. Null means no location yet, which makes needsLocation true
     * and makes getSalesByLocation fall into its error state.
     */
    private Location mLocation;
    /**
     * Cached outcome of the last fetch. It starts as an empty object so the hasError checks in the
     * fetch methods can read it before any request, and setSalesResultToErrorState replaces it
     * with a fresh instance.
     */
    private SalesResults mSalesResults = new SalesResults();
    /**
     * The converted array from the last successful sales download; mSalesResults.sales points at
     * the same array.
     */
    private Sale[] mSales = null;
    /**
     * One-shot flag that forces the location route in GetSalesResults; it is cleared whenever that
     * route is taken.
     */
    private boolean useMapLocation = false;
    /**
     * Search radius passed to the sales query. It is read from settings once, when the singleton
     * is built, so later settings changes reach it only through setDistance.
     */
    private float mDistance = SettingsService.getInstance().settings.distance;
    /**
     * Starts true so the first fetch always hits the network. It is set false only after a
     * successful sales download and set true again by setNeedsRefresh.
     */
    private boolean needsRefresh = true;

    /**
     * Lazy singleton accessor: the first call builds the instance, which also reads the distance
     * setting at that moment.
     */
    public static SaleService getInstance() {
        if (SaleService.instance == null) {
            SaleService.instance = new SaleService();
        }

        return SaleService.instance;
    }

    public boolean needsLocation() {
        return mLocation == null;
    }

    public void setUseMapLocation() {
        useMapLocation = true;
    }

    /**
     * Sets the search centre without marking the cache stale; call setNeedsRefresh as well if a
     * new fetch is wanted.
     */
    public void setLocation(Location location) {
        mLocation = location;
    }

    /**
     * Takes effect on the next network fetch only; cached results are not recomputed by this.
     */
    public void setDistance(float distance) {
        mDistance = distance;
    }

    public float getDistance() {
        return mDistance;
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * Chooses the search route and returns the shared results object. Example: with
     * searchByLocation off and no map flag, the postal-code route runs; otherwise the location
     * route runs and the flag is reset first.
     */
    public SalesResults GetSalesResults() {
        boolean locationIsSet = SettingsService.getInstance().settings.searchByLocation || useMapLocation;

        if (!locationIsSet) {
            return getSalesByPostalCode();
        }
        else {
            // Clearing the flag before the fetch means a call to setUseMapLocation affects only
            // this one request, even if that request fails.
            useMapLocation = false;
            return getSalesByLocation();
        }
    }

    /**
     * Downloads sales around mLocation and rebuilds mSalesResults, or returns the cached object
     * unchanged when no refresh is needed and the last fetch succeeded. After parsing, the steps
     * run in a fixed order: sales are stored, app usage is counted, local favorite, hidden and
     * viewed state is merged, and only then are sales filtered, because filterSales reads hidden
     * and favoriteStatus. With no location, or on any caught failure, the cache is replaced by an
     * error result and needsRefresh is left as it was.
     */
    private SalesResults getSalesByLocation() {
        if (needsRefresh || mSalesResults.hasError) {
            if (mLocation != null) {
                try {
                    // Index 0 holds the current moment and index 1 the end of the last day in the
                    // settings window, both as formatted strings.
                    String[] minAndMaxDates = getMinAndMaxDatesFromSettings();
                    // The sale-type setting is passed as one combined bit value, so several types
                    // can be requested in a single query.
                    SalesAndroidQuery salesAndroidQuery = new SalesAndroidQuery(mLocation.getLatitude(), mLocation.getLongitude(), mDistance, minAndMaxDates[0], minAndMaxDates[1], SettingsService.getInstance().getSavedSaleTypeBitWiseValue());
                    GeneratedQueries.Sales request = new GeneratedQueries.Sales(salesAndroidQuery);
                    URL url = new URL(request.url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // setRequestMethod is declared to throw ProtocolException, which is why that
                    // exception has its own catch below.
                    connection.setRequestMethod("GET");
                    // Timeouts are in milliseconds: 30 seconds per read once connected and 45
                    // seconds to establish the connection. Exceeding either throws an IOException
                    // subtype caught below.
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(45000);
                    // The agent string joins the app name and build version name to the platform's
                    // http.agent property with a plus sign.
                    connection.setRequestProperty("User-agent", "TalbeTo/" + BuildConfig.VERSION_NAME + "+" + System.getProperty("http.agent"));

                    // getInputStream performs the request and blocks until the response arrives;
                    // the reader decodes with the platform default charset.
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder sb = new StringBuilder();

                    // readLine drops line terminators, so a newline is appended after each line to
                    // keep the body's line structure before parsing.
                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine + "\n");
                    }
                    in.close();
                    String json = sb.toString();
                    ObjectMapper om = new ObjectMapper();

                    // Jackson parses the body into the request's declared type, and the sales
                    // array is then converted entry by entry. Jackson parse errors are
                    // IOExceptions and land in the io exception branch.
                    mSales = ConvertSalesAndroidViewModelSales(om.readValue(json, request.type).sales);
                    // Within this class mSalesResults is always assigned an object, so this branch
                    // only acts as a fallback before the fields below are written.
                    if (mSalesResults == null) {
                        mSalesResults = new SalesResults();
                    }

                    mSalesResults.sales = mSales;

                    // Must follow the assignment above because it reads mSalesResults; it sets
                    // askForReview on that same results object.
                    checkAppUsage();

                    // Must run before filterSales, because it writes the favorite, hidden and
                    // viewed flags that the filter modes read.
                    DatabaseService.getInstance().setFavoriteHiddenAndViewedStatusForSales(mSalesResults.sales);

                    filterSales();

                    mSalesResults.latitude = mLocation.getLatitude();
                    mSalesResults.longitude = mLocation.getLongitude();
                    // Only a full success clears the refresh flag, so after a failed request the
                    // next call is free to retry.
                    needsRefresh = false;
                    mSalesResults.hasError = false;
                    mSalesResults.appMessage = "";
                    // Makes a second request for the postal-code details of this location. Its
                    // failures are logged inside that method and never change the returned
                    // results.
                    setAnalyticDetailsForLocation();

                    return mSalesResults;
                } catch (MalformedURLException ex) {
                    GlobalApplication.getInstance().logError("malformed url exception", "getSalesByLocation");
                    ex.printStackTrace();
                } catch (ProtocolException ex) {
                    GlobalApplication.getInstance().logError("protocol exception", "getSalesByLocation");
                    ex.printStackTrace();
                } catch (UnsupportedEncodingException ex) {
                    GlobalApplication.getInstance().logError("unsupported encoding exception", "getSalesByLocation");
                    ex.printStackTrace();
                } catch (IOException ex) {
                    GlobalApplication.getInstance().logError("io exception", "getSalesByLocation");
                    ex.printStackTrace();
                }

                //else we had an error
            }

            // Reached with no location or after a caught failure. The previous sales are
            // discarded, because the error state builds a new results object.
            setSalesResultToErrorState("Web API call error");
        }

        // Cache hit: the results are returned unchanged when needsRefresh is false and the last
        // fetch had no error.
        return mSalesResults;
    }

    /**
     * Wraps each API sale in a Sale, keeping array order and length; an empty input gives an empty
     * array.
     */
    private static Sale[] ConvertSalesAndroidViewModelSales(SalesAndroidSale[] salesAndroidSales) {
        Sale[] sales = new Sale[salesAndroidSales.length];

        for (int i = 0; i < salesAndroidSales.length; i++) {
            sales[i] = new Sale(salesAndroidSales[i]);
        }

        return sales;
    }

    /**
     * Looks up the postal-code details for mLocation, saves them in settings and starts a
     * CityViewLogger. It requires a non-null mLocation, which its caller has already checked.
     */
    private void setAnalyticDetailsForLocation() {

        try {
            PostalCodeNumberAndroidQuery postalCodeNumberAndroidQuery = new PostalCodeNumberAndroidQuery(mLocation.getLatitude(), mLocation.getLongitude());
            GeneratedQueries.PostalCodeNumber request = new GeneratedQueries.PostalCodeNumber(postalCodeNumberAndroidQuery);
            URL url = new URL(request.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(45000);
            connection.setRequestProperty("User-agent", "TalbeTo/" + BuildConfig.VERSION_NAME + "+" + System.getProperty("http.agent"));

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuilder sb = new StringBuilder();

            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine + "\n");
            }
            in.close();
            String json = sb.toString();
            ObjectMapper om = new ObjectMapper();

            // A null result, such as a JSON null body, skips both saving and logging, and no error
            // is reported.
            PostalCodeNumberAndroidViewModel postalCodeNumberAndroidViewModel = om.readValue(json, request.type);

            if (postalCodeNumberAndroidViewModel != null) {
                SettingsService.getInstance().saveLocationDetail(postalCodeNumberAndroidViewModel);
                CityViewLogger cityViewLogger = new CityViewLogger();
                cityViewLogger.execute();
                return;
            }


        } catch (MalformedURLException ex) {
            GlobalApplication.getInstance().logError("malformed url exception", "setAnalyticDetailsForLocation");
            ex.printStackTrace();
        } catch (ProtocolException ex) {
            GlobalApplication.getInstance().logError("protocol exception", "setAnalyticDetailsForLocation");
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            GlobalApplication.getInstance().logError("unsupported encoding exception", "setAnalyticDetailsForLocation");
            ex.printStackTrace();
        } catch (IOException ex) {
            GlobalApplication.getInstance().logError("io exception", "setAnalyticDetailsForLocation");
            ex.printStackTrace();
        }
    }

    /**
     * Counts sales loads in shared preferences and decides whether the results should ask for a
     * review. Trace: a stored count of 14 is outside the asking range, so 15 is written. The next
     * load reads 15, sets askForReview and writes 16. Asking continues through a read of 44 and
     * stops once 45 is read, or earlier if stopAskingForReview is set.
     */
    private void checkAppUsage() {
        if (mSalesResults == null) {
            return;
        }
        SharedPreferences sharedPrefs = GlobalApplication.getInstance().getApplicationContext().getSharedPreferences(
                GlobalApplication.getInstance().getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Three stored values drive the decision: the load count, the major version seen last, and
        // a stop flag. On first run they default to zero, zero and false.
        int appUsages = sharedPrefs.getInt("saleLoadCount", 0);
        int savedVersion = sharedPrefs.getInt("savedAppVersionNumber", 0);
        boolean stopAsking = sharedPrefs.getBoolean("stopAskingForReview", false);
        // editVersion stays 0 if the major part is not a number, which then skips both the count
        // reset and saving the version.
        boolean askForReview = false;
        int editVersion = 0;

        try {
            // Only the version name's major part is kept: "3.53" splits to ["3", "53"], giving 3. When this major
            // number is above the stored one, the count restarts.
            String[] items = BuildConfig.VERSION_NAME.split("\\.");
            editVersion = Integer.parseInt(items[0]);
        } catch (NumberFormatException nfe) {

        }

        SharedPreferences.Editor editor = sharedPrefs.edit();

        // While the count is in the asking range, the version check is skipped entirely, so a
        // version change during that range is only noticed once the count leaves it.
        if (appUsages >= 15 && appUsages < 45 && !stopAsking) {
            askForReview = true;
        } else {
            // A savedVersion of 0 means no version has been stored yet, so the very first run
            // stores the version without resetting the count.
            if (savedVersion != 0 && editVersion > savedVersion) {
                editor.putInt("saleLoadCount", 0);
                editor.putBoolean("stopAskingForReview", false);
                appUsages = -1; //we start at 0 and increment to 1
            }
            if (editVersion != 0) {
                editor.putInt("savedAppVersionNumber", editVersion);
            }
        }

        // This put runs after the reset above and uses the same key, so its value is the one
        // written. After a reset appUsages is -1, so 0 is stored.
        editor.putInt("saleLoadCount", ++appUsages);
        // commit writes synchronously and returns whether it succeeded; that result is not used
        // here.
        editor.commit();
        // The flag is set on the results object the caller is building, so it travels with the
        // returned sales.
        mSalesResults.askForReview = askForReview;
    }

    /**
     * Builds the date window for the sales query, from now to the end of the last day covered by
     * the maxDays setting. Example: at 10:15 with maxDays 3, the minimum is now (10:15) and the
     * maximum is 3 days later at 23:59:59.
     */
    private String[] getMinAndMaxDatesFromSettings() {
        String[] dates = new String[2];
        Date minDate = new Date(); //today
        // The trailing Z is a literal character, while formatting uses the device's default time
        // zone, so both strings carry local clock times.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        Calendar c = Calendar.getInstance();
        c.setTime(minDate);
        // Adding days through Calendar rolls correctly across month and year ends; a maxDays of 0
        // keeps the maximum on today.
        c.add(Calendar.DATE, SettingsService.getInstance().settings.maxDays);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        Date maxDate = c.getTime();

        // Milliseconds on the maximum are left unchanged, but the pattern has no millisecond
        // field, so they are dropped from the string.
        dates[0] = dateFormat.format(minDate);
        dates[1] = dateFormat.format(maxDate);

        return dates;
    }

    /**
     * Postal-code route; once a location is known it always delegates to getSalesByLocation. With
     * a saved location it reuses it. Otherwise it geocodes the postal code from settings and
     * stores the found point in memory and in settings, so later calls take the saved-location
     * branch, and then fetches. Like the location route, it returns the cached results untouched
     * when no refresh is needed and the last fetch succeeded.
     */
    private SalesResults getSalesByPostalCode() {
        if (needsRefresh || mSalesResults.hasError) {
            //check to see if location was already saved
            if (SettingsService.getInstance().hasLocationSaved()) {
                //analytics logging is handled in the getSalesByLocation call

                //load location from prefs here
                setLocation(SettingsService.getInstance().getLocation());
                // The saved location overwrites any in-memory one, such as a device fix, before
                // the fetch.
                return getSalesByLocation();

            } else {

                String postalCode = SettingsService.getInstance().settings.postalCode;
                //Create a postalCodeAndroidQuery object
                PostalCodeAndroidQuery postalCodeAndroidQuery = new PostalCodeAndroidQuery(postalCode);
                // Both the request URL and the expected response type come from the generated
                // query wrapper.
                GeneratedQueries.PostalCode request = new GeneratedQueries.PostalCode(postalCodeAndroidQuery);
                try {
                    URL url = new URL(request.url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(45000);
                    connection.setRequestProperty("User-agent", "TalbeTo/" + BuildConfig.VERSION_NAME + "+" + System.getProperty("http.agent"));

                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder sb = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine + "\n");
                    }
                    in.close();
                    String json = sb.toString();
                    ObjectMapper om = new ObjectMapper();
                    PostalCodeAndroidViewModel postalCodeAndroidViewModel = om.readValue(json, request.type);

                    // When the response is null the location is left unchanged. getSalesByLocation
                    // then uses the previous mLocation or, if there is none, ends in the error
                    // state.
                    if (postalCodeAndroidViewModel != null) {
                        Location location = new Location("foundLocation");
                        location.setLatitude(postalCodeAndroidViewModel.latitude);
                        location.setLongitude(postalCodeAndroidViewModel.longitude);
                        setLocation(location);
                        // Persisting the location here is what lets the next refresh skip this
                        // geocoding request.
                        SettingsService.getInstance().saveLocation(location);
                    }

                    return getSalesByLocation();
                } catch (MalformedURLException ex) {
                    GlobalApplication.getInstance().logError("malformed url exception", "getSalesByPostalCode");

                    ex.printStackTrace();
                } catch (ProtocolException ex) {
                    GlobalApplication.getInstance().logError("protocol exception", "getSalesByPostalCode");
                    ex.printStackTrace();
                } catch (UnsupportedEncodingException ex) {
                    GlobalApplication.getInstance().logError("unsupported encoding exception", "getSalesByPostalCode");
                    ex.printStackTrace();
                } catch (IOException ex) {
                    GlobalApplication.getInstance().logError("io exception", "getSalesByPostalCode");
                    ex.printStackTrace();
                }

                // Only reached after a caught failure of the geocoding request; failures inside
                // getSalesByLocation set their own error state there.
                setSalesResultToErrorState("Web API call error");

                return mSalesResults;
            }
        }

        return mSalesResults;

    }

    /**
     * Replaces the results instead of editing them, so stale sales, filtered lists and flags are
     * all dropped. The new object has hasError true, which forces the next fetch to retry.
     */
    private void setSalesResultToErrorState(String appMessage) {
        mSalesResults = new SalesResults();
        mSalesResults.hasError = true;
        mSalesResults.appMessage = appMessage;
    }

    /**
     * Returns the pictures for a sale in the cached results, downloading them on first request and
     * storing them on the Sale so later calls reuse them. It returns null when the id is not among
     * the cached sales, an empty array when there are no cached sales or the download fails, and
     * otherwise the sorted pictures.
     */
    public SalePicturesAndroidSalePicture[] getSalePicturesForSaleId(int saleId) {
        // Default result for no cache or a failed download. A failure leaves sale.salePictures
        // null, so the next call retries.
        SalePicturesAndroidSalePicture[] pictures = new SalePicturesAndroidSalePicture[0];
        if (mSalesResults != null && mSalesResults.sales != null) {
            Sale sale = null;
            for (Sale aSale : mSalesResults.sales) {
                if (aSale.id == saleId) {
                    sale = aSale;
                    break;
                }
            }

            if (sale == null) {
                return null;
            }

            // Pictures already loaded, even an empty array, are reused without a request.
            if (sale.salePictures == null) {
                try {
                    SalePicturesAndroidQuery salePicturesAndroidQuery = new SalePicturesAndroidQuery(saleId);
                    GeneratedQueries.SalePictures request = new GeneratedQueries.SalePictures(salePicturesAndroidQuery);
                    URL url = new URL(request.url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(45000);
                    connection.setRequestProperty("User-agent", "TalbeTo/" + BuildConfig.VERSION_NAME + "+" + System.getProperty("http.agent"));

                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder sb = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine + "\n");
                    }
                    in.close();
                    String json = sb.toString();
                    ObjectMapper om = new ObjectMapper();
                    SalePicturesAndroidViewModel salePicturesViewModel = om.readValue(json, request.type);

                    // unsold pictures first
                    Arrays.sort(salePicturesViewModel.salePictures, new Comparator<SalePicturesAndroidSalePicture>() {
                        @Override
                        public int compare(SalePicturesAndroidSalePicture lhs, SalePicturesAndroidSalePicture rhs) {
                            // Boolean.compare orders false before true, so unsold pictures come
                            // first. Arrays.sort on objects is stable, so pictures keep their
                            // server order within each group.
                            return Boolean.compare(lhs.sold, rhs.sold);
                        }
                    });

                    // The sorted array is cached on the sale itself, which is the object held in
                    // mSalesResults.sales.
                    sale.salePictures = salePicturesViewModel.salePictures;

                    pictures = sale.salePictures;

                } catch (MalformedURLException ex) {
                    GlobalApplication.getInstance().logError("malformed url exception", "getSalePicturesForSaleId");
                    ex.printStackTrace();
                } catch (ProtocolException ex) {
                    GlobalApplication.getInstance().logError("protocol exception", "getSalePicturesForSaleId");
                    ex.printStackTrace();
                } catch (UnsupportedEncodingException ex) {
                    GlobalApplication.getInstance().logError("unsupported encoding exception", "getSalePicturesForSaleId");
                    ex.printStackTrace();
                } catch (IOException ex) {
                    GlobalApplication.getInstance().logError("io exception", "getSalePicturesForSaleId");
                    ex.printStackTrace();
                }
            } else {
                pictures = sale.salePictures;
            }
        }

        return pictures;
    }

    /**
     * Forces the next GetSalesResults call to go to the network instead of returning the cache.
     */
    public void setNeedsRefresh() {
        needsRefresh = true;
    }

    /**
     * After this call needsLocation returns true, and the location route cannot fetch until a
     * location is set again.
     */
    public void clearLocation() {
        mLocation = null;
    }

    /**
     * Rebuilds mSalesResults.filteredSales from all cached sales, using the list mode stored in
     * settings. In each mode next start dates are recomputed and sales are split into unhidden and
     * hidden lists. Both lists are sorted with SaleDateThenDistanceComparator, and the hidden list
     * is appended after the unhidden one. Per-postal-code counts of sales without addresses are
     * then refreshed. Nothing happens when there are no cached sales.
     */
    public void filterSales() {
        List<Sale> unhiddenSales = new ArrayList<>();
        List<Sale> hiddenSales = new ArrayList<>();

        Date currentDate = new Date();

        if (mSalesResults != null && mSalesResults.sales != null) {
            // days keeps every sale, fav drops unfavorited ones, and today and tomorrow keep only
            // sales with the matching going-on flag.
            switch (SettingsService.getInstance().loadFilteredSaleListSetting()) {
                case days:
                    setNextStartDate(mSalesResults.sales, currentDate);
                    for (Sale sale : mSalesResults.sales) {
                        // Each mode's loop resets the separator flag on every sale, so a mark from
                        // an earlier filtering never survives.
                        sale.needSeparator = false;
                        if (sale.hidden) {
                            hiddenSales.add(sale);
                        } else {
                            unhiddenSales.add(sale);
                        }
                    }
                    Collections.sort(unhiddenSales, new SaleDateThenDistanceComparator());
                    Collections.sort(hiddenSales, new SaleDateThenDistanceComparator());
                    break;
                case fav:
                    setNextStartDate(mSalesResults.sales, currentDate);
                    for (Sale sale : mSalesResults.sales) {
                        sale.needSeparator = false;
                        // Unfavorited sales are skipped only after their separator flag is reset,
                        // so they are still cleared but never listed.
                        if (sale.favoriteStatus == FavoriteStatus.Unfavorited) {
                            continue;
                        }
                        if (sale.hidden) {
                            hiddenSales.add(sale);
                        } else {
                            unhiddenSales.add(sale);
                        }
                    }
                    Collections.sort(unhiddenSales, new SaleDateThenDistanceComparator());
                    Collections.sort(hiddenSales, new SaleDateThenDistanceComparator());
                    break;
                case today:
                    setNextStartDate(mSalesResults.sales, currentDate);
                    for (Sale sale : mSalesResults.sales) {
                        sale.needSeparator = false;
                        if (sale.saleGoingOnToday) {
                            if (sale.hidden) {
                                hiddenSales.add(sale);
                            } else {
                                unhiddenSales.add(sale);
                            }
                        }
                    }
                    Collections.sort(unhiddenSales, new SaleDateThenDistanceComparator());
                    Collections.sort(hiddenSales, new SaleDateThenDistanceComparator());
                    break;
                case tomorrow:
                    // Tomorrow mode measures next start dates from midnight at the start of
                    // tomorrow instead of from now. Example: at 20:00 on the 5th the reference
                    // becomes 00:00 on the 6th, so a sale date ending at 22:00 on the 5th no
                    // longer counts and a later date is used.
                    Date tomorrow = DateUtils.addDays(currentDate, 1);
                    setNextStartDate(mSalesResults.sales, getDateWithoutTime(tomorrow));
                    for (Sale sale : mSalesResults.sales) {
                        sale.needSeparator = false;
                        if (sale.saleGoingOnTomorrow) {
                            if (sale.hidden) {
                                hiddenSales.add(sale);
                            } else {
                                unhiddenSales.add(sale);
                            }
                        }
                    }
                    Collections.sort(unhiddenSales, new SaleDateThenDistanceComparator());
                    Collections.sort(hiddenSales, new SaleDateThenDistanceComparator());
                    break;
            }

            // The separator marks the first hidden sale, where the hidden block starts; with no
            // hidden sales nothing is marked.
            if (!hiddenSales.isEmpty()) {
                hiddenSales.get(0).needSeparator = true;
            }
            // Hidden sales are kept in the list, but always ordered after every unhidden one.
            unhiddenSales.addAll(hiddenSales);

            mSalesResults.filteredSales = unhiddenSales.toArray(new Sale[unhiddenSales.size()]);
            // Counts are taken from the filtered list, so this call must come after filteredSales
            // is assigned.
            markSalesWithoutAddressesInSamePostalCode();
        }
    }

    /**
     * Sets nextStartDate on each sale relative to currentDate. Types 64 and 16384 read only the
     * first two date entries, so those sales need at least two. Other types use the start day of
     * the first date entry, in array order, whose end is after currentDate. A sale left without a
     * date gets currentDate plus 14 days, with its time kept.
     */
    private void setNextStartDate(Sale[] sales, Date currentDate) {
        for (Sale sale : sales) {
            if (sale.type == 64 || sale.type == 16384) {
                //online-only auction or online estate sale
                Date startDate = sale.dates[0].startDate;
                // The start comes from the first entry and the end from the second, so the window
                // spans both entries.
                Date endDate = sale.dates[1].endDate;

                // True when currentDate is at or before the start, meaning the start has not
                // passed yet.
                boolean started = currentDate.before(startDate) || currentDate.equals(startDate);
                boolean endingToday = DateUtils.isSameDay(currentDate, endDate);
                // Joda counts whole days between the two instants. Example: start Monday 09:00 and
                // end Saturday 17:00 give 5, so the end day is chosen; an end of Thursday 17:00
                // gives 3.
                boolean areDaysDifferent = Days.daysBetween(new DateTime(startDate), new DateTime(endDate)).getDays() >= 5; // 5 days

                // Priority: a start still ahead wins; otherwise an end falling today or a span of
                // 5 or more days picks the end day; otherwise today is used. Example: now
                // Wednesday, start Monday, end Thursday and 3 days apart, so the result is
                // Wednesday at midnight.
                if (started) {
                    sale.nextStartDate = getDateWithoutTime(startDate);
                } else if (endingToday || areDaysDifferent) {
                    sale.nextStartDate = getDateWithoutTime(endDate);
                } else {
                    sale.nextStartDate = getDateWithoutTime(currentDate);
                }
            } else {
                sale.nextStartDate = null;
                // Starts at null so a sale whose dates have all ended falls through to the 14-day
                // fallback below.
                for (SaleDate saleDate : sale.dates) {
                    if (saleDate.endDate.after(currentDate)) {
                        sale.nextStartDate = getDateWithoutTime(saleDate.startDate);
                        break;
                    }
                }
            }
            // Only sales of other types can reach this; the online branch always assigns a date.
            if (sale.nextStartDate == null) {
                sale.nextStartDate = DateUtils.addDays(currentDate, 14);
            }
        }
    }

    /**
     * Returns the same calendar day at 00:00:00.000 in the device's default time zone; for
     * example, 14:37 on the 5th becomes 00:00 on the 5th.
     */
    private Date getDateWithoutTime(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * Counts, per postal code, how many filtered sales have no address, then writes each count
     * onto the matching sales. Example: three such sales in one code give each of them a
     * noAddressCount of 3. Codes with no address-less sale in the filtered list are not touched,
     * so those sales keep any earlier count.
     */
    private void markSalesWithoutAddressesInSamePostalCode() {
        Map<String, Integer> salesWithoutAddressCountByPostalCodeNumber = new HashMap<>();
        if (mSalesResults != null && mSalesResults.filteredSales != null) {
            for (Sale sale : mSalesResults.filteredSales) {
                String postalCode = sale.postalCodeNumber;
                if (sale.noAddress) {
                    Integer totalSaleCountForPostalCode = salesWithoutAddressCountByPostalCodeNumber.get(postalCode);
                    if (totalSaleCountForPostalCode != null) {
                        salesWithoutAddressCountByPostalCodeNumber.put(postalCode, totalSaleCountForPostalCode + 1);
                    } else {
                        salesWithoutAddressCountByPostalCodeNumber.put(postalCode, 1);
                    }
                }
            }

            for (Map.Entry<String, Integer> entry : salesWithoutAddressCountByPostalCodeNumber.entrySet()) {
                updateCountForSaleWithoutAddress(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the count onto every cached sale, not just filtered ones, whose postal code equals
     * the key and which has no address. A sale left out by the filter in that code therefore also
     * receives the filtered count.
     */
    private void updateCountForSaleWithoutAddress(String postalCode, Integer count) {
        if (mSalesResults != null && mSalesResults.sales != null) {
            for (Sale sale : mSalesResults.sales) {
                if (sale.postalCodeNumber.equals(postalCode) && sale.noAddress) {
                    sale.noAddressCount = count;
                }
            }
        }
    }

    /**
     * Reverse-geocodes mLocation into a postal code string, so mLocation must be set. It returns
     * 99999 for a null response or any caught failure; otherwise it returns the field from the
     * response as given.
     */
    public String GetPostalCodeNumberByLocation() {
        String postalCodeNumber = "";

        try {
            PostalCodeNumberAndroidQuery postalCodeNumberAndroidQuery = new PostalCodeNumberAndroidQuery(mLocation.getLatitude(),mLocation.getLongitude());
            GeneratedQueries.PostalCodeNumber request = new GeneratedQueries.PostalCodeNumber(postalCodeNumberAndroidQuery);
            URL url = new URL(request.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(45000);
            connection.setRequestProperty("User-agent", "TalbeTo/" + BuildConfig.VERSION_NAME + "+" + System.getProperty("http.agent"));

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuilder sb = new StringBuilder();

            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine + "\n");
            }
            in.close();
            String json = sb.toString();
            ObjectMapper om = new ObjectMapper();
            PostalCodeNumberAndroidViewModel postalCodeNumberAndroidViewModel = om.readValue(json, request.type);

            if (postalCodeNumberAndroidViewModel == null) {
                return "99999";
            }
            postalCodeNumber = postalCodeNumberAndroidViewModel.postalCodeNumber;

            return postalCodeNumber;

        } catch (MalformedURLException ex) {
            GlobalApplication.getInstance().logError("malformed url exception", "GetPostalCodeNumberByLocation");
            ex.printStackTrace();
        } catch (ProtocolException ex) {
            GlobalApplication.getInstance().logError("protocol exception", "GetPostalCodeNumberByLocation");
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            GlobalApplication.getInstance().logError("unsupported encoding exception", "GetPostalCodeNumberByLocation");
            ex.printStackTrace();
        } catch (IOException ex) {
            GlobalApplication.getInstance().logError("io exception", "GetPostalCodeNumberByLocation");
            ex.printStackTrace();
        }

        return "99999"; // invalid postal code

    }

    /**
     * Loads a sale's HTML description once and stores it on the sale; ids of 0 or less are never
     * requested. hasHtmlDescriptionLoaded is set only after a successful parse, so a failed
     * request is retried on the next call.
     */
    public void getHtmlSaleDescription(Sale sale) {

        if (sale.id > 0) {
            if (!sale.hasHtmlDescriptionLoaded) {
                try {
                    SaleDescriptionAndroidQuery saleDescriptionAndroidQuery = new SaleDescriptionAndroidQuery(sale.id);
                    GeneratedQueries.SaleDescription request = new GeneratedQueries.SaleDescription(saleDescriptionAndroidQuery);
                    URL url = new URL(request.url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(45000);
                    connection.setRequestProperty("User-agent", "TalbeTo/" + BuildConfig.VERSION_NAME + "+" + System.getProperty("http.agent"));

                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder sb = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine + "\n");
                    }
                    in.close();
                    String rawJsonWithFonts = sb.toString();
                    String pattern = "(?i)</?font\\b[^<]*>"; // a regex to remove any font elements we see in the html
                    Pattern removeFontPattern = Pattern.compile(pattern);
                    Matcher m = removeFontPattern.matcher(rawJsonWithFonts);
                    // The font pattern runs on the raw JSON text before parsing and matches
                    // opening and closing tags in any letter case. Example: <FONT
                    // color=...>Hi</font> leaves just Hi.
                    rawJsonWithFonts = m.replaceAll("");

                    // removes escaped inline style attributes
                    String stylePattern = "\\sstyle=\\\\\"[a-zA-Z0-9:;#'!&\\.\\s\\(\\)\\-\\,]*\\\\\"";
                    // In raw JSON a quote inside a string is written as backslash-quote. The
                    // pattern therefore looks for a space and style=, a backslash and quote, then
                    // a value of letters, digits, whitespace and : ; # ' ! & . ( ) - , characters,
                    // and a closing backslash and quote. Example: a style=\"color: red;\"
                    // attribute is removed together with its leading space, while a value holding
                    // any other character, such as %, is left in place.
                    Pattern removeStylePattern = Pattern.compile(stylePattern);
                    m = removeStylePattern.matcher(rawJsonWithFonts);
                    String json = m.replaceAll("");

                    ObjectMapper om = new ObjectMapper();
                    SaleDescriptionAndroidViewModel sdvm = om.readValue(json, request.type);

                    // An empty description string is stored as fixed placeholder text instead.
                    if (sdvm.description.isEmpty()) {
                        sale.description = "No description has been entered";
                    } else {
                        sale.description = sdvm.description;
                    }

                    sale.hasHtmlDescriptionLoaded = true;

                } catch (MalformedURLException ex) {
                    GlobalApplication.getInstance().logError("malformed url exception", "getHtmlSaleDescription");
                    ex.printStackTrace();
                } catch (ProtocolException ex) {
                    GlobalApplication.getInstance().logError("protocol exception", "getHtmlSaleDescription");
                    ex.printStackTrace();
                } catch (UnsupportedEncodingException ex) {
                    GlobalApplication.getInstance().logError("unsupported encoding exception", "getHtmlSaleDescription");
                    ex.printStackTrace();
                } catch (IOException ex) {
                    GlobalApplication.getInstance().logError("io exception", "getHtmlSaleDescription");
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads a sale's directions once; ids of 0 or less are skipped. Directions are set to the
     * empty string before the request, and a failure leaves them empty, so the next call with the
     * same sale requests them again.
     */
    public void getDirections(Sale sale) {
        if (sale.id > 0) {
            if (sale.directions == null || sale.directions.length() == 0) {
                sale.directions = "";
                try {
                    SaleDirectionsAndroidQuery saleDirectionsAndroidQuery = new SaleDirectionsAndroidQuery(sale.id);
                    GeneratedQueries.SaleDirections request = new GeneratedQueries.SaleDirections(saleDirectionsAndroidQuery);
                    URL url = new URL(request.url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(45000);
                    connection.setRequestProperty("User-agent", "TalbeTo/" + BuildConfig.VERSION_NAME + "+" + System.getProperty("http.agent"));
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder sb = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine + "\n");
                    }
                    in.close();
                    String json = sb.toString();

                    ObjectMapper om = new ObjectMapper();
                    // Jackson's time zone setting affects how date values are parsed; here it is
                    // the device's default zone instead of Jackson's default of UTC.
                    om.setTimeZone(TimeZone.getDefault());

                    // SaleDirectionsService turns the parsed directions model into the stored
                    // text.
                    sale.directions = SaleDirectionsService.GetAdditionalDirections(om.readValue(json, request.type));

                } catch (MalformedURLException ex) {
                    GlobalApplication.getInstance().logError("malformed url exception", "getDirections");
                    ex.printStackTrace();
                } catch (ProtocolException ex) {
                    GlobalApplication.getInstance().logError("protocol exception", "getDirections");
                    ex.printStackTrace();
                } catch (UnsupportedEncodingException ex) {
                    GlobalApplication.getInstance().logError("unsupported encoding exception", "getDirections");
                    ex.printStackTrace();
                } catch (IOException ex) {
                    GlobalApplication.getInstance().logError("io exception", "getDirections");
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Same load-once pattern as getDirections. Terms are cleared to empty before the request, an
     * empty response becomes placeholder text, and a failure leaves them empty so the next call
     * retries.
     */
    public void getTerms(Sale sale) {
        if (sale.id > 0) {
            if (sale.terms == null || sale.terms.length() == 0) {
                sale.terms = "";
                try {
                    SaleTermsAndroidQuery saleTermsAndroidQuery = new SaleTermsAndroidQuery(sale.id);
                    GeneratedQueries.SaleTerms request = new GeneratedQueries.SaleTerms(saleTermsAndroidQuery);
                    URL url = new URL(request.url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(45000);
                    connection.setRequestProperty("User-agent", "TalbeTo/" + BuildConfig.VERSION_NAME + "+" + System.getProperty("http.agent"));

                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder sb = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine + "\n");
                    }
                    in.close();
                    String json = sb.toString();

                    ObjectMapper om = new ObjectMapper();
                    SaleTermsAndroidViewModel sdvm = om.readValue(json, request.type);
                    if (sdvm.terms.isEmpty()) {
                        sale.terms = "No terms have been entered";
                    } else {
                        sale.terms = sdvm.terms;
                    }

                } catch (MalformedURLException ex) {
                    GlobalApplication.getInstance().logError("malformed url exception", "getTerms");
                    ex.printStackTrace();
                } catch (ProtocolException ex) {
                    GlobalApplication.getInstance().logError("protocol exception", "getTerms");
                    ex.printStackTrace();
                } catch (UnsupportedEncodingException ex) {
                    GlobalApplication.getInstance().logError("unsupported encoding exception", "getTerms");
                    ex.printStackTrace();
                } catch (IOException ex) {
                    GlobalApplication.getInstance().logError("io exception", "getTerms");
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches owner details once per sale. Unlike the other detail loaders there is no id check,
     * and a failure leaves saleOwner null so the next call retries.
     */
    public void getOwnerInfo(Sale sale) {
        if (sale.saleOwner == null) {
            try {
                SaleOwnerDetailsAndroidQuery saleOwnerDetailsAndroidQuery = new SaleOwnerDetailsAndroidQuery(sale.id);
                GeneratedQueries.SaleOwnerDetails request = new GeneratedQueries.SaleOwnerDetails(saleOwnerDetailsAndroidQuery);
                URL url = new URL(request.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(45000);
                connection.setRequestProperty("User-agent", "TalbeTo/" + BuildConfig.VERSION_NAME + "+" + System.getProperty("http.agent"));

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuilder sb = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine + "\n");
                }
                in.close();
                String json = sb.toString();
                ObjectMapper om = new ObjectMapper();
                sale.saleOwner = om.readValue(json, request.type);

            } catch (MalformedURLException ex) {
                GlobalApplication.getInstance().logError("malformed url exception", "getOwnerInfo");
                ex.printStackTrace();
            } catch (ProtocolException ex) {
                GlobalApplication.getInstance().logError("protocol exception", "getOwnerInfo");
                ex.printStackTrace();
            } catch (UnsupportedEncodingException ex) {
                GlobalApplication.getInstance().logError("unsupported encoding exception", "getOwnerInfo");
                ex.printStackTrace();
            } catch (IOException ex) {
                GlobalApplication.getInstance().logError("io exception", "getOwnerInfo");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Searches all cached sales, not just filtered ones. The loop does not stop at a match, so
     * with duplicate ids the last one wins. With no match or no cache, a new empty Sale is
     * returned, never null.
     */
    public Sale getSaleBySaleId(int saleId) {
        Sale result = new Sale();

        if (mSalesResults != null && mSalesResults.sales != null) {
            for (Sale sale : mSalesResults.sales) {
                if (sale.id == saleId) {
                    result = sale;
                }
            }
        }

        return result;
    }

    /**
     * Lists the filtered sales in the given postal code that have no address, in filtered order.
     * filterSales must have run first so that filteredSales is set.
     */
    public Sale[] getSalesWithoutAddressInPostalCode(String postalCodeNumber) {
        List<Sale> saleList = new ArrayList<>();

        for (Sale sale : mSalesResults.filteredSales) {
            if (sale.postalCodeNumber.equals(postalCodeNumber)
                    && sale.noAddress) {
                saleList.add(sale);
            }
        }

        return saleList.toArray(new Sale[saleList.size()]);
    }

    /**
     * Looks the id up in the filtered list only, so a sale left out by the current filter gives
     * none. For a matching entry the priority is fav, then today, then tomorrow. fav and today
     * return at once, while tomorrow is remembered and the loop continues.
     */
    public StatusForIconColorSelectionForSale getStatusForIconColorSelectionForSale(int saleId) {
        StatusForIconColorSelectionForSale status = StatusForIconColorSelectionForSale.none;

        if (mSalesResults != null && mSalesResults.filteredSales != null) {
            for (Sale sale : mSalesResults.filteredSales) {
                if (sale.id == saleId && sale.favoriteStatus != FavoriteStatus.Unfavorited) {
                    return StatusForIconColorSelectionForSale.fav;
                }
                if (sale.id == saleId && sale.saleGoingOnToday) {
                    return StatusForIconColorSelectionForSale.today;
                }
                if (sale.id == saleId && sale.saleGoingOnTomorrow) {
                    status = StatusForIconColorSelectionForSale.tomorrow;
                }
            }
        }
        return status;
    }

    /**
     * Maps a single sale-type bit value to its localized label. The switch matches exact powers of
     * two only, so a combined value such as 3 (1 plus 2), or any unknown value, falls to the
     * default estate-sale label, the same as 1.
     */
    public String getSaleTypeIconAsString(int saleType) {

        String saleTypeAsString;

        switch (saleType) {
            case 1:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_estate_sale);
                break;
            case 2:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_auction);
                break;
            case 4:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_moving_sale);
                break;
            case 8:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_business_liquidation);
                break;
            case 16:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_moved_offsite_to_warehouse);
                break;
            case 32:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_by_appointment_only);
                break;
            case 64:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_online_only_auction);
                break;
            case 128:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_auction_house);
                break;
            case 256:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_moved_offsite_to_store);
                break;
            case 512:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_charity_sale);
                break;
            case 1024:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_outside_sale);
                break;
            case 2048:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_single_item_type_collection);
                break;
            case 4096:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_buyout_cleanout);
                break;
            case 8192:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_demolition);
                break;
            case 16384:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_online_estate_sale);
                break;
            default:
                saleTypeAsString = GlobalApplication.getInstance().getString(R.string.sale_type_estate_sale);

        }

        return saleTypeAsString;
    }
}
