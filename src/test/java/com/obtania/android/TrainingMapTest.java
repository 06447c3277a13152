package com.obtania.android;

import static com.obtania.android.TrainingFixtures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.obtania.android.track.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.local.storage.LocalDatabase;

@RunWith(RobolectricTestRunner.class)
public class TrainingMapTest {

    @Test
    public void drawsTheLapsTheirLayersAndOneLapAlone() throws Exception {
        MainApp app = TrainingFixtures.loggedInApp();
        Training stored = TrainingFixtures.stored("Ride", "20260601080000", 2);
        // As the detail screen passes it: the listed training, its laps without points
        Training listed = LocalDatabase.getInstance(app).getTraining(stored.uuid, true, false);

        TrainingMapViewerActivity activity = start(new Intent(app, TrainingMapViewerActivity.class).putExtra("training", listed));
        GoogleMap map = activity.mapFragment.mapFragment.getMap();
        assertEquals(1, map.getPolylines().size());
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        assertEquals(1, map.getMarkers().size());

        // Altitude layer: a new segment at each step of a tenth of 110..230 m, and the legend
        chooseLayer(activity, R.id.MapLayersDialogLayersListView, 1);
        assertEquals(4, map.getPolylines().size());
        assertEquals("110 m", text(activity, R.id.MapAltitudeOverlayMinValue));
        assertEquals("230 m", text(activity, R.id.MapAltitudeOverlayMaxValue));
        // Speed layer: the legend tops at the fastest lap's 3.5 m/s
        chooseLayer(activity, R.id.MapLayersDialogLayersListView, 2);
        assertEquals("12.6 km/h", text(activity, R.id.MapSpeedOverlayMaxValue));
        chooseLayer(activity, R.id.MapLayersDialogTerrainListView, 0);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // One lap's map, as the lap action opens it
        Intent lapIntent = new Intent(app, TrainingMapViewerActivity.class)
                .putExtra("training", listed)
                .putExtra("trainingLap", stored.laps.get(1));
        map = start(lapIntent).mapFragment.mapFragment.getMap();
        assertEquals(1, map.getPolylines().size());
        for (LatLng point : map.getPolylines().get(0).getPoints()) {
            assertEquals(45.02, point.latitude, 0.004);
        }
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
    }

    private static TrainingMapViewerActivity start(Intent intent) throws InterruptedException {
        final TrainingMapViewerActivity activity = Robolectric.buildActivity(TrainingMapViewerActivity.class, intent).setup().get();
        idleUntil(() -> !activity.mapFragment.mapFragment.getMap().getPolylines().isEmpty());
        return activity;
    }

    private static void chooseLayer(TrainingMapViewerActivity activity, int list, int position) {
        shadowOf(activity).clickMenuItem(R.id.map_viewer_menu_layers);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) dialog.findViewById(list)).performItemClick(null, position, position);
    }

    private static String text(TrainingMapViewerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
