/*
 * Runs a two-way sync between the local database and the web service off the UI thread. When the
 * device is online and logged in, doInBackground syncs the user record, fetches the user's remote
 * tracks and trainings, and pushes local ones through TrackSyncLogic and TrainingSyncLogic. It
 * then downloads the remote items that have no local copy and were not reported deleted, and
 * stores them with their upload marks in UploadReport. All track work finishes before training
 * work starts. A failure is returned rather than thrown, and onPostExecute turns it into one
 * SyncTaskListener callback.
 */
package com.obtania.android.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;

import app.session.SessionStore;
import app.local.storage.LocalDatabase;

import java.util.ArrayList;
import java.util.List;

public class SyncTask extends AsyncTask<Void, Void, Exception> {
	public static final String TAG = SyncTask.class.getName();

	public Context mContext;
	public SessionStore loggedUtil;
	/**
	 * Optional; when it is null, onPostExecute drops the result, and unsetListener lets a caller
	 * detach before the task ends.
	 */
	public SyncTaskListener listener;

	/**
	 * The SessionStore is built once here; doInBackground reads the login state and the user id
	 * from it.
	 */
	public SyncTask(Context context) {
		mContext = context;
		loggedUtil = new SessionStore(mContext);
	}

	/** Create a list of uuids from an {@link List} of remote tracks and local
	 * tracks. The list will contain the uuids of the remote tracks that weren't
	 * deleted and haven't a corresponding track locally.
	 * 
	 * @param localTracks
	 * @param remoteTracks
	 * @param deletedTracksUuids
	 * @return an array of tracks uuids. */
	private String[] createRemoteTrackUuidsList(List<Track> localTracks, List<Track> remoteTracks, List<String> deletedTracksUuids) {
		// Each remote track costs a linear scan of the deleted list and of localTracks. For
		// example, remote A, B, C with local B and deleted C gives [A].
		List<String> resultList = new ArrayList<String>();
		Track localTrack = null;
		for (Track remoteTrack : remoteTracks) {
			if (!deletedTracksUuids.contains(remoteTrack.uuid)) {
				localTrack = searchTrack(remoteTrack, localTracks);
				if (localTrack == null) {
					resultList.add(remoteTrack.uuid);
				}
			}
		}
		Log.d(TAG, "List created with " + resultList.size() + " uuids");
		return resultList.toArray(new String[resultList.size()]);
	}

	/** Create a list of uuids from an {@link List} of remote training and local
	 * trainings. The list will contain the uuids of the remote trainings that
	 * weren't deleted and haven't a corresponding training locally.
	 * 
	 * @param localTrainings
	 * @param remoteTrainings
	 * @param deletedTrainingsUuids
	 * @return an array of trainings uuids. */
	private String[] createRemoteTrainingUuidsList(List<Training> localTrainings, List<Training> remoteTrainings, List<String> deletedTrainingsUuids) {
		// Same rule as for tracks: remote t1, t2 with local t2 and nothing deleted gives [t1].
		List<String> resultList = new ArrayList<String>();
		Training localTraining = null;
		for (Training remoteTraining : remoteTrainings) {
			if (!deletedTrainingsUuids.contains(remoteTraining.uuid)) {
				localTraining = searchTraining(remoteTraining, localTrainings);
				if (localTraining == null) {
					resultList.add(remoteTraining.uuid);
				}
			}
		}
		Log.d(TAG, "List created with " + resultList.size() + " uuids");
		return resultList.toArray(new String[resultList.size()]);
	}

	/**
	 * Matches by uuid only and returns the first hit; each track in trackList needs a non-null
	 * uuid, since equals is called on the list item.
	 */
	private Track searchTrack(Track trackToSearch, List<Track> trackList) {
		for (Track currentTrack : trackList) {
			if (currentTrack.uuid.equals(trackToSearch.uuid)) {
				return currentTrack;
			}
		}
		return null;
	}

	/**
	 * Same uuid match as searchTrack, applied to trainings.
	 */
	private Training searchTraining(Training trainingToSearch, List<Training> trainingList) {
		for (Training currentTraining : trainingList) {
			if (currentTraining.uuid.equals(trainingToSearch.uuid)) {
				return currentTraining;
			}
		}
		return null;
	}

	public void setListener(SyncTaskListener listener) {
		this.listener = listener;
	}

	public void unsetListener() {
		listener = null;
	}

	/**
	 * When the device is offline or logged out, this returns null without doing any network work,
	 * and onPostExecute reports that as onSuccess.
	 */
	@Override
	public Exception doInBackground(Void... arg0) {
		if (MainApp.instance.isNetworkConnected() && loggedUtil.isLoggedIn()) {
			LocalDatabase database = LocalDatabase.getInstance(mContext);
			UploadReport uploadReport = new UploadReport(MainApp.instance);

			UserRESTClient client = new UserRESTClient();
			UserSyncLogic userLogic = new UserSyncLogic();
			TrackRetrieveLogic trackRetrieveLogic = new TrackRetrieveLogic();
			TrackSyncLogic trackLogic = new TrackSyncLogic();
			TrainingRetrieveLogic trainingRetrieveLogic = new TrainingRetrieveLogic();
			TrainingSyncLogic trainingLogic = new TrainingSyncLogic(false);
			try {
				Exception syncError = null;

				// The user sync runs first, and its error stops the run before any track or
				// training work starts.
				syncError = userLogic.sync(loggedUtil.getUserId());
				if (syncError != null) {
					throw syncError;
				}

				// Retrieve all tracks from website
				User loggedUser = database.getUser(Long.valueOf(loggedUtil.getUserId()), false, false);
				List<Track> remoteTrackList = client.retrieveUserTracks(loggedUser);
				Log.d(TAG, "Retrieved " + remoteTrackList.size() + " " + "tracks from the website");

				// Retrieve all trainings from the website
				List<Training> remoteTrainingList = client.retrieveUserTrainings(loggedUser);
				Log.d(TAG, "Retrieved " + remoteTrainingList.size() + " " + "trainings from the website");

				// Retrieve all local tracks
				List<Track> localTracks = null;
				localTracks = database.getUserTracks(loggedUser.uuid, false, false);
				Log.d(TAG, "Retrieved " + localTracks.size() + " tracks from local database");

				// Synchronize local tracks
				trackLogic.setRemoteTracks(remoteTrackList);
				Log.d(TAG, "Trying to synchronize tracks");
				Exception trackSyncException = trackLogic.sync(localTracks.toArray(new Track[localTracks.size()]));
				Log.d(TAG, "Local tracks synchronized? " + (trackSyncException != null));
				if (trackSyncException != null) {
					throw trackSyncException;
				}

				// Retrieve new tracks from the website
				trackRetrieveLogic.setRemoteTracks(remoteTrackList);
				// The deleted UUIDs come from the sync that just ran, so this has to follow
				// trackLogic.sync, or remote tracks deleted locally would be downloaded again.
				Exception trackRetrieveException = trackRetrieveLogic.retrieve(createRemoteTrackUuidsList(localTracks, remoteTrackList, trackLogic.getDeletedTracksUUIDs()));

				if (trackRetrieveException != null) {
					throw trackRetrieveException;
				}
				List<Track> webTracks = trackRetrieveLogic.getTracks();
				Log.d(TAG, "Retrieved " + webTracks.size() + " new tracks from the website");

				for (Track track : webTracks) {
					// Marks each downloaded track with its server edit date and, when it has
					// points, its last point as the progressive-upload mark.
					database.insertTrack(track, true, true);
					uploadReport.setTrackUploadDate(track, track.lastEdit);
					// The emptiness check keeps get(size - 1) from reading index -1 on a track
					// that has no points.
					if (!track.points.isEmpty()) {
						List<TrackPoint> trackPointList = track.points;
						TrackPoint lastPoint = trackPointList.get(trackPointList.size() - 1);
						uploadReport.setLastTrackPointProgressiveUpload(track, lastPoint);
					}
				}
				Log.d(TAG, "Tracks synchronization completed.");

				// Retrieve all local trainings
				List<Training> localTrainings = database.getAllTrainings(false, false);
				Log.d(TAG, "Retrieved " + localTrainings.size() + " trainings from local database");

				// Synchronize local trainings
				trainingLogic.setRemoteTrainings(remoteTrainingList);
				Log.d(TAG, "Trying to synchronize trainings");
				Exception trainingSyncException = trainingLogic.sync(localTrainings.toArray(new Training[localTrainings.size()]));
				Log.d(TAG, "Local trainings synchronized? " + (trainingSyncException != null));
				if (trainingSyncException != null) {
					throw trainingSyncException;
				}

				// Retrieve new trainings from the website
				trainingRetrieveLogic.setRemoteTrainings(remoteTrainingList);
				// As with tracks, this depends on trainingLogic.sync having run, so that its
				// deleted list is up to date.
				Exception trainingRetrieveException = trainingRetrieveLogic.retrieve(createRemoteTrainingUuidsList(localTrainings, remoteTrainingList,
						trainingLogic.getDeletedTrainingsUUIDs()));

				if (trainingRetrieveException != null) {
					throw trainingRetrieveException;
				}
				List<Training> webTrainings = trainingRetrieveLogic.getTrainings();
				Log.d(TAG, "Retrieved " + webTrainings.size() + " new trainings from the website");

				// Unlike tracks, trainings are inserted as one batch, and their sync marks are
				// then set in a single call.
				database.insertTrainings(webTrainings, true, true);
				Log.d(TAG, "Save " + webTrainings.size() + " new trainings on the local database");

				uploadReport.updateSyncInformationsForNewTraining(webTrainings);
				Log.d(TAG, "Trainings synchronization completed.");
				return null;
			} catch (NotLoggedException ex) {
				return ex;
			} catch (NotAuthorizedException ex) {
				return ex;
			} catch (Exception ex) {
				Log.e(TAG, null, ex);
				return ex;
			}
		}
		return null;
	}

	@Override
	public void onPostExecute(Exception result) {
		if (listener != null) {
			if (result == null) {
				listener.onSuccess();
			} else if (result instanceof NotLoggedException) {
				listener.onLoginExpired();
			} else if (result instanceof NotAuthorizedException) {
				listener.onRestrictedResource();
			} else if (result instanceof NotReallyOnlineException) {
				listener.onConnectionRequireAction((NotReallyOnlineException) result);
			} else {
				listener.onFailure(result);
			}
		}
	}

	/**
	 * One callback fires per completed run, and none fires when no listener is set.
	 */
	public static interface SyncTaskListener {
		void onSuccess();

		void onLoginExpired();

		void onRestrictedResource();

		void onConnectionRequireAction(NotReallyOnlineException exception);

		void onFailure(Exception exception);
	}
}
