/*
 * Reconciles a set of local tracks with the server in one pass. It first replays the note and
 * track deletions recorded in the auxiliary store. Then, for each surviving track, it compares
 * edit dates to choose between pulling remote track info and pushing local edits. It also syncs
 * the track picture, merges notes in both directions and uploads track points newer than the last
 * uploaded progressive. The deletion lists and the optional preloaded remoteTracks live in fields,
 * so the per-track loop and searchRemoteTrack read what earlier steps or the caller stored there.
 */
package com.obtania.android.net;

import app.local.dao.StorageDao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;
import com.obtania.android.track.TrackPoint;

import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.text.StringUtils;
import app.util.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpStatus;

public class TrackSyncLogic {
	public static final String TAG = TrackSyncLogic.class.getName();

	/**
	 * Filled by innerSync with each pending note uuid whose server deletion returned 200 or 404.
	 * Remote notes listed here are skipped during the note merge.
	 */
	public List<String> deletedNotesUUIDs;
	/**
	 * Holds every uuid returned by getDeletedTrackIds, whether or not a server removal was pending
	 * for it. Local tracks in this list are left out of the per-track sync.
	 */
	public List<String> deletedTracksUUIDs;

	/**
	 * When null, each track is fetched from the server by its own request. When set, lookups
	 * search only this list, so a track missing from it counts as absent on the server.
	 */
	public List<Track> remoteTracks;

	/**
	 * Each step writes to the server or the local store as it goes, so the first exception aborts
	 * the rest of the pass but leaves earlier steps in place.
	 */
	private void innerSync(Track... localTracks) throws Exception {
		MainApp mainApp = MainApp.instance;
		PictureStorage pictureStorage = new PictureStorage();
		LocalDatabase localDatabase = LocalDatabase.getInstance(mainApp);
		UploadReport uploadReport = new UploadReport(mainApp);
		TrackRESTClient client = new TrackRESTClient();

		deletedNotesUUIDs = new ArrayList<String>();
		Map<String, String> trackNotesDeleted = localDatabase.auxInformationStore.getTrackNotesDeleted();
		for (Map.Entry<String, String> entry : trackNotesDeleted.entrySet()) {
			String uuidtrackNote = entry.getKey();
			String uuidtrack = entry.getValue();
			// A note deletion needs both the note uuid (the map key) and its track uuid (the map
			// value).
			int deleteStatus = client.deleteTrackNote(uuidtrack, uuidtrackNote);

			if (deleteStatus == HttpStatus.SC_OK) {
				localDatabase.auxInformationStore.clearTrackNotesDeleted(uuidtrackNote);
				Log.i(TAG, "TrackNote " + uuidtrackNote + " properly deleted");
			} else if (deleteStatus == HttpStatus.SC_NOT_FOUND) {
				localDatabase.auxInformationStore.clearTrackNotesDeleted(uuidtrackNote);
				Log.w(TAG, "TrackNote " + uuidtrackNote + " already deleted");
			} else {
				// Any other status ends the whole sync, and the remaining deletions stay recorded
				// for the next run.
				throw new Exception("Exception deleting the TrackNote " + uuidtrackNote + " of the track " + uuidtrack);
			}
			deletedNotesUUIDs.add(uuidtrackNote);
		}

		deletedTracksUUIDs = new ArrayList<String>();
		for (String uuidtrack : localDatabase.auxInformationStore.getDeletedTrackIds()) {
			// only tracks marked with state 2 are deleted on the server
			boolean isRemovalPending = localDatabase.auxInformationStore.context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE)
							.getInt("TracksDeleted=" + uuidtrack, -1) == 2;
			if (isRemovalPending) {
				int deleteStatus = client.deleteTrackInfo(uuidtrack);
				if (deleteStatus == HttpStatus.SC_OK) {
					localDatabase.auxInformationStore.clearTrackDeleted(uuidtrack);
					Log.i(TAG, "Track " + uuidtrack + " properly deleted");
				} else if (deleteStatus == HttpStatus.SC_NOT_FOUND) {
					localDatabase.auxInformationStore.clearTrackDeleted(uuidtrack);
					Log.w(TAG, "Track " + uuidtrack + " already deleted");
				} else {
					throw new Exception(StringUtils.concat("Exception deleting the Track ", uuidtrack));
				}
			}
			// The uuid is added even when no removal was pending, so such tracks are still
			// excluded from the loop below.
			deletedTracksUUIDs.add(uuidtrack);
		}

		for (Track localTrack : localTracks) {
			if (!this.deletedTracksUUIDs.contains(localTrack.uuid)) {
				Track remoteTrack = searchRemoteTrack(client, localTrack);

				// A track that is absent remotely but recorded as uploaded is treated as removed
				// on the server. It is deleted locally, and its picture, notes and points are not
				// processed.
				if (remoteTrack == null && uploadReport.isTrackUploaded(localTrack)) {
					Log.w(TAG, StringUtils.newBuilder("Track ").append(localTrack.uuid).append(
									" was already uploaded on the server but there is no longer. I will delete it locally too.").toString());
					localDatabase.deleteTrack(localTrack.uuid);
					continue;
				}

				// The remote side wins only when its lastEdit is strictly later. Equal dates, or a
				// missing remote track, fall through to the local-push check.
				boolean remoteChangesAvailable = remoteTrack != null && DateUtils.compareNullable(remoteTrack.lastEdit, localTrack.lastEdit) > 0;

				// remote changes
				if (remoteChangesAvailable) {
					Log.d(TAG, StringUtils.newBuilder("Remote changes for track ").append(localTrack.uuid).toString());
					// Every descriptive field is copied from the remote track. The uuid is kept,
					// and notes are merged separately below from remoteTrack.notes.
					localTrack.access = remoteTrack.access;
					localTrack.altitude = remoteTrack.altitude;
					localTrack.avgAltitude = remoteTrack.avgAltitude;
					localTrack.avgSlope = remoteTrack.avgSlope;
					localTrack.date = remoteTrack.date;
					localTrack.description = remoteTrack.description;
					localTrack.difficulty = remoteTrack.difficulty;
					localTrack.distanceThreshold = remoteTrack.distanceThreshold;
					localTrack.imageLastEdit = remoteTrack.imageLastEdit;
					localTrack.lastEdit = remoteTrack.lastEdit;
					localTrack.latitude = remoteTrack.latitude;
					localTrack.length = remoteTrack.length;
					localTrack.longitude = remoteTrack.longitude;
					localTrack.maxAltitude = remoteTrack.maxAltitude;
					localTrack.maxSlope = remoteTrack.maxSlope;
					localTrack.minAltitude = remoteTrack.minAltitude;
					localTrack.name = remoteTrack.name;
					localTrack.totalHeightDiff = remoteTrack.totalHeightDiff;
					localTrack.visibility = remoteTrack.visibility;
					localTrack.maxSlopeRising = remoteTrack.maxSlopeRising;
					localTrack.maxSlopeDropping = remoteTrack.maxSlopeDropping;
					localTrack.avgSlopeRising = remoteTrack.avgSlopeRising;
					localTrack.avgSlopeDropping = remoteTrack.avgSlopeDropping;
					localTrack.totalLengthRising = remoteTrack.totalLengthRising;
					localTrack.totalLengthDropping = remoteTrack.totalLengthDropping;
					localTrack.heightDiffRising = remoteTrack.heightDiffRising;
					localTrack.heightDiffDropping = remoteTrack.heightDiffDropping;
					localTrack.type = remoteTrack.type;
					localTrack.ytid = remoteTrack.ytid;
					// Recording the upload date right after the update marks the pulled state as
					// matching the server.
					localDatabase.updateTrack(localTrack);

					// Track Info
					uploadReport.setTrackUploadDate(localTrack, DateUtils.nowString());
				} else if (uploadReport.hasTrackEditToPush(localTrack)) {
					Log.d(TAG, StringUtils.newBuilder("Local changes for track ").append(localTrack.uuid).toString());
					// Push local changes
					boolean uploadSucceed = false;
					// Makes up to three attempts. A NotAuthorizedException may give a
					// never-uploaded track a new uuid before the next attempt, while any other
					// exception leaves the loop and ends the sync.
					for (int i = 0; i < 3 && !uploadSucceed; i++) {
						Log.i(TAG, StringUtils.newBuilder("Trying to upload track info for ").append(localTrack.uuid).append(". Time#").append(i).toString());
						try {
							client.uploadTrackInfo(localTrack);
							uploadSucceed = true;
							uploadReport.setTrackUploadDate(localTrack, DateUtils.nowString());
						} catch (NotAuthorizedException e) {
							Log.i(TAG, StringUtils.newBuilder("Trying to upload track info for ").append(localTrack.uuid).append(". Time#").append(i).append(
											": not authorized, try to create a new UUID").toString());
							// Only a track never uploaded may take a new uuid. An uploaded one
							// keeps its uuid and is simply tried again.
							if (!uploadReport.isTrackUploaded(localTrack)) {
								String oldTrackUuid = localTrack.uuid;
								// Change the uuid and relative trackpoints
								SQLiteDatabase database = localDatabase.database;
								try {
									// The in-memory track takes the new uuid first, so the later
									// picture, note and point steps in this pass address it under
									// that uuid.
									localTrack.uuid = UUID.randomUUID().toString();
									String newTrackUuid = localTrack.uuid;

									// The track row, its points and its notes are renamed in one
									// transaction, so they cannot end up under different uuids.
									database.beginTransaction();
									ContentValues cv = new ContentValues();
									cv.put("uuid", newTrackUuid);
									database.update("track", cv, "uuid = ?", new String[] { oldTrackUuid });
									cv.clear();
									cv.put("trackUUID", newTrackUuid);
									database.update("trackPoint", cv, "trackUUID = ?",
													new String[] { oldTrackUuid });
									database.update("trackNote", cv, "trackUUID = ?", new String[] { oldTrackUuid });
									database.setTransactionSuccessful();
								} finally {
									database.endTransaction();
								}

								// The picture folder is renamed after the row updates, because the
								// picture step below builds its path from the new uuid.
								localDatabase.pictureStorage.renameTrack(oldTrackUuid, localTrack.uuid);
							}
							uploadSucceed = false;
						}
					}
				} else {
					Log.d(TAG, StringUtils.newBuilder("Any changes to push for track ").append(localTrack.uuid).toString());
				}

				// Track Picture
				String localLastEdit = null;
				String trackUuid = localTrack.uuid;
				// The file's modification time serves as the picture's local edit date, and no
				// file means no local date.
				File pictureFile = new File(pictureStorage.context.getFilesDir(), "track/" + trackUuid + "/picture.jpg");
				if (!pictureFile.exists()) {
					localLastEdit = null;
				} else {
					localLastEdit = DateUtils.formatCalendar(DateUtils.fromMillis(pictureFile.lastModified()));
				}

				String remoteLastEdit = remoteTrack != null ? remoteTrack.imageLastEdit : null;

				Log.d(TAG, "[Image] Remote edit " + remoteLastEdit + " for track " + localTrack.uuid);
				Log.d(TAG, "[Image] Local edit " + localLastEdit + " for track " + localTrack.uuid);

				String lastUploadedPicture = uploadReport.getTrackPictureUploadDate(localTrack);
				// An upload is needed only when the file is newer than the last recorded upload.
				// With no file, nothing is uploaded, since a missing date counts as the older one.
				boolean pictureNeedUpload = DateUtils.compareNullable(lastUploadedPicture, localLastEdit) < 0;
				// Without a local file, the last upload date stands in as the local date, so a
				// remote picture is pulled only if it was edited after that upload.
				if (localLastEdit == null) {
					localLastEdit = lastUploadedPicture;
				}

				// Pulling takes precedence over pushing: a remote picture newer than the local
				// date is downloaded even if the local file also changed.
				if (DateUtils.compareNullable(remoteLastEdit, localLastEdit) > 0) {
					// Pull for picture
					Log.d(TAG, StringUtils.newBuilder("[Image] Remote changes for track ").append(localTrack.uuid).toString());
					Bitmap bitmap = client.downloadTrackPicture(localTrack.uuid);
					if (bitmap != null) {
						pictureStorage.saveTrackPicture(localTrack.uuid, bitmap);
						Log.d(TAG, StringUtils.newBuilder("[Image] Bitmap saved for track ").append(localTrack.uuid).toString());
						// Recorded after the file is saved, so the saved file's modification time
						// should not be later than this date. That keeps the next pass from pushing
						// the pulled picture back. A failed download records nothing, so the next
						// pass pulls again.
						uploadReport.setTrackPictureUploadDate(localTrack.uuid, DateUtils.nowString());
					}
				} else if (pictureNeedUpload) {
					Log.d(TAG, StringUtils.newBuilder("[Image] Local changes for track ").append(localTrack.uuid).toString());

					long bitmapProcessingStartTime = System.currentTimeMillis();

					String trackPicturePath = pictureStorage.getTrackPicturePath(localTrack.uuid);
					String encodedPicture = null;
					// When no picture path is returned, nothing is read and the upload is skipped.
					if (trackPicturePath != null) {
						FileInputStream inputStream = null;
						try {
							inputStream = new FileInputStream(trackPicturePath);
							ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
							// The whole file is read in 1 KB chunks and then Base64-encoded. The
							// text is slightly over four thirds of the file size, so a 300 KB
							// picture becomes roughly 400 KB.
							byte[] buffer = new byte[1024];
							int len = 0;
							while ((len = inputStream.read(buffer)) != -1) {
								byteBuffer.write(buffer, 0, len);
							}
							byte[] byteArray = byteBuffer.toByteArray();
							encodedPicture = Base64.encodeToString(byteArray, Base64.DEFAULT);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
						}
					}

					long bitmapProcessingEndTime = System.currentTimeMillis();
					long processingTime = bitmapProcessingEndTime - bitmapProcessingStartTime;

					Log.w(TAG, "[Image] Bitmap processing in " + processingTime + " milliseconds");

					// then upload it
					if (encodedPicture != null) {
						client.uploadTrackPicture(localTrack.uuid, encodedPicture);
						// Recorded only when the picture was sent, so a failed read is retried on
						// the next pass.
						uploadReport.setTrackPictureUploadDate(localTrack.uuid, DateUtils.nowString());
					}
				}

				// Notes
				List<TrackNote> remoteNotes = remoteTrack != null ? remoteTrack.notes : new ArrayList<TrackNote>(1);
				// With no remote track, remoteNotes is empty, so every local note is uploaded by
				// the second loop.
				Log.d(TAG, StringUtils.newBuilder("[Notes] Found ").append(remoteNotes.size()).append(" remote notes").toString());
				List<TrackNote> localNotes = StorageDao.getTrackNotes(localDatabase.database, localTrack);
				Log.d(TAG, StringUtils.newBuilder("[Notes] Found ").append(localNotes.size()).append(" local notes").toString());
				for (TrackNote remoteNote : remoteNotes) {
					// Notes whose deletion was just sent are not reinserted locally, even when a
					// preloaded remote track still lists them.
					if (this.deletedNotesUUIDs.contains(remoteNote.uuid)) {
						continue;
					}
					TrackNote note = searchNote(remoteNote, localNotes);
					if (note != null) {
						// lastEdit strings are compared as text, a missing one as the older.
						// Equal values leave the note untouched.
						if (DateUtils.compareNullable(remoteNote.lastEdit, note.lastEdit) > 0) {
							mergeDiff(note, remoteNote);
							localDatabase.updateTrackNote(note);
						} else if (DateUtils.compareNullable(remoteNote.lastEdit, note.lastEdit) < 0) {
							client.uploadTrackNote(localTrack, note);
						}
					} else {
						// A remote note with no local match is stored as a new local note.
						StorageDao.insertTrackNote(localDatabase.database, remoteNote);
					}
				}
				for (TrackNote localNote : localNotes) {
					// This second pass pushes local notes the server lacks. Notes present on both
					// sides were already settled by the first loop.
					TrackNote note = searchNote(localNote, remoteNotes);
					if (note == null) {
						Log.d(TAG, StringUtils.newBuilder("[Notes] Note ").append(localNote.uuid).append(" not found on the server, so I upload it").toString());
						client.uploadTrackNote(localTrack, localNote);
						Log.d(TAG, StringUtils.newBuilder("[Notes] Note ").append(localNote.uuid).append(" uploaded on server").toString());
					} else {
						Log.d(TAG, StringUtils.newBuilder("[Notes] Note ").append(localNote.uuid).append(" already found on the server, do nothing").toString());
					}
				}

				// Track Points
				int progressiveTrackPoint = uploadReport.getLastTrackPointProgressiveUpload(localTrack);

				SQLiteDatabase db = localDatabase.database;

				ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();

				String table = "trackPoint";
				String selection = "trackUUID = ? AND progressive > ?";
				// Only points above the last uploaded progressive are selected, in ascending
				// order, so the last element has the highest value. For example, a stored marker
				// of 40 with points 1 to 55 selects 41 to 55.
				String[] selectionArgs = { localTrack.uuid, "" + progressiveTrackPoint };
				String groupBy = null;
				String having = null;
				String orderBy = "progressive ASC";

				Cursor c = db.query(table, null, selection, selectionArgs, groupBy, having, orderBy);
				// On an empty cursor, isAfterLast is already true, so the loop body never runs.
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					TrackPoint tp = StorageDao.cursorToTrackPoint(c);
					trackPoints.add(tp);
				}

				c.close();

				if (trackPoints.size() > 0) {
					Log.d(TAG, StringUtils.newBuilder("Uploading ").append(trackPoints.size()).append(" track-points to track ").append(localTrack.uuid) //
									.toString());
					client.uploadTrackPoints(localTrack, trackPoints);
					// The marker advances only after uploadTrackPoints returns, so a failed upload
					// resends the same points next time. In the example above, the marker moves to
					// point 55.
					uploadReport.setLastTrackPointProgressiveUpload(localTrack, trackPoints.get(trackPoints.size() - 1));
				}
			}
		}
	}

	/**
	 * Overwrites the local note's content fields in place with the remote values. The uuid is not
	 * copied, so the object keeps its identity for updateTrackNote.
	 */
	private void mergeDiff(TrackNote localNote, TrackNote remoteNote) {
		localNote.date = remoteNote.date;
		localNote.imageLastEdit = remoteNote.imageLastEdit;
		localNote.lastEdit = remoteNote.lastEdit;
		localNote.note = remoteNote.note;
		localNote.trackUuid = remoteNote.trackUuid;
		localNote.trackPointProgressive = remoteNote.trackPointProgressive;
		localNote.type = remoteNote.type;
	}

	/**
	 * Linear search by uuid that returns the first match, or null when there is none.
	 */
	private TrackNote searchNote(TrackNote note, List<TrackNote> notes) {
		TrackNote result = null;
		for (TrackNote tn : notes) {
			if (tn.uuid.equals(note.uuid)) {
				result = tn;
				break;
			}
		}
		return result;
	}

	/**
	 * Either sends one server request for this track or scans the preloaded list, and returns null
	 * when the track is not found.
	 */
	private Track searchRemoteTrack(TrackRESTClient client, Track localTrack) throws Exception {
		Track remoteTrack = null;
		if (this.remoteTracks == null) {
			remoteTrack = client.retrieveTrackInfo(localTrack.uuid);
		} else {
			for (Track remoteTrackSearch : this.remoteTracks) {
				if (remoteTrackSearch.uuid.equals(localTrack.uuid)) {
					remoteTrack = remoteTrackSearch;
					break;
				}
			}
		}
		return remoteTrack;
	}

	public List<String> getDeletedNotesUUIDs() {
		return deletedNotesUUIDs;
	}

	public List<String> getDeletedTracksUUIDs() {
		return deletedTracksUUIDs;
	}

	public List<Track> getRemoteTracks() {
		return remoteTracks;
	}

	public void setDeletedNotesUUIDs(List<String> deletedNotesUUIDs) {
		this.deletedNotesUUIDs = deletedNotesUUIDs;
	}

	public void setDeletedTracksUUIDs(List<String> deletedTracksUUIDs) {
		this.deletedTracksUUIDs = deletedTracksUUIDs;
	}

	public void setRemoteTracks(List<Track> remoteTracks) {
		this.remoteTracks = remoteTracks;
	}

	/**
	 * Exceptions from innerSync are logged and returned rather than thrown, and a null result
	 * means the pass completed.
	 */
	public Exception sync(Track... tracks) {
		try {
			innerSync(tracks);
			Log.d(TAG, "Track Sync successfull");
			return null;
		} catch (Exception e) {
			Log.e(TAG, null, e);
			return e;
		}

	}
}
