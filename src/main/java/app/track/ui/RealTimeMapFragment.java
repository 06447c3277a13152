package app.track.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.map.RouteMapper;
import app.service.AbstractRecordingService;

import com.obtania.android.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Hosts a map in a child fragment and redraws the current training's route on it whenever
 * updateLayer is called.
 */
public class RealTimeMapFragment extends Fragment implements OnMapReadyCallback {

    public static final String className = RealTimeMapFragment.class.getCanonicalName();


    public GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_real_time_map, container, false);

        // The map fragment is set up one second after the view has been created
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The fragment can be detached during the one-second delay. Working with its child
                // fragment manager at that point would fail, so the setup is skipped.
                if (!isAdded()) {
                    return;
                }

                // First we need to check if the activity is recreating
                // and if there is a fragment to reuse
                SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.content_frame);

                // On recreation, the child map fragment found above is reused. It is created and
                // added on first launch, or when the previous instance went before adding it.
                if (mapFragment == null) {
                    // First launch: we need to create a SupportMapFragment
                    // and add it to this fragment
                    GoogleMapOptions options = new GoogleMapOptions();
                    options.mapType(GoogleMap.MAP_TYPE_SATELLITE);
                    options.compassEnabled(true);
                    options.zoomControlsEnabled(true);

                    mapFragment = SupportMapFragment.newInstance(options);

                    FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();
                    fragmentTransaction.add(R.id.content_frame, mapFragment);
                    fragmentTransaction.commit();
                }

                // The map arrives asynchronously in onMapReady. Until then, map stays null.
                mapFragment.getMapAsync(RealTimeMapFragment.this);
            }
        }, 1000);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
    }

    /**
     * Does nothing before the map is ready, or when there is no service or training. Otherwise it
     * rebuilds the polylines from the training's route and draws each one.
     */
    public void updateLayer(AbstractRecordingService service) {
        Log.d(className, "Update Layer");
        if (map == null)
            return;

        if (service != null && service.getTraining() != null) {
            // Redraws the route polylines of the current training
            RouteMapper routeMapper = RouteMapper.buildRoute(service.getTraining().laps, true);
            this.map.clear();

            for (PolylineOptions polyline : routeMapper.polylines) {
                this.map.addPolyline(polyline);
            }
        }
    }
}
