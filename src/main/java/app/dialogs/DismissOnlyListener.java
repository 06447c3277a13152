package app.dialogs;

import android.content.DialogInterface;

/**
 * A {@link DialogInterface.OnClickListener} that just dismisses the dialog on click event.
 */
public final class DismissOnlyListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Unlike cancel, this never notifies the dialog's OnCancelListener.
        dialog.dismiss();
    }
}
