package org.ow2.jonas.lib.util;

import org.objectweb.util.monolog.api.Logger;

/**
 * Gives the loggers of the server's topics.
 */
public final class Log {

    private Log() {
    }

    /**
     * @param topic the topic
     * @return the logger for that topic
     */
    public static Logger getLogger(final String topic) {
        return new Logger(topic);
    }
}
