package no.dravivio.common.build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import no.dravivio.common.Logger;

/**
 * Build information of an installation.
 */
public class BuildProperties {
    
    /**
     * The file name of the properties file.
     */
    private static final String BUILD_PROPERTIES = "build.properties";
    
    /**
     * Singleton properties.
     */
    private static Properties properties = null;
    
    /**
     * Logger.
     */
    private static Logger log = Logger.getLogger();
    
    /**
     * Default constructor. Declared as private to ensure singleton.
     */
    private BuildProperties() {        
    }
    
    /**
     * Returns a reference to the properties, a <code>Properties</code> object.
     * @return A reference to and instance of a <code>Properties</code> object.
     */
    public static synchronized Properties getInstance() {
        // Loaded once under the class lock. A missing resource leaves properties null, so null is
        // returned and the next call tries again.
        if (properties == null) {
            InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(BUILD_PROPERTIES);
            if (is != null) {
                try {
                    // Assigned before load, so if load fails the partly filled object is kept and
                    // never reloaded.
                    properties = new Properties();
                    properties.load(is);
                } catch (IOException ioe) {
                    log.error("Failed to load properties", ioe);
                } finally {
                    try {
                        is.close();    
                    } catch (IOException ioe) {
                    }
                }                
            }
        }
        // May be null when build.properties is not on the system class path.
        return properties;
    }    
}
