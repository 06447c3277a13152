/*
 * Central HTTP helper for the web service: it builds every endpoint URL from one server root,
 * keeps a process-wide singleton holding the session access token, and runs requests through
 * execGenericRequest. That method adds the token as a cookie and gzip acceptance through
 * prepareHttpRequest, executes the request, and turns each non-200 status into a typed exception
 * that carries the request URI. _getInstance rereads the stored token on each call while the
 * session is logged in, so a new login takes effect without rebuilding the singleton.
 * getResponseAsString and printServerError read a response body into text.
 */
package com.obtania.android.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.obtania.android.MainApp;

import app.session.SessionStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

public class RestService {
	public static final String TAG = RestService.class.getName();

	/**
	 * Prefix that getAccessTokenCookieValue puts before the token; with token abc the Cookie
	 * header value is access-token=abc, and with a null token it is access-token=null.
	 */
	public static final String COOKIE_HEADER_VALUE = "access-token=";
	public static final String COOKIE_HEADER_KEY = "Cookie";

	// /////////////////////////////////// LINKS
	/** The one server setting: the system property obtania.server, which runs and tests point at the stand-in server. */
	public static String SERVER_URL = System.getProperty("obtania.server", "https://www.sportsync.example/");
	/**
	 * These static finals are computed once at class load, so a later assignment to SERVER_URL
	 * changes neither WS_BASE_PATH nor any path built from it.
	 */
	public static final String WS_BASE_PATH = SERVER_URL+"ws/";

	/**
	 * The parameter constants below are bare keys, except GLOBAL_TRAININGS_WITH_LAPS_PAR, which
	 * already includes its value =true.
	 */
	public static final String GLOBAL_TRAININGS_PATH = WS_BASE_PATH + "global/trainings/";
	public static final String GLOBAL_FROM_DATE_PAR = "fromDate";
	public static final String GLOBAL_TRAININGS_WITH_LAPS_PAR = "withLaps=true";
	public static final String GLOBAL_FOLLOWERS_PAR = "followersOf";
	public static final String GLOBAL_FOLLOWINGS_PAR = "followingsOf";

	public static final String LOGIN_PATH = WS_BASE_PATH + "token";
	public static final String SIGNUP_PATH = WS_BASE_PATH + "signup";
	public static final String RECOVERY_URL = SERVER_URL + "recovery";

	/**
	 * Base paths end with a slash and subpaths start with one, so joining the two directly would
	 * give a double slash; a segment has to sit between them.
	 */
	public static final String USER_PATH = WS_BASE_PATH + "user/";
	public static final String USER_TRACK_SUBPATH = "/tracks";
	public static final String USER_TRAINING_SUBPATH = "/trainings";
	public static final String USER_STATS_SUBPATH = "/stats";
	public static final String USER_RECENT_TRACK_SUBPATH = "/recent-tracks";
	public static final String USER_RECENT_TRACK_LIMIT_PAR = "limit";
	public static final String USER_RECENT_TRACK_LAST_DATE_PAR = "lastDate";
	public static final String USER_RECENT_TRACK_LAST_UUID_PAR = "lastUUID";
	/**
	 * Holds the same string as USER_RECENT_TRACK_SUBPATH, just as the three followings subpaths
	 * share one value; changing one constant does not change the others.
	 */
	public static final String USER_RECENT_TRACKS_SUBPATH = "/recent-tracks";
	public static final String USER_RECENT_TRAININGS_SUBPATH = "/recent-trainings";
	public static final String USER_SOCIAL_SUBPATH = "/social-info";
	public static final String USER_SOCIAL_PAR_FB_TOKEN = "facebook-token";
	public static final String USER_SOCIAL_PAR_FB_AUTOSYNC = "facebook-autosync";
	public static final String USER_SOCIAL_PAR_FB_AUTOSHARE = "facebook-autoshare";
	public static final String USER_FOLLOWS_PAGE_PAR = "page";
	public static final String USER_FOLLOWS_PER_PAGE_PAR = "numberPerPage";

	public static final String USER_SEARCH_PATH = USER_PATH + "search/";
	public static final String USER_SEARCH_PAGE_PAR = "page";
	public static final String USER_SEARCH_PER_PAGE_PAR = "numberPerPage";

	public static final String USER_STATS_FROM_YEAR_PAR = "fromYear";
	public static final String USER_STATS_TO_YEAR_PAR = "toYear";
	public static final String USER_RECENT_LIMIT_PAR = "limit";
	public static final String USER_RECENT_LAST_DATE_PAR = "lastDate";
	public static final String USER_RECENT_LAST_UUID_PAR = "lastUUID";
	public static final String USER_FOLLOWINGS_SUBPATH = "/followings/";
	public static final String USER_FOLLOWERS_SUBPATH = "/followers/";
	public static final String USER_FOLLOW_SUBPATH = "/circles/null/";
	public static final String USER_UNFOLLOW_SUBPATH = "/followings/";
	public static final String USER_IS_LINK_UP_SUBPATH = "/followings/";
	public static final String USER_RECOMMANDATION_SUBPATH = "/recommended-users/";

	public static final String TRAINING_PATH = WS_BASE_PATH + "training/";
	public static final String TRAINING_LAP_SUBPATH = "/lap";
	public static final String TRAINING_LAP_POINT_SUBPATH = "/point";

	public static final String TRACK_PATH = WS_BASE_PATH + "track/";
	public static final String TRACK_NOTE_SUBPATH = "/track-note";
	public static final String TRACK_POINT_SUBPATH = "/track-point";
	public static final String TRACK_SEARCH_FILTER_NAME_PAR = "name";

	/**
	 * File URLs sit beside the web-service root under data/, not under ws/.
	 */
	public static final String FILES_BASE_PATH = SERVER_URL + "data/";
	public static final String FILES_TRAININGS_PATH = FILES_BASE_PATH + "trainings/";
	public static final String FILES_TRAININGS_PICTURES_SUBPATH = "/pictures/";
	public static final String FILES_TRAININGS_PICTURE_FILENAME = "picture.jpg";
	public static final String FILES_USERS_PATH = FILES_BASE_PATH + "users/";
	public static final String FILES_USERS_PICTURES_SUBPATH = "/pictures/";
	public static final String FILES_USERS_PICTURE_FILENAME = "picture.jpg";
	public static final String FILES_USERS_PICTURE_SMALL_FILENAME = "small_picture.jpg";
	public static final String FILES_USERS_PICTURE_MEDIUM_FILENAME = "mid_picture.jpg";
	public static final String FILES_TRACKS_PATH = FILES_BASE_PATH + "tracks/";
	public static final String FILES_TRACKS_PICTURES_SUBPATH = "/pictures/";
	public static final String FILES_TRACKS_PICTURE_FILENAME = "picture.jpg";

	/**
	 * Sent in the Cookie header. _getInstance overwrites it whenever the session is logged in, so
	 * a value given to setAccessToken lasts only until the next _getInstance call in that state.
	 */
	public String accessToken;
	/**
	 * Created lazily by _getInstance and then reused for the rest of the process.
	 */
	public static RestService _instance;

	public String getAccessTokenCookieValue() {
		return COOKIE_HEADER_VALUE + getAccessToken();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Returns the singleton. On every call where SessionStore reports a login, it replaces the
	 * token with the stored one; while logged out it leaves the previous token as it was.
	 */
	public static RestService _getInstance() {
		if (_instance == null) {
			_instance = new RestService();

		}
		// Force refresh of the token.
		SessionStore loggedUtil = new SessionStore(MainApp.instance);
		if (loggedUtil.isLoggedIn()) {
			// Reads the LoggedStorageUtil preferences in private mode; a missing
			// LoggedUserToken key yields null.
			SharedPreferences settings = loggedUtil.context.getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE);
			// A missing key stores null over any earlier token, and the cookie then reads
			// access-token=null.
			_instance.setAccessToken(settings.getString("LoggedUserToken", null));
		}
		return _instance;
	}

	/**
	 * Reads SERVER_URL at call time, unlike RECOVERY_URL. For example, the email a b+c is encoded
	 * as ?email=a+b%2Bc, and a null email gives the bare recovery path.
	 */
	public static Uri buildRecoveryUrl(String email) {
		return Uri.parse(SERVER_URL + "recovery" + (email != null ? "?email=" + URLEncoder.encode(email) : ""));
	}

	/** Throw exceptions if error in the request has been registered. In any case
	 * the uri of the request is added to the exception. **/
	public static HttpResponse execGenericRequest(AndroidHttpClient client, HttpUriRequest request) throws IOException, NotLoggedException, NotAuthorizedException {
		// prepareHttpRequest calls _getInstance again, so the token is reread just before it is
		// attached.
		_getInstance().prepareHttpRequest(request, true);
		HttpResponse response = client.execute(request);
		// Statuses are checked in this order: 401, 403, 404, 412, then anything else that is not
		// 200. Only an exact 200 is returned, so a 201 or a 204 also ends as an IOException.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			throw new NotLoggedException("You are not logged in", request.getRequestLine().getUri());
		else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN)
			throw new NotAuthorizedException("You are not authorized", request.getRequestLine().getUri());
		else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
			throw new NotFoundException("The resource required has been not found on the server", request.getRequestLine().getUri());
		else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED)
			throw new PreconditionException("A precondition exception has been raised from the server", request.getRequestLine().getUri());
		else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// A 302 or a 307 becomes NotReallyOnlineException carrying the code, and the body is
			// not read.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || response.getStatusLine().getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT) {
				throw new NotReallyOnlineException("HTTP Status code " + response.getStatusLine().getStatusCode() + " at path " + request.getRequestLine().getUri(), response.getStatusLine().getStatusCode(), request.getRequestLine().getUri());
			} else {
				// For any other code the body is read through printServerError before the
				// IOException is thrown, so the entity is already consumed.
				printServerError(request.getRequestLine().getUri(), response);
				throw new IOException("HTTP Status code " + response.getStatusLine().getStatusCode() + " at path " + request.getRequestLine().getUri());
			}
		}
		// On a 200 the entity is still unread, and the caller consumes it, for example with
		// getResponseAsString.
		return response;
	}

	/**
	 * Changes and returns the same request object. The token comes from the singleton rather than
	 * from this instance, and with addAcessTokenCookie false only gzip acceptance is added.
	 */
	public HttpRequest prepareHttpRequest(HttpRequest request, boolean addAcessTokenCookie) {
		if (addAcessTokenCookie)
			request.addHeader(COOKIE_HEADER_KEY, _getInstance().getAccessTokenCookieValue());

		AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
		return request;
	}

	/**
	 * Logs the status, then unzips the body if needed, decodes it with the platform default
	 * charset and rebuilds it line by line with \n endings. For example, a body a\r\nb gives
	 * a\nb\n, and an empty body gives an empty string.
	 */
	public static String getResponseAsString(HttpResponse response) throws IllegalStateException, IOException {
		Log.w(TAG, "Status code " + response.getStatusLine().getStatusCode());
		BufferedReader br = new BufferedReader(new InputStreamReader(AndroidHttpClient.getUngzippedContent(response.getEntity())));
		String line = br.readLine();
		String htmlPage = line != null ? line + "\n" : "";
		while (line != null) {
			line = br.readLine();
			if (line != null) {
				htmlPage = htmlPage + line + "\n";
			}
		}
		return htmlPage;
	}

	/** Reads the server error response; redirects (302, 307) are not treated as errors. **/
	public static void printServerError(String requestLine, HttpResponse response) throws IOException {
		// For example, a 500 passes true and a 302 passes false; the body is read in both cases.
		printServerError(requestLine, response, response.getStatusLine().getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY && response.getStatusLine().getStatusCode() != HttpStatus.SC_TEMPORARY_REDIRECT);
	}

	/** Reads the server error response (debug purpose only). The exception built
	 * from it is not reported. **/
	public static void printServerError(String requestLine, HttpResponse response, boolean isExceptionToReport) throws IOException {
		// The body is read whatever the flag is, so the response entity is used up after this
		// call.
		String htmlPage = getResponseAsString(response);
		if (isExceptionToReport) {
			new IOException("Exception at path " + requestLine + "\nStackTrace:\t" + htmlPage);
		}
	}
}
