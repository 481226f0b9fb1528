package org.ow2.jonas.endpoint.collector.util;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Helpers of the endpoint builders.
 */
public final class Util {

    private Util() {
    }

    /**
     * @param objectName the MBean name
     * @param attribute the attribute name
     * @param mbeanServer the MBean server
     * @return the attribute's value, or null when the MBean or the attribute cannot be read
     */
    public static Object getMBeanAttributeValue(final ObjectName objectName, final String attribute,
            final MBeanServer mbeanServer) {
        try {
            return mbeanServer.getAttribute(objectName, attribute);
        } catch (JMException e) {
            return null;
        }
    }
}
