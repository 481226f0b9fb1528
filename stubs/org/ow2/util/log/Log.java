/*
 * Stand-in for the maker's logging library: a logger over java.util.logging.
 */
package org.ow2.util.log;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger; {0} placeholders in a message are filled from the arguments, and a Throwable argument
 * is logged with its stack trace.
 */
public class Log {

    private final Logger logger;

    Log(final String name) {
        logger = Logger.getLogger(name);
    }

    public void debug(final String message, final Object... args) {
        log(Level.FINE, message, args);
    }

    public void error(final String message, final Object... args) {
        log(Level.SEVERE, message, args);
    }

    private void log(final Level level, final String message, final Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                thrown = (Throwable) arg;
            }
        }
        logger.log(level, args.length == 0 ? message : MessageFormat.format(message, args), thrown);
    }
}
