/*
 * Feeds a spinner from four parallel resource arrays: names, integer values, icons and tint
 * colours, all indexed by position. Each row shows the tinted icon and the name, with child views
 * cached in a ViewHolder stored in the row's tag.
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
import com.obtania.android.logic.Mode;

public class ModeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	public Activity activity;
	public LayoutInflater inflater;
	public String[] names;
	public int[] values;
	public TypedArray drawables;
	public TypedArray colors;
	
	public ModeSpinnerAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		names = this.activity.getResources().getStringArray(R.array.modes_string);
		values = this.activity.getResources().getIntArray(R.array.modes_int_values);
		drawables = this.activity.getResources().obtainTypedArray(R.array.modes_drawable);
		colors = activity.getResources().obtainTypedArray(R.array.modes_colors);
	}
	
	public class ViewHolder {
		public ImageView icon;
		public TextView nameText;
	}

	@Override
	public int getCount() {
		// The count follows the values array, so the names, icons and colours arrays need at least
		// as many entries.
		return values.length;
	}

	@Override
	public Object getItem(int position) {
		// A new Mode is built from the integer value on every call, so callers never share an
		// instance.
		return new Mode(values[position]);
	}

	@Override
	public long getItemId(int position) {
		// The id is the mode's integer value, not its position.
		return values[position];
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
		// A missing icon gives -1 and a missing colour gives 0. Both the icon and its multiply
		// tint are set on every bind, so a reused row takes on the new position's look.
		viewHolder.icon.setImageResource(drawables.getResourceId(position, -1));
		viewHolder.icon.setColorFilter(colors.getColor(position, 0), PorterDuff.Mode.MULTIPLY);
		viewHolder.nameText.setText(names[position]);
		return convertView;
	}

}
