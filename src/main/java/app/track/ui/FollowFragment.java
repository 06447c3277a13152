/*
 * Runs follow, unfollow and follow-status checks for targetUser on behalf of currentUser, using
 * the REST client on background threads, and turns each outcome into a follow-button change on a
 * ProfileFragment listener. Both tasks share this fragment's fields: mode picks the action, error
 * and busy are written from the background thread, and state holds an int code that notifyListener
 * reads. currentUser, targetUser and mode must be set before a task is executed. Retaining the
 * instance keeps these fields and any running task across activity recreation, and the attach and
 * resume callbacks replay the stored state.
 */
package app.track.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.obtania.android.R;
import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.User;

import app.social.follow.FollowReceiver;

/**
 * Fragment in charge to follow or unfollow an user.
 */
public class FollowFragment extends Fragment {

    public static final String TAG = FollowFragment.class.getCanonicalName();

    public FollowListener listener;

    /**
     * Codes read by notifyListener: 1 task starting, 2 or 3 following or not after a follow task,
     * 4 failed, 5 or 6 following or not after a check task; the default 0 matches no case.
     */
    public int state;
    /**
     * Error to dispatch
     */
    public Exception error;
    /**
     * True while a task is running
     */
    public boolean busy;
    /**
     * FollowTask follows when this is 1 and unfollows for any other value; CheckFollowTask queries
     * the server only when it is 0.
     */
    public int mode;
    public User currentUser;
    public User targetUser;

    public FollowTask followTask;
    public CheckFollowTask checkTask;


    /**
     * Object to run when executing a follow network request
     *
     */
    public class FollowTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the listener shows
            // the running button while the request is pending.
            state = 1;
            notifyListener();
        }

        @Override
        protected Void doInBackground(Void... params) {

            UserRESTClient restClient = new UserRESTClient();

            try {
                busy = true;
                error = null;
                Intent intent;
                if (mode == 1) {
                    // youAreFollower changes only after the REST call returns without throwing, so
                    // on failure it keeps the last known value; the broadcast code is 0 for follow
                    // and 1 for unfollow.
                    restClient.followUser(currentUser.uuid, targetUser.uuid);
                    targetUser.youAreFollower = true;
                    intent = FollowReceiver.buildIntent(currentUser, targetUser, 0);
                } else {
                    restClient.unfollowUser(currentUser.uuid, targetUser.uuid);
                    targetUser.youAreFollower = false;
                    intent = FollowReceiver.buildIntent(currentUser, targetUser, 1);
                }
                // Reached only when the server call succeeded; any exception skips the broadcast
                // and is stored in error.
                getActivity().sendBroadcast(intent);

            } catch (Exception e) {
                e.printStackTrace();

                error = e;
            } finally {
                Log.d(TAG, "doInBackground completed with mode " + mode + " and userToFollowId " + targetUser.uuid);
                busy = false;
                // Resetting mode to 0 after every run lets a later CheckFollowTask query the
                // server, since it skips the request for any other mode.
                mode = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // For example, a successful follow has set youAreFollower to true, so isFollowing()
            // gives state 2 and the unfollow button.
            if (getError(FollowFragment.this) != null) {
                state = 4;
            } else if (isFollowing()) {
                state = 2;
            } else {
                state = 3;
            }
            notifyListener();
        }
    }


	/**
	 * Object to run when executing a follow network request. This fetch the status from the server, always assuming the current user.
	 *
	 */
	public class CheckFollowTask extends AsyncTask<Void, Void, Void> {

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
				busy = true;
				error = null;

				// With a nonzero mode nothing is fetched, and the resulting state 5 or 6 reflects
				// the value already held in targetUser.
				if (mode == 0) {
					boolean youAreFollower = restClient.areYouFollower(currentUser.uuid, targetUser.uuid);
					targetUser.youAreFollower = youAreFollower;
				}

			} catch (Exception e) {
				e.printStackTrace();

				error = e;
			} finally {
				Log.d(TAG, "doInBackground completed with mode " + mode + " and userToFollowId " + (targetUser != null ? targetUser
					.uuid : null));
				busy = false;
				mode = 0;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Codes 5 and 6 are separate from 2 and 3, yet notifyListener shows the same buttons
			// for them.
			if (getError(FollowFragment.this) != null) {
				state = 4;
			} else if (isFollowing()) {
				state = 5;
			} else {
				state = 6;
			}
			notifyListener();
		}
	}

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof FollowListener) {
            listener = (FollowListener) context;

            // Replays the stored state right away, so an activity attached after a task finished
            // still sees the result once resumed.
            notifyListener();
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
        notifyListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyListener does nothing while the fragment is not resumed, so this call delivers any
        // state reached while paused.
        notifyListener();
    }

    /**
     * Update the follow button of the listener for the current state.
     */
    public final void notifyListener() {

        // Only a ProfileFragment listener has the follow button; any other FollowListener, such as
        // a host activity stored by onAttach, is not told.
        if (isResumed() && (listener instanceof ProfileFragment)) {
            switch (state) {
            case 1:
                ((ProfileFragment) listener).profileInfoFragment.showRunningButton();
                break;
            case 2:
                ((ProfileFragment) listener).profileInfoFragment.showUnfollowButton();
                break;
            case 3:
                ((ProfileFragment) listener).profileInfoFragment.showFollowButton();
                break;
			case 4:
				Toast.makeText(((ProfileFragment)listener).getActivity(), ((ProfileFragment)listener).getString(R.string.profile_follow_action_failed), Toast.LENGTH_LONG).show();
				// youAreFollower still holds the value from before the failed call, so the button
				// falls back to it; for example, a failed unfollow of a followed user shows the
				// toast and keeps the unfollow button.
				if (isFollowing()) {
					((ProfileFragment) listener).profileInfoFragment.showUnfollowButton();
				} else {
					((ProfileFragment) listener).profileInfoFragment.showFollowButton();
				}
				break;
			case 5:
				((ProfileFragment) listener).profileInfoFragment.showUnfollowButton();
                break;
            case 6:
                ((ProfileFragment) listener).profileInfoFragment.showFollowButton();
                break;
            default:
                // Unknown state, do nothing
            }
        }
    }

    /**
     * Has no methods; it serves only as the type check in onAttach.
     */
    public interface FollowListener {
    }

	public static Exception getError(FollowFragment fragment) {
		return fragment.error;
	}

    public boolean isFollowing() {
        // Reads targetUser directly, so targetUser must be set before any task finishes or state
        // is replayed.
        return targetUser.youAreFollower;
    }
}
