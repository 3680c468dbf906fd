/*
 * Holds the very Properties object it was given, not a copy, so later changes to that object show
 * through both getters.
 */
package no.dravivio.common.as;

import java.util.Properties;

/**
 * The settings the application runs with.
 */
public class Profile {

    private final Properties properties;

    public Profile(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
