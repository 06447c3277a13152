/*
 * Holds the RegisterActivity and implements RegisterTask.RegisterCallback without declaring any
 * methods of its own.
 */
package app.ui;

import com.obtania.android.RegisterActivity;
import app.session.RegisterTask;

public class RegisterActivityCallback
        implements RegisterTask.RegisterCallback {

    public final RegisterActivity activity;

    public RegisterActivityCallback(RegisterActivity activity) {
        this.activity = activity;
    }
}
