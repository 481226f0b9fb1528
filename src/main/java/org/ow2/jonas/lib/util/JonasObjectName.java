package org.ow2.jonas.lib.util;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The object names of the server's MBeans.
 */
public final class JonasObjectName {

    private JonasObjectName() {
    }

    /**
     * @param domain the management domain
     * @return the name of the deployment plan MBean
     * @throws MalformedObjectNameException if the domain makes no valid name
     */
    public static ObjectName deploymentPlan(final String domain) throws MalformedObjectNameException {
        return new ObjectName(domain + ":type=deploymentPlan");
    }

    /**
     * @param protocol the connector's protocol
     * @param name the connector's name
     * @return the name of a JMX connector server MBean
     * @throws MalformedObjectNameException if the values make no valid name
     */
    public static ObjectName jmxConnectorServer(final String protocol, final String name)
            throws MalformedObjectNameException {
        return new ObjectName("connectors:protocol=" + protocol + ",name=" + name);
    }
}
