/*
 * Two one-statement arrays, adding an integer type column and a text trackUUID column to
 * trainingLap.
 */
package app.db.schema;

public class TrainingLapMigrations {

	public static final String[] typeColumn = new String[] {
		"ALTER TABLE trainingLap ADD COLUMN type integer;",
	};

	public static final String[] trackUuidColumn = new String[] {
		"ALTER TABLE trainingLap ADD COLUMN trackUUID text;",
	};

}
