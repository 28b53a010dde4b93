package org.tc.cache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Fully qualified name of a cache node: a path of String elements written "/a/b", the root being
 * "/". An Fqn is also the Comparator both caches sort by. The order goes element by element, so a
 * node sorts directly before its descendants and they sort together after it. Each Fqn records
 * when it was made and when it was last touched, which the evictors read.
 */
public class Fqn implements Comparator, Comparable<Fqn> {

    private final List<String> elements = new ArrayList<String>();

    private long createdMillis = System.currentTimeMillis();

    private long lastTouched = createdMillis;

    /**
     * Creates the root, "/".
     */
    public Fqn() {
    }

    /**
     * Parses a path such as "/a/b". Empty elements are skipped, so "/" gives the root.
     */
    public static Fqn fromString(String fqn) {
        Fqn result = new Fqn();
        for (String element : fqn.split("/")) {
            if (element.length() > 0) {
                result.elements.add(element);
            }
        }
        return result;
    }

    /**
     * @return the last element, or an empty String for the root
     */
    public String getName() {
        return elements.isEmpty() ? "" : elements.get(elements.size() - 1);
    }

    /**
     * @return <code>true</code> if this Fqn lies directly below <code>parent</code>
     */
    public boolean isChildOf(Fqn parent) {
        return elements.size() == parent.elements.size() + 1 && isInSubtreeOf(parent);
    }

    /**
     * @return <code>true</code> if this Fqn is <code>root</code> or lies anywhere below it
     */
    public boolean isInSubtreeOf(Fqn root) {
        return elements.size() >= root.elements.size()
                && elements.subList(0, root.elements.size()).equals(root.elements);
    }

    public long getCreatedMillis() {
        return createdMillis;
    }

    public long getLastTouched() {
        return lastTouched;
    }

    /**
     * @return milliseconds since this Fqn was last touched
     */
    public long getElapsedMillis() {
        return System.currentTimeMillis() - lastTouched;
    }

    /**
     * Sets both the created and the last touched time, so this Fqn can serve as the probe that
     * separates older Fqns from newer ones.
     *
     * @return this Fqn
     */
    public Fqn setReapStartInMillis(long millis) {
        createdMillis = millis;
        lastTouched = millis;
        return this;
    }

    public int compareTo(Fqn other) {
        int common = Math.min(elements.size(), other.elements.size());
        for (int i = 0; i < common; i++) {
            int result = elements.get(i).compareTo(other.elements.get(i));
            if (result != 0) {
                return result;
            }
        }
        return elements.size() - other.elements.size();
    }

    /**
     * Orders two Fqns the way {@link #compareTo} does.
     */
    public int compare(Object one, Object other) {
        return ((Fqn) one).compareTo((Fqn) other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Fqn && elements.equals(((Fqn) other).elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        return "/" + String.join("/", elements);
    }
}
