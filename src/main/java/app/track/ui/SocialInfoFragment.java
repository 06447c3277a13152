/*
 * Uploads the user's Facebook token and auto-sync and auto-share flags through the REST client on
 * a background thread and reports the outcome to the host activity through SocialInfoListener. The
 * task records its result as a state code, 1 started, 2 succeeded, 3 failed, and notifyListener
 * maps that code to one listener callback. user and socialInfo must be set before uploadTask is
 * executed. The instance is retained, so a result that arrives while the fragment is paused is
 * delivered again from onResume.
 */
package app.track.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.User;

import app.social.SocialInfo;

/**
 * Non-UI fragment running the async task that uploads the social settings on server.
 */
public class SocialInfoFragment extends Fragment {

    public static final String TAG = SocialInfoFragment.class.getCanonicalName();

    public SocialInfoListener listener;

    public User user;

    public SocialInfo socialInfo;
    public SocialInfoTask uploadTask;

    /**
     * Default 0 matches no callback, so nothing is reported before the first upload starts.
     */
    public int state;
    /**
     * True while the upload task is running
     */
    public boolean uploading;
    public Exception error;


    public class SocialInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            state = 1;
            notifyListener();
        }

        @Override
        protected Void doInBackground(Void... params) {

            UserRESTClient restClient = new UserRESTClient();


            try {

                uploading = true;
                error = null;
                // Any exception from the upload lands in error, which onPostExecute turns into
                // state 3.
                restClient.updateSocialInfo(user, socialInfo.facebookToken, socialInfo.isFacebookAutoSync(), socialInfo.isFacebookAutoShare());
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            } finally {
                Log.d(TAG, "SocialInfo uploaded!!");
                uploading = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, so error is read only after the
            // background write finished.
            if (error != null) {
                state = 3;
            } else {
                state = 2;
            }
            // If the fragment is not resumed now, the state stays stored and onResume delivers it
            // later.
            dispatch(SocialInfoFragment.this);
        }
    }

    public SocialInfoFragment() {
    }

    /**
     * Notify the listener of the current upload state
     */
    public static void dispatch(SocialInfoFragment s) {
        s.notifyListener();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // Any host activity that does not implement SocialInfoListener fails here with a
            // ClassCastException carrying the activity's description.
            listener = (SocialInfoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                                         + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A result reached while paused is replayed here; state keeps its last value, so the same
        // callback can fire again on every resume.
        notifyListener();
    }

    /**
     * Notify the listener of the current upload state
     */
    public final void notifyListener() {
        if (isResumed() && (listener != null)) {

            switch (state) {
            case 1:
                listener.onUploadStarted(this);
                break;
            case 2:
                listener.onUploadSucceeded(this);
                break;
            case 3:
                listener.onUploadFailed(this);
                break;
            default:
                // Unknown state, do nothing
            }
        }
    }

    /**
     * Callback registered for the activity
     */
    public static interface SocialInfoListener {

        public void onUploadStarted(SocialInfoFragment commandsFragment);

        public void onUploadSucceeded(SocialInfoFragment commandsFragment);

        public void onUploadFailed(SocialInfoFragment commandsFragment);
    }
}
