package org.ow2.jonas.jmx.internal;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.ow2.jonas.jmx.JmxService;
import org.ow2.jonas.properties.ServerProperties;
import org.ow2.jonas.service.ServiceException;

/**
 * The MBean server of the JMX service, created in the server's domain.
 */
public abstract class BaseJMXService implements JmxService {

    /**
     * The server's properties.
     */
    private ServerProperties serverProperties;

    /**
     * The MBean server, created at start.
     */
    private MBeanServer jmxServer;

    /**
     * @param serverProperties the server's properties
     */
    public void setServerProperties(final ServerProperties serverProperties) {
        this.serverProperties = serverProperties;
    }

    /**
     * {@inheritDoc}
     */
    public String getDomainName() {
        return serverProperties.getDomainName();
    }

    /**
     * @return the server name
     */
    public String getJonasServerName() {
        return serverProperties.getServerName();
    }

    /**
     * Creates the MBean server.
     */
    public void doStart() throws ServiceException {
        jmxServer = MBeanServerFactory.createMBeanServer(getDomainName());
    }

    /**
     * Releases the MBean server; it stays usable for the unregistrations that follow.
     */
    public void doStop() {
        MBeanServerFactory.releaseMBeanServer(jmxServer);
    }

    /**
     * {@inheritDoc}
     */
    public MBeanServer getJmxServer() {
        return jmxServer;
    }
}
