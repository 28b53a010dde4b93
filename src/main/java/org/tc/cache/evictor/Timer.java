/*
 * Measures elapsed time with System.nanoTime: start() records the origin, and each other method
 * returns time since it without stopping the timer.
 */
package org.tc.cache.evictor;

/**
 * Utility to measure elapsed time based on nanos.
 */
public class Timer {

	long start_time;

	public void start() {
		start_time = System.nanoTime();
	}

	public long elapsedTime() {
		return System.nanoTime() - start_time;
	}

	public long endTime() {
		return System.nanoTime() - start_time;
	}

	public long elapsedTimeInMinutes() {
		// Both divisions truncate, so 119 seconds elapsed returns 1 minute.
		long seconds = (System.nanoTime() - start_time) / (1000 * 1000 * 1000);
		return seconds / 60;
	}
}
