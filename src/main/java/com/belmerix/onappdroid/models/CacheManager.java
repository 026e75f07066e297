/*
 * Keeps one process-wide map from URL strings to Cacheable results, created lazily by getInstance
 * and shared by every caller. insert stores or replaces an entry, request reads it back cast to
 * the caller's type, and invalidateCache empties the map.
 */
package com.belmerix.onappdroid.models;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

    private static CacheManager singleton;
    private ConcurrentHashMap<String, Cacheable> map;
    private Context context;

    /**
     * Only the first call's context matters: it is reduced to its application context, and later
     * calls return the same instance whatever they pass.
     */
    public static synchronized CacheManager getInstance(Context context) {
        if (singleton == null) {
            singleton = new CacheManager(context.getApplicationContext());
        }
        return singleton;
    }

    private CacheManager(Context context) {
        this.context = context.getApplicationContext();
        map = new ConcurrentHashMap<String, Cacheable>();
    }

    /**
     * The lookup uses url alone and clazz only fixes T, so the cast is unchecked. A mismatched
     * type shows up as ClassCastException where the caller assigns the result, and a missing key
     * returns null.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T request(String url, Class<T> clazz) {
        return (T) map.get(url);
    }

    /**
     * Reusing a url replaces the earlier entry; a null url or object throws NullPointerException,
     * as ConcurrentHashMap rejects nulls.
     */
    public synchronized void insert(String url, Cacheable object) {
        map.put(url, object);
    }

    public synchronized void invalidateCache() {
        map.clear();
    }

}
