/*
 * Shows caller-supplied help text under a fixed help title with an OK button, reading the text
 * from the fragment arguments each time the dialog is built.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obtania.android.R;

/**
 * Help popup that shows the text of the fragment argument "text" under the help title.
 */
public class HelpPopupDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The caller must set an arguments bundle holding "text" before the dialog is shown, since
        // getArguments() is used here without a null check.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_help)
                .setMessage(getArguments().getString("text"))
                .setPositiveButton(android.R.string.ok, new DismissListener())
                .create();
    }
}
