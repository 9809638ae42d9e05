// Stand-in for the Google Maps SDK class of the same name, for running under Robolectric.
package com.google.android.gms.maps.model;

/**
 * A point in degrees; the latitude is clamped to -90..90.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
