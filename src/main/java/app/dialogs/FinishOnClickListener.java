/*
 * Click handler that cancels the dialog, so any cancel listener on it runs, and also finishes the
 * given activity when built with action 2; other values only cancel.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    /**
     * Only the value 2 adds the finish.
     */
    public final int action;
    public final Activity activity;

    public FinishOnClickListener(int action, Activity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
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
