/*
 * Tests the POJO cache, which stores any object at an Fqn and allows the map calls only on nodes
 * whose object is a Map. A non-map node refuses every map call, while a put of a key replaces it
 * with a new map and prints a warning. Every test shares the one cache registered under "pojo", so
 * each test removes what it stored, leaving an empty cache for the others.
 */
package org.tc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PojoCacheTest {

    private final ITerracottaCache cache = CacheFactory.getInstance().getCache("pojo", CacheFactory.CACHE_TYPE_POJOCACHE);

    /**
     * Lets a lambda throw the checked CacheException, which Runnable does not allow.
     */
    private interface Call {
        void run() throws CacheException;
    }

    @Test
    public void anyObjectAtAnFqn() throws CacheException {
        Date epoch = new Date(0);
        assertNull(cache.putObject("/dates/epoch", epoch));
        assertSame(epoch, cache.getObject(Fqn.fromString("/dates/epoch")));
        assertTrue(cache.exists("/dates/epoch"));
        assertTrue("print falls back to the object", cache.print("/dates/epoch").endsWith("Data: \t" + epoch + "}"));
        assertSame(epoch, cache.removeObject("/dates/epoch"));
        assertFalse(cache.exists("/dates/epoch"));
        // Passes only if every other test in this class removed its nodes.
        assertEquals(0, cache.getNumberOfNodes());
    }

    @Test
    public void mapApiOnMapNodes() throws CacheException {
        Map<String, String> ann = new HashMap<String, String>();
        ann.put("name", "Ann");
        cache.put("/users/ann", ann);
        assertNull(cache.put("/users/bob", "name", "Bob"));
        assertEquals("Ann", cache.get("/users/ann", "name"));
        assertEquals(Collections.singleton("name"), cache.getKeys(Fqn.fromString("/users/bob")));
        // The stored map itself comes back, not a copy, as assertSame shows.
        assertSame(ann, cache.getData("/users/ann"));
        assertTrue(cache.exists("/users/bob", "name"));
        assertEquals("Bob", cache.remove("/users/bob", "name"));
        assertFalse(cache.exists("/users/bob", "name"));
        cache.removeData("/users/ann");
        // removeData empties the caller's map in place, because the node holds that same instance.
        assertTrue(ann.isEmpty());
        // A node that does not exist gives null rather than an exception.
        assertNull(cache.getData("/users/carl"));
        // Removing /users also drops both user nodes below it.
        cache.remove("/users");
    }

    @Test
    public void mapCallsRefuseANonMapNode() throws CacheException {
        cache.putObject("/plain", "text");
        // Each of these six map calls must throw CacheException on a node that holds a String.
        Call[] calls = {
                () -> cache.getKeys("/plain"),
                () -> cache.get("/plain", "k"),
                () -> cache.getData("/plain"),
                () -> cache.exists("/plain", "k"),
                () -> cache.remove("/plain", "k"),
                () -> cache.removeData("/plain")};
        for (Call call : calls) {
            try {
                call.run();
                fail("a map call on a String node");
            } catch (CacheException expected) {
            }
        }
        // removeObject still works on the non-map node and returns the stored String.
        assertEquals("text", cache.removeObject("/plain"));
    }

    @Test
    public void putOfAKeyReplacesANonMapNodeWithAMap() throws CacheException {
        cache.putObject("/plain", "text");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured so the warning printed by the put can be checked.
        System.setOut(new PrintStream(printed, true));
        try {
            // Returns null because there was no earlier value under k; the String stored at /plain
            // is replaced.
            assertNull(cache.put("/plain", "k", "v"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("Warning! Object at fqn \"/plain\" is not a map."));
        // The node now holds a map with only the new key, and the old text is gone.
        assertEquals(Collections.singletonMap("k", "v"), cache.getObject("/plain"));
        cache.removeObject("/plain");
    }
}
