/*
 * Checks the cache registry behind CacheFactory.getInstance(). A key keeps one cache until
 * destroyCache drops it, an unknown type code registers nothing, and threads asking for one key at
 * the same moment all get the same cache. The concurrency checks run workers through
 * TreeStructureTest.together, which releases them on a shared barrier so that their calls overlap.
 */
package org.tc.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class CacheFactoryTest {

    private final CacheFactory factory = CacheFactory.getInstance();

    @Test
    public void getCacheCreatesOncePerKeyUntilDestroyed() {
        ITerracottaCache tree = factory.getCache("factory-tree");
        assertTrue(tree instanceof TerracottaTreeCache);
        assertSame(tree, factory.getCache("factory-tree"));
        // a registered key keeps its cache, whatever type and options are asked for
        assertSame(tree, factory.getCache("factory-tree", CacheFactory.CACHE_TYPE_POJOCACHE, TerracottaTreeCache.HASHTABLE, true));
        assertTrue(factory.getCache("factory-pojo", CacheFactory.CACHE_TYPE_POJOCACHE) instanceof TerracottaPojoCache);
        assertTrue(factory.getAllCacheKeys().containsAll(Arrays.asList("factory-tree", "factory-pojo")));

        factory.destroyCache("factory-tree");
        assertFalse(factory.getAllCacheKeys().contains("factory-tree"));
        // After destroyCache the key is free again, so the next request builds a fresh cache
        // rather than returning the one held in tree.
        assertNotSame(tree, factory.getCache("factory-tree"));
    }

    @Test
    public void unknownCacheTypeGivesNullAndRegistersNothing() {
        // The type code 7 is treated as unknown by every getCache overload, each of which must
        // return null.
        assertNull(factory.getCache("factory-unknown", 7));
        assertNull(factory.getCache("factory-unknown", 7, TerracottaTreeCache.HASHTABLE));
        assertNull(factory.getCache("factory-unknown", 7, true));
        assertNull(factory.getCache("factory-unknown", 7, TerracottaTreeCache.HASHTABLE, true));
        assertFalse(factory.getAllCacheKeys().contains("factory-unknown"));
    }

    @Test
    public void concurrentCallersShareOneCacheAndNeverGetNull() throws Exception {
        for (int round = 0; round < 50; round++) {
            // Each round uses fresh keys, so every lookup races to create its cache. The trailing
            // dash keeps round 1, index 10 (factory-race-1-10) apart from round 11, index 0
            // (factory-race-11-0); without it both would be factory-race-110.
            final String key = "factory-race-" + round + "-";
            final ITerracottaCache[][] got = new ITerracottaCache[4][100];
            TreeStructureTest.together(4, thread -> {
                for (int i = 0; i < 100; i++) {
                    got[thread][i] = factory.getCache(key + i, CacheFactory.CACHE_TYPE_TREECACHE);
                }
            });
            for (int i = 0; i < 100; i++) {
                for (ITerracottaCache[] caches : got) {
                    // Every thread must hold the very cache that is registered now, which proves
                    // that no caller kept a duplicate that lost the race.
                    assertSame(factory.getCache(key + i), caches[i]);
                }
                // Dropping the keys keeps the shared singleton factory from growing across rounds
                // and tests.
                factory.destroyCache(key + i);
            }
        }

        final AtomicBoolean done = new AtomicBoolean();
        // Thread 0 destroys the key over and over while thread 1 keeps asking for it, so a get
        // that overlaps a destroy must still return a cache. Whichever thread ends first sets done
        // so the other stops early.
        TreeStructureTest.together(2, thread -> {
            for (int i = 0; i < 200000 && !done.get(); i++) {
                if (thread == 0) {
                    factory.destroyCache("factory-destroyed");
                } else {
                    assertNotNull(factory.getCache("factory-destroyed", CacheFactory.CACHE_TYPE_POJOCACHE));
                }
            }
            done.set(true);
        });
        // Removes whatever cache thread 1 left registered.
        factory.destroyCache("factory-destroyed");
    }
}
