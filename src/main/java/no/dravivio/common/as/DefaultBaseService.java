package no.dravivio.common.as;

import java.util.Properties;

/**
 * A service that does nothing in each step and is ready at once.
 */
public class DefaultBaseService implements BaseService {

    @Override
    public void init(Properties properties) {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
    }
}
