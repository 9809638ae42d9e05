/*
 * Shows the detail screen for one sale. onCreate looks the sale up by the id passed in the intent,
 * marks it viewed, and fills an inflated header view with its name, address, type, up to four
 * dates, favorite state and line-number status. That header is then attached to a picture grid
 * whose data arrives later from a background task. Click handlers wired by name from the layouts
 * pass the sale id to other screens or open external intents for maps, video, calendar and a web
 * page. A local "favorite-status-changed" broadcast refreshes the favorite icon, and every pause
 * broadcasts "sale-details-changed" with the list position the screen was opened from.
 */
package net.talbeto.talbeto.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.JSONPictureAdapter;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.SaleLineNumberStatus;
import net.talbeto.talbeto.SaleNotes;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.entities.SaleDate;
import net.talbeto.talbeto.generated.viewModels.PostalCodeNumberAndroidViewModel;
import net.talbeto.talbeto.generated.viewModels.SalePicturesAndroidSalePicture;
import net.talbeto.talbeto.services.DatabaseService;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

public class SaleDetailsActivity extends AppCompatActivity {

    /**
     * Position of this sale in the caller's list, sent back in onPause; it stays -1 when the
     * intent carries no "position" extra.
     */
    private int saleListPosition = -1;
    /**
     * Stays null when the intent has no extras or the lookup fails, and in that case onCreate
     * backs out. Most click handlers read sale.id directly, so they rely on onCreate having loaded
     * it.
     */
    private Sale sale;

    GridViewWithHeaderAndFooter gridViewWithHeader;
    JSONPictureAdapter jsonPictureAdapter;

    TextView saleName;
    TextView saleAddress;
    TextView saleType;
    TextView salePicturesCount;

    ImageView notesIcon;
    TextView companyInfo;

    TextView lineNumberStatusTitle;
    TextView lineNumberStatusSubtitle;
    TextView lineNumberStatusButton;
    View saleDatesLowerDivider;
    LinearLayout lineNumberStatusContainer;

    TextView favoriteIcon;
    TextView addressIcon;
    TextView descriptionIcon;
    TextView companyInfoIcon;
    TextView chevron1;
    TextView chevron2;
    TextView chevron4;

    TextView dayOfWeek1;
    TextView dayOfWeek2;
    TextView dayOfWeek3;
    TextView dayOfWeek4;

    TextView dateNumber1;
    TextView dateNumber2;
    TextView dateNumber3;
    TextView dateNumber4;

    TextView dateTimes1;
    TextView dateTimes2;
    TextView dateTimes3;
    TextView dateTimes4;

    /**
     * Inflated on its own rather than found in the content view, so every header widget is looked
     * up through this view; it only joins the screen when buildGridView adds it as the grid
     * header.
     */
    View headerView;

    /**
     * Null until GetSalePicturesTask finishes, so the first updateData call in buildGridView
     * receives null.
     */
    private SalePicturesAndroidSalePicture[] salePictures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Inflated with a null root because the view is attached later through addHeaderView, not
        // through a parent here.
        headerView = LayoutInflater.from(this).inflate(R.layout.sale_details_header, null);
        saleName = (TextView) headerView.findViewById(R.id.saleName);
        saleAddress = (TextView) headerView.findViewById(R.id.address);
        saleType = (TextView) headerView.findViewById(R.id.saleType);
        notesIcon = (ImageView) headerView.findViewById(R.id.notesIcon);
        companyInfo = (TextView)headerView.findViewById(R.id.companyInfo);

        saleDatesLowerDivider = headerView.findViewById(R.id.saleDatesLowerDivider);
        lineNumberStatusContainer = (LinearLayout)headerView.findViewById(R.id.lineNumberStatusContainer);
        lineNumberStatusTitle = (TextView)headerView.findViewById(R.id.lineNumberStatusTitle);
        lineNumberStatusSubtitle = (TextView)headerView.findViewById(R.id.lineNumberStatusSubtitle);
        lineNumberStatusButton = (TextView)headerView.findViewById(R.id.lineNumberStatusButton);

        // Registered before the sale check, so it stays registered even when the screen backs out
        // at once; onDestroy is the only place that unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(favoriteStatusChangedReceiver, new IntentFilter("favorite-status-changed"));

        if (getIntent().getExtras() != null) {

            // Unboxing requires a "sale_id" extra whenever any extras exist; a missing key yields
            // null and the cast to int throws.
            int saleId = (Integer) getIntent().getExtras().get("sale_id");
            if (getIntent().getExtras().containsKey("position")) {
                this.saleListPosition = (Integer)getIntent().getExtras().get("position");
            }

            this.sale = SaleService.getInstance().getSaleBySaleId(saleId);
        }

        // A null sale and a placeholder marked isEmptyObject are treated the same way: all header
        // setup is skipped and the screen goes back.
        if (sale != null && !sale.isEmptyObject) {
            DatabaseService.getInstance().setViewed(this.sale);
            saleName.setText(this.sale.name);
            companyInfo.setText(this.sale.orgName);
            saleAddress.setText(getAddress(this.sale.address, this.sale.cityName, this.sale.stateCode, this.sale.postalCodeNumber));
            saleType.setText(Html.fromHtml(getSaleTypeAndFeaturedText(this.sale.type, this.sale.isLocallyFeatured, this.sale.isNationallyFeaturedThisWeek, this.sale.isRegionallyFeaturedThisWeek)));

            // setupFontAwesomeFonts must run before anything calls setFavoriteIcon, because it
            // assigns favoriteIcon. buildGridView must run before the task starts, because
            // onPostExecute uses the adapter it creates.
            setupDates(this.sale.dates);
            setupFontAwesomeFonts();
            showHideVideoButton();
            setLineNumberStatusView();
            buildGridView();

            GetSalePicturesTask getSalePicturesTask = new GetSalePicturesTask();
            getSalePicturesTask.execute(this.sale.id);

            // Non-null here because the toolbar was installed as the support action bar at the
            // start of onCreate.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else
        {
            // go back!
            onBackPressed();
        }
    }

    /**
     * Public with a View parameter so a layout onClick attribute can reach it; it shows a help
     * popup anchored to the tapped view.
     */
    public void lineNumberStatusHelpClick(View view) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View miniLayout = inflater.inflate(R.layout.line_number_help_popup,null);

        // The final true makes the popup focusable, so a touch outside it dismisses it as well.
        final PopupWindow popup = new PopupWindow(miniLayout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Drops the popup below the anchor, pulled up by 50 pixels so it overlaps the tapped view
        // slightly.
        popup.showAsDropDown(view, 0, -50);

        // Any tap on the popup's own content also closes it.
        miniLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /**
     * Appends the sale's line-number query parameters to a fixed web base and opens the result in
     * whatever app handles ACTION_VIEW.
     */
    public void lineNumberStatusButtonClick(View view) {
        String webAppBaseURL = "https://www.marketplace.example";
        String urlParameters = sale.getUrlParametersForLineNumber();
        Uri address = Uri.parse(webAppBaseURL + urlParameters);
        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
        startActivity(openLinkIntent);
    }

    /**
     * Makes the toolbar up arrow behave like back, returning to whichever screen launched this
     * one.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only after onCreate, so coming back from a sub-screen logs the
        // view again.
        if (sale != null) {
            logSaleView(sale);
        }
    }

    /**
     * Status None hides the whole block. Any other status shows it and hides the divider under the
     * dates. AvailableSoon drops the subtitle, Closed leaves only the title, AvailableLater
     * relabels the button, and any other status keeps title, subtitle and button as laid out.
     */
    private void setLineNumberStatusView() {
        if (this.sale == null) lineNumberStatusContainer.setVisibility(View.GONE);
        Context context = getApplicationContext();
        final SaleLineNumberStatus status = sale.getSaleLineNumberStatus();
        if (status != SaleLineNumberStatus.None) {
            saleDatesLowerDivider.setVisibility(View.GONE);
            lineNumberStatusContainer.setVisibility(View.VISIBLE);
            lineNumberStatusTitle.setText(sale.getLineNumberStatusTitle(context));
            lineNumberStatusSubtitle.setText(sale.getLineNumberStatusSubtitle(context));

            if (status == SaleLineNumberStatus.AvailableSoon) {
                lineNumberStatusSubtitle.setVisibility(View.GONE);
            }
            else if (status == SaleLineNumberStatus.Closed) {
                lineNumberStatusSubtitle.setVisibility(View.GONE);
                lineNumberStatusButton.setVisibility(View.GONE);
            }
            else if(status == SaleLineNumberStatus.AvailableLater) {
                lineNumberStatusButton.setText(R.string.line_number_registration_remind_button);
            }
        }
        else {
            lineNumberStatusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the video button when a URL exists. Otherwise it removes both the separator and the
     * video container from the action row, so no blank gap or stray divider is left behind.
     */
    private void showHideVideoButton(){
        if (sale == null || !sale.videoUrl.isEmpty()) return;

        LinearLayout actionButtonsLayout = (LinearLayout) headerView.findViewById(R.id.actionButtonsContainer);
        View videoSeparator = headerView.findViewById(R.id.videoSeparator);
        LinearLayout videoLayout = (LinearLayout) headerView.findViewById(R.id.videoContainer);

        actionButtonsLayout.removeView(videoSeparator);
        actionButtonsLayout.removeView(videoLayout);
    }

    /**
     * Builds the screen path from the user's saved location settings, not from the sale's own
     * address. For example, city "Salt Lake City", state "UT", postal "84101" and sale id 7 give
     * "/UT/Salt-Lake-City/84101/7". Nothing is logged if any of the three settings is empty.
     */
    private void logSaleView(Sale sale){
        PostalCodeNumberAndroidViewModel pcnvm = SettingsService.getInstance().getPostalCodeNumberAndroidViewModel();

        if (pcnvm.cityName.isEmpty() || pcnvm.stateCode.isEmpty() || pcnvm.postalCodeNumber.isEmpty()) return;

        String citywithDashes = pcnvm.cityName.replace(" ", "-");
        String screenPath = "/" + pcnvm.stateCode + "/" + citywithDashes + "/" + pcnvm.postalCodeNumber + "/" + sale.id;

        GlobalApplication.getInstance().logScreenView(screenPath, sale.name, "Sale Details");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Sent through the application-wide manager on every pause, so the list screen can refresh
        // the row at saleListPosition even while this screen is only covered.
        Intent intent = new Intent("sale-details-changed");
        intent.putExtra("position", this.saleListPosition);
        LocalBroadcastManager.getInstance(GlobalApplication.getInstance()).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, which happens for every created instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(favoriteStatusChangedReceiver);
        super.onDestroy();
    }

    /**
     * Ignores the intent's contents and simply re-reads sale.favoriteStatus through
     * setFavoriteIcon.
     */
    private BroadcastReceiver favoriteStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setFavoriteIcon();
        }
    };

    /**
     * Returns an HTML fragment that the caller passes to Html.fromHtml. Only the single codes
     * listed are matched, so a combined value such as 3 keeps the default "Estate Sale". At most
     * one featured prefix is added, with national taking precedence over regional and regional
     * over local. For example, type 2, regionally and locally featured, gives the regional prefix
     * followed by " - Auction".
     */
    private String getSaleTypeAndFeaturedText(int saleType, boolean isLocallyFeatured, boolean isNationallyFeatured, boolean isRegionallyFeatured) {
        String saleTypeString = "Estate Sale";

        switch (saleType)
        {
            case 1: // Estate Sale
                saleTypeString = "Estate Sale";
                break;
            case 2: // Auction
                saleTypeString = "Auction";
                break;
            case 4: // Moving Sale
                saleTypeString = "Moving Sale";
                break;
            case 8: // Business Liquidation
                saleTypeString = "Business Liquidation";
                break;
            case 16: // Move Offsite To Warehouse
                saleTypeString = "Moved Offsite To Warehouse";
                break;
            case 32: // By Appointment
                saleTypeString = "By Appointment";
                break;
            case 64: // Online Only Auction
                saleTypeString = "Online Only Auction";
                break;
            case 128: // Auction House
                saleTypeString = "Auction House";
                break;
            case 256: // Move Offsite To Store
                saleTypeString = "Move Offsite To Store";
                break;
            case 512: // Charity Sales
                saleTypeString = "Charity Sales";
                break;
            case 1024: // Outside Sale
                saleTypeString = "Outside Sale";
                break;
            case 2048: // Single Item Type Collection
                saleTypeString = "Single Item Type Collection";
                break;
            case 4096: // Buyouts or Cleanouts
                saleTypeString = "Buyouts or Cleanouts";
                break;
            case 8192: // Demolition Sale
                saleTypeString = "Demolition Sale";
                break;
            case 16384: // Online Estate Sale
                saleTypeString = "Online Estate Sale";
                break;
        }

        if (isNationallyFeatured) {
            saleTypeString = "<font color=\"#3969B1\">Nationally Featured</font> - " + saleTypeString;
        } else if (isRegionallyFeatured) {
            saleTypeString = "<font color=\"#94B54B\">Regionally Featured</font> - " + saleTypeString;
        } else if (isLocallyFeatured) {
            saleTypeString = "<font color=\"#F57F4F\">Locally Featured</font> - " + saleTypeString;
        }

        return saleTypeString;
    }

    /**
     * Fetches the pictures off the UI thread. onPostExecute then runs on the UI thread, where it
     * stores the array, applies the bid/buy flag, refreshes the adapter and updates the count.
     */
    private class GetSalePicturesTask extends AsyncTask<Integer, Void, SalePicturesAndroidSalePicture[]> {

        @Override
        protected SalePicturesAndroidSalePicture[] doInBackground(Integer... integers) {
            // The only argument is the sale id passed in onCreate.
            return SaleService.getInstance().getSalePicturesForSaleId(integers[0]);
        }

        @Override
        protected void onPostExecute(SalePicturesAndroidSalePicture[] salePictures) {
            SaleDetailsActivity.this.salePictures = salePictures;

            if (sale != null) {
                // Reapplied before updateData, so the adapter has the sale type when it redraws
                // with the new pictures.
                SaleDetailsActivity.this.jsonPictureAdapter.setCanBidOrBuy(sale.type);
            }

            SaleDetailsActivity.this.jsonPictureAdapter.updateData(salePictures);

            setPicturesCount();
        }
    }

    /**
     * headerView becomes the grid's header, so the sale details scroll together with the pictures.
     * It is added before setAdapter is called.
     */
    private void buildGridView() {
        jsonPictureAdapter = new JSONPictureAdapter(this, getLayoutInflater());
        gridViewWithHeader = (GridViewWithHeaderAndFooter)findViewById(R.id.grid_view_with_header);
        gridViewWithHeader.addHeaderView(headerView);
        gridViewWithHeader.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int clickPosition, long id) {

                Intent intent = new Intent(SaleDetailsActivity.this, PictureGalleryActivity.class);
                Bundle extras = new Bundle();
                extras.putInt("SALE_ID", SaleDetailsActivity.this.sale.id);
                extras.putInt("PICTURE_INDEX", clickPosition);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        if (jsonPictureAdapter != null)
            gridViewWithHeader.setAdapter(jsonPictureAdapter);

        if (sale != null) {
            jsonPictureAdapter.setCanBidOrBuy(sale.type);
        }

        // On this first call salePictures is normally still null; the real data comes from
        // GetSalePicturesTask.
        jsonPictureAdapter.updateData(salePictures);
    }

    /**
     * Called only once the pictures have arrived. For example, 12 pictures show "12 Pictures"; the
     * label is not made singular, so one picture shows "1 Pictures".
     */
    private void setPicturesCount() {
        salePicturesCount = (TextView) headerView.findViewById(R.id.picturesCount);
        salePicturesCount.setText(salePictures.length + " Pictures");
    }

    /**
     * Loads the icon font from assets and applies it to the icon text views, whose texts are glyph
     * codes in that font. It also assigns favoriteIcon, then sets the initial favorite state.
     */
    private void setupFontAwesomeFonts() {
        Typeface ft = Typeface.createFromAsset(this.getResources().getAssets(), "fonts/fontawesome-webfont.ttf");
        favoriteIcon = (TextView) headerView.findViewById(R.id.favorite);
        addressIcon = (TextView) headerView.findViewById(R.id.addressIcon);
        descriptionIcon = (TextView) headerView.findViewById(R.id.descriptionIcon);
        companyInfoIcon = (TextView)headerView.findViewById(R.id.companyInfoIcon);
        chevron1 = (TextView) headerView.findViewById(R.id.chevron1);
        chevron2 = (TextView) headerView.findViewById(R.id.chevron2);
        chevron4 = (TextView) headerView.findViewById(R.id.chevron4);

        favoriteIcon.setTypeface(ft);
        addressIcon.setTypeface(ft);
        descriptionIcon.setTypeface(ft);
        companyInfoIcon.setTypeface(ft);
        chevron1.setTypeface(ft);
        chevron2.setTypeface(ft);
        chevron4.setTypeface(ft);
        setFavoriteIcon();
    }

    /**
     * Produces two lines: the street, then "city, state postal". An empty street is replaced by a
     * notice, giving for example "Not available at this time\nSpringfield, IL 62701". The
     * stateName parameter receives the sale's state code.
     */
    private String getAddress(String address, String cityName, String stateName, String postalCodeNumber) {
        String addressString = "";

        if (address.length() == 0)
            addressString = "Not available at this time";

        addressString += address + "\n" + cityName + ", " + stateName + " " + postalCodeNumber;

        return addressString;
    }

    /**
     * Fills the four fixed date slots in order and makes each used slot visible. Dates past the
     * fourth reach the default branch and are not shown, and past dates are dimmed to 60% opacity.
     */
    private void setupDates(SaleDate[] dates) {

        LinearLayout date1 = (LinearLayout) headerView.findViewById(R.id.date1);
        LinearLayout date2 = (LinearLayout) headerView.findViewById(R.id.date2);
        LinearLayout date3 = (LinearLayout) headerView.findViewById(R.id.date3);
        LinearLayout date4 = (LinearLayout) headerView.findViewById(R.id.date4);

        dayOfWeek1 = (TextView) headerView.findViewById(R.id.dayOfWeek1);
        dayOfWeek2 = (TextView) headerView.findViewById(R.id.dayOfWeek2);
        dayOfWeek3 = (TextView) headerView.findViewById(R.id.dayOfWeek3);
        dayOfWeek4 = (TextView) headerView.findViewById(R.id.dayOfWeek4);
        dateNumber1 = (TextView) headerView.findViewById(R.id.dateNumber1);
        dateNumber2 = (TextView) headerView.findViewById(R.id.dateNumber2);
        dateNumber3 = (TextView) headerView.findViewById(R.id.dateNumber3);
        dateNumber4 = (TextView) headerView.findViewById(R.id.dateNumber4);
        dateTimes1 = (TextView) headerView.findViewById(R.id.dateTimes1);
        dateTimes2 = (TextView) headerView.findViewById(R.id.dateTimes2);
        dateTimes3 = (TextView) headerView.findViewById(R.id.dateTimes3);
        dateTimes4 = (TextView) headerView.findViewById(R.id.dateTimes4);

        // Counts slots from 1 to match the view ids, while dateClick maps the same slots to
        // zero-based indexes 0 to 3 in sale.dates.
        int dateIndex = 1;

        for (SaleDate date : dates) {
            switch (dateIndex) {
                case 1:
                    date1.setVisibility(View.VISIBLE);
                    dayOfWeek1.setText(getDayOfWeek(date));
                    dateNumber1.setText(getDateNumber(date));
                    dateTimes1.setText(getDateTimes(date));

                    if (date.pastDate)
                        date1.setAlpha((float) .6);

                    break;
                case 2:
                    date2.setVisibility(View.VISIBLE);
                    dayOfWeek2.setText(getDayOfWeek(date));
                    dateNumber2.setText(getDateNumber(date));
                    dateTimes2.setText(getDateTimes(date));

                    if (date.pastDate)
                        date2.setAlpha((float) .6);
                    break;
                case 3:
                    date3.setVisibility(View.VISIBLE);
                    dayOfWeek3.setText(getDayOfWeek(date));
                    dateNumber3.setText(getDateNumber(date));
                    dateTimes3.setText(getDateTimes(date));

                    if (date.pastDate)
                        date3.setAlpha((float) .6);
                    break;
                case 4:
                    date4.setVisibility(View.VISIBLE);
                    dayOfWeek4.setText(getDayOfWeek(date));
                    dateNumber4.setText(getDateNumber(date));
                    dateTimes4.setText(getDateTimes(date));

                    if (date.pastDate)
                        date4.setAlpha((float) .6);
                // Slot 4 has no break of its own but falls into this empty default, so nothing
                // else runs.
                default:
                    break;
            }
            dateIndex++;
        }
    }

    private String getDayOfWeek(SaleDate date) {
        // Short day name in the default locale and time zone, for example "Sat".
        return new SimpleDateFormat("EEE").format(date.startDate);
    }

    private String getDateNumber(SaleDate date) {
        // Two-digit day of the month, so the 5th shows as "05".
        return new SimpleDateFormat("dd").format(date.startDate);
    }

    /**
     * A start of 9:00AM with showEndTime and an end of 3:30PM becomes "9:00AM - 3:30PM", then "9AM
     * - 3:30PM", then "9am - 3:30pm". Only whole-hour minutes are stripped.
     */
    private String getDateTimes(SaleDate date) {
        String times = new SimpleDateFormat("h:mma").format(date.startDate);

        if (date.showEndTime)
            times = times + " - " + new SimpleDateFormat("h:mma").format(date.endDate);

        times = times.replace(":00", "");

        return times.toLowerCase();
    }

    /**
     * This handler and the next few are wired from the layout and pass only the sale id to the
     * next screen.
     */
    public void descriptionClick(View view) {
        Intent info = new Intent(this, SaleInfoActivity.class);
        info.putExtra("sale_id", sale.id);
        startActivity(info);
    }

    public void ownerInfoClick(View view) {
        Intent owner = new Intent(this, OwnerInfoActivity.class);
        owner.putExtra("sale_id", sale.id);
        startActivity(owner);
    }

    /**
     * When noAddress is set, the street is left out, so the map query holds only city, state and
     * postal code. Uri.encode escapes the spaces and commas before the text goes into the maps
     * query URL.
     */
    public void addressClick(View view) {
        String address = (!sale.noAddress ? sale.address + " " :"") + sale.cityName + ", " + sale.stateCode + " " + sale.postalCodeNumber;
        String urlSafeAddress = "http://maps.google.com/maps?q=" + Uri.encode(address);
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSafeAddress));
        startActivity(map);
    }

    /**
     * Toggles first, so the icon and the toast both read the status after the toggle. Favorited
     * and HasNotes both count as favorited for the message.
     */
    public void favoriteClick(View view) {
        DatabaseService.getInstance().toggleFavorite(sale);
        setFavoriteIcon();
        String favoriteMessage = "";
        Context context = getApplicationContext();

        switch (sale.favoriteStatus) {
            case Favorited:
            case HasNotes:
                favoriteMessage = "Sale Favorited";
                break;
            case Unfavorited:
                favoriteMessage = "Sale Favorite Removed";
                break;
        }

        int duration = Toast.LENGTH_SHORT;
        Toast.makeText(context, favoriteMessage, duration).show();
    }

    public void noteClick(View view) {
        Intent notes = new Intent(this, SaleNotes.class);
        notes.putExtra("sale_id", sale.id);
        startActivity(notes);
    }

    public void videoClick(View view) {
        // Uses the same empty-URL test as showHideVideoButton. When no installed app can open the
        // URL, the exception is dropped and the tap does nothing.
        if (sale == null || sale.videoUrl.isEmpty()) return;
        try {
            Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sale.videoUrl));
            startActivity(videoIntent);
        } catch (ActivityNotFoundException ignore) { }
    }

    /**
     * Picks the favorite glyph and the notes drawable from favoriteStatus. Only HasNotes shows the
     * active pencil, while Favorited and HasNotes share the same favorite glyph.
     */
    private void setFavoriteIcon() {
        switch (sale.favoriteStatus) {
            case Unfavorited:
                favoriteIcon.setText("\uF08A");
                notesIcon.setImageResource(R.drawable.pencil_na);
                break;
            case Favorited:
                favoriteIcon.setText("\uF004");
                notesIcon.setImageResource(R.drawable.pencil_na);
                break;
            case HasNotes:
                favoriteIcon.setText("\uF004");
                notesIcon.setImageResource(R.drawable.pencil);
                break;
        }
    }

    /**
     * Translates the tapped slot's view id into a zero-based index into sale.dates.
     */
    public void dateClick(View view) {
        switch (view.getId()) {
            case R.id.date1:
                addDateToCalendar(0);
                break;
            case R.id.date2:
                addDateToCalendar(1);
                break;
            case R.id.date3:
                addDateToCalendar(2);
                break;
            case R.id.date4:
                addDateToCalendar(3);
                break;
        }
    }

    /**
     * Opens the calendar's event editor with the date prefilled. The Calendar objects only convert
     * the dates to epoch millis. The end time is added only when showEndTime is set and the type
     * is not 64, the online-only auction code, so those events carry just a start. The location
     * uses the partial address.
     */
    private void addDateToCalendar(int dateIndex) {
        SaleDate date = sale.dates[dateIndex];
        Calendar beginTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        beginTime.setTime(date.startDate);
        endTime.setTime(date.endDate);
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");

        intent.putExtra("beginTime", beginTime.getTimeInMillis());
        intent.putExtra("allDay", false);

        if (date.showEndTime && sale.type != 64) {
            intent.putExtra("endTime", endTime.getTimeInMillis());
        }

        intent.putExtra("title", sale.name);
        intent.putExtra("description", "Listed by Marketplace.example");
        String saleAddress = sale.partialSaleAddress + ", " + sale.stateCode + " " + sale.postalCodeNumber;
        intent.putExtra("eventLocation", saleAddress);

        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hide_share_menu, menu);

        MenuItem hideShow = menu.findItem(R.id.menu_showHide);

        // With no sale loaded, the item keeps the title from the menu resource.
        if (this.sale != null) {
            if (this.sale.hidden) {
                hideShow.setTitle("Show Sale");
            }
            else {
                hideShow.setTitle("Hide Sale");
            }
        }

        return true;
    }

    /**
     * Chooses the title and toast from the hidden flag before toggling it, so both describe the
     * state the sale is about to enter. The toggle itself comes last.
     */
    private void hideShowSale(MenuItem menuItem) {
        if (this.sale == null) return;

        String toastText;

        if (sale.hidden) {
            GlobalApplication.getInstance().logClick("Sale_Shown");
            menuItem.setTitle("Hide Sale");
            toastText = "Sale Visible";
        }
        else {
            GlobalApplication.getInstance().logClick("Sale_Hidden");
            menuItem.setTitle("Show Sale");
            toastText = "Sale Hidden";
        }

        int duration = Toast.LENGTH_SHORT;
        Toast.makeText(this, toastText, duration).show();

        DatabaseService.getInstance().toggleHidden(this.sale);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Breaks rather than returning, so the share item also reaches the superclass handler
            // below.
            case R.id.menu_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TITLE, getTitleToShare());
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sale Listed on Marketplace.example");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getTextToShare());
                startActivity(Intent.createChooser(sendIntent, "Share using"));
                break;

            case R.id.menu_showHide:
                hideShowSale(item);
                // Returns true to mark the item as handled without calling the superclass.
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns an empty title when no sale is loaded.
     */
    private String getTitleToShare() {
        String title = "";

        if (this.sale != null) {
            title = this.sale.name;
        }

        return title;
    }

    /**
     * Builds the public link from the sale's own location, not the user's settings. The replace
     * turns every space in the whole URL into a dash, so city "Salt Lake City", state "UT", postal
     * "84101" and id 7 end in "/UT/Salt-Lake-City/84101/7".
     */
    private String getTextToShare() {
        String text = "";

        if (this.sale != null) {
            String url = "https://www.marketplace.example/" + sale.stateCode + "/" + sale.cityName + "/" + sale.postalCodeNumber + "/" + sale.id;
            url = url.replace(" ", "-");

            text += url;
        }

        return text;
    }
}
