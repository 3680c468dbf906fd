package no.dravivio.common.as;

import java.util.Properties;

/**
 * A service that the application runner creates, inits with the profile's properties, starts and shuts down.
 */
public interface BaseService {

    void init(Properties properties);

    boolean isReady();

    /**
     * Runs the service; may block until shutdown.
     */
    void startup();

    void shutdown();
}
