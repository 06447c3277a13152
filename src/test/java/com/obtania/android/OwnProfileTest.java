/*
 * Signs up and logs in a user, then checks the profile section of MainActivity. The header shows
 * the full name and sport, and a click on the length chart opens that user's stats. A click on the
 * picture opens the editor; the name, sport and picture saved there come back into the header, the
 * local store and the logged picture file. The second test picks a large photo, checks the size of
 * the saved state, recreates the editor and expects the same bitmap.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import app.track.ui.*;
import com.obtania.android.fragments.EditProfileFragment;
import com.obtania.android.user.User;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class OwnProfileTest extends PeopleTest {
	/** G1: the own profile shows name and sport; editing name, sport and picture saves them and the profile shows them; the chart opens the stats. */
	@Test
	public void showsEditsAndOpensStats() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		MainActivity main = main();
		ProfileInfoFragment header = PeopleTest.<ProfileFragment>section(main, 0).profileInfoFragment;
		// The header fills its views after loading, so the test waits until the name view exists.
		await(() -> header.nameText != null);
		assertEquals("Anna Rossi", header.nameText.getText().toString());
		assertEquals("Running", header.sportText.getText().toString());

		header.statsFragment.lengthChartLayout.performClick();
		Intent stats = shadowOf(main).getNextStartedActivity();
		assertEquals(UserStatsActivity.class.getName(), stats.getComponent().getClassName());
		assertEquals(me.uuid, ((User) stats.getParcelableExtra("user")).uuid);

		header.registryImage.performClick();
		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		ProfileEditActivity editor = Robolectric.buildActivity(ProfileEditActivity.class, edit.intent).setup().get();
		EditProfileFragment form = editor.editFragment;
		form.registryName.setText("Annalisa");
		// Spinner position 3 is the sport that the header later shows as Cycling.
		form.sportSpinner.setSelection(3);
		form.profileImage.performClick();
		// Answers the picker started by the picture click with a file URI of a generated
		// 300-by-200 picture.
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("picked.png", 300, 200))));
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		// Hands the editor's result code and intent back to the main screen, which refreshes the
		// header from them.
		shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		assertEquals("Annalisa Rossi", header.nameText.getText().toString());
		assertEquals("Cycling", header.sportText.getText().toString());
		assertEquals("Annalisa", mainApp().storage.getUser(me.uuid, false, false).name);
		assertEquals(300, BitmapFactory.decodeFile(mainApp().getLoggedPicturePath()).getWidth());
	}

	/** G1: a picked photo outlives a rotation of the editor, and the saved state stays far below the 1 MB a binder call carries. */
	@Test
	public void pickedPhotoOutlivesRotation() throws Exception {
		logIn(signUp("Anna", "running"));
		ActivityController<ProfileEditActivity> editor = Robolectric.buildActivity(ProfileEditActivity.class).setup();
		// The value pickAndSave returns must stay under 100000, far below the binder's 1 MB.
		assertTrue(pickAndSave(editor, editor.get().editFragment.profileImage, 1200, 900) < 100_000);
		// Recreating passes through the saved state, so the 1200-pixel-wide bitmap must come back
		// from it.
		editor.recreate();
		assertEquals(1200, editor.get().editFragment.profileBitmap.getWidth());
	}
}
