package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.obtania.android.net.UploadReport;
import com.obtania.android.track.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrainingShareTest {

    @Test
    public void shareActionCarriesTheTrainingLinkOnceUploaded() throws Exception {
        MainApp app = TrainingFixtures.loggedInApp();
        Training training = TrainingFixtures.stored("Ride", "20260601080000", 1);
        assertFalse(shareMenu(training).findItem(R.id.menu_item_share).isVisible());

        new UploadReport(app).setTrainingUploadDate(training, training.lastEdit);
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        Menu menu = shareMenu(training);
        MenuItem share = menu.findItem(R.id.menu_item_share);
        assertTrue(share.isVisible());

        // Choosing the share target sends the training's link
        menu.performIdentifierAction(R.id.menu_item_share, 0);
        share.getSubMenu().performIdentifierAction(share.getSubMenu().getItem(0).getItemId(), 0);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(mail, sent.getComponent());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/training/" + training.uuid));
    }

    private static Menu shareMenu(Training training) {
        TrainingDetailActivity detail = Robolectric.buildActivity(TrainingDetailActivity.class,
                new Intent(MainApp.instance, TrainingDetailActivity.class).putExtra("training", training)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(detail).getOptionsMenu();
    }
}
