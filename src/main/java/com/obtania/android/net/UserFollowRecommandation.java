/*
 * Merges two lists of users to follow into one list without repeats, kept in mixed. Second-level
 * users come first; active users are appended only when contains, and so User.equals, finds no
 * match; a null source is skipped.
 */
package com.obtania.android.net;

import com.obtania.android.user.User;

import java.util.ArrayList;
import java.util.List;

public class UserFollowRecommandation {
	public ArrayList<User> mixed;
	public ArrayList<User> topSecondLevelUsers;
	public ArrayList<User> topActiveUsers;
	
	
	/**
	 * Builds only while mixed is null, so later setter calls leave the cached list unchanged until
	 * buildMixedRecommandation runs again.
	 */
	public List<User> getMixedRecommendation(){
		if(mixed == null){
			buildMixedRecommandation();
		}
		return mixed;
	}
	
	public ArrayList<User> buildMixedRecommandation() {
		mixed = new ArrayList<User>();
		if (topSecondLevelUsers != null) {
			mixed.addAll(topSecondLevelUsers);
		}
		if (topActiveUsers != null) {
			for (User user : topActiveUsers) {
				if (!mixed.contains(user)) {
					mixed.add(user);
				}
			}
		}
		
		return mixed;
	}

	public ArrayList<User> getTopActiveUsers() {
		return topActiveUsers;
	}

	public ArrayList<User> getTopSecondLevelUsers() {
		return topSecondLevelUsers;
	}

	public void setTopActiveUsers(ArrayList<User> topActiveUsers) {
		this.topActiveUsers = topActiveUsers;
	}

	public void setTopSecondLevelUsers(ArrayList<User> topSecondLevelUsers) {
		this.topSecondLevelUsers = topSecondLevelUsers;
	}
	
}
