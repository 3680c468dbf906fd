package no.dravivio.common.cache;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.config.ConfigContainer;

/**
 * The tests' own cache: entry ids are "classId:instance".
 */
public class TestCache extends AxxCache {

    public TestCache(String id, ConfigContainer config) {
        super(id, config);
    }

    protected String extractConfigurationKey(String entryKey) {
        return entryKey.substring(0, entryKey.indexOf(':'));
    }

    protected String expandOid(String oid) {
        return "ne/" + oid;
    }

    /** A map of the given keys and values */
    static Map map(Object... keysAndValues) {
        Map m = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** Puts into the container, under its own id, a class configuration per map of the given class ids and maps */
    static ConfigContainer configure(ConfigContainer cc, Object... classesAndValues) {
        cc.put(cc.getId().getId(), map(classesAndValues));
        return cc;
    }
}
