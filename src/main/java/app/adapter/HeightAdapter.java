/*
 * Offers 151 centred height rows, N/A followed by 100 to 249 cm, with ids and a reverse lookup
 * that map between heights and positions.
 */
package app.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.android.R;

public class HeightAdapter extends BaseAdapter {

	public static String heights[] = new String[150+1];
	public int padding;
	
	public HeightAdapter(Activity activity) {
        padding = (int)activity.getResources().getDimension(R.dimen.height_adapter_textview_vpadding);
	}
	
	static {
		// The table is static, so it is filled once and shared by all instances. Slot 1+(h-100)
		// holds h cm: slot 1 is 100 cm and slot 150 is 249 cm.
		heights[0] = "N/A";
		for (int i = 100; i < 250; i++) {
			heights[1+(i-100)] = i+" cm";
		}
	}
	
	@Override
	public int getCount() {
		return 150+1;
	}

	@Override
	public Object getItem(int position) {
		return heights[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the height in cm, or 0 for N/A; for example, position 76 gives 175.
		return position==0?0:((position-1)+100);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			TextView tv = new TextView(parent.getContext());
			convertView = tv;
			tv.setPadding(0, padding, 0, padding);
			tv.setGravity(Gravity.CENTER);
		}
		((TextView)convertView).setText(heights[position].toString());
		return convertView;
	}
	
	public static final int heightToPosition(int height) {
		// Heights below 100 map to N/A and heights of 250 or more map to slot 150 (249 cm). For
		// example, 175 maps to 76.
		return (height<100)? 0 : ((height>=250)? 150 : height+1-100);
	}

}
