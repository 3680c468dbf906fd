/*
 * Checks AxxCache through TestCache. Entries are added under filters, and each entry's TTL comes
 * from the configuration of its class, taken from the prefix of its id. The tests cover cached
 * reads, invalidation, expiry from the last access, matching of more general filters, ordering by
 * time left, and the lock that readers share with writers. Configuration is a container holding,
 * under its own id, a map from class id to settings.
 */
package no.dravivio.common.cache;

import static no.dravivio.common.cache.TestCache.configure;
import static no.dravivio.common.cache.TestCache.map;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ContId;

import org.junit.Test;

public class AxxCacheTest {

    /**
     * Each call builds a fresh container with id "EQ", so tests do not share configuration.
     */
    private static ConfigContainer config(Object... classesAndValues) {
        return configure(new ConfigContainer(new ContId("EQ")), classesAndValues);
    }

    /**
     * Returns the entries' ids in iteration order, so results can be compared as arrays.
     */
    private static Object[] ids(Collection entries) {
        Object[] ids = new Object[entries.size()];
        int i = 0;
        for (Object entry : entries) {
            ids[i++] = ((AxxCacheEntry) entry).getId();
        }
        return ids;
    }

    @Test
    public void cacheUse() {
        // Creates the "USE" container of the cacheconfig type if it is absent. Port entries get a
        // TTL of 30, and operState is marked "polled", which keeps it out of the cached values.
        configure(ConfigManager.Default.lookup().getTypeManager("cacheconfig").getContainer("USE", true),
                "port", map("CCC_ENTRY_TTL", "30", "operState", "polled"));
        CacheFactory factory = new CacheFactory();
        AxxCache cache = (AxxCache) factory.getCache(TestCache.class.getName(), "USE", "ne");
        AxxCacheFilter all = new AxxCacheFilter("port", map());
        AxxCacheFilter slot1 = new AxxCacheFilter("port", map("slot", "1"));
        cache.addEntry(all, new AxxCacheEntry("port:1", map("name", "p1", "operState", "up")));
        cache.addEntry(slot1, new AxxCacheEntry("port:2", map("name", "p2")));

        Map values = ((AxxCacheEntry) cache.getCachedEntry("port:1")).getValues();
        // The cached values leave out operState and add TTL_KEY, holding the configured 30 as a
        // long.
        assertEquals(map("name", "p1", AxxCache.TTL_KEY, 30L), values);
        // port:2 never held operState, yet its cached attributes report it under UNCACHED_KEY with
        // the configured "polled" value.
        assertEquals(map("operState", "polled"), cache.getCachedAttributes("port:2").get(AxxCache.UNCACHED_KEY));
        assertTrue(cache.getCachedAttributes("port:3").isEmpty());
        assertEquals(Arrays.asList("operState"), cache.getUncachableAttributes("port:2"));
        // Counts two hits (port:1 and port:2) and one miss (port:3), giving 2/3. The
        // getUncachableAttributes call does not count.
        assertEquals(2.0 / 3, cache.hitRatio(), 0);

        // After invalidation, the entry yields no cached attributes and is listed as expired until
        // getCachedEntry returns null for it.
        cache.invalidate("port:1");
        assertTrue(cache.getCachedAttributes("port:1").isEmpty());
        assertArrayEquals(new Object[] { "port:1" }, ids(cache.getExpiredEntries()));
        assertNull(cache.getCachedEntry("port:1"));
        // Once port:2 is removed, both filters map to empty maps, so port:1 has also left its
        // filter. flush then drops the filters themselves.
        cache.removeEntry((AxxCacheEntry) cache.getEntries().get("port:2"));
        assertEquals(map(), cache.getFilters().get(all));
        assertEquals(map(), cache.getFilters().get(slot1));
        cache.flush();
        assertTrue(cache.getFilters().isEmpty());
        factory.shutdown();
    }

    @Test
    public void ttlIsConfiguredPerClassDefaultsTo60AndRunsFromLastAccess() throws Exception {
        // The card TTL "x" is not a number and shelf has no settings, so both entries fall back to
        // 60 s.
        ConfigContainer config = config("port", map("CCC_ENTRY_TTL", "1"), "card", map("CCC_ENTRY_TTL", "x"));
        new TestCache("first", config);
        // a second cache of the same configuration gets the same TTLs
        AxxCache cache = new TestCache("second", config);
        cache.addEntry(new AxxCacheFilter("card", map()), new AxxCacheEntry("card:1", map()));
        cache.addEntry(new AxxCacheFilter("shelf", map()), new AxxCacheEntry("shelf:1", map()));
        cache.addEntry(new AxxCacheFilter("port", map()), new AxxCacheEntry("port:1", map()));
        // getRightToLive is in seconds; the 0.5 margin allows for the time since the entry was
        // added.
        assertEquals(60, ((AxxCacheEntry) cache.getEntries().get("card:1")).getRightToLive(), 0.5);
        assertEquals(60, ((AxxCacheEntry) cache.getEntries().get("shelf:1")).getRightToLive(), 0.5);

        // The 1 s TTL runs from the last access. The reads at 0.6 s and 1.2 s each renew it, so
        // the entry outlives one second from creation. After 1.1 s with no reads it has expired,
        // and the read also removes it from getEntries.
        Thread.sleep(600);
        assertNotNull(cache.getCachedEntry("port:1"));
        Thread.sleep(600);
        assertNotNull(cache.getCachedEntry("port:1"));
        Thread.sleep(1100);
        assertNull(cache.getCachedEntry("port:1"));
        assertNull(cache.getEntries().get("port:1"));
    }

    @Test
    public void matchingFiltersAreTheMoreGeneralOnesOfTheSameClass() {
        AxxCache cache = new TestCache("c", config());
        AxxCacheFilter all = new AxxCacheFilter("port", map());
        AxxCacheFilter slot1 = new AxxCacheFilter("port", map("slot", "1"));
        AxxCacheFilter slot1Port2 = new AxxCacheFilter("port", map("slot", "1", "port", "2"));
        cache.addEntry(all, new AxxCacheEntry("port:1", map()));
        cache.addEntry(slot1, new AxxCacheEntry("port:2", map()));
        cache.addEntry(new AxxCacheFilter("port", map("slot", "2")), new AxxCacheEntry("port:3", map()));
        cache.addEntry(new AxxCacheFilter("card", map("slot", "1")), new AxxCacheEntry("card:1", map()));
        cache.addEntry(slot1Port2, new AxxCacheEntry("port:4", map()));
        // an equal filter is the same key
        cache.addEntry(new AxxCacheFilter("port", map("slot", "1")), new AxxCacheEntry("port:5", map()));

        // The matching filters of slot1Port2 are itself plus the port filters whose criteria it
        // contains, which are all and slot1. The port filter for slot 2 and the card filter for
        // slot 1 are excluded.
        assertEquals(new HashSet(Arrays.asList(all, slot1, slot1Port2)),
                new HashSet(Arrays.asList(cache.findMatchingFilters(slot1Port2))));
        Map filters = cache.getFilters();
        // There are five filters: all, slot1, slot 2, card slot 1 and slot1Port2. The second slot1
        // filter equals the first, so it reuses that key.
        assertEquals(5, filters.size());
        // Each filter maps id to id for every entry added under it or under a more specific
        // matching filter. So all holds every port entry, and slot1 holds port:2 and port:5 plus
        // port:4 from slot1Port2, but not port:3.
        assertEquals(map("port:1", "port:1", "port:2", "port:2", "port:3", "port:3", "port:4", "port:4",
                "port:5", "port:5"), filters.get(all));
        assertEquals(map("port:2", "port:2", "port:4", "port:4", "port:5", "port:5"), filters.get(slot1));
        assertEquals(map("port:4", "port:4"), filters.get(slot1Port2));
    }

    @Test
    public void mostVolatileEntriesAreTheClosestToExpiry() {
        // The TTLs are a=5, b=3, c=8, d=1 and e=4 seconds.
        AxxCache cache = new TestCache("c", config("a", map("CCC_ENTRY_TTL", "5"), "b", map("CCC_ENTRY_TTL", "3"),
                "c", map("CCC_ENTRY_TTL", "8"), "d", map("CCC_ENTRY_TTL", "1"), "e", map("CCC_ENTRY_TTL", "4")));
        for (String cls : new String[] { "a", "b", "c", "d", "e" }) {
            cache.addEntry(new AxxCacheFilter(cls, map()), new AxxCacheEntry(cls + ":1", map()));
        }
        // The count of 3 keeps the three entries with the least time left, in ascending order: d
        // (1), b (3), e (4).
        assertArrayEquals(new Object[] { "d:1", "b:1", "e:1" }, ids(cache.getMostVolatileEntries(3, 0)));
        // With a threshold of 4.5, every entry with less time left than that is returned, three
        // here, even though the count asked for is 1. a (5) and c (8) are excluded.
        List below = cache.getMostVolatileEntries(1, 4.5);
        assertEquals(new HashSet(Arrays.asList("d:1", "b:1", "e:1")), new HashSet(Arrays.asList(ids(below))));
    }

    @Test
    public void readersTakeTheLockTheWritersTake() throws Exception {
        final AxxCache cache = new TestCache("c", config());
        Runnable[] readers = { cache::getEntries, cache::getFilters, cache::getExpiredEntries,
                () -> cache.getMostVolatileEntries(1, 0) };
        // Each reader starts while the test holds the cache's monitor and must reach BLOCKED,
        // which shows it synchronizes on the cache. If the reader ends instead, the loop stops and
        // the assertion fails.
        for (Runnable reader : readers) {
            Thread t = new Thread(reader);
            synchronized (cache) {
                t.start();
                while (t.isAlive() && t.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(1);
                }
                assertEquals(Thread.State.BLOCKED, t.getState());
            }
            t.join();
        }
    }
}
