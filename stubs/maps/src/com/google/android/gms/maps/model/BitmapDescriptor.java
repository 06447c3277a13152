// Stand-in for Google Maps Android API's BitmapDescriptor (the maps library is not served in a form that fits): names the image of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** The drawable resource the image comes from. */
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
