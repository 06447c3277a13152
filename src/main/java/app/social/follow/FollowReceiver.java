/*
 * Relays follow and unfollow events between users through broadcasts. buildIntent packs two User
 * parcelables and an action into an Intent. A subclass registered through register receives that
 * Intent in onReceive, which unpacks the same extras and dispatches to onFollowing or
 * onUnfollowing. Calls to register and unregister must be paired on the same receiver instance.
 */
package app.social.follow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.obtania.android.user.User;

public abstract class FollowReceiver extends BroadcastReceiver {

    public static final String TAG = FollowReceiver.class.getCanonicalName();

    public static final String FOLLOWING_ACTION =
            "com.obtania.android.social.following.action";

    public static final String UNFOLLOWING_ACTION =
            "com.obtania.android.social.unfollowing.action";

    public static final String BASE_USER_EXTRA =
            "com.obtania.android.social.following.action.base_user";

    public static final String TARGET_USER_EXTRA =
            "com.obtania.android.social.following.action.target_user";

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(FOLLOWING_ACTION);
        filter.addAction(UNFOLLOWING_ACTION);
        // From TIRAMISU on, the non-exported flag is passed so broadcasts sent by other apps are
        // not delivered. Older releases take no flag argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        // Android throws IllegalArgumentException if this receiver is not currently registered
        // with the given context.
        context.unregisterReceiver(this);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (FOLLOWING_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            User baseUser = bundle.getParcelable(BASE_USER_EXTRA);
            User targetUser = bundle.getParcelable(TARGET_USER_EXTRA);
            onFollowing(baseUser, targetUser);
        } else if (UNFOLLOWING_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            User baseUser = bundle.getParcelable(BASE_USER_EXTRA);
            User targetUser = bundle.getParcelable(TARGET_USER_EXTRA);
            onUnfollowing(baseUser, targetUser);
        } else {
            Log.e(TAG, new StringBuilder("Action not handled: ").append(intent.getAction()).toString());
        }
    }

    public abstract void onFollowing(User baseUser, User targetUser);

    public abstract void onUnfollowing(User baseUser, User targetUser);

    /**
     * A follow value of 0 selects the following action; every other value, for example 1 or -1,
     * selects unfollowing.
     */
    public static final Intent buildIntent(final User baseUser, final User targetUser, int follow) {
        Intent intent = new Intent();

        if (follow == 0) {
            intent.setAction(FollowReceiver.FOLLOWING_ACTION);
        } else {
            intent.setAction(FollowReceiver.UNFOLLOWING_ACTION);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(FollowReceiver.BASE_USER_EXTRA, baseUser);
        bundle.putParcelable(FollowReceiver.TARGET_USER_EXTRA, targetUser);
        intent.putExtras(bundle);

        return intent;
    }
}
