/*
 * Talks to the user endpoints of the server. Each instance method builds a path under
 * RestService.SERVER_URL + "ws/user/" and sends it through RestService.execGenericRequest. Where a
 * reply body is expected, gson parses it from the ungzipped entity into a User, SocialInfo,
 * UserStats, recommendation or typed list. The static helpers work over plain URL connections
 * instead: they build picture URLs under "data/users/{id}/pictures/", read the remote picture's
 * Last-Modified header and decode a picture into a Bitmap. Overloads that take a User forward its
 * uuid to the long-id versions. Track and Training lists get a source mark set on every element
 * after parsing.
 */
package com.obtania.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.obtania.android.track.Track;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;
import com.obtania.android.user.UserStats;
import com.google.gson.reflect.TypeToken;

import app.text.StringUtils;
import app.social.SocialInfo;
import app.util.DateUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

/**
 * Each call builds its own AndroidHttpClient and shuts it down in a finally block, so no client
 * outlives a call. Checked exceptions (IOException and the RestService ones) leave through
 * rethrow unchanged, without a throws clause.
 */
public class UserRESTClient extends AbstractRESTClient {

	public static final String TAG = UserRESTClient.class.getName();
	
	/**
	 * Size codes read by getUserPicturePath: 0 selects picture.jpg and 1 selects mid_picture.jpg,
	 * while 2 or any other value selects small_picture.jpg.
	 */
	public final static int PICTURE_FULL_SIZE = 0;
	public final static int PICTURE_MEDIUM_SIZE = 1;
	public final static int PICTURE_SMALL_SIZE = 2;
	public final static int DEFAULT_FOLLOWINGS_FOLLOWERS_SIZE = 50;

	/**
	 * Target type for the follow-check reply; areYouFollower reads only its isLinkUp boolean.
	 */
	public class IsLinkUp {
		public boolean isLinkUp = false;
	};

	/**
	 * GETs ws/user/{userId} and parses the body as a User; any failure leaves through rethrow, so
	 * a normal return carries whatever gson produced. Example: userId 42 requests SERVER_URL +
	 * "ws/user/42".
	 */
	public User retrieveUserInfo(long userId) {
		User user = null;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(userId);
			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			// getUngzippedContent inflates the body when the response is gzip-encoded and
			// otherwise returns it as is, so both kinds of reply parse the same way.
			user = gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), User.class);
		} catch (Exception e) {
			// rethrow never returns. The throw only satisfies the compiler, and the caller
			// receives the original exception without a throws clause.
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
		return user;
	}

	/**
	 * Forwards user.uuid, so user must be non-null; the result is a newly parsed User, not the
	 * argument updated.
	 */
	public User retrieveUserInfo(User user) {
		return retrieveUserInfo(user.uuid);
	}

	/**
	 * Asks whether currentUserId follows foreignUserId with a GET on
	 * ws/user/{current}/followings/{foreign}; the answer is the isLinkUp field of the JSON reply.
	 */
	public boolean areYouFollower(long currentUserId, long foreignUserId) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(currentUserId).append("/").append("followings").append("/").append(foreignUserId);

			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			return gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), IsLinkUp.class).isLinkUp;
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
	}
	/**
	 * PUTs the user, serialized by gson, to ws/user/{uuid} and returns the User the server sends
	 * back, parsed as a new object; the argument itself is left as it was.
	 */
	public User uploadUserInfo(User user) {
		User newUser = null;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(user.uuid);
			final HttpPut request = new HttpPut(requestBuilder.toString());
			final String payload = gson.toJson(user);
			// Sent as UTF-8, so names and texts outside Latin-1 keep their letters. The StringEntity
			// constructor can throw an encoding IOException, which the catch below covers.
			request.setEntity(new StringEntity(payload, "UTF-8"));
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			newUser = gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), User.class);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
		return newUser;

	}

	/**
	 * Follows by a PUT on the circles path, with the literal segment "null" before toUserId. The
	 * response body is ignored. The checked exceptions of execGenericRequest leave through rethrow.
	 */
	public void followUser(long fromUserId, long toUserId) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			// Example: fromUserId 5 and toUserId 9 give ws/user/5/circles/null/9.
			requestBuilder.append("user").append("/").append(fromUserId).append("/").append("circles").append("/").append("null").append("/").append(toUserId);
			final HttpPut request = new HttpPut(requestBuilder.toString());
			RestService.execGenericRequest(httpClient, request);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}

	}

	/**
	 * Unfollows with a DELETE on ws/user/{from}/followings/{to}, the path areYouFollower queries,
	 * not the circles path that followUser writes to; the reply body is not read.
	 */
	public void unfollowUser(long fromUserId, long toUserId) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(fromUserId).append("/").append("followings").append("/").append(toUserId);

			final HttpDelete request = new HttpDelete(requestBuilder.toString());
			RestService.execGenericRequest(httpClient, request);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
	}

	/**
	 * PUTs the Facebook settings as query parameters with no body and returns the SocialInfo the
	 * server replies with.
	 */
	public SocialInfo updateSocialInfo(User user, String facebookToken, boolean facebookAutoSync, boolean facebookAutoPost) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {

			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(user.uuid).append("/").append("social-info");

			requestBuilder.append("?");
			requestBuilder.append("facebook-autosync").append("=").append(facebookAutoSync ? "1" : "0");
			requestBuilder.append("&");
			requestBuilder.append("facebook-autoshare").append("=").append(facebookAutoPost ? "1" : "0");
			requestBuilder.append("&");
			// A null token leaves the bare key with no "=" or value, and a non-null one is
			// appended as given, without URL encoding. Example: autoSync true, autoPost false and
			// token null give ?facebook-autosync=1&facebook-autoshare=0&facebook-token.
			requestBuilder.append("facebook-token").append(facebookToken == null ? "" : "=" + facebookToken);

			final HttpPut request = new HttpPut(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			return gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), SocialInfo.class);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
	}

	public static String getUserPicturePath(User user, int size) {
		final String selected;
		if (size == PICTURE_FULL_SIZE) {
			selected = "picture.jpg";
		} else if (size == PICTURE_MEDIUM_SIZE) {
			selected = "mid_picture.jpg";
		} else {
			selected = "small_picture.jpg";
		}
		final StringBuilder pictureUrlBuilder = StringUtils.newBuilder(RestService.SERVER_URL + "data/users/");
		pictureUrlBuilder.append(user.uuid);
		// lastImageEdit makes up the whole query string, so the URL text changes each time that
		// value does while the path stays the same. Example: uuid 42 and size 1 give SERVER_URL +
		// "data/users/42/pictures/mid_picture.jpg?" followed by lastImageEdit.
		pictureUrlBuilder.append("/pictures/").append(selected).append("?").append(user.lastImageEdit);
		return pictureUrlBuilder.toString();
	}

	/**
	 * Reads the Last-Modified header of the remote picture and returns it as formatted by
	 * DateUtils; only picture.jpg is checked, whatever size the caller shows.
	 */
	public static String getLastEditRemotePicture(long userId) throws IOException {
		final StringBuilder pictureUrlBuilder = new StringBuilder(RestService.SERVER_URL);
		pictureUrlBuilder.append("data/users/").append(userId);
		pictureUrlBuilder.append("/pictures/").append("picture.jpg");
		final URL urlToRequest = new URL(pictureUrlBuilder.toString());
		// setFollowRedirects is static and applies to every HttpURLConnection the process creates
		// afterwards, not only this one; with it off, a redirect reply's own header is the one
		// read.
		HttpURLConnection.setFollowRedirects(false);
		HttpURLConnection httpCon = (HttpURLConnection) urlToRequest.openConnection();
		// getLastModified opens the connection itself and returns 0 when the header is absent, and
		// that 0 is what reaches fromMillis.
		return DateUtils.formatCalendar(DateUtils.fromMillis(httpCon.getLastModified()));
	}

	public static Uri getUserPictureUri(User user, int size) {
		return Uri.parse(getUserPicturePath(user, size));
	}

	public static Bitmap downloadUserPicture(User user) {
		return downloadUserPicture(user, PICTURE_FULL_SIZE);
	}

	public static Bitmap downloadUserPicture(User user, int size) {
		return downloadUserPicture(getUserPicturePath(user, size));
	}

	/**
	 * Fetches and decodes the image at imagePath. Any failure, including a malformed URL or a
	 * network error, is printed and gives null, and decodeStream also returns null when the bytes
	 * are not a decodable image, so callers must check for null.
	 */
	public static Bitmap downloadUserPicture(String imagePath) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(imagePath);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			try {
				bm = BitmapFactory.decodeStream(bis);
			} finally {
				// Closing the buffered stream also closes the connection's input stream beneath
				// it, even when decoding throws.
				bis.close();
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Fetches one page of the users that userId follows. Example: userId 7, size 50 and page 2
	 * request ws/user/7/followings/?numberPerPage=50&page=2.
	 */
	public List<User> findFollowings(long userId, int size, int page) {
		List<User> followings = null;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(userId).append("/").append("followings").append("/").append("?");
			requestBuilder.append("numberPerPage").append("=").append(size).append("&");
			requestBuilder.append("page").append("=").append(page);
			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			// The anonymous TypeToken subclass keeps List<User> at run time, which gson needs in
			// order to build User elements instead of generic maps.
			final Type type = new TypeToken<List<User>>() {
			}.getType();
			followings = gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), type);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
		return followings;
	}

	/**
	 * Same request shape as findFollowings, on the followers path, with nbPerPage in the place of
	 * size.
	 */
	public List<User> findFollowers(long userId, int nbPerPage, int page) {
		List<User> followers = null;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(userId).append("/").append("followers").append("/").append("?");
			requestBuilder.append("numberPerPage").append("=").append(nbPerPage).append("&");
			requestBuilder.append("page").append("=").append(page);
			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			final Type type = new TypeToken<List<User>>() {
			}.getType();
			followers = gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), type);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
		return followers;
	}

	public List<User> findUsers(String searchText, int nbPerPage, int page) {
		List<User> foundUsers = null;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append("search");
			requestBuilder.append("/");
			// A null search becomes %20, an encoded space, so the path still has a segment after
			// search/. Other text is form-encoded, which turns spaces into "+": "blue sky" becomes
			// blue+sky.
			requestBuilder.append(searchText == null ? "%20" : URLEncoder.encode(searchText, "UTF-8"));
			requestBuilder.append("?");
			requestBuilder.append("numberPerPage").append("=").append(nbPerPage).append("&");
			requestBuilder.append("page").append("=").append(page);
			final String requestString = requestBuilder.toString();
			Log.d(TAG, "Searching for path " + requestString);
			final HttpGet request = new HttpGet(requestString);
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			final Type type = new TypeToken<List<User>>() {
			}.getType();
			foundUsers = gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), type);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
		return foundUsers;
	}

	/**
	 * PUTs the Base64 text as the raw body of ws/user/{id}/picture and ignores the reply. Base64
	 * output is ASCII, so the default charset of this StringEntity constructor carries it
	 * unchanged. A null currentUserId appends the text null to the path.
	 */
	public void uploadUserPicture(Long currentUserId, String pictureBase64) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(currentUserId).append("/").append("picture");
			final HttpPut request = new HttpPut(requestBuilder.toString());
			request.setEntity(new StringEntity(pictureBase64));
			RestService.execGenericRequest(httpClient, request);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
	}

	public SocialInfo retrieveSocialInfo(User user) {
		return retrieveSocialInfo(user.uuid);
	}

	public List<Track> retrieveUserTracks(User user) {
		return retrieveUserTracks(user.uuid);
	}

	public List<Training> retrieveUserTrainings(User user) {
		return retrieveUserTrainings(user.uuid);
	}

	/**
	 * Pages through recent tracks. limit is always sent, while lastUUID and lastDate are sent only
	 * when non-null, each appended raw. Example: limit 20, lastUUID null and lastDate D give
	 * recent-tracks?limit=20&lastDate=D.
	 */
	public List<Track> findOnlineTracks(long userId, int limit, String lastUUID, String lastDate) {
		List<Track> tracks = null;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(userId).append("/").append("recent-tracks");

			requestBuilder.append("?");
			requestBuilder.append("limit=").append(limit);
			if (lastUUID != null) {
				requestBuilder.append("&");
				requestBuilder.append("lastUUID=").append(lastUUID);
			}
			if (lastDate != null) {
				requestBuilder.append("&");
				requestBuilder.append("lastDate=").append(lastDate);
			}

			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();

			final Type type = new TypeToken<List<Track>>() {
			}.getType();
			tracks = gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), type);
			// Every parsed track gets pointsSource 1, the same mark that retrieveUserTracks sets,
			// before the list is returned.
			for (Track track : tracks) {
				track.pointsSource = 1;
			}
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
		return tracks;
	}

	/**
	 * Same paging rules as findOnlineTracks, on recent-trainings; each parsed training gets
	 * sourceType 1.
	 */
	public List<Training> findOnlineTrainings(long userId, int limit, String lastUUID, String lastDate) {
		List<Training> trainings = null;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(userId).append("/").append("recent-trainings");

			requestBuilder.append("?");
			requestBuilder.append("limit=").append(limit);
			if (lastUUID != null) {
				requestBuilder.append("&");
				requestBuilder.append("lastUUID=").append(lastUUID);
			}
			if (lastDate != null) {
				requestBuilder.append("&");
				requestBuilder.append("lastDate=").append(lastDate);
			}

			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();

			final Type type = new TypeToken<List<Training>>() {
			}.getType();
			trainings = gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), type);
			for (Training training : trainings) {
				training.sourceType = 1;
			}
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
		return trainings;
	}

	/**
	 * Fetches the user's tracks from ws/user/{id}/tracks with no paging parameters, then marks
	 * them as findOnlineTracks does.
	 */
	public List<Track> retrieveUserTracks(long userId) {
		List<Track> tracks = null;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(userId).append("/").append("tracks");
			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			final Type type = new TypeToken<List<Track>>() {
			}.getType();
			tracks = gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), type);
			for (Track track : tracks) {
				track.pointsSource = 1;
			}
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
		return tracks;
	}

	/**
	 * GETs ws/user/{id}/social-info and parses it as SocialInfo; updateSocialInfo writes to the
	 * same path with PUT.
	 */
	public SocialInfo retrieveSocialInfo(long userId) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(userId).append("/").append("social-info");
			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			return gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), SocialInfo.class);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
	}

	/**
	 * Unpaged counterpart of findOnlineTrainings on the trainings path, with the same sourceType
	 * mark.
	 */
	public List<Training> retrieveUserTrainings(long userId) {
		List<Training> trainings = null;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(userId).append("/").append("trainings");
			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			final Type type = new TypeToken<List<Training>>() {
			}.getType();
			trainings = gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), type);
			for (Training training : trainings) {
				training.sourceType = 1;
			}
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
		return trainings;
	}

	/**
	 * Without the year range, the stats path gets no query string.
	 */
	public UserStats retrieveUserStats(long userId) {
		return retrieveUserStats(userId, false);
	}

	public UserStats retrieveUserStats(long userId, boolean fromStartOfCreation) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(userId).append("/").append("stats");
			// The range runs from a fixed start year to the current year as read from the device
			// calendar in its default time zone, so the upper bound follows the device clock.
			if (fromStartOfCreation) {
				requestBuilder.append("?");
				requestBuilder.append("fromYear=2012");
				requestBuilder.append("&");
				requestBuilder.append("toYear=").append(Calendar.getInstance().get(Calendar.YEAR));
			}
			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			return gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), UserStats.class);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
	}

	/**
	 * GETs ws/user/{id}/recommended-users/, keeping the trailing slash, and parses the reply as a
	 * UserFollowRecommandation.
	 */
	public UserFollowRecommandation retrieveUserFollowRecommandation(long userId) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		try {
			final StringBuilder requestBuilder = new StringBuilder(RestService.SERVER_URL + "ws/");
			requestBuilder.append("user").append("/").append(userId).append("/").append("recommended-users").append("/");
			final HttpGet request = new HttpGet(requestBuilder.toString());
			final HttpResponse response = RestService.execGenericRequest(httpClient, request);
			final HttpEntity entity = response.getEntity();
			return gson.fromJson(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)), UserFollowRecommandation.class);
		} catch (Exception e) {
			throw rethrow(e);
		} finally {
			StringUtils.shutdownClient(httpClient);
		}
	}

	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, and the cast is erased, so nothing
		// is checked at run time and the original object is thrown.
		throw (T) thrown;
	}
}
