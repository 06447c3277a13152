/*
 * One array of two statements adding text name and lastEdit columns to trackNote.
 */
package app.db.schema;

public class TrackNoteMigrations {

	public static final String[] nameAndEditColumns = new String[] {
		"ALTER TABLE trackNote ADD COLUMN name text;",
		"ALTER TABLE trackNote ADD COLUMN lastEdit text;",
	};
	
}
