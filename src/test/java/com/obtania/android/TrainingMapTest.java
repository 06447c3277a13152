/*
 * Opens the training map for a stored training and checks what is drawn: the route line and marker
 * first. It then checks the altitude, speed and terrain choices from the layers dialog, and
 * finally a single lap passed as "trainingLap".
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.*;
import com.google.android.gms.maps.GoogleMap;
import com.obtania.android.track.Training;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TrainingMapTest extends TrainingScreenTest {
	@Test
	public void drawsTheLapsTheirLayersAndOneLapAlone() throws Exception {
		Training stored = stored("Ride", "20260601080000", 2);
		Intent intent = new Intent(app, TrainingMapViewerActivity.class).putExtra("training", listed(stored));
		TrainingMapViewerActivity activity = start(intent);
		GoogleMap map = activity.mapFragment.mapFragment.getMap();
		// Two laps of three points draw one line of six points.
		assertEquals(6, map.getPolylines().get(0).getPoints().size());
		assertEquals(1, map.getMarkers().size());

		// Altitude: a new segment at each step of a tenth of 110..230 m, and the legend
		chooseLayer(activity, R.id.MapLayersDialogLayersListView, 1);
		// The altitude layer splits the route into 4 lines, with a legend from 110 to 230 m.
		assertEquals(4, map.getPolylines().size());
		assertEquals("110 m", text(activity, R.id.MapAltitudeOverlayMinValue));
		assertEquals("230 m", text(activity, R.id.MapAltitudeOverlayMaxValue));
		// Speed: the legend tops at the fastest lap's 3.5 m/s
		chooseLayer(activity, R.id.MapLayersDialogLayersListView, 2);
		// 3.5 m/s times 3.6 gives 12.6 km/h.
		assertEquals("12.6 km/h", text(activity, R.id.MapSpeedOverlayMaxValue));
		// Position 0 of the terrain list selects satellite.
		chooseLayer(activity, R.id.MapLayersDialogTerrainListView, 0);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

		// One lap's map, as the lap action opens it
		map = start(intent.putExtra("trainingLap", stored.laps.get(1))).mapFragment.mapFragment.getMap();
		// A lap alone is one line of its three points, starting at lap 1's first latitude, 45.021.
		assertEquals(1, map.getPolylines().size());
		assertEquals(45.021, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-4);
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
	}

	static TrainingMapViewerActivity start(Intent intent) throws InterruptedException {
		TrainingMapViewerActivity activity = start(TrainingMapViewerActivity.class, intent);
		// Returns only once a line is on the map, so callers can read the drawing at once.
		ServerTest.await(() -> !activity.mapFragment.mapFragment.getMap().getPolylines().isEmpty());
		return activity;
	}

	static void chooseLayer(TrainingMapViewerActivity activity, int list, int position) {
		// Opens the layers dialog from the menu; list picks which of its lists is tapped.
		shadowOf(activity).clickMenuItem(R.id.map_viewer_menu_layers);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((ListView) dialog.findViewById(list)).performItemClick(null, position, 0);
	}

	static String text(TrainingMapViewerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
