/*
 * Binds each TrainingLap to a lap_row view. Each row shows the lap number, start time, elapsed
 * time and max speed, plus an icon chosen by lap type. A best-lap marker appears when the lap's
 * progressive number equals bestLap. When the lap has a track uuid, the row also shows that
 * track's name, read from MainApp storage. A row is inflated only when the list supplies no
 * recycled view, and its child views are looked up again on every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrainingLap;

import app.util.DateUtils;
import app.format.SessionInfo;

import java.util.List;

public class LapAdapter extends ArrayAdapter<TrainingLap> {

    /**
     * Progressive number of the lap to flag as best. The caller sets it, and every getView
     * compares against it, so a change shows only after the list redraws.
     */
    public int bestLap;

    public LapAdapter(Context context, List<TrainingLap> laps) {
        super(context, R.layout.lap_row, laps);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.lap_row, parent, false);
        }

        // finally update the view based on the data in the lap object
        ImageView image = (ImageView) row.findViewById(R.id.LapRowImage);
        TextView dateText = (TextView) row.findViewById(R.id.LapRowDateText);
        TextView timeText = (TextView) row.findViewById(R.id.LapRowTimeText);
        TextView nameText = (TextView) row.findViewById(R.id.LapRowNameText);
        View targetTrackLayout = row.findViewById(R.id.LapRowTargetTrackLayout);
        TextView targetTrackName = (TextView) row.findViewById(R.id.LapRowTargetTrackName);
        TextView bestText = (TextView) row.findViewById(R.id.LapRowBestText);
        TextView maxSpeedText = (TextView) row.findViewById(R.id.LapRowMaxSpeedText);

        // A null or empty uuid hides the whole target track area. Otherwise the track is looked up
        // in storage on each bind.
        if(getItem(position).trackUuid != null && !getItem(position).trackUuid.equals("")) {
            targetTrackLayout.setVisibility(View.VISIBLE);
            Track track = MainApp.instance.storage.getTrack(getItem(position).trackUuid, false, false);
            if(track != null) {
                targetTrackName.setText(track.name);
            }
            else {
                // Cleared so a recycled row does not keep the name of a track from an earlier lap.
                targetTrackName.setText("");
            }
        }
        else {
            targetTrackLayout.setVisibility(View.GONE);
        }


        if(getItem(position).progressive == bestLap) {
            bestText.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the marker's space in the row layout.
            bestText.setVisibility(View.INVISIBLE);
        }



        // lap type 2 is the launch lap, 3 the exit lap
        switch(getItem(position).type) {
            case 2:
                image.setImageResource(R.drawable.lap_type_launch);
                break;
            case 3:
                image.setImageResource(R.drawable.lap_type_exit);
                break;
            default:
                image.setImageResource(R.drawable.lap_type_regular);
                break;
        }

        // The label string is followed directly by the progressive number, so lap 3 ends with "3".
        nameText.setText(getContext().getString(R.string.training_laps_row_title_label) + getItem(position).progressive);
        dateText.setText(DateUtils.formatTime(getItem(position).date));
        timeText.setText(DateUtils.formatElapsed(getItem(position).time));
        maxSpeedText.setText(SessionInfo.formatSpeed(getItem(position).maxSpeed));

        return row;
    }
}
