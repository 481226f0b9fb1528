package org.ow2.jonas.lib.bootstrap;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;
import org.ow2.jonas.endpoint.collector.IEndpoint;
import org.ow2.jonas.endpoint.collector.IEndpointBuilder;
import org.ow2.jonas.event.provider.api.Event;
import org.ow2.jonas.event.provider.api.EventLevel;
import org.ow2.jonas.event.provider.internal.EventProviderComponent;
import org.ow2.jonas.jmx.JmxService;
import org.ow2.jonas.properties.ServerProperties;
import org.ow2.jonas.registry.RegistryService;
import org.ow2.jonas.registry.internal.RmiRegistryService;
import org.ow2.jonas.smartclient.SmartclientService;
import org.ow2.util.plan.deployer.api.DirectoryDeploymentPlanDeployer;
import org.ow2.util.plan.deployer.api.IDeploymentPlanDeployer;

/**
 * Starts the components in Apache Felix with iPOJO, around them what the rest of the server hands
 * in, and reports on them as the console and the endpoint collector would. jonas.base is a system
 * property; each argument LEVEL:message is added as an event.
 */
public final class Launcher {

    /**
     * The packages whose classes this launcher and the components' bundle share.
     */
    private static final String SHARED_PACKAGES = "org.ow2.jonas.properties,org.ow2.jonas.registry,"
            + "org.ow2.util.plan.deployer.api,org.ow2.jonas.jmx,org.ow2.jonas.endpoint.collector";

    /**
     * The iPOJO component types, and the name of the instance of each.
     */
    private static final String[][] INSTANCES = {{"JOnASJMXService", "jmx"},
        {"JOnASDeploymentPlan", "deploymentplan"}, {"SmartclientEndpointBuilder", "smartclient"}};

    /**
     * The qualified name of the interceptor handler.
     */
    private static final String INTERCEPTOR = "org.ow2.jonas.ipojo.interceptor:interceptor";

    /**
     * How long the launcher waits for the component factories, in milliseconds.
     */
    private static final long TIMEOUT = 30000;

    private Framework framework;

    private RmiRegistryService registry;

    private EventProviderComponent eventProvider;

    private final List<Object> instances = new ArrayList<Object>();

    /**
     * Starts the server, reports, and stops it when standard input ends.
     * @param args the events to add, each LEVEL:message
     * @throws Exception if the server cannot start
     */
    public static void main(final String[] args) throws Exception {
        Launcher launcher = new Launcher();
        try {
            launcher.start();
            launcher.report(args, System.out);
            System.out.println("Up; the server stops when standard input ends.");
            while (System.in.read() != -1) {
                continue;
            }
        } finally {
            launcher.stop();
        }
    }

    /**
     * Starts Felix, the registry, the services handed to the components, the components' bundle
     * and their instances, and the event provider.
     * @throws Exception if a part cannot start
     */
    public void start() throws Exception {
        JProp serverProperties = new JProp();
        Map<String, String> configuration = Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHARED_PACKAGES,
                // The connectors reach the JDK's JNDI and JMX security providers through the
                // bundle's class loader.
                Constants.FRAMEWORK_BOOTDELEGATION, "com.sun.jndi.*,com.sun.jmx.*",
                Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        framework = new FrameworkFactory().newFramework(configuration);
        framework.start();
        BundleContext context = framework.getBundleContext();

        registry = new RmiRegistryService(JProp.readFile("conf/registry.properties"));
        registry.start();
        context.registerService(ServerProperties.class.getName(), serverProperties, null);
        context.registerService(RegistryService.class.getName(), registry, null);
        context.registerService(IDeploymentPlanDeployer.class.getName(),
                new DirectoryDeploymentPlanDeployer(new File(JProp.getJonasBase(), "deploy")), null);

        JarURLConnection ipojo = (JarURLConnection) Launcher.class.getClassLoader()
                .getResource("org/apache/felix/ipojo/Pojo.class").openConnection();
        context.installBundle("reference:" + ipojo.getJarFileURL()).start();
        context.installBundle("reference:"
                + Launcher.class.getProtectionDomain().getCodeSource().getLocation()).start();

        eventProvider = new EventProviderComponent();
        eventProvider.start();

        for (String[] instance : INSTANCES) {
            ServiceTracker<Object, Object> factory = new ServiceTracker<Object, Object>(context, context.createFilter(
                    "(&(objectClass=org.apache.felix.ipojo.Factory)(factory.name=" + instance[0] + "))"), null);
            // Its class is the iPOJO bundle's, not the one on this launcher's class path.
            factory.open(true);
            Object service = factory.waitForService(TIMEOUT);
            if (service == null) {
                throw new IllegalStateException("No iPOJO factory " + instance[0]);
            }
            Hashtable<Object, Object> instanceConfiguration = new Hashtable<Object, Object>(serverProperties);
            instanceConfiguration.put("instance.name", instance[1]);
            instances.add(call(service, "createComponentInstance", instanceConfiguration));
            factory.close();
            JmxService jmxService = "jmx".equals(instance[1]) ? jmxService() : null;
            if (jmxService != null) {
                MBeanServer mbeanServer = jmxService.getJmxServer();
                context.registerService(MBeanServer.class.getName(), mbeanServer, null);
                mbeanServer.registerMBean(new SmartclientService(Integer.valueOf(
                        serverProperties.getProperty("jonas.service.smartclient.port"))),
                        new ObjectName(jmxService.getDomainName() + ":type=service,name=smartclient"));
            }
        }
    }

    /**
     * Prints the JMX connector URLs, the events, the endpoints and what each instance's interceptor
     * handler tells.
     * @param events the events to add, each LEVEL:message
     * @param out where to print
     * @throws Exception if a report cannot be read
     */
    public void report(final String[] events, final PrintStream out) throws Exception {
        JmxService jmxService = jmxService();
        out.println("JMX connectors: "
                + (jmxService == null ? "none" : Arrays.toString((Object[]) call(jmxService, "getConnectorServerURLs"))));

        Set<EventLevel> levels = new LinkedHashSet<EventLevel>();
        for (String event : events) {
            String[] parts = event.split(":", 2);
            if (parts.length < 2) {
                out.println("Not an event (LEVEL:message): " + event);
                continue;
            }
            eventProvider.addEvent(new Event(parts[0], parts[1]));
            for (EventLevel level : EventLevel.values()) {
                if (level.name().equals(parts[0])) {
                    levels.add(level);
                }
            }
        }
        printEvents(out, EventLevel.ALL);
        for (EventLevel level : levels) {
            printEvents(out, level);
            out.println("Level " + level + ": " + eventProvider.getLevel(level));
        }

        BundleContext context = framework.getBundleContext();
        if (jmxService != null) {
            List<IEndpointBuilder> builders = new ArrayList<IEndpointBuilder>();
            for (ServiceReference<IEndpointBuilder> reference : context.getServiceReferences(IEndpointBuilder.class, null)) {
                builders.add(context.getService(reference));
            }
            for (ObjectName name : jmxService.getJmxServer().queryNames(null, null)) {
                for (IEndpointBuilder builder : builders) {
                    if (builder.isSupport(name)) {
                        IEndpoint endpoint = builder.buildEndpoint(name);
                        out.println("Endpoint " + name + ": protocol " + endpoint.getProtocol() + ", host "
                                + endpoint.getHost() + ", port " + endpoint.getPort() + ", source " + endpoint.getSource());
                    }
                }
            }
        }

        for (Object instance : instances) {
            Object handler = call(instance, "getHandler", INTERCEPTOR);
            Date startTime = (Date) call(handler, "getStartTime");
            out.println("Instance " + call(handler, "getName") + ": state " + call(handler, "getStateComponent")
                    + ", source " + call(handler, "getSource") + ", start time " + startTime
                    + ", up time " + (startTime == null ? null : call(handler, "getUpTime") + " ms")
                    + ", shutdown time " + call(handler, "getShutdownTime")
                    + ", throwables " + ((Map<?, ?>) call(handler, "getThrowables")).keySet());
        }
    }

    /**
     * Stops the framework, so the instances stop, then the registry.
     * @throws Exception if a part cannot stop
     */
    public void stop() throws Exception {
        if (framework != null) {
            framework.stop();
            framework.waitForStop(TIMEOUT);
        }
        if (registry != null) {
            registry.stop();
        }
    }

    private void printEvents(final PrintStream out, final EventLevel level) {
        List<String> texts = new ArrayList<String>();
        for (Event event : eventProvider.getEvents(List.of(level))) {
            texts.add(event.getType() + " " + event.getMessage());
        }
        out.println("Events " + level + ": " + texts);
    }

    private JmxService jmxService() {
        BundleContext context = framework.getBundleContext();
        ServiceReference<JmxService> reference = context.getServiceReference(JmxService.class);
        return reference == null ? null : context.getService(reference);
    }

    /**
     * Calls a public method by its name; the iPOJO classes and the components are the bundles'.
     */
    private static Object call(final Object target, final String name, final Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
