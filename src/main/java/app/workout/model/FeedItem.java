package app.workout.model;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.UserProxy;
import com.obtania.android.user.User;

import app.social.Visibility;

/**
 * Common view of a feed entry: its user, date string, mode, name, visibility and key. Entries are
 * comparable, so they can be ordered.
 */
public interface FeedItem extends Comparable<FeedItem>{

	void setUser(User user);
	
	String getDate();
	
	UserProxy getUserProxy();
	
	Mode getMode();
	
	String getName();

	Visibility getVisibility();

	String getKey();

}
