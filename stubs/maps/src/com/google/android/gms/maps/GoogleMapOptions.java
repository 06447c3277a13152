// Stand-in for Google Maps Android API's GoogleMapOptions (the maps library is not served in a form that fits): settings a new map starts with.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    private int mapType = -1;
    private Boolean zoomControlsEnabled;
    private Boolean compassEnabled;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }

    /** -1 when not set. */
    public int getMapType() {
        return mapType;
    }

    /** null when not set. */
    public Boolean getZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    /** null when not set. */
    public Boolean getCompassEnabled() {
        return compassEnabled;
    }
}
