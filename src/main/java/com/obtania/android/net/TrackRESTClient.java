/*
 * Wraps the server's track web service. Most methods build a URL from RestService.SERVER_URL and
 * track uuids, send one request through a new AndroidHttpClient via
 * RestService.execGenericRequest, and shut that client down in a finally block. Reads decode the
 * possibly gzipped response body with the inherited gson into a Track, a list of notes or points,
 * or a TrackSearchResult. Writes serialize the object to JSON and PUT it. The picture methods use
 * a plain URLConnection on the static file path instead, and no state is kept between calls.
 */
package com.obtania.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;
import com.obtania.android.track.TrackPoint;
import com.google.gson.reflect.TypeToken;

import app.text.StringUtils;
import app.util.DateUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class TrackRESTClient extends AbstractRESTClient {

	public static final String TAG = TrackRESTClient.class.getName();

	/**
	 * Page size used when searchTracks is called without resultsPerPage.
	 */
	public static final int DEFAULT_SEARCH_RESULT_SIZE = 10;
	/**
	 * Candidate values for orderBy; searchTracks inserts orderBy unchanged as the path segment
	 * right after ws/track/.
	 */
	public static final String SEARCH_BY_DATE = "by-date";
	public static final String SEARCH_BY_DIFFICULTY = "by-difficulty";
	public static final String SEARCH_BY_LENGTH = "by-length";

	/**
	 * Sends DELETE ws/track/{uuid} and returns the HTTP status code. A NotFoundException from
	 * execGenericRequest becomes 404, so a track that is already gone is reported as a status, not
	 * an error.
	 */
	public int deleteTrackInfo(final String uuid) throws IOException, NotLoggedException, NotAuthorizedException {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			final String url = RestService.SERVER_URL + "ws/track/" + uuid;
			final HttpDelete delete = new HttpDelete(url);
			final HttpResponse response = RestService.execGenericRequest(client, delete);
			return response.getStatusLine().getStatusCode();
		} catch (final NotFoundException e) {
			return HttpStatus.SC_NOT_FOUND;
		} finally {
			// Shutting down in finally releases the client on every path, including when
			// execGenericRequest throws.
			StringUtils.shutdownClient(client);
		}
	}

	/**
	 * Same contract as deleteTrackInfo, for one note nested under its track: DELETE
	 * ws/track/{trackUuid}/track-note/{uuid}, with not-found mapped to 404.
	 */
	public int deleteTrackNote(final String trackUuid, final String uuid) throws IOException, NotLoggedException, NotAuthorizedException {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			final String url = RestService.SERVER_URL + "ws/track/" + trackUuid + "/track-note/" + uuid;
			final HttpDelete delete = new HttpDelete(url);
			final HttpResponse response = RestService.execGenericRequest(client, delete);
			return response.getStatusLine().getStatusCode();
		} catch (final NotFoundException e) {
			return HttpStatus.SC_NOT_FOUND;
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	/**
	 * Reads the static JPEG at data/tracks/{uuid}/pictures/picture.jpg and decodes it. Returns
	 * null when the server has no file (FileNotFoundException) or when BitmapFactory cannot decode
	 * the bytes.
	 */
	public Bitmap downloadTrackPicture(final String uuid) throws IOException {
		final String url = RestService.SERVER_URL + "data/tracks/" + uuid + "/pictures/picture.jpg";
		Bitmap bitmap = null;
		try {
			final URL bitmapUrl = new URL(url);
			final URLConnection conn = bitmapUrl.openConnection();
			// The 60 second connect timeout applies to this first attempt only; the retry below
			// opens its connection without one.
			conn.setConnectTimeout(60000);
			conn.connect();

			Log.d(TAG, "Downloading picture for track " + uuid);

			final BufferedInputStream bufInStream = new BufferedInputStream(conn.getInputStream());
			try {
				bitmap = BitmapFactory.decodeStream(bufInStream);
			} finally {
				bufInStream.close();
			}
		} catch (final OutOfMemoryError e) {
			Log.d(TAG, "OutOfMemoryError, trying again downloading picture for track " + uuid);
			System.gc();

			// Try again
			final URL bitmapUrl = new URL(url);
			final URLConnection conn = bitmapUrl.openConnection();
			conn.connect();
			final BufferedInputStream bufInStream = new BufferedInputStream(conn.getInputStream());
			try {
				bitmap = BitmapFactory.decodeStream(bufInStream);
			} finally {
				bufInStream.close();
			}
		} catch (final FileNotFoundException e) {
			Log.w(TAG, "Picture for track " + uuid + " not found");
		}
		return bitmap;
	}

	/**
	 * Returns the picture file's Last-Modified header as a formatted date string.
	 * URLConnection.getLastModified gives 0 when the header is absent, so a missing header yields
	 * the date for 0 millis.
	 */
	public String getLastEditRemotePicture(final String uuid) throws IOException {
		final String url = RestService.SERVER_URL + "data/tracks/" + uuid + "/pictures/picture.jpg";

		// This is a process-wide static setting, so it also applies to every HttpURLConnection
		// created afterwards, not just this one.
		HttpURLConnection.setFollowRedirects(false);
		final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		return DateUtils.formatCalendar(DateUtils.fromMillis(con.getLastModified()));

	}

	/**
	 * GETs ws/track/{uuid} and parses the body into a Track. Returns null if the server reports
	 * not found.
	 */
	public Track retrieveTrackInfo(final String uuid) throws IOException, NotLoggedException, NotAuthorizedException {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		Track track = null;
		try {
			final String url = RestService.SERVER_URL + "ws/track/" + uuid;
			final HttpGet get = new HttpGet(url);
			final HttpResponse response = RestService.execGenericRequest(client, get);

			track = gson.fromJson(
					new InputStreamReader(AndroidHttpClient.getUngzippedContent(response.getEntity())), Track.class);

			if (track != null) {
				// Parsed tracks get pointsSource 1, the same value searchTracks gives each search
				// result.
				track.pointsSource = 1;
			}
		} catch (final NotFoundException e) {
			Log.w(TAG, "Track " + uuid + " not found on the server");
		} finally {
			StringUtils.shutdownClient(client);
		}

		return track;
	}

	/**
	 * GETs ws/track/{uuid}/track-note and parses the body as a list of notes. Unlike
	 * retrieveTrackInfo, NotFoundException is not caught here.
	 */
	@SuppressWarnings("unchecked")
	public List<TrackNote> retrieveTrackNotes(final Track track) throws IOException, NotLoggedException, NotAuthorizedException {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			final String url = RestService.SERVER_URL + "ws/track/" + track.uuid + "/track-note";
			final HttpGet get = new HttpGet(url);
			final HttpResponse response = RestService.execGenericRequest(client, get);

			// The anonymous TypeToken subclass keeps the generic type List<TrackNote>, so gson
			// builds TrackNote elements instead of generic maps.
			final Type type = new TypeToken<List<TrackNote>>() {}.getType();
			return (List<TrackNote>) gson.fromJson(new InputStreamReader(AndroidHttpClient
					.getUngzippedContent(response.getEntity())), type);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	public List<TrackPoint> retrieveTrackPoints(final Track track) {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			final String url = RestService.SERVER_URL + "ws/track/" + track.uuid + "/track-point";
			final HttpGet get = new HttpGet(url);
			final HttpResponse response = RestService.execGenericRequest(client, get);

			final Type type = new TypeToken<List<TrackPoint>>() {}.getType();
			return (List<TrackPoint>) gson.fromJson(new InputStreamReader(AndroidHttpClient
					.getUngzippedContent(response.getEntity())), type);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	/**
	 * Convenience overload that asks for DEFAULT_SEARCH_RESULT_SIZE results per page.
	 */
	public TrackSearchResult searchTracks(final String criteria, final String orderBy, final Mode mode, final int page) {
		return searchTracks(criteria, orderBy, mode, page, DEFAULT_SEARCH_RESULT_SIZE);
	}

	/**
	 * PUTs the whole track as UTF-8 JSON to ws/track/{uuid}; the response is not read and nothing
	 * is returned.
	 */
	@SneakyThrows
	public void uploadTrackInfo(final Track track) throws NotAuthorizedException {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			final String url = RestService.SERVER_URL + "ws/track/" + track.uuid;
			final HttpPut put = new HttpPut(url);
			final String json = gson.toJson(track);
			put.setEntity(new StringEntity(json, "UTF-8"));

			RestService.execGenericRequest(client, put);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	/**
	 * PUTs one note as UTF-8 JSON to ws/track/{trackUuid}/track-note/{noteUuid}, both uuids taken
	 * from the objects.
	 */
	@SneakyThrows
	public void uploadTrackNote(final Track track, final TrackNote trackNote) {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			final String url = RestService.SERVER_URL + "ws/track/" + track.uuid + "/track-note/"
					+ trackNote.uuid;
			final HttpPut put = new HttpPut(url);
			final String json = gson.toJson(trackNote);
			put.setEntity(new StringEntity(json, "UTF-8"));

			RestService.execGenericRequest(client, put);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	@SneakyThrows
	public void uploadTrackPicture(final String trackUuid, final String base64) {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			final String url = RestService.SERVER_URL + "ws/track/" + trackUuid + "/picture";
			final HttpPut put = new HttpPut(url);
			put.setEntity(new StringEntity(base64));

			RestService.execGenericRequest(client, put);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	@SneakyThrows
	public void uploadTrackPoints(final Track track, final List<TrackPoint> trackPoints) {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			final String url = RestService.SERVER_URL + "ws/track/" + track.uuid + "/track-point";
			final HttpPut put = new HttpPut(url);
			final String json = gson.toJson(trackPoints);
			put.setEntity(new StringEntity(json));

			RestService.execGenericRequest(client, put);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	/**
	 * Example: orderBy "by-date", mode null, page 2, resultsPerPage 10, criteria "a b" gives
	 * SERVER_URL + "ws/track/by-date/-1/2/10?name=a+b", because URLEncoder turns the space into
	 * "+".
	 */
	@SneakyThrows
	public TrackSearchResult searchTracks(String criteria, final String orderBy, final Mode mode, final int page,
			final int resultsPerPage) {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			// A null mode is sent as id -1 in the path.
			final int modeId = mode == null ? -1 : mode.id;
			// A null criteria becomes empty so URLEncoder gets a value, producing just "name=".
			if (criteria == null) {
				criteria = "";
			}

			String url = RestService.SERVER_URL + "ws/track/" + orderBy + "/" + modeId + "/" + page + "/"
					+ resultsPerPage + "?";
			url += "name=" + URLEncoder.encode(criteria, "UTF-8");

			final HttpGet get = new HttpGet(url);
			final HttpResponse response = RestService.execGenericRequest(client, get);

			final Reader r = new InputStreamReader(AndroidHttpClient.getUngzippedContent(response.getEntity()));
			final TrackSearchResult result = gson.fromJson(r, TrackSearchResult.class);
			// results is null when the JSON has no such field, so the loop is guarded. Each parsed
			// track gets pointsSource 1, as in retrieveTrackInfo.
			if (result.getResults() != null) {
				for (final Track track : result.getResults()) {
					track.pointsSource = 1;
				}
			}

			return result;
		} finally {
			StringUtils.shutdownClient(client);
		}
	}
}
