/*
 * Cancelling the map loading dialog closes the dialog, clears the viewer's reference to it and
 * finishes the hosting activity.
 */
package app.track.ui;

import android.content.DialogInterface;

public class TrackMapCancelListener implements DialogInterface.OnCancelListener{

	public final TrackMapViewerFragment viewer;

	public TrackMapCancelListener(TrackMapViewerFragment viewer){
		this.viewer = viewer;
	}

	@Override
	public void onCancel(DialogInterface dialog){
		viewer.loadingDialog.dismiss();
		viewer.loadingDialog = null;
		viewer.getActivity().finish();
	}

}
