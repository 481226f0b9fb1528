/*
 * Holds one endpoint's protocol, host, port and source as plain strings, each set on its own
 * through its setter; nothing is checked, so a getter returns null until its setter runs.
 */
package org.ow2.jonas.endpoint.collector;

/**
 * An endpoint.
 */
public class Endpoint implements IEndpoint {

    private String protocol;

    private String host;

    /**
     * Text, not a number: no port range is checked here.
     */
    private String port;

    private String source;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }
}
