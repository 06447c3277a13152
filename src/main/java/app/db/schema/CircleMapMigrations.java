/*
 * Holds one SQL statement that adds a text date column to circleMap.
 */
package app.db.schema;

public class CircleMapMigrations {

	public static final String[] dateColumn = new String[] {
			"ALTER TABLE circleMap ADD COLUMN date text;",
	};
	
}
