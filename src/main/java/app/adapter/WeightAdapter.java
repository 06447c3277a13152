/*
 * Offers body weights from 40 to 199 kg, plus an N/A entry, as centred text rows. The label table
 * is static and shared by all instances. getItemId and weightToIndex convert between list
 * positions and kilograms.
 */
package app.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.android.R;

public class WeightAdapter extends BaseAdapter {
    public static String[] weightLabels;
    public int padding;
    // index 0 is "N/A", indexes 1..160 hold 40..199 kg
    static {
        weightLabels = new String[161];
        weightLabels[0] = "N/A";
        for (int i = 40; i < 200; i++)
            weightLabels[i+1-40] = i + " kg";
    }



    public WeightAdapter(Activity activity) {
        // getDimension yields pixels as a float, and the cast truncates it to the int used as top
        // and bottom padding.
        this.padding = (int) activity.getResources().getDimension(R.dimen.weight_adapter_textview_vpadding);
    }

    public int getCount() {
        return weightLabels.length;
    }

    public Object getItem(int index) {
        return weightLabels[index];
    }

    /**
     * Returns the weight in kg, the inverse of weightToIndex. Position 31 gives 31 - 1 + 40 = 70,
     * and position 0 (N/A) gives 0.
     */
    public long getItemId(int position) {
        if (position == 0)
            return 0;
        else
            return position - 1 + 40;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if(convertView == null) {
            textView = new TextView(parent.getContext());
            textView.setPadding(0, padding, 0, padding);
            textView.setGravity(Gravity.CENTER);
        } else {
            // A recycled view is assumed to be one of this adapter's TextViews, so only its text
            // is replaced.
            textView = (TextView) convertView;
        }

        textView.setText(weightLabels[position].toString());

        return textView;
    }

    /**
     * Maps kg back to a list position. For example, 70 gives 31, anything below 40 gives 0
     * (N/A), and 200 or more clamps to 160 (199 kg).
     */
    public static final int weightToIndex(int weight) {
        if (weight < 40)
            return 0;
        else if (weight >= 200)
            return 160;
        else
            return weight + 1 - 40;
    }
}
