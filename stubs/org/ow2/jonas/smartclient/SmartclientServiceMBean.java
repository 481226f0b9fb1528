/*
 * Stand-in for the server's smartclient service: the management interface of its MBean.
 */
package org.ow2.jonas.smartclient;

/**
 * Management interface of the smartclient service.
 */
public interface SmartclientServiceMBean {

    /**
     * @return the port the service listens on
     */
    Integer getPort();
}
