/*
 * Boots the process from one properties file, which also becomes the current profile. Each class
 * named under services is created by reflection and initialised in list order. A shutdown hook is
 * registered before any service starts, then each startup runs on its own thread named after the
 * class. The hook shuts the services down in that same list order.
 */
package no.dravivio.common.as;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.Logger;

/**
 * Starts the application: reads the profile named on the command line, creates the services it lists under
 * <code>services</code>, inits and starts each of them, and shuts them down when the JVM exits.
 */
public class ApplicationRunner {

    public static final String PROP_SERVICES = "services";

    private static Logger log = Logger.getLogger();

    /**
     * Starts as an empty profile, so callers that run before main loads a file get defaults rather
     * than null.
     */
    private static Profile currentProfile = new Profile(new Properties());

    /**
     * @return the loaded profile, an empty one before any is loaded
     */
    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        } catch (ArrayIndexOutOfBoundsException | IOException e) {
            System.err.println("Usage: ApplicationRunner <profile.properties>"
                    + (args.length > 0 ? "\nCannot read profile " + args[0] + ": " + e.getMessage() : ""));
            System.exit(1);
        }
        currentProfile = new Profile(properties);

        final List<BaseService> services = new ArrayList<BaseService>();
        // Names may be split by commas, whitespace or both, so "a.B, c.D" gives a.B and c.D. A
        // leading separator yields an empty first name, which the length check skips.
        for (String name : properties.getProperty(PROP_SERVICES, "").split("[,\\s]+")) {
            if (name.length() > 0) {
                // The class needs a public no-argument constructor. A failure here ends main with
                // the exception before later services are created or any are started.
                BaseService service = (BaseService) Class.forName(name).newInstance();
                service.init(properties);
                services.add(service);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread("ApplicationRunner-shutdown") {
            @Override
            public void run() {
                for (BaseService service : services) {
                    service.shutdown();
                }
            }
        });
        for (final BaseService service : services) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    service.startup();
                }
            }, service.getClass().getSimpleName()).start();
        }
        log.info("Application started with " + services.size() + " service(s)");
    }
}
