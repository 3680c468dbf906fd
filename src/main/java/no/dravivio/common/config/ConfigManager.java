package no.dravivio.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of the process, held in memory: one type manager per configuration type.
 */
public class ConfigManager {
    /** The type managers, by type name */
    private Map typeManagers = new HashMap();

    /**
     * Get the type manager for a configuration type, creating it on first use
     *
     * @param type
     *            the configuration type name
     *
     * @return the type manager
     */
    public synchronized ConfigTypeManager getTypeManager(String type) {
        ConfigTypeManager tm = (ConfigTypeManager) typeManagers.get(type);
        if (tm == null) {
            tm = new ConfigTypeManager();
            typeManagers.put(type, tm);
        }
        return tm;
    }

    /**
     * Gives the configuration manager of the process
     */
    public static class Default {
        private static final ConfigManager instance = new ConfigManager();

        /**
         * @return the configuration manager of the process
         */
        public static ConfigManager lookup() {
            return instance;
        }
    }
}
