/*
 * Drives FacebookLoginCallback with a session opened on a known token and a graph user built from
 * JSON. It expects LoginActivity to finish with result 1 and the id and email to be written to the
 * LoggedStorageUtil preferences. First, a normal login lets updateSocialInfo store the token on
 * the server for user 1. The preferences are then cleared, so anything found afterwards was
 * written by the callback.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import com.facebook.*;
import com.facebook.model.*;
import com.obtania.android.LoginActivity;
import com.obtania.android.ServerTest;
import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.User;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FacebookLoginTest extends ServerTest {
	@Test
	public void graphUserLogsInWithTheSavedFacebookToken() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login("ann@x.org");
		SharedPreferences prefs = activity.getSharedPreferences("LoggedStorageUtil", 0);
		User user = new User();
		user.uuid = 1;
		new UserRESTClient().updateSocialInfo(user, "fb-secret", true, false);
		prefs.edit().clear().commit();

		Session session = new Session(activity);
		// An expiry at Long.MAX_VALUE keeps the token valid for the whole test.
		session.open(AccessToken.createFromExistingAccessToken("fb-secret", new Date(Long.MAX_VALUE), new Date(),
				AccessTokenSource.CLIENT_TOKEN, List.of("email")), null);
		GraphUser me = GraphObject.Factory.create(new JSONObject("{\"id\":\"77\",\"name\":\"Ann Bo\",\"email\":\"ann@fb.org\"}"), GraphUser.class);
		// This Response constructor is not public, so it is fetched by reflection and made
		// accessible before use.
		Constructor<Response> response = Response.class.getDeclaredConstructor(Request.class, HttpURLConnection.class,
				String.class, GraphObject.class, boolean.class);
		response.setAccessible(true);
		new FacebookLoginCallback(activity, session).onCompleted(me, response.newInstance(null, null, "", me, false));
		// await() polls until the activity finishes itself, since the login completes
		// asynchronously.
		await(activity::isFinishing);
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals(1, prefs.getLong("LoggedUserId", -1));
		// The stored email is the graph user's, not the one used for the earlier login.
		assertEquals("ann@fb.org", prefs.getString("LoggedUserEmail", null));
	}
}
