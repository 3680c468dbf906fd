package no.dravivio.common.cache;

import java.util.List;

/**
 * A cache of entries that expire, as created by the {@link CacheFactory}.
 */
public interface Cache {
    /**
     * Get a cached entry
     *
     * @param entryKey
     *            the entry id
     *
     * @return the entry, or null if it is not cached or has expired
     */
    Object getCachedEntry(Object entryKey);

    /**
     * @return all expired entries in the cache
     */
    List getExpiredEntries();

    /**
     * Remove an entry from the cache
     *
     * @param entry
     *            the entry to remove
     */
    void removeEntry(AxxCacheEntry entry);

    /**
     * Remove all entries from the cache
     */
    void flush();
}
