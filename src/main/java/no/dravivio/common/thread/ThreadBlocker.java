/*
 * Lets at most max caller threads past block() at the same time and admits the rest in arrival
 * order. Each caller adds an entry to the pending list and waits on that entry. A daemon
 * dispatcher thread, started by the constructor, moves pending entries into runningThreads while
 * there is room and wakes each one. Callers must call finished() when done, which frees their slot
 * or withdraws their pending entry and then wakes the dispatcher.
 */
package no.dravivio.common.thread;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Category;

public class ThreadBlocker implements Runnable {
	static Category cat = Category.getInstance("commom.thread.ThreadBlocker");

	public class ThreadBlockEntry {
		public static final int BLOCKED = 0;

		public static final int RUNNING = 1;

		public static final int FINISHED = 2;

		private int state = BLOCKED;

		private Thread thread;

		public ThreadBlockEntry(Thread thread) {
			this.thread = thread;
		}

		public boolean isBlocked() {
			return state == BLOCKED;
		}

		public void setState(int s) {
			state = s;
		}

		public Thread getThread() {
			return thread;
		}
	}

	private boolean keepRunning = true;

	/**
	 * Maps each admitted Thread to its entry; its size is the count checked against max.
	 */
	private Hashtable runningThreads = new Hashtable();

	private List pending = new LinkedList();

	private int max;

	public ThreadBlocker(String name, int maxRunning) {
		this(name, maxRunning, Thread.currentThread().getThreadGroup());
	}

	public ThreadBlocker(String name, int maxRunning, ThreadGroup threadGroup) {
		max = maxRunning;
		Thread thread = new Thread(threadGroup, this, name);
		thread.setDaemon(true);
		thread.start();
	}

	private ThreadBlockEntry createEntry(Thread t) {
		return new ThreadBlockEntry(t);
	}

	public int getMaxRunning() {
		return max;
	}

	public void stop() {
		keepRunning = false;
		synchronized (pending) {
			pending.notifyAll();
		}
	}

	/**
	 * The number of pending entries.
	 */
	public int getPending() {
		int size;
		synchronized (pending) {
			size = pending.size();
		}
		return size;
	}

	/**
	 * The number of running entries.
	 */
	public int getRunning() {
		return runningThreads.size();
	}

	public void block() throws InterruptedException {
		boolean dbg = cat.isDebugEnabled();
		ThreadBlockEntry entry = createEntry(Thread.currentThread());

		add(entry);
		synchronized (entry) {
			// This check runs under the entry's lock, which the dispatcher also holds when it sets
			// RUNNING and notifies. An entry admitted before this point is therefore not waited
			// on, and a notify cannot be missed.
			if (entry.isBlocked()) {
				if (dbg) {
					cat.debug("Wait");
				}
				entry.wait();
				if (dbg) {
					cat.debug("Wait finished");
				}
			}
		}
	}

	public void block(long timeout) throws InterruptedException {
		boolean dbg = cat.isDebugEnabled();
		ThreadBlockEntry entry = createEntry(Thread.currentThread());

		add(entry);
		synchronized (entry) {
			// After a timeout the entry remains pending or running, so the caller must still call
			// finished() to remove it.
			if (entry.isBlocked()) {
				if (dbg) {
					cat.debug("Wait");
				}
				// TODO: does not return wake reason...
				entry.wait(timeout);
				if (dbg) {
					cat.debug("Wait finished");
				}
			}
		}
	}

	public void finished() {
		ThreadBlockEntry entry = null;
		Thread t = Thread.currentThread();

		synchronized (runningThreads) {
			entry = (ThreadBlockEntry) runningThreads.remove(Thread
					.currentThread());
		}

		if (entry != null) {
			entry.setState(ThreadBlockEntry.FINISHED);
		} else {
			// A caller that timed out before admission is still in pending, so its entry is
			// removed there instead.
			synchronized (pending) {
				boolean found = false;
				for (Iterator iter = pending.iterator(); !found
						&& iter.hasNext();) {
					ThreadBlockEntry e = (ThreadBlockEntry) iter.next();
					if (t.equals(e.getThread())) {
						found = true;
						iter.remove();
					}
				}
			}
		}

		synchronized (pending) {
			// Wakes the dispatcher so that a freed slot is refilled from pending.
			pending.notify();
		}
	}

	private void add(ThreadBlockEntry entry) {
		synchronized (pending) {
			pending.add(entry);
			pending.notify();
		}
	}

	/**
	 * Perform all the work.
	 */
	public void run() {
		while (keepRunning) {
			synchronized (pending) {
				try {
					while (keepRunning
							&& (pending.isEmpty() || runningThreads.size() >= max)) {
						if (cat.isDebugEnabled()) {
							cat.debug("pending.wait()");
						}
						pending.wait();
					}

					// add pending entries to running list
					synchronized (runningThreads) {
						// Pending is locked before runningThreads here, and finished() never holds
						// both at once.
						for (Iterator iter = pending.iterator(); iter
								.hasNext()
								&& runningThreads.size() < max;) {
							ThreadBlockEntry entry = (ThreadBlockEntry) iter
									.next();

							runningThreads.put(entry.thread, entry);
							iter.remove();

							// get the lock on the entry
							synchronized (entry) {
								entry.setState(ThreadBlockEntry.RUNNING);
								if (cat.isDebugEnabled()) {
									cat.debug("entry.notify()");
								}
								entry.notify();
								if (cat.isDebugEnabled()) {
									cat.debug("entry.notify() finished");
								}
							}
						}
					}
				} catch (InterruptedException e) {
					cat.error("Caught exeption", e);
				}
			}
		}
	}
}
