// Stand-in for the rate-this-app dialog library (not served): the prompt's state and button actions as MainActivity calls them.
package d.d.a;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Later": closes the prompt. MainActivity has already reset the launch count, so the prompt
 * comes back after 10 more launches.
 */
public class c_2 implements DialogInterface.OnClickListener {

    public final Activity activity;

    public c_2(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
