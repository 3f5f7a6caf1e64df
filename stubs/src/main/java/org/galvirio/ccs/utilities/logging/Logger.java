package org.galvirio.ccs.utilities.logging;

import java.util.logging.Level;

/**
 * Stand-in for the framework's logger: hands on to java.util.logging.
 */
public final class Logger {

    private final java.util.logging.Logger log;

    private Logger(java.util.logging.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void error(String message, Throwable t) {
        log.log(Level.SEVERE, message, t);
    }
}
