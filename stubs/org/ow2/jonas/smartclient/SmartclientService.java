/*
 * Stand-in for the server's smartclient service: only its MBean, with the port it is set to.
 */
package org.ow2.jonas.smartclient;

/**
 * The smartclient service's MBean.
 */
public class SmartclientService implements SmartclientServiceMBean {

    private final Integer port;

    public SmartclientService(final Integer port) {
        this.port = port;
    }

    public Integer getPort() {
        return port;
    }
}
