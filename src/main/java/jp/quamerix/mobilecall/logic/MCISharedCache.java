/*
 * Holds one shared LruCache of up to 100 entries for all callers, and gives them a static way to
 * empty it.
 */
package jp.quamerix.mobilecall.logic;

import android.util.LruCache;

@SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
public class MCISharedCache {

    private static MCISharedCache instance;

    public static synchronized MCISharedCache getInstance() {
        if (instance == null) {
            instance = new MCISharedCache();
            // Capacity is counted in entries, since the default sizeOf counts each entry as 1.
            instance.cache = new LruCache<>(100);
        }
        return instance;
    }

    // Creates the shared instance first if it does not exist yet.
    public static void evictAll() {
        MCISharedCache cache = MCISharedCache.getInstance();
        cache.cache.evictAll();
    }

    /// 共用キャッシュ lruCache
    protected LruCache cache;
}
