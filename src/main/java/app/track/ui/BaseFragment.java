package app.track.ui;

import android.support.v4.app.Fragment;

/**
 * The support-library Fragment that the app's form fragments extend (TrackSearchFormFragment).
 * Its subclasses and their hosts call only the Fragment members, so it adds none.
 */
public class BaseFragment extends Fragment {
}
