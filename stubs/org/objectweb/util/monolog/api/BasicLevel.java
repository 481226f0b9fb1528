/*
 * Stand-in for the maker's monolog logging API: its levels, as java.util.logging level values.
 */
package org.objectweb.util.monolog.api;

import java.util.logging.Level;

/**
 * The logging levels.
 */
public final class BasicLevel {

    public static final int DEBUG = Level.FINE.intValue();

    public static final int INFO = Level.INFO.intValue();

    public static final int WARN = Level.WARNING.intValue();

    public static final int ERROR = Level.SEVERE.intValue();

    private BasicLevel() {
    }
}
