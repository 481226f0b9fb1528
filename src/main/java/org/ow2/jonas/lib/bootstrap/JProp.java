package org.ow2.jonas.lib.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.ow2.jonas.properties.ServerProperties;

/**
 * The server's bootstrap properties, read from ${jonas.base}/conf/jonas.properties.
 */
public class JProp extends Properties implements ServerProperties {

    /**
     * Reads ${jonas.base}/conf/jonas.properties.
     * @throws IOException if the file cannot be read
     */
    public JProp() throws IOException {
        try (InputStream in = new FileInputStream(new File(getJonasBase(), "conf/jonas.properties"))) {
            load(in);
        }
    }

    /**
     * @return the jonas.base directory path
     */
    public static String getJonasBase() {
        return System.getProperty("jonas.base");
    }

    /**
     * {@inheritDoc}
     */
    public String getDomainName() {
        return getProperty("domain.name");
    }

    /**
     * {@inheritDoc}
     */
    public String getServerName() {
        return getProperty("jonas.name");
    }
}
