/*
 * Runs the structure calls against a tree cache and a POJO cache filled with the same nodes:
 * children, subtrees, node counts, removal of whole branches and printing. Each node stores its
 * own path under the key "at", so a lookup shows which node answered. The helpers fqns, caches and
 * together are shared with the other test classes, for expected lists, filled caches and
 * overlapping worker threads.
 */
package org.tc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

/**
 * The structure calls, run on a tree cache and on a POJO cache alike.
 */
public class TreeStructureTest {

    /**
     * The list keeps the order of the arguments, so it can be compared with a sorted set's
     * iteration.
     */
    static List<Fqn> fqns(String... paths) {
        List<Fqn> result = new ArrayList<Fqn>();
        for (String path : paths) {
            result.add(Fqn.fromString(path));
        }
        return result;
    }

    /**
     * A new tree cache and a new POJO cache, each holding the given nodes.
     */
    static ITerracottaCache[] caches(String name, String... paths) throws CacheException {
        CacheFactory factory = CacheFactory.getInstance();
        // The suffixes give one name two separate registrations. Asking with a name that is still
        // registered returns those caches with whatever they already hold.
        ITerracottaCache[] caches = {
                factory.getCache(name + "-tree", CacheFactory.CACHE_TYPE_TREECACHE),
                factory.getCache(name + "-pojo", CacheFactory.CACHE_TYPE_POJOCACHE)};
        for (ITerracottaCache cache : caches) {
            for (String path : paths) {
                cache.put(path, "at", path);
            }
        }
        return caches;
    }

    interface Body {
        void run(int thread) throws Exception;
    }

    /**
     * Runs body on the given number of threads, released together, and rethrows the first failure.
     */
    static void together(int threads, final Body body) throws Exception {
        // The barrier holds each thread until all have started, so their bodies overlap as much as
        // possible. A count below 1 is rejected by CyclicBarrier.
        final CyclicBarrier start = new CyclicBarrier(threads);
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread[] running = new Thread[threads];
        for (int i = 0; i < threads; i++) {
            final int thread = i;
            running[i] = new Thread(() -> {
                try {
                    start.await();
                    body.run(thread);
                } catch (Throwable e) {
                    failures.add(e);
                }
            });
            running[i].start();
        }
        // Every thread is joined before failures are checked, so all of them are collected and no
        // worker outlives the call.
        for (Thread thread : running) {
            thread.join();
        }
        if (!failures.isEmpty()) {
            // Only the first failure is rethrown, wrapped so it fails the calling test.
            throw new AssertionError(failures.get(0));
        }
    }

    @Test
    public void childrenSubtreesAndRemoval() throws CacheException {
        // The paths are given out of order, and the checks below rely on the cache sorting them.
        for (ITerracottaCache cache : caches("structure", "/b", "/a/d", "/a", "/a/b/c", "/a/b")) {
            // Only direct children are listed; the grandchild /a/b/c is left out.
            assertEquals(fqns("/a/b", "/a/d"), new ArrayList<Fqn>(cache.getChildrenNames("/a")));
            // A node with no children gives null, not an empty set.
            assertNull(cache.getChildrenNames(Fqn.fromString("/a/d")));

            ITerracottaCache subtree = cache.get("/a/b");
            assertEquals(fqns("/a/b", "/a/b/c"), new ArrayList<Fqn>(subtree.getAllFqns()));
            assertEquals("/a/b/c", subtree.get("/a/b/c", "at"));
            // get("/") spans all five nodes, since every Fqn lies in the root's subtree.
            assertEquals(5, cache.get("/").getNumberOfNodes());
            assertNull(cache.get("/c"));

            // getFqn gives the first Fqn in sort order, and /a precedes /a/b, /a/b/c, /a/d and /b.
            assertEquals(Fqn.fromString("/a"), cache.getFqn());
            assertEquals("/a", subtree.getStringFqn().substring(0, 2));
            // Removes /a with its three descendants, leaving only /b.
            cache.remove(Fqn.fromString("/a"));
            assertEquals(fqns("/b"), new ArrayList<Fqn>(cache.getAllFqns()));
            assertEquals(1, cache.getNumberOfNodes());
            assertTrue(cache.print("/b").contains("/b") && cache.print("/b").contains("{at=/b}"));
            assertTrue(cache.toString().contains("/b={at=/b}"));
            // Printing a missing path still names the path and shows null as its data.
            assertTrue(cache.print("/none").contains("/none") && cache.print("/none").contains("null"));
        }
    }

    @Test
    public void getAllFqnsIsACopyAndAnEmptyCacheHasNoFirstFqn() throws CacheException {
        for (ITerracottaCache cache : caches("copy", "/x")) {
            SortedSet<Fqn> copy = cache.getAllFqns();
            // Clearing the returned set must leave the cache untouched, so getAllFqns hands out a
            // copy.
            copy.clear();
            assertTrue(cache.exists("/x"));
            cache.remove("/x");
            assertFalse(cache.exists("/x"));
            // With no nodes left, both first-Fqn getters throw CacheException.
            try {
                cache.getFqn();
                fail("an empty cache has no first Fqn");
            } catch (CacheException expected) {
            }
            try {
                cache.getStringFqn();
                fail("an empty cache has no first Fqn");
            } catch (CacheException expected) {
            }
        }
    }

    @Test
    public void subtreeLeavesSiblingsThatShareATextPrefix() throws CacheException {
        String[] users = new String[50];
        for (int i = 0; i < users.length; i++) {
            users[i] = "/user/" + i;
        }
        // The nodes /user/0 to /user/49 include /user/10 to /user/19, whose text begins with
        // /user/1.
        for (ITerracottaCache cache : caches("prefix", users)) {
            // In element order "1" < "10" < "11", so the subtree scan must stop at /user/10 and
            // hold /user/1 alone.
            assertEquals(fqns("/user/1"), new ArrayList<Fqn>(cache.get("/user/1").getAllFqns()));
            cache.remove("/user/1");
            // Only the node itself goes, so 50 - 1 = 49 remain.
            assertEquals(49, cache.getNumberOfNodes());
            assertTrue(cache.exists("/user/10"));
            assertEquals(49, cache.get("/").getNumberOfNodes());
            cache.remove("/");
            assertEquals(0, cache.getNumberOfNodes());
        }
    }

    @Test
    public void subtreeTakesALoneDescendantAtTheEnd() throws CacheException {
        for (ITerracottaCache cache : caches("lone", "/a/b", "/c/x")) {
            // /c itself was never put, yet its subtree still holds /c/x, which is the last Fqn in
            // the sorted set.
            ITerracottaCache subtree = cache.get(Fqn.fromString("/c"));
            assertEquals(fqns("/c/x"), new ArrayList<Fqn>(subtree.getAllFqns()));
            assertEquals("/c/x", subtree.get("/c/x", "at"));
            // Removing a path that holds no node still removes its descendants.
            cache.remove(Fqn.fromString("/c"));
            assertEquals(fqns("/a/b"), new ArrayList<Fqn>(cache.getAllFqns()));
        }
    }
}
