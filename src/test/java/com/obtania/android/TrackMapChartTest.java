package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.obtania.android.track.Track;

import app.track.ui.TrackChartFragment;
import app.track.ui.TrackMapViewerFragment;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackMapChartTest {

    @Test
    public void mapDrawsTrackAndAltitudeLayerAndChartGetsAltitudes() throws Exception {
        TrackData.login(7);
        Track track = TrackData.store("Ridge", "20250101100000", 7);
        TrackDetailActivity detail = Robolectric.buildActivity(TrackDetailActivity.class,
                new Intent(TrackData.app(), TrackDetailActivity.class).putExtra("track", track)).setup().get();

        detail.detailFragment.mapsButton.performClick();
        TrackMapViewerActivity mapScreen = Robolectric.buildActivity(TrackMapViewerActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        TrackMapViewerFragment viewer = mapScreen.mapFragment;
        TrackData.await(() -> viewer.mapFragment.getMap() != null && !viewer.mapFragment.getMap().getPolylines().isEmpty());
        GoogleMap map = viewer.mapFragment.getMap();
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(1, map.getMarkers().size());

        shadowOf(mapScreen).clickMenuItem(R.id.map_viewer_menu_layers);
        AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf((ListView) layers.findViewById(R.id.MapLayersDialogLayersListView)).performItemClick(1);
        assertTrue(viewer.mapFragment.isAltitudeShown);
        assertTrue(map.getPolylines().size() > 1);
        assertNotEquals(map.getPolylines().get(0).getColor(), map.getPolylines().get(1).getColor());
        shadowOf(mapScreen).clickMenuItem(R.id.map_viewer_menu_layers);
        shadowOf((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.MapLayersDialogTerrainListView))
                .performItemClick(1);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        detail.detailFragment.chartButton.performClick();
        TrackChartActivity chartScreen = Robolectric.buildActivity(TrackChartActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        TrackChartFragment chart = chartScreen.chartFragment;
        TrackData.await(() -> chart.chartContainer.getChildCount() == 1);
        assertTrue(chart.chartContainer.getChildAt(0) instanceof GraphicalView);
        XYSeries altitudes = chart.chartBuilder.dataset.getSeriesAt(0);
        assertEquals(3, altitudes.getItemCount());
        assertEquals(0, altitudes.getX(0), 0);
        assertEquals(120, altitudes.getY(2), 0);
        assertTrue(altitudes.getX(2) > 200);
    }
}
