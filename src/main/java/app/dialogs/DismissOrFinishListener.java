/*
 * Click handler that always dismisses the dialog and, when built with action 2, also finishes the
 * given activity; every other action value only dismisses.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

public final class DismissOrFinishListener implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction; only 2 changes behavior.
     */
    public final int action;
    public final Activity activity;

    public DismissOrFinishListener(int action, Activity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        switch (this.action) {
            case 1:
            default:
                break;
            case 2:
                this.activity.finish();
                break;
        }
    }
}
