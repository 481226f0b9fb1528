package org.ow2.jonas.endpoint.collector;

import javax.management.ObjectName;

/**
 * Builds the endpoint that an MBean stands for.
 */
public interface IEndpointBuilder {

    /**
     * @param objectName an MBean name
     * @return true if this builder knows that MBean
     */
    boolean isSupport(ObjectName objectName);

    /**
     * @param objectName the name of a supported MBean
     * @return its endpoint
     */
    IEndpoint buildEndpoint(ObjectName objectName);
}
