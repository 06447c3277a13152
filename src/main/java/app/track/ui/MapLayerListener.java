package app.track.ui;

import com.google.android.gms.maps.GoogleMap;

/**
 * Map callback bound to a {@link RealTimeMapFragment}.
 */
public class MapLayerListener {

    /**
     * The fragment this listener was created for; fixed at construction.
     */
    public final RealTimeMapFragment owner;


    public MapLayerListener(RealTimeMapFragment owner) {
        this.owner = owner;
    }
}
