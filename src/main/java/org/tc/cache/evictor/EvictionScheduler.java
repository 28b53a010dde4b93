package org.tc.cache.evictor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Manages the cron of eviction behavior of 
 * caches. This can be used to invalidate
 * cache entries through a number of different implementations. 
 * 
 * Upon startup, this class ...
 * <ol>
 * <li>Loads evictor.properties file from config directory
 * 	example config/evictor.properties, falling back to the same path
 * under the current user dir.
 * <li>If no evictor.properties file found, eviction is disabled.
 * <li>Eviction can also be disabled with the property "eviction.enabled".
 * <li> If eviction is enabled, then a scheduler is setup
 * 	based on the property values.
 * <li> Eviction can be paused using the pause method.
 * <li> Another type of eviction can be implemented by setting the
 * property "evictor.class" to a fully qualified class that implements {@link org.quartz.Job}
 * and knows how to process an eviction job.
 * <li> An example of an evictor can be found in {@link SimpleTTLEvictor}
 * </ol>
 */
public class EvictionScheduler {

	/**
	 * Starts true so that a file without eviction.enabled leaves eviction on. It is set false when
	 * no properties file can be loaded.
	 */
	private static boolean _enabled = true;

	/** common logger */
	private static final Log _LOGGER = LogFactory.getLog(EvictionScheduler.class);

	private static Scheduler _sched ;

	private static final String _PROPERTIES_FILE_PATH = "config/evictor.properties";

	
	private static final String _DEFAULT_EVICTOR_CLASS = "org.tc.cache.evictor.SimpleTTLEvictor";
	
	private static final int _DEFAULT_TIME_TO_LIVE_SECONDS = 5 * 60;
	
	/**
	 * Each evictor instance reads this when it is created. getTimeToLiveSeconds returns -1 instead
	 * while eviction is disabled.
	 */
	private static int _timeToLiveSeconds = _DEFAULT_TIME_TO_LIVE_SECONDS;

	/**
	 * Holds a Quartz cron expression. Any text that fails to parse gives an hourly trigger in
	 * start().
	 */
	private static String _evictorIntervalTrigger = "";
	
	private static String _evictorClass = "";

	/**
	 * Load the properties and start the scheduler and evictor implementation
	 * specified in properties file.
	 * 
	 * @throws SchedulerException
	 */
	public static void init() throws SchedulerException {
		Properties prop = null;
		try {
			prop = new Properties();
			// The path is resolved against the working directory. If it fails, the same path under
			// user.dir is tried before eviction is turned off.
			try (FileInputStream in = new FileInputStream(new File(_PROPERTIES_FILE_PATH))) {
				prop.load(in);
			}
		} catch (IOException eIO) {
			// lets try absolute path
			System.out.println("current dir -> " + System.getProperty("user.dir"));
			_LOGGER.info("Could not load properties file from path " + _PROPERTIES_FILE_PATH);
			_LOGGER.info("Trying absolute path .. ");
			try {
				try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.dir") 
												+ "/"
												+ _PROPERTIES_FILE_PATH))) {
					prop.load(in);
				}
			} catch (IOException eAbsoluteIO) {
				_LOGGER.info("Could not load properties file from path " + System.getProperty("user.dir") 
												+ "/"
												+ _PROPERTIES_FILE_PATH);
				_LOGGER.info("Current user dir -> " +  System.getProperty("user.dir"));
				_LOGGER.info("Eviction disabled.");
				_enabled = false;
				// Returning here leaves _sched null. Every method that uses it checks _enabled
				// first.
				return;
			}
		}

		loadProperties(prop);

		// eviction.enabled=false in the file stops here, so no scheduler is created.
		if (_enabled) {
			SchedulerFactory schedFact = new StdSchedulerFactory();
			_sched = schedFact.getScheduler();
			start();
		}
	}

	/**
	 * Fills the static settings. A missing or unusable value falls back to the default named in
	 * the log.
	 */
	private static void loadProperties(Properties prop) {
		String propStr = prop.getProperty("eviction.enabled");
		if (propStr == null) {
			_LOGGER.info("eviction.enabled not found in properties." + 	
					" Using default: Enabled.");
		} else {
			try {
				_enabled = Boolean.parseBoolean(propStr);
			} catch(Exception e) {
				_LOGGER.info("fqn.timetolive.seconds should be a boolean value [true|false]." + 	
						" Using default: true.");
				_enabled = true;
			}
		}
		_evictorClass = prop.getProperty("evictor.class");
		if (_evictorClass == null) {
			_LOGGER.info("evictor.class not found in properties." +
				" Using default: " + _DEFAULT_EVICTOR_CLASS);
			_evictorClass = _DEFAULT_EVICTOR_CLASS;
		} else {
			try {
				// Only the system class loader is tried. A class it cannot see is replaced by the
				// default evictor.
				ClassLoader.getSystemClassLoader().loadClass(_evictorClass);
			} catch (ClassNotFoundException cnfe) {
				_LOGGER.info("evictor.class not found in properties." +
						" Using default: " + _DEFAULT_EVICTOR_CLASS);
				_evictorClass = _DEFAULT_EVICTOR_CLASS;
			}
		}
		_evictorIntervalTrigger = prop.getProperty("evictor.interval.trigger");
		if (_evictorIntervalTrigger == null) {
			_LOGGER.info("evictor.interval.trigger not found in properties." +
				" Using default: Every hour.");
				// This text is not a cron expression, so start() falls back to the hourly trigger
				// that the log message names.
				_evictorIntervalTrigger = "Not found in properties.";
		}
		propStr = prop.getProperty("fqn.timetolive.seconds");
		if (propStr == null) {
			_LOGGER.info("fqn.timetolive.seconds not found in properties." +
			" Using default: 300 seconds (5 minutes).");
		} else {
			try {
				// Any int is accepted here, including zero or a negative number.
				_timeToLiveSeconds = Integer.parseInt(propStr);
			} catch(NumberFormatException nfe) {
				_LOGGER.info("fqn.timetolive.seconds should be a number." +
				" Using default: 300 seconds (5 minutes).");
				_timeToLiveSeconds = _DEFAULT_TIME_TO_LIVE_SECONDS;
			}
		}	
	}

	/**
	 * Needs _sched from init(). The job and trigger names are fixed, so each call replaces the
	 * evictor job and trigger that an earlier call scheduled.
	 */
	public static void start() throws SchedulerException {
		if (_enabled) {
			_sched.start();
			
			JobDetail jobDetail = null;
			try {
				jobDetail = new JobDetail("SimpleEvictorJob", null, Class.forName(_evictorClass));
			} catch(ClassNotFoundException e) {
				// A class that cannot be loaded here runs as SimpleTTLEvictor.
				jobDetail = new JobDetail("SimpleEvictorJob", null, SimpleTTLEvictor.class);
			}
	
			Trigger trigger = null;
			try {
				 trigger = new CronTrigger("TCEvictionTrigger", "TCEvictionGroup", _evictorIntervalTrigger);
			} catch (ParseException e) {
				_LOGGER.info("Could not parse evictor interval trigger expression '" + _evictorIntervalTrigger + "'");
				_LOGGER.info("Falling back on default behavior: Evictor will run every hour");
				trigger = TriggerUtils.makeHourlyTrigger();
				trigger.setName("TCEvictionTrigger");
				trigger.setGroup("TCEvictionGroup");
			}
			// Starting now means the first firing is the next cron match after scheduling.
			trigger.setStartTime(new Date());
			// Ties the trigger to jobDetail by name, so the scheduler runs this job when it fires.
			trigger.setJobName(jobDetail.getName());
	
			// Deleting the job also unschedules its trigger.
			_sched.deleteJob(jobDetail.getName(), jobDetail.getGroup());
			_sched.scheduleJob(jobDetail, trigger);
			System.out.println("");
		}
	}

	public void pause() throws SchedulerException {
		if (_enabled)
			_sched.pauseAll();
	}

	public static void shutdown() throws SchedulerException {
		if (_enabled) 
			_sched.shutdown();
	}

	/**
	 * Returns null while disabled, and the setter below is ignored then. A new value only affects
	 * triggers built later by start().
	 */
	public static String getReaperIntervalTrigger() {
		if (_enabled)
			return _evictorIntervalTrigger;
		else
			return null;
	}

	public static void setReaperIntervalTrigger(String reaperIntervalTrigger) {
		if (_enabled)
			_evictorIntervalTrigger = reaperIntervalTrigger;
	}

	/**
	 * -1 signals disabled. An evictor created while disabled takes that as its TTL.
	 */
	public static int getTimeToLiveSeconds() {
		if (_enabled)
			return _timeToLiveSeconds;
		else
			return -1;
	}

	public static void setTimeToLiveSeconds(int timeToLiveSeconds) {
		if (_enabled)
			_timeToLiveSeconds = timeToLiveSeconds;
	}
}
