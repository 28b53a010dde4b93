package org.tc.cache;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Nodes are addressed either by a String or an Fqn, and most operations come in both forms.
 */
public interface ITerracottaCache {
    SortedSet<Fqn> getAllFqns();

    boolean isThreadSafe();

    Set<Fqn> getKeys(String key) throws CacheException;

    Set<Fqn> getKeys(Fqn key) throws CacheException;

    Object get(String key, Object keyObject) throws CacheException;

    Object get(Fqn key, Object keyObject) throws CacheException;

    /**
     * Unlike get(key, keyObject), these return the node at that address as a cache, not a stored
     * value.
     */
    ITerracottaCache get(String key) throws CacheException;

    ITerracottaCache get(Fqn fqn) throws CacheException;

    Fqn getFqn() throws CacheException;

    String getStringFqn() throws CacheException;

    Map getData(String key) throws CacheException;

    Map getData(Fqn key) throws CacheException;

    boolean exists(String key) throws CacheException;

    boolean exists(Fqn key) throws CacheException;

    boolean exists(String key, Object keyObject) throws CacheException;

    boolean exists(Fqn key, Object keyObject) throws CacheException;

    void put(String key, Map value) throws CacheException;

    void put(Fqn key, Map value) throws CacheException;

    Object put(String key, Object keyObject, Object value) throws CacheException;

    Object put(Fqn key, Object keyObject, Object value) throws CacheException;

    void remove(String key) throws CacheException;

    void remove(Fqn key) throws CacheException;

    Object remove(String key, Object keyObject) throws CacheException;

    Object remove(Fqn key, Object keyObject) throws CacheException;

    void removeData(String key) throws CacheException;

    void removeData(Fqn key) throws CacheException;

    /**
     * The print methods declare no CacheException, unlike the lookups.
     */
    String print(String key);

    String print(Fqn key);

    Set getChildrenNames(String fqn) throws CacheException;

    Set getChildrenNames(Fqn fqn) throws CacheException;

    /**
     * Redeclaring toString forces nothing, because every implementation already inherits one from
     * Object.
     */
    String toString();

    String printDetails();

    int getNumberOfNodes();

    Object getObject(Fqn key) throws CacheException;

    Object getObject(String key) throws CacheException;

    Object putObject(Fqn key, Object keyObject) throws CacheException;

    Object putObject(String key, Object keyObject) throws CacheException;

    Object removeObject(Fqn key) throws CacheException;

    Object removeObject(String key) throws CacheException;
}
