package no.dravivio.common.cache;

import java.util.Iterator;

/**
 * Removes the expired entries of one cache, in a daemon thread, every second.
 */
public class GarbageCollector implements Runnable {
    /** Time between two collections, in milliseconds */
    private static final long INTERVAL = 1000;
    /** The cache to collect */
    private Cache cache;
    /** The collecting thread */
    private Thread thread;

    /**
     * Creates a new GarbageCollector object and starts it.
     *
     * @param cache
     *            the cache to collect
     */
    public GarbageCollector(Cache cache) {
        this.cache = cache;
        thread = new Thread(this, "GarbageCollector");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Removes the expired entries until stopped
     */
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (cache) {
                Iterator iter = cache.getExpiredEntries().iterator();
                while (iter.hasNext()) {
                    cache.removeEntry((AxxCacheEntry) iter.next());
                }
            }
        }
    }

    /**
     * Stops the collection and empties the cache
     */
    public void stopCache() {
        thread.interrupt();
        cache.flush();
    }

    /**
     * Empties the cache
     */
    public void flush() {
        cache.flush();
    }
}
