package org.ow2.jonas.jmx;

import javax.management.MBeanServer;

/**
 * The JMX service: the server's MBean server.
 */
public interface JmxService {

    /**
     * @return the management domain name
     */
    String getDomainName();

    /**
     * @return the MBean server
     */
    MBeanServer getJmxServer();
}
