/*
 * Boots the launcher against a temporary jonas.base and checks the report it prints. jonasBase()
 * writes the shared configuration once and points the jonas.base system property at it. Each
 * start() rewrites registry.properties with a free port and jonas.properties with the test's extra
 * lines, starts the launcher and captures the report for three input lines. url() pulls the JMX
 * connector URL out of that report, and the launcher is stopped after each test.
 */
package org.ow2.jonas.lib.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the launcher in Felix with iPOJO on a jonas.base of its own, with a free registry port.
 */
class LauncherIT {

    @TempDir
    static Path base;

    private Launcher launcher;

    @BeforeAll
    static void jonasBase() throws IOException {
        Files.createDirectories(base.resolve("conf"));
        Files.createDirectories(base.resolve("deploy"));
        Files.writeString(base.resolve("deploy/plan.xml"), "<deployment-plan/>");
        Files.writeString(base.resolve("conf/event-provider.properties"), "");
        // The line "admin secret" is the password-file entry that the secured-JMX test logs in
        // with.
        Files.writeString(base.resolve("conf/jmx.password"), "admin secret\n");
        // The launcher is expected to read jonas.base from this system property; it stays set for
        // the rest of the JVM.
        System.setProperty("jonas.base", base.toString());
    }

    private String start(final String jonasProperties) throws Exception {
        // The socket only reserves a free number and is closed before the launcher binds it; no
        // jrmp.port is written, so the registry stub's exported-object port is 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            Files.writeString(base.resolve("conf/registry.properties"),
                    "protocols=jrmp\njrmp.url=rmi://localhost:" + socket.getLocalPort() + "\n");
        }
        // itdomain and 4321 reappear in the expected endpoint line; the caller's text is appended,
        // so an empty string leaves out jonas.name.
        Files.writeString(base.resolve("conf/jonas.properties"),
                "domain.name=itdomain\njonas.service.smartclient.port=4321\n" + jonasProperties);
        launcher = new Launcher();
        launcher.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The report is expected to list INFO:hello as an event, leave DEBUG:unknown out of the
        // listed events and flag "started" as not of the LEVEL:message form.
        launcher.report(new String[] {"INFO:hello", "DEBUG:unknown", "started"}, new PrintStream(out, true));
        return out.toString();
    }

    private static JMXServiceURL url(final String report) throws Exception {
        // Captures the first URL inside the brackets, stopping at a comma or closing bracket;
        // passing the report as the message prints it whole when the match fails.
        Matcher matcher = Pattern.compile("JMX connectors: \\[(service:jmx:[^,\\]]+)\\]").matcher(report);
        assertTrue(matcher.find(), report);
        return new JMXServiceURL(matcher.group(1));
    }

    @AfterEach
    void stop() throws Exception {
        launcher.stop();
    }

    @Test
    void startsTheThreeInstancesAndPublishesTheDeploymentPlansOverJmx() throws Exception {
        String report = start("jonas.name=it\n");
        for (String instance : new String[] {"jmx", "deploymentplan", "smartclient"}) {
            // The negative lookahead requires the start time to be something other than null.
            assertTrue(Pattern.compile("Instance " + instance + ": state VALID, source ipojo/instance/" + instance
                    + ", start time (?!null)").matcher(report).find(), report);
        }
        assertTrue(report.contains("Events ALL: [INFO hello]"), report);
        assertTrue(report.contains("Not an event (LEVEL:message): started"), report);
        assertTrue(report.contains("Endpoint itdomain:type=service,name=smartclient: protocol smartclient, "
                + "host localhost, port 4321, source endpoint/smartclient"), report);
        JMXServiceURL url = url(report);
        try (JMXConnector client = JMXConnectorFactory.connect(url)) {
            MBeanServerConnection connection = client.getMBeanServerConnection();
            ObjectName plans = new ObjectName("itdomain:type=deploymentPlan");
            assertEquals(1, connection.getAttribute(plans, "DeploymentPlansCount"));
            assertArrayEquals(new String[] {base.resolve("deploy/plan.xml").toFile().toURI().toString()},
                    (String[]) connection.getAttribute(plans, "DeploymentPlans"));
        }
        launcher.stop();
        // Stopping the launcher is expected to close the connector server, so a new connection
        // fails.
        assertThrows(IOException.class, () -> JMXConnectorFactory.connect(url));
    }

    @Test
    void aJmxServiceWithoutServerNameIsReportedStoppedWithItsServiceException() throws Exception {
        // With no jonas.name the jmx instance must be STOPPED, carrying the service's "No
        // serverName" exception, and no connector is reported.
        String report = start("");
        assertTrue(report.contains("JMX connectors: none"), report);
        assertTrue(Pattern.compile("Instance jmx: state STOPPED, .*throwables \\[org\\.ow2\\.jonas\\.service\\."
                + "ServiceException: Cannot start JMX service\\. No serverName\\.\\]").matcher(report).find(), report);
    }

    @Test
    void aSecuredJmxServiceRefusesAWrongPassword() throws Exception {
        JMXServiceURL url = url(start("jonas.name=it\njonas.service.jmx.secured=true\n"
                + "jonas.service.jmx.authentication.method=jmx.remote.x.password.file\n"
                + "jonas.service.jmx.authentication.parameter=conf/jmx.password\n"));
        assertThrows(SecurityException.class, () -> JMXConnectorFactory.connect(url,
                Map.of(JMXConnector.CREDENTIALS, new String[] {"admin", "wrong"})));
        JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[] {"admin", "secret"})).close();
    }
}
