/*
 * Maps the position chosen in the recording dialog to an action: 0 starts recording with
 * closedTrack false, 1 with true, and any other position opens the track picker.
 */
package app.track.ui;

import android.content.DialogInterface;

public class RecordingChoiceListener implements DialogInterface.OnClickListener {

    public final TrackRecordFragment fragment;

    public RecordingChoiceListener(TrackRecordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            this.fragment.startRecording(false);
        } else if (which == 1) {
            this.fragment.startRecording(true);
        } else {
            TrackRecordFragment.launchTrackPicker(fragment);
        }
    }
}
