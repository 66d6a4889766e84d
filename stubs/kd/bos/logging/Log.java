/*
 * Info messages log at INFO, and both error forms at SEVERE with their throwable.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

// Stand-in for the host's log, over java.util.logging.
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }
}
