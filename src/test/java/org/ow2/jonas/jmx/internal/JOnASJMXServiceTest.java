/*
 * Tests the JMX service over stub RMI registries, one per protocol. start() gives each protocol a
 * free registry port and exported-object port, starts the registry, hands it and the server
 * properties to the service, starts the service and returns its connector URLs. secure() only sets
 * fields, so a test calls it before start() to have security in force when doStart runs. After
 * each test the service is stopped and then the registry; a test that stops the service itself
 * sets the field to null so it is not stopped twice.
 */
package org.ow2.jonas.jmx.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.ow2.jonas.lib.bootstrap.JProp;
import org.ow2.jonas.properties.ServerProperties;
import org.ow2.jonas.registry.internal.RmiRegistryService;
import org.ow2.jonas.service.ServiceException;

/**
 * The server's properties and the security files are those of src/test/jonas-base.
 */
class JOnASJMXServiceTest {

    /**
     * The connector MBean of the jrmp connector: the tests use it to tell whether a live MBean
     * server is behind a URL, and as the target of an unregister that must be refused.
     */
    private static final ObjectName CONNECTOR = name("connectors:protocol=rmi,name=connector_jrmp");

    private RmiRegistryService registry;

    private JOnASJMXService service = new JOnASJMXService();

    private Properties registryProperties = new Properties();

    /**
     * Turns the checked exception of ObjectName into an unchecked one so it can be called from a
     * static field initializer.
     */
    private static ObjectName name(final String name) {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before returning, so
     * the number is free for the registry to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private JMXServiceURL[] start(final String protocols, final ServerProperties serverProperties) throws Exception {
        registryProperties.setProperty("protocols", protocols);
        // For "other,irmi" this sets other.url, other.port, irmi.url and irmi.port, each from its
        // own free port. The split does not trim, so protocols are written without spaces around
        // commas to keep these keys matching the registry's names.
        for (String protocol : protocols.split(",")) {
            registryProperties.setProperty(protocol + ".url", "rmi://localhost:" + freePort());
            registryProperties.setProperty(protocol + ".port", String.valueOf(freePort()));
        }
        registry = new RmiRegistryService(registryProperties);
        registry.start();
        service.setRegistryService(registry);
        service.setServerProperties(serverProperties);
        service.doStart();
        return service.getConnectorServerURLs();
    }

    /**
     * Authentication is always by the password file conf/jmx.password; only the authorization
     * method and its parameter vary between tests.
     */
    private void secure(final String authorizationMethod, final String authorizationParameter) {
        service.setJmxSecured(true);
        service.setAuthenticationMethod("jmx.remote.x.password.file");
        service.setAuthenticationParameter("conf/jmx.password");
        service.setAuthorizationMethod(authorizationMethod);
        service.setAuthorizationParameter(authorizationParameter);
    }

    /**
     * The user and password go in as the two-element String array that JMX remote expects under
     * the credentials key; a refused login reaches the caller as a SecurityException.
     */
    private static JMXConnector connect(final JMXServiceURL url, final String user, final String password)
            throws IOException {
        return JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[] {user, password}));
    }

    /**
     * Both fields are null-checked because a test may have stopped and cleared the service, and
     * the registry stays null if start() failed before creating it.
     */
    @AfterEach
    void stop() throws Exception {
        if (service != null) {
            service.doStop();
        }
        if (registry != null) {
            registry.stop();
        }
    }

    @Test
    void publishesTheMBeanServerOverJrmpUntilStopped() throws Exception {
        JMXServiceURL[] urls = start("jrmp", new JProp());
        assertEquals(1, urls.length);
        try (JMXConnector client = JMXConnectorFactory.connect(urls[0])) {
            assertTrue(client.getMBeanServerConnection().isRegistered(CONNECTOR));
        }
        service.doStop();
        assertFalse(service.getJmxServer().isRegistered(CONNECTOR));
        // Clearing the field keeps the after-each step from calling doStop a second time.
        service = null;
        assertThrows(IOException.class, () -> JMXConnectorFactory.connect(urls[0]));
    }

    @Test
    void irmiExportsOnTheNextPortAndAnUnknownProtocolLeavesItsSlotNull() throws Exception {
        JMXServiceURL[] urls = start("other,irmi", new JProp());
        // The irmi URL is expected at index 0 and on the irmi exported port plus one; for example,
        // irmi.port 50000 gives 50001.
        assertEquals(Integer.parseInt(registryProperties.getProperty("irmi.port")) + 1, urls[0].getPort());
        assertNull(urls[1]);
        // Starting the service is expected to leave the default protocol at "other", the first one
        // listed.
        assertEquals("other", registry.getDefaultProtocolName());
    }

    @Test
    void refusesToStartWithoutServerName() {
        // A server name of null must make doStart fail with a ServiceException.
        ServerProperties noName = new ServerProperties() {
            public String getDomainName() {
                return "testdomain";
            }

            public String getServerName() {
                return null;
            }
        };
        assertThrows(ServiceException.class, () -> start("jrmp", noName));
    }

    @Test
    void aPasswordFileRefusesAWrongPasswordAndAnAccessFileAReadonlyWrite() throws Exception {
        secure("jmx.remote.x.access.file", "conf/jmx.access");
        JMXServiceURL url = start("jrmp", new JProp())[0];
        assertThrows(SecurityException.class, () -> connect(url, "reader", "wrong"));
        try (JMXConnector client = connect(url, "reader", "reader-pw")) {
            MBeanServerConnection connection = client.getMBeanServerConnection();
            assertNotNull(connection.getAttribute(CONNECTOR, "Address"));
            // The access file is expected to grant reader read access only, so reading Address
            // succeeds while unregistering is refused.
            assertThrows(SecurityException.class, () -> connection.unregisterMBean(CONNECTOR));
        }
    }

    @Test
    void roleBasedAuthorizationLetsAReadonlyRoleReadAndNotWrite() throws Exception {
        // In the role-based method the realm file path comes after the method prefix, and the
        // policy file is passed as the parameter.
        secure("jmx.remote.x.access.rolebased.conf/realm.properties", "conf/policy.properties");
        JMXServiceURL url = start("jrmp", new JProp())[0];
        try (JMXConnector client = connect(url, "reader", "reader-pw")) {
            MBeanServerConnection connection = client.getMBeanServerConnection();
            assertTrue(connection.isRegistered(CONNECTOR));
            assertThrows(SecurityException.class, () -> connection.unregisterMBean(CONNECTOR));
        }
        try (JMXConnector client = connect(url, "admin", "admin-pw")) {
            assertNotNull(client.getMBeanServerConnection().getAttribute(CONNECTOR, "Address"));
        }
    }
}
