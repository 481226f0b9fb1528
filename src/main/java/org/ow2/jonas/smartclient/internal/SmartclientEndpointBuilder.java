/*
 * Recognises the MBean of the smartclient service and turns it into an endpoint description for
 * the endpoint collector. isSupport checks an object name against the JMX service's domain
 * followed by fixed type and name keys. buildEndpoint reads the MBean's Port attribute through the
 * bound JMX server and fills in the protocol, host and source. The JMX service is supplied by
 * bindJmxService and cleared by unbindJmxService, and both other public methods need it bound.
 * Field access and public methods go through InstanceManager guards whose flags are fixed when the
 * manager is recorded.
 */
package org.ow2.jonas.smartclient.internal;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.ipojo.ComponentInstance;
import org.ow2.jonas.endpoint.collector.Endpoint;
import org.ow2.jonas.endpoint.collector.IEndpoint;
import org.ow2.jonas.endpoint.collector.IEndpointBuilder;
import org.ow2.jonas.endpoint.collector.util.Util;

public class SmartclientEndpointBuilder implements IEndpointBuilder, org.apache.felix.ipojo.Pojo {

    /**
     * Instance Manager.
     */
    private org.apache.felix.ipojo.InstanceManager instanceManager;

    /**
     * Field Interceptor : jmxService (org.ow2.jonas.jmx.JmxService)
     */
    private org.ow2.jonas.jmx.JmxService m_jmxService;

    /**
     * Field Interceptor : retrieve the field access (read).
     *
     * @return the current value of the 'jmxService'
     */
    org.ow2.jonas.jmx.JmxService getJmxServiceValue() {
        // When the manager has registered "jmxService", reads come from onGet and m_jmxService is
        // ignored.
        if (m_jmxServiceIntercepted) {
            return (org.ow2.jonas.jmx.JmxService) instanceManager.onGet(this, "jmxService");
        }
        return m_jmxService;
    }

    /**
     * Field Interceptor : modify the field access (write).
     *
     * @param p new value for the 'jmxService'.
     */
    void setJmxServiceValue(org.ow2.jonas.jmx.JmxService p) {
        // Intercepted writes go only to the manager; otherwise the plain field is assigned.
        if (m_jmxServiceIntercepted) {
            instanceManager.onSet(this, "jmxService", p);
        } else {
            m_jmxService = p;
        }
    }

    /**
     * Field Interception Indicator  : jmxService
     */
    private boolean m_jmxServiceIntercepted;

    /**
     * Constructor.
     */
    public SmartclientEndpointBuilder() {
        // A null manager leaves every interception flag false, so all calls go straight to the
        // do-methods.
        this(null);
    }

    /**
     * Constructor.
     *
     * @param instanceManager instance manager
     */
    private SmartclientEndpointBuilder(org.apache.felix.ipojo.InstanceManager instanceManager) {
        // No field is initialised here, so jmxService stays null until bindJmxService runs.
        _setInstanceManager(instanceManager);
    }

    /**
     * Protocol name of the smartclient endpoint.
     */
    public static final String PROTOCOL = "smartclient";

    /**
     * Method Interceptor Indicator  : isSupport
     */
    private boolean m_isSupportIntercepted;

    /**
     * Method Interceptor : isSupport
     * @param objectName
     */
    public boolean isSupport(javax.management.ObjectName objectName) {
        // The boolean result is handed to onExit before it is returned; any error is reported
        // through onError and then rethrown.
        if (!m_isSupportIntercepted) {
            return doIsSupport(objectName);
        } else {
            try {
                instanceManager.onEntry(this, "isSupport$javax_management_ObjectName", new Object[] {objectName});
                boolean result = doIsSupport(objectName);
                instanceManager.onExit(this, "isSupport$javax_management_ObjectName", result);
                return result;
            } catch (Throwable e) {
                instanceManager.onError(this, "isSupport$javax_management_ObjectName", e);
                throw e;
            }
        }
    }

    /**
     * Builds the pattern from the current domain on each call and requires the whole name text to
     * match it. For example, with domain jonas, the name jonas:type=service,name=smartclient is
     * accepted, but the same text with an extra key or with the keys in another order is not.
     * Throws if no JMX service is bound.
     */
    private boolean doIsSupport(javax.management.ObjectName objectName) {
        String pattern = getJmxServiceValue().getDomainName() + ":type=service,name=smartclient";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(objectName.toString());

        return m.matches();
    }

    /**
     * Method Interceptor Indicator  : buildEndpoint
     */
    private boolean m_buildEndpointIntercepted;

    /**
     * Method Interceptor : buildEndpoint
     * @param objectName
     */
    public IEndpoint buildEndpoint(javax.management.ObjectName objectName) {
        if (!m_buildEndpointIntercepted) {
            return doBuildEndpoint(objectName);
        } else {
            try {
                instanceManager.onEntry(this, "buildEndpoint$javax_management_ObjectName", new Object[] {objectName});
                IEndpoint result = doBuildEndpoint(objectName);
                instanceManager.onExit(this, "buildEndpoint$javax_management_ObjectName", result);
                return result;
            } catch (Throwable e) {
                instanceManager.onError(this, "buildEndpoint$javax_management_ObjectName", e);
                throw e;
            }
        }
    }

    /**
     * Reads the Port attribute through the bound JMX server. When the value is null the port is
     * left unset, but the protocol, host and source are still filled. Any other value is stored as
     * its String.valueOf text. The host is always localhost, whatever the object name.
     */
    private IEndpoint doBuildEndpoint(javax.management.ObjectName objectName) {
        IEndpoint endpoint = new Endpoint();

        Object port = Util.getMBeanAttributeValue(objectName, "Port", getJmxServiceValue().getJmxServer());

        if (port != null) {
            endpoint.setPort(String.valueOf(port));
        }
        endpoint.setProtocol(PROTOCOL);
        endpoint.setHost("localhost");
        endpoint.setSource("endpoint/smartclient");

        return endpoint;
    }

    /**
     * Method Interceptor Indicator  : bindJmxService
     */
    private boolean m_bindJmxServiceIntercepted;

    /**
     * Method Interceptor : bindJmxService
     * @param jmxService
     */
    public void bindJmxService(org.ow2.jonas.jmx.JmxService jmxService) {
        // Same guard pattern, keyed by the method name plus the JmxService type.
        if (!m_bindJmxServiceIntercepted) {
            doBindJmxService(jmxService);
        } else {
            try {
                instanceManager.onEntry(this, "bindJmxService$org_ow2_jonas_jmx_JmxService", new Object[] {jmxService});
                doBindJmxService(jmxService);
                instanceManager.onExit(this, "bindJmxService$org_ow2_jonas_jmx_JmxService", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "bindJmxService$org_ow2_jonas_jmx_JmxService", e);
                throw e;
            }
        }
    }

    /**
     * Stores the service through the field accessor, which is where isSupport and buildEndpoint
     * read it.
     */
    private void doBindJmxService(org.ow2.jonas.jmx.JmxService jmxService) {
        this.setJmxServiceValue(jmxService);
    }

    /**
     * Method Interceptor Indicator  : unbindJmxService
     */
    private boolean m_unbindJmxServiceIntercepted;

    /**
     * Method Interceptor : unbindJmxService
     * @param jmxService
     */
    public void unbindJmxService(org.ow2.jonas.jmx.JmxService jmxService) {
        if (!m_unbindJmxServiceIntercepted) {
            doUnbindJmxService(jmxService);
        } else {
            try {
                instanceManager.onEntry(this, "unbindJmxService$org_ow2_jonas_jmx_JmxService", new Object[] {jmxService});
                doUnbindJmxService(jmxService);
                instanceManager.onExit(this, "unbindJmxService$org_ow2_jonas_jmx_JmxService", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "unbindJmxService$org_ow2_jonas_jmx_JmxService", e);
                throw e;
            }
        }
    }

    /**
     * Ignores the argument and clears the field, so after an unbind both isSupport and
     * buildEndpoint need a new bind before use.
     */
    private void doUnbindJmxService(org.ow2.jonas.jmx.JmxService jmxService) {
        this.setJmxServiceValue(null);
    }

    /**
     * Set the instance manager.
     *
     * @param instanceManager instance manager.
     */
    private void _setInstanceManager(org.apache.felix.ipojo.InstanceManager instanceManager) {

        // Without a manager nothing is recorded and every flag stays false.
        if (instanceManager == null) {
            return;
        }

        this.instanceManager = instanceManager;
        // Getting Fields Interception Information
        Set registredFields = this.instanceManager.getRegistredFields();
        if (registredFields != null) {
            // Only one field, jmxService, can be intercepted in this class.
            if (registredFields.contains("jmxService")) {
                this.m_jmxServiceIntercepted = true;
            }
        }
        // Getting Methods Interception Information
        Set registredMethods = this.instanceManager.getRegistredMethods();
        // Each listed key switches its public method to the entry, exit and error path; any key
        // that is not listed keeps the direct call.
        if (registredMethods != null) {
            if (registredMethods.contains("isSupport$javax_management_ObjectName")) {
                this.m_isSupportIntercepted = true;
            }
            if (registredMethods.contains("buildEndpoint$javax_management_ObjectName")) {
                this.m_buildEndpointIntercepted = true;
            }
            if (registredMethods.contains("bindJmxService$org_ow2_jonas_jmx_JmxService")) {
                this.m_bindJmxServiceIntercepted = true;
            }
            if (registredMethods.contains("unbindJmxService$org_ow2_jonas_jmx_JmxService")) {
                this.m_unbindJmxServiceIntercepted = true;
            }
        }
    }

  /**
   * Getting the iPOJO {@link ComponentInstance} of this pojo object.
   * @return the iPOJO {@link ComponentInstance} of this pojo object.
   */
  public ComponentInstance getComponentInstance() {
    // Returns the manager as the component instance; this is null for an object built with the
    // public constructor.
    return instanceManager;
  }




}
