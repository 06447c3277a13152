// Stand-in for Google Maps Android API's OnMapReadyCallback (the maps library is not served in a form that fits).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
