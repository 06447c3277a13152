/*
 * Cancelling the track chart's loading dialog dismisses it and finishes the host activity, so
 * backing out of loading closes the screen.
 */
package app.track.ui;

import android.content.DialogInterface;

public class ChartCancelListener implements DialogInterface.OnCancelListener {

    public final TrackChartFragment fragment;

    public ChartCancelListener(TrackChartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.loadingDialog.dismiss();
        fragment.getActivity().finish();
    }
}
