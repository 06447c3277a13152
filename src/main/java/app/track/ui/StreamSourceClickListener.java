/*
 * Maps the chosen stream-source dialog index to a StreamFragment filter: 0 shows all, 1 followers,
 * and any other index followings.
 */
package app.track.ui;

import android.content.DialogInterface;

public class StreamSourceClickListener implements DialogInterface.OnClickListener {
    public final StreamFragment f;

    public StreamSourceClickListener(StreamFragment trainingsFragment) {
        this.f = trainingsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
			StreamFragment.showAll(f);
        } else if (which == 1) {
			StreamFragment.selectFollowers(f);
        } else {
			StreamFragment.showFollowings(f);
        }
    }
}
