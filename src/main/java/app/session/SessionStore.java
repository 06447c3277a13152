/*
 * Reads the user id saved by the login and register tasks; -1, returned when none is stored, means
 * logged out.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {

    public Context context;

    public SessionStore(Context context) {
        this.context = context;
    }

    public long getUserId() {
        SharedPreferences prefs = context.getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE);
        return prefs.getLong("LoggedUserId", -1);
    }

    public boolean isLoggedIn() {
        return getUserId() != -1;
    }
}
