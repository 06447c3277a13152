/*
 * Supplies a spinner of note types from parallel arrays of names, integer flag values and icons
 * indexed by position, and maps a flag back to that position.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.obtania.android.R;

public class TrackNoteTypeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	public LayoutInflater inflater;
	public String[] names;
	public int[] values;
	public TypedArray drawables;
	
	public TrackNoteTypeSpinnerAdapter(Activity activity) {
		Resources res = activity.getResources();
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		names = res.getStringArray(R.array.track_note_types_string);
		values = res.getIntArray(R.array.track_note_types_int_values);
		drawables = res.obtainTypedArray(R.array.track_note_types_drawable);
	}

	@Override
	public int getCount() {
		return values.length;
	}

	@Override
	public Object getItem(int position) {
		// Both the item and the id are the integer flag, not the position.
		return values[position];
	}

	@Override
	public long getItemId(int position) {
		return values[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated with no parent and reused afterwards; its two views are looked up by
		// id each time.
		if (convertView == null) convertView = inflater.inflate(R.layout.track_note_type_spinner_row, null);
		((ImageView)convertView.findViewById(R.id.TrackNoteTypeSpinnerRowImage)).setImageResource(drawables.getResourceId(position, -1));
		((TextView)convertView.findViewById(R.id.TrackNoteTypeSpinnerRowNameText)).setText(names[position]);
		return convertView;
	}

	// Maps a note type flag to its index in the type resource arrays
	public static final int typeToIndex(int type) {
		// Flags 0, 1 and 2 keep their value, while 4 and 8 become 3 and 4, so the resource arrays
		// need these five entries in that order. Any other value, such as 3 or 16, maps to 0.
		switch (type) {
		case 0: return 0;
		case 1: return 1;
		case 2: return 2;
		case 4: return 3;
		case 8: return 4;
		default: return 0;
		}
	}
}
