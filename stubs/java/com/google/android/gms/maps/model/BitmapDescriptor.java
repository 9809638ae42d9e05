// Stand-in for the Google Maps SDK class of the same name, for running under Robolectric: it
// records what the icon was made from, so a test can tell which icon a marker shows.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /**
     * For tests: the drawable id given to fromResource, or 0 for an icon made from a bitmap.
     */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * For tests: the bitmap given to fromBitmap, or null for an icon made from a resource.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
