// Stand-in for the Google Maps SDK interface of the same name, for running under Robolectric.
package com.google.android.gms.maps;

/**
 * Receives the map from SupportMapFragment.getMapAsync.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
