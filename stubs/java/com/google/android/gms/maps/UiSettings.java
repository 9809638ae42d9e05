// Stand-in for the Google Maps SDK class of the same name, for running under Robolectric.
package com.google.android.gms.maps;

/**
 * Keeps the map's UI switches; nothing is drawn.
 */
public class UiSettings {
    private boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
