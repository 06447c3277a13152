/*
 * Wraps an integer mode id, finds its position in the app's mode-id resource array, and bases
 * equality and hashing on the id alone.
 */
package com.obtania.android.logic;

import com.obtania.android.MainApp;
import com.obtania.android.R;

/**
 * A sport mode (also a track's access mode). The id is a single bit, 1 to 2048, and is the value
 * stored in the database and sent to the server as a bare integer.
 */
public class Mode {

	public int id;

	public Mode(int id) {
		this.id = id;
	}

	/**
	 * The position of the mode id in R.array.modes_int_values, which is also its row in the
	 * parallel modes_string, modes_drawable and modes_colors arrays; -1 when the id is not listed.
	 */
	public static int indexOf(int id) {
		// The array is read from resources on every call and the first matching position is
		// returned: values {1, 2, 4} and id 4 give 2.
		int[] values = MainApp.instance.getResources().getIntArray(R.array.modes_int_values);
		for (int i = 0; i < values.length; i++) {
			if (values[i] == id) return i;
		}
		return -1;
	}

	/**
	 * Modes are equal when their ids are, so they can be used as map keys.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Mode && ((Mode) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "Mode [id=" + id + "]";
	}
}
