/*
 * Tests three thread utilities. DistributorThreadContainer is a singleton that runs tasks of a
 * named type repeatedly on that type's threads. ThreadBlocker lets a fixed number of threads run
 * at once and queues the rest. DistributorThreadConfig reads its settings from properties. await
 * polls a condition every 20 ms and fails after 10 seconds. The container is a singleton, so the
 * "ThreadTest" type stays registered for the rest of the JVM.
 */
package no.dravivio.common.thread;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ThreadTest {

	/**
	 * Fails with "timed out" once ten seconds pass without the condition holding.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	@Test
	public void distributorRunsTasksRoundRobinUntilRemoved() throws Exception {
		DistributorThreadContainer container = DistributorThreadContainer.getInstance();
		// The test expects two threads for this type and a first run only after about two seconds.
		container.addDistributorType("ThreadTest", 200, 0, 2);
		final AtomicInteger[] runs = new AtomicInteger[3];
		Runnable[] tasks = new Runnable[3];
		for (int i = 0; i < 3; i++) {
			final AtomicInteger count = runs[i] = new AtomicInteger();
			tasks[i] = new Runnable() {
				public void run() {
					count.incrementAndGet();
				}
			};
			assertTrue(container.addTask("ThreadTest", tasks[i]));
		}
		// Tasks for a type that was never registered are refused.
		assertFalse(container.addTask("unknown", tasks[0]));
		// still queued: no thread has taken it up yet
		assertFalse(container.removeTask("ThreadTest", tasks[0]));
		long start = System.currentTimeMillis();
		await(() -> runs[0].get() > 0);
		// No task runs sooner than about 1.9 s after being added.
		assertTrue(System.currentTimeMillis() - start >= 1900);
		await(() -> runs[0].get() >= 2 && runs[1].get() >= 2 && runs[2].get() >= 2);
		// Tasks are dealt out in turn: task 0 goes to thread 0, task 1 to thread 1, and task 2
		// back to thread 0.
		assertEquals(Arrays.asList(tasks[0], tasks[2]), container.getDistributorThread("ThreadTest", 0).runnableList);
		assertEquals(Arrays.asList(tasks[1]), container.getDistributorThread("ThreadTest", 1).runnableList);

		assertTrue(container.removeTask("ThreadTest", tasks[0]));
		Thread.sleep(300); // a run already started may still count
		int removedRuns = runs[0].get();
		int otherRuns = runs[2].get();
		// Three more runs of task 2, which shares thread 0 with the removed task, show that the
		// thread keeps going while task 0's count stays still.
		await(() -> runs[2].get() >= otherRuns + 3);
		assertEquals(removedRuns, runs[0].get());
	}

	@Test
	public void blockerAdmitsTwoAndTheRestInArrivalOrder() throws Exception {
		// At most two threads are admitted at once.
		final ThreadBlocker blocker = new ThreadBlocker("ThreadTest", 2);
		final List<String> admitted = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch[] done = new CountDownLatch[4];
		Thread[] threads = new Thread[4];
		for (int i = 0; i < 4; i++) {
			final CountDownLatch finish = done[i] = new CountDownLatch(1);
			final String name = "w" + i;
			threads[i] = new Thread() {
				public void run() {
					try {
						blocker.block();
						admitted.add(name);
						finish.await();
						blocker.finished();
					} catch (InterruptedException e) {
					}
				}
			};
			threads[i].start();
			// How many workers have been started so far, which the wait below checks against
			// running plus pending.
			final int arrived = i + 1;
			// the first two record their names before the next arrives, so the list shows admission order
			await(() -> blocker.getRunning() + blocker.getPending() >= arrived
					&& admitted.size() >= Math.min(arrived, 2));
		}
		// w0 and w1 run, and w2 and w3 wait in the queue.
		assertEquals(2, blocker.getPending());

		long start = System.currentTimeMillis();
		// The main thread joins as a fifth arrival. No slot frees within 300 ms, so it gives up
		// without being admitted.
		blocker.block(300);
		assertTrue(System.currentTimeMillis() - start >= 290);
		assertEquals(Arrays.asList("w0", "w1"), admitted);
		blocker.finished(); // drops the timed-out entry

		// Releasing w0 frees one slot, and w2 takes it because it arrived before w3.
		done[0].countDown();
		await(() -> admitted.size() == 3);
		assertEquals("w2", admitted.get(2));
		for (int i = 1; i < 4; i++) {
			done[i].countDown();
		}
		for (Thread t : threads) {
			t.join(10000);
		}
		assertEquals(Arrays.asList("w0", "w1", "w2", "w3"), admitted);
		// Every admitted thread has called finished, so nothing counts as running.
		assertEquals(0, blocker.getRunning());
	}

	@Test
	public void configReadsSecondsAndKeepsDefaultOnBadValue() {
		// Defaults are given in seconds and read back in milliseconds. Keys are the name plus
		// ".interval", ".minDelay" and ".threads".
		DistributorThreadConfig config = new DistributorThreadConfig("Task", 60, 15, 1);
		Properties props = new Properties();
		props.setProperty("Task.interval", "2");
		props.setProperty("Task.minDelay", "soon");
		props.setProperty("Task.threads", "3");
		// "2" becomes 2000 ms and "3" becomes three threads. "soon" is not a number, so the
		// default 15 s (15000 ms) stays.
		config.readProperties(props);
		assertEquals(2000, config.getInterval());
		assertEquals(15000, config.getMinDelay());
		assertEquals(3, config.getNumberOfThreads());
	}
}
