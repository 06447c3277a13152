/*
 * Click handler that detaches the stored view from its parent ViewGroup and then dismisses the
 * dialog, for any button.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link DialogInterface.OnClickListener} that would remove
 * a view onClick.
 */
public final class RemoveViewOnClickListener implements DialogInterface.OnClickListener {

    /**
     * Its parent must be a non-null ViewGroup when clicked.
     */
    public final View view;

    public RemoveViewOnClickListener(View view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((ViewGroup) view.getParent()).removeView(view);
        dialog.dismiss();
    }

}
