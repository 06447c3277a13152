package app.ui;

import android.support.v4.view.ViewPager;

import com.obtania.android.TrackRecordingActivity;

/**
 * Pager listener whose first two callbacks are empty; only b reacts.
 */
public class TrackPagerListener
implements ViewPager.j {

    public final TrackRecordingActivity activity;

    public TrackPagerListener(final TrackRecordingActivity recordingActivity) {
        activity = recordingActivity;
    }

    @Override
    public void a(int value){}

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels){}

    @Override
    public void b(int position){
        // The options menu is rebuilt on every call; the position itself is ignored.
        activity.supportInvalidateOptionsMenu();
    }
}
