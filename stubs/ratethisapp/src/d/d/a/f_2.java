// Stand-in for the rate-this-app dialog library (not served): the prompt's state and button actions as MainActivity calls them.
package d.d.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * State of the rate prompt, read by MainActivity from the "RateThisApp" preferences: install date
 * (a), launch count (b), trainings count (c) and the opt-out flag (d).
 */
public class f_2 {

    public static Date a = new Date();
    public static int b;
    public static long c;
    public static boolean d;

    /** Never asks again: sets "rta_opt_out" in the "RateThisApp" preferences. */
    public static void optOut(Context context) {
        d = true;
        SharedPreferences.Editor editor = context.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit();
        editor.putBoolean("rta_opt_out", true);
        editor.commit();
    }
}
