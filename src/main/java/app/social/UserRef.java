/*
 * Plain holder pairing a boxed user id, which may be null, with a user name.
 */
package app.social;

public class UserRef {

	public Long userId;
	public String userName;
	
}
