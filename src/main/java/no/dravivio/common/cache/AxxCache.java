package no.dravivio.common.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainer;

import org.apache.commons.collections.ListUtils;

/**
 *
 * Common functionality for cache implementations
 *
 */
public abstract class AxxCache implements Cache {
    /** The default logging for classes */
    protected static Logger log = Logger.getLogger();
    /** The key used for holding the uncached attributes */
    protected static final String UNCACHED_KEY = "UNCACHED";
    /** The key used for holding the Time to live timestamp */
    protected static final String TTL_KEY = "TimeToLive";
    /** Id of this cache */
    protected String id = "";
    /** The equlevel this cache relates to */
    protected String eqType = "";
    /** The map of cached entries **/
    protected Map entries = new HashMap();
    /** Maps filters to the ids of the entries added with them */
    protected Map filtered = new HashMap();
    /** Map of supported classes */
    protected Map supportedClasses = new HashMap();
    /** Map for overriding uncached attributes */
    protected Map uncachedAttributes = new HashMap();
    /** Counter for number of queries */
    protected long requests = 0;
    /** Counter for number of matches */
    protected long hits = 0;

    /**
     * Creates a new AxxCache object.
     *
     * @param id
     *            identifier of this cache
     * @param config
     *            configuration used when creating this cache
     */
    public AxxCache(String id, ConfigContainer config) {
        this.id = id;
        setConfig(config);
    }

    /**
     * Method which sets the configuration for this object from the configuration
     *
     * @param config
     *            a <code>ConfigContainer</code>
     */
    protected void setConfig(ConfigContainer config) {
        String cfgEntriesId = config.getId().getId();
        // Expected shape: a map stored under the container's own id. It holds "CACHE_EQ_ID" and,
        // for each cached class, a HashMap with "CCC_ENTRY_TTL" plus the attributes not to cache.
        Map configEntries = (HashMap) config.get(cfgEntriesId);
        if (configEntries != null) {
            // get equlevel type
            eqType = (String) configEntries.get("CACHE_EQ_ID");
            // find configured classes
            Iterator iter = configEntries.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (configEntries.get(key) instanceof HashMap) {
                    Map values = new HashMap((HashMap) configEntries.get(key));
                    // get TTL for class and remove it fromt map
                    String timeToLive = (String) values.remove("CCC_ENTRY_TTL");
                    // The TTL is kept as the raw string and may be null; addEntry parses it.
                    supportedClasses.put(key, timeToLive);
                    // check if there are any more values left in the map. That is attributes not eligible for caching
                    if (values.size() > 0) {
                        uncachedAttributes.put(key, values);
                    }
                }
            }
        }
    }

    /**
     * @return the id
     */
    public Object getCacheId() {
        return id;
    }

    /**
     * Get number of entries in cache
     *
     * @return number og entries in cache
     */
    public int getCacheSize() {
        return entries.size();
    }

    /**
     * Get a copy of all filters
     *
     * @return map of filters
     */
    public Map getFilters() {
        Map rc = new HashMap();

        // This locks the cache object, as the synchronized methods that change the maps do.
        synchronized (this) {
            rc.putAll(filtered);
        }
        return rc;
    }

    /**
     * Get all cache entries
     *
     * @return Map containing all cache entries
     */
    public Map getEntries() {
        Map rc = new HashMap();

        synchronized (this) {
            rc.putAll(entries);
        }
        return rc;
    }

    /**
     * Get hit ratio for cache
     *
     * @return ratio as a <code>double</code> value
     */
    public double hitRatio() {
        // With no requests yet this is 0.0/0, which gives NaN. For example, 3 hits in 4 requests
        // gives 0.75.
        return (hits * 1.0) / requests;
    }

    /**
     * Remove an entry from the cache and from the filters referring to it.
     *
     * @param entry
     *            the entry to remove
     */
    public synchronized void removeEntry(AxxCacheEntry entry) {
        // The entry's id is dropped from every filter that held it. Those filters are marked
        // incomplete because they no longer list all they matched.
        if (entry != null) {
            AxxCacheFilter[] filters = findEntryFilters(entry);
            if (filters.length > 0) {
                for (int i = 0; i < filters.length; i++) {
                    ((Map) filtered.get(filters[i])).remove(entry.getId());
                    filters[i].setCompleteness(false);
                }
            }
            entries.remove(entry.getId());
        }
    }

    /**
     * Find the filters that refer to the given entry.
     *
     * @param entry
     *            the entry to look for
     *
     * @return An array of found filters
     */
    protected synchronized AxxCacheFilter[] findEntryFilters(AxxCacheEntry entry) {
        // Scans every filter. Never returns null; an empty array means no filter refers to the
        // entry.
        AxxCacheFilter[] filtersFound = new AxxCacheFilter[0];
        String entryId = entry.getId();
        Vector filters = new Vector();
        Iterator iter = filtered.keySet().iterator();
        while (iter.hasNext()) {
            AxxCacheFilter key = (AxxCacheFilter) iter.next();
            if (((HashMap) filtered.get(key)).containsKey(entryId)) {
                filters.add(key);
            }
        }
        if (filters.size() > 0) {
            filtersFound = new AxxCacheFilter[filters.size()];
            filters.copyInto(filtersFound);
        }
        return filtersFound;
    }

    /**
     * Method which returns all expired entries in the cache
     *
     * @return <code>List</code> holding all expired entries
     */
    public List getExpiredEntries() {
        Vector volatileEntries = new Vector();
        synchronized (this) {
            Iterator iter = entries.values().iterator();
            while (iter.hasNext()) {
                AxxCacheEntry entry = (AxxCacheEntry) iter.next();
                if (entry.isExpired()) {
                    volatileEntries.add(entry);
                }
            }
        }
        return volatileEntries;
    }

    /**
     * Find the entry whose id, as is or expanded, equals the given id.
     *
     * @param entryId
     *            the id to match
     *
     * @return the matching entry, or null if none
     */
    public synchronized AxxCacheEntry findMatchingEntry(String entryId) {
        Iterator iter = entries.keySet().iterator();
        while (iter.hasNext()) {
            String oid = (String) iter.next();
            // Matches either the stored oid or its expanded form. The first match in HashMap order
            // is returned.
            if (entryId.equals(expandOid(oid)) || entryId.equals(oid)) {
                return (AxxCacheEntry) entries.get(oid);
            }
        }
        return null;
    }

    /**
     * Find filters that matche a given filter. The given filter may contain
     * more parameters than the ones found.
     *
     * @param filterToMatch
     *            A filter to be matched
     *
     * @return An array of found filters
     */
    public synchronized AxxCacheFilter[] findMatchingFilters(AxxCacheFilter filterToMatch) {
        AxxCacheFilter[] filtersFound = new AxxCacheFilter[0];
        Vector filters = new Vector();

        Iterator iter = filtered.keySet().iterator();
        while (iter.hasNext()) {
            AxxCacheFilter key = (AxxCacheFilter) iter.next();
            // Selection rests on AxxCacheFilter.compareTo; any non-negative result counts as a
            // match.
            if (key.compareTo(filterToMatch) >= 0) {
                filters.add(key);
            }
        }
        if (filters.size() > 0) {
            filtersFound = new AxxCacheFilter[filters.size()];
            filters.copyInto(filtersFound);
        }
        return filtersFound;
    }

    /*
     * (non-Javadoc)
     *
     * @see Cache#getCachedEntry(java.lang.Object)
     */
    public synchronized Object getCachedEntry(Object entryKey) {
        // Every lookup counts as a request. An expired entry is removed right away and reported as
        // a miss (null).
        requests++;
        AxxCacheEntry entry = (AxxCacheEntry) entries.get(entryKey);
        if (entry != null && !entry.isExpired()) {
            entry.accessed();
            hits++;
        } else if (entry != null && entry.isExpired()) {
            removeEntry(entry);
            entry = null;
        }
        return entry;
    }

    /**
     * Method which returns all cached attributes for this entry. In addition, the method registers this entry for future flush check.
     *
     * @param entryId
     *            the entry id
     *
     * @return the cached entry
     */
    public synchronized Map getCachedAttributes(String entryId) {
        requests++;
        AxxCacheEntry entry = (AxxCacheEntry) entries.get(entryId);
        if (entry == null || entry.isExpired()) {
            // A miss, or an expired or invalid entry, returns a new empty map, not null. It counts
            // as a request but not a hit.
            return new HashMap();
        } else {
            // The overrides go into the map returned by getValues under UNCACHED_KEY.
            Map values = entry.getValues();
            String configKey = extractConfigurationKey(entryId);
            // If there are overrides, add the values to the returned map
            if (uncachedAttributes.get(configKey) != null) {
                values.put(UNCACHED_KEY, uncachedAttributes.get(configKey));
            }
            hits++;
            entry.accessed();
            return values;
        }
    }

    /**
     * Method intented to return the configuration part of the entry id.
     *
     * @param entryKey
     *            the entry id
     *
     * @return the configuration key
     */
    protected abstract String extractConfigurationKey(String entryKey);

    /**
     * Method intented to expand the oid to its full form.
     *
     * @param oid
     *            the oid to expand
     *
     * @return the expanded oid
     */
    protected abstract String expandOid(String oid);

    /**
     * Method which returns all attributes not eligible for caching.
     *
     * @param entryKey
     *            the entry id
     *
     * @return list of uncachable attribute ids
     */
    public List getUncachableAttributes(String entryKey) {
        String cfgKey = extractConfigurationKey(entryKey);
        Map uncached = (Map) uncachedAttributes.get(cfgKey);
        if (uncached != null && uncached.size() > 0) {
            List rc = new ArrayList();
            rc.addAll(uncached.keySet());
            return rc;
        } else {
            // An immutable shared empty list; callers must not add to it.
            return ListUtils.EMPTY_LIST;
        }
    }

    /**
     * Method which invalidates the entry if entry exists. If entry does not exists, a warning is logged.
     *
     * @param entryKey
     *            the entry id
     */
    public synchronized void invalidate(Object entryKey) {
        AxxCacheEntry entry = (AxxCacheEntry) entries.get(entryKey);
        if (entry != null) {
            // The entry stays in the map and is only flagged as invalid.
            entry.setInvalid();
        } else {
            log.warn("invalidate: No entry found:'" + entryKey + "'");
        }
    }

    /**
     * Add cache entry using the filter used to retirieve the result along with the result
     *
     * @param filter
     *            The filter used when retriveing the results
     * @param entry
     *            The cache entry to add
     */
    public synchronized void addEntry(AxxCacheFilter filter, AxxCacheEntry entry) {
        Map values = entry.getValues();
        String entryId = entry.getId();
        String classId = filter.getClassId();

        // add time to live
        Long ttl = null;
        // A missing TTL makes parseLong(null) throw, as does a non-numeric one; both fall back to
        // 60. A TTL of "300" gives 300.
        try {
            ttl = new Long(Long.parseLong((String) supportedClasses.get(classId)));
        } catch (Throwable t) {
            // no valid TTL configured, use default
            ttl = new Long(60);
        }
        // The TTL travels inside the values map under TTL_KEY, so it is set before the new entry
        // is built.
        values.put(TTL_KEY, ttl);
        // remove uncached attributes if any
        if (uncachedAttributes.get(classId) != null) {
            Map uncached = (HashMap) uncachedAttributes.get(classId);
            Iterator iter = uncached.keySet().iterator();
            while (iter.hasNext()) {
                String attId = (String) iter.next();
                values.remove(attId);
            }
        }
        // create new entry
        entry = new AxxCacheEntry(entryId, values);
        // Both branches add the id to every existing filter that matches and mark each one
        // incomplete. Only a filter not yet known is also registered with this id as its first
        // member.
        if ((filtered.get(filter) != null) || filtered.containsKey(filter)) {
            AxxCacheFilter[] matchingFilters = findMatchingFilters(filter);
            if (matchingFilters.length > 0) {
                for (int i = 0; i < matchingFilters.length; i++) {
                    Map filteredEntry = (HashMap) filtered.get(matchingFilters[i]);
                    filteredEntry.put(entry.getId(), entry.getId());
                    matchingFilters[i].setCompleteness(false);
                }
            }
            // An entry with the same id replaces the older one.
            entries.put(entry.getId(), entry);
        } else {
            AxxCacheFilter[] matchingFilters = findMatchingFilters(filter);
            if (matchingFilters.length > 0) {
                for (int i = 0; i < matchingFilters.length; i++) {
                    Map filteredEntry = (HashMap) filtered.get(matchingFilters[i]);
                    filteredEntry.put(entry.getId(), entry.getId());
                    matchingFilters[i].setCompleteness(false);
                }
            }
            Map newEntry = new HashMap();
            newEntry.put(entry.getId(), entry.getId());
            filtered.put(filter, newEntry);
            entries.put(entry.getId(), entry);
        }
    }

    /**
     * Method which returns the most volatile entries
     *
     * @param numberOfEntriesToFind
     *            maximum number of entries to return when minRTL is not positive
     * @param minRTL
     *            if positive, all entries with a lower right to live are returned
     *
     * @return <code>List</code> holding the most volatile entries
     */
    public List getMostVolatileEntries(long numberOfEntriesToFind, double minRTL) {
        // The result is built in one of two ways. With minRTL > 0 the first loop uses up the
        // iterator and the second never runs; the result is then every entry below minRTL,
        // unordered and with no limit.
        Vector volatileEntries = new Vector();
        AxxCacheEntry firstEntry = null;
        AxxCacheEntry lastEntry = null;
        double frtl = 0;
        double lrtl = 0;

        synchronized (this) {
            Iterator iter = entries.values().iterator();
            while (iter.hasNext() && (minRTL > 0)) {
                AxxCacheEntry entry = (AxxCacheEntry) iter.next();
                if (entry.getRightToLive() < minRTL) {
                    volatileEntries.add(entry);
                }
            }
            // Otherwise the list is kept sorted ascending by right to live and capped at
            // numberOfEntriesToFind. frtl and lrtl hold the values at its two ends. With a cap of
            // 2 and values 5, 3, 8 the steps are [5], then [3,5], and 8 is dropped.
            while (iter.hasNext()) {
                AxxCacheEntry entry = (AxxCacheEntry) iter.next();
                if (volatileEntries.size() > 0) {
                    double rtl = entry.getRightToLive();
                    if (rtl <= frtl) {
                        volatileEntries.insertElementAt(entry, 0);
                        firstEntry = entry;
                        frtl = firstEntry.getRightToLive();
                        if (volatileEntries.size() > numberOfEntriesToFind) {
                            volatileEntries.remove(volatileEntries.size() - 1);
                            lastEntry = (AxxCacheEntry) volatileEntries.lastElement();
                            lrtl = lastEntry.getRightToLive();
                        }
                    } else if (rtl >= lrtl) {
                        // An entry at or beyond the current last one is only appended while there
                        // is room.
                        if (volatileEntries.size() < numberOfEntriesToFind) {
                            volatileEntries.add(entry);
                            lastEntry = entry;
                            lrtl = lastEntry.getRightToLive();
                        }
                    } else if ((rtl > frtl) && (rtl < lrtl)) {
                        // Inserted before the first element with a larger right to live, so the
                        // order stays sorted.
                        int position = 0;
                        for (int i = 1; i < volatileEntries.size(); i++) {
                            if (((AxxCacheEntry) volatileEntries.get(i)).getRightToLive() > rtl) {
                                position = i;
                                break;
                            }
                        }
                        volatileEntries.insertElementAt(entry, position);
                        if (volatileEntries.size() > numberOfEntriesToFind) {
                            volatileEntries.remove(volatileEntries.size() - 1);
                            lastEntry = (AxxCacheEntry) volatileEntries.lastElement();
                            lrtl = lastEntry.getRightToLive();
                        }
                    }
                } else {
                    volatileEntries.add(entry);
                    firstEntry = entry;
                    lastEntry = entry;
                    frtl = firstEntry.getRightToLive();
                    lrtl = lastEntry.getRightToLive();
                }
            }
        }
        return volatileEntries;
    }

    /**
     * Method which flushes the cache and the filters
     */
    public synchronized void flush() {
        // Only the maps are cleared; the request and hit counters keep counting.
        filtered.clear();
        entries.clear();
    }
}
