package no.dravivio.common.thread;

import java.util.Properties;

import no.dravivio.common.Logger;

/**
 * Settings of one distributor type: its interval and minimum delay, given in seconds and read back
 * in milliseconds, and its number of threads. The properties <code>&lt;taskName&gt;.interval</code>,
 * <code>&lt;taskName&gt;.minDelay</code> (seconds) and <code>&lt;taskName&gt;.threads</code>
 * override them.
 */
public class DistributorThreadConfig {
	private static Logger log = Logger.getLogger();

	private String taskName;

	private long interval;

	private long minDelay;

	private int numberOfThreads;

	public DistributorThreadConfig(String taskName, long interval, long minDelay, int numberOfThreads) {
		this.taskName = taskName;
		this.interval = interval;
		this.minDelay = minDelay;
		this.numberOfThreads = numberOfThreads;
	}

	public String getTaskName() {
		return taskName;
	}

	public long getInterval() {
		return interval * 1000L;
	}

	public long getMinDelay() {
		return minDelay * 1000L;
	}

	public int getNumberOfThreads() {
		return numberOfThreads;
	}

	public void readProperties(Properties props) {
		interval = readNumber(props, ".interval", interval);
		minDelay = readNumber(props, ".minDelay", minDelay);
		numberOfThreads = (int) readNumber(props, ".threads", numberOfThreads);
	}

	private long readNumber(Properties props, String suffix, long value) {
		String s = props.getProperty(taskName + suffix);
		if (s != null) {
			try {
				return Long.parseLong(s.trim());
			} catch (NumberFormatException e) {
				log.warn("Not a number: " + taskName + suffix + "=" + s + ", using " + value);
			}
		}
		return value;
	}
}
