/*
 * Maps string keys to files in one cache directory, which sits on external storage when it is
 * mounted and in app-internal cache otherwise, and deletes files older than a given age.
 */
package app.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileCache {

    public File cacheDir;

    public FileCache(Context context, String cacheDirName) {
        //Find the dir to save cached files
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            this.cacheDir = new File(context.getExternalCacheDir(), cacheDirName);
        else
            this.cacheDir = new File(context.getCacheDir(), cacheDirName);

        // mkdirs also creates any missing parent directories; a failure here is not reported.
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }
    }

    public File getFile(String key) {
        String filename = "";
        try {
            // URL-encoding turns any key into a single filename without path separators, so the
            // user id "42" stays "42".
            filename = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //Identify files by their URL-encoded key
        return new File(cacheDir, filename);
    }

    /**
     * expirationTtl is in milliseconds, compared against lastModified; a file modified 5000 ms ago
     * with a ttl of 3000 is deleted. listFiles gives null when the directory cannot be listed.
     */
    public void deleteExpired(long expirationTtl) {
        long now = System.currentTimeMillis();

        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.lastModified() + expirationTtl < now)
                f.delete();
        }
    }

}
