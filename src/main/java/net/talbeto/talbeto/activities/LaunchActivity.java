/*
 * Routing screen that reads the saved current-view setting, opens ListActivity for listView and
 * MapActivity for any other value, and finishes itself so it does not stay on the back stack.
 */
package net.talbeto.talbeto.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.talbeto.talbeto.R;
import net.talbeto.talbeto.services.SettingsService;

public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // setup the active view
        SettingsService.CurrentView view = SettingsService.getInstance().loadCurrentViewSetting();
        Intent intent;
        switch (view) {
            case listView:
                intent = new Intent(this, ListActivity.class);
                break;
            default:
                intent = new Intent(this, MapActivity.class);
                break;
        }

        // launch the active view
        finish();
        startActivity(intent);
    }
}
