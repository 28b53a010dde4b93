package org.tc.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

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
        assertNotSame(tree, factory.getCache("factory-tree"));
    }

    @Test
    public void unknownCacheTypeGivesNullAndRegistersNothing() {
        assertNull(factory.getCache("factory-unknown", 7));
        assertNull(factory.getCache("factory-unknown", 7, TerracottaTreeCache.HASHTABLE));
        assertNull(factory.getCache("factory-unknown", 7, true));
        assertNull(factory.getCache("factory-unknown", 7, TerracottaTreeCache.HASHTABLE, true));
        assertFalse(factory.getAllCacheKeys().contains("factory-unknown"));
    }
}
