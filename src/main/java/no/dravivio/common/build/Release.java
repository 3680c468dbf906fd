package no.dravivio.common.build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;

/**
 * holds information about the application and which release it belongs to. Currently implemented as a singelton
 */
public class Release extends ReleaseInfo {

    private static Logger log = Logger.getLogger();

    private static String application = null;

    private static Release instance = null;

    /**
     * Private constructor.
     */
    private Release() {
    }

    /**
     * Getter for single instance.
     * @return The single instance.
     */
    public static Release getInstance() {
        // This creates an empty instance. A later getInstance(appname) reads that application's
        // release file into it.
        if (instance == null) {
            instance = new Release();
        }
        return instance;
    }

    /**
     * Method to get instance of Release vi a the static release.properties file
     * @param appname the name of the application
     * @return The single instance of Relase.
     */
    public static Release getInstance(String appname) {
        if (instance == null) {
            instance = new Release();
        }
        // Each application's file is read the first time it is asked for. If the read fails, the
        // application stays without an entry and a later call tries again.
        if (instance.getRelease(appname) == null) {
            Properties properties = new Properties();
            InputStream is = null;
            try {
                // For appname "foo" this names foo.release.properties under ../res/config/.
                File f = new File("../res/config/", appname + ".release.properties");
                is = ResourceRepository.getInstance().getResourceInputStream(f);
                if (is != null) {
                    properties.load(is);
                    // Missing keys become "Unknown ..." placeholders, so these values are never
                    // null.
                    String productName = properties.getProperty("productName", "Unknown productName");
                    String release = properties.getProperty("release", "Unknown release");
                    String ics = properties.getProperty("ics", "Unknown ics");
                    instance.addApplication(appname, productName, release, ics);
                    // Every key in the file also goes into the flat property map read by getProp.
                    instance.addProperties(properties);
                } else {
                    log.warn("Not able to find release.properties for '" + appname + "'");
                }
            } catch (FileNotFoundException e) {
                log.error("Problem resolving release information", e);
            } catch (IOException e) {
                log.error("Problem resolving release information", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Runs on every call, so each call switches the current application for all users of the
        // singleton.
        instance.setApplication(appname);
        return instance;
    }

    /**
     * Set the current application. Logs an error if it has no release information.
     *
     * @param applic The name of the application.
     */
    public void setApplication(String applic) {
        // application is static, so this changes the current application for every caller.
        application = applic;

        String release = getRelease(application);

        if (release == null) {
            log.error("Application:" + application + " not defined in Release");
        }
    }

    /**
     * Accessor method for the short name of the current application.
     *
     * @return The name of the application.
     */
    public String getApplication() {
        return application;
    }

    /**
     *
     * @return The full name of the product.
     */
    public static String getProductName() {
        // Returns "" when there is no instance yet or the current application has no entry.
        String retval = null;
        if (instance != null) {
            retval = instance.getProductName(application);
        }
        return (retval == null) ? "" : retval;
    }

    /**
     *
     * @return The release information.
     */
    public static String getRelease() {
        String retval = null;
        if (instance != null) {
            retval = instance.getRelease(application);
        }
        return (retval == null) ? "" : retval;
    }

    /**
     *
     * @return The ics information.
     */
    public static String getIcs() {
        String retval = null;
        if (instance != null) {
            retval = instance.getIcs(application);
        }
        return (retval == null) ? "" : retval;
    }

    /**
     *
     * @param propName
     * @return Value of property {@code propName} or empty string if no such
     *         property.
     */
    public static String getProp(String propName) {
        String retval = null;
        if (instance != null) {
            // Properties are not kept per application; the same map serves every application name.
            retval = instance.get(propName);
        }
        return (retval == null) ? "" : retval;
    }

    /**
     * Set a property value.
     * @param propName
     * @param propValue
     */
    public void setProp(String propName, String propValue) {
        if (instance != null) {
            instance.set(propName, propValue);
        }
    }

}
