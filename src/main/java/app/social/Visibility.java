/*
 * Records who may see an item, either everyone or a sorted set of user references. It converts
 * that to one string and back: serialize writes "everyone", or a pipe before each user, and parse
 * reverses it.
 */
package app.social;

import java.util.Set;
import java.util.TreeSet;

public class Visibility {

	public static final Visibility EVERYONE = new Visibility(true);
	
	public boolean everyone;
	public Set<String> users = new TreeSet<String>();
	public Visibility() {}
	public Visibility(boolean everyone) {
		this();
		this.everyone = everyone;
	}
	/**
	 * Null input gives null. Blank input gives no users with everyone false. Empty pieces are
	 * skipped, so "|a|b" yields users a and b.
	 */
	public static Visibility parse(String value) {
		if (value == null) return null;
		
		Visibility visibility = new Visibility();
		if (value.trim().length() == 0) {
			return visibility;
		}
		if (value.equals("everyone")) {
			visibility.everyone = true;
		}
		else {
			// split on the literal pipe separator written by serialize()
			for (String ref : value.split("\\|")) {
				if (ref.length() > 0) {
					visibility.users.add(ref);
				}
			}
		}
		return visibility;
	}
	
	/**
	 * The copy shares src's users set, so adding a user through either object changes both.
	 */
	public static Visibility copy(Visibility src) {
		Visibility copy = new Visibility();
		copy.users = src.users;
		copy.everyone = src.everyone;
		return copy;
	}
	
	public String serialize() {
		if (everyone) return "everyone";
		
		String str = "";
		for (String ref : users) {
			str = str + "|" + ref;
		}
		return str;
	}
	
	@Override
	public String toString() {
		return serialize();
	}
}
