/*
 * Runs the server's remote JMX access: on start it builds one JMX connector server for each
 * supported active naming protocol reported by the registry service, registers each as an MBean in
 * the JMX server, starts it and records its address; on stop it unregisters and stops them again.
 * Every field access goes through a read/write helper pair that uses either the plain field or,
 * when the field name is registered with the iPOJO instance manager, its onGet/onSet. Public
 * methods likewise run their Impl body directly, or wrap it in onEntry, onExit and onError when
 * their method id is registered. setInstanceManager runs first in the constructor because it sets
 * the flags every helper and wrapper consults. The registry service and the security settings must
 * be set before doStart, which reads them while building each connector environment and restores
 * the registry's default protocol at the end.
 */
package org.ow2.jonas.jmx.internal;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;
import javax.naming.NameAlreadyBoundException;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.jonas.lib.bootstrap.JProp;
import org.ow2.jonas.lib.execution.ExecutionResult;
import org.ow2.jonas.lib.execution.IExecution;
import org.ow2.jonas.lib.execution.RunnableHelper;
import org.ow2.jonas.lib.util.JonasObjectName;
import org.ow2.jonas.lib.util.Log;
import org.ow2.jonas.naming.JNamingManager;
import org.ow2.jonas.registry.RegistryService;
import org.ow2.jonas.security.auth.spi.RoleBasedAuthorizationModule;
import org.ow2.jonas.service.JonasAlreadyStartedException;
import org.ow2.jonas.service.ServiceException;

/**
 * Extends the base JMX service, whose own doStart and doStop run inside this class's start and
 * stop and which supplies the server name and the JMX server used here; as a Pojo it exposes its
 * instance manager as the component instance.
 */
public class JOnASJMXService extends BaseJMXService implements Pojo {

    /**
     * Null when the object is built through the public constructor; in that case no field or
     * method is routed through it.
     */
    private InstanceManager instanceManager;

    /**
     * Connector servers created in doStart, one slot per active protocol; the array lives in the
     * instance manager when managedConnectorServers is set, otherwise in the plain field.
     */
    JMXConnectorServer[] readConnectorServers() {
        if (!managedConnectorServers) return this.connectorServers;
        return (JMXConnectorServer[]) instanceManager.onGet(this, "connectorServers");
    }

    /**
     * Writes to the same store that readConnectorServers reads from, so both follow the one
     * managed flag, which only setInstanceManager changes.
     */
    void writeConnectorServers(JMXConnectorServer[] connectorServers) {
        if (!managedConnectorServers) {
            this.connectorServers = connectorServers;
            return;
        }
        instanceManager.onSet(this, "connectorServers", connectorServers);
    }

    /**
     * Addresses of the started connectors, filled by index from inside the start task in doStart;
     * storage follows managedConnectorServerURLs.
     */
    JMXServiceURL[] readConnectorServerURLs() {
        if (!managedConnectorServerURLs) return this.connectorServerURLs;
        return (JMXServiceURL[]) instanceManager.onGet(this, "connectorServerURLs");
    }

    void writeConnectorServerURLs(JMXServiceURL[] connectorServerURLs) {
        if (!managedConnectorServerURLs) {
            this.connectorServerURLs = connectorServerURLs;
            return;
        }
        instanceManager.onSet(this, "connectorServerURLs", connectorServerURLs);
    }

    /**
     * Registry service that doStart uses to list protocols and look up their provider URLs, ports
     * and context factories; storage follows managedRegistryService.
     */
    RegistryService readRegistryService() {
        if (!managedRegistryService) return this.registryService;
        return (RegistryService) instanceManager.onGet(this, "registryService");
    }

    void writeRegistryService(RegistryService registryService) {
        if (!managedRegistryService) {
            this.registryService = registryService;
            return;
        }
        instanceManager.onSet(this, "registryService", registryService);
    }

    /**
     * Returned as a raw List; doStart adds ObjectName items to it and doStopImpl casts it back to
     * List<ObjectName> to iterate.
     */
    List readConnectorObjectNames() {
        if (!managedConnectorObjectNames) return this.connectorObjectNames;
        return (List) instanceManager.onGet(this, "connectorObjectNames");
    }

    void writeConnectorObjectNames(List connectorObjectNames) {
        if (!managedConnectorObjectNames) {
            this.connectorObjectNames = connectorObjectNames;
            return;
        }
        instanceManager.onSet(this, "connectorObjectNames", connectorObjectNames);
    }

    /**
     * In this class, only getNamingManager reads this value, and only setNamingManager and the
     * constructor write it.
     */
    JNamingManager readNamingManager() {
        if (!managedNamingManager) return this.namingManager;
        return (JNamingManager) instanceManager.onGet(this, "namingManager");
    }

    void writeNamingManager(JNamingManager namingManager) {
        if (!managedNamingManager) {
            this.namingManager = namingManager;
            return;
        }
        instanceManager.onSet(this, "namingManager", namingManager);
    }

    /**
     * When managed, the instance manager's value is cast to Boolean and unboxed, so it must hold a
     * non-null Boolean there.
     */
    boolean readJmxSecured() {
        if (!managedJmxSecured) return this.jmxSecured;
        return ((Boolean) instanceManager.onGet(this, "jmxSecured")).booleanValue();
    }

    /**
     * A managed write passes the boolean autoboxed to onSet.
     */
    void writeJmxSecured(boolean jmxSecured) {
        if (!managedJmxSecured) {
            this.jmxSecured = jmxSecured;
            return;
        }
        instanceManager.onSet(this, "jmxSecured", jmxSecured);
    }

    /**
     * Used by doStart as a connector environment key, but only when jmxSecured is on and the
     * matching parameter is non-null.
     */
    String readAuthenticationMethod() {
        if (!managedAuthenticationMethod) return this.authenticationMethod;
        return (String) instanceManager.onGet(this, "authenticationMethod");
    }

    void writeAuthenticationMethod(String authenticationMethod) {
        if (!managedAuthenticationMethod) {
            this.authenticationMethod = authenticationMethod;
            return;
        }
        instanceManager.onSet(this, "authenticationMethod", authenticationMethod);
    }

    /**
     * Value paired with the authentication method; for jmx.remote.x.password.file it is a path
     * relative to the JOnAS base directory.
     */
    String readAuthenticationParameter() {
        if (!managedAuthenticationParameter) return this.authenticationParameter;
        return (String) instanceManager.onGet(this, "authenticationParameter");
    }

    void writeAuthenticationParameter(String authenticationParameter) {
        if (!managedAuthenticationParameter) {
            this.authenticationParameter = authenticationParameter;
            return;
        }
        instanceManager.onSet(this, "authenticationParameter", authenticationParameter);
    }

    /**
     * Authorization key checked in doStart: a jmx.remote.x.access.rolebased prefix selects a
     * forwarder, jmx.remote.x.access.file selects a file under the base directory, and any other
     * key is copied into the environment.
     */
    String readAuthorizationMethod() {
        if (!managedAuthorizationMethod) return this.authorizationMethod;
        return (String) instanceManager.onGet(this, "authorizationMethod");
    }

    void writeAuthorizationMethod(String authorizationMethod) {
        if (!managedAuthorizationMethod) {
            this.authorizationMethod = authorizationMethod;
            return;
        }
        instanceManager.onSet(this, "authorizationMethod", authorizationMethod);
    }

    /**
     * Value paired with the authorization method; both must be non-null for authorization to be
     * applied at all.
     */
    String readAuthorizationParameter() {
        if (!managedAuthorizationParameter) return this.authorizationParameter;
        return (String) instanceManager.onGet(this, "authorizationParameter");
    }

    void writeAuthorizationParameter(String authorizationParameter) {
        if (!managedAuthorizationParameter) {
            this.authorizationParameter = authorizationParameter;
            return;
        }
        instanceManager.onSet(this, "authorizationParameter", authorizationParameter);
    }

    /**
     * Builds an unmanaged instance: with a null manager every flag stays false and all state lives
     * in the plain fields.
     */
    public JOnASJMXService() {
        this(null);
    }

    /**
     * setInstanceManager must run before the writes below, because it sets the managed flags that
     * decide whether each initial null or false goes to the plain field or to the instance
     * manager.
     */
    private JOnASJMXService(InstanceManager instanceManager) {
        setInstanceManager(instanceManager);
        writeConnectorServers(null);
        writeConnectorServerURLs(null);
        writeRegistryService(null);
        writeConnectorObjectNames(null);
        writeNamingManager(null);
        writeJmxSecured(false);
        this.writeAuthenticationMethod(null);
        writeAuthenticationParameter(null);
        writeAuthorizationMethod(null);
        writeAuthorizationParameter(null);
    }

    /**
     * Runs the logging redirection directly unless its method id is registered; in that case the
     * instance manager sees entry and exit, or the error before it is rethrown.
     */
    private void initializeMX4JLoggingSystem() {
        if (!hookedInitializeMX4JLoggingSystem) {
            initializeMX4JLoggingSystemImpl();
            return;
        }
        try {
            instanceManager.onEntry(this, "initializeMX4JLoggingSystem", new Object[]{
                });
            this.initializeMX4JLoggingSystemImpl();
            instanceManager.onExit(this, "initializeMX4JLoggingSystem", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "initializeMX4JLoggingSystem", e);
            throw e;
        }
    }

    /**
     * Shared by all instances; used for the debug traces and for the start and stop messages.
     */
    static Logger logger = Log.getLogger("org.ow2.jonas.jmx");

    /**
     * These classes are looked up by name at run time, so the redirection is simply skipped when
     * they cannot be loaded.
     */
    private static final String MX4J_COMMONS_LOGGER_CLASSNAME = "mx4j.log.CommonsLogger";

    private static final String MX4J_LOG_CLASSNAME = "mx4j.log.Log";

    private static final String MX4J_LOGGER_CLASS = "mx4j.log.Logger";

    /**
     * Each managed flag below is set only by setInstanceManager, when the name of the field next
     * to it is in the instance manager's registered fields.
     */
    private boolean managedConnectorServers;

    private JMXConnectorServer[] connectorServers;

    private boolean managedConnectorServerURLs;

    private JMXServiceURL[] connectorServerURLs;

    private boolean managedRegistryService;

    private RegistryService registryService;

    private boolean managedConnectorObjectNames;

    private List<ObjectName> connectorObjectNames;

    private boolean managedNamingManager;

    private JNamingManager namingManager;

    private boolean managedJmxSecured;

    private boolean jmxSecured;

    private boolean managedAuthenticationMethod;

    private String authenticationMethod;

    private boolean managedAuthenticationParameter;

    private String authenticationParameter;

    private boolean managedAuthorizationMethod;

    private String authorizationMethod;

    private boolean managedAuthorizationParameter;

    private String authorizationParameter;

    /**
     * Each hooked flag is set only by setInstanceManager, when the matching method id is
     * registered; it decides whether the public method is wrapped with onEntry, onExit and
     * onError.
     */
    private boolean hookedInitializeMX4JLoggingSystem;

    private boolean hookedDoStart;

    private boolean hookedDoStop;

    private boolean hookedGetConnectorServerURLs;

    private boolean hookedSetRegistryService;

    private boolean hookedGetNamingManager;

    private boolean hookedSetNamingManager;

    private boolean hookedSetJmxSecured;

    private boolean hookedSetAuthenticationMethod;

    private boolean hookedSetAuthenticationParameter;

    private boolean hookedSetAuthorizationMethod;

    private boolean hookedSetAuthorizationParameter;

    /**
     * Initialize the MX4J Logging System. Tries to redirect MX4J traces to the
     * Apache Jakarta commons-logging
     */
    private void initializeMX4JLoggingSystemImpl() {
        Class clazz;
        Class mx4jLoggerClass;
        Class mx4jCommonsLoggerClass = null;
        try {
            // Loads through the current thread's context class loader, so the logger classes
            // resolve from whatever that thread can see.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            mx4jCommonsLoggerClass = loader.loadClass(MX4J_COMMONS_LOGGER_CLASSNAME);

            if (logger.isLoggable(BasicLevel.DEBUG)) {
                logger.log(BasicLevel.DEBUG, "Class " + MX4J_COMMONS_LOGGER_CLASSNAME + " founded");
            }

            // The commons-logging adapter is created with its no-arg constructor before the target
            // classes are loaded; a failure here ends up in the generic catch and is logged as a
            // warning.
            Object o = mx4jCommonsLoggerClass.newInstance();

            clazz = loader.loadClass(MX4J_LOG_CLASSNAME);
            mx4jLoggerClass = loader.loadClass(MX4J_LOGGER_CLASS);

            // The Class object is passed as the invoke target, which works for a static method;
            // the adapter instance is the single argument.
            Method m = clazz.getMethod("redirectTo", new Class[]{mx4jLoggerClass});
            m.invoke(clazz, new Object[]{o});

            if (logger.isLoggable(BasicLevel.DEBUG)) {
                logger.log(BasicLevel.DEBUG, "MX4J logging redirected to the Jakarta commons logger");
            }
        } catch (ClassNotFoundException cnfe) {
            // A missing class only means the redirection is unavailable, so it is logged at debug
            // level and start continues.
            if (logger.isLoggable(BasicLevel.DEBUG)) {
                logger.log(BasicLevel.DEBUG, "Class " + MX4J_COMMONS_LOGGER_CLASSNAME + " not found: " + cnfe);
            }
        } catch (Exception e) {
            // Any other exception (instantiation, access or invocation) is logged as a warning and
            // swallowed, so it does not abort doStart.
            if (logger.isLoggable(BasicLevel.WARN)) {
                logger.log(BasicLevel.WARN, "Problem with " + MX4J_COMMONS_LOGGER_CLASSNAME + " instance creation " + e);
            }
        }

    }

    /**
     * Start the Service.
     */
    @Override
    public void doStart() throws ServiceException {
        // Wraps doStartImpl with the instance manager callbacks only when doStart is registered;
        // the rethrow keeps the original exception.
        if (!hookedDoStart) {
            doStartImpl();
            return;
        }
        try {
            instanceManager.onEntry(this, "doStart", new Object[]{
                });
            this.doStartImpl();
            instanceManager.onExit(this, "doStart", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "doStart", e);
            throw e;
        }
    }

    private void doStartImpl() throws ServiceException {
        logger.log(BasicLevel.DEBUG, "Starting JMX Service");
        /*
         * Initialize MX4J LoggingSystem
         */
        initializeMX4JLoggingSystem();

        // The base start runs after the logging redirection; getJonasServerName and getJmxServer,
        // used below, come from the base service.
        super.doStart();

        String serverName = getJonasServerName();
        // Without a server name no connector name can be built, so start fails before any registry
        // call.
        if (serverName == null) {
            throw new ServiceException("Cannot start JMX service. No serverName.");
        }

        // Get current protocolName
        String defaultProtocolName = readRegistryService().getDefaultProtocolName();
        // Every protocol switch inside this block is undone by the finally clause, which restores
        // the default protocol read just above, whether start succeeds or fails.
        try {
            // Export objects with all active protocols
            List<String> protocols = readRegistryService().getActiveProtocolNames();
            // Both arrays are sized to all active protocols, but index advances only for jrmp,
            // irmi and iiop, so each unsupported protocol leaves a trailing null slot.
            int nbProtocols = protocols.size();
            writeConnectorServerURLs(new JMXServiceURL[nbProtocols]);
            writeConnectorServers(new JMXConnectorServer[nbProtocols]);
            // A fresh list on each start; names are added in registration order, and doStop
            // iterates over it.
            writeConnectorObjectNames(new ArrayList<ObjectName>());
            int index = 0;
            // Example: with active protocols jrmp and iiop and server name jonas, this loop builds
            // jrmpconnector_jonas in slot 0 and iiopconnector_jonas in slot 1.
            for (String name : protocols) {
                // Set current protocol
                readRegistryService().setDefaultProtocol(name);
                // Get hostname, port used and Carol's initial context factory
                String protocol = "rmi";
                // The provider URL supplies three things: the scheme for the connector MBean name,
                // the host for the service URL, and, as full text, the JNDI provider and path
                // prefix for the connector.
                URI carolURL = readRegistryService().getProviderURL(name);
                String scheme = carolURL.getScheme();
                String host = carolURL.getHost();
                int port = readRegistryService().getExportedObjectPort(name);
                String ictxFactory = readRegistryService().getInitialContextFactoryName(name);
                // Prepare JMX connector
                Properties props = new Properties();
                // With jmx.remote.jndi.rebind set, the connector replaces an existing JNDI binding
                // of the same name instead of failing; the two naming properties direct its JNDI
                // binding to this protocol's registry.
                props.put("jmx.remote.jndi.rebind", "true");
                props.put("java.naming.factory.initial", ictxFactory);
                props.put("java.naming.provider.url", carolURL.toString());

                JMXServiceURL serviceURL = null;

                String connectorName = null;
                if (name.equals("jrmp")) {
                    connectorName = "jrmpconnector_" + serverName;
                } else if (name.equals("irmi")) {
                    connectorName = "irmiconnector_" + serverName;
                    // For irmi the connector uses the next port up, so an exported-object port of
                    // 1099 becomes 1100; a port of 0 is kept as 0.
                    if (port != 0) {
                        port++;
                    }
                } else if (name.equals("iiop")) {

                    connectorName  = "iiopconnector_" + serverName;
                    // Only iiop switches the service URL protocol from rmi to iiop; jrmp and irmi
                    // keep rmi.
                    protocol = "iiop";

                    // Associate ORB
                    IExecution<Object> exec = new IExecution<Object>() {

                        @Override
                        public Object execute() throws Exception {
                            return org.omg.CORBA.ORB.init(new String[0], null);
                        }
                    };
                    // The ORB is created under this class's class loader through RunnableHelper;
                    // an exception from the task comes back inside the result and is rethrown here
                    // so the outer catch wraps it.
                    ExecutionResult<Object> res = RunnableHelper.execute(getClass().getClassLoader(), exec);
                    if (res.hasException()) {
                        throw res.getException();
                    }
                    // The ORB instance goes into the connector's JNDI environment under
                    // java.naming.corba.orb.
                    props.put("java.naming.corba.orb", res.getResult());
                } else {
                    // Any other protocol is skipped without touching index, the arrays or the
                    // object name list.
                    continue;
                }

                // Stays null unless role-based authorization builds a proxy; only then is it
                // attached to the connector.
                MBeanServerForwarder forwarder = null;
                // JMX security
                if (readJmxSecured()) {

                    // Security settings apply only when jmxSecured is on; an authentication or
                    // authorization pair with either half null is ignored.
                    String fileSeparator = System.getProperty("file.separator");
                    if (readAuthenticationMethod() != null && readAuthenticationParameter() != null) {
                        if ("jmx.remote.x.password.file".equals(readAuthenticationMethod())) {
                            // The password file path is resolved against the base directory: the
                            // base directory, the file separator, then the parameter, for example
                            // conf/jmx.passwords.
                            props.put(readAuthenticationMethod(), JProp.getJonasBase() + fileSeparator + readAuthenticationParameter());
                        } else {
                            // Any other authentication key is copied into the environment
                            // unchanged, as both key and value.
                            props.put(readAuthenticationMethod(), readAuthenticationParameter());
                        }
                    }
                    // Authorization management
                    if (readAuthorizationMethod() != null && readAuthorizationParameter() != null) {
                        if (readAuthorizationMethod().startsWith("jmx.remote.x.access.rolebased")) {
                            // Role based authorization module => load a
                            // security interceptor for the role based
                            // authorization, retrying while its classes
                            // are not yet available
                            long timeout = System.currentTimeMillis() + 10000;
                            // Allows about ten attempts, one second apart, within a ten-second
                            // window, while NoClassDefFoundError shows that the security classes
                            // cannot be loaded yet.
                            Throwable lastCause = null;
                            while (System.currentTimeMillis() < timeout) {
                                try {
                                    // Passes the part after the prefix and one separator
                                    // character; the prefix is 29 characters, so
                                    // jmx.remote.x.access.rolebased.myRealm yields myRealm from
                                    // index 30.
                                    forwarder = RoleBasedAuthorizationModule.newProxyInstance(
                                            readAuthorizationMethod().substring("jmx.remote.x.access.rolebased".length() + 1),
                                            readAuthorizationParameter());
                                    // Leaves the retry loop as soon as a proxy is built; any
                                    // exception other than NoClassDefFoundError is not retried and
                                    // reaches the outer catch.
                                    break;
                                } catch (NoClassDefFoundError e) {
                                    lastCause =  e;
                                    // An InterruptedException from this sleep is not caught here
                                    // and ends start through the outer catch.
                                    Thread.sleep(1000);
                                }
                            }
                            // If the forwarder is still null after the window, every attempt hit a
                            // missing class; the last such error is kept as the cause.
                            if (forwarder == null) {
                                throw new ServiceException("Role-based JMX security authorization cannot be initialized. Please make sure the JOnAS security service is enabled.", lastCause);
                            }
                        } else if ("jmx.remote.x.access.file".equals(readAuthorizationMethod())) {
                            // Like the password file, the access file path is resolved under the
                            // base directory.
                            props.put(readAuthorizationMethod(), JProp.getJonasBase() + fileSeparator + readAuthorizationParameter());
                        } else {
                            props.put(readAuthorizationMethod(), readAuthorizationParameter());
                        }
                    }
                }
                // Create and start JMX ConnnectorServer
                // Use properties to indicate the initial context factory to use
                // and the hostname used
                serviceURL = new JMXServiceURL(protocol, host, port, "/jndi/" + carolURL.toString() + "/" + connectorName);
                // The null MBean server argument leaves it unset; registering the connector as an
                // MBean below attaches it to the JMX server. Creating it does not start it.
                JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(serviceURL, (Map) props, null);
                if (forwarder != null) {
                    // Associate new MBeanServerAccessController
                    // Attach MBeanServer
                    connectorServer.setMBeanServerForwarder(forwarder);
                    // getMBeanServer is treated as unattached both when it returns null and when
                    // it throws IllegalStateException; either way the catch attaches the JMX
                    // server.
                    try {
                        if (forwarder.getMBeanServer() == null) {
                            throw new IllegalStateException();
                        }
                    } catch (IllegalStateException e) {
                        // MBeanServer not attached => do it
                        logger.log(BasicLevel.DEBUG, "Setting the forwarder's MBeanServer to " + getJmxServer());
                        forwarder.setMBeanServer(getJmxServer());
                    }
                }
                // The connector goes into the next slot for a handled protocol, so the slots fill
                // from 0 in loop order.
                readConnectorServers()[index] = connectorServer;

                // Register Connector for JMX remote connection
                String connectorObjectName = "connector_" + name;
                // The name is built from the provider URL scheme and connector_ plus the protocol
                // name, for example connector_jrmp; doStop later reads a protocol key from these
                // names.
                ObjectName connectorServerName = JonasObjectName.jmxConnectorServer(scheme, connectorObjectName);

                // Register MBeans.
                readConnectorObjectNames().add(connectorServerName);
                // Any MBean already registered under this name is removed first, so registerMBean
                // does not fail with an already-registered error.
                if (getJmxServer().isRegistered(connectorServerName)) {
                    getJmxServer().unregisterMBean(connectorServerName);
                }

                getJmxServer().registerMBean(connectorServer, connectorServerName);

                // The loop index is copied into a final local so that the task can use it.
                final int idx = index;
                // The URL slot is filled only after start returns, so a connector that fails to
                // start leaves its slot null.
                IExecution<Void> exec = new IExecution<Void>() {
                    @Override
                    public Void execute() throws Exception {
                        // Start JMXConnectorServer
                        connectorServer.start();
                        // Add the JMX URL in readConnectorServerURLs()
                        readConnectorServerURLs()[idx] = connectorServer.getAddress();
                        return null;
                    }

                };
                // Set the multipro as current protocol
                System.setProperty("carol.multipro.protocol", name);
                // The multipro protocol property holds this protocol only while the task runs,
                // then is reset to any; the reset comes before the error check because
                // RunnableHelper returns the exception instead of throwing it.
                ExecutionResult<Void> res = RunnableHelper.execute(JOnASJMXService.class.getClassLoader(), exec);
                // Reset "any" as the current protocol
                System.setProperty("carol.multipro.protocol", "any");
                if (res.hasException()) {
                    throw res.getException();
                }

                index++;
            }
        } catch (NameAlreadyBoundException ne) {
            // A JNDI name that is already bound is reported as the server being already started,
            // not as a generic start failure.
            logger.log(BasicLevel.DEBUG, "Cannot start JMX service " + ne);
            throw new JonasAlreadyStartedException();
        } catch (Exception e) {
            // Every other failure, including a ServiceException raised inside the loop, is wrapped
            // in a new ServiceException with the original as its cause.
            throw new ServiceException("Cannot start JMX service", e);
        } finally {
            readRegistryService().setDefaultProtocol(defaultProtocolName);
        }

        String jmxConnectors = null;
        // Exactly one slot that is still null is reported as no connector; any other array is
        // listed in full, null slots included.
        if ((readConnectorServerURLs() != null) && (readConnectorServerURLs().length == 1) && (readConnectorServerURLs()[0] == null)) {
            jmxConnectors = ". No JMX Connector.";
        } else {
            jmxConnectors = " using connector(s)" + Arrays.asList(readConnectorServerURLs());
        }
        logger.log(BasicLevel.INFO, "JMX Service started" + jmxConnectors);

    }

    /**
     * stop the Service.
     */
    @Override
    public void doStop() {
        // Wraps doStopImpl with the instance manager callbacks only when doStop is registered.
        if (!hookedDoStop) {
            doStopImpl();
            return;
        }
        try {
            instanceManager.onEntry(this, "doStop", new Object[]{
                });
            this.doStopImpl();
            instanceManager.onExit(this, "doStop", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "doStop", e);
            throw e;
        }
    }

    /**
     * Stops the base service first, then unregisters each connector MBean and stops each connector
     * server; each failure is logged per item so it does not prevent the rest.
     */
    private void doStopImpl() {
        // Stop MBeanServer
        super.doStop();

        int i;
        logger.log(BasicLevel.DEBUG, "Stopping JMX Service");
        // Null when start never got as far as creating the list.
        if (readConnectorObjectNames() != null) {
            for (ObjectName name : (List<ObjectName>) readConnectorObjectNames()) {
                try {
                    IExecution<Void> exec = new IExecution<Void>() {
                        @Override
                        public Void execute() throws Exception {
                            getJmxServer().unregisterMBean(name);
                            return null;
                        }

                    };
                    // The protocol key of the stored object name selects the multipro protocol
                    // while the MBean is unregistered, the same way start set it around connector
                    // start.
                    String protocol = name.getKeyProperty("protocol");
                    // Set the multipro as current protocol
                    System.setProperty("carol.multipro.protocol", protocol);
                    ExecutionResult<Void> result = RunnableHelper.execute(getClass().getClassLoader(), exec);
                    // Reset "any" as the current protocol
                    System.setProperty("carol.multipro.protocol", "any");
                    // The task's exception is rethrown into the enclosing catch, which logs it at
                    // error level and moves on to the next name.
                    if (result.hasException()) {
                        throw result.getException();
                    }
                } catch (Exception e) {
                    logger.log(BasicLevel.ERROR, "Cannot unregister Connector MBean for '" + name + "'", e);
                }
            }
        }
        // Each connector is stopped in its own try, so an exception from one slot is logged at
        // info level and the loop continues.
        if (readConnectorServers() != null) {
            for (i = 0; i < readConnectorServers().length; i++) {
                try {
                    readConnectorServers()[i].stop();
                } catch (Exception e) {
                    logger.log(BasicLevel.INFO, "Cannot Stop JMX Connector", e);
                }
            }
        }
        logger.log(BasicLevel.INFO, "JMX Service stopped");
    }

    /**
     * Return the JMX Service URL address.
     * @return Returns the JMX Service URLs.
     */
    public JMXServiceURL[] getConnectorServerURLs() {
        // Returns the array held by the read helper; a slot is null where a protocol was skipped
        // or its connector was not started.
        if (!hookedGetConnectorServerURLs) {
            return getConnectorServerURLsImpl();
        }
        try {
            instanceManager.onEntry(this, "getConnectorServerURLs", new Object[]{
                });
            JMXServiceURL[] urls = this.getConnectorServerURLsImpl();
            instanceManager.onExit(this, "getConnectorServerURLs", urls);
            return urls;
        } catch (Throwable e) {
            instanceManager.onError(this, "getConnectorServerURLs", e);
            throw e;
        }
    }

    private JMXServiceURL[] getConnectorServerURLsImpl() {
        return readConnectorServerURLs();
    }

    /**
     * Set the Registry Service reference
     * @param service the Registry Service
     */
    public void setRegistryService(RegistryService service) {
        // Method ids given to the instance manager append $ and the parameter type, with dots
        // replaced by underscores; they must match the ids checked in setInstanceManager.
        if (!hookedSetRegistryService) {
            setRegistryServiceImpl(service);
            return;
        }
        try {
            instanceManager.onEntry(this, "setRegistryService$org_ow2_jonas_registry_RegistryService", new Object[]{
                    service});
            this.setRegistryServiceImpl(service);
            instanceManager.onExit(this, "setRegistryService$org_ow2_jonas_registry_RegistryService", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "setRegistryService$org_ow2_jonas_registry_RegistryService", e);
            throw e;
        }
    }

    private void setRegistryServiceImpl(RegistryService registryService) {
        writeRegistryService(registryService);
    }

    /**
     * Returns the naming manager through the read helper, wrapped in the instance manager
     * callbacks when getNamingManager is registered.
     */
    public JNamingManager getNamingManager() {
        if (!hookedGetNamingManager) {
            return getNamingManagerImpl();
        }
        try {
            instanceManager.onEntry(this, "getNamingManager", new Object[]{
                });
            JNamingManager manager = this.getNamingManagerImpl();
            instanceManager.onExit(this, "getNamingManager", manager);
            return manager;
        } catch (Throwable e) {
            instanceManager.onError(this, "getNamingManager", e);
            throw e;
        }
    }

    private JNamingManager getNamingManagerImpl() {
        return readNamingManager();
    }

    /**
     * Set the naming manager reference
     * @param manager the naming manager
     */
    public void setNamingManager(JNamingManager manager) {
        if (!hookedSetNamingManager) {
            setNamingManagerImpl(manager);
            return;
        }
        try {
            instanceManager.onEntry(this, "setNamingManager$org_ow2_jonas_naming_JNamingManager", new Object[]{
                    manager});
            this.setNamingManagerImpl(manager);
            instanceManager.onExit(this, "setNamingManager$org_ow2_jonas_naming_JNamingManager", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "setNamingManager$org_ow2_jonas_naming_JNamingManager", e);
            throw e;
        }
    }

    private void setNamingManagerImpl(JNamingManager namingManager) {
        writeNamingManager(namingManager);
    }

    /**
     * Only stores the flag; doStart reads it each time it builds a connector environment, so a
     * change takes effect at the next start.
     */
    public void setJmxSecured(boolean b) {
        if (!hookedSetJmxSecured) {
            setJmxSecuredImpl(b);
            return;
        }
        try {
            instanceManager.onEntry(this, "setJmxSecured$boolean", new Object[]{
                    b});
            this.setJmxSecuredImpl(b);
            instanceManager.onExit(this, "setJmxSecured$boolean", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "setJmxSecured$boolean", e);
            throw e;
        }
    }

    private void setJmxSecuredImpl(boolean jmxSecured) {
        writeJmxSecured(jmxSecured);
    }

    /**
     * Only stores the key; like the other security setters below, it affects only connectors built
     * by a later doStart.
     */
    public void setAuthenticationMethod(String s) {
        if (!hookedSetAuthenticationMethod) {
            setAuthenticationMethodImpl(s);
            return;
        }
        try {
            instanceManager.onEntry(this, "setAuthenticationMethod$java_lang_String", new Object[]{
                    s});
            this.setAuthenticationMethodImpl(s);
            instanceManager.onExit(this, "setAuthenticationMethod$java_lang_String", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "setAuthenticationMethod$java_lang_String", e);
            throw e;
        }
    }

    private void setAuthenticationMethodImpl(String authenticationMethod) {
        writeAuthenticationMethod(authenticationMethod);
    }

    public void setAuthenticationParameter(String s) {
        if (!hookedSetAuthenticationParameter) {
            setAuthenticationParameterImpl(s);
            return;
        }
        try {
            instanceManager.onEntry(this, "setAuthenticationParameter$java_lang_String", new Object[]{
                    s});
            this.setAuthenticationParameterImpl(s);
            instanceManager.onExit(this, "setAuthenticationParameter$java_lang_String", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "setAuthenticationParameter$java_lang_String", e);
            throw e;
        }
    }

    private void setAuthenticationParameterImpl(String authenticationParameter) {
        writeAuthenticationParameter(authenticationParameter);
    }

    public void setAuthorizationMethod(String s) {
        if (!hookedSetAuthorizationMethod) {
            setAuthorizationMethodImpl(s);
            return;
        }
        try {
            instanceManager.onEntry(this, "setAuthorizationMethod$java_lang_String", new Object[]{
                    s});
            this.setAuthorizationMethodImpl(s);
            instanceManager.onExit(this, "setAuthorizationMethod$java_lang_String", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "setAuthorizationMethod$java_lang_String", e);
            throw e;
        }
    }

    private void setAuthorizationMethodImpl(String authorizationMethod) {
        writeAuthorizationMethod(authorizationMethod);
    }

    public void setAuthorizationParameter(String s) {
        if (!hookedSetAuthorizationParameter) {
            setAuthorizationParameterImpl(s);
            return;
        }
        try {
            instanceManager.onEntry(this, "setAuthorizationParameter$java_lang_String", new Object[]{
                    s});
            this.setAuthorizationParameterImpl(s);
            instanceManager.onExit(this, "setAuthorizationParameter$java_lang_String", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "setAuthorizationParameter$java_lang_String", e);
            throw e;
        }
    }

    private void setAuthorizationParameterImpl(String authorizationParameter) {
        writeAuthorizationParameter(authorizationParameter);
    }

    /**
     * Does nothing for a null manager, which leaves every managed and hooked flag false.
     */
    private void setInstanceManager(InstanceManager instanceManager) {
        if (instanceManager == null) return;
        this.instanceManager = instanceManager;
        // A field is managed only if its exact name is in the registered set; a null set leaves
        // every field unmanaged.
        Set registredFields = instanceManager.getRegistredFields();
        if (registredFields != null) {
            if (registredFields.contains("authenticationMethod")) this.managedAuthenticationMethod = true;
            if (registredFields.contains("authenticationParameter")) this.managedAuthenticationParameter = true;
            if (registredFields.contains("authorizationMethod")) this.managedAuthorizationMethod = true;
            if (registredFields.contains("authorizationParameter")) this.managedAuthorizationParameter = true;
            if (registredFields.contains("connectorObjectNames")) this.managedConnectorObjectNames = true;
            if (registredFields.contains("connectorServerURLs")) this.managedConnectorServerURLs = true;
            if (registredFields.contains("connectorServers")) this.managedConnectorServers = true;
            if (registredFields.contains("jmxSecured")) this.managedJmxSecured = true;
            if (registredFields.contains("namingManager")) this.managedNamingManager = true;
            if (registredFields.contains("registryService")) this.managedRegistryService = true;
        }
        // Registered ids must equal the strings used in the wrappers, including the $type suffix
        // on methods that take parameters.
        Set registredMethods = instanceManager.getRegistredMethods();
        if (registredMethods != null) {
            if (registredMethods.contains("initializeMX4JLoggingSystem"))
                this.hookedInitializeMX4JLoggingSystem = true;
            if (registredMethods.contains("doStart"))
                this.hookedDoStart = true;
            if (registredMethods.contains("doStop"))
                this.hookedDoStop = true;
            if (registredMethods.contains("getConnectorServerURLs"))
                this.hookedGetConnectorServerURLs = true;
            if (registredMethods.contains("setRegistryService$org_ow2_jonas_registry_RegistryService"))
                this.hookedSetRegistryService = true;
            if (registredMethods.contains("getNamingManager"))
                this.hookedGetNamingManager = true;
            if (registredMethods.contains("setNamingManager$org_ow2_jonas_naming_JNamingManager"))
                this.hookedSetNamingManager = true;
            if (registredMethods.contains("setJmxSecured$boolean"))
                this.hookedSetJmxSecured = true;
            if (registredMethods.contains("setAuthenticationMethod$java_lang_String"))
                this.hookedSetAuthenticationMethod = true;
            if (registredMethods.contains("setAuthenticationParameter$java_lang_String"))
                this.hookedSetAuthenticationParameter = true;
            if (registredMethods.contains("setAuthorizationMethod$java_lang_String"))
                this.hookedSetAuthorizationMethod = true;
            if (registredMethods.contains("setAuthorizationParameter$java_lang_String"))
                this.hookedSetAuthorizationParameter = true;
        }
    }

    /**
     * Returns the instance manager, which is null for an instance built with the public
     * constructor.
     */
    public ComponentInstance getComponentInstance() {
        return instanceManager;
    }
}
