/*
 * Shared base for the app's screens: a subclass calls createDrawerAndToolBar after setContentView,
 * which binds the four bottom filter labels, optionally restores the saved filter highlight and
 * days label, sets the toolbar title and wires the navigation drawer to start the matching screen.
 * The four click handlers need those bindings and all route to filterSelected. That method clears
 * every highlight, marks the tapped label, saves the choice through SettingsService, refilters
 * through SaleService and sends a local broadcast. The dialog helpers build an alert from a custom
 * layout with an optional cancel button and supply listeners that open device location settings or
 * the settings screen.
 */
package net.talbeto.talbeto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import net.talbeto.talbeto.R;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

/**
 * Base class for our other Activities, to support the bottom filter buttons
 * and nav drawer.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * These labels stay null until createDrawerAndToolBar assigns them, and the click handlers and
     * removeBottomBorder use all four, so any layout that uses these handlers must contain every
     * one of these ids.
     */
    TextView favTextView;
    TextView todayTextView;
    TextView tomorrowTextView;
    TextView daysTextView;

    protected final int REQUEST_CODE_ASK_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * This method creates the navigation drawer with the toolbar, enables the listener for menu items, and
     * handles calling the correct activity to display for the menu item selected.
     * @param title Title string for the toolbar
     * @param showFilters Set the days filter label and highlight the saved filter button.
     */
    public void createDrawerAndToolBar(String title, Boolean showFilters)
    {
        // findViewById searches the current content view, so this must run after setContentView or
        // these fields end up null.
        favTextView = findViewById(R.id.fav);
        todayTextView = findViewById(R.id.today);
        tomorrowTextView = findViewById(R.id.tomorrow);
        daysTextView = findViewById(R.id.days);

        // Runs after the labels are bound because setFilteredSaleList writes to daysTextView and
        // to the highlighted label.
        if (showFilters) {
            setFilteredSaleList();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer, and syncState then aligns the
        // icon with the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                if(item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }

                // Handle navigation item clicks here.
                switch (item.getItemId()) {
                    // Each case adds NEW_TASK with CLEAR_TASK, which empties the task before the
                    // target starts, so the chosen screen becomes the only one and Back leaves the
                    // app instead of returning here.
                    case R.id.nav_feedback:
                        Intent feedbackIntent = new Intent(getApplicationContext(), FeedbackActivity.class);
                        feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(feedbackIntent);
                        return true;
                    case R.id.nav_legal:
                        Intent legalIntent = new Intent(getApplicationContext(), LegalActivity.class);
                        legalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(legalIntent);
                        return true;
                    case R.id.nav_about:
                        Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
                        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(aboutIntent);
                        return true;
                    case R.id.nav_settings:
                        Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(settingsIntent);
                        return true;
                    case R.id.nav_map:
                        Intent mapIntent = new Intent(getApplicationContext(), MapActivity.class);
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mapIntent);
                        return true;
                    case R.id.nav_list:
                        Intent listIntent = new Intent(getApplicationContext(), ListActivity.class);
                        listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(listIntent);
                        return true;
                }
                // Reached only for menu ids not handled above; returning true still shows the item
                // as selected.
                Toast.makeText(getApplicationContext(),"Other",Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Handler for the fav label; it and the three handlers below differ only in which label is
     * highlighted and which filter value is saved.
     */
    public void favClick(View view) {
        filterSelected(favTextView, SettingsService.FilteredSaleList.fav);
    }

    public void todayClick(View view) {
        filterSelected(todayTextView, SettingsService.FilteredSaleList.today);
    }

    public void tomorrowClick(View view) {
        filterSelected(tomorrowTextView, SettingsService.FilteredSaleList.tomorrow);
    }

    public void daysClick(View view) {
        filterSelected(daysTextView, SettingsService.FilteredSaleList.days);
    }

    /**
     * Order matters: all borders are cleared before the new one is drawn, so exactly one label
     * stays highlighted, and the setting is saved before filterSales and the broadcast, so
     * anything they trigger that reads the setting sees the new choice.
     */
    private void filterSelected(TextView selectedTextView, SettingsService.FilteredSaleList filter) {
        removeBottomBorder();

        selectedTextView.setBackgroundResource(R.drawable.textview_bottom_border);

        SettingsService.getInstance().saveFilteredSaleListSetting(filter);
        SaleService.getInstance().filterSales();
        notifyFilterChanged();
    }

    private void removeBottomBorder() {
        // Each label gets zero padding on three sides and ten_dp at the bottom, with the size
        // resolved to pixels for the device density, so all four end with the same spacing
        // whatever padding an earlier background left.
        int paddingPixel = getResources().getDimensionPixelSize(R.dimen.ten_dp);

        favTextView.setBackground(null);
        favTextView.setPadding(0, 0, 0, paddingPixel);
        todayTextView.setBackground(null);
        todayTextView.setPadding(0, 0, 0, paddingPixel);
        tomorrowTextView.setBackground(null);
        tomorrowTextView.setPadding(0, 0, 0, paddingPixel);
        daysTextView.setBackground(null);
        daysTextView.setPadding(0, 0, 0, paddingPixel);
    }

    private void notifyFilterChanged() {
        // The action string is the contract with receivers: a listener must register for exactly
        // this action through LocalBroadcastManager, which delivers only within this app's
        // process.
        Intent msgIntent = new Intent("sales-filter-changed");
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(this);
        lm.sendBroadcast(msgIntent);
    }

    private void setFilteredSaleList() {
        // The label text comes from the saved max days; for example, a maxDays of 7 gives
        // "7-DAYS".
        int numDays = SettingsService.getInstance().settings.maxDays;
        daysTextView.setText(numDays + "-DAYS");
        SettingsService.FilteredSaleList savedFilter = SettingsService.getInstance().loadFilteredSaleListSetting();
        // Only the highlight is applied here; unlike filterSelected, nothing is saved, no refilter
        // runs and no broadcast is sent.
        switch (savedFilter) {
            case fav:
                favTextView.setBackgroundResource(R.drawable.textview_bottom_border);
                break;
            case today:
                todayTextView.setBackgroundResource(R.drawable.textview_bottom_border);
                break;
            case tomorrow:
                tomorrowTextView.setBackgroundResource(R.drawable.textview_bottom_border);
                break;
            case days:
                daysTextView.setBackgroundResource(R.drawable.textview_bottom_border);
                break;
        }
    }

    /**
     * autoDismissTime is used only as the positive button's label, and okListener runs when that
     * button is tapped; a Cancel button wired to cancelListener is added only when cancelShow is
     * true.
     */
    protected void displayDialog(String title,
                                 String text,
                                 String autoDismissTime,
                                 DialogInterface.OnClickListener okListener,
                                 DialogInterface.OnClickListener cancelListener,
                                 boolean cancelShow) {
        // The view is inflated with no parent because the dialog supplies its own container once
        // setView attaches it.
        View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog, null);
        final TextView dialogTitle = dialogView.findViewById(R.id.alert_dialog_title);
        final TextView dialogText = dialogView.findViewById(R.id.alert_dialog_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        dialogTitle.setText(title);
        dialogText.setText(text);
        builder.setPositiveButton(autoDismissTime, okListener);
        if (cancelShow) {
            builder.setNegativeButton("Cancel", cancelListener);
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens the system location source settings screen whichever dialog or button triggers it.
     */
    protected DialogInterface.OnClickListener getListenerForDeviceLocationsSettingsIntent() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
            }
        };
    }

    /**
     * Opens SettingsActivity with a postalsearch extra set to true; unlike the drawer, it adds no
     * task-clearing flags, so the current screen stays on the back stack.
     */
    protected DialogInterface.OnClickListener getListenerForSettingViewIntent() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                settingsIntent.putExtra("postalsearch", true);
                startActivity(settingsIntent);
            }
        };
    }
}
