/*
 * Tests the deployment-plan MBean's lifecycle against a fresh MBean server. The properties,
 * deployer and server are set before start(). start() then registers the MBean under the domain of
 * the server properties, with the plan count and URLs the deployer gives, and stop() removes it. A
 * stop() on an instance that was never configured must not log.
 */
package org.ow2.jonas.services.bootstrap.deploymentplan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ow2.jonas.lib.bootstrap.JProp;
import org.ow2.util.plan.deployer.api.DirectoryDeploymentPlanDeployer;

class JOnASDeploymentPlanTest {

    @TempDir
    Path deploy;

    @Test
    void registersTheDeployersPlansAtStartAndUnregistersAtStop() throws Exception {
        // Written out of order and next to a non-XML file, so that the expected count of 2 and the
        // a-before-b order check the deployer's .xml filter and name sort.
        Files.writeString(deploy.resolve("b.xml"), "<plan/>");
        Files.writeString(deploy.resolve("a.xml"), "<plan/>");
        Files.writeString(deploy.resolve("notes.txt"), "not a plan");
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        JOnASDeploymentPlan plan = new JOnASDeploymentPlan();
        plan.setServerProperties(new JProp());
        plan.setDeploymentPlanDeployer(new DirectoryDeploymentPlanDeployer(deploy.toFile()));
        plan.setMBeanServer(server);
        plan.start();

        // JProp is expected to give the domain testdomain, read from the test jonas-base.
        ObjectName name = new ObjectName("testdomain:type=deploymentPlan");
        assertEquals(2, server.getAttribute(name, "DeploymentPlansCount"));
        assertArrayEquals(new String[] {new File(deploy.toFile(), "a.xml").toURI().toString(),
            new File(deploy.toFile(), "b.xml").toURI().toString()}, (String[]) server.getAttribute(name, "DeploymentPlans"));
        plan.stop();
        assertFalse(server.isRegistered(name));
    }

    @Test
    void aStopWithoutMBeanServerDoesNothing() throws Exception {
        List<LogRecord> records = new ArrayList<LogRecord>();
        // The handler is attached to the logger named after the class, which is the name
        // LogFactory.getLog uses. It only receives records the logger's level lets through.
        Logger logger = Logger.getLogger(JOnASDeploymentPlan.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            new JOnASDeploymentPlan().stop();
        } finally {
            // Removed in finally so the handler does not stay on the shared logger for later
            // tests.
            logger.removeHandler(handler);
        }
        assertTrue(records.isEmpty());
    }
}
