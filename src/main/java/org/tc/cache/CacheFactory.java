/*
 * Keeps one process-wide registry of named caches, mapping each string key to a single
 * ITerracottaCache that is created on first request. Every getCache overload first does a plain
 * lookup and, only on a miss, builds a tree or POJO cache through computeIfAbsent, so concurrent
 * first calls for one key share one instance. Once a key is registered, later calls return that
 * cache and ignore the type, map type and thread-safety arguments. destroyCache drops the entry,
 * so the next request for that key builds a new cache.
 */
package org.tc.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    /**
     * Selector values for the cacheType argument; any other number makes a typed getCache return
     * null when the key is not yet registered.
     */
    public static final int CACHE_TYPE_TREECACHE = 0;
    public static final int CACHE_TYPE_POJOCACHE = 1;


    /**
     * Eagerly built singleton; because the constructor assigns the static cacheMap, the map exists
     * before getInstance can hand out the factory.
     */
    private static CacheFactory cacheFactory = new CacheFactory();
    private static Map<String, ITerracottaCache> cacheMap;

    private CacheFactory() {
        cacheMap = new ConcurrentHashMap<String, ITerracottaCache>();
    }

    public static CacheFactory getInstance() {
        return cacheFactory;
    }

    /**
     * Falls back to a tree cache when the key is missing. A null key makes the ConcurrentHashMap
     * lookup throw NullPointerException.
     */
    public ITerracottaCache getCache(String key) {
        ITerracottaCache cache = cacheMap.get(key);
        // The unlocked get serves the common hit path, and computeIfAbsent settles races so two
        // callers that both miss still receive the same instance.
        if (cache == null) {
            cache = cacheMap.computeIfAbsent(key, k -> new TerracottaTreeCache());
        }
        return cache;
    }

    public ITerracottaCache getCache(String key, int cacheType) {
        ITerracottaCache cache = cacheMap.get(key);
        if (cache == null) {
            switch (cacheType) {
                case CACHE_TYPE_TREECACHE:
                    cache = cacheMap.computeIfAbsent(key, k -> new TerracottaTreeCache());
                    break;
                case CACHE_TYPE_POJOCACHE:
                    cache = cacheMap.computeIfAbsent(key, k -> new TerracottaPojoCache());
                    break;
                // Unknown type: nothing is stored and null is returned, so getCache("a", 2) on a
                // fresh factory yields null and leaves "a" unregistered.
                default:
                    break;
            }
        }
        return cache;
    }

    public ITerracottaCache getCache(String key, int cacheType, int mapType) {
        ITerracottaCache cache = cacheMap.get(key);
        if (cache == null) {
            switch (cacheType) {
                case CACHE_TYPE_TREECACHE:
                    cache = cacheMap.computeIfAbsent(key, k -> new TerracottaTreeCache(mapType));
                    break;
                case CACHE_TYPE_POJOCACHE:
                    cache = cacheMap.computeIfAbsent(key, k -> new TerracottaPojoCache(mapType));
                    break;
                default:
                    break;
            }
        }
        return cache;
    }

    public ITerracottaCache getCache(String key, int cacheType, int mapType, boolean isThreadSafe) {
        ITerracottaCache cache = cacheMap.get(key);
        if (cache == null) {
            switch (cacheType) {
                case CACHE_TYPE_TREECACHE:
                    cache = cacheMap.computeIfAbsent(key, k -> new TerracottaTreeCache(mapType, isThreadSafe));
                    break;
                case CACHE_TYPE_POJOCACHE:
                    cache = cacheMap.computeIfAbsent(key, k -> new TerracottaPojoCache(mapType, isThreadSafe));
                    break;
                default:
                    break;
            }
        }
        return cache;
    }

    public ITerracottaCache getCache(String key, int cacheType, boolean isThreadSafe) {
        ITerracottaCache cache = cacheMap.get(key);
        if (cache == null) {
            switch (cacheType) {
                case CACHE_TYPE_TREECACHE:
                    cache = cacheMap.computeIfAbsent(key, k -> new TerracottaTreeCache(isThreadSafe));
                    break;
                case CACHE_TYPE_POJOCACHE:
                    cache = cacheMap.computeIfAbsent(key, k -> new TerracottaPojoCache(isThreadSafe));
                    break;
                default:
                    break;
            }
        }
        return cache;
    }

    public void destroyCache(String key) {
        cacheMap.remove(key);
    }

    /**
     * Returns the map's live key view, not a copy: it reflects later creations and removals, and
     * removing a key through it also unregisters that cache.
     */
    public Set<String> getAllCacheKeys() {
        return cacheMap.keySet();
    }

}
