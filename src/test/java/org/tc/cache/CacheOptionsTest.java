/*
 * Checks the options that getCache hands to new caches: the map-type code, which picks the Map
 * class that holds each node's data, and the thread-safe flag. The map type is read back through
 * the static getMapImpl on both cache classes. It is therefore shared state, set by the most
 * recent getCache that named one, and it applies to nodes made afterwards. The two concurrency
 * tests hammer thread-safe caches from several threads, then check that no write was lost and no
 * call threw.
 */
package org.tc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class CacheOptionsTest {

    private final CacheFactory factory = CacheFactory.getInstance();

    @Test
    public void mapTypeChoosesTheNodeMapOfLaterNodes() throws CacheException {
        int[] types = {TerracottaTreeCache.HASHMAP, TerracottaTreeCache.CONCURRENTHASHMAP,
                TerracottaTreeCache.SYNCHRONIZEDHASHMAP, TerracottaTreeCache.HASHTABLE};
        // Runs parallel to types, giving the Map class each code should produce. The synchronized
        // wrapper's class is not public, so it is taken from a sample wrapper.
        Class<?>[] maps = {HashMap.class, ConcurrentHashMap.class,
                Collections.synchronizedMap(new HashMap<Object, Object>()).getClass(), Hashtable.class};
        for (int i = 0; i < types.length; i++) {
            ITerracottaCache tree = factory.getCache("options-tree-" + i, CacheFactory.CACHE_TYPE_TREECACHE, types[i]);
            ITerracottaCache pojo = factory.getCache("options-pojo-" + i, CacheFactory.CACHE_TYPE_POJOCACHE, types[i], false);
            // Read straight after these two getCache calls, because each later call in the loop
            // overwrites the static value.
            assertEquals(types[i], TerracottaTreeCache.getMapImpl());
            assertEquals(types[i], TerracottaPojoCache.getMapImpl());
            tree.put("/n", "k", "v");
            pojo.put("/n", "k", "v");
            // The node /n is created after the option was set, so its data map must be of the
            // matching class.
            assertEquals(maps[i], tree.getData("/n").getClass());
            assertEquals(maps[i], pojo.getData("/n").getClass());
        }
    }

    @Test
    public void threadSafeCaches() {
        assertTrue(factory.getCache("safe-tree", CacheFactory.CACHE_TYPE_TREECACHE, true).isThreadSafe());
        assertTrue(factory.getCache("safe-pojo", CacheFactory.CACHE_TYPE_POJOCACHE, TerracottaPojoCache.HASHTABLE, true).isThreadSafe());
        assertTrue(factory.getCache("safe-pojo-flag", CacheFactory.CACHE_TYPE_POJOCACHE, true).isThreadSafe());
        // A cache requested by key alone is not thread safe.
        assertFalse(factory.getCache("unsafe-tree").isThreadSafe());
    }

    @Test
    public void threadSafeCachesKeepEveryConcurrentWrite() throws Exception {
        for (final ITerracottaCache cache : new ITerracottaCache[] {
                factory.getCache("safe-writes-tree", CacheFactory.CACHE_TYPE_TREECACHE, true),
                factory.getCache("safe-writes-pojo", CacheFactory.CACHE_TYPE_POJOCACHE, true)}) {
            for (int round = 0; round < 20; round++) {
                // Each round uses new node paths, so the count check below sees only this round's
                // writes.
                final String node = "/node/" + round + "/";
                TreeStructureTest.together(4, thread -> {
                    for (int i = 0; i < 200; i++) {
                        // Four threads write distinct keys into the same 200 nodes, and every node
                        // must end with exactly four keys, one per thread.
                        cache.put(node + i, "key" + thread, thread);
                    }
                });
                for (int i = 0; i < 200; i++) {
                    assertEquals(node + i, 4, cache.getKeys(node + i).size());
                }
            }
            // Clears the whole cache so that anything later using these keys starts empty.
            cache.remove("/");
        }
    }

    @Test
    public void threadSafeCachesCanBeScannedWhileWritten() throws Exception {
        for (final ITerracottaCache cache : new ITerracottaCache[] {
                factory.getCache("safe-scan-tree", CacheFactory.CACHE_TYPE_TREECACHE, true),
                factory.getCache("safe-scan-pojo", CacheFactory.CACHE_TYPE_POJOCACHE, true)}) {
            // Thread 0 adds and removes nodes under /w while thread 1 writes, lists, counts and
            // scans under /r. The test passes only if no call on either thread throws.
            TreeStructureTest.together(2, thread -> {
                for (int i = 0; i < 3000; i++) {
                    if (thread == 0) {
                        cache.put("/w/" + i, "k", "v");
                        // When i is 0 this removes /w/-1, which never exists.
                        cache.removeObject("/w/" + (i - 1));
                    } else {
                        cache.put("/r/" + (i % 40), "k", "v");
                        cache.getChildrenNames("/r");
                        cache.get("/r").getNumberOfNodes();
                        cache.getAllFqns();
                        // At i = 39, 79 and so on, /r is dropped with its 40 children, and the
                        // next step rebuilds it from /r/0.
                        if (i % 40 == 39) {
                            cache.remove("/r");
                        }
                    }
                }
            });
            cache.remove("/");
        }
    }
}
