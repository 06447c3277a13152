package app.chart;

import android.content.Context;

/**
 * Abstract class of a generic chart builder.
 * It sets up basic settings like text size.
 */
public abstract class ChartBuilder {

	public Context context;

	/**
	 * The ctor, it requires a Context.
	 * @param context
	 */
	public ChartBuilder(Context context) {
		this.context = context;
	}

	public int getAxisTitleTextSize() {
		return dpToPx(16);
	}

	public int getLabelsTextSize() {
		return dpToPx(14);
	}

	public int getLegendTextSize() {
		return dpToPx(14);
	}


	/**
	 * Converts dp to pixels for the current screen density. The +0.5 rounds to nearest instead of
	 * truncating: 14 dp at density 0.75 is 10.5, giving 11 rather than 10.
	 */
	public final int dpToPx(int dp) {
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return  (int) (dp * scale + 0.5f);
	}

}
