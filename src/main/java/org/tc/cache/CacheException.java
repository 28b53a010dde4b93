package org.tc.cache;

/**
 * Thrown by the cache operations, for example when a node does not hold what the call needs.
 */
public class CacheException extends Exception {

    public CacheException(String message) {
        super(message);
    }
}
