/*
 * Wraps one log4j logger per instance and passes each level call to it unchanged. The no-argument
 * factory finds the caller's class name from a fresh stack trace, so it must be called directly
 * from the class whose name the logger should carry.
 */
package no.dravivio.common;

/**
 * Thin wrapper on a log4j logger. <code>Logger.getLogger()</code> names the logger after the calling class.
 */
public class Logger {

    private final org.apache.log4j.Logger log4jLogger;

    private Logger(org.apache.log4j.Logger log4jLogger) {
        this.log4jLogger = log4jLogger;
    }

    /**
     * @return the logger named after the class that calls this method
     */
    public static Logger getLogger() {
        // Index 0 of the stack trace is this method and index 1 is the method that called it.
        // Calling getLogger through a helper would therefore name the helper's class instead.
        return new Logger(org.apache.log4j.Logger.getLogger(new Throwable().getStackTrace()[1].getClassName()));
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    public org.apache.log4j.Logger getLog4jLogger() {
        return log4jLogger;
    }

    public boolean isDebugEnabled() {
        return log4jLogger.isDebugEnabled();
    }

    public void debug(Object message) {
        log4jLogger.debug(message);
    }

    public void info(Object message) {
        log4jLogger.info(message);
    }

    public void warn(Object message) {
        log4jLogger.warn(message);
    }

    public void warn(Object message, Throwable t) {
        log4jLogger.warn(message, t);
    }

    public void error(Object message) {
        log4jLogger.error(message);
    }

    public void error(Object message, Throwable t) {
        log4jLogger.error(message, t);
    }

    public void fatal(Object message, Throwable t) {
        log4jLogger.fatal(message, t);
    }
}
