/*
 * Two one-statement arrays adding text columns for the user's signup date and last image edit.
 */
package app.db.schema;

public class UserMigrations {

	public static final String[] signupDateColumn = new String[] {
			"ALTER TABLE user ADD COLUMN signupDate text;",
	};
	public static final String[] lastImageEditColumn = new String[] {
			"ALTER TABLE user ADD COLUMN lastImageEdit text;",
	};
	
}
