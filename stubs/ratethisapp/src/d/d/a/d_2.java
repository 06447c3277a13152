// Stand-in for the rate-this-app dialog library (not served): the prompt's state and button actions as MainActivity calls them.
package d.d.a;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "No, thanks": never asks again.
 */
public class d_2 implements DialogInterface.OnClickListener {

    public final Activity activity;

    public d_2(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        f_2.optOut(activity);
    }
}
