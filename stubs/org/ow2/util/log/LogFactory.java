/*
 * Stand-in for the maker's logging library: gives a Log per class.
 */
package org.ow2.util.log;

/**
 * Gives the loggers.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(final Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
