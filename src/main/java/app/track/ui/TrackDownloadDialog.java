/*
 * Shows a cancellable, indeterminate "Downloading" progress dialog. Cancelling it starts
 * TrackDownloaderService with the action "Cancel".
 */
package app.track.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obtania.android.service.TrackDownloaderService;

public class TrackDownloadDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(true);
		dialog.setIndeterminate(true);
		// Combined with the indeterminate flag, this shows an animated horizontal bar with no
		// progress value.
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle("Downloading");
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Intent dService = new Intent(getActivity(), TrackDownloaderService.class);
		dService.setAction("Cancel");
		getActivity().startService(dService);
	}
}
