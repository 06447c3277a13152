/*
 * Shows track notes as rows with a type icon, name, relative date and note text. Views are reused
 * when offered but looked up by id on every bind.
 */
package app.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.android.R;
import com.obtania.android.track.TrackNote;

import app.util.DateUtils;

import java.util.List;

public class TrackNoteAdapter extends ArrayAdapter<TrackNote> {

	public TypedArray drawables;
	
	public TrackNoteAdapter(Context context, List<TrackNote> objects) {
		super(context, R.layout.track_note_row, objects);
		// Icons come from the same drawable array the note type spinner uses, so both adapters
		// must index it the same way.
		drawables = context.getResources().obtainTypedArray(R.array.track_note_types_drawable);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.track_note_row, parent, false);
		}
		ImageView imageView = (ImageView)convertView.findViewById(R.id.TrackNoteRowImage);
		TextView dateText = (TextView) convertView.findViewById(R.id.TrackNoteRowDateText);
		TextView nameText = (TextView) convertView.findViewById(R.id.TrackNoteRowNameText);
		TextView descriptionText = (TextView) convertView.findViewById(R.id.TrackNoteRowDescriptionText);
		
		// The note's type flag becomes an array index through
		// TrackNoteTypeSpinnerAdapter.typeToIndex. An unrecognised type falls back to the first
		// icon, and a missing resource gives -1.
		imageView.setImageResource(drawables.getResourceId(TrackNoteTypeSpinnerAdapter.typeToIndex(getItem(position).type), -1));
		nameText.setText(getItem(position).name);
		dateText.setText(DateUtils.formatRelativeTime(getItem(position).date, null, false));
		descriptionText.setText(getItem(position).note);
		
		return convertView;
	}
}
