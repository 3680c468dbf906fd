package no.dravivio.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the configuration containers of one configuration type.
 */
public class ConfigTypeManager {
    /** The containers, by id */
    private Map containers = new HashMap();

    /**
     * Get the container with the given id
     *
     * @param id
     *            the id of the container
     * @param create
     *            whether to create an empty container if none exists
     *
     * @return the container, or null if none exists and create is false
     */
    public synchronized ConfigContainer getContainer(String id, boolean create) {
        ConfigContainer cc = (ConfigContainer) containers.get(id);
        if (cc == null && create) {
            cc = new ConfigContainer(new ContId(id));
            containers.put(id, cc);
        }
        return cc;
    }
}
