/*
 * Runs recurring jobs in named groups on an AxxThreadPool, spreading each group's jobs over
 * several self-rescheduling DistributorThread loops. addDistributorType must be called first; it
 * creates one queue and one DistributorThread per thread for a name. addTask then places new jobs
 * into those queues round robin using a per-name counter. On each tick a DistributorThread moves
 * at most one job from its queue into its own list and starts one listed job, so every listed job
 * runs about once per interval.
 */
package no.dravivio.common.thread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class DistributorThreadContainer {
	static long DEFAULT_MIN_SLEEP_TIME = 100;
	static int NUMBER_OF_THREADS = 10;
	HashMap<String, ArrayList<DistributorThread>> distributorMap = new HashMap<String, ArrayList<DistributorThread>>();

	HashMap<String, ArrayList<Queue<Runnable>>> queueListMap = new HashMap<String, ArrayList<Queue<Runnable>>>();
	HashMap<String, Integer> queueCounterMap = new HashMap<String, Integer>();

	static DistributorThreadContainer instance;

	public static synchronized DistributorThreadContainer getInstance() {
		if (instance == null) {
			instance = new DistributorThreadContainer();
		}
		return instance;
	}

	public synchronized DistributorThread getDistributorThread(String name, int threadNumber) {
		ArrayList<DistributorThread> threadList = this.distributorMap
				.get(name);
		// The name must already be registered, or the lookup gives null and this throws;
		// threadNumber indexes the threads in creation order.
		return threadList.get(threadNumber);
	}

	public synchronized boolean distributorTypeExists(String name) {
		if (this.distributorMap.get(name) == null) {
			return false;
		} else {
			return true;
		}
	}

	public synchronized void addDistributorType(DistributorThreadConfig config) {
		this.addDistributorType(config.getTaskName(), config.getInterval(),
				config.getMinDelay(), config.getNumberOfThreads());
	}

	public synchronized void addDistributorType(String name, long interval,
			long minDelay, int numThread) {
		// Counts below one are raised to one, and a name that already exists is left unchanged
		// with its first settings.
		if (numThread < 1) {
			numThread = 1;
		}
		if (this.distributorMap.get(name) == null) {
			ArrayList<DistributorThread> distributorThreadList = new ArrayList<DistributorThread>();
			DistributorThread distThread;
			// One pool of numThread threads is shared by every DistributorThread of this group.
			AxxThreadPool axxThreadPool = new AxxThreadPool(name, numThread);
			LinkedBlockingQueue<Runnable> queue;
			ArrayList<Queue<Runnable>> runnableQueueList = new ArrayList<Queue<Runnable>>(
					numThread);
			for (int i = 0; i < numThread; i++) {
				queue = new LinkedBlockingQueue<Runnable>();
				runnableQueueList.add(queue);
				distThread = new DistributorThread(name, queue, interval,
						minDelay, axxThreadPool);
				distributorThreadList.add(distThread);
				// Small initial delay before the first run
				axxThreadPool.invokeLater(distThread, 2000L);
			}
			this.queueListMap.put(name, runnableQueueList);
			this.distributorMap.put(name, distributorThreadList);
			this.queueCounterMap.put(name, new Integer(0));
		}
	}

	/**
	 * @return Returens true on success
	 */
	public synchronized boolean addTask(String name, long interval,
			long minDelay, int numThreads, Runnable task) {

		boolean success = true;
		ArrayList<Queue<Runnable>> queueArray = this.queueListMap.get(name);
		Integer counterObj = this.queueCounterMap.get(name);
		if (queueArray == null || counterObj == null) {
			return false;
		}
		int counter = counterObj.intValue();
		if (queueArray != null) {
			queueArray.get(counter).add(task);
		} else {
			success = false;
		}
		// This overload wraps the counter at the caller's numThreads rather than at the queue
		// count; with 3 threads and counter 2, the task goes to queue 2 and the counter becomes 0.
		counter++;
		if (counter >= numThreads) {
			counter = 0;
		}
		counterObj = new Integer(counter);
		this.queueCounterMap.put(name, counterObj);
		return success;
	}

	/**
	 * @return Returens true on success
	 */
	public synchronized boolean addTask(String name, Runnable task) {
		boolean success = true;
		ArrayList<Queue<Runnable>> queueArray = this.queueListMap.get(name);
		Integer counterObj = this.queueCounterMap.get(name);
		if (queueArray == null || counterObj == null) {
			return false;
		}
		if (queueArray != null) {
			queueArray.get(counterObj.intValue()).add(task);
		} else {
			success = false;
		}
		// Wraps at the number of queues, so with 4 queues tasks land in queues 0, 1, 2, 3, 0 in
		// turn.
		counterObj = new Integer(counterObj.intValue() + 1);
		if (queueArray != null
				&& counterObj.intValue() >= queueArray.size()) {
			counterObj = 0;

		}
		this.queueCounterMap.put(name, counterObj);
		return success;
	}

	/**
	 * @return Returens true on task found (partial on-success)
	 */
	public synchronized boolean removeTask(String name, Runnable task) {
		boolean success = false;
		DistributorThread distThread;
		ArrayList<DistributorThread> distThreadList = this.distributorMap
				.get(name);
		if (distThreadList != null) {
			// Only jobs already moved from a queue into a thread's list are searched, so a job
			// still waiting in its queue gives false.
			for (int i = 0; i < distThreadList.size(); i++) {
				distThread = distThreadList.get(i);
				success = distThread.remove(task);
				if (success) {
					break;
				}
			}
		}
		return success;
	}

	public class DistributorThread implements Runnable {
		String name;
		long interval = 60000;
		ArrayList<Runnable> runnableList = new ArrayList<Runnable>();
		AxxThreadPool axxThreadPool;
		boolean running = true;
		long minimumSleepTime;
		Queue<Runnable> taskQueue;
		long sleepTime;
		int position = 0;
		Object id = null;

		public DistributorThread(String name, Queue<Runnable> taskQueue,
				long interval, AxxThreadPool axxThreadPool) {
			this(name, taskQueue, interval, DEFAULT_MIN_SLEEP_TIME,
					axxThreadPool);
		}

		public DistributorThread(String name, Queue<Runnable> taskQueue,
				long interval, long minDelay, AxxThreadPool axxThreadPool) {
			this.name = name;
			this.interval = interval;
			this.axxThreadPool = axxThreadPool;
			this.taskQueue = taskQueue;
			// The floor is the smaller of minDelay and DEFAULT_MIN_SLEEP_TIME, so minDelay can
			// lower it below 100 ms but never raise it.
			if (minDelay < DEFAULT_MIN_SLEEP_TIME) {
				this.minimumSleepTime = minDelay;
			} else {
				this.minimumSleepTime = DEFAULT_MIN_SLEEP_TIME;
			}
		}

		public synchronized void add(Runnable r) {
			this.runnableList.add(r);
		}

		public synchronized boolean remove(Runnable r) {
			return this.runnableList.remove(r);
		}

		public void stop() {
			this.running = false;
		}

		/**
		 * Each tick is one scheduled call of this method; stop() takes effect at the end of the
		 * next tick, which then does not reschedule.
		 */
		public synchronized void run() {
			// With interval 60000 and 3 jobs the spacing is 20000 ms, so each job starts about
			// every 60000 ms; with 1000 jobs the 60 ms spacing is raised to the floor.
			if (this.runnableList.size() < 2) {
				// sleep 'whole' interval if single job
				this.sleepTime = this.interval;
			} else {
				// Multiple jobs then spread them out in time
				this.sleepTime = this.interval / this.runnableList.size();
			}
			if (this.sleepTime < this.minimumSleepTime) {
				// don't busy loop... if many jobs
				this.sleepTime = this.minimumSleepTime;
			}

			// The spacing is computed before the queued job is added, so a new job changes it only
			// from the next tick.
			if (!this.taskQueue.isEmpty()) {
				// Add task from queue
				this.runnableList.add(this.taskQueue.remove());
			}
			// Resets the cursor once it passes the end, which also covers a list that has shrunk
			// through remove().
			if (this.position >= this.runnableList.size()) {
				this.position = 0;
			}
			if (this.runnableList.size() > 0) {
				Runnable r = this.runnableList.get(this.position);
				this.position++;
				// The job is handed to the pool with no delay, and the cursor moves on to the next
				// job for the following tick.
				this.id = this.axxThreadPool.invokeLater(r, 0L);
			}
			if (this.running) {
				this.axxThreadPool.invokeLater(this, this.sleepTime);
			}
		}
	}
}
