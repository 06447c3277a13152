/*
 * Cancelling the loading dialog dismisses it, clears the fragment's reference so later null checks
 * skip it, and finishes the hosting activity.
 */
package app.track.ui;

import android.content.DialogInterface;

public class TrainingMapCancelListener implements DialogInterface.OnCancelListener {

    public final TrainingMapFragment fragment;
    
    public TrainingMapCancelListener(TrainingMapFragment fragment) {
        
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        fragment.progressDialog.dismiss();
        fragment.progressDialog = null;
        
        //Loading was canceled, so the activity is closed too
        fragment.getActivity().finish();
    }
}
