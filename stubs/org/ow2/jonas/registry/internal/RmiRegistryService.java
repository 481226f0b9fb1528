/*
 * Stand-in for the server's registry service: JDK RMI registries, one per protocol, for the rmi
 * scheme only.
 */
package org.ow2.jonas.registry.internal;

import java.net.URI;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.ow2.jonas.registry.RegistryService;

/**
 * Set from registry.properties: "protocols" (comma list, the first is the default), then for each
 * protocol "&lt;protocol&gt;.url" and "&lt;protocol&gt;.port" (the exported-object port, 0 if absent).
 */
public class RmiRegistryService implements RegistryService {

    private final Properties properties;

    private final List<String> protocols;

    private final List<Registry> registries = new ArrayList<Registry>();

    private String defaultProtocol;

    public RmiRegistryService(final Properties properties) {
        this.properties = properties;
        protocols = Arrays.asList(properties.getProperty("protocols").split("\\s*,\\s*"));
        defaultProtocol = protocols.get(0);
    }

    /**
     * Starts an RMI registry at the port of each protocol's URL.
     * @throws RemoteException if a registry cannot be started
     */
    public void start() throws RemoteException {
        for (String protocol : protocols) {
            registries.add(LocateRegistry.createRegistry(getProviderURL(protocol).getPort()));
        }
    }

    /**
     * Stops the registries.
     * @throws NoSuchObjectException if a registry is already stopped
     */
    public void stop() throws NoSuchObjectException {
        for (Registry registry : registries) {
            UnicastRemoteObject.unexportObject(registry, true);
        }
        registries.clear();
    }

    public String getDefaultProtocolName() {
        return defaultProtocol;
    }

    public List<String> getActiveProtocolNames() {
        return protocols;
    }

    public void setDefaultProtocol(final String protocolName) {
        defaultProtocol = protocolName;
    }

    public URI getProviderURL(final String protocolName) {
        return URI.create(properties.getProperty(protocolName + ".url"));
    }

    public int getExportedObjectPort(final String protocolName) {
        return Integer.parseInt(properties.getProperty(protocolName + ".port", "0"));
    }

    public String getInitialContextFactoryName(final String protocolName) {
        return "com.sun.jndi.rmi.registry.RegistryContextFactory";
    }
}
