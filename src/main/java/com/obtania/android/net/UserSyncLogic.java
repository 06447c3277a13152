/*
 * Reconciles each given user's profile and picture across the local database, the server and the
 * picture store, using the dates kept by UploadReport to tell which side changed since the last
 * sync. For each id it fetches the remote user and inserts it locally if missing. It then either
 * saves the remote profile or uploads the local one, and does the same for the picture, checking
 * the remote side first in both cases. Errors are not thrown: the first exception stops the loop,
 * is logged and returned, and later ids are skipped, so null means every id went through.
 */
package com.obtania.android.net;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.user.User;

import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.local.storage.UserDao;
import app.util.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UserSyncLogic {

	public static final String TAG = UserSyncLogic.class.getName();

	public Exception sync(Long... params) {

		Exception exception = null;
		LocalDatabase database = LocalDatabase.getInstance(MainApp.instance);
		UploadReport uploadReport = new UploadReport(MainApp.instance);
		UserRESTClient client = new UserRESTClient();

		try {

			PictureStorage pictureStorage = new PictureStorage();
			final int nb = params.length;
			for (int i = 0; i < nb; i++) {

				final Long userId = params[i];

				final User remoteUser = client.retrieveUserInfo(userId);

				User localUser = UserDao.getUser(database.database, userId, false, false);
				// A user new to the device is stored as fetched, with its upload date set to the
				// server's lastEdit, so the comparisons below start from the server's own edit
				// date.
				if (localUser == null) {
					UserDao.insertUser(database.database, remoteUser, false, false);
					uploadReport.setUserMetadataUploadDate(remoteUser, remoteUser.lastEdit);
					localUser = remoteUser;
				}

				// A local edit means the last recorded upload date is older than the local
				// lastEdit.
				final boolean modifiedUserLocally = DateUtils.compareNullable(uploadReport.getUserMetadataUploadDate(userId), localUser.lastEdit) < 0;

				// A remote edit means the server's lastEdit is newer than the local one, or than the
				// last recorded upload or sync date when the local copy was edited since.
				final boolean modifiedUserRemotely = DateUtils.compareNullable(remoteUser.lastEdit, localUser.lastEdit) > 0
						|| DateUtils.compareNullable(remoteUser.lastEdit, uploadReport.getUserMetadataUploadDate(userId)) > 0;
				// Remote changes are tested first, so when both sides changed, the server's
				// profile replaces the local one and the local edit is not uploaded.
				if (modifiedUserRemotely) {
					Log.d(TAG, "Remote changes discovered for user " + localUser.uuid);
					UserDao.updateUser(database.database, remoteUser, false);
					uploadReport.setUserMetadataUploadDate(remoteUser, DateUtils.nowString());
				} else if (modifiedUserLocally) {
					Log.d(TAG, "Local changes discovered for user " + localUser.uuid);
					client.uploadUserInfo(localUser);
					uploadReport.setUserMetadataUploadDate(localUser, DateUtils.nowString());
				}

				Log.d(TAG, "LastModifiedImage for user " + userId + " " + pictureStorage.getUserPictureDate(userId));

				// Pictures follow the same rules, with the remote date taken from the picture's
				// Last-Modified header through getLastEditRemotePicture, one more request per
				// user.
				final boolean modifiedPictureLocally = DateUtils.compareNullable(uploadReport.getUserPictureUploadDate(userId), pictureStorage.getUserPictureDate(userId)) < 0;
				final boolean modifiedPictureRemotely = DateUtils.compareNullable(UserRESTClient.getLastEditRemotePicture(userId), pictureStorage.getUserPictureDate(userId)) > 0;
				if (modifiedPictureRemotely) {
					Log.d(TAG, "Remote changes for picture for user " + userId);
					// The picture is downloaded at full size, and the upload date is recorded
					// below even when the download yields null and nothing is saved.
					final Bitmap newPicture = UserRESTClient.downloadUserPicture(remoteUser);
					if (newPicture != null) {
						pictureStorage.saveUserPicture(userId, newPicture);
						// recycle frees the pixel memory at once, since the bitmap is not used
						// after being saved.
						newPicture.recycle();
						System.gc();
					}
					uploadReport.setUserPictureUploadDate(userId, DateUtils.nowString());
				} else if (modifiedPictureLocally) {
					Log.d(TAG, "Local changes for picture for user " + userId);
					final long begin = System.currentTimeMillis();
					final String picturePath = pictureStorage.getUserPicturePath(userId);
					// With no stored picture path, nothing is uploaded and the upload date stays
					// as it was.
					if (picturePath != null) {
						// Read out the bytes from the file
						InputStream imageInFile = null;
						try {
							imageInFile = new FileInputStream(picturePath);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();

							byte[] buffer = new byte[1024];
							int len;
							while ((len = imageInFile.read(buffer)) != -1) {
								baos.write(buffer, 0, len);
							}

							// Base 64 encode the bytes and build the body
							final String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
							Log.w(TAG, "[Image] Bitmap processing in " + (System.currentTimeMillis() - begin) + " milliseconds");

							client.uploadUserPicture(userId, encodedImage);
							uploadReport.setUserPictureUploadDate(userId, DateUtils.nowString());
						} catch (IOException e) {
							e.printStackTrace();
							// The picture was not sent: the sync ends with this error.
							throw e;
						} finally {
							if (imageInFile != null) {
								imageInFile.close();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			exception = e;
			Log.e(TAG, null, exception);
		}

		return exception;
	}

}
