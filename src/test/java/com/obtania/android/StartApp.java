/*
 * Walks the app's start-up chain the way a launcher would, one activity at a time. Each round
 * resolves the current intent against the manifest, stops the screen still showing, builds the
 * next one with setup() and then polls the application for the next activity it starts; a screen
 * that starts nothing in the polling window ends the walk. The last screen's decor view is then
 * walked for texts and drawn into a bitmap, which the native graphics mode renders as real pixels.
 */
package com.obtania.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does (README: `mvn -B test -Dtest=StartApp`; left out of the plain test run):
 * the launcher intent resolved from the manifest, then every activity the running one starts, until one
 * stays on screen. Prints that screen's visible texts and saves it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<? extends Activity> current = null;
        while (intent != null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // The class name is set so the intent the activity receives names its component, as a
            // started activity's intent does.
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // A screen still showing is paused and stopped, as when another activity covers it;
            // one that is finishing is left as it is.
            if (current != null && !current.get().isFinishing()) current.pause().stop();
            // asSubclass throws ClassCastException if the resolved name is not an Activity.
            current = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
            // Cleared, so the walk goes on only if the new screen starts something.
            intent = null;
            // Let the screen's own work (threads posting back to the main thread) run; it stays when it starts
            // nothing else within 2 s (10 s while it is finishing)
            for (int i = 0; intent == null && i < (current.get().isFinishing() ? 100 : 20); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is followed once.
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        View decor = current.get().getWindow().getDecorView();
        System.out.println("Screen: " + current.get().getClass().getName());
        printTexts(decor);
        // Sized from the decor view's layout; a view never laid out has size 0, and createBitmap
        // rejects that.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) return;
        // Only non-empty texts print, indented, in depth-first child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
