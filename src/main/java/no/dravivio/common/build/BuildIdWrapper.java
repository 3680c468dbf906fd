package no.dravivio.common.build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;

/**
 * <code>BuildIdWrapper</code> wrapping the app.build.properties file.
 */
public class BuildIdWrapper {

    private static Properties prop = null;

    private static Logger log = Logger.getLogger();

    /**
     * Load the properties
     * @return the properties
     */
    private static Properties getProperties() {
        // Loaded once and then kept. A missing resource makes load throw, and so does any other
        // failure. The catch then keeps a fallback with Baseline "(DEV)" and the current time as
        // Date, and later calls never retry.
        if (null == prop) {
            InputStream is = getInputStream();
            try {
                Properties p = new Properties();
                p.load(is);
                prop = p;
            } catch (Throwable e) {
                log.debug("Unable to load app.build.properties: " + e);
                prop = new Properties();
                prop.put("Baseline", "(DEV)");
                prop.put("Date", new Date().toString());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return prop;
    }

    /**
     * Find a InputStream to the app.build.properties file.
     * Used by the loadproperties.
     * @return the InputStream or null if not found
     */
    private static InputStream getInputStream() {
        // The first stream found wins: the system class loader, then this class's loader, then
        // ResourceRepository. Returns null only if all three find nothing.
        InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("app.build.properties");

        if (null == is) {
            // Now try orig.
            is = BuildIdWrapper.class.getClassLoader().getResourceAsStream("app.build.properties");
        }
        // finally try localmode
        if (null == is) {
            is = ResourceRepository.getInstance().getResourceInputStream("app.build.properties");
        }

        return is;
    }

    /**
     * @return the bundle build-id
     */
    public static String getBuildId() {
        // The fallback set has no BuildId, so a failed load gives "Unknown Build Id" here.
        return getProperties().getProperty("BuildId", "Unknown Build Id");
    }

    /**
     * @return the bundle version label
     */
    public static String getVersionLabel() {
        return getProperties().getProperty("version.label", "");
    }

    /**
     * @return the time the build took place
     */
    public static String getBuildDate() {
        return getProperties().getProperty("Date", "Unknown Build Date");
    }

    /**
     * @return description of the build
     */
    public static String getBuildDesc() {
        return getProperties().getProperty("Baseline", "Unknown Baseline");
    }

    /**
     * @return the serial number of the installation
     */
    public static String getSerialNo() {
        return SerialNoReader.readSerialNo();
    }
}
