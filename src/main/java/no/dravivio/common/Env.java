package no.dravivio.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of named attributes.
 */
public class Env {

    private final Map<String, String> values = new HashMap<String, String>();

    /**
     * @return the attribute's value, null when it is not set
     */
    public String getString(String name) {
        return values.get(name);
    }

    public void set(String name, String value) {
        values.put(name, value);
    }

    /**
     * Takes every attribute of the other set.
     */
    public void copy(Env other) {
        values.putAll(other.values);
    }
}
