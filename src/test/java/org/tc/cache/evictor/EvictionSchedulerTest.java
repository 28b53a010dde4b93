/*
 * Tests the static evictor scheduler built on Quartz. init reads config/evictor.properties, either
 * relative to the working directory or under user.dir, and schedules one evictor job on the
 * configured trigger or on a fallback. Each test writes its own settings before init, and the
 * @After method shuts the scheduler down and deletes the file, so every test starts from nothing.
 * The eviction tests fill a cache with 200 nodes dated two minutes back plus one new node, use a
 * 60 s time to live and a trigger that fires every second, then expect only /new to survive.
 */
package org.tc.cache.evictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.tc.cache.CacheException;
import org.tc.cache.CacheFactory;
import org.tc.cache.Fqn;
import org.tc.cache.ITerracottaCache;

/**
 * Runs in surefire's working directory, target/test-run, where each test writes its own settings.
 */
public class EvictionSchedulerTest {

    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    private static final File CONFIG = new File("config/evictor.properties");

    static void write(File config, String... lines) throws IOException {
        // Creates config/ first, because Files.write needs the parent directory to exist.
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), Arrays.asList(lines));
    }

    static void init(String... lines) throws Exception {
        write(CONFIG, lines);
        EvictionScheduler.init();
    }

    /**
     * The Quartz scheduler that init() started.
     */
    private static Scheduler quartz() throws SchedulerException {
        // A new factory finds the scheduler by its default name, which is how the test reaches the
        // instance started inside init.
        return new StdSchedulerFactory().getScheduler();
    }

    /**
     * A thread-safe cache, since the evictor reads it from its own thread, holding 200 nodes made
     * two minutes ago, all in one millisecond, and one new node.
     */
    static ITerracottaCache oldAndNewNodes(String name) throws CacheException {
        ITerracottaCache cache = CacheFactory.getInstance().getCache(name, CacheFactory.CACHE_TYPE_TREECACHE, true);
        // Giving all 200 nodes one timestamp checks that every node of equal age is evicted, since
        // only /new may remain.
        long twoMinutesAgo = System.currentTimeMillis() - 120000;
        for (int i = 0; i < 200; i++) {
            // setReapStartInMillis backdates both the created and the last-touched time, so both
            // evictors see the node as 120 s old.
            cache.put(Fqn.fromString("/old/" + i).setReapStartInMillis(twoMinutesAgo), "i", i);
        }
        // /new is stamped now, well within the 60 s time to live the eviction tests use.
        cache.put("/new", "i", 200);
        return cache;
    }

    /**
     * Waits for the first evictor run to change the cache from oldAndNewNodes, then returns its
     * Fqns.
     */
    static List<Fqn> fqnsAfterOneRun(ITerracottaCache cache) throws InterruptedException {
        // Checks every 50 ms for up to 100 tries, about five seconds, which is ample for a trigger
        // that fires every second.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            // the evictor removes a run's nodes while it holds the cache's monitor
            synchronized (cache) {
                // 201 is the starting count. Since a run removes its nodes under this same lock,
                // any other count is a finished run, not one halfway through.
                if (cache.getNumberOfNodes() != 201) {
                    return new ArrayList<Fqn>(cache.getAllFqns());
                }
            }
        }
        throw new AssertionError("no evictor run changed the cache");
    }

    @After
    public void stop() throws SchedulerException {
        // Shutting down after each test lets the next init start a fresh scheduler.
        EvictionScheduler.shutdown();
        CONFIG.delete();
    }

    @Test
    public void initReadsTheSettingsAndFallsBackFromUnusableOnes() throws Exception {
        init("eviction.enabled=true", "evictor.class=org.tc.cache.evictor.SimpleLastTouchedEvictor",
                "evictor.interval.trigger=0 0 0 1 1 ?", "fqn.timetolive.seconds=42");
        // When every value is usable, the time to live and the trigger come straight from the
        // file.
        assertEquals(42, EvictionScheduler.getTimeToLiveSeconds());
        assertEquals("0 0 0 1 1 ?", EvictionScheduler.getReaperIntervalTrigger());
        Scheduler quartz = quartz();
        // The job is registered as SimpleEvictorJob in the Quartz default group, with the
        // configured evictor as its job class.
        assertEquals(SimpleLastTouchedEvictor.class, quartz.getJobDetail("SimpleEvictorJob", Scheduler.DEFAULT_GROUP).getJobClass());
        assertEquals("0 0 0 1 1 ?", ((CronTrigger) quartz.getTrigger("TCEvictionTrigger", "TCEvictionGroup")).getCronExpression());

        // pause is an instance method, so a throwaway EvictionScheduler is made; it still pauses
        // the trigger of the scheduler that init started.
        new EvictionScheduler().pause();
        assertEquals(Trigger.STATE_PAUSED, quartz.getTriggerState("TCEvictionTrigger", "TCEvictionGroup"));
        EvictionScheduler.setTimeToLiveSeconds(7);
        EvictionScheduler.setReaperIntervalTrigger("0 0 * * * ?");
        assertEquals(7, EvictionScheduler.getTimeToLiveSeconds());
        assertEquals("0 0 * * * ?", EvictionScheduler.getReaperIntervalTrigger());
        EvictionScheduler.shutdown();
        assertTrue(quartz.isShutdown());

        // Every value here is unusable: an unknown class, a trigger that is not a cron expression
        // and a time to live that is not a number.
        init("eviction.enabled=true", "evictor.class=no.such.Evictor", "evictor.interval.trigger=hourly",
                "fqn.timetolive.seconds=soon");
        // A time to live that is not a number falls back to 300 seconds.
        assertEquals(300, EvictionScheduler.getTimeToLiveSeconds());
        quartz = quartz();
        assertFalse(quartz.isShutdown());
        // An unknown evictor class falls back to SimpleTTLEvictor.
        assertEquals(SimpleTTLEvictor.class, quartz.getJobDetail("SimpleEvictorJob", Scheduler.DEFAULT_GROUP).getJobClass());
        // A trigger that is not a cron expression becomes a SimpleTrigger that repeats hourly: 60
        // × 60 × 1000 = 3600000 ms.
        SimpleTrigger hourly = (SimpleTrigger) quartz.getTrigger("TCEvictionTrigger", "TCEvictionGroup");
        assertEquals(60 * 60 * 1000L, hourly.getRepeatInterval());
    }

    @Test
    public void disabledOrMissingSettingsTurnEvictionOff() throws Exception {
        init("eviction.enabled=false", "fqn.timetolive.seconds=42");
        // With eviction disabled, the time to live reads -1 and the trigger null, even though the
        // file sets 42.
        assertEquals(-1, EvictionScheduler.getTimeToLiveSeconds());
        assertNull(EvictionScheduler.getReaperIntervalTrigger());

        // With no settings file at all, eviction stays off: set, start and pause run without
        // error, and the time to live stays -1.
        CONFIG.delete();
        EvictionScheduler.init();
        EvictionScheduler.setTimeToLiveSeconds(9);
        EvictionScheduler.start();
        new EvictionScheduler().pause();
        assertEquals(-1, EvictionScheduler.getTimeToLiveSeconds());

        init("eviction.enabled=true");
        // The test expects 42 here rather than the 9 that was set while eviction was off.
        assertEquals("the setter was ignored while disabled", 42, EvictionScheduler.getTimeToLiveSeconds());
    }

    @Test
    public void settingsAreFoundUnderUserDir() throws Exception {
        // The settings sit in a temporary directory, so init can find them only through user.dir.
        File userDir = Files.createTempDirectory("user-dir").toFile();
        write(new File(userDir, "config/evictor.properties"), "eviction.enabled=true",
                "evictor.interval.trigger=0 0 0 1 1 ?", "fqn.timetolive.seconds=77");
        String workingDir = System.getProperty("user.dir");
        // user.dir is switched only around init and restored in finally, so later tests resolve
        // paths as before.
        System.setProperty("user.dir", userDir.getPath());
        try {
            EvictionScheduler.init();
        } finally {
            System.setProperty("user.dir", workingDir);
        }
        assertEquals(77, EvictionScheduler.getTimeToLiveSeconds());
    }

    @Test
    public void ttlEvictorRemovesEveryNodeCreatedLongerThanTheTtlAgo() throws Exception {
        ITerracottaCache cache = oldAndNewNodes("ttl-evicted");
        // The cache is filled before init, so no run sees it half built and fqnsAfterOneRun starts
        // from 201 nodes.
        init("eviction.enabled=true", "evictor.class=org.tc.cache.evictor.SimpleTTLEvictor",
                "evictor.interval.trigger=0/1 * * * * ?", "fqn.timetolive.seconds=60");
        // With 60 s to live, the nodes created 120 s ago are due and /new is not.
        assertEquals(Arrays.asList(Fqn.fromString("/new")), fqnsAfterOneRun(cache));
    }

    @Test
    public void lastTouchedEvictorRemovesEveryNodeTouchedLongerThanTheTtlAgo() throws Exception {
        ITerracottaCache cache = oldAndNewNodes("last-touched-evicted");
        init("eviction.enabled=true", "evictor.class=org.tc.cache.evictor.SimpleLastTouchedEvictor",
                "evictor.interval.trigger=0/1 * * * * ?", "fqn.timetolive.seconds=60");
        // The outcome is the same by last-touched time, since the old nodes were backdated on both
        // times.
        assertEquals(Arrays.asList(Fqn.fromString("/new")), fqnsAfterOneRun(cache));
    }

    @Test
    public void startReschedulesOnANewTrigger() throws Exception {
        ITerracottaCache cache = oldAndNewNodes("rescheduled");
        // This cron trigger fires only at midnight on 1 January, so no run happens until start
        // applies the one-second trigger.
        init("eviction.enabled=true", "evictor.interval.trigger=0 0 0 1 1 ?", "fqn.timetolive.seconds=60");
        EvictionScheduler.setReaperIntervalTrigger("0/1 * * * * ?");
        // start must reschedule onto the trigger set just above, or fqnsAfterOneRun would give up
        // after its 100 tries.
        EvictionScheduler.start();
        assertEquals(Arrays.asList(Fqn.fromString("/new")), fqnsAfterOneRun(cache));
    }
}
