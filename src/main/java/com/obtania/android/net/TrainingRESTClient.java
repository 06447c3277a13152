/*
 * Client for the server's training web service. Each ws call builds a URL from
 * RestService.SERVER_URL, sends one request through RestService.execGenericRequest on a new
 * AndroidHttpClient, and shuts that client down in a finally block. JSON bodies are converted with
 * a gson field that is not declared in this class. Pictures are instead fetched directly from the
 * data path with URLConnection, and trainings read from the server are tagged with sourceType 1.
 */
package com.obtania.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;
import com.google.gson.reflect.TypeToken;

import app.text.StringUtils;
import app.util.DateUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class TrainingRESTClient extends AbstractRESTClient {

	public static final String TAG = TrainingRESTClient.class.getName();
	
	public static String getTrainingPicturePath(String uuidTraining) {
		return RestService.SERVER_URL + "data/trainings/" + uuidTraining + "/pictures/" + "picture.jpg";
	}

	/**
	 * Returns the HTTP status. A NotFoundException is turned into 404, so a caller gets the same
	 * value whether the server answered not found through the status or through that exception.
	 */
	public int deleteTrainingInfo(String uuidTraining) throws IOException, NotLoggedException, NotAuthorizedException {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			String path = RestService.SERVER_URL + "ws/training/" + uuidTraining;
			HttpDelete delete = new HttpDelete(path);
			HttpResponse res = RestService.execGenericRequest(client, delete);
			return res.getStatusLine().getStatusCode();
		} catch (NotFoundException e) {
			return HttpStatus.SC_NOT_FOUND;
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	public Bitmap downloadTrainingPicture(String uuidTraining) throws IOException {
		String pathFile = TrainingRESTClient.getTrainingPicturePath(uuidTraining);

		Bitmap image = null;
		
		try {
			URL url = new URL(pathFile);
			URLConnection conn = url.openConnection();
			conn.connect();
			Log.d(TAG, "Downloading picture for training " + uuidTraining);
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			try {
				image = BitmapFactory.decodeStream(bis);
			} finally {
				bis.close();
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			
			URL url = new URL(pathFile);
			URLConnection conn = url.openConnection();
			conn.connect();
			Log.d(TAG, "OutOfMemoryError, trying again downloading picture for training " + uuidTraining);
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			try {
				image = BitmapFactory.decodeStream(bis);
			} finally {
				bis.close();
			}
		} catch (FileNotFoundException e) {
			Log.w(TAG, "Picture for training " + uuidTraining + " not found");
		}
		return image;
	}

	public List<Training> findGlobally(String fromDate, int page, Long followingsOf, Long followersOf, boolean withLaps) throws IOException, NotLoggedException, NotAuthorizedException {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			String path = RestService.SERVER_URL + "ws/global/trainings/" + page;

			// The query opens with '?' and every parameter is prefixed with '&'. For example, page
			// 2 with only withLaps set yields .../trainings/2?&withLaps=true.
			path += "?";
			if (fromDate != null) {
				path += "&fromDate=" + fromDate;
			}
			// Null and non-positive ids are left out of the query.
			if (followingsOf != null && followingsOf > 0) {
				path += "&followingsOf=" + followingsOf;
			}
			if (followersOf != null && followersOf > 0) {
				path += "&followersOf=" + followersOf;
			}
			if (withLaps) {
				path += "&withLaps=true";
			}

			HttpGet get = new HttpGet(path);
			HttpResponse response = RestService.execGenericRequest(client, get);

			InputStream content = AndroidHttpClient.getUngzippedContent(response.getEntity());

			Type listType = new TypeToken<List<Training>>(){}.getType();
			List<Training> result = gson.fromJson(new InputStreamReader(content), listType);
			for (Training training : result) {
				// 1 marks a training coming from the server
				training.sourceType = 1;
			}
			return result;
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	/**
	 * The request is only sent when getLastModified reads the header. setFollowRedirects is a
	 * static setting, so it affects every HttpURLConnection created afterwards in the process, and
	 * a missing Last-Modified header gives 0 milliseconds before formatting.
	 */
	public String getLastEditRemotePicture(String uuidTraining) throws IOException {
		URL url = new URL(RestService.SERVER_URL + "data/trainings/" + uuidTraining + "/pictures/picture.jpg");
		HttpURLConnection.setFollowRedirects(false);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		return DateUtils.formatCalendar(DateUtils.fromMillis(conn.getLastModified()));
	}

	/**
	 * Returns null when the server reports the training as not found or the body parses to null.
	 * Other errors propagate.
	 */
	public Training retrieveTrainingInfo(String trainingUuid) throws IOException, NotLoggedException, NotAuthorizedException {
		Training training = null;
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			String path = RestService.SERVER_URL + "ws/training/" + trainingUuid;
			try {
				HttpGet get = new HttpGet(path);
				HttpResponse response = RestService.execGenericRequest(client, get);

				InputStream content = AndroidHttpClient.getUngzippedContent(response.getEntity());
				training = gson.fromJson(new InputStreamReader(content), Training.class);

				if (training != null) {
					training.sourceType = 1;
				}
			} catch (NotFoundException e) {
				// not on the server: training stays null
				training = null;
			}
		} finally {
			StringUtils.shutdownClient(client);
		}
		return training;
	}

	/**
	 * Lombok's SneakyThrows lets the checked IOException and login exceptions escape without a
	 * throws clause.
	 */
	@SneakyThrows
	public List<TrainingLapPoint> retrieveTrainingLapPoints(Training train, TrainingLap lap) {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			// A lap is addressed by its progressive number within the training.
			String path = RestService.SERVER_URL + "ws/training/" + train.uuid + "/lap/" + lap.progressive + "/point";
			HttpGet get = new HttpGet(path);
			HttpResponse res = RestService.execGenericRequest(client, get);
	
			InputStream content = AndroidHttpClient.getUngzippedContent(res.getEntity());
			Type listType = new TypeToken<List<TrainingLapPoint>>(){}.getType();
			return gson.fromJson(new InputStreamReader(content), listType);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	@SneakyThrows
	public List<TrainingLap> retrieveTrainingLaps(Training train) {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			String path = RestService.SERVER_URL + "ws/training/" + train.uuid + "/lap";
			HttpGet get = new HttpGet(path);
			HttpResponse res = RestService.execGenericRequest(client, get);
	
			InputStream content = AndroidHttpClient.getUngzippedContent(res.getEntity());
			Type listType = new TypeToken<List<TrainingLap>>(){}.getType();
			return gson.fromJson(new InputStreamReader(content), listType);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	public void uploadTrainingInfo(Training train) throws IOException, NotLoggedException, NotAuthorizedException {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			String path = RestService.SERVER_URL + "ws/training/" + train.uuid;
			HttpPut put = new HttpPut(path);
			String entity = gson.toJson(train);
			// The info body is encoded as UTF-8, while the lap, point and picture uploads use
			// StringEntity's default charset.
			put.setEntity(new StringEntity(entity, "UTF-8"));
			// The response is not read, so only an exception signals a failed upload.
			RestService.execGenericRequest(client, put);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	public void uploadTrainingLapPoints(Training train, TrainingLap l, List<TrainingLapPoint> ps) throws IOException, NotLoggedException, NotAuthorizedException {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			String path = RestService.SERVER_URL + "ws/training/" + train.uuid + "/lap/" + l.progressive + "/point";
			HttpPut put = new HttpPut(path);
			String entity = gson.toJson(ps);
			put.setEntity(new StringEntity(entity));
			RestService.execGenericRequest(client, put);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	public void uploadTrainingLaps(Training train, List<TrainingLap> ts) throws IOException, NotLoggedException, NotAuthorizedException {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			String path = RestService.SERVER_URL + "ws/training/" + train.uuid + "/lap";
			HttpPut put = new HttpPut(path);
			String entity = gson.toJson(ts);
			put.setEntity(new StringEntity(entity));
			RestService.execGenericRequest(client, put);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}

	public void uploadTrainingPicture(String uuidTraining, String encodedPicture) throws IOException, NotLoggedException, NotAuthorizedException {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			String path = RestService.SERVER_URL + "ws/training/" + uuidTraining + "/picture";
			HttpPut put = new HttpPut(path);
			// The picture text is sent unchanged as the raw PUT body.
			put.setEntity(new StringEntity(encodedPicture));
			RestService.execGenericRequest(client, put);
		} finally {
			StringUtils.shutdownClient(client);
		}
	}
}
