/*
 * Taps the detail screen's GPX and KML export items in turn and checks, for each, the success
 * toast and a non-empty file in the external storage folder.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import java.io.File;
import org.junit.Test;
import org.robolectric.shadows.*;

public class TrainingExportTest extends TrainingScreenTest {
	@Test
	public void gpxAndKmlMenuItemsWriteTheFiles() throws Exception {
		// Reports external storage as mounted so the export can write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TrainingDetailActivity detail = detail(listed(stored("Lake ride", "20260601080000", 2)));
		int[] items = { R.id.training_detail_activity_to_gpx, R.id.training_detail_activity_to_kml };
		// The space in the training's name becomes an underscore in the file names.
		String[] files = { "Lake_ride.gpx", "Lake_ride.kml" };
		for (int i = 0; i < 2; i++) {
			// Clears the last toast so the wait below sees only this item's toast.
			ShadowToast.reset();
			shadowOf(detail).clickMenuItem(items[i]);
			ServerTest.await(() -> ShadowToast.getLatestToast() != null);
			assertEquals(app.getString(R.string.training_detail_export_toast_success), ShadowToast.getTextOfLatestToast());
			assertTrue(new File(Environment.getExternalStorageDirectory(), "Pace Journal/" + files[i]).length() > 0);
		}
	}
}
