/*
 * Builds navigation drawer rows from a title array and an icon array, with row 0 reserved for the
 * signed-in user's profile. Every call inflates a fresh row: the profile layout for position 0 and
 * the regular layout for the rest. Both layouts are read through the same image and text ids. The
 * count comes from the titles array, not from the adapter's own item list.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.user.User;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Silences lint's check that obtained TypedArrays are recycled; the icons array is held for the
 * adapter's whole life.
 */
@SuppressLint("Recycle")
public class NavigationDrawerAdapter extends ArrayAdapter<String> {

	public NavigationDrawerAdapter(Context context) {
		super(context, R.layout.navigation_drawer_row);
		titles = context.getResources().getStringArray(R.array.NavigationDrawerTitles);
		icons = context.getResources().obtainTypedArray(R.array.NavigationDrawerDrawables);
	}

	public String[] titles;
	public TypedArray icons;


	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView; 
		if (position > 0) {
	        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.navigation_drawer_row, parent, false);
		} else {
	        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.navigation_drawer_profile_row, parent, false);
		}
		ImageView imageView = (ImageView)rowView.findViewById(R.id.NavigationDrawerRowImage);
		TextView textView = (TextView)rowView.findViewById(R.id.NavigationDrawerRowText);

		// When no user is signed in, row 0 falls back to the first title and icon but keeps the
		// profile layout.
		if (position == 0 && MainApp.instance.getCurrentUser() != null) {
	
			User user = MainApp.instance.getCurrentUser();
			textView.setText(user.getFullName());
			// The gender-chosen icon stands in while loading, for an empty path and on failure.
			// The picture itself is read from a local file path through the file URI scheme.
			int icon = user.gender?R.drawable.female_icon:R.drawable.male_icon;
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.cloneFrom(MainApp.instance.getImageOptions());
			builder.showImageOnLoading(icon);
			builder.showImageForEmptyUri(icon);
			builder.showImageOnFail(icon);
			DisplayImageOptions options = builder.build();
			ImageLoader.getInstance().displayImage("file://"+MainApp.instance.getLoggedPicturePath(), imageView, options);
		} else {
			textView.setText(titles[position]);
			imageView.setImageResource(icons.getResourceId(position, -1));
			// Only position 1 is tinted light blue. Because rows are never reused, the tint cannot
			// carry over to another row.
			if (position == 1) {
				imageView.setColorFilter(getContext().getResources().getColor(R.color.obtania_light_blue),PorterDuff.Mode.MULTIPLY);
			}
		}
		return rowView;
	}
}
