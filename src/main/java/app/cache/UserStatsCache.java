/*
 * Resolves a user's stats through three tiers: a 50-entry memory LruCache, Java-serialized files
 * in the cache_stats directory keyed by user id, and finally the network. A file hit is copied
 * into memory; a network result is written to both memory and file. Stats whose history is null
 * count as a miss even when found in memory or on disk, which forces a refetch.
 */
package app.cache;

import android.support.v4.util.LruCache;

import android.content.Context;
import android.util.Log;

import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.UserStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UserStatsCache {

    private static final String TAG = "UserStatsCache";

    public LruCache<Long, UserStats> memoryCache;

    public FileCache fileCache;

    public UserStatsCache(Context context) {
        fileCache = new FileCache(context, "cache_stats");
        memoryCache = new LruCache<Long, UserStats>(50);
    }

    public UserStats getUserStats(Long userId) {
        UserStats userStats = memoryCache.get(userId);
        if (userStats != null) {
            Log.d(TAG, "Memory Hit for user " + userId);
        } else {
            // The key is the id as decimal text, the same name the network branch writes to.
            File file = fileCache.getFile("" + userId);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                userStats = (UserStats) ois.readObject();
                ois.close();

                memoryCache.put(userId, userStats);
                Log.d(TAG, "File Hit for user " + userId);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (fis != null) fis.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached on a full miss or when the cached stats lack history.
        if (userStats == null || userStats.getHistory() == null) {
            Log.d(TAG, "File Miss for user " + userId + ". Retrieving stats from network.");
            UserRESTClient client = new UserRESTClient();
            userStats = client.retrieveUserStats(userId, true);
            memoryCache.put(userId, userStats);
            // A failed file write is only logged; the fetched stats are still returned and kept in
            // memory.
            try {
                FileOutputStream fout = new FileOutputStream(fileCache.getFile("" + userId));
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                oos.writeObject(userStats);
                oos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return userStats;
    }

}
