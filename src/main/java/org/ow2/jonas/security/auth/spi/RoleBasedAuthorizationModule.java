package org.ow2.jonas.security.auth.spi;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

import org.ow2.jonas.lib.bootstrap.JProp;

/**
 * Authorizes each MBeanServer call by the roles of the calling JMX principal: a realm file maps
 * each user to its roles, a policy file maps each role to readonly or readwrite.
 */
public final class RoleBasedAuthorizationModule implements InvocationHandler {

    /**
     * The calls that only read.
     */
    private static final Set<String> READ_METHODS = Set.of("getAttribute", "getAttributes", "getMBeanInfo",
            "isRegistered", "isInstanceOf", "queryNames", "queryMBeans", "getMBeanCount", "getDefaultDomain",
            "getDomains");

    /**
     * User name to comma-separated roles.
     */
    private final Properties realm;

    /**
     * Role to readonly or readwrite.
     */
    private final Properties policy;

    /**
     * The MBean server the calls go to.
     */
    private MBeanServer mbeanServer;

    private RoleBasedAuthorizationModule(final Properties realm, final Properties policy) {
        this.realm = realm;
        this.policy = policy;
    }

    /**
     * @param realm the path of the realm file, relative ones from jonas.base
     * @param policy the path of the policy file, relative ones from jonas.base
     * @return a forwarder that authorizes each call
     * @throws IOException if a file cannot be read
     */
    public static MBeanServerForwarder newProxyInstance(final String realm, final String policy) throws IOException {
        return (MBeanServerForwarder) Proxy.newProxyInstance(MBeanServerForwarder.class.getClassLoader(),
                new Class[] {MBeanServerForwarder.class}, new RoleBasedAuthorizationModule(JProp.readFile(realm),
                JProp.readFile(policy)));
    }

    /**
     * {@inheritDoc}
     */
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        String name = method.getName();
        if ("getMBeanServer".equals(name)) {
            return mbeanServer;
        }
        if ("setMBeanServer".equals(name)) {
            mbeanServer = (MBeanServer) args[0];
            return null;
        }
        if (!isAllowed(READ_METHODS.contains(name))) {
            throw new SecurityException("Access denied to " + name);
        }
        try {
            return method.invoke(mbeanServer, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * @param read true for a reading call
     * @return true if a role of the caller allows it, or if there is no remote caller
     */
    private boolean isAllowed(final boolean read) {
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject == null) {
            // Not a client's call: the connector's own, such as its class loader lookups.
            return true;
        }
        for (JMXPrincipal principal : subject.getPrincipals(JMXPrincipal.class)) {
            for (String role : realm.getProperty(principal.getName(), "").split(",")) {
                String access = policy.getProperty(role.trim());
                if ("readwrite".equals(access) || (read && "readonly".equals(access))) {
                    return true;
                }
            }
        }
        return false;
    }
}
