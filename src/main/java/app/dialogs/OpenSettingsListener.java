/*
 * Click handler that starts the main system settings screen from the given activity for any
 * button; it does not dismiss or cancel the dialog itself.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class OpenSettingsListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public OpenSettingsListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(Settings.ACTION_SETTINGS);
        this.activity.startActivity(i);
    }
}
