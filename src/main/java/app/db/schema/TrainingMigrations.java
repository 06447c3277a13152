/*
 * Groups ALTER TABLE statements for the training table, one array per schema change. Each added
 * column starts null in rows that already exist, and re-running an array fails on the columns it
 * already added.
 */
package app.db.schema;

public class TrainingMigrations {

	public static final String[] notesColumn = new String[] {
			"ALTER TABLE training ADD COLUMN notes text;",
			
	};
	public static final String[] ytIdColumn = new String[] {
			"ALTER TABLE training ADD COLUMN ytId text;",
			
	};
	/**
	 * Three columns in one step: a text group training reference plus integer status and total
	 * height difference.
	 */
	public static final String[] groupColumns = new String[] {
			"ALTER TABLE training ADD COLUMN groupTrainingUuid text;",
			"ALTER TABLE training ADD COLUMN status integer;",
			"ALTER TABLE training ADD COLUMN totalHeightDiff integer;",
	};
	/**
	 * Fifteen real columns: rising and dropping pairs for maximum and average slope, length,
	 * height difference, time, maximum and average speed, plus burned calories.
	 */
	public static final String[] statsColumns = new String[] {
		"ALTER TABLE training ADD COLUMN maxSlopeRising real;",
		"ALTER TABLE training ADD COLUMN maxSlopeDropping real;",
		"ALTER TABLE training ADD COLUMN avgSlopeRising real;",
		"ALTER TABLE training ADD COLUMN avgSlopeDropping real;",
		"ALTER TABLE training ADD COLUMN totalLengthRising real;",
		"ALTER TABLE training ADD COLUMN totalLengthDropping real;",
		"ALTER TABLE training ADD COLUMN heightDiffRising real;",
		"ALTER TABLE training ADD COLUMN heightDiffDropping real;",
		"ALTER TABLE training ADD COLUMN totalTimeRising real;",
		"ALTER TABLE training ADD COLUMN totalTimeDropping real;",
		"ALTER TABLE training ADD COLUMN maxSpeedRising real;",
		"ALTER TABLE training ADD COLUMN maxSpeedDropping real;",
		"ALTER TABLE training ADD COLUMN avgSpeedRising real;",
		"ALTER TABLE training ADD COLUMN avgSpeedDropping real;",
		"ALTER TABLE training ADD COLUMN burnedCalories real;",
	};
}
