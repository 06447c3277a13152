/*
 * Holds three public integers, count, start and end, with no checks.
 */
package app.workout.model;

public class IntRange {
	
	public int count;
	public int start;
	public int end;

}
