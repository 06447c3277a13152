/*
 * Opens the picture detail screen with a generated 300-by-200 picture and checks its title, its
 * unscaled bitmap width and its matrix scale type. It then fires two taps at the view's centre and
 * checks that the horizontal scale of the image matrix has grown by more than half.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.MotionEvent;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageViewerTest extends PeopleTest {
	/** G8: a local picture opens at its size, titled, and a double tap zooms it in. */
	@Test
	public void showsLocalPictureWithZoom() throws Exception {
		// Runs the startup recovery directly, without going through the splash screen.
		mainApp().recoverTrainings();
		Intent intent = new Intent(app, ImageDetailActivity.class).putExtra("imageName", "Mario Rossi")
				.putExtra("imageURI", picture("picture.jpg", 300, 200).getAbsolutePath());
		ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().visible().get();
		ImageView view = (ImageView) activity.findViewById(R.id.ImageDetailActivityIV);
		assertEquals("Mario Rossi", activity.getTitle().toString());
		// The bitmap keeps the picture's own width of 300, so it was loaded without scaling.
		assertEquals(300, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());

		float before = scaleOf(view);
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// Two down/up pairs share the first down time t. The second press comes 100 ms after the
		// first, and each press is held for 50 ms.
		for (int i = 0; i < 2; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		// Advancing the looper one second lets whatever the taps posted, such as a zoom step, run
		// before the scale is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(scaleOf(view) > before * 1.5f);
	}

	/**
	 * Reads MSCALE_X from the view's image matrix, which is the matrix that the MATRIX scale type
	 * draws with.
	 */
	private static float scaleOf(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}
}
