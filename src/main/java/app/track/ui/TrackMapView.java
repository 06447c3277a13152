/*
 * Draws a recorded route on a Google map in three ways: a single colour, a colour that follows
 * altitude, or a colour that follows speed. Every drawing method fills a RouteMapper with
 * polylines, bounds and a start marker, then hands it to drawMapData. drawMapData clears the map,
 * adds the shapes, may fit the camera and removes the previous legend. The altitude and speed
 * methods then add a new legend to the overlay and keep it in legendView, so the next draw removes
 * it. Coloured routes are split into segments, and a new one starts when the value moves more than
 * a tenth of its range from the segment's first value.
 */
package app.track.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.map.RouteMapper;

import java.util.List;

public class TrackMapView extends SupportMapFragment {
    /**
     * True after a single-colour draw (drawTrack, drawLaps) and false after the coloured ones.
     */
    public boolean isTrackDrawn;
    /**
     * True only after one of the altitude-coloured draws.
     */
    public boolean isAltitudeShown;
    /**
     * Legend currently in the overlay, kept so drawMapData can remove it before the next one is
     * added.
     */
    public View legendView;

    /**
     * newLatLng recentres the map without changing the zoom level.
     */
    public void moveCameraTo( double lat, double lng ) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
        getMap().moveCamera(cameraUpdate);
    }

    /**
     * First pass finds the altitude range. Example: altitudes 100 to 200 give step 10. A point at
     * 115 after a segment began at 100 closes that segment and opens a new one in the ramp colour
     * for 115.
     */
    public void drawTrackByAltitude(FrameLayout mapOverlay, List<TrackPoint> points, boolean clearMap) {
        RouteMapper mapper = new RouteMapper();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        PolylineOptions polilyne = null;
        float maxValue = -Float.MAX_VALUE;
        float minValue = Float.MAX_VALUE;
        for (TrackPoint point : points) {
            float value = point.getAltitude();
            maxValue = Math.max(maxValue, value);
            minValue = Math.min(minValue, value);
        }
        mapper.minValue = minValue;
        mapper.maxValue = maxValue;
        final float step = (maxValue - minValue) / 10;
        LatLng startMarker = null;
        float lastValue = 0;
        for (TrackPoint point : points) {
            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            // A null polyline forces the first segment, so the initial lastValue of 0 does not
            // matter.
            if (Math.abs(point.getAltitude() - lastValue) > step || polilyne == null) {
                // The point is added to the closing segment as well, so adjacent segments join
                // without a gap.
                if (polilyne != null) {
                    polilyne.add(latLng);
                    mapper.polylines.add(polilyne);
                }
                polilyne = new PolylineOptions();
                int color = RouteMapper.rampColor(point.getAltitude(), mapper.minValue, mapper.maxValue);
                polilyne.color(color);
                polilyne.width(3.0F);
                lastValue = point.getAltitude();
            }
            polilyne.add(latLng);
            if (clearMap)
                bounds.include(latLng);
            // Unlike the lap methods, every point flagged 1 replaces the start and every point
            // flagged 2 calls placeMarker again.
            if (point.getProgressive() == 1)
                startMarker = latLng;
            if (point.getProgressive() == 2)
                RouteMapper.placeMarker(mapper, startMarker, latLng);
        }
        // LatLngBounds.Builder.build throws when nothing was included. A non-null polyline with
        // clearMap set means at least one point was included.
        if (clearMap && polilyne != null)
            mapper.boundingBox = bounds.build();
        // The last segment is still open after the loop and is added here.
        if (polilyne != null)
            mapper.polylines.add(polilyne);
        drawMapData(mapOverlay, mapper, mapper.start, clearMap);
        isTrackDrawn = false;
        isAltitudeShown = true;
        showAltitudeLegend(mapOverlay, mapper);
    }

    /**
     * RouteMapper.buildRoute produces the polylines and marker itself; this method only draws them
     * and records the mode.
     */
    public void drawLaps(FrameLayout mapOverlay, List<TrainingLap> laps, boolean clearMap) {
        RouteMapper mapper = RouteMapper.buildRoute(laps,
                clearMap);
        drawMapData(mapOverlay, mapper, mapper.start, clearMap);
        isTrackDrawn = true;
        isAltitudeShown = false;
    }

    /**
     * Uses one colour from the app resources for the whole route. The bounds are built only when
     * points exist, so an empty list never reaches build.
     */
    public void drawTrack(FrameLayout mapOverlay, List<TrackPoint> points, boolean clearMap) {
        RouteMapper mapper = new RouteMapper();
        PolylineOptions polilyne = new PolylineOptions();
        Context context = MainApp.instance;
        Resources resources = context.getResources();
        int color = resources.getColor(R.color.obtania_light_blue);
        polilyne.color(color);
        polilyne.width(3.0F);
        LatLngBounds.Builder bounds = null;
        if (points.size() > 0) {
            bounds = new LatLngBounds.Builder();
            LatLng startMarker = null;
            LatLng endMarker = null;
            for (TrackPoint point : points) {
                LatLng latLng = new LatLng(point.getLatitude(),
                        point.getLongitude());
                polilyne.add(latLng);
                if (clearMap)
                    bounds.include(latLng);
                // Only the first point flagged 1 becomes the start, and only the first flagged 2
                // places a marker. If a 2 comes before any 1, startMarker is still null when it is
                // passed.
                if (startMarker == null && point.getProgressive() == 1)
                    startMarker = latLng;
                if (endMarker == null && point.getProgressive() == 2) {
                    RouteMapper.placeMarker(mapper, startMarker,
                            latLng);
                    endMarker = latLng;
                }
            }
            if (clearMap)
                mapper.boundingBox = bounds.build();
        }
        // The polyline is added even when empty, since it was created before the size check.
        mapper.polylines.add(polilyne);
        drawMapData(mapOverlay, mapper, mapper.start, clearMap);
        isTrackDrawn = true;
        isAltitudeShown = false;
    }

    /**
     * The speed range runs from 0 up to the largest lap.maxSpeed. Example: a maximum of 20 gives a
     * step of 2. Segments carry on across lap boundaries because polilyne is not reset per lap.
     */
    public void drawLapsBySpeed(FrameLayout mapOverlay, List<TrainingLap> laps, boolean clearMap) {
        RouteMapper mapper = new RouteMapper();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        PolylineOptions polilyne = null;
        float maxSpeed = 0;
        float minSpeed = 0;
        for (TrainingLap lap : laps) {
            maxSpeed = Math.max(maxSpeed, lap.maxSpeed);
        }
        mapper.minValue = minSpeed;
        mapper.maxValue = maxSpeed;
        final float speedStep = maxSpeed / 10;
        LatLng startMarker = null;
        LatLng endMarker = null;
        float lastSpeed = 0;
        for (TrainingLap lap : laps) {
            for (TrainingLapPoint point : lap.points) {
                LatLng latLng = new LatLng(point.getLatitude(),
                        point.getLongitude());
                if (Math.abs(point.getSpeed() - lastSpeed) > speedStep || polilyne == null) {
                    if (polilyne != null) {
                        polilyne.add(latLng);
                        mapper.polylines.add(polilyne);
                    }
                    polilyne = new PolylineOptions();
                    double ratio = point.getSpeed() / maxSpeed;
                    int red, green, blue;
                    red = green = blue = 0;
                    // Green-to-red ramp over the speed ratio. Example: ratio 0.25 gives red 127,
                    // green 255, and ratio 0.75 gives red 255, green 127. Blue stays 0.
                    if (ratio < 0.5) {
                        green = 255;
                        red = (int) (ratio / 0.5 * 255);
                    } else {
                        red = 255;
                        green = (int) ((1 - ratio) / 0.5 * 255);
                    }
                    polilyne.color(Color.rgb(red, green, blue));
                    polilyne.width(3.0F);
                    lastSpeed = point.getSpeed();
                }
                polilyne.add(latLng);
                if (clearMap)
                    bounds.include(latLng);
                if (startMarker == null && point.getProgressive() == 1)
                    startMarker = latLng;
                if (endMarker == null && point.getProgressive() == 2) {
                    RouteMapper.placeMarker(mapper, startMarker, latLng);
                    endMarker = latLng;
                }
            }
        }
        if (clearMap && polilyne != null)
            mapper.boundingBox = bounds.build();
        if (polilyne != null)
            mapper.polylines.add(polilyne);
        // The legend is built after drawMapData, because drawMapData removes whatever legendView
        // held.
        drawMapData(mapOverlay, mapper, mapper.start, clearMap);
        isTrackDrawn = false;
        isAltitudeShown = false;
        // Display min-max speed legend
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // Inflated without a parent so that it can be added to the overlay explicitly.
        legendView = factory.inflate(R.layout.map_speed_legend_overlay, null, false);
        TextView minspeed = (TextView) legendView.findViewById(R.id.MapSpeedOverlayMinValue);
        TextView maxspeed = (TextView) legendView.findViewById(R.id.MapSpeedOverlayMaxValue);
        // The minimum is shown as 0, matching the fixed minSpeed.
        minspeed.setText(app.format.SessionInfo.formatSpeed(0.0));
        maxspeed.setText(app.format.SessionInfo.formatSpeed(mapper.getMaxValue()));
        mapOverlay.addView(legendView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * mOptions is the start marker the callers take from the mapper and may be null. clearMap only
     * controls camera fitting here; the map is cleared on every call.
     */
    public final void drawMapData(FrameLayout mapOverlay, RouteMapper mapData,
                             MarkerOptions mOptions, boolean clearMap) {
        // Removes all polylines and markers from the previous draw before the new ones are added.
        getMap().clear();
        for (PolylineOptions pOptions : mapData.polylines) {
            getMap().addPolyline(pOptions);
        }
        if (mOptions != null) {
            // Start marker uses the up-arrow icon
            BitmapDescriptor arrowIcon = BitmapDescriptorFactory.fromResource(R.drawable.up_arrow);
            mOptions.icon(arrowIcon);
            // Rotates the arrow by the mapper's bearing so it points along the route.
            getMap().addMarker(mOptions).setRotation(mapData.bearing);
        }
        // The camera is fitted only when clearMap is set, mapData.boundingBox was built (there were
        // points) and the compared bound values differ.
        if (clearMap && mapData.boundingBox != null && mapData.boundingBox.northeast.latitude != mapData.boundingBox.southwest.latitude
                && mapData.boundingBox.northeast.longitude != mapData.boundingBox.southwest.longitude) {
            GoogleMap map = getMap();
            // Fit the camera to the track bounds with a padding of 10
            CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(mapData.boundingBox, 10);
            map.moveCamera(boundsUpdate);
        }
        // Removes the previous legend. Callers that show a legend add theirs after this call
        // returns.
        if (legendView != null)
            mapOverlay.removeView(legendView);
    }

    /**
     * Same segmenting as drawTrackByAltitude, but over every point of every lap. Only the first
     * start flag and the first end flag are used. The altitude range is taken over all laps, so
     * colours are comparable between laps.
     */
    public void drawAltitudeLaps(FrameLayout mapOverlay, List<TrainingLap> laps, boolean clearMap) {
        RouteMapper mapper = new RouteMapper();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        PolylineOptions polilyne = null;
        float maxValue = -Float.MAX_VALUE;
        float minValue = Float.MAX_VALUE;
        for (TrainingLap lap : laps)
            for (TrainingLapPoint point : lap.points) {
                float value = point.getAltitude();
                maxValue = Math.max(maxValue, value);
                minValue = Math.min(minValue, value);
            }
        mapper.minValue = minValue;
        mapper.maxValue = maxValue;
        final float step = (maxValue - minValue) / 10;
        LatLng startMarker = null;
        LatLng endMarker = null;
        float lastValue = 0;
        for (TrainingLap lap : laps) {
            for (TrainingLapPoint point : lap.points) {
                LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                if (Math.abs(point.getAltitude() - lastValue) > step || polilyne == null) {
                    if (polilyne != null) {
                        polilyne.add(latLng);
                        mapper.polylines.add(polilyne);
                    }
                    polilyne = new PolylineOptions();
                    // Uses the local min and max directly; they are the same values stored in the
                    // mapper.
                    int color = RouteMapper.rampColor(point.getAltitude(),
                            minValue, maxValue);
                    polilyne.color(color);
                    polilyne.width(3.0F);
                    lastValue = point.getAltitude();
                }
                polilyne.add(latLng);
                if (clearMap) {
                    bounds.include(latLng);
                }
                if (startMarker == null && point.getProgressive() == 1)
                    startMarker = latLng;
                if (endMarker == null && point.getProgressive() == 2) {
                    RouteMapper.placeMarker(mapper, startMarker, latLng);
                    endMarker = latLng;
                }
            }
        }
        if (clearMap && polilyne != null)
            mapper.boundingBox = bounds.build();
        if (polilyne != null)
            mapper.polylines.add(polilyne);
        drawMapData(mapOverlay, mapper, mapper.start, clearMap);
        isTrackDrawn = false;
        isAltitudeShown = true;
        showAltitudeLegend(mapOverlay, mapper);
    }

    /**
     * Fills the altitude legend from the mapper's range, so it must run after minValue and
     * maxValue are set. Storing the view in legendView lets the next drawMapData remove it.
     */
    public final void showAltitudeLegend(FrameLayout mapOverlay, RouteMapper mapper) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        legendView = factory.inflate(R.layout.map_altitude_legend_overlay, null, false);
        TextView minAltitude = (TextView) legendView.findViewById(R.id.MapAltitudeOverlayMinValue);
        TextView maxAltitude = (TextView) legendView.findViewById(R.id.MapAltitudeOverlayMaxValue);
        minAltitude.setText(app.format.SessionInfo.formatAltitude(mapper.minValue));
        maxAltitude.setText(app.format.SessionInfo.formatAltitude(mapper.maxValue));
        mapOverlay.addView(legendView);
    }
}
