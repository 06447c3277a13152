/*
 * Holds a growable list of IntRange items, empty when created.
 */
package app.workout.model;

import java.util.ArrayList;
import java.util.List;

public class MeasureList {

	public List<IntRange> items = new ArrayList<IntRange>();
	
}
