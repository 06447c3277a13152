// Stand-in for Google Maps Android API's SupportMapFragment (the maps library is not served in a form that fits): a support-library fragment whose view draws its GoogleMap plainly.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final String ARG_MAP_TYPE = "MapOptions.mapType";

    private GoogleMap map;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /** Only the map type of the options is used by this stand-in. */
    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAP_TYPE, options.getMapType());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
            Bundle args = getArguments();
            if (args != null && args.getInt(ARG_MAP_TYPE, -1) != -1) {
                map.setMapType(args.getInt(ARG_MAP_TYPE));
            }
        }
        View view = new MapCanvas(inflater.getContext(), map);
        map.setView(view);
        handler.post(new Runnable() {
            public void run() {
                deliverPending();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.setView(null);
        }
        super.onDestroyView();
    }

    /**
     * The map once this fragment's view exists, else null. Kept from the maps API versions that
     * still had it.
     */
    public final GoogleMap getMap() {
        return map;
    }

    /** Calls back on the main thread once the map exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The library requires this to be called on the main thread and throws otherwise; this
        // stub accepts any thread.
        pendingCallbacks.add(callback);
        if (map != null) {
            handler.post(new Runnable() {
                public void run() {
                    deliverPending();
                }
            });
        }
    }

    private void deliverPending() {
        if (map == null) {
            return;
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    /** The map's view: lets the map draw itself at the view's size. */
    static final class MapCanvas extends View {
        private final GoogleMap map;

        MapCanvas(Context context, GoogleMap map) {
            super(context);
            this.map = map;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas, getWidth(), getHeight());
        }
    }
}
