package org.ow2.jonas.endpoint.collector;

/**
 * An endpoint of the server: where a client reaches one of its services.
 */
public interface IEndpoint {

    String getProtocol();

    void setProtocol(String protocol);

    String getHost();

    void setHost(String host);

    String getPort();

    void setPort(String port);

    String getSource();

    void setSource(String source);
}
