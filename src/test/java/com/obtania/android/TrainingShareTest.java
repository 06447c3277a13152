/*
 * Checks that a training's detail screen offers sharing only after the training has an upload
 * date. It then registers a fake activity that accepts plain-text sends, so the share submenu has
 * a target. It picks that target and checks that the started intent carries a link ending in the
 * training's path.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.*;
import com.obtania.android.net.UploadReport;
import com.obtania.android.track.Training;
import org.junit.Test;

public class TrainingShareTest extends TrainingScreenTest {
	@Test
	public void shareActionCarriesTheTrainingLinkOnceUploaded() throws Exception {
		Training training = stored("Ride", "20260601080000", 1);
		// Nothing has been uploaded yet, so the share item must be hidden.
		assertFalse(menu(training).findItem(R.id.menu_item_share).isVisible());

		// Recording an upload date equal to lastEdit is what makes the share item visible on the
		// second menu.
		new UploadReport(app).setTrainingUploadDate(training, training.lastEdit);
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		// The plain-text SEND filter gives the share submenu exactly one target, this mail
		// activity, at index 0.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
		Menu menu = menu(training);
		MenuItem share = menu.findItem(R.id.menu_item_share);
		assertTrue(share.isVisible());
		// Choosing the share target sends the training's link
		menu.performIdentifierAction(R.id.menu_item_share, 0);
		share.getSubMenu().performIdentifierAction(share.getSubMenu().getItem(0).getItemId(), 0);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/training/" + training.uuid));
	}

	static Menu menu(Training training) throws InterruptedException {
		TrainingDetailActivity detail = detail(training);
		// The options menu is not there as soon as setup returns, so this waits until the shadow
		// reports one.
		ServerTest.await(() -> shadowOf(detail).getOptionsMenu() != null);
		return shadowOf(detail).getOptionsMenu();
	}
}
