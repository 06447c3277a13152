package app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.obtania.android.SocialInfoActivity;

/**
 * Cuadro de diálogo de carga: Listener para el cancelado.
 * Al cancelarlo, se sale de la Actividad.
 */
public class SocialInfoCancelListener
implements DialogInterface.OnCancelListener {

    public final SocialInfoActivity activity;

    public SocialInfoCancelListener(final SocialInfoActivity socialInfoActivity)
    {
        activity = socialInfoActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Dismisses the loading dialog if one is still held, and clears the reference before
        // closing the activity.
        if (activity.loadingDialog != null) activity.loadingDialog.dismiss();
        activity.loadingDialog = null;
        activity.finish();
    }
}
