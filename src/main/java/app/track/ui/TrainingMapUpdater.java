/*
 * Reads all of its state from the owning TrainingMapFragment: its map fragment, laps, training
 * coordinates and content frame. It only does its work when the map fragment already has a map;
 * otherwise the call returns without effect.
 */
package app.track.ui;

import android.widget.Toast;

import com.obtania.android.R;

/**
 * Centers the map on the training and draws its laps, or closes the
 * activity when there is nothing to draw.
 *
 * @see java.lang.Runnable
 */
public class TrainingMapUpdater implements Runnable {

    public final TrainingMapFragment owner;

    public TrainingMapUpdater(TrainingMapFragment owner) {
        this.owner = owner;
    }


    @Override
    public void run() {
        if (this.owner.mapFragment.getMap() != null) {
            if (this.owner.laps.size() > 0) {
                // The camera moves before the laps are checked, so it moves even when the activity
                // is then closed.
                this.owner.mapFragment.moveCameraTo(this.owner.training.latitude, owner.training.longitude);

                // The laps count as empty only if every lap has a null or empty point list; one
                // lap with points is enough for all laps to be drawn.
                boolean isEmptyLap = true;
                for (int i = 0; i < owner.laps.size(); i++) {
                    if (owner.laps.get(i).points != null && !owner.laps.get(i).points.isEmpty()) {
                        isEmptyLap = false;
                    }
                }

                if (isEmptyLap) {
                    Toast.makeText(owner.getActivity(), owner.getString(R.string.training_map_viewer_activity_empty_lap), Toast.LENGTH_SHORT).show();
                    owner.getActivity().finish();
                } else
                    owner.mapFragment.drawLaps(owner.contentFrame, owner.laps, true);
            } else {
                Toast.makeText(owner.getActivity(), owner.getString(R.string.training_map_viewer_activity_empty_training), Toast.LENGTH_SHORT).show();
                owner.getActivity().finish();
            }
        }
    }
}
