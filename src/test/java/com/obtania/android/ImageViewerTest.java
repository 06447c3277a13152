package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    /** G8: a local picture opens at its size, titled, and a double tap zooms it in. */
    @Test
    public void showsLocalPictureWithZoom() throws Exception {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        app.recoverTrainings();
        File file = new File(app.getFilesDir(), "picture.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Intent intent = new Intent(app, ImageDetailActivity.class)
                .putExtra("imageName", "Mario Rossi").putExtra("imageURI", file.getAbsolutePath());
        ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().visible().get();
        ImageView view = (ImageView) activity.findViewById(R.id.ImageDetailActivityIV);
        assertEquals("Mario Rossi", activity.getTitle().toString());
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
        assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());

        float before = scaleOf(view);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scaleOf(view) > before * 1.5f);
    }

    private static float scaleOf(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
