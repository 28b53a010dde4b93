/*
 * Starts a Timer, sleeps 20 ms, then checks elapsed nanoseconds, end time and whole minutes.
 */
package org.tc.cache.evictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimerTest {

    @Test
    public void measuresNanosecondsSinceStart() throws InterruptedException {
        Timer timer = new Timer();
        timer.start();
        Thread.sleep(20);
        long elapsed = timer.elapsedTime();
        // 20000000 ns is the 20 ms slept, and 10000000000 ns is 10 s, so an elapsed value in
        // milliseconds or microseconds would fail the range.
        assertTrue(elapsed >= 20000000L && elapsed < 10000000000L);
        assertTrue(timer.endTime() >= elapsed);
        // A 20 ms run is far below one minute, so the expected value is 0.
        assertEquals(0, timer.elapsedTimeInMinutes());
    }
}
