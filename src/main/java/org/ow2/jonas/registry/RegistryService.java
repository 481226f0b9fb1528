/*
 * Queries and selects naming registries by protocol name; each per-protocol query takes one such
 * name, and one protocol is the default.
 */
package org.ow2.jonas.registry;

import java.net.URI;
import java.util.List;

/**
 * The naming registries, one per protocol.
 */
public interface RegistryService {

    String getDefaultProtocolName();

    List<String> getActiveProtocolNames();

    void setDefaultProtocol(String protocolName);

    URI getProviderURL(String protocolName);

    int getExportedObjectPort(String protocolName);

    String getInitialContextFactoryName(String protocolName);
}
