package app.map;

import android.graphics.Color;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.tracking.GeoUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteMapper
{

	public float maxValue;
	public float minValue;
	public int bearing;
	public LatLngBounds boundingBox;
	public ArrayList<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	public MarkerOptions start;

	public float getMaxValue()
	{
		return maxValue;
	}

	/**
	 * Maps value linearly into [min, max] as v; below 0.75 red rises with green at 255 (green to
	 * yellow), above it green falls from 255 to 127 (yellow to orange). Example: v = 0.5 gives
	 * rgb(170, 255, 0).
	 */
	public static final int rampColor(float value, float min, float max)
	{
		float range = max - min;
		float v = (value - min) / (1f * range);
		if (v < 3.f / 4)
		{
			return Color.rgb((int) (v / (3 / 4.0) * 255.0), 255, 0);
		} else
		{
			int r = 255;
			int g = (int) ((((1.f - v) / (1 / 4.0))) * 128);
			return Color.rgb(r, g + 127, 0);
		}
	}

	public static void placeMarker(RouteMapper route, LatLng center,
			LatLng point)
	{
		int bearing = (int) GeoUtils.bearing(
				GeoUtils.toMicroDegreePointFromLatLng(center),
				GeoUtils.toMicroDegreePointFromLatLng(point));

		MarkerOptions marker = new MarkerOptions();
		marker.flat(true);
		marker.draggable(false);
		marker.position(center);
		route.start = marker;
		// The bearing from center to point, truncated to an int.
		route.bearing = bearing;
	}

	
	/**
	 * Build a route for the given training laps
	 */
	public static RouteMapper buildRoute(List<TrainingLap> laps, boolean full)
	{
		RouteMapper route = new RouteMapper();
		PolylineOptions polyline = new PolylineOptions();
		int c = MainApp.instance.getResources().getColor(R.color.obtania_light_blue);
		polyline.color(c);
		polyline.width(3.f);

		// Calculate bounds
		if (laps.size() > 0)
		{
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			LatLng start = null;
			LatLng end = null;
			for (TrainingLap lap : laps)
			{
				for (TrainingLapPoint p : lap.points)
				{
					final LatLng x;
					x = new LatLng(p.getLatitude(), p.getLongitude());
					polyline.add(x);
					// Bounds are collected only when full is set; otherwise, or when the laps hold
					// no points, boundingBox stays null.
					if (full)
						b.include(x);
					// Start is the first point of progressive 1; the marker is placed once, at the
					// first point of progressive 2.
					if (start == null && p.getProgressive() == 1)
						start = x;
					if (end == null && p.getProgressive() == 2)
					{
						end = x;
						placeMarker(route, start, end);
					}
				}
			}
			if (full && !polyline.getPoints().isEmpty())
			{
				route.boundingBox = b.build();
			}
		}
		// The single polyline is always added, even when laps is empty.
		route.polylines.add(polyline);
		return route;
	}

}
