/*
 * Cancel handler that detaches the stored view from its parent when the dialog is cancelled; that
 * parent must be a non-null ViewGroup at that moment.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

public final class RemoveViewOnCancelListener implements DialogInterface.OnCancelListener {

    public final View view;

    public RemoveViewOnCancelListener(View view) {
        this.view = view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
