package app.cache;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;

public class CacheManager {

    public UserStatsCache statsCache;

    public TrackCache trackCache;

    /**
     * Both caches share this context; stats are backed by files under cache_stats and tracks by
     * LocalDatabase.
     */
    public CacheManager(Context context) {
        Collections.synchronizedMap(new LinkedHashMap<Object, Object>(10, 1.5f, true));//Last argument true for LRU ordering
        long size = Runtime.getRuntime().maxMemory() / 4;
        Log.i("MemoryCache", "MemoryCache will use up to " + size / 1024.0 / 1024.0 + "MB");

        statsCache = new UserStatsCache(context);
        trackCache = new TrackCache(context);
    }
}
