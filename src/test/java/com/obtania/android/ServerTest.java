/*
 * Base class for tests that drive the app against an in-process RestServer. Before each test it
 * calls Fixtures.app(), starts a server and writes its URL into the static RestService.SERVER_URL;
 * after each test it stops that server. Subclasses combine the helpers: login writes the
 * logged-user preferences, storeTraining inserts straight into LocalDatabase, sync runs
 * MainSyncService to its end, and freshInstall wipes database, preferences and files. Results of
 * background work only arrive when the main looper is idled, so every wait goes through await.
 */
package com.obtania.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.view.View;
import app.local.storage.*;
import app.util.DateUtils;
import com.obtania.android.net.RestService;
import com.obtania.android.logic.Mode;
import com.obtania.android.service.MainSyncService;
import com.obtania.android.track.*;
import java.io.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import server.RestServer;

/**
 * Starts the app afresh, as a new process would (the static LocalDatabase outlives Robolectric's
 * application of the previous test), and the stand-in server, and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected RestServer server;
	/**
	 * The application instance whose preferences, database and files directory all the helpers
	 * below read and write.
	 */
	protected Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		Fixtures.app();
		server = new RestServer(0);
		// SERVER_URL is static and shared by every request the app makes, so it must be set after
		// the server exists and before any screen or service starts.
		RestService.SERVER_URL = server.url();
	}

	@After
	public void stopServer() {
		// @After runs whether the test passed or failed, so the server is always stopped.
		server.stop();
	}

	/** Runs the main looper until done holds: the app's background work posts its results there. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// 400 rounds with a 25 ms sleep give about 10 s in all; each round first runs whatever
		// background threads have posted to the main looper.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// Checked once more after the loop, so a condition that never held fails the test instead
		// of returning quietly.
		assertTrue(done.getAsBoolean());
	}

	/** A picture file of that size. */
	public static File picture(String name, int width, int height) throws IOException {
		// Placed in the app's files directory, so a later freshInstall deletes it; the same name
		// overwrites an earlier file.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Picks a photo of that size through the screen's picker, then returns the bytes the screen's saved state takes in a parcel, as a binder call carries it. */
	public static int pickAndSave(ActivityController<?> screen, View picker, int width, int height) throws IOException {
		picker.performClick();
		// The intent the click started is handed straight back with RESULT_OK and a file URI, as
		// though the user picked that photo; this needs the click to have started exactly one
		// activity.
		shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("picked.png", width, height))));
		Bundle state = new Bundle();
		screen.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// TrackDetailTest holds this size under 100000 bytes, which a full-size bitmap in the
		// bundle would exceed.
		return parcel.dataSize();
	}

	/** Signs a user up on the server and logs the app in as that user, as the login screen stores it. */
	public void login(String email) {
		// A user is signed up only if no user has that email yet, so calling login twice reuses
		// the same account.
		if (server.users.values().stream().noneMatch(u -> u.get("Email").getAsString().equals(email)))
			server.signup(Map.of("email", email, "password", "pw", "name", email, "surname", "Bo"));
		// findFirst().get() throws if the signup above added no user with that email.
		long id = server.users.values().stream().filter(u -> u.get("Email").getAsString().equals(email)).findFirst().get().get("Uuid").getAsLong();
		// commit rather than apply, so the values are written before the test goes on.
		app.getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", id)
				.putString("LoggedUserToken", server.token(id).get("Token").getAsString()).putString("LoggedUserEmail", email).commit();
	}

	/** Runs the app's sync service to its end and returns the result it broadcasts. */
	public int sync() throws InterruptedException {
		// The service is started directly with flags 0 and start id 1; the wait below ends when
		// MainApp no longer reports a sync in progress.
		Robolectric.buildService(MainSyncService.class).create().startCommand(0, 1);
		await(() -> !MainApp.instance.isSyncInProgress());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searched from the newest broadcast back, so this sync's result wins over earlier ones;
		// with no such broadcast the index falls below 0 and get throws, and a missing extra gives
		// -1.
		for (int i = sent.size() - 1;; i--)
			if ("MainSyncService".equals(sent.get(i).getAction()))
				return sent.get(i).getIntExtra("result", -1);
	}

	/** Stores a training of user 1 with one lap of three points. */
	public Training storeTraining(String uuid, int status) {
		Training training = new Training();
		training.uuid = uuid;
		training.name = "Run";
		// Training and lap share one timestamp for date and lastEdit.
		training.date = training.lastEdit = DateUtils.nowString();
		training.status = status;
		training.mode = new Mode(1);
		training.authorId = 1;
		TrainingLap lap = new TrainingLap(training);
		lap.progressive = 1;
		lap.date = lap.lastEdit = training.date;
		// Points carry only progressive numbers 1 to 3; everything else stays at its default.
		for (int p = 1; p <= 3; p++) {
			lap.points.add(new TrainingLapPoint());
			lap.points.get(p - 1).progressive = p;
		}
		// Wrapped in an ArrayList so the lap list stays mutable.
		training.laps = new ArrayList<>(List.of(lap));
		LocalDatabase.getInstance(app).insertTraining(training, true, true);
		return training;
	}

	/** A second, fresh install: no preferences, database or files. */
	public void freshInstall() {
		LocalDatabase db = LocalDatabase.getInstance(app);
		// Closed before the file is deleted and reopened on the same singleton, so code already
		// holding the instance goes on working on the empty database.
		db.close();
		app.deleteDatabase("obtania");
		db.open();
		for (String prefs : new String[] { "LoggedStorageUtil", "AuxInformations", "UploadReport" })
			app.getSharedPreferences(prefs, 0).edit().clear().commit();
		new PictureStorage().deleteRecursively(app.getFilesDir());
		// The directories are recreated after the recursive delete, so later picture saves find
		// them.
		new PictureStorage().createDirectories();
	}
}
