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
        Class<?>[] maps = {HashMap.class, ConcurrentHashMap.class,
                Collections.synchronizedMap(new HashMap<Object, Object>()).getClass(), Hashtable.class};
        for (int i = 0; i < types.length; i++) {
            ITerracottaCache tree = factory.getCache("options-tree-" + i, CacheFactory.CACHE_TYPE_TREECACHE, types[i]);
            ITerracottaCache pojo = factory.getCache("options-pojo-" + i, CacheFactory.CACHE_TYPE_POJOCACHE, types[i], false);
            assertEquals(types[i], TerracottaTreeCache.getMapImpl());
            assertEquals(types[i], TerracottaPojoCache.getMapImpl());
            tree.put("/n", "k", "v");
            pojo.put("/n", "k", "v");
            assertEquals(maps[i], tree.getData("/n").getClass());
            assertEquals(maps[i], pojo.getData("/n").getClass());
        }
    }

    @Test
    public void threadSafeCaches() {
        assertTrue(factory.getCache("safe-tree", CacheFactory.CACHE_TYPE_TREECACHE, true).isThreadSafe());
        assertTrue(factory.getCache("safe-pojo", CacheFactory.CACHE_TYPE_POJOCACHE, TerracottaPojoCache.HASHTABLE, true).isThreadSafe());
        assertTrue(factory.getCache("safe-pojo-flag", CacheFactory.CACHE_TYPE_POJOCACHE, true).isThreadSafe());
        assertFalse(factory.getCache("unsafe-tree").isThreadSafe());
    }
}
