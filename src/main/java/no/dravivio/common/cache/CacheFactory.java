package no.dravivio.common.cache;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;

import org.apache.log4j.Category;

/**
 * Factory service for caches
 *
 */
public class CacheFactory extends DefaultBaseService implements Observer {
    /** The default logging category */
    private static Category cat = Category.getInstance("common.cache.CacheFactory");

    /** Cache of caches */
    private Map cacheMap = new HashMap<>();

    /** Holds the garbage collectors for a given cache */
    private Map gcMap = new HashMap<>();

    /** An instance of a cache type manager */
    private ConfigTypeManager cacheTypeManager;

    /**
     * Creates a new CacheFactory object.
     */
    public CacheFactory() {
        if (cat.isDebugEnabled()) {
            cat.debug("constructor called");
        }
    }

    /**
     * Lookup cache using an id
     *
     * @param id
     *            the id of the cache
     *
     * @return return the cache
     *
     */
    public Cache getCache(String id) {
        // Refreshes cacheTypeManager but never creates a cache. Returns null for an id that has
        // not been created yet.
        ConfigManager confmgr = ConfigManager.Default.lookup();
        cacheTypeManager = confmgr.getTypeManager("cacheconfig");

        return (Cache) cacheMap.get(id);
    }

    /**
     * Method which returns the cache with the given id, creating it if needed
     *
     * @param defCacheClass
     *            default cache class if not specified int configuration
     * @param eqId
     *            type of cache
     * @param id
     *            id of cache
     *
     * @return the cache, or null if it could not be created
     */
    public Cache getCache(String defCacheClass, String eqId, String id) {
        ConfigManager confmgr = ConfigManager.Default.lookup();
        cacheTypeManager = confmgr.getTypeManager("cacheconfig");
        Cache cache = (Cache) cacheMap.get(id);
        if (cache == null) {
            try {
                String cacheClass = defCacheClass;

                ConfigContainer cc = cacheTypeManager.getContainer(eqId, true);

                // Get cache class. If none given, take default
                String configured_class = (String) cc.get("cacheclass");
                if (configured_class != null) {
                    cacheClass = configured_class;
                }

                // cons[0] is called with (id, cc). Since getConstructors returns constructors in
                // no set order, the cache class should have only this public constructor.
                Constructor[] cons = Class.forName(cacheClass).getConstructors();
                // The first constructor is used. It takes the id and the ConfigContainer as parameters.
                Object[] args = { id, cc };
                cache = (Cache) cons[0].newInstance(args);
                cacheMap.put(id, cache);
                GarbageCollector oldGc = (GarbageCollector) gcMap.put(id, new GarbageCollector(cache));
                if (oldGc != null) {
                    oldGc.stopCache();
                }
            } catch (Exception e) {
                // On any failure nothing is stored and null is returned, so the next call tries
                // again.
                cat.error("Unable to get cache (" + eqId + "," + id + ")", e);
            }
        }
        return cache;
    }

    /**
     * Returns all caches
     *
     * @return Collection<Cache> list of caches
     */
    public Collection getAllCaches() {
        return cacheMap.values();
    }

    /**
     * Close cache
     *
     * @param id
     *            the cache id
     */
    public void closeCache(String id) {
        // A cache with no GarbageCollector in gcMap is left in cacheMap.
        GarbageCollector gc = (GarbageCollector) gcMap.get(id);
        if (gc != null) {
            gc.stopCache();
            gcMap.remove(id);
            cacheMap.remove(id);
        }
    }

    /**
     * Close all caches
     */
    public void closeAllCaches() {
        Iterator iter = gcMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String id = (String) entry.getKey();
            GarbageCollector gc = (GarbageCollector) entry.getValue();
            gc.stopCache();
            cacheMap.remove(id);
            // Removing through the iterator keeps the loop over gcMap valid.
            iter.remove();
        }
    }

    /**
     * Empty cache given by id
     *
     * @param id
     *            the cache id
     */
    public void emptyCache(String id) {
        GarbageCollector gc = (GarbageCollector) gcMap.get(id);
        if (gc != null) {
            gc.flush();
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        super.shutdown();
        // The base service shuts down first, then every cache with a collector is stopped.
        closeAllCaches();
    }

    /**
     * Empty all caches
     */
    public void emptyAllCaches() {
        GarbageCollector gc = null;
        Iterator iter = gcMap.keySet().iterator();
        String id = null;
        while (iter.hasNext()) {
            id = (String) iter.next();
            gc = (GarbageCollector) gcMap.get(id);
            if (gc != null) {
                gc.flush();
            }
        }
    }

    /**
     * Implementation of the Observer.update() method. Clears all caches.
     */
    public void update(Observable o, Object arg) {
        // Only cacheMap is cleared and gcMap is kept. The next getCache with a default class
        // builds a new instance.
        cacheMap.clear();
    }
}
