package org.tc.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Tree-structured implementation of {@link org.tc.cache.ITerracottaCache} that keeps its nodes in a sorted map keyed by {@link Fqn}.
 */
public class TerracottaTreeCache implements ITerracottaCache {
    /**
     * Constant to represent {@link java.util.HashMap} as the backing datastructure for a Cache entry
     */
    public static final int HASHMAP = 0;
    /**
     * Constant to represent {@link java.util.Hashtable} as the backing datastructure for a Cache entry
     */
    public static final int HASHTABLE = 1;
    /**
     * Constant to represent {@link java.util.concurrent.ConcurrentHashMap} as the backing data structure for a Cache entry
     */
    public static final int CONCURRENTHASHMAP = 2;
    /**
     * Constant to represent Synchronized{@link java.util.HashMap} as the backing datastructure for a Cache entry
     */
    public static final int SYNCHRONIZEDHASHMAP = 3;

    /**
     * Static, so every instance shares it. The last constructor given a mapImpl decides the map
     * type of node maps created afterwards by any instance; maps already stored keep their type.
     */
    private static int mapImpl = HASHTABLE;
    private boolean isThreadSafe = false;
    /**
     * cacheTree and fqnSet hold the same Fqns and are kept in step by put and remove. Both are
     * ordered by an Fqn instance used as the Comparator, so the range views taken below follow
     * that ordering.
     */
    private SortedMap<Fqn, Map> cacheTree;
    private SortedSet<Fqn> fqnSet;
    /**
     * Holds each Fqn that is present in cacheTree and has been read or written. An entry leaves
     * when its node is removed or when a lookup finds the node absent.
     */
    private ConcurrentMap<Fqn, Fqn> touchMap = new ConcurrentHashMap<Fqn, Fqn>();

    protected TerracottaTreeCache() {
        // isThreadSafe still has its initializer value false here, so this constructor always
        // builds the unsynchronized TreeMap and TreeSet.
        if (isThreadSafe) {
            cacheTree = Collections.synchronizedSortedMap(new TreeMap<Fqn, Map>(new Fqn()));
            fqnSet = Collections.synchronizedSortedSet(new TreeSet<Fqn>(new Fqn()));
        } else {
            cacheTree = new TreeMap<Fqn, Map>(new Fqn());
            fqnSet = new TreeSet<Fqn>(new Fqn());
        }
    }

    /**
     * Construct a new instance
     *
     * @param mapImpl constant to be used to determine the backing data structure to be used for the cache entry
     */
    protected TerracottaTreeCache(int mapImpl) {
        // Writes the shared static, changing the node map type for every instance, not only this
        // one.
        TerracottaTreeCache.mapImpl = mapImpl;
        // isThreadSafe is still false at this point, so this constructor also always takes the
        // unsynchronized branch.
        if (isThreadSafe) {
            cacheTree = Collections.synchronizedSortedMap(new TreeMap<Fqn, Map>(new Fqn()));
            fqnSet = Collections.synchronizedSortedSet(new TreeSet<Fqn>(new Fqn()));
        } else {
            cacheTree = new TreeMap<Fqn, Map>(new Fqn());
            fqnSet = new TreeSet<Fqn>(new Fqn());
        }
    }

    protected TerracottaTreeCache(boolean isThreadSafe) {
        this.isThreadSafe = isThreadSafe;
        if (isThreadSafe) {
            cacheTree = Collections.synchronizedSortedMap(new TreeMap<Fqn, Map>(new Fqn()));
            fqnSet = Collections.synchronizedSortedSet(new TreeSet<Fqn>(new Fqn()));
        } else {
            cacheTree = new TreeMap<Fqn, Map>(new Fqn());
            fqnSet = new TreeSet<Fqn>(new Fqn());
        }
    }

    /**
     * Construct a new instance
     *
     * @param mapImpl      constant to be used to determine the backing data structure to be used for the cache entry
     * @param isThreadSafe <code>true</code> to create an instance that is thread-safe, <code>false</code> otherwise
     */
    protected TerracottaTreeCache(int mapImpl, boolean isThreadSafe) {
        TerracottaTreeCache.mapImpl = mapImpl;
        this.isThreadSafe = isThreadSafe;
        if (isThreadSafe) {
            cacheTree = Collections.synchronizedSortedMap(new TreeMap<Fqn, Map>(new Fqn()));
            fqnSet = Collections.synchronizedSortedSet(new TreeSet<Fqn>(new Fqn()));
        } else {
            cacheTree = new TreeMap<Fqn, Map>(new Fqn());
            fqnSet = new TreeSet<Fqn>(new Fqn());
        }
    }

    /**
     * Reports the shared static, which may have been set by another instance's constructor.
     */
    public static int getMapImpl() {
        return mapImpl;
    }

    public boolean isThreadSafe() {
        return isThreadSafe;
    }

    /**
     * Returns a copy, so callers can change it without touching the cache; null only when fqnSet
     * is unset. Copying while holding the set's own monitor uses the same lock as the synchronized
     * wrapper, so the copy does not race with wrapped calls when isThreadSafe is true.
     */
    public SortedSet<Fqn> getAllFqns() {
        if (fqnSet != null) {
            TreeSet set;
            synchronized (fqnSet) {
                set = new TreeSet(fqnSet);
            }
            return set;
        } else {
            return null;
        }
    }

    /**
     * Used internally to build a cache out of a subpart of the whole tree.
     *
     * @param cacheTree the nodes of the subtree
     * @param fqnSet    the Fqns of the subtree
     */
    private TerracottaTreeCache(SortedMap<Fqn, Map> cacheTree, SortedSet<Fqn> fqnSet) {
        // The maps passed in are range views of another cache, so reads and writes go through to
        // that cache, and an Fqn outside the view's range is rejected with
        // IllegalArgumentException. This instance gets its own empty touchMap and isThreadSafe
        // false.
        this.cacheTree = cacheTree;
        this.fqnSet = fqnSet;
    }

    /**
     * Get the keys for a given Fqn (Fully Qualified Name) or path.
     *
     * @param fqn The Fully Qualified Name (Fqn) of the cache node
     * @return The keys of the corresponding cache node, or <code>null</code> if the node does not exist
     * @throws org.tc.cache.CacheException
     */
    public Set getKeys(final String fqn)
            throws CacheException {
        return getKeys(Fqn.fromString(fqn));
    }

    /**
     * Get the keys for a given Fqn (Fully Qualified Name) or path.
     *
     * @param fqn The Fully Qualified Name (Fqn) of the cache node
     * @return The keys of the corresponding cache node, or <code>null</code> if the node does not exist
     * @throws org.tc.cache.CacheException
     */
    public Set getKeys(final Fqn fqn)
            throws CacheException {
        // The returned set is the node map's live key view: removing from it removes data from the
        // node. touch runs after the lookup and records the Fqn only if the node exists.
        Map map = cacheTree.get(fqn);
        touch(fqn);
        if (null == map) {
            return null;
        }
        return map.keySet();
    }

    /**
     * Retrieves an object from the cache located under the specified {@link Fqn} and under the specified key.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @param key the key under which the desired value is located
     * @return an {@link Object} representing the data under the specified key, or <code>null</code> if the node does not exist
     * @throws org.tc.cache.CacheException
     */
    public Object get(final String fqn, final Object key)
            throws CacheException {
        return get(Fqn.fromString(fqn), key);
    }

    /**
     * Retrieves an object from the cache located under the specified {@link Fqn} and under the specified key.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @param key the key under which the desired value is located
     * @return an {@link Object} representing the data under the specified key, or <code>null</code> if the node does not exist
     * @throws org.tc.cache.CacheException
     */
    public Object get(final Fqn fqn, final Object key)
            throws CacheException {
        Map map = cacheTree.get(fqn);
        touch(fqn);
        if (null == map) {
            return null;
        }
        return map.get(key);
    }

    /**
     * The part of the cache belonging to this Fqn (including subtree).
     *
     * @param fqn the fully qualified name of the subtree root
     * @return ITerracottaCache representing the subtree, or in its absence, only the corresponding Fqn node
     * @throws CacheException
     */
    public ITerracottaCache get(final String fqn)
            throws CacheException {
        return get(Fqn.fromString(fqn));
    }

    /**
     * The part of the cache belonging to this Fqn (including subtree).
     *
     * @param fromFqn the fully qualified name of the subtree root
     * @return ITerracottaCache representing the subtree, or in its absence, only the corresponding Fqn node
     * @throws CacheException
     */
    public ITerracottaCache get(final Fqn fromFqn)
            throws CacheException {
        Fqn toFqn = fromFqn;

        // The scan starts at fromFqn in comparator order and stops at the first Fqn outside
        // fromFqn's subtree. Descendants sort directly after their root, element by element, so
        // the range holds the whole subtree. Example: with /a, /a/b, /a0 in that order, get("/a")
        // stops at /a0 and returns /a and /a/b.
        SortedSet<Fqn> fqnSet = this.fqnSet.tailSet(fromFqn);

        // An empty tail means no stored Fqn sorts at or after fromFqn, so there is nothing to
        // return.
        if (null == fqnSet || fqnSet.size() == 0) {
            return null;
        }

        // Iterating a view of a synchronized set needs the set's lock, which its views share.
        synchronized (this.fqnSet) {
            Iterator<Fqn> iterator = fqnSet.iterator();

            // find the first Fqn that lies outside the subtree
            while (iterator.hasNext()) {
                Fqn item = iterator.next();

                // Every Fqn visited is touched, including the first one found outside the subtree.
                touch(item);

                if (!item.isInSubtreeOf(fromFqn)) {
                    toFqn = item;
                    break;
                }
            }
        }

        // While toFqn is still fromFqn this head set is empty; the next check treats that as the
        // single-node or whole-tail case rather than a miss.
        SortedSet<Fqn> resultSet = fqnSet.headSet(toFqn);

        if (resultSet.size() == 0) {
            if (fromFqn.equals(toFqn)) {
                // single node or whole tail of the tree
            } else {
                // toFqn differs, yet nothing precedes it: the first Fqn in the tail already lies
                // outside, so fromFqn has neither a node nor descendants.
                return null;
            }
        }

        // This placeholder is kept only in the single-node branch; the other branches replace it.
        TerracottaTreeCache cache = new TerracottaTreeCache();
        if (fromFqn.equals(toFqn)) {
            // With one Fqn in the tail, the result is a standalone cache holding that Fqn's map
            // object itself. Data changes through either cache therefore show in both, but added
            // nodes do not.
            if (fqnSet.size() == 1) {
                Map map = cacheTree.get(fqnSet.first());
                cache.put(fqnSet.first(), map);
            } else {
                // Every stored Fqn from here on lies inside the subtree, so the result is a live
                // tail view of this cache rather than a copy.
                SortedMap<Fqn, Map> resultMap = cacheTree.tailMap(fqnSet.first());
                cache = new TerracottaTreeCache(resultMap, fqnSet);
            }
        } else {
            // A live view of the half-open range from fromFqn up to, but excluding, toFqn; nodes
            // written through the returned cache land in this cache.
            SortedMap<Fqn, Map> resultMap = cacheTree.subMap(fromFqn, toFqn);
            cache = new TerracottaTreeCache(resultMap, resultSet);
        }

        return cache;
    }

    /**
     * Retrieves the first {@link Fqn} object in the cache.
     *
     * @return an {@link Fqn} representing the first node of the cache
     * @throws org.tc.cache.CacheException if the cache is empty
     */
    public Fqn getFqn()
            throws CacheException {
        Fqn fqn;
        try {
            // firstKey throws NoSuchElementException on an empty tree; it is rethrown as a
            // CacheException that carries only its text.
            fqn = cacheTree.firstKey();
        } catch (NoSuchElementException e) {
            throw new CacheException(e.toString());
        }
        touch(fqn);

        return fqn;
    }

    /**
     * Retrieves the first Fqn object in the cache as a string.
     *
     * @return the string form of the first node's Fqn
     * @throws org.tc.cache.CacheException if the cache is empty
     */
    public String getStringFqn()
            throws CacheException {
        return getFqn().toString(); // getFqn() throws on an empty cache
    }

    /**
     * Retrieves the map of values stored in the cache node under the specified {@link Fqn} path.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @return a map containing the data in the cache node under the specified path, can be null if there is no data under the specified
     *         path
     * @throws org.tc.cache.CacheException
     */
    public Map getData(final String fqn)
            throws CacheException {
        return getData(Fqn.fromString(fqn));
    }

    /**
     * Retrieves the map of values stored in the cache node under the specified {@link Fqn} path.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @return a map containing the data in the cache node under the specified path, can be null if there is no data under the specified
     *         path
     * @throws org.tc.cache.CacheException
     */
    public Map getData(final Fqn fqn)
            throws CacheException {
        touch(fqn);
        // Returns the stored map object itself, not a copy, so changes to it change the node; null
        // when the node is absent.
        return cacheTree.get(fqn);
    }

    /**
     * Determines whether a cache node for the specified path exists.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @return <code>true</code> if a cache node exists under the specified path, <code>false</code> otherwise
     * @throws org.tc.cache.CacheException
     */
    public boolean exists(final String fqn)
            throws CacheException {
        return exists(Fqn.fromString(fqn));
    }

    /**
     * Determines whether a cache node for the specified path exists.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @return <code>true</code> if a cache node exists under the specified path, <code>false</code> otherwise
     * @throws org.tc.cache.CacheException
     */
    public boolean exists(final Fqn fqn)
            throws CacheException {
        touch(fqn);
        return cacheTree.containsKey(fqn);
    }

    /**
     * Determines whether a cache node for the specified path exists and contains the specified key.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @param key the key to look for
     * @return <code>true</code> if a cache node exists under the specified path with the specified key, <code>false</code> otherwise
     * @throws org.tc.cache.CacheException
     * @see org.tc.cache.TerracottaTreeCache#exists(String)
     */
    public boolean exists(final String fqn, final Object key)
            throws CacheException {
        return exists(Fqn.fromString(fqn), key);
    }

    /**
     * Determines whether a cache node for the specified path exists and contains the specified key.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @param key the key to look for
     * @return <code>true</code> if a cache node exists under the specified path with the specified key, <code>false</code> otherwise
     * @throws org.tc.cache.CacheException
     */
    public boolean exists(final Fqn fqn, final Object key)
            throws CacheException {
        Map map = cacheTree.get(fqn);
        touch(fqn);
        if (null == map) {
            return false;
        }
        return map.containsKey(key);
    }

    /**
     * Stores a map of values in the cache node located under the specified Fqn path, replacing any previous node data.
     *
     * @param fqn  the fully qualified name of the path to store data.
     * @param data the map of data to store under this path.
     * @throws org.tc.cache.CacheException
     */
    public void put(final String fqn, final Map data)
            throws CacheException { // overloaded API
        put(Fqn.fromString(fqn), data);
    }

    /**
     * Stores a map of values in the cache node located under the specified Fqn path. The previous node data is replaced completely by
     * the new map.
     *
     * @param fqn the fully qualified name of the path to store data.
     * @param map the map of data to store under this path.
     * @throws org.tc.cache.CacheException
     */
    public void put(final Fqn fqn, final Map map)
            throws CacheException {

        // The caller's map is stored by reference and replaces the node's previous map object, so
        // later changes made by the caller show in the cache. A null map is stored as a node with
        // null data, which put(fqn, key, value) later replaces with a fresh map.
        cacheTree.put(fqn, map);
        touchPut(fqn);
        if (!fqnSet.contains(fqn)) {
            fqnSet.add(fqn);
        }
        touch(fqn);
    }

    /**
     * Stores data in the cache node located under the specified Fqn path, creating the node if needed.
     *
     * @param fqn   the fully qualified name of the path to store data.
     * @param key   the key of the data to store.
     * @param value the value to store.
     * @return Object previous value associated with specified key, or <code>null</code>
     *         if there was no mapping for key.  A <code>null</code> return can
     *         also indicate that the map previously associated <code>null</code>
     *         with the specified key.
     * @throws org.tc.cache.CacheException
     */
    public Object put(final String fqn, final Object key, final Object value)
            throws CacheException { // overloaded API
        return put(Fqn.fromString(fqn), key, value);
    }

    /**
     * Stores data in the cache node located under the specified Fqn path, creating the node if needed.
     *
     * @param fqn   the fully qualified name of the path to store data.
     * @param key   the key of the data to store.
     * @param value the value to store.
     * @return Object previous value associated with specified key, or <code>null</code>
     *         if there was no mapping for key.  A <code>null</code> return can
     *         also indicate that the map previously associated <code>null</code>
     *         with the specified key.
     * @throws org.tc.cache.CacheException
     */
    public Object put(final Fqn fqn, final Object key, final Object value)
            throws CacheException {
        // A node is created on first write, with its map type chosen by the static mapImpl. With
        // Hashtable or ConcurrentHashMap a null key or value throws NullPointerException; a
        // HashMap stores it.
        Map map;
        // The lookup and the creation of a new node are one step, so concurrent puts share its map.
        synchronized (fqnSet) {
            map = cacheTree.get(fqn);
            if (null == map) {
                map = getNewMap();
                cacheTree.put(fqn, map);
                if (!fqnSet.contains(fqn)) {
                    fqnSet.add(fqn);
                }

                // touchPut runs only when the node is created; touch below records nodes that
                // already existed.
                touchPut(fqn);
            }
        }
        touch(fqn);
        return map.put(key, value);
    }

    /**
     * Deletes a cache node and its subtree located under the specified Fqn path.
     *
     * @param fqn the fully qualified name of the path to delete
     * @throws org.tc.cache.CacheException
     */
    public void remove(final String fqn)
            throws CacheException { // overloaded API
        remove(Fqn.fromString(fqn));
    }

    /**
     * Deletes a cache node and its subtree located under the specified Fqn path.
     *
     * @param fromFqn the fully qualified name of the path to delete
     * @throws org.tc.cache.CacheException
     */
    public void remove(final Fqn fromFqn)
            throws CacheException {
        Fqn toFqn = fromFqn;

        // This is the same subtree scan as in get(Fqn). The local tailSet view shadows the field,
        // and removals through it also remove from this.fqnSet.
        SortedSet<Fqn> fqnSet = this.fqnSet.tailSet(fromFqn);

        if (null == fqnSet || fqnSet.size() == 0) {
            return;
        }

        synchronized (this.fqnSet) {
            Iterator<Fqn> iterator = fqnSet.iterator();

            // find the first Fqn that lies outside the subtree
            while (iterator.hasNext()) {
                Fqn item = iterator.next();
                touch(item);
                if (!item.isInSubtreeOf(fromFqn)) {
                    toFqn = item;
                    break;
                }
            }
        }

        // Empty when toFqn is still fromFqn, meaning no Fqn outside the subtree follows; that case
        // is handled after the loops below.
        SortedSet<Fqn> resultSet = fqnSet.subSet(fromFqn, toFqn);
        if (resultSet.size() == 0) {
            if (fromFqn.equals(toFqn)) {
                // single node or whole tail of the tree
            } else {
                return;
            }
        }

        // Copied into a list first, so the removals below do not change the view while it is being
        // iterated, which would throw ConcurrentModificationException.
        List<Fqn> fqnList = new ArrayList<Fqn>(resultSet.size());
        synchronized (this.fqnSet) {
            for (Fqn fqn : resultSet) {
                fqnList.add(fqn);
            }
        }

        resultSet = null;

        for (Fqn fqn : fqnList) {
            cacheTree.remove(fqn);

            touchRemove(fqn);
        }
        // The tail view writes through, so these Fqns also leave this.fqnSet.
        fqnSet.removeAll(fqnList);

        // On this path fqnList was empty, so the tail is unchanged here. Every Fqn from fromFqn
        // onward lies in the subtree, and all of them are removed.
        if (fromFqn.equals(toFqn)) { // i.e. It removes only a single object or whole tree tailmap
            if (fqnSet.size() == 1) {
                Fqn last = fqnSet.first();
                cacheTree.remove(last);
                fqnSet.remove(last);

                touchRemove(last);
            } else {
                synchronized (this.fqnSet) {
                    for (Fqn fqn : fqnSet) {
                        cacheTree.remove(fqn);
                        touchRemove(fqn);
                    }
                }
                fqnSet.removeAll(fqnSet);
            }
        }
    }

    /**
     * Deletes the entry for the specified key in the cache node located under the specified Fqn path.
     *
     * @param fqn the fully qualified name of the node
     * @param key the key of the data to delete.
     * @return Object previous value associated with specified key, or <code>null</code>
     *         if there was no mapping for key.  A <code>null</code> return can
     *         also indicate that the map previously associated <code>null</code>
     *         with the specified key.
     * @throws org.tc.cache.CacheException
     */
    public Object remove(final String fqn, final Object key)
            throws CacheException { // overloaded API
        return remove(Fqn.fromString(fqn), key);
    }

    /**
     * Deletes the entry for the specified key in the cache node located under the specified Fqn path.
     *
     * @param fqn the fully qualified name of the node
     * @param key the key of the data to delete.
     * @return Object previous value associated with specified key, or <code>null</code>
     *         if there was no mapping for key.  A <code>null</code> return can
     *         also indicate that the map previously associated <code>null</code>
     *         with the specified key.
     * @throws org.tc.cache.CacheException
     */
    public Object remove(final Fqn fqn, final Object key)
            throws CacheException {
        // The node stays even when this removes its last key; only remove(fqn) and removeObject
        // drop nodes.
        Map map = cacheTree.get(fqn);
        touch(fqn);
        if (null == map) {
            return null;
        }
        return map.remove(key);
    }

    /**
     * Removes all data for a given node. The removeData API is used to remove a node's entire data but leave the node in the tree.
     *
     * @param fqn the fully qualified name of the node
     * @throws org.tc.cache.CacheException
     */
    public void removeData(final String fqn)
            throws CacheException { // overloaded API
        removeData(Fqn.fromString(fqn));
    }

    /**
     * Removes all data for a given node. The removeData API is used to remove a node's entire data but leave the node in the tree.
     *
     * @param fqn the fully qualified name of the node
     * @throws org.tc.cache.CacheException
     */
    public void removeData(final Fqn fqn)
            throws CacheException {
        // Clears the node's map in place, so anyone holding that map from getData sees it emptied;
        // the node itself stays.
        Map map = cacheTree.get(fqn);
        touch(fqn);
        if (null == map) {
            return;
        }
        map.clear();
    }

    /**
     * Prints all the data corresponding to the provided Fqn.
     *
     * @param fqn The Fqn who's corresponding node details need to be printed.
     * @return A formatted string representing the selected node.
     */
    public String print(final String fqn) { // overloaded API
        return print(Fqn.fromString(fqn));
    }

    /**
     * Prints all the data corresponding to the provided Fqn.
     *
     * @param fqn The Fqn who's corresponding node details need to be printed.
     * @return A formatted string representing the selected node.
     */
    public String print(final Fqn fqn) {
        StringBuffer result = new StringBuffer();

        result.append("{");

        {
            result.append("\t");
            result.append("[    ");
            result.append("Name: ");
            result.append("\t");
            result.append(fqn.getName());
            result.append("     ]");
        }
        {
            result.append("\t");
            result.append("[    ");
            result.append("FQN: ");
            result.append("\t");
            result.append(fqn.toString());
            result.append(" ]");
        }
        try {
            result.append("\t");
            result.append("[    ");
            result.append("Data: ");
            result.append("\t");
            result.append(String.valueOf(getData(fqn)));
            result.append(" ]");
        } catch (CacheException e) {
            result.append("\t");
            result.append("[    ");
            result.append("Unable to get Data. CacheException: ");
            result.append("\t");
            result.append(e.toString());
            result.append(" ]");
        }

        result.append("\t");
        result.append("}");

        return result.toString();
    }

    /**
     * Returns the Fqns of the children of the given node.
     *
     * @param fqn the fully qualified name of the parent node
     * @return the children's Fqns, or <code>null</code> if there are none
     * @throws org.tc.cache.CacheException
     */
    public Set getChildrenNames(final String fqn)
            throws CacheException {
        return getChildrenNames(Fqn.fromString(fqn));
    }

    /**
     * Returns the Fqns of the children of the given node.
     *
     * @param parent the Fqn of the parent node
     * @return the children's Fqns, or <code>null</code> if there are none
     * @throws org.tc.cache.CacheException
     */
    public Set<Fqn> getChildrenNames(final Fqn parent)
            throws CacheException {
        // Returns null, not an empty set, when there are no children. The result is a new TreeSet
        // using Fqn's natural ordering, not the comparator the cache sorts by. Every stored Fqn is
        // checked, so the cost grows with the node count.
        SortedSet<Fqn> resultSet = null;

        synchronized (fqnSet) {
            for (Fqn fqn : fqnSet) {
                if (fqn.isChildOf(parent)) {
                    if (resultSet == null) {
                        resultSet = new TreeSet<Fqn>();
                    }
                    resultSet.add(fqn);
                }

            }
        }
        return resultSet;
    }

    /**
     * Not supported by this implementation.
     *
     * @return always <code>null</code>
     */
    public String printDetails() {
        return null;
    }

    /**
     * @return the number of nodes in the cache
     */
    public int getNumberOfNodes() {
        // Counts this cache's nodes; for a cache returned by get(Fqn) it counts its view of the
        // parent's range.
        return cacheTree.size();
    }

    @Override
    public String toString() {
        return "TerracottaTreeCache{" +
                "cacheTree=" + cacheTree +
                ", fqnSet=" + fqnSet +
                '}';
    }

    /**
     * Retrieves the data stored under the specified {@link Fqn}.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @return the data map of the node, or <code>null</code> if the node does not exist
     * @throws org.tc.cache.CacheException
     */
    public Object getObject(final Fqn fqn)
            throws CacheException {
        return getData(fqn);
    }

    /**
     * Retrieves the data stored under the specified {@link Fqn}.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @return the data map of the node, or <code>null</code> if the node does not exist
     * @throws org.tc.cache.CacheException
     */
    public Object getObject(final String fqn)
            throws CacheException { // overloaded API
        return getObject(Fqn.fromString(fqn));
    }

    /**
     * Not supported by this implementation.
     *
     * @param fqn the fully qualified name
     * @param obj the object to store
     * @return never returns normally
     * @throws org.tc.cache.CacheException always
     */
    public Object putObject(final Fqn fqn, Object obj)
            throws CacheException {
        throw new CacheException(
                "This method id implemented by TerracottaPojoCache only. Use put(Fqn,K,V) instead");
    }

    /**
     * Not supported by this implementation.
     *
     * @param fqn the fully qualified name
     * @param obj the object to store
     * @return never returns normally
     * @throws org.tc.cache.CacheException always
     */
    public Object putObject(final String fqn, Object obj)
            throws CacheException {
        throw new CacheException(
                "This method id implemented by TerracottaPojoCache only. Use put(Fqn,K,V) instead");
    }

    /**
     * Removes the node located under the specified {@link Fqn}.
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @return the removed Object
     * @throws org.tc.cache.CacheException
     */
    public Object removeObject(Fqn fqn)
            throws CacheException {
        // Drops only this node, unlike remove(Fqn), which also drops its subtree. Returns the
        // node's data map, or null if the node is absent.
        fqnSet.remove(fqn);
        touchRemove(fqn);

        return cacheTree.remove(fqn);
    }

    /**
     * Overloaded API to removeObject on String type({@link Fqn})
     *
     * @param fqn the fully qualified name representing a path in the cache
     * @return the removed Object
     * @throws org.tc.cache.CacheException
     */
    public Object removeObject(String fqn)
            throws CacheException { // overloaded API
        return removeObject(Fqn.fromString(fqn));
    }

    /**
     * Records <CODE>fqn</CODE> in the touch map if it is present in the cache, otherwise drops it.
     *
     * @param fqn fqn that was accessed.
     */
    private void touch(final Fqn fqn) {

        if (cacheTree.containsKey(fqn)) { // To be able to remove the entry if the entry is evicted from the cache
            // putIfAbsent leaves an existing entry as it is, while touchPut always overwrites it.
            touchMap.putIfAbsent(fqn, fqn);
        } else {
            touchMap.remove(fqn);
        }
    }

    /**
     * Records <CODE>fqn</CODE> in the touch map.
     *
     * @param fqn fqn that was put.
     */
    private void touchPut(final Fqn fqn) {
        touchMap.put(fqn, fqn);
    }

    /**
     * Drops <CODE>fqn</CODE> from the touch map.
     *
     * @param fqn fqn that was removed.
     */
    private void touchRemove(final Fqn fqn) {
        touchMap.remove(fqn);
    }

    /**
     * Each call returns a new, empty map. Only HashMap is unsynchronized; unknown constants fall
     * back to a synchronized HashMap, the same as SYNCHRONIZEDHASHMAP.
     */
    private Map getNewMap() {
        switch (mapImpl) {
            case HASHMAP:
                return new HashMap();
            case HASHTABLE:
                return new Hashtable();
            case CONCURRENTHASHMAP:
                return new ConcurrentHashMap();
            case SYNCHRONIZEDHASHMAP:
                return Collections.synchronizedMap(new HashMap());
            default:
                return Collections.synchronizedMap(new HashMap());
        }
    }
}
