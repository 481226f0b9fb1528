/*
 * Tests the smartclient endpoint builder against a fresh MBean server whose default domain is
 * "jonas". Before each test the builder is bound to a JmxService that returns that domain and
 * server. isSupport accepts only the exact type/name key set. buildEndpoint reads the MBean's Port
 * attribute and reports it as text, or as null when the MBean has no such attribute.
 */
package org.ow2.jonas.smartclient.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ow2.jonas.endpoint.collector.IEndpoint;
import org.ow2.jonas.jmx.JmxService;
import org.ow2.jonas.smartclient.SmartclientService;

class SmartclientEndpointBuilderTest {

    /**
     * JUnit creates a new test instance for each method, so each test gets an empty server and an
     * unbound builder.
     */
    private final MBeanServer server = MBeanServerFactory.newMBeanServer("jonas");

    private final SmartclientEndpointBuilder builder = new SmartclientEndpointBuilder();

    @BeforeEach
    void bind() {
        builder.bindJmxService(new JmxService() {
            public String getDomainName() {
                return "jonas";
            }

            public MBeanServer getJmxServer() {
                return server;
            }
        });
    }

    @Test
    void buildsTheEndpointOfTheSmartclientMBeanWithItsPortAsText() throws Exception {
        ObjectName name = new ObjectName("jonas:type=service,name=smartclient");
        // The Integer port 9000 must come back from the endpoint as the string "9000".
        server.registerMBean(new SmartclientService(9000), name);
        assertTrue(builder.isSupport(name));
        IEndpoint endpoint = builder.buildEndpoint(name);
        assertEquals("smartclient", endpoint.getProtocol());
        assertEquals("localhost", endpoint.getHost());
        assertEquals("9000", endpoint.getPort());
        assertEquals("endpoint/smartclient", endpoint.getSource());
    }

    @Test
    void rejectsANameWithAnExtraKey() throws Exception {
        // One extra key on an otherwise matching name is enough to be refused.
        assertFalse(builder.isSupport(new ObjectName("jonas:type=service,name=smartclient,j2eeType=x")));
    }

    @Test
    void anEndpointWithoutPortAttributeHasNoPort() throws Exception {
        ObjectName name = new ObjectName("jonas:type=service,name=smartclient");
        // NoPort exposes only a Name attribute, so reading Port must give a null port rather than
        // an error.
        server.registerMBean(new NoPort(), name);
        assertNull(builder.buildEndpoint(name).getPort());
    }

    /**
     * The standard MBean pattern pairs class NoPort with interface NoPortMBean, and the interface
     * must be public for the MBean server to introspect it.
     */
    public interface NoPortMBean {
        String getName();
    }

    public static class NoPort implements NoPortMBean {
        public String getName() {
            return "smartclient";
        }
    }
}
