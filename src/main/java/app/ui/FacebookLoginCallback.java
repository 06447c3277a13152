/*
 * Receives the Facebook Graph user request result and, when a response is present, passes the
 * user's email and the session's access token to LoginActivity.login with a null first argument.
 * Any exception is printed and logged and then swallowed, including one from a null user, so login
 * is not attempted.
 */
package app.ui;

import android.util.Log;

import com.obtania.android.LoginActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

public class FacebookLoginCallback implements Request.GraphUserCallback {
    public final LoginActivity activity;
    public final Session session;

    public FacebookLoginCallback(LoginActivity loginActivity, Session facebookSession) {
        activity = loginActivity;
        session = facebookSession;
    }

    @Override
    public void onCompleted(GraphUser user, Response response) {
        if (response != null) {
            try {
                String userName = user.getName();
                String mail = (String) user.getProperty("email");
                Log.i(LoginActivity.TAG, "Name: " + userName + " Email: " + mail);
                String authToken = session.getAccessToken();
                activity.login(null, authToken, mail);
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.w(LoginActivity.TAG, "Exception e");
            }
        }
    }
}
