/*
 * Supplies gender labels from a string array resource as centred text rows, using the position as
 * the item id.
 */
package app.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.android.R;

public class GenderAdapter extends BaseAdapter {
	
    public int padding;
	public String[] genders;
	
	public GenderAdapter(Activity activity) {
		genders = activity.getResources().getStringArray(R.array.gender_array);
        padding = (int)activity.getResources().getDimension(R.dimen.gender_adapter_textview_vpadding);
	}
	
	@Override
	public int getCount() {
		return genders.length;
	}

	@Override
	public Object getItem(int position) {
		return genders[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are plain TextViews built in code with vertical padding read from resources. A
		// reused view is assumed to be one of these, and only its text changes.
		if (convertView == null) {
			TextView tv = new TextView(parent.getContext());
			convertView = tv;
			tv.setPadding(0, padding, 0, padding);
			tv.setGravity(Gravity.CENTER);
		}
		((TextView)convertView).setText(genders[position].toString());
		return convertView;
	}

}
