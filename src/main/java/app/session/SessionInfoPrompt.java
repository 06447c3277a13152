/*
 * Static helpers that build and immediately show AlertDialogs on the given activity, wiring each
 * button to a listener object from app.dialogs. The class also holds checks for sign-up fields and
 * a builder for a plain-text share intent. Nothing is kept between calls, and each method creates
 * a fresh builder.
 */
package app.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Patterns;
import android.view.View;

import com.obtania.android.LoginActivity;
import com.obtania.android.R;
import com.obtania.android.track.Training;

import app.dialogs.CancelListener;
import app.dialogs.DismissListener;
import app.dialogs.DismissOnlyListener;
import app.dialogs.DismissOrFinishListener;
import app.dialogs.FinishOnClickListener;
import app.dialogs.OpenLocationSettingsListener;
import app.dialogs.OpenSettingsListener;
import app.dialogs.RemoveViewOnCancelListener;
import app.dialogs.RemoveViewOnClickListener;

/**
 * The app's small dialogs (no network, hint, GPS off, no GPS, message, GPS status, login prompt),
 * the training share intent, the sign-up field checks and the "owner" value that identifies this
 * client to the server. The int action of the GPS dialogs is the one of
 * {@link DismissOrFinishListener}: 2 also finishes the activity.
 */
public class SessionInfoPrompt {

    /** Sent as "owner" with the token login and the sign-up. */
    public static final String OWNER = "android";

    /** A shorter password is refused by the sign-up form. */
    public static final int PASSWORD_MIN_LENGTH = 6;

    public static String getOwner() {
        return OWNER;
    }

    public static boolean isValidName(String name) {
        // trim() makes whitespace-only input invalid: "  " is rejected, while " x " is accepted.
        return name != null && name.trim().length() > 0;
    }

    public static boolean isValidSurname(String surname) {
        // Same rule as isValidName.
        return surname != null && surname.trim().length() > 0;
    }

    public static boolean isValidEmail(String email) {
        // The address is trimmed before matching, so surrounding spaces do not fail the check. The
        // string itself is left as the caller gave it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidPassword(String password) {
        // Not trimmed: spaces count, so six spaces pass. length() counts UTF-16 units.
        return password != null && password.length() >= PASSWORD_MIN_LENGTH;
    }

    /** No network: offers the system settings. */
    public static void showNoConnection(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_no_network_title)
                .setMessage(R.string.dialog_no_network_message)
                .setPositiveButton(R.string.dialog_settings, new OpenSettingsListener(activity))
                .setNegativeButton(android.R.string.cancel, new CancelListener())
                .show();
    }

    /** Shows the given layout under the given title. */
    public static void showHintDialog(Activity activity, int layoutId, int titleId) {
        // Inflated with a null root because the dialog supplies the parent, so layout parameters
        // on the layout's root element are not applied.
        View view = activity.getLayoutInflater().inflate(layoutId, null);
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DismissListener())
                .show();
    }

    public static void showDialog(Activity activity, String message) {
        // Has no title and only an OK button, and shows the message as given.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DismissOnlyListener())
                .show();
    }

    /** The GPS is off: offers the location settings. */
    public static void showGpsDialog(Activity activity, int action) {
        // Cancel hands action and the activity to DismissOrFinishListener, which chooses between
        // only closing and also finishing the activity.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_gps_disabled_title)
                .setMessage(R.string.dialog_gps_disabled_message)
                .setPositiveButton(R.string.dialog_settings, new OpenLocationSettingsListener(activity))
                .setNegativeButton(android.R.string.cancel, new DismissOrFinishListener(action, activity))
                .show();
    }

    /** The device has no GPS. */
    public static void showNoGpsDialog(Activity activity, int action) {
        // Not cancelable, so Back or a touch outside cannot close it. The only way out is OK,
        // which hands action to FinishOnClickListener.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_no_gps_title)
                .setMessage(R.string.dialog_no_gps_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new FinishOnClickListener(action, activity))
                .show();
    }

    /**
     * Shows the activity's GPS status view; it is taken out of the dialog again when the dialog
     * closes, so the next call can show it once more.
     */
    public static void showGpsStatusDialog(Activity activity, View statusView) {
        // A View can have only one parent, so both the OK path and the cancel path detach
        // statusView before it can be added to a later dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_gps_status_title)
                .setView(statusView)
                .setPositiveButton(android.R.string.ok, new RemoveViewOnClickListener(statusView))
                .setOnCancelListener(new RemoveViewOnCancelListener(statusView))
                .show();
    }

    /** Asks the user to log in, and opens the login screen on confirmation. */
    public static void promptLogin(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_login_required_title)
                .setMessage(R.string.dialog_login_required_message)
                .setPositiveButton(R.string.dialog_login_required_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The captured activity starts the login screen.
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new CancelListener())
                .show();
    }

    /** A plain-text share of the uploaded training's page. */
    public static Intent createShareIntent(Context context, Training training) {
        // The shared address ends with the training's uuid. A null uuid would end it with the text
        // "null".
        String url = "https://www.trackshare.example/training/" + training.uuid;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.SocialWatchMyTrainingSubject));
        // EXTRA_TEXT carries one string, so the link is appended to the localized text after a
        // space.
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.SocialWatchMyTrainingText) + " " + url);
        // The text/plain type lets any app that accepts plain text receive the share.
        shareIntent.setType("text/plain");
        return shareIntent;
    }
}
