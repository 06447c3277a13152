/*
 * newInstance puts default title and message strings into the fragment arguments, and
 * onCreateDialog reads them back, so they outlive fragment re-creation. The two listener fields
 * are passed to each dialog it builds.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.obtania.android.R;

/**
 * Indeterminate, cancelable progress dialog whose title and message
 * are read from the fragment arguments.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static String tag = ProgressDialogFragment.class.getCanonicalName();
    /**
     * These are plain fields, not kept in the arguments, so set them before the dialog is created;
     * a fragment re-created by the platform has both null.
     */
    public DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnDismissListener dismissListener;

    public static ProgressDialogFragment newInstance(Context cx) {
        String title = cx.getString(R.string.progress_dialog_def_upload_title);
        String message = cx.getString(R.string.progress_dialog_def_upload_message);
        ProgressDialogFragment dialog = new ProgressDialogFragment();

        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("message", message);
        dialog.setArguments(b);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must exist, as newInstance sets them; a fragment made with the bare
        // constructor has none here.
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        Log.v(tag, "onCreateDialog called");
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(message);
        dialog.setTitle(title);
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }
}
