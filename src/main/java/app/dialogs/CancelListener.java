/*
 * Button click handler that cancels its dialog, whichever button was pressed.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
