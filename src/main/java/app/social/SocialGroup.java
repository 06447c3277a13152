/*
 * Plain holder for a group's id, its name and its list of member references.
 */
package app.social;

import java.util.List;

public class SocialGroup {

	public String groupId;
	public String groupName;
	public List<UserRef> members;
	
}
