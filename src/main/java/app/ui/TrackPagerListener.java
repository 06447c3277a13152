/*
 * Keeps the recording screen's options menu in step with the visible page: every page selection
 * asks TrackRecordingActivity to rebuild its menu, whatever the position.
 */
package app.ui;

import android.support.v4.view.ViewPager;

import com.obtania.android.TrackRecordingActivity;

/**
 * Pager listener whose first two callbacks are empty; only onPageSelected reacts.
 */
public class TrackPagerListener
implements ViewPager.OnPageChangeListener {

    public final TrackRecordingActivity activity;

    public TrackPagerListener(final TrackRecordingActivity recordingActivity) {
        activity = recordingActivity;
    }

    @Override
    public void onPageScrollStateChanged(int value){}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

    @Override
    public void onPageSelected(int position){
        activity.supportInvalidateOptionsMenu();
    }
}
