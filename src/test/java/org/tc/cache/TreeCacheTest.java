/*
 * Tests the data calls of the tree cache, whose nodes hold maps, in both the String-path and the
 * Fqn form. It also checks that putObject is refused there. The cache is shared through the
 * factory under the key "tree-data".
 */
package org.tc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TreeCacheTest {

    private final ITerracottaCache cache = CacheFactory.getInstance().getCache("tree-data");

    @Test
    public void nodeDataInStringAndFqnForms() throws CacheException {
        Map<String, String> ann = new HashMap<String, String>();
        ann.put("name", "Ann");
        cache.put("/users/ann", ann);
        Fqn bob = Fqn.fromString("/users/bob");
        assertNull(cache.put(bob, "name", "Bob"));
        // put returns the value it replaced, so the second put of name gives back Bob.
        assertEquals("Bob", cache.put("/users/bob", "name", "Robert"));

        assertEquals("Ann", cache.get(Fqn.fromString("/users/ann"), "name"));
        assertEquals("Robert", cache.get("/users/bob", "name"));
        assertEquals(Collections.singleton("name"), cache.getKeys("/users/ann"));
        assertSame(ann, cache.getData(Fqn.fromString("/users/ann")));
        // On a tree node, getObject returns that node's data map.
        assertSame(ann, cache.getObject("/users/ann"));
        assertTrue(cache.exists("/users/bob"));
        assertTrue(cache.exists(bob, "name"));
        assertFalse(cache.exists("/users/bob", "age"));
        assertFalse(cache.exists("/users/carl"));
        // A missing node yields null from get and getKeys, not an exception.
        assertNull(cache.get("/users/carl", "name"));
        assertNull(cache.getKeys("/users/carl"));

        assertEquals("Robert", cache.remove("/users/bob", "name"));
        assertTrue("the node stays without its last key", cache.exists(bob));
        cache.removeData("/users/ann");
        assertTrue(ann.isEmpty());
        assertTrue(cache.exists("/users/ann"));
        // Removing the node returns its data map, which is empty now that its last key was
        // removed.
        assertEquals(Collections.emptyMap(), cache.removeObject(bob));
        assertFalse(cache.exists(bob));
        // Only /users/ann is left, and no /users node is counted, so parents are not created by
        // putting a child.
        assertEquals(1, cache.getNumberOfNodes());
    }

    @Test(expected = CacheException.class)
    public void putObjectIsRefused() throws CacheException {
        cache.putObject("/users/ann", "Ann");
    }
}
