/*
 * Stand-in for the maker's monolog logging API: a topic logger over java.util.logging.
 */
package org.objectweb.util.monolog.api;

import java.util.logging.Level;

/**
 * The logger of a topic; levels are those of {@link BasicLevel}.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    public Logger(final String topic) {
        logger = java.util.logging.Logger.getLogger(topic);
    }

    public boolean isLoggable(final int level) {
        return logger.isLoggable(Level.parse(String.valueOf(level)));
    }

    public void log(final int level, final Object message) {
        log(level, message, null);
    }

    public void log(final int level, final Object message, final Throwable throwable) {
        logger.log(Level.parse(String.valueOf(level)), String.valueOf(message), throwable);
    }
}
