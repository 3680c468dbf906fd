/*
 * Checks CacheFactory. A cache is built from the class configured under "cacheclass" in its
 * equipment's cacheconfig container, or else from the default class name passed in, and only once
 * per cache id. The factory then empties, closes and rebuilds its caches, and collects expired
 * entries in the background. Each test uses its own equipment ids, because the containers live in
 * the shared default ConfigManager.
 */
package no.dravivio.common.cache;

import static no.dravivio.common.cache.TestCache.configure;
import static no.dravivio.common.cache.TestCache.map;
import static org.junit.Assert.*;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;

import org.junit.Test;

public class CacheFactoryTest {

    private static ConfigContainer container(String eqId) {
        // true creates the container when it is absent.
        return ConfigManager.Default.lookup().getTypeManager("cacheconfig").getContainer(eqId, true);
    }

    @Test
    public void buildsTheConfiguredCacheOncePerId() {
        container("EQ1").put("cacheclass", TestCache.class.getName());
        CacheFactory factory = new CacheFactory();
        // The configured TestCache overrides the default name, which names no class. Later
        // lookups, by all three arguments or by the cache id alone, return the same instance.
        Cache cache = factory.getCache("no.such.DefaultCache", "EQ1", "ne1");
        assertTrue(cache instanceof TestCache);
        assertSame(cache, factory.getCache("no.such.DefaultCache", "EQ1", "ne1"));
        assertSame(cache, factory.getCache("ne1"));
        // the default class when none is configured
        assertTrue(factory.getCache(TestCache.class.getName(), "EQ2", "ne2") instanceof TestCache);
        assertEquals(2, factory.getAllCaches().size());
        // With no configured class and an unloadable default, the result is null and no cache is
        // added, so two caches remain.
        assertNull(factory.getCache("no.such.DefaultCache", "EQ3", "ne3"));
        factory.shutdown();
    }

    @Test
    public void lifecycleActsOnTheCreatedCaches() {
        CacheFactory factory = new CacheFactory();
        String cls = TestCache.class.getName();
        AxxCacheFilter filter = new AxxCacheFilter("port", map());
        AxxCache a = (AxxCache) factory.getCache(cls, "EQ4", "a");
        AxxCache b = (AxxCache) factory.getCache(cls, "EQ4", "b");
        a.addEntry(filter, new AxxCacheEntry("port:1", map()));
        b.addEntry(filter, new AxxCacheEntry("port:1", map()));
        // emptyCache clears only the cache it names; emptyAllCaches clears the rest.
        factory.emptyCache("a");
        assertEquals(0, a.getEntries().size());
        assertEquals(1, b.getEntries().size());
        factory.emptyAllCaches();
        assertEquals(0, b.getEntries().size());

        factory.closeCache("a");
        assertNull(factory.getCache("a"));
        // update(null, null) closes the remaining caches, so b is gone and a later getCache for it
        // builds a new instance.
        factory.update(null, null);
        assertNull(factory.getCache("b"));
        AxxCache newB = (AxxCache) factory.getCache(cls, "EQ4", "b");
        assertNotSame(b, newB);
        newB.addEntry(filter, new AxxCacheEntry("port:1", map()));
        // closeAllCaches both forgets the caches and empties them, as newB shows.
        factory.closeAllCaches();
        assertTrue(factory.getAllCaches().isEmpty());
        assertEquals(0, newB.getEntries().size());
    }

    @Test
    public void collectorRemovesExpiredEntriesWithoutLookup() throws Exception {
        configure(container("EQ5"), "port", map("CCC_ENTRY_TTL", "1"));
        CacheFactory factory = new CacheFactory();
        AxxCache cache = (AxxCache) factory.getCache(TestCache.class.getName(), "EQ5", "c");
        cache.addEntry(new AxxCacheFilter("port", map()), new AxxCacheEntry("port:1", map()));
        // With a 1 s TTL, after 2.5 s the factory has removed the entry without it ever being
        // read.
        Thread.sleep(2500);
        assertTrue(cache.getEntries().isEmpty());
        factory.shutdown();
    }
}
