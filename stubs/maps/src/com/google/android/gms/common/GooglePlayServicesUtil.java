// Stand-in for Google Play services' GooglePlayServicesUtil (the maps library is not served in a form that fits): the availability check around the stand-in maps.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    /** The result code for "available". */
    private static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {
    }

    /** The stand-in maps need no Play services on the device, so they are always available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /** Shows a plain error dialog for a failing code; returns false and shows nothing for success. */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        if (errorCode == SUCCESS) {
            return false;
        }
        // Every nonzero code gets a dialog here, while the library shows one only for errors that
        // the user can resolve.
        new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
