/*
 * Builds a two-button dialog from the public text and listener fields. Each button calls its
 * optional listener, then cancels the dialog.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ButtonDialogBuilder extends AlertDialog.Builder {
    public Context context;
    public DialogInterface.OnClickListener positiveListener;
    public String negativeText;
    public String positiveText;
    public DialogInterface.OnClickListener negativeListener;

    public ButtonDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Button texts are read once here, but the listener fields are read when a button is clicked,
     * so listeners can still be changed after building.
     */
    public AlertDialog buildDialog() {
        AlertDialog dialog = create();
        // A null positiveText falls back to the platform yes string; the negative button likewise
        // falls back to the no string.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText == null ? context.getString(android.R.string.yes) : positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, which);
                }
                dialog.cancel();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText == null ? context.getString(android.R.string.no) : negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, which);
                }
                dialog.cancel();
            }
        });
        return dialog;
    }
}
