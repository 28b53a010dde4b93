/*
 * Declares the operations of a hierarchical cache whose nodes are addressed by an Fqn or by its
 * string form, each node holding key/value data and child nodes. Most operations come in both a
 * String and an Fqn overload, and most of them throw the checked CacheException.
 */
package org.tc.cache;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public interface ITerracottaCache {
    /**
     * The result is a SortedSet, so iterating over it follows the Fqn ordering.
     */
    SortedSet<Fqn> getAllFqns();

    boolean isThreadSafe();

    Set<Fqn> getKeys(String fqn) throws CacheException;

    Set<Fqn> getKeys(Fqn fqn) throws CacheException;

    Object get(String fqn, Object key) throws CacheException;

    Object get(Fqn fqn, Object key) throws CacheException;

    /**
     * Unlike get(fqn, key), these return the node at that address as a cache, not a stored
     * value.
     */
    ITerracottaCache get(String fqn) throws CacheException;

    ITerracottaCache get(Fqn fqn) throws CacheException;

    Fqn getFqn() throws CacheException;

    String getStringFqn() throws CacheException;

    Map getData(String fqn) throws CacheException;

    Map getData(Fqn fqn) throws CacheException;

    boolean exists(String fqn) throws CacheException;

    boolean exists(Fqn fqn) throws CacheException;

    boolean exists(String fqn, Object key) throws CacheException;

    boolean exists(Fqn fqn, Object key) throws CacheException;

    void put(String fqn, Map value) throws CacheException;

    void put(Fqn fqn, Map value) throws CacheException;

    /**
     * The single-entry put and remove return an Object, while the Map-taking put and the
     * node-level remove return nothing.
     */
    Object put(String fqn, Object key, Object value) throws CacheException;

    Object put(Fqn fqn, Object key, Object value) throws CacheException;

    void remove(String fqn) throws CacheException;

    void remove(Fqn fqn) throws CacheException;

    Object remove(String fqn, Object key) throws CacheException;

    Object remove(Fqn fqn, Object key) throws CacheException;

    void removeData(String fqn) throws CacheException;

    void removeData(Fqn fqn) throws CacheException;

    String print(String fqn);

    String print(Fqn fqn);

    Set getChildrenNames(String fqn) throws CacheException;

    Set getChildrenNames(Fqn fqn) throws CacheException;

    String toString();

    String printDetails();

    int getNumberOfNodes();

    /**
     * Whole-object access at an address, declared apart from the key/value calls; putObject and
     * removeObject both return an Object.
     */
    Object getObject(Fqn fqn) throws CacheException;

    Object getObject(String fqn) throws CacheException;

    Object putObject(Fqn fqn, Object obj) throws CacheException;

    Object putObject(String fqn, Object obj) throws CacheException;

    Object removeObject(Fqn fqn) throws CacheException;

    Object removeObject(String fqn) throws CacheException;
}
