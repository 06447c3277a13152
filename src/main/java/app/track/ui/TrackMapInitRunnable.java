/*
 * Once the map exists, centers the camera on the track's coordinates and draws its points. A track
 * without points shows a short message and finishes the activity instead. If the map is still
 * null, nothing happens at all.
 */
package app.track.ui;

import android.widget.Toast;

import com.obtania.android.R;

public class TrackMapInitRunnable implements Runnable{

	public final TrackMapViewerFragment viewer;

	public TrackMapInitRunnable(TrackMapViewerFragment viewer){
		this.viewer = viewer;
	}

	@Override
	public void run(){

		if(viewer.mapFragment.getMap() != null)
		{
			if(viewer.track.points != null && !viewer.track.points.isEmpty())
			{
				viewer.mapFragment.moveCameraTo(viewer.track.latitude, viewer.track.longitude);
				viewer.mapFragment.drawTrack(viewer.rootLayout, viewer.track.points, true);
			}
			else
			{
				Toast.makeText(viewer.getActivity(), viewer.getString(R.string.track_map_chart_viewer_empty_track), Toast.LENGTH_SHORT).show();
				viewer.getActivity().finish();
			}
		}

	}

}
