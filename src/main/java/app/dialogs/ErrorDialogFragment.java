/*
 * Builds an error alert whose title and message travel in the fragment arguments, so a recreated
 * fragment shows the same text. newInstance fills them with default strings, and onCreateDialog
 * reads them back into an AlertDialog with one OK button.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obtania.android.R;

/**
 * Error dialog with a single OK button, whose title and message are read from the fragment
 * arguments "title" and "message".
 */
public class ErrorDialogFragment extends DialogFragment {

    /**
     * Stores the default error title and message under "title" and "message".
     */
    public static ErrorDialogFragment newInstance(Context cx) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();

        Bundle b = new Bundle();
        b.putString("title", cx.getString(R.string.error_dialog_def_title));
        b.putString("message", cx.getString(R.string.error_dialog_def_message));
        dialog.setArguments(b);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null unless setArguments was called, so instances must come from
        // newInstance or carry an equivalent bundle.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, new DismissListener())
                .create();
    }
}
