// Stand-in for the Google Maps SDK class of the same name, for running under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The visible region is a box around the camera target that halves with each zoom step: its
 * half-height and half-width are both 288 / 2^zoom degrees. 288 is about 20,000 miles of latitude,
 * so at the zoom MapActivity picks for a search radius the box reaches about that radius from the
 * centre; for example, zoom 10.95 gives 0.146 degrees, about 10 miles.
 */
public class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double half = 288 / Math.pow(2, camera.zoom);
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - half, target.longitude - half),
                new LatLng(target.latitude + half, target.longitude + half)));
    }
}
