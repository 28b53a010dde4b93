package org.tc.cache.evictor;

/**
 * Units of time.
 */
public enum Time {
	/**
	 * Listed from smallest to largest, so ordinal() follows that order.
	 */
	MILLIS,
	SECONDS,
	MINUTES,
	HOURS,
}
