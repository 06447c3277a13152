/*
 * Supplies the visibility choices from the visibility_array string resource to an adapter view. It
 * draws one centred TextView per entry and uses each position as its id.
 */
package app.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.android.R;

public class VisibilityAdapter extends BaseAdapter {
    public String[] labels;

    public VisibilityAdapter(Activity activity) {
        labels = activity.getResources().getStringArray(R.array.visibility_array);
    }

    public int getCount() {
        return labels.length;
    }

    public Object getItem(int index) {
        return labels[index];
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A new TextView is built on every call, ignoring convertView, with 5 raw pixels of padding
     * top and bottom.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());
        textView.setPadding(0, 5, 0, 5);
        textView.setGravity(Gravity.CENTER);
        textView.setText(labels[position].toString());
        return textView;
    }
}
