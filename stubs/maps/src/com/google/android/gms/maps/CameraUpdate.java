// Stand-in for Google Maps Android API's CameraUpdate (the maps library is not served in a form that fits): where the camera is to go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** Set when the camera centres on a point. */
    final LatLng target;
    /** Set when the camera fits a box, with padding in pixels. */
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }
}
