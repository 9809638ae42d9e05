/*
 * Edits the search settings held by SettingsService. onCreate copies the stored values into
 * switches, a postal-code field, distance and day counters and an appearance spinner. onPause
 * builds a new Settings from those widgets and saves it, so leaving the screen by any route stores
 * the edits. Listeners keep the two location switches opposite, the steppers bound their counters,
 * the spinner applies night mode at once, and switch and stepper taps are logged through
 * GlobalApplication. Values are loaded before the switch listeners are attached, so restoring them
 * fires no toggles or logs.
 */
package net.talbeto.talbeto.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.Settings;
import net.talbeto.talbeto.services.SettingsService;

public class SettingsActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Counters kept as text; the steppers and saveSettings parse them back with Integer.parseInt.
     */
    TextView distance;
    TextView days;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        createDrawerAndToolBar(getString(R.string.title_activity_settings), false);

        // Must be assigned before setValues, which writes the stored numbers into them.
        distance = (TextView) findViewById(R.id.numberDistance);
        days = (TextView) findViewById(R.id.numberDays);
        // Keeps the keyboard hidden on entry; overridden below when the screen is opened for
        // postal search.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setupFontAwesomeFonts();
        // setValues runs before the next call attaches the switch listeners, so restoring checked
        // states neither flips the partner switch nor logs clicks.
        setValues();
        setClickActionsForLocationAndPostalCode();
        setAppearanceSpinner();

        final Intent settingsIntent = getIntent();
        // Opened with "postalsearch" true, the screen switches to postal-code search. These
        // setChecked calls go through the listeners attached above: turning location off flips
        // postal on, which enables the field, logs the changes and requests the keyboard.
        if (settingsIntent != null &&
                settingsIntent.getBooleanExtra("postalsearch",false)) {
            ((Switch) findViewById((R.id.myLocationSwitch))).setChecked(false);
            ((Switch) findViewById((R.id.postalCodeSwitch))).setChecked(true);
            ((EditText) findViewById((R.id.editPostalCode))).setEnabled(true);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        GlobalApplication.getInstance().logScreenView("Settings_Search_Options_View", "Settings Search Options");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause means any exit from this screen stores the current widget state.
        saveSettings();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position follows the order of R.array.appearance_array: 0 follows the system, 1
        // forces light, anything higher forces dark. saveSettings stores the same position as
        // appearanceMode, and setAppearanceSpinner restores it.
        String choice = (String) parent.getItemAtPosition(position);
        if (choice != null) {
            if (position == 0) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else if (position == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }
    }

    /**
     * No selection change, so night mode stays as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Suffix for click event names, e.g. true gives an event like "My_Location_Switch_On".
     */
    private String getSwitchState(Boolean isChecked) {
        return isChecked ? "On" : "Off";
    }

    private void setClickActionsForLocationAndPostalCode() {
        final Switch byLocation = findViewById(R.id.myLocationSwitch);
        final Switch byPostalCode = findViewById(R.id.postalCodeSwitch);

        // Each switch sets its partner to the opposite state. Trace: turning location on sets
        // postal off; postal's listener then sets location on, which it already is, so no further
        // callback fires and the chain ends.
        byLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                byPostalCode.setChecked(!isChecked);
                setPostalCodeEditTextState();

                GlobalApplication.getInstance().logClick("My_Location_Switch_" + getSwitchState(isChecked));
            }
        });

        byPostalCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                byLocation.setChecked(!isChecked);
                setPostalCodeEditTextState();

                GlobalApplication.getInstance().logClick("Postal_Code_Switch_" + getSwitchState(isChecked));

                // The keyboard is requested for the postal field only when postal search is turned
                // on.
                if (isChecked) {
                    EditText editText = (EditText) findViewById(R.id.editPostalCode);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }
        });
    }

    private void setAppearanceSpinner() {
        int appearanceMode = SettingsService.getInstance().settings.appearanceMode;
        Spinner spinner = (Spinner) findViewById(R.id.appearanceSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.appearance_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        // Restores the stored position without animation, before this activity is registered as
        // the listener.
        spinner.setSelection(appearanceMode, false);
        spinner.setOnItemSelectedListener(this);
    }

    private void setPostalCodeEditTextState() {
        Switch postalCodeSwitch = (Switch) findViewById(R.id.postalCodeSwitch);
        boolean isChecked = postalCodeSwitch.isChecked();

        EditText editPostalCode = (EditText) findViewById(R.id.editPostalCode);
        // The postal field is editable only while postal search is on; this runs after each switch
        // change and after loading values.
        editPostalCode.setEnabled(isChecked);
    }

    private void setValues() {
        SettingsService ss = SettingsService.getInstance();
        Switch switchView = (Switch) findViewById(R.id.myLocationSwitch);
        switchView.setChecked(ss.settings.searchByLocation);
        switchView = (Switch) findViewById(R.id.postalCodeSwitch);
        switchView.setChecked(ss.settings.searchByPostalCode);
        EditText editText = (EditText) findViewById(R.id.editPostalCode);
        editText.setText(setPostalCode(ss.settings.postalCode));
        setPostalCodeEditTextState();
        distance.setText(String.valueOf(ss.settings.distance));
        days.setText(String.valueOf(ss.settings.maxDays));
        switchView = (Switch) findViewById(R.id.talbeToSwitch);
        switchView.setChecked(ss.settings.estateSale);
        switchView = (Switch) findViewById(R.id.movingSalesSwitch);
        switchView.setChecked(ss.settings.movingSale);
        switchView = (Switch) findViewById(R.id.movedOffsiteToWarehouseSwitch);
        switchView.setChecked(ss.settings.salesMovedOffsiteToWarehouse);
        switchView = (Switch) findViewById(R.id.byAppointmentOnlySwitch);
        switchView.setChecked(ss.settings.byAppointmentOnly);
        switchView = (Switch) findViewById(R.id.auctionsSwitch);
        switchView.setChecked(ss.settings.auction);
        switchView = (Switch) findViewById(R.id.auctionHouseSwitch);
        switchView.setChecked(ss.settings.auctionHouse);
        switchView = (Switch) findViewById(R.id.onlineOnlyAuctionSwitch);
        switchView.setChecked(ss.settings.onlineOnlyAuction);
        switchView = (Switch) findViewById(R.id.businessLiquidationsSwitch);
        switchView.setChecked(ss.settings.businessLiquidation);
        switchView = (Switch) findViewById(R.id.movedOffsiteToStoreSwitch);
        switchView.setChecked(ss.settings.movedOffsiteToStore);
        switchView = (Switch) findViewById(R.id.outsideSwitch);
        switchView.setChecked(ss.settings.outsideSale);
        switchView = (Switch) findViewById(R.id.singleItemTypeSwitch);
        switchView.setChecked(ss.settings.singleItemType);
        switchView = (Switch) findViewById(R.id.buyoutCleanoutSwitch);
        switchView.setChecked(ss.settings.buyoutCleanout);
        switchView = (Switch) findViewById(R.id.demolitionSwitch);
        switchView.setChecked(ss.settings.demolition);
        switchView = (Switch) findViewById(R.id.onlineEstateSaleSwitch);
        switchView.setChecked(ss.settings.onlineEstateSale);
    }

    private String setPostalCode(String postalCode) {
        // "99999" is what getPostalCode stores for an empty field, so it is shown as an empty box.
        if (postalCode.equals("99999")) {
            return "";
        }
        return postalCode;
    }

    private void saveSettings() {
        // A fresh Settings is filled from the widgets, so any field not set here keeps the
        // Settings default.
        final Settings s = new Settings();

        s.searchByLocation = ((Switch) findViewById(R.id.myLocationSwitch)).isChecked();
        s.searchByPostalCode = ((Switch) findViewById(R.id.postalCodeSwitch)).isChecked();
        s.postalCode = getPostalCode();

        // Postal search with no code is not kept. E.g. an empty field gives "99999"; with postal
        // on, isValidLocation is false and the saved settings fall back to location search.
        boolean isValidLocation = !s.postalCode.equals("99999") || !s.searchByPostalCode;
        if (!isValidLocation)
        {
            s.searchByLocation = true;
            s.searchByPostalCode = false;
        }

        // The counter texts are written in this class only by setValues and the steppers, so they
        // hold plain integers.
        s.distance = Integer.parseInt(distance.getText().toString());
        s.maxDays = Integer.parseInt(days.getText().toString());
        Spinner appearanceSpinner = (Spinner) findViewById(R.id.appearanceSpinner);
        // The spinner position itself is saved as the appearance mode.
        s.appearanceMode = appearanceSpinner.getSelectedItemPosition();
        s.estateSale = ((Switch) findViewById(R.id.talbeToSwitch)).isChecked();
        s.movingSale = ((Switch) findViewById(R.id.movingSalesSwitch)).isChecked();
        s.salesMovedOffsiteToWarehouse = ((Switch) findViewById(R.id.movedOffsiteToWarehouseSwitch)).isChecked();
        s.byAppointmentOnly = ((Switch) findViewById(R.id.byAppointmentOnlySwitch)).isChecked();
        s.auction = ((Switch) findViewById(R.id.auctionsSwitch)).isChecked();
        s.auctionHouse = ((Switch) findViewById(R.id.auctionHouseSwitch)).isChecked();
        s.onlineOnlyAuction = ((Switch) findViewById(R.id.onlineOnlyAuctionSwitch)).isChecked();
        s.businessLiquidation = ((Switch) findViewById(R.id.businessLiquidationsSwitch)).isChecked();
        s.movedOffsiteToStore = ((Switch) findViewById(R.id.movedOffsiteToStoreSwitch)).isChecked();
        s.outsideSale = ((Switch) findViewById(R.id.outsideSwitch)).isChecked();
        s.singleItemType = ((Switch) findViewById(R.id.singleItemTypeSwitch)).isChecked();
        s.buyoutCleanout = ((Switch) findViewById(R.id.buyoutCleanoutSwitch)).isChecked();
        s.demolition = ((Switch) findViewById(R.id.demolitionSwitch)).isChecked();
        s.onlineEstateSale = ((Switch) findViewById(R.id.onlineEstateSaleSwitch)).isChecked();

        SettingsService.getInstance().saveSettings(s);

    }

    private String getPostalCode() {
        EditText editPostalCode = (EditText) findViewById(R.id.editPostalCode);
        String postalCode = editPostalCode.getText().toString();

        // An empty field is stored as "99999", the value that setPostalCode and saveSettings treat
        // as no postal code.
        return postalCode.equals("") ? "99999" : postalCode;
    }

    private void setupFontAwesomeFonts() {
        // One Typeface loaded from the app's assets is shared by all the icon labels below.
        Typeface fontAwesome = Typeface.createFromAsset(getResources().getAssets(), "fonts/fontawesome-webfont.ttf");

        TextView myLocationIcon = (TextView) findViewById(R.id.myLocationIcon);
        TextView postalCodeIcon = (TextView) findViewById(R.id.postalCodeIcon);
        TextView distanceIcon = (TextView) findViewById(R.id.distanceIcon);
        TextView futureTabIcon = (TextView) findViewById(R.id.futureTabIcon);
        TextView appearanceIcon = (TextView) findViewById(R.id.appearanceIcon);
        TextView talbeToIcon = (TextView) findViewById(R.id.talbeToIcon);
        TextView movingSalesIcon = (TextView) findViewById(R.id.movingSalesIcon);
        TextView movedOffsiteToWarehouseIcon = (TextView) findViewById(R.id.movedOffsiteToWarehouseIcon);
        TextView byAppointmentOnlyIcon = (TextView) findViewById(R.id.byAppointmentOnlyIcon);
        TextView auctionsIcon = (TextView) findViewById(R.id.auctionsIcon);
        TextView auctionHouseIcon = (TextView) findViewById(R.id.auctionHouseIcon);
        TextView onlineOnlyAuctionIcon = (TextView) findViewById(R.id.onlineOnlyAuctionIcon);
        TextView businessLiquidationsIcon = (TextView) findViewById(R.id.businessLiquidationsIcon);
        TextView movedOffsiteToStoreIcon = (TextView) findViewById(R.id.movedOffsiteToStoreIcon);
        TextView outsideIcon = (TextView) findViewById(R.id.outsideIcon);
        TextView singleItemTypeIcon = (TextView) findViewById(R.id.singleItemTypeIcon);
        TextView buyoutCleanoutIcon = (TextView) findViewById(R.id.buyoutCleanoutIcon);
        TextView demolitionIcon = (TextView) findViewById(R.id.demolitionIcon);
        TextView onlineEstateSaleIcon = (TextView) findViewById(R.id.onlineEstateSaleIcon);

        myLocationIcon.setTypeface(fontAwesome);
        postalCodeIcon.setTypeface(fontAwesome);
        distanceIcon.setTypeface(fontAwesome);
        futureTabIcon.setTypeface(fontAwesome);
        appearanceIcon.setTypeface(fontAwesome);
        talbeToIcon.setTypeface(fontAwesome);
        movingSalesIcon.setTypeface(fontAwesome);
        movedOffsiteToWarehouseIcon.setTypeface(fontAwesome);
        byAppointmentOnlyIcon.setTypeface(fontAwesome);
        auctionsIcon.setTypeface(fontAwesome);
        auctionHouseIcon.setTypeface(fontAwesome);
        onlineOnlyAuctionIcon.setTypeface(fontAwesome);
        businessLiquidationsIcon.setTypeface(fontAwesome);
        movedOffsiteToStoreIcon.setTypeface(fontAwesome);
        outsideIcon.setTypeface(fontAwesome);
        singleItemTypeIcon.setTypeface(fontAwesome);
        buyoutCleanoutIcon.setTypeface(fontAwesome);
        demolitionIcon.setTypeface(fontAwesome);
        onlineEstateSaleIcon.setTypeface(fontAwesome);
    }

    /**
     * Adds 10 only while the value is below 100; e.g. 90 → 100, and further taps then change
     * nothing and log nothing. The check comes before the addition, so a stored 95 would step to
     * 105.
     */
    public void plusDistanceClick(View v) {
        int distanceNum = Integer.parseInt(distance.getText().toString());
        if (distanceNum < 100) {
            distanceNum += 10;
            distance.setText(Integer.toString(distanceNum));
            GlobalApplication.getInstance().logClick("Distance_Stepper_Plus");
        }
    }

    /**
     * Subtracts 10 only while above 10; e.g. 20 → 10, after which minus taps do nothing.
     */
    public void minusDistanceClick(View v) {
        int distanceNum = Integer.parseInt(distance.getText().toString());
        if (distanceNum > 10) {
            distanceNum -= 10;
            distance.setText(Integer.toString(distanceNum));
            GlobalApplication.getInstance().logClick("Distance_Stepper_Minus");
        }
    }

    /**
     * The day counter steps by 1. Plus works only below 14 and minus only above 2, so from any
     * value in that range the counter stays between 2 and 14.
     */
    public void plusDayClick(View v) {
        int daysNum = Integer.parseInt(days.getText().toString());
        if (daysNum < 14) {
            daysNum += 1;
            days.setText(Integer.toString(daysNum));
            GlobalApplication.getInstance().logClick("Day_Stepper_Plus");
        }
    }

    public void minusDayClick(View v) {
        int daysNum = Integer.parseInt(days.getText().toString());
        if (daysNum > 2) {
            daysNum -= 1;
            days.setText(Integer.toString(daysNum));
            GlobalApplication.getInstance().logClick("Day_Stepper_Minus");
        }
    }

    /**
     * Expects the tapped view to be a Switch with a tag. Spaces in the tag become underscores,
     * e.g. a tag "Moving Sales" switched on logs "Moving_Sales_On". This only logs; the state is
     * saved in onPause.
     */
    public void settingChanged(View v) {
        final Switch theSwitch = (Switch) v;
        String tagString = theSwitch.getTag().toString().replace(" ", "_");
        GlobalApplication.getInstance().logClick(tagString + "_" + getSwitchState(theSwitch.isChecked()));
    }
}
