package org.ow2.jonas.properties;

/**
 * The server's properties.
 */
public interface ServerProperties {

    /**
     * @return the management domain name
     */
    String getDomainName();

    /**
     * @return the server name
     */
    String getServerName();
}
