/*
 * Groups ALTER TABLE statements for the track table, one array per schema change. Each added
 * column starts null in existing rows, and re-running an array fails on the columns it already
 * added.
 */
package app.db.schema;

public class TrackMigrations {

	public static final String[] ytIdColumn = new String[] {
		"ALTER TABLE track ADD COLUMN ytId text;",
	};
	public static final String[] typeColumn = new String[] {
		"ALTER TABLE track ADD COLUMN type integer;",
	};
	/**
	 * Eight real columns: maximum and average slope, length and height difference, each split into
	 * rising and dropping.
	 */
	public static final String[] slopeColumns = new String[] {
		"ALTER TABLE track ADD COLUMN maxSlopeRising real;",
		"ALTER TABLE track ADD COLUMN maxSlopeDropping real;",
		"ALTER TABLE track ADD COLUMN avgSlopeRising real;",
		"ALTER TABLE track ADD COLUMN avgSlopeDropping real;",
		"ALTER TABLE track ADD COLUMN totalLengthRising real;",
		"ALTER TABLE track ADD COLUMN totalLengthDropping real;",
		"ALTER TABLE track ADD COLUMN heightDiffRising real;",
		"ALTER TABLE track ADD COLUMN heightDiffDropping real;",
	};
	
}
