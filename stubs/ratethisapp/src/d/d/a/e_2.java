// Stand-in for the rate-this-app dialog library (not served): the prompt's state and button actions as MainActivity calls them.
package d.d.a;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Back pressed on the prompt: taken as "later", so the prompt comes back after 10 more launches.
 */
public class e_2 implements DialogInterface.OnCancelListener {

    public final Activity activity;

    public e_2(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
