/*
 * Posts a signup form in the background and, back on the main thread, either saves the returned
 * user id and token to the LoggedStorageUtil preferences and finishes the registering activity, or
 * cancels the progress dialog and shows an error. doInBackground reduces the HTTP outcome to a
 * status in RegisterResult that onPostExecute branches on. callback must be set before execution
 * and be a RegisterActivityCallback, since it is cast to that type; with callback null nothing
 * happens on completion.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obtania.android.R;
import com.obtania.android.RegisterActivity;
import com.obtania.android.net.RestService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.ui.RegisterActivityCallback;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegisterTask extends AsyncTask<String, Void, RegisterResult> {

    public static final String TAG = RegisterTask.class.getName();

    public Context context;

    public Gson gson;

    public RegisterCallback callback;

    public RegisterTask(Context context) {
        this.context = context;
        this.gson = new GsonBuilder().create();
    }

    @Override
    public RegisterResult doInBackground(String... args) {
        final RegisterResult result = new RegisterResult();
        // Stays 10 unless the server answers 409 or returns a token with 200.
        result.status = 10;

        // Arguments are positional: first name, last name, email, password, city, country, sport,
        // gender, owner. Fewer than nine throws here, outside the try, before any request is made.
        final String firstName = args[0];
        final String lastName = args[1];
        final String email = args[2];
        final String password = args[3];
        final String city = args[4];
        final String country = args[5];
        final String sport = args[6];
        final String gender = args[7];
        final String owner = args[8];

        DefaultHttpClient httpClient = new DefaultHttpClient();

        LoginToken loggedUser;

        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", firstName));
            params.add(new BasicNameValuePair("surname", lastName));
            params.add(new BasicNameValuePair("gender", gender));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("city", city));
            params.add(new BasicNameValuePair("country", country));
            params.add(new BasicNameValuePair("sport", sport));
            params.add(new BasicNameValuePair("owner", owner));

            // The lang query value comes from the pref_language string resource.
            HttpPost method = new HttpPost(RestService.SERVER_URL + "ws/signup?lang=" + context.getString(R.string.pref_language));
            method.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpClient.execute(method);
            // 409 means the email exists; only a 200 answer is parsed as a token body.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT) {
                Log.w(TAG, "Email " + email + " is already registered");
                result.status = 100;
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // A 200 with an empty body makes Gson return null, which leaves status 10.
                loggedUser = gson.fromJson(new InputStreamReader(response.getEntity().getContent()), LoginToken.class);
                if (loggedUser != null) {
                    result.user = loggedUser;
                    result.status = 0;
                }
            }
        } catch (Exception e) {
            // Network or parse failures are only logged; status keeps whatever value it had, 10 or
            // 100.
            e.printStackTrace();
        } finally {
            // Runs on every path, so the client's connections are released even after an
            // exception.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    public void onPostExecute(RegisterResult result) {
        if (callback != null) {
            if (result.getStatus() == 0) {
                LoginToken user = result.user;
                RegisterActivityCallback listener = (RegisterActivityCallback) callback;
                RegisterActivity activity = listener.activity;

                // Same preferences file and keys that SessionStore and TokenLoginTask use; commit
                // writes synchronously on the main thread.
                SharedPreferences.Editor idEditor = activity.getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE).edit();
                idEditor.putLong("LoggedUserId", user.getUserId());
                idEditor.commit();

                SharedPreferences.Editor tokenEditor = activity.getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE).edit();
                tokenEditor.putString("LoggedUserToken", user.getToken());
                tokenEditor.commit();

                RegisterActivity.getProgressDialog(listener.activity).cancel();
                // Result code 10 is passed back to the activity that started registration for a
                // result.
                listener.activity.setResult(10);
                listener.activity.finish();
            } else {
                RegisterActivityCallback listener = (RegisterActivityCallback) callback;
                // The dialog is cancelled on both failure paths before the message is chosen.
                RegisterActivity.getProgressDialog(listener.activity).cancel();
                if (result.getStatus() == 100) {
                    listener.activity.duplicateEmailLabel.setVisibility(View.VISIBLE);
                    RegisterActivity activity = listener.activity;
                    // Remember the rejected email so the form can flag it
                    activity.textWatcher.duplicateEmail = activity.emailField.getText().toString().trim();
                    Toast.makeText(listener.activity.getApplicationContext(),
                            listener.activity.getString(R.string.register_dialog_fail_duplicate_message), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(listener.activity.getApplicationContext(),
                            listener.activity.getString(R.string.register_dialog_fail_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Declares nothing; onPostExecute casts the stored instance to RegisterActivityCallback.
     */
    public interface RegisterCallback {
    }
}
