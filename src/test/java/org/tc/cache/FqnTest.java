/*
 * Tests parsing, printing, equality and the child check of Fqn, its element-by-element sort order,
 * and the two time-based comparators that extend it. The order test inserts paths in reverse, so a
 * correct result cannot come from insertion order. The timed test captures standard output to
 * count the warnings printed for arguments of an unknown type.
 */
package org.tc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class FqnTest {

    @Test
    public void pathsParseAndPrint() {
        Fqn fqn = Fqn.fromString("/a/b");
        assertEquals("/a/b", fqn.toString());
        assertEquals("b", fqn.getName());
        assertEquals("/", new Fqn().toString());
        assertEquals(new Fqn(), Fqn.fromString("/"));
        assertEquals(Fqn.fromString("/a/b").hashCode(), fqn.hashCode());
        assertTrue(fqn.isChildOf(Fqn.fromString("/a")));
        assertTrue(Fqn.fromString("/a").isChildOf(new Fqn()));
        assertFalse("a grandchild", fqn.isChildOf(new Fqn()));
        // The path /ab has one element, not two, so the size check in isChildOf already fails; the
        // element comparison would reject it too, since "ab" is not "a".
        assertFalse("a text prefix", Fqn.fromString("/ab").isChildOf(Fqn.fromString("/a")));
    }

    @Test
    public void orderPutsANodeDirectlyBeforeItsSubtree() {
        // The list is in the expected order. /a/b/c comes before /a/c because "b" < "c" at the
        // second element. /a0 follows the whole /a subtree because its first element "a0" is
        // greater than "a".
        List<Fqn> sorted = TreeStructureTest.fqns("/", "/a", "/a/b", "/a/b/c", "/a/c", "/a0", "/b");
        List<Fqn> reversed = new ArrayList<Fqn>(sorted);
        Collections.reverse(reversed);
        // A bare Fqn serves as the Comparator here. The next check uses the natural compareTo
        // order instead.
        TreeSet<Fqn> byComparator = new TreeSet<Fqn>(new Fqn());
        byComparator.addAll(reversed);
        assertEquals(sorted, new ArrayList<Fqn>(byComparator));
        assertEquals(sorted, new ArrayList<Fqn>(new TreeSet<Fqn>(reversed)));
    }

    @Test
    public void timedComparatorsOrderByTime() {
        // The path order (/a before /z) runs opposite to the time order, so a pass proves that
        // time is compared first.
        Fqn older = Fqn.fromString("/z").setReapStartInMillis(1000);
        Fqn newer = Fqn.fromString("/a").setReapStartInMillis(2000);
        for (Fqn comparator : new Fqn[] {new TimedFqnCreatedComparator(), new TimedFqnLastTouchedComparator()}) {
            assertEquals(-1, comparator.compare(older, newer));
            assertEquals(1, comparator.compare(newer, older));
            assertEquals(0, comparator.compare(newer, newer));
            // equal times fall back to the Fqn order
            Fqn sameTime = Fqn.fromString("/b").setReapStartInMillis(2000);
            assertTrue(comparator.compare(newer, sameTime) < 0 && comparator.compare(sameTime, newer) > 0);
            // a String is parsed into an Fqn made now
            assertEquals(1, comparator.compare("/z", newer));
            assertEquals(-1, comparator.compare(older, "/a"));

            // Standard output is redirected so the warnings for an Integer argument can be
            // counted, and it is restored in finally.
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true));
            try {
                // With an Integer on either side, the comparator prints a warning and returns -1.
                assertEquals(-1, comparator.compare(newer, 42));
                assertEquals(-1, comparator.compare(42, older));
            } finally {
                System.setOut(out);
            }
            // Counts the occurrences of the message: as long as text follows the last one, n
            // matches split the output into n + 1 pieces, hence the minus one.
            assertEquals(2, printed.toString().split("Unknown Object type").length - 1);
        }
    }
}
