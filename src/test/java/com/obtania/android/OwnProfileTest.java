package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;

import com.obtania.android.user.User;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import app.track.ui.ProfileFragment;
import app.track.ui.ProfileFragment2;
import com.obtania.android.fragments.EditProfileFragment;

public class OwnProfileTest extends PeopleTest {

	/** G1: the own profile shows name and sport; editing name, sport and picture saves them and the profile shows them; the chart opens the stats. */
	@Test
	public void showsEditsAndOpensStats() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		main.getSupportFragmentManager().executePendingTransactions();
		ProfileFragment2 header = ((ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).profileInfoFragment;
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
		form.sportSpinner.setSelection(3);
		form.profileImage.performClick();
		File picked = new File(app.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		assertEquals("Annalisa Rossi", header.nameText.getText().toString());
		assertEquals("Cycling", header.sportText.getText().toString());
		User stored = mainApp().storage.getUser(me.uuid, false, false);
		assertEquals("Annalisa", stored.name);
		assertEquals("cycling", stored.bestSport);
		Bitmap saved = BitmapFactory.decodeFile(mainApp().getLoggedPicturePath());
		assertEquals(300, saved.getWidth());
	}
}
