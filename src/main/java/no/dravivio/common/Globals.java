package no.dravivio.common;

import java.io.File;

/**
 * Process wide settings.
 */
public class Globals {

    /**
     * @return the user's home directory
     */
    public static File getHomeDir() {
        return new File(System.getProperty("user.home"));
    }
}
