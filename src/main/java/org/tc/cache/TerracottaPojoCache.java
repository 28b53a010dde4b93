package org.tc.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Trivial POJO implementation of a Terracotta-enabled directory cache.
 */
@SuppressWarnings({"unchecked"})
public class TerracottaPojoCache implements ITerracottaCache {

    public static final int HASHMAP = 0;
    public static final int HASHTABLE = 1;
    public static final int CONCURRENTHASHMAP = 2;
    public static final int SYNCHRONIZEDHASHMAP = 3;

    private static int mapImpl = HASHTABLE;
    private boolean isThreadSafe = false;

    protected SortedMap<Fqn, Object> cacheTree;
    protected SortedSet<Fqn> fqnSet;

    protected TerracottaPojoCache() {
        // The field initializer has already set isThreadSafe to false when this runs, so this
        // constructor always builds unsynchronized collections.
        if (isThreadSafe) {
            cacheTree = Collections.synchronizedSortedMap(new TreeMap<Fqn, Object>(new Fqn()));
            fqnSet = Collections.synchronizedSortedSet(new TreeSet<Fqn>(new Fqn()));
        } else {
            cacheTree = new TreeMap<Fqn, Object>(new Fqn());
            fqnSet = new TreeSet<Fqn>(new Fqn());
        }
    }

    protected TerracottaPojoCache(int mapImpl) {
        // isThreadSafe is still false here, so the unsynchronized branch is always taken.
        if (isThreadSafe) {
            cacheTree = Collections.synchronizedSortedMap(new TreeMap<Fqn, Object>(new Fqn()));
            fqnSet = Collections.synchronizedSortedSet(new TreeSet<Fqn>(new Fqn()));
        } else {
            cacheTree = new TreeMap<Fqn, Object>(new Fqn());
            fqnSet = new TreeSet<Fqn>(new Fqn());
        }
        // mapImpl is static, so this assignment changes the map type that getNewMap uses for every
        // instance, not only this one.
        TerracottaPojoCache.mapImpl = mapImpl;
    }

    protected TerracottaPojoCache(boolean isThreadSafe) {
        this.isThreadSafe = isThreadSafe;
        if (isThreadSafe) {
            cacheTree = Collections.synchronizedSortedMap(new TreeMap<Fqn, Object>(new Fqn()));
            fqnSet = Collections.synchronizedSortedSet(new TreeSet<Fqn>(new Fqn()));
        } else {
            cacheTree = new TreeMap<Fqn, Object>(new Fqn());
            fqnSet = new TreeSet<Fqn>(new Fqn());
        }
    }

    protected TerracottaPojoCache(int mapImpl, boolean isThreadSafe) {
        if (isThreadSafe) {
            cacheTree = Collections.synchronizedSortedMap(new TreeMap<Fqn, Object>(new Fqn()));
            fqnSet = Collections.synchronizedSortedSet(new TreeSet<Fqn>(new Fqn()));
        } else {
            cacheTree = new TreeMap<Fqn, Object>(new Fqn());
            fqnSet = new TreeSet<Fqn>(new Fqn());
        }

        TerracottaPojoCache.mapImpl = mapImpl;
        this.isThreadSafe = isThreadSafe;
    }

    private TerracottaPojoCache(SortedMap<Fqn, Object> cacheTree, SortedSet<Fqn> fqnSet) {
        // isThreadSafe is always false at this point, so the given collections are stored as they
        // are, without wrapping.
        if (isThreadSafe) {
            this.cacheTree = Collections.synchronizedSortedMap(cacheTree);
            this.fqnSet = Collections.synchronizedSortedSet(fqnSet);
        } else {
            this.cacheTree = cacheTree;
            this.fqnSet = fqnSet;
        }
    }

    public static int getMapImpl() {
        return mapImpl;
    }

    public boolean isThreadSafe() {
        return isThreadSafe;
    }

    public SortedSet<Fqn> getAllFqns() {
        if (fqnSet != null) {
            // The copy keeps the Fqn comparator, and changes to it do not affect the cache. It is
            // taken under the set's lock, as the synchronized wrapper needs for iteration.
            synchronized (fqnSet) {
                return new TreeSet<Fqn>(fqnSet);
            }
        }
        return null;
    }

    /**
     * Returns the keys in the named Fqn.
     */
    public Set getKeys(String fqn) throws CacheException {
        return getKeys(Fqn.fromString(fqn));
    }

    /**
     * Returns the keys in the named Fqn.
     */
    public Set getKeys(Fqn fqn) throws CacheException {
        Object obj = cacheTree.get(fqn);
        if (obj == null) {
            return null;
        }
        if (!(obj instanceof Map)) {
            throw new CacheException("Cannot return keys. " +
                    "Object at Fqn \"" + fqn + "\" is not a map.");
        }
        Map map = (Map) obj;
        // The key set is a view, so removing from it removes entries from the stored map.
        return map.keySet();
    }

    public Object get(String fqn, Object key) throws CacheException {
        return get(Fqn.fromString(fqn), key);
    }

    public Object get(Fqn fqn, Object key) throws CacheException {
        Object obj = cacheTree.get(fqn);
        if (obj == null) {
            return null;
        }
        if (!(obj instanceof Map)) {
            throw new CacheException("Cannot return keys. " +
                    "Object at Fqn \"" + fqn + "\" is not a map.");
        }
        Map map = (Map) obj;
        return map.get(key);
    }

    public ITerracottaCache get(String fqn) throws CacheException {
        return get(Fqn.fromString(fqn));
    }

    // Returns a cache over fromFqn and the Fqns below it, element by element, or null when there
    // are none. They sort together directly after fromFqn, so they form one range.
    public ITerracottaCache get(Fqn fromFqn) throws CacheException {
        Fqn toFqn = fromFqn;
        SortedSet<Fqn> fqnSet = this.fqnSet.tailSet(fromFqn);
        if (fqnSet == null || fqnSet.size() == 0) {
            return null;
        }

        // The scan stops at the first Fqn outside the subtree, which becomes the exclusive end of
        // the range. If every later Fqn lies inside, toFqn stays equal to fromFqn.
        synchronized (this.fqnSet) {
            for (Fqn item : fqnSet) {
                if (!item.isInSubtreeOf(fromFqn)) {
                    toFqn = item;
                    break;
                }
            }
        }
        SortedSet<Fqn> resultSet = fqnSet.headSet(toFqn);
        // An empty range with a distinct end means the first Fqn at or after fromFqn already lies
        // outside the subtree.
        if (resultSet.size() == 0 && !fromFqn.equals(toFqn)) {
            return null;
        }

        TerracottaPojoCache cache = new TerracottaPojoCache();
        // toFqn equal to fromFqn means the range runs to the end of the set.
        if (fromFqn.equals(toFqn)) {
            // A single remaining Fqn is copied into a fresh cache. Otherwise the result wraps
            // views of this cache.
            if (fqnSet.size() == 1) {
                Object obj = cacheTree.get(fqnSet.first());
                cache.putObject(fqnSet.first(), obj);
            } else {
                // tailMap, tailSet, subMap and headSet return views backed by this cache, so
                // writes through the returned cache change this one. Keys outside a subMap range
                // are rejected with IllegalArgumentException.
                SortedMap<Fqn, Object> resultMap = cacheTree.tailMap(fqnSet.first());
                cache = new TerracottaPojoCache(resultMap, fqnSet);
            }
        } else {
            SortedMap<Fqn, Object> resultMap = cacheTree.subMap(fromFqn, toFqn);
            cache = new TerracottaPojoCache(resultMap, resultSet);
        }
        return cache;
    }

    /**
     * Returns the first existing fully qualified name in this node. Throws an
     * exception if the first key does not exist.
     */
    public Fqn getFqn() throws CacheException {
        try {
            return cacheTree.firstKey();
        } catch (NoSuchElementException e) {
            // firstKey throws NoSuchElementException on an empty cache. It is rethrown as a
            // CacheException.
            throw new CacheException(e.toString());
        }
    }

    /**
     * Returns the first existing key in this node. Throws an exception if the first key does not exist.
     */
    public String getStringFqn() throws CacheException {
        return getFqn().toString();
    }

    /**
     * Returns all the data in this node or null if no data.
     */
    public Map getData(String fqn) throws CacheException {
        return getData(Fqn.fromString(fqn));
    }

    /**
     * Returns all the data in this node or null if no data.
     */
    public Map getData(Fqn fqn) throws CacheException {
        Object obj = cacheTree.get(fqn);
        if (obj == null) {
            return null;
        }
        if (!(obj instanceof Map)) {
            throw new CacheException("Cannot return keys. " +
                    "Object at Fqn \"" + fqn + "\" is not a map.");
        }
        return (Map) obj;
    }

    /**
     * Returns whether or not the specified node exists.
     */
    public boolean exists(String fqn) throws CacheException {
        return exists(Fqn.fromString(fqn));
    }

    /**
     * Returns whether or not the specified node exists.
     */
    public boolean exists(Fqn fqn) throws CacheException {
        return cacheTree.containsKey(fqn);
    }

    /**
     * Returns whether or not a specific key exists in the specified node.
     */
    public boolean exists(String fqn, Object key) throws CacheException {
        return exists(Fqn.fromString(fqn), key);
    }

    /**
     * Returns whether or not a specific key exists in the specified node.
     */
    public boolean exists(Fqn fqn, Object key) throws CacheException {
        Object obj = cacheTree.get(fqn);
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Map)) {
            throw new CacheException("Object at Fqn \"" + fqn + "\" is not a map.");
        }
        Map map = (Map) obj;
        return map.containsKey(key);
    }

    public void put(String fqn, Map data) throws CacheException {
        put(Fqn.fromString(fqn), data);
    }

    /**
     * Inserts the specified data for the given Fqn.
     */
    public void put(Fqn fqn, Map map) throws CacheException {
        // Stores the caller's map itself, so later changes the caller makes to it show in the
        // cache.
        cacheTree.put(fqn, map);
        if (!fqnSet.contains(fqn)) {
            fqnSet.add(fqn);
        }
    }

    /**
     * Inserts the specified value under <code>key</code> for the given node. If
     * the node does not exist it will be created.
     *
     * @param fqn   The fully qualified name of the node.
     * @param key   The key to insert.
     * @param value The value to insert.
     * @return The previous value or <code>null</code>.
     */
    public Object put(String fqn, Object key, Object value) throws CacheException {
        return put(Fqn.fromString(fqn), key, value);
    }

    /**
     * Inserts the specified value under <code>key</code> for the given node. If
     * the node does not exist it will be created.
     *
     * @param fqn   The fully qualified name of the node.
     * @param key   The key to insert.
     * @param value The value to insert.
     * @return The previous value or <code>null</code>.
     */
    public Object put(Fqn fqn, Object key, Object value) throws CacheException {
        Map map;
        // The lookup and the creation of a new node are one step, so concurrent puts share its map.
        synchronized (fqnSet) {
            Object obj = cacheTree.get(fqn);

            if (obj == null) {
                map = getNewMap();
                cacheTree.put(fqn, map);
                if (!fqnSet.contains(fqn)) {
                    fqnSet.add(fqn);
                }
            } else {
                // The existing value is discarded. The fqn is already recorded in fqnSet, so only
                // cacheTree changes.
                if (!(obj instanceof Map)) {
                    System.out.println("Warning! Object at fqn \"" + fqn + "\" is not a map. " +
                            "It will be overwritten with a map.");
                    map = getNewMap();
                    cacheTree.put(fqn, map);
                } else {
                    map = (Map) obj;
                }
            }
        }
        // With HASHTABLE, the default, or CONCURRENTHASHMAP, a null key or value throws
        // NullPointerException.
        return map.put(key, value);
    }

    public void remove(String fqn) throws CacheException {
        remove(Fqn.fromString(fqn));
    }

    /**
     * Removes the node specified by the given Fqn.
     */
    public void remove(Fqn fromFqn) throws CacheException {
        Fqn toFqn = fromFqn;
        // This local shadows the field. It is a view, so removing from it also removes from
        // this.fqnSet.
        SortedSet<Fqn> fqnSet = this.fqnSet.tailSet(fromFqn);
        if (fqnSet == null || fqnSet.size() == 0) {
            return;
        }

        synchronized (this.fqnSet) {
            for (Fqn item : fqnSet) {
                if (!item.isInSubtreeOf(fromFqn)) {
                    toFqn = item;
                    break;
                }
            }
        }
        SortedSet<Fqn> resultSet = fqnSet.subSet(fromFqn, toFqn);
        if (resultSet.size() == 0 && !fromFqn.equals(toFqn)) {
            return;
        }

        // The list copy is needed because removing from the backing set while iterating its view
        // would throw ConcurrentModificationException.
        List<Fqn> fqnList = new ArrayList<Fqn>(resultSet.size());
        synchronized (this.fqnSet) {
            for (Fqn fqn : resultSet) {
                fqnList.add(fqn);
            }
        }
        resultSet = null;
        for (Fqn fqn : fqnList) {
            cacheTree.remove(fqn);
        }
        fqnSet.removeAll(fqnList);

        // When no boundary was found, resultSet was empty and nothing was removed above. In that
        // case everything from fromFqn to the end of the set is removed here.
        if (fromFqn.equals(toFqn)) {
            if (fqnSet.size() == 1) {
                cacheTree.remove(fqnSet.first());
                fqnSet.remove(fqnSet.first());
            } else {
                synchronized (this.fqnSet) {
                    for (Fqn fqn : fqnSet) {
                        cacheTree.remove(fqn);
                    }
                }
                fqnSet.removeAll(fqnSet);
            }
        }
    }

    /**
     * Removes the specified key from the given node or <code>null</code> if the
     * node does not exist.
     *
     * @param fqn The fully qualified name of the node.
     * @param key The key of the value to remove.
     */
    public Object remove(String fqn, Object key) throws CacheException {
        return remove(Fqn.fromString(fqn), key);
    }

    /**
     * Removes the specified key from the given node or <code>null</code> if the
     * node does not exist.
     *
     * @param fqn The fully qualified name of the node.
     * @param key The key of the value to remove.
     */
    public Object remove(Fqn fqn, Object key) throws CacheException {
        Object obj = cacheTree.get(fqn);
        if (obj == null) {
            return null;
        }
        if (!(obj instanceof Map)) {
            throw new CacheException("Cannot return keys. " +
                    "Object at Fqn \"" + fqn + "\" is not a map.");
        }
        Map map = (Map) obj;
        return map.remove(key);
    }

    /**
     * Removes data from the given node.
     */
    public void removeData(String fqn) throws CacheException {
        removeData(Fqn.fromString(fqn));
    }

    /**
     * Removes data from the given node.
     */
    public void removeData(Fqn fqn) throws CacheException {
        Object obj = cacheTree.get(fqn);
        if (obj == null) {
            return;
        }
        if (!(obj instanceof Map)) {
            throw new CacheException("Cannot return keys. " +
                    "Object at Fqn \"" + fqn + "\" is not a map.");
        }
        Map map = (Map) obj;
        map.clear();
    }

    /**
     * Prints out debug information about this node.
     */
    public String print(String fqn) {
        return print(Fqn.fromString(fqn));
    }

    /**
     * Prints out debug information about this node.
     */
    public String print(Fqn fqn) {
        StringBuffer result = new StringBuffer();
        result.append("{");
        result.append("\t");
        result.append("Name: ");
        result.append("\t");
        result.append(fqn.getName());
        result.append("\t");
        result.append("FQN: ");
        result.append("\t");
        result.append(fqn.toString());
        try {
            // When the node holds a value that is not a map, getData throws, and the raw object is
            // printed instead.
            String data = String.valueOf(getData(fqn));
            result.append("\t");
            result.append("Data: ");
            result.append("\t");
            result.append(data);
        } catch (CacheException e) {
            result.append("\t");
            result.append("Data: ");
            result.append("\t");
            result.append(getObject(fqn).toString());
        }
        result.append("}");
        return result.toString();
    }

    /**
     * Returns a set containing all the children of the given node.
     *
     * @param fqn The fully qualified name of the node whose children will be
     *            returned.
     * @return Set The Set of all children of <code>fqn</code>
     *         or <code>null</code>.
     */
    public Set getChildrenNames(String fqn) throws CacheException {
        return getChildrenNames(Fqn.fromString(fqn));
    }

    /**
     * Returns a set containing all the children of the given node.
     *
     * @param parent The fully qualified name of the node whose children will be
     *               returned.
     * @return Set The Set of all children of <code>parent</code>
     *         or <code>null</code>.
     */
    public Set getChildrenNames(Fqn parent) throws CacheException {
        // Returns null, not an empty set, when no Fqn is a child of parent. Every Fqn is scanned.
        SortedSet<Fqn> resultSet = null;
        synchronized (fqnSet) {
            for (Fqn fqn : fqnSet) {
                if (fqn.isChildOf(parent)) {
                    if (resultSet == null) {
                        // This TreeSet uses Fqn's natural ordering, not the Fqn comparator given to
                        // fqnSet.
                        resultSet = new TreeSet<Fqn>();
                    }
                    resultSet.add(fqn);
                }
            }
        }
        return resultSet;
    }

    public String printDetails() {
        return null;
    }

    // Counts every entry in cacheTree, so nodes holding any object count, not only maps.
    public int getNumberOfNodes() {
        return cacheTree.size();
    }

    @Override
    public String toString() {
        return "TerracottaPojoCache{" +
                "cacheTree=" + cacheTree +
                ", fqnSet=" + fqnSet +
                '}';
    }

    private Map getNewMap() {
        // Any unrecognized mapImpl value falls back to a synchronized HashMap.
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

    public Object getObject(Fqn fqn) {
        return cacheTree.get(fqn);
    }

    public Object getObject(String fqn) {
        return getObject(Fqn.fromString(fqn));
    }

    public Object putObject(Fqn fqn, Object obj) {
        // fqnSet must hold the same keys as cacheTree, since get and remove find their ranges
        // through fqnSet.
        if (!fqnSet.contains(fqn)) {
            fqnSet.add(fqn);
        }
        return cacheTree.put(fqn, obj);
    }

    public Object putObject(String fqn, Object obj) {
        return putObject(Fqn.fromString(fqn), obj);
    }

    // Removes from both structures so fqnSet and cacheTree stay in step.
    public Object removeObject(Fqn fqn) {
        fqnSet.remove(fqn);
        return cacheTree.remove(fqn);
    }

    public Object removeObject(String fqn) {
        return removeObject(Fqn.fromString(fqn));
    }
}
