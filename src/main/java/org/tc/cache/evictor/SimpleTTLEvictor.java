package org.tc.cache.evictor;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.tc.cache.CacheException;
import org.tc.cache.CacheFactory;
import org.tc.cache.Fqn;
import org.tc.cache.ITerracottaCache;
import org.tc.cache.TimedFqnCreatedComparator;

/**
 * Simple implementation that takes the time
 * an Fqn was created and sees if enough time has
 * passed to evict the stored objects under that key in cache.
 * This is based on {@link Fqn#setReapStartInMillis}
 */
public class SimpleTTLEvictor implements Job {

	/**
	 * Read when the instance is created. Quartz's default job factory builds a new instance for
	 * each firing, so a changed TTL applies from the next run.
	 */
	private long _timeToLiveSeconds = EvictionScheduler.getTimeToLiveSeconds(); // seconds

	/**
	 * This does all the work of separating Fqn's based on their creation time
	 * and evicting cache data.
	 * 
	 * <ol>
	 * <li> TimedFqnCreatedComparator is used to order the Fqns by timestamp.
	 * <li> headSet is used to create a view that length based on the time to live in seconds
	 * <li> headSet view is iterated over and any cache data under that Fqn that is too old is evicted
	 * <li> Since time is limited both headSet is naive to that and each Fqn is checked for elapsed time.
	 * </ol>
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// for all caches ...
		reap();
	}
	/**
	 * Caches are handled one after another. A failed removal is skipped and not counted.
	 */
	private void reap() {
		Set<String> allCaches = CacheFactory.getInstance().getAllCacheKeys();
		Timer allCachesTimer = new Timer();
		allCachesTimer.start();
		int totalCount = 0;
		for(String cacheKey : allCaches) {
			int count = 0;

			Timer cacheTimer = new Timer();
			cacheTimer.start();

			Timer STWTimer = new Timer();
			ITerracottaCache cache = CacheFactory.getInstance().getCache(cacheKey);
			SortedSet<Fqn> fqns = cache.getAllFqns();
			// Orders by creation time, so the headSet cut below follows that order.
			SortedSet<Fqn> timedFqns = new TreeSet<Fqn>(new TimedFqnCreatedComparator());
			for (Fqn fqn : fqns) {
				timedFqns.add(fqn);
			}
			fqns.clear();
			fqns = null;
			// Keeps the Fqns ordered before a probe whose reap start is now minus the TTL. With
			// 300 s the probe lies 300,000 ms back. The result is a view of timedFqns.
			timedFqns = timedFqns.headSet(new Fqn().setReapStartInMillis(System.currentTimeMillis() - _timeToLiveSeconds * 1000));
			System.out.println(timedFqns.size() + " Fqns eligible for Eviction ... ");
			//lets lock the cache so minimum writes happen
			synchronized(cache) {
				// Started inside the lock, so STWTime covers only the locked removal loop.
				STWTimer.start();
				for ( Fqn fqn : timedFqns) {
					// Each candidate's age is checked again against the TTL in milliseconds.
					if (System.currentTimeMillis() - fqn.getCreatedMillis() > _timeToLiveSeconds * 1000) {
						try {
							cache.removeObject(fqn);
							count++;
						} catch (CacheException e) {
							// nothing to do
						}
					}
				}
			}
			timedFqns.clear();
			timedFqns = null;
			long elapsedSTW = STWTimer.elapsedTime();
			long elapsedCache = cacheTimer.elapsedTime();
			// Nanoseconds become whole units by integer division: 1,500,000,000 ns prints 1500 ms
			// and 1 s.
			System.out.println("Reaped .. " + count + " objects from Cache: " + cacheKey + " in STWTime: " + elapsedSTW/(1000 * 1000) + " (ms) " + elapsedSTW/(1000 * 1000 * 1000) + " (s)");
			System.out.println("Reaped .. " + count + " objects from Cache: " + cacheKey + " in TotalTime: " + elapsedCache/(1000 * 1000) + " (ms) " + elapsedCache/(1000 * 1000 * 1000) + " (s)");
			totalCount += count;
		}
		long elapsedAllCaches = allCachesTimer.elapsedTime();
		System.out.println("Reaped .. " + totalCount + " objects from All Caches in Time: " + elapsedAllCaches/(1000 * 1000) + " (ms) " + elapsedAllCaches/(1000 * 1000 * 1000) + " (s)");

	}

}
