/*
 * Exchanges either a Facebook token or an email and password for a LoginToken by posting to the
 * server's token endpoint in the background. On the main thread a non-null token is saved with the
 * user id and an email into the LoggedStorageUtil preferences that SessionStore reads, then the
 * progress dialog is closed and the login activity finishes; a null token is reported through
 * onLoginFail. callback must be a LoginActivity.LoginListener, because onPostExecute casts to it,
 * and nothing is stored when it is null.
 */
package app.session;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obtania.android.LoginActivity;
import com.obtania.android.net.RestService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.session.SessionInfoPrompt;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TokenLoginTask extends AsyncTask<String, Void, LoginToken> {

    public static final String TAG = TokenLoginTask.class.getName();

    public LoginCallback callback;

    /**
     * One Gson instance per task, used by both login branches.
     */
    public Gson gson = new GsonBuilder().create();

    /**
     * Returns null on a 403 or any other answer than 200, an unreachable host or any other
     * exception, so callers only need to check for null.
     */
    @Override
    public LoginToken doInBackground(String... args) {
        // A single argument is a Facebook token, otherwise email and password
        if (args.length == 1) {
            String fbToken = args[0];
            HttpClient client = new DefaultHttpClient();
            try {
                // owner comes from SessionInfoPrompt and is sent with both kinds of login.
                String owner = SessionInfoPrompt.getOwner();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("fb-token", fbToken));
                params.add(new BasicNameValuePair("owner", owner));

                HttpPost method = new HttpPost(RestService.SERVER_URL + "ws/token");
                method.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse response = client.execute(method);

                // 403 is a rejected login; only a 200 answer is parsed as a token body, so server
                // errors fail the login too.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                    Log.w(TAG, "Login failed for Fb User. StatusCode of the server: " + response.getStatusLine().getStatusCode());
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // An empty 200 body parses to null, which onPostExecute treats like a failed
                    // login.
                    return gson.fromJson(new InputStreamReader(response.getEntity().getContent()), LoginToken.class);
                }

            } catch (HttpHostConnectException e) {
                Log.e(TAG, "Network unreachable", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e, e);
            } finally {
                // Releases the connection and its socket once the answer is read.
                client.getConnectionManager().shutdown();
            }

        } else {
            // Every argument count other than one takes this branch; with fewer than two, the
            // array access throws out of doInBackground before any client is created.
            String email = args[0];
            String password = args[1];
            HttpClient client = new DefaultHttpClient();
            try {
                String owner = SessionInfoPrompt.getOwner();

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new BasicNameValuePair("email", email));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("owner", owner));

                HttpPost method = new HttpPost(RestService.SERVER_URL + "ws/token");
                method.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse response = client.execute(method);

                // Same status handling as the Facebook branch, with the email written to the
                // warning log.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                    Log.w(TAG, "Login failed for user " + email + ". StatusCode of the server: " + response.getStatusLine().getStatusCode());
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return gson.fromJson(new InputStreamReader(response.getEntity().getContent()), LoginToken.class);
                }

            } catch (HttpHostConnectException e) {
                Log.e(TAG, "Network unreachable", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e, e);
            } finally {
                // Releases the connection and its socket once the answer is read.
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(LoginToken token) {
        if (callback != null) {
            if (token == null) {
                ((LoginActivity.LoginListener) callback).onLoginFail();
            } else {
                LoginActivity.LoginListener listener = (LoginActivity.LoginListener) callback;
                LoginActivity activity = listener.activity;

                // Id and token go through separate editors, each committed synchronously before
                // the activity finishes.
                SharedPreferences.Editor idEditor = activity.getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE).edit();
                idEditor.putLong("LoggedUserId", token.getUserId());
                idEditor.commit();

                SharedPreferences.Editor tokenEditor = activity.getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE).edit();
                tokenEditor.putString("LoggedUserToken", token.getToken());
                tokenEditor.commit();

                // Prefer the email known to the listener, else the one typed in the form
                String email = listener.email;
                if (email != null) {
                    SharedPreferences.Editor emailEditor = activity.getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE).edit();
                    emailEditor.putString("LoggedUserEmail", email);
                    emailEditor.commit();
                } else {
                    // Trimmed so spaces around the typed address are not stored.
                    String typedEmail = activity.emailField.getText().toString().trim();
                    SharedPreferences.Editor emailEditor = activity.getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE).edit();
                    emailEditor.putString("LoggedUserEmail", typedEmail);
                    emailEditor.commit();
                }

                // cancel dismisses the dialog; setProgressDialog with null then clears the
                // activity's reference to it.
                ProgressDialog progressDialog = activity.progressDialog;
                if (progressDialog != null) {
                    progressDialog.cancel();
                    LoginActivity.setProgressDialog(activity, null);
                }
                // Result code 1 is passed back to the activity that started the login for a
                // result.
                activity.setResult(1);
                activity.finish();
                // Dropping the activity's reference to this task after finish.
                activity.loginTask = null;
            }
        } else {
            // Without a callback the token is neither stored nor acted on, only logged.
            Log.d(TAG, "Listener is null. Token was " + token);
        }
    }

    /**
     * Declares nothing; the stored instance is cast to LoginActivity.LoginListener.
     */
    public interface LoginCallback {
    }
}
