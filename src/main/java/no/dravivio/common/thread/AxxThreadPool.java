package no.dravivio.common.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A fixed number of daemon threads, named after the pool, that run tasks after a delay.
 */
public class AxxThreadPool {
	private ScheduledExecutorService executor;

	public AxxThreadPool(final String name, int threads) {
		executor = Executors.newScheduledThreadPool(threads, new ThreadFactory() {
			private int count = 0;

			public synchronized Thread newThread(Runnable r) {
				Thread thread = new AxxThread(r, name + "-" + (++count));
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * Runs the task once, delayMillis from now, on one of the pool's threads.
	 * 
	 * @return an id of the scheduled run
	 */
	public Object invokeLater(Runnable task, long delayMillis) {
		return executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}
}
