/*
 * Creates the user-stats cache and the track cache from one context; the quarter-of-heap size is
 * only logged and is not passed to either cache.
 */
package app.cache;

import android.content.Context;
import android.util.Log;

public class CacheManager {

    public UserStatsCache statsCache;

    public TrackCache trackCache;

    public CacheManager(Context context) {
        long size = Runtime.getRuntime().maxMemory() / 4;
        Log.i("MemoryCache", "MemoryCache will use up to " + size / 1024.0 / 1024.0 + "MB");

        statsCache = new UserStatsCache(context);
        trackCache = new TrackCache(context);
    }
}
