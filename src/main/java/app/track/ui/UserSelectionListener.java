/*
 * Callback receiving the user chosen from a list.
 */
package app.track.ui;

import com.obtania.android.user.User;

public interface UserSelectionListener{
	public void onUserSelected(User user);
}
