// Stand-in for Google Maps Android API's GoogleMap (the maps library is not served in a form that fits): keeps what the app adds and draws its lines plainly.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Smallest span in degrees shown, as around a lone camera target. */
    private static final double MIN_SPAN = 0.002;

    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget;
    private LatLngBounds cameraBounds;
    private int cameraPadding;
    private View view;

    GoogleMap() {
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    /**
     * A bounds update is applied at once, even before the view has a size; the library throws
     * IllegalStateException for that.
     */
    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraBounds = update.bounds;
        cameraPadding = update.padding;
        redraw();
    }

    /** The stand-in has no animation: the camera jumps. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Removes every polyline and marker; the camera and map type stay. */
    public void clear() {
        polylines.clear();
        markers.clear();
        redraw();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    /** The polylines added since the last clear, in order (stand-in only). */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    /** The markers added since the last clear, in order (stand-in only). */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Where the camera was last moved to, or null (stand-in only). */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** The box the camera was last fitted to, or null when it was last centred on a point (stand-in only). */
    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    void setView(View view) {
        this.view = view;
    }

    private void redraw() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    /** Draws the polylines as straight lines and the markers as dots, on a plain ground. */
    void draw(Canvas canvas, int width, int height) {
        switch (mapType) {
            case MAP_TYPE_NONE:
                canvas.drawColor(Color.WHITE);
                break;
            case MAP_TYPE_SATELLITE:
            case MAP_TYPE_HYBRID:
                canvas.drawColor(Color.rgb(0x3b, 0x4a, 0x3b));
                break;
            case MAP_TYPE_TERRAIN:
                canvas.drawColor(Color.rgb(0xdc, 0xe6, 0xc8));
                break;
            default:
                canvas.drawColor(Color.rgb(0xee, 0xea, 0xe0));
                break;
        }

        // The shown box: the camera's box, else the drawn points, centred on the camera target if any
        double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
        int padding = 0;
        if (cameraBounds != null) {
            south = cameraBounds.southwest.latitude;
            west = cameraBounds.southwest.longitude;
            north = cameraBounds.northeast.latitude;
            east = cameraBounds.northeast.longitude;
            padding = cameraPadding;
        } else {
            List<LatLng> all = new ArrayList<LatLng>();
            for (Polyline polyline : polylines) {
                all.addAll(polyline.getPoints());
            }
            for (Marker marker : markers) {
                if (marker.getPosition() != null) {
                    all.add(marker.getPosition());
                }
            }
            for (LatLng p : all) {
                south = Math.min(south, p.latitude);
                north = Math.max(north, p.latitude);
                west = Math.min(west, p.longitude);
                east = Math.max(east, p.longitude);
            }
            // With no camera box, the frame is sized to fit the drawn points, and a target only
            // moves that frame; the library keeps a zoom level instead. Example: points spanning
            // 0.01 degrees of latitude, with a target at (10, 20), show latitudes 9.995 to 10.005.
            if (cameraTarget != null) {
                double halfLat = all.isEmpty() ? 0 : (north - south) / 2;
                double halfLng = all.isEmpty() ? 0 : (east - west) / 2;
                south = cameraTarget.latitude - halfLat;
                north = cameraTarget.latitude + halfLat;
                west = cameraTarget.longitude - halfLng;
                east = cameraTarget.longitude + halfLng;
            }
        }
        if (south > north || width <= 0 || height <= 0) {
            return;
        }
        double centerLat = (south + north) / 2;
        double centerLng = (west + east) / 2;
        double shrink = Math.cos(Math.toRadians(centerLat));
        double spanX = Math.max(MIN_SPAN, (east - west) * shrink);
        double spanY = Math.max(MIN_SPAN, north - south);
        double scale = Math.min(Math.max(1, width - 2 * padding) / spanX,
                Math.max(1, height - 2 * padding) / spanY);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline polyline : polylines) {
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            List<LatLng> points = polyline.getPoints();
            for (int i = 1; i < points.size(); i++) {
                LatLng a = points.get(i - 1);
                LatLng b = points.get(i);
                canvas.drawLine(
                        (float) (width / 2.0 + (a.longitude - centerLng) * shrink * scale),
                        (float) (height / 2.0 - (a.latitude - centerLat) * scale),
                        (float) (width / 2.0 + (b.longitude - centerLng) * shrink * scale),
                        (float) (height / 2.0 - (b.latitude - centerLat) * scale),
                        paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        // Every marker is a black dot with a 6-pixel radius here, whatever its options say; the
        // library draws the marker's icon.
        for (Marker marker : markers) {
            LatLng p = marker.getPosition();
            if (p != null) {
                canvas.drawCircle(
                        (float) (width / 2.0 + (p.longitude - centerLng) * shrink * scale),
                        (float) (height / 2.0 - (p.latitude - centerLat) * scale),
                        6f, paint);
            }
        }
    }
}
