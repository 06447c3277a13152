/*
 * Cancel handler that dismisses the given fragment's loadingDialog and finishes the fragment's
 * activity, so cancelling the loading dialog leaves the screen.
 */
package app.track.ui;

import android.content.DialogInterface;

public class DismissAndFinishListener implements DialogInterface.OnCancelListener {

    public final TrainingChartFragment fragment;

    public DismissAndFinishListener(TrainingChartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.loadingDialog.dismiss();
        fragment.getActivity().finish();
    }
}
