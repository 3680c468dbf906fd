package no.dravivio.common.cache;

import java.util.Map;

/**
 * An entry in an {@link AxxCache}: an id and its values. The entry expires when its time to live, given in
 * seconds under {@link AxxCache#TTL_KEY} in the values, has run out since it was last accessed, or once it
 * is made invalid.
 */
public class AxxCacheEntry {
    /** Id of this entry */
    private String id;
    /** The values of this entry */
    private Map values;
    /** Time to live in milliseconds */
    private long timeToLive;
    /** Time of the last access */
    private volatile long lastAccess = System.currentTimeMillis();
    /** Set when the entry is no longer valid */
    private volatile boolean invalid = false;

    /**
     * Creates a new AxxCacheEntry object.
     *
     * @param id
     *            the entry id
     * @param values
     *            the values, holding the time to live in seconds under <code>AxxCache.TTL_KEY</code>
     */
    public AxxCacheEntry(String id, Map values) {
        this.id = id;
        this.values = values;
        Number ttl = (Number) values.get(AxxCache.TTL_KEY);
        timeToLive = (ttl == null) ? 0 : ttl.longValue() * 1000;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the values
     */
    public Map getValues() {
        return values;
    }

    /**
     * Registers an access, which starts the time to live anew
     */
    public void accessed() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * Makes this entry invalid
     */
    public void setInvalid() {
        invalid = true;
    }

    /**
     * @return true if the entry is invalid or its time to live has run out
     */
    public boolean isExpired() {
        return getRightToLive() <= 0;
    }

    /**
     * Get the time left before this entry expires
     *
     * @return seconds left, 0 or less when expired or invalid
     */
    public double getRightToLive() {
        if (invalid) {
            return 0;
        }
        return (lastAccess + timeToLive - System.currentTimeMillis()) / 1000.0;
    }
}
