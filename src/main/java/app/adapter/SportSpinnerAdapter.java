/*
 * Feeds a spinner from resource arrays of display names, string values and icons, indexed by
 * position. The string value is the item and the position is the id. Rows reuse the mode spinner
 * row layout and cache their views in a ViewHolder held in the tag.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.obtania.android.R;

public class SportSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	public Activity activity;
	public LayoutInflater inflater;
	public String[] names;
	public String[] values;
	public TypedArray drawables;
	public TypedArray colors;
	
	public SportSpinnerAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		names = this.activity.getResources().getStringArray(R.array.sports_string);
		values = this.activity.getResources().getStringArray(R.array.sports_string_values);
		drawables = this.activity.getResources().obtainTypedArray(R.array.sports_drawable);
		// Tints come from the modes colour array and are shifted by one position in getView.
		colors = activity.getResources().obtainTypedArray(R.array.modes_colors);
	}
	
	public class ViewHolder {
		public ImageView icon;
		public TextView nameText;
	}

	@Override
	public int getCount() {
		// The count follows the values array; names and drawables need at least as many entries.
		return values.length;
	}

	@Override
	public Object getItem(int position) {
		return values[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder)convertView.getTag();
		} else {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mode_spinner_row, null);
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.ModeSpinnerRowImage);
			viewHolder.nameText = (TextView)convertView.findViewById(R.id.ModeSpinnerRowNameText);
			convertView.setTag(viewHolder);
		}
		viewHolder.icon.setImageResource(drawables.getResourceId(position, -1));
		// Position 0 stays untinted, and passing null clears any tint a reused row still carried.
		// A position p above 0 takes colour p-1, so position 1 uses the first colour; a missing
		// entry yields 0.
		if (position > 0) {
            viewHolder.icon.setColorFilter(colors.getColor(position-1, 0), PorterDuff.Mode.MULTIPLY);
		}
        else                                
        {                               
            viewHolder.icon.setColorFilter(null);
        } 
		viewHolder.nameText.setText(names[position]);
		return convertView;
	}

}
