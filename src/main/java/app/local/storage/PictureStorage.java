package app.local.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.track.Training;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.text.StringUtils;
import app.util.DateUtils;

/**
 * Stores track, training and user pictures as picture.jpg under the app's private files directory,
 * in one subdirectory per uuid or user id.
 */
public class PictureStorage {

    private static final String TAG = "PictureStorage";

    public Context context;

    // Constructor
    public PictureStorage() {
        // Uses the application context and creates the three base directories before any picture
        // path is built.
        context = MainApp.instance;
        createDirectories();
    }

    // Crea los directorios necesarios si no existen.
    public final void createDirectories() {

        File trackPictures = new File(context.getFilesDir(), "track/");
        // mkdirs returns false when the directory already exists, so its result is not checked
        // here.
        trackPictures.mkdirs();

        File trainingPictures = new File(context.getFilesDir(), "training/");
        trainingPictures.mkdirs();

        File usersPictures = new File(context.getFilesDir(), "users/");
        usersPictures.mkdirs();
    }

    public void deleteTrackPicture(String trackUUID) {
        // Get the file: files/track/$uuid/picture.jpg
        File imgFile = new File(context.getFilesDir(), "track/" + trackUUID + "/picture.jpg");
        // The uuid directory is removed only after its picture is deleted. File.delete fails on a
        // non-empty directory, so any other file there keeps the directory.
        if (!imgFile.exists()) {
            Log.d(TAG, "Image for track " + trackUUID + " doesn't exists");
        } else {
            // Delete track image
            if (imgFile.delete()) {
                Log.d(TAG, "Image for track " + trackUUID + " deleted");
                // If track picture removed, remove track directory
                if (imgFile.getParentFile().delete()) Log.d(TAG, "Directory for track " + trackUUID + " deleted");
                else Log.w(TAG, "Directory for track " + trackUUID + " not deleted");
            } else Log.w(TAG, "Image for track " + trackUUID + " not deleted");
        }
    }

    public void deleteTrainingPicture(String trainingUUID) {
        // Get the file: files/training/$uuid/picture.jpg
        File imgFile = new File(context.getFilesDir(), "training/" + trainingUUID + "/picture.jpg");
        // Same order as for tracks: the uuid directory is removed only after its picture.
        if (!imgFile.exists()) {
            Log.d(TAG, "Image for training " + trainingUUID + " doesn't exists");
        } else {
            // Delete training image
            if (imgFile.delete()) {
                Log.d(TAG, "Image for training " + trainingUUID + " deleted");
                // If training picture removed, remove training directory
                if (imgFile.getParentFile().delete()) Log.d(TAG, "Directory for training " + trainingUUID + " deleted");
                else Log.w(TAG, "Directory for training " + trainingUUID + " not deleted");
            } else Log.w(TAG, "Image for training " + trainingUUID + " not deleted");
        }
    }

    public String getTrainingPicturePath(Training training) {
        return getTrainingPicturePathById(training.uuid);
    }

    // Obtiene la imagen de entrenamiento por Id
    public String getTrainingPicturePathById(String uuid) {
        // We check if the file files/training/$uuid/picture.jpg exists
        File imgFile = new File(context.getFilesDir(), "training/" + uuid + "/picture.jpg");
        // Returns null when no picture exists, so callers must handle a missing image.
        if (imgFile.exists()) return imgFile.getAbsolutePath();
        else return null;
    }

    // Obtiene la imagen de track
    public String getTrackPicturePath(String uuid) {
        // We check if the file files/track/$uuid/picture.jpg exists
        File imgFile = new File(context.getFilesDir(), "track/" + uuid + "/picture.jpg");
        if (imgFile.exists()) return imgFile.getAbsolutePath();
        else return null;
    }

    // Recibe un bitmap, lo comprime, y lo guarda a disco como imagen de entrenamiento.
    public void saveTrainingPicture(String uuid, Bitmap bitmap) {
        // Guardamos la imagen en files/training/$uuid/picture.jpg
        try {
            // We create dir if necessary
            File pictureDir = new File(context.getFilesDir(), "training/" + uuid);
            // mkdirs also returns false when the directory already exists, so this warning appears
            // on every overwrite.
            if (!pictureDir.mkdirs()) {
                Log.w(TAG, "Unable to create dir " + pictureDir.getPath());
            }

            // We create file
            File pictureFile = new File(pictureDir, "picture.jpg");

            // Check that the file is writable
            if (!pictureFile.canWrite()) {
                // canWrite is false for a file that does not exist yet, so this also logs on the
                // first save; it never stops the write.
                Log.d(TAG, "Image for training " + uuid + " at path (" + pictureFile.getPath() + ") cannot be written");
            }

            // We create the file on filesystem
            if (!pictureFile.exists()) {
                pictureFile.createNewFile();
            }

            // We open OutputStream
            FileOutputStream fOut = new FileOutputStream(pictureFile.getPath());
            // We write to file
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Recibe un bitmap, lo comprime, y lo guarda a disco como imagen de track.
    public void saveTrackPicture(String uuid, Bitmap bitmap) {
        // Guardamos la imagen en files/track/$uuid/picture.jpg
        try {
            // We create dir if necessary
            File pictureDir = new File(context.getFilesDir(), "track/" + uuid);
            if (!pictureDir.mkdirs()) {
                Log.w(TAG, "Unable to create dir " + pictureDir.getPath());
            }

            // We create file
            File pictureFile = new File(pictureDir, "picture.jpg");

            // Check that the file is writable
            if (!pictureFile.canWrite()) {
                Log.d(TAG, "Image for track " + uuid + " at path (" + pictureFile.getPath() + ") cannot be written");
            }

            // We create the file on filesystem
            if (!pictureFile.exists()) {
                pictureFile.createNewFile();
            }

            // We open OutputStream
            FileOutputStream fOut = new FileOutputStream(pictureFile.getPath());
            // We write to file
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first: children go before their directory, because File.delete fails on a non-empty
     * directory. A failed delete is not reported.
     */
    public final void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            for (File child : childFiles) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public void renameTrack(String oldTrackUUID, String newTrackUUID) {
        File from = new File(context.getFilesDir(), StringUtils.concat("track/", oldTrackUUID));
        File to = new File(context.getFilesDir(), StringUtils.concat("track/", newTrackUUID));
        // Renames the whole uuid directory, so the picture follows the new uuid; for example,
        // track/old becomes track/new.
        from.renameTo(to);
    }

    public void renameTraining(String oldTrainingUUID, String newTrainingUUID) {
        File from = new File(context.getFilesDir(), StringUtils.concat("training/", oldTrainingUUID));
        File to = new File(context.getFilesDir(), StringUtils.concat("training/", newTrainingUUID));
        from.renameTo(to);
    }

    // Obtiene la imagen de  usuario
    public String getUserPicturePath(Long user) {
        // We check if exists file
        File imgFile = new File(context.getFilesDir(), "users/" + user + "//pictures/picture.jpg");
        // The doubled slash is folded by File, so this is the same path saveUserPicture writes to.
        if (imgFile.exists()) return imgFile.getAbsolutePath();
        else return null;
    }

    // Obtiene la fecha de modificación de la imagen de usuario
    public String getUserPictureDate(Long user) {
        // We check if exists file
        File imgFile = new File(context.getFilesDir(), "users/" + user + "//pictures/picture.jpg");
        if (!imgFile.exists()) return null;
        else {
            // The file's last-modified time is used as the picture date; returns null when no
            // picture exists.
            return DateUtils.formatCalendar(DateUtils.fromMillis(imgFile.lastModified()));
        }
    }

    // Recibe un bitmap, lo comprime, y lo guarda a disco como imagen de usuario.
    public void saveUserPicture(Long user, Bitmap bitmap) {
        // Guardamos la imagen en files/users/$user/pictures/picture.jpg
        try {
            // We create dir if necessary
            File pictureDir = new File(context.getFilesDir(), "users/" + user + "/pictures/");
            // Creates users/<id>/pictures/ as needed; this also warns when the directory already
            // exists.
            if (!pictureDir.mkdirs()) {
                Log.w(TAG, "Unable to create dir " + pictureDir.getPath());
            }

            // We create file
            File pictureFile = new File(pictureDir, "picture.jpg");

            // Check that the file is writable
            if (!pictureFile.canWrite()) {
                Log.d(TAG, "Image for user " + user + " at path (" + pictureFile.getPath() + ") cannot be written");
            }

            // We create the file on filesystem
            if (!pictureFile.exists()) {
                pictureFile.createNewFile();
            }

            // We open OutputStream
            FileOutputStream fOut = new FileOutputStream(pictureFile.getPath());
            // We write to file
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Calculate sample size to optimize memory usage
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Returns 1 unless the image exceeds the request in either dimension. Only one ratio is
        // used: height for landscape images, width otherwise. For example, 4000x3000 against
        // 1000x1000 gives round(3000/1000) = 3. The ratio can round to 0 (3000x400 gives
        // round(0.4) = 0); BitmapFactory treats values below 1 as 1.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                // Calculate ratios of height and width to requested height and width
                final int heightRatio = Math.round((float)height / (float)reqHeight);
                inSampleSize = heightRatio;
            } else {
                // Calculate ratios of height and width to requested height and width
                final int widthRatio = Math.round((float)width / (float)reqWidth);
                inSampleSize = widthRatio;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills in outWidth and outHeight; no pixels are allocated and the
            // returned bitmap is null.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            // The bounds pass has consumed the stream, so it is closed and a fresh one is opened
            // for the real decode.
            is.close();

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            is = new FileInputStream(path);
            // The second pass decodes pixels downsampled by inSampleSize; it returns null if the
            // data cannot be decoded.
            bitmap = BitmapFactory.decodeStream(is, null, options);
            return bitmap;
        } catch (IOException e) {
            // A missing or unreadable file gives null instead of an exception.
            return null;
        } finally {
            // Closes the second stream, since the first was already closed; an error while closing
            // is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Same two-pass decode for a content Uri, but an IOException reaches the caller, including one
     * thrown by the final close.
     */
    public static Bitmap decodeSampledUri(Uri path, int reqWidth, int reqHeight) throws IOException {
        // First decode with inJustDecodeBounds=true to check dimensions
        InputStream is = null;
        try {
            // Asks the VM to collect garbage before the decode.
            System.gc();
            is = MainApp.instance.getContentResolver().openInputStream(path);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            is = MainApp.instance.getContentResolver().openInputStream(path);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            return bitmap;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
}
