package no.dravivio.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration container: named values kept under the container's id.
 */
public class ConfigContainer {
    /** Id of this container */
    private ContId id;
    /** The values, by name */
    private Map values = new HashMap();

    /**
     * Creates a new, empty ConfigContainer object.
     *
     * @param id
     *            the id of the container
     */
    public ConfigContainer(ContId id) {
        this.id = id;
    }

    /**
     * @return the id of this container
     */
    public ContId getId() {
        return id;
    }

    /**
     * Get a value
     *
     * @param key
     *            the name of the value
     *
     * @return the value, or null if none is set
     */
    public synchronized Object get(String key) {
        return values.get(key);
    }

    /**
     * Set a value
     *
     * @param key
     *            the name of the value
     * @param value
     *            the value
     */
    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }
}
