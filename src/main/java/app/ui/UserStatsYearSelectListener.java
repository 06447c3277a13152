package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.obtania.android.R;
import com.obtania.android.UserStatsActivity;
import app.track.ui.UserStatsFragment;
import app.local.storage.AppContext;
import app.local.storage.LocalDatabase;
import app.util.PrefsCompat;

/**
 * Listener del cuadro de diálogo de selección de año.
 * Cuando el usuario elige una opción, la representa en la Activity y la guarda en las preferencias.
 */
public class UserStatsYearSelectListener
        implements DialogInterface.OnClickListener {

    public final UserStatsActivity activity;
    public final ArrayAdapter adapter;

    public UserStatsYearSelectListener(final UserStatsActivity statsActivity, final ArrayAdapter yearAdapter) {
        activity = statsActivity;
        adapter = yearAdapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Adapter items are year labels as strings; the label chosen also becomes the action bar
        // title and yearTitle below.
        String year = (String) adapter.getItem(which);
        UserStatsFragment fragment = (UserStatsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // A label that does not parse sets reference year 0, while the raw label is still shown
        // and stored.
        try {
            fragment.referenceYear = Integer.parseInt(year);
            fragment.updateUI();
        } catch (Exception e) {
            // Opción no numérica: se usa el año 0
            fragment.referenceYear = 0;
            fragment.updateUI();
        }

        // The numeric year is saved in the private (mode 0) UIPreferences file, so a non-numeric
        // choice is saved as 0.
        AppContext store = LocalDatabase.getInstance(activity).appContext;
        int refYear = fragment.referenceYear;
        Context cont = store.context;

        SharedPreferences.Editor refreshPrefs = cont.getSharedPreferences("UIPreferences", Context.MODE_PRIVATE).edit();
        refreshPrefs.putInt("ProfileStatsFragmentReferenceYear", refYear);
        PrefsCompat.applyChanges(refreshPrefs);

        activity.yearTitle = year;
        activity.yearMenuItem.setTitle(year);
        dialog.dismiss();
    }
}
