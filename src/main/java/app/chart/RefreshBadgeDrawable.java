package app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.obtania.android.R;

import app.text.StringUtils;

/**
 * Refresh icon that switches to its highlighted bitmap and draws a count badge whenever count is
 * non-zero.
 */
public class RefreshBadgeDrawable extends Drawable {

	public Context context;
	public int count;

	public RefreshBadgeDrawable(Context context, int count) {
		this.count = count;
		this.context = context;
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap;

		if (count == 0) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_navigation_refresh);
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_navigation_refresh_highlighted);
		}

		// calculate dimensions
		Rect bounds = canvas.getClipBounds();
		int width = bounds.right - bounds.left;
		int height = bounds.bottom - bounds.top;

		// draw the icon
		int padX = (width - bitmap.getWidth()) / 2;
		int padY = (height - bitmap.getHeight()) / 2;
		Paint paint = new Paint();
		canvas.drawBitmap(bitmap, padX + bounds.left, padY + bounds.top, paint);

		// draw the badge if there's something to notify
		if (count != 0) {
			// densityDpi / 160 is the density scale: 14 at 320 dpi gives 28 px.
			paint.setTextSize(14 * (context.getResources().getDisplayMetrics().densityDpi / 160f));
			String countTxt;
			// Counts up to 9, negative ones included, are drawn as the number in a larger size.
			// Anything above 9 becomes "9+".
			if (count <= 9) {
				countTxt = StringUtils.newBuilder("")
						.append(count)
						.toString();
				// bigger number
				paint.setTextSize(18 * (context.getResources().getDisplayMetrics().densityDpi / 160f));
				padY = 0;
			} else {
				countTxt = "9+";
			}
			// Right alignment makes the text end at bounds.right - padX, the bitmap's right edge. The
			// baseline sits one ascent below padY, so the text's top is at the bitmap's top (the
			// bounds' top for the bigger number).
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setFakeBoldText(true);
			paint.setColor(context.getResources().getColor(R.color.obtania_error));
			canvas.drawText(countTxt, bounds.right - padX, bounds.top + padY - paint.ascent(), paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 255;
	}
}
