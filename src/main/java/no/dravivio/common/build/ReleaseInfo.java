package no.dravivio.common.build;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Contains release informtion about applications.
 *
 */
public class ReleaseInfo {
    /**
     * One Info per application name. propMap is flat, so keys loaded later overwrite earlier ones
     * with the same name.
     */
    private Map<String, Info> map = new HashMap<String, Info>();

    private Map<String, String> propMap = new HashMap<String, String>();

    static class Info {
        String productName;

        String release;

        String ics;
    }

    /**
     *
     * @return The names of all configured applications.
     */
    public Collection<String> getApplications() {
        // This is a live view of the map's keys, not a copy; removing through it removes
        // applications.
        return map.keySet();
    }

    /**
     *
     * @param application The name of the application.
     * @return The release information.
     */
    public String getRelease(String application) {
        // Returns null for an unknown application; the static getters in Release turn that into
        // "".
        Info info = map.get(application);
        if (info != null) {
            return info.release;
        }
        return null;
    }

    /**
     *
     * @param application The name of the application.
     * @return The ics information.
     */
    public String getIcs(String application) {
        Info info = map.get(application);
        if (info != null) {
            return info.ics;
        }
        return null;
    }

    /**
     *
     * @param application The name of the application.
     * @return The full name of the product.
     */
    public String getProductName(String application) {
        Info info = map.get(application);
        if (info != null) {
            return info.productName;
        }
        return null;
    }

    /**
     * Get the value of property {@code propName}.
     * @param propName
     * @return the value of property {@code propName} or null.
     */
    public String get(String propName) {
        return propMap.get(propName);
    }

    /**
     * Set the value of property {@code propName}.
     * @param propName
     * @param propValue
     * @return The old value of the property {@code propName} or null if that
     *         property did not exist.
     */
    public String set(String propName, String propValue) {
        return propMap.put(propName, propValue);
    }

    /**
     *
     * @param application The name of the application.
     * @param productName The full name of the product.
     */
    public void setProductName(String application, String productName) {
        Info info = map.get(application);
        // Does nothing for an unknown application or a null name; it never creates an entry.
        if (info != null && productName != null) {
            info.productName = productName;
        }
    }

    /**
     *
     * @param application The name of the application.
     * @param productName The full name of the product.
     * @param release The release of the product.
     * @param ics The ics of application.
     */
    public void addApplication(String application, String productName, String release, String ics) {
        Info info = new Info();
        info.productName = productName;
        info.release = release;
        info.ics = ics;
        // Replaces any earlier entry for the same name, including its release and ics.
        map.put(application, info);
    }

    /**
     * Add properties.
     * @param properties
     */
    public void addProperties(Properties properties) {
        for (Iterator<Map.Entry<Object, Object>> iter = properties.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<Object, Object> entry = iter.next();
            // The casts expect String keys and values. Properties read with load() always have
            // them, but objects added with put() may not.
            propMap.put((String) entry.getKey(), (String) entry.getValue());
        }
    }
}
