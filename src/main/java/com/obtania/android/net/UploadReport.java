/*
 * Records in a private SharedPreferences file what has already been sent for tracks, trainings,
 * their laps, pictures and users. Dates are stored as strings, and for point streams the
 * progressive of the last point sent is stored as an int. Each key is a type prefix plus the
 * owner's id; lap keys add the training uuid, TRAINING_SEPARATOR and the lap progressive. Object
 * overloads unwrap ids and delegate to the id-based methods, which open the preferences and
 * commit. The private setBatch helpers only stage values in a caller's Editor, so several keys can
 * be committed together. Getters return null for a missing date and -1 for a missing progressive.
 */
package com.obtania.android.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.obtania.android.track.Track;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;
import com.obtania.android.user.User;

import app.util.DateUtils;

import java.util.List;

public class UploadReport {
	/**
	 * Joins a training uuid and a lap progressive into one key: training "abc", lap 2 gives the
	 * lap date key "TrainingLapUploadDateForabc|2".
	 */
	public static final String TRAINING_SEPARATOR = "|";
	public static final String PREFS_NAME = "UploadReport";
	
	public static final String TRACK_UPLOAD_DATE_PREFIX = "TrackUploadDateFor";
	public static final String TRAINING_UPLOAD_DATE_PREFIX = "TrainingUploadDateFor";
	public static final String USER_PICTURE_UPLOAD_DATE_PREFIX = "UserPictureUploadDateFor";
	public static final String TRACK_PICTURE_UPLOAD_DATE_PREFIX = "TrackPictureUploadDateFor";
	public static final String TRAINING_PICTURE_UPLOAD_DATE_PREFIX = "TrainingPictureUploadDateFor";
	public static final String TRAINING_LAP_POINT_LAST_UPLOADED_PREFIX = "TrainingLapPointLastUploadedFor";
	public static final String TRACK_POINT_LAST_UPLOADED_PREFIX = "TrackPointLastUploadedFor";
	public static final String USER_METADATA_UPLOAD_DATE_PREFIX = "UserMetadataUploadDateFor";

	/**
	 * Lap dates use the same uuid-plus-separator key shape as lap point progressives but a
	 * different prefix, so both values can be stored for the same lap.
	 */
	public static final String TRAINING_LAP_UPLOAD_DATE_PREFIX = "TrainingLapUploadDateFor";
	/**
	 * Used only to open the preferences file on every call; no SharedPreferences instance is kept
	 * between calls.
	 */
	public Context c;
	
	
	public UploadReport(Context context){
		this.c = context; 
	}
	
	

	/**
	 * Only stages the value in the given editor; nothing is saved until the caller commits that
	 * editor.
	 */
	private void setBatchLastTrainingLapPointUpload(Editor editor, String trainingUuid, int lapProgressive, int pointProgressive) {
		editor.putInt(TRAINING_LAP_POINT_LAST_UPLOADED_PREFIX + trainingUuid+ TRAINING_SEPARATOR + lapProgressive, pointProgressive);
		
	}
	private void setBatchTrainingLapUploadDate(Editor editor, String trainingUuid,int lapProgressive, String lastEdit) {
		editor.putString(TRAINING_LAP_UPLOAD_DATE_PREFIX + trainingUuid + TRAINING_SEPARATOR + lapProgressive, lastEdit);

	}
	private void setBatchTrainingUploadDate(Editor editor, String trainingUuid, String lastEdit) {
		editor.putString(TRAINING_UPLOAD_DATE_PREFIX + trainingUuid, lastEdit);
	}
	/**
	 * Removes every stored key in this file, so afterwards each date getter returns null and each
	 * progressive getter returns -1, and hasTrackEditToPush and hasTrainingEditToPush report true
	 * for everything.
	 */
	public void clearAll(){
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}

	public int getLastTrackPointProgressiveUpload(Track track){
		return getLastTrackPointProgressiveUpload(track.uuid);
	}
	public int getLastTrainingLapPointUpload(Training t, TrainingLap lap) {
		return getLastTrainingLapPointUpload(t.uuid, lap.progressive);
	}
	public String getTrackPictureUploadDate(Track track) {
		return getTrackPictureUploadDate(track.uuid);
	}
	public String getTrackUploadDate(Track track) {
		return getTrackUploadDate(track.uuid);
	}
	public String getTrainingLapUploadDate(Training t, TrainingLap lap) {
		return getTrainingLapUploadDate(t.uuid, lap.progressive);
	}
	
	public String getTrainingPictureUploadDate(Training training) {
		return getTrainingPictureUploadDate(training.uuid);
	}
	public String getTrainingUploadDate(Training training) {
		return getTrainingUploadDate(training.uuid);
	}
	public String getUserMetadataUploadDate(Long idUser) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(USER_METADATA_UPLOAD_DATE_PREFIX+idUser, null);
	}
	public String getUserPictureUploadDate(User user) {
		// Passes the user's uuid through Long.valueOf so the key has the same form as the one
		// written by setUserPictureUploadDate(Long, String).
		return getUserPictureUploadDate(Long.valueOf(user.uuid));
	}
	
	
	/**
	 * An edit is pending when no upload date is stored, or when DateUtils.compareNullable returns
	 * a negative value for the stored date against track.lastEdit.
	 */
	public boolean hasTrackEditToPush(Track track) {
		String uploadDate = getTrackUploadDate(track);
		return uploadDate==null || DateUtils.compareNullable(uploadDate, track.lastEdit)<0; 
	}
	public boolean hasTrainingEditToPush(Training t) {
		String uploadDate = getTrainingUploadDate(t);
		return uploadDate==null || DateUtils.compareNullable(uploadDate, t.lastEdit)<0; 
	}
	
	/**
	 * Any stored date string counts as uploaded, whatever its value.
	 */
	public boolean isTrackUploaded(Track track){
		return getTrackUploadDate(track)!=null;
	}

	public boolean isTrainingUploaded(Training t) {
		return getTrainingUploadDate(t.uuid)!=null;
	}

	/**
	 * Stores the point's progressive under the track's key; getLastTrackPointProgressiveUpload
	 * reads it back and returns -1 until this has been called.
	 */
	public void setLastTrackPointProgressiveUpload(Track track, TrackPoint lastPoint) {
		setLastTrackPointProgressiveUpload(track.uuid, lastPoint.getProgressive());
	}
	public void setLastTrainingLapPointUpload(Training t, TrainingLap lap, int progressive) {
		setLastTrainingLapPointUpload(t.uuid, lap.progressive, progressive);
	}
	/**
	 * Each single setter opens its own editor and calls commit, which writes to disk before
	 * returning.
	 */
	public void setTrackPictureUploadDate(String uuid, String date) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = sp.edit();
		e.putString(TRACK_PICTURE_UPLOAD_DATE_PREFIX+uuid, date);
		e.commit();
	}
	public void setTrackUploadDate(Track track, String lastEdit) {
		setTrackUploadDate(track.uuid, lastEdit);
	}
	public void setTrainingLapUploadDate(Training t, TrainingLap lap, String lastEdit) {
		setTrainingLapUploadDate(t.uuid, lap.progressive, lastEdit);
	}
	public void setTrainingPictureUploadDate(String uuid, String date) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = sp.edit();
		e.putString(TRAINING_PICTURE_UPLOAD_DATE_PREFIX+uuid, date);
		e.commit();
	}
	public void setTrainingUploadDate(Training training, String lastEdit) {
		setTrainingUploadDate(training.uuid, lastEdit);
	}

	public void setUserMetadataUploadDate(Long idUser, String date) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = sp.edit();
		e.putString(USER_METADATA_UPLOAD_DATE_PREFIX+idUser, date);
		e.commit();
		
	}

	public void setUserPictureUploadDate(Long idUser, String date) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = sp.edit();
		e.putString(USER_PICTURE_UPLOAD_DATE_PREFIX+idUser, date);
		e.commit();
	}

	/**
	 * Marks the given trainings as synced in one commit: each training's date becomes its
	 * lastEdit, and each lap's date becomes the lap's lastEdit. Each lap's point key becomes the
	 * progressive of the final element in its points list. Example: laps 1 and 2 whose lists end
	 * at progressives 57 and 80 store 57 under "uuid|1" and 80 under "uuid|2".
	 */
	public void updateSyncInformationsForNewTraining(List<Training> trainingList) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = sp.edit();
		for(Training t : trainingList){
			setBatchTrainingUploadDate(e, t.uuid, t.lastEdit);
			for(TrainingLap lap : t.laps){
				setBatchTrainingLapUploadDate(e, t.uuid, lap.progressive, lap.lastEdit);
				List<TrainingLapPoint> points = lap.points;
				// A lap with a null or empty points list writes no point key, so any earlier
				// value, or -1, stays in place.
				if(points!=null && !points.isEmpty()){
					// The final list element is taken as the last uploaded point, so the order of
					// the list decides which progressive is stored.
					setBatchLastTrainingLapPointUpload(e, t.uuid, lap.progressive, lap.points.get(lap.points.size()-1).getProgressive());
				}
			}
		}
		// A single commit writes all staged keys for every training and lap together.
		e.commit();
	}
	

	
	
	
	public int getLastTrackPointProgressiveUpload(String uuid) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getInt(TRACK_POINT_LAST_UPLOADED_PREFIX + uuid,-1);
	}
	
	public String getTrackPictureUploadDate(String uuid) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(TRACK_PICTURE_UPLOAD_DATE_PREFIX+uuid, null);
	}
	public String getTrackUploadDate(String uuid) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(TRACK_UPLOAD_DATE_PREFIX+uuid, null);
	}

	public String getTrainingPictureUploadDate(String uuid) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(TRAINING_PICTURE_UPLOAD_DATE_PREFIX+uuid, null);
	}
	/**
	 * Reads the same key that setTrainingUploadDate and the batch path write, with the training
	 * uuid passed as id.
	 */
	public String getTrainingUploadDate(String id) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(TRAINING_UPLOAD_DATE_PREFIX+id, null);
	}
	
	public String getUserMetadataUploadDate(User user) {
		return getUserMetadataUploadDate(Long.valueOf(user.uuid));
	}
	public String getUserPictureUploadDate(Long idUser) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(USER_PICTURE_UPLOAD_DATE_PREFIX+idUser, null);
	}

	public void setLastTrackPointProgressiveUpload(String uuid, int progressive) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = sp.edit();
		e.putInt(TRACK_POINT_LAST_UPLOADED_PREFIX+uuid, progressive);
		e.commit();
	}
	public void setTrackUploadDate(String uuid, String date) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = sp.edit();
		e.putString(TRACK_UPLOAD_DATE_PREFIX+uuid, date);
		e.commit();
	}
	
	/**
	 * Builds the key through the batch helper, so single and batch writes for a training produce
	 * identical keys.
	 */
	public void setTrainingUploadDate(String uuid, String date) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = sp.edit();
		setBatchTrainingUploadDate(e, uuid, date);
		e.commit();
	}

	/**
	 * Reads the key staged by setBatchLastTrainingLapPointUpload and returns -1 when the lap has
	 * no stored point.
	 */
	public int getLastTrainingLapPointUpload(String t, int lapProgressive) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getInt(TRAINING_LAP_POINT_LAST_UPLOADED_PREFIX + t+ TRAINING_SEPARATOR +lapProgressive,-1);
	}
	public String getTrainingLapUploadDate(String t, int lapProgressive) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(TRAINING_LAP_UPLOAD_DATE_PREFIX + t + TRAINING_SEPARATOR + lapProgressive, null);
	}

	public void setLastTrainingLapPointUpload(String t, int lapProgressive, int pointProgressive) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = sp.edit();
		setBatchLastTrainingLapPointUpload(e, t, lapProgressive, pointProgressive);
		e.commit();
	}
	public void setTrainingLapUploadDate(String t, int lapProgressive, String lastEdit) {
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = sp.edit();
		setBatchTrainingLapUploadDate(e,t,lapProgressive, lastEdit);
		e.commit();
	}



	/**
	 * Delegates with the user's uuid converted through Long.valueOf, the same key form that
	 * getUserMetadataUploadDate(User) reads.
	 */
	public void setUserMetadataUploadDate(User user, String nextServerDate) {
		setUserMetadataUploadDate(Long.valueOf(user.uuid), nextServerDate);
		
	}
}
