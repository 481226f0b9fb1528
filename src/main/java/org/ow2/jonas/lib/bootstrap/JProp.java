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
        putAll(readFile("conf/jonas.properties"));
    }

    /**
     * @param path the path of a properties file, relative ones from jonas.base
     * @return its properties
     * @throws IOException if the file cannot be read
     */
    public static Properties readFile(final String path) throws IOException {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(getJonasBase(), path);
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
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
