/*
 * Exposes the deployment-plan deployer over JMX: start registers this object as an MBean under a
 * name built from the server properties' domain name, stop unregisters that name, and the two plan
 * getters forward to the injected IDeploymentPlanDeployer. Each field read and write and each
 * public method passes through a guard. The guard either works on the private field directly or
 * hands the access to the iPOJO InstanceManager through onGet/onSet or onEntry/onExit/onError. The
 * guard flags are set once, in _setInstanceManager, from the names the manager registers. The
 * MBean server and server properties must be set through their setters before start for
 * registration to work, and the deployer must be set before either getter is called.
 */
package org.ow2.jonas.services.bootstrap.deploymentplan;

import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

import org.apache.felix.ipojo.ComponentInstance;
import org.ow2.jonas.lib.util.JonasObjectName;
import org.ow2.jonas.properties.ServerProperties;
import org.ow2.jonas.service.ServiceException;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;
import org.ow2.util.plan.deployer.api.IDeploymentPlanDeployer;

/**
 * The JOnAS Deployment Plan iPOJO class
 */
public class JOnASDeploymentPlan implements JOnASDeploymentPlanMBean,
        org.apache.felix.ipojo.Pojo {

    /**
     * Instance Manager.
     */
    private org.apache.felix.ipojo.InstanceManager instanceManager;

    /**
     * Field Interceptor : logger
     */
    private Log m_logger;

    /**
     * Field Interceptor : retrieve the field access (read)
     */
    Log getLoggerValue() {
        // When the manager has registered "logger", the value lives with the manager and m_logger
        // is never read; otherwise the plain field is the only source.
        if (m_loggerIntercepted) {
            return (Log) instanceManager.onGet(this, "logger");
        }
        return m_logger;
    }

    /**
     * Field Interceptor : modify the field access (write)
     */
    void setLoggerValue(Log l) {
        // Writes follow the same split as reads: an intercepted write goes only to the manager, so
        // m_logger itself stays unset.
        if (m_loggerIntercepted) {
            instanceManager.onSet(this, "logger", l);
        } else {
            m_logger = l;
        }
    }

    /**
     * Field Interception Indicator : logger
     */
    private boolean m_loggerIntercepted;

    /**
     * Field Interceptor : mbeanServer
     */
    private javax.management.MBeanServer m_mbeanServer;

    /**
     * Field Interceptor : retrieve the field access (read)
     */
    javax.management.MBeanServer getMBeanServerValue() {
        // Same read split as the logger: the manager supplies the value once "mbeanServer" is
        // registered with it.
        if (m_mbeanServerIntercepted) {
            return (javax.management.MBeanServer) instanceManager.onGet(this,
                    "mbeanServer");
        }
        return m_mbeanServer;
    }

    /**
     * Field Interceptor : modify the field access (write)
     */
    void setMBeanServerValue(javax.management.MBeanServer ms) {
        if (m_mbeanServerIntercepted) {
            instanceManager.onSet(this, "mbeanServer", ms);
        } else {
            m_mbeanServer = ms;
        }
    }

    /**
     * Field Interception Indicator : mbeanServer
     */
    private boolean m_mbeanServerIntercepted;

    /**
     * Field Interceptor : serverProperties
     */
    private ServerProperties m_serverProperties;

    /**
     * Field Interceptor : retrieve the field access (read)
     */
    ServerProperties getServerPropertiesValue() {
        // Reads come from the manager when "serverProperties" is registered, and from the plain
        // field otherwise.
        if (m_serverPropertiesIntercepted) {
            return (ServerProperties) instanceManager.onGet(this,
                    "serverProperties");
        }
        return m_serverProperties;
    }

    /**
     * Field Interceptor : modify the field access (write)
     */
    void setServerPropertiesValue(
            ServerProperties sp) {
        if (m_serverPropertiesIntercepted) {
            instanceManager.onSet(this, "serverProperties", sp);
        } else {
            m_serverProperties = sp;
        }
    }

    /**
     * Field Interception Indicator : serverProperties
     */
    private boolean m_serverPropertiesIntercepted;

    /**
     * Field Interceptor : deploymentPlanDeployer
     */
    private IDeploymentPlanDeployer m_deploymentPlanDeployer;

    /**
     * Field Interceptor : retrieve the field access (read)
     */
    IDeploymentPlanDeployer getDeploymentPlanDeployerValue() {
        // The deployer is read from the manager when its field is registered there; the plain
        // field is used otherwise.
        if (m_deploymentPlanDeployerIntercepted) {
            return (IDeploymentPlanDeployer) instanceManager
                    .onGet(this, "deploymentPlanDeployer");
        }
        return m_deploymentPlanDeployer;
    }

    /**
     * Field Interceptor : modify the field access (write)
     */
    void setDeploymentPlanDeployerValue(
            IDeploymentPlanDeployer pdd) {
        if (m_deploymentPlanDeployerIntercepted) {
            instanceManager.onSet(this, "deploymentPlanDeployer", pdd);
        } else {
            m_deploymentPlanDeployer = pdd;
        }
    }

    /**
     * Field Interception Indicator : deploymentPlanDeployer
     */
    private boolean m_deploymentPlanDeployerIntercepted;

    /**
     * Constructor
     */
    public JOnASDeploymentPlan() {
        // The public constructor passes a null manager, so _setInstanceManager returns early,
        // every flag stays false and all accessors work on the plain fields.
        this(null);
    }

    /**
     * Constructor
     * 
     * @param instanceManager
     *            the instance manager.
     */
    private JOnASDeploymentPlan(
            org.apache.felix.ipojo.InstanceManager instanceManager) {
        // The manager and flags are recorded before the initial values below, so each initial
        // value is routed through onSet when its field is intercepted.
        this._setInstanceManager(instanceManager);
        // Init Fields
        this.setLoggerValue(LogFactory.getLog(JOnASDeploymentPlan.class));
        this.setMBeanServerValue(null);
        this.setServerPropertiesValue(null);
        this.setDeploymentPlanDeployerValue(null);
    }

    /**
     * Method Interceptor Indicator : start
     */
    private boolean m_startIntercepted;

    /**
     * Method Interceptor : start
     * 
     * @throws Exception
     */
    public void start() throws Exception {
        // Without interception doStart runs directly. With interception the manager is told of
        // entry, of normal exit, or of the thrown error, and the error is then rethrown to the
        // caller.
        if (!m_startIntercepted) {
            doStart();
        } else {
            try {
                // An empty argument array is passed because start takes no parameters.
                instanceManager.onEntry(this, "start", new Object[] {});
                doStart();
                instanceManager.onExit(this, "start", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "start", e);
                throw e;
            }
        }

    }

    /**
     * Registers this instance under the domain-based name so that its getters become readable as
     * MBean attributes. Any Exception is only logged, so a failed registration does not make start
     * throw. This includes a NullPointerException when the MBean server or properties were never
     * set, or a JMX error when the name is already registered.
     */
    private void doStart() throws Exception {
        // Register MBean
        try {
            ObjectName objectName = JonasObjectName
                    .deploymentPlan(this.getServerPropertiesValue()
                            .getDomainName());
            this.getMBeanServerValue().registerMBean(this, objectName);
        } catch (Exception e) {
            this.getLoggerValue().error(
                    "MBean registration error, {0}", e);
        }
    }

    /**
     * Method Interceptor Indicator : stop
     */
    private boolean m_stopIntercepted;

    /**
     * Method Interceptor : stop
     * 
     * @throws ServiceException
     */
    public void stop() throws ServiceException {
        // Same entry, exit and error pattern as start, wrapped around doStop.
        if (!m_stopIntercepted) {
            doStop();
        } else {
            try {
                instanceManager.onEntry(this, "stop", new Object[] {});
                doStop();
                instanceManager.onExit(this, "stop", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "stop", e);
                throw e;
            }
        }
    }

    /**
     * Rebuilds the name the same way as doStart, so it only finds the registered MBean if the
     * domain name is unchanged. Nothing is done when no MBean server was set, and any failure to
     * unregister is logged rather than thrown.
     */
    private void doStop() throws ServiceException {
        // Unregister the MBeans
        if (this.getMBeanServerValue() != null) {
            try {
                ObjectName objectName = JonasObjectName
                        .deploymentPlan(this.getServerPropertiesValue()
                                .getDomainName());
                this.getMBeanServerValue().unregisterMBean(objectName);
            } catch (Exception e) {
                this.getLoggerValue().error(
                        "MBean unregistration error, {0}", e);
            }
        }
    }

    /**
     * Method Interceptor Indicator : setMBeanServer
     */
    private boolean m_setMBeanServerIntercepted;

    /**
     * Method Interceptor : setMBeanServer
     * 
     * @param mbeanServer
     *            To be used by the current service to manage JMX resources
     */
    public void setMBeanServer(javax.management.MBeanServer mbeanServer) {
        // The key given to the manager joins the method name and the parameter type, with the dots
        // turned into underscores; _setInstanceManager looks up this same key.
        if (!m_setMBeanServerIntercepted) {
            doSetMBeanServer(mbeanServer);
        } else {
            try {
                instanceManager.onEntry(this, "setMBeanServer$javax_management_MBeanServer", new Object[] { mbeanServer });
                doSetMBeanServer(mbeanServer);
                instanceManager.onExit(this, "setMBeanServer$javax_management_MBeanServer", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "setMBeanServer$javax_management_MBeanServer", e);
                throw e;
            }
        }
    }

    /**
     * Stores the server through the field accessor, so an intercepted mbeanServer field is updated
     * via the manager rather than directly.
     */
    private void doSetMBeanServer(javax.management.MBeanServer mbeanServer) {
        this.setMBeanServerValue(mbeanServer);
    }

    /**
     * Method Interceptor Indicator : setServerProperties
     */
    private boolean m_setServerPropertiesIntercepted;

    /**
     * Method Interceptor : setServerProperties
     * 
     * @param serverProperties
     *            To be used by the current service to retrieve some properties
     */
    public void setServerProperties(
            ServerProperties serverProperties) {
        // Same guard pattern, keyed by the method name plus the ServerProperties type.
        if (!m_setServerPropertiesIntercepted) {
            doSetServerProperties(serverProperties);
        } else {
            try {
                instanceManager.onEntry(
                        this,
                        "setServerProperties$org_ow2_jonas_properties_ServerProperties",
                        new Object[] { serverProperties });
                doSetServerProperties(serverProperties);
                instanceManager
                        .onExit(this,
                                "setServerProperties$org_ow2_jonas_properties_ServerProperties",
                                null);
            } catch (Throwable e) {
                instanceManager
                        .onError(this,
                                "setServerProperties$org_ow2_jonas_properties_ServerProperties",
                                e);
                throw e;
            }
        }
    }

    /**
     * Goes through the field accessor, so doStart and doStop later read whatever value the manager
     * or field holds.
     */
    private void doSetServerProperties(ServerProperties serverProperties) {
        this.setServerPropertiesValue(serverProperties);
    }

    /**
     * Method Interceptor Indicator : setDeploymentPlanDeployer
     */
    private boolean m_setDeploymentPlanDeployerIntercepted;

    /**
     * Method Interceptor : setDeploymentPlanDeployer
     * 
     * @param deploymentPlanDeployer
     *            To be used by the current service to interact with the deployment plan engine
     */
    public void setDeploymentPlanDeployer(
            IDeploymentPlanDeployer deploymentPlanDeployer) {
        // Same guard pattern, keyed by the method name plus the deployer interface type.
        if (!m_setDeploymentPlanDeployerIntercepted) {
            doSetDeploymentPlanDeployer(deploymentPlanDeployer);
        } else {
            try {
                instanceManager
                        .onEntry(
                                this,
                                "setDeploymentPlanDeployer$org_ow2_util_plan_deployer_api_IDeploymentPlanDeployer",
                                new Object[] { deploymentPlanDeployer });
                doSetDeploymentPlanDeployer(deploymentPlanDeployer);
                instanceManager
                        .onExit(this,
                                "setDeploymentPlanDeployer$org_ow2_util_plan_deployer_api_IDeploymentPlanDeployer",
                                null);
            } catch (Throwable e) {
                instanceManager
                        .onError(this,
                                "setDeploymentPlanDeployer$org_ow2_util_plan_deployer_api_IDeploymentPlanDeployer",
                                e);
                throw e;
            }
        }
    }

    /**
     * The stored deployer is the one both plan getters delegate to.
     */
    private void doSetDeploymentPlanDeployer(
            IDeploymentPlanDeployer deploymentPlanDeployer) {
        this.setDeploymentPlanDeployerValue(deploymentPlanDeployer);
    }

    /**
     * Method Interceptor Indicator : getDeploymentPlansCount
     */
    private boolean m_getDeploymentPlansCountIntercepted;

    /**
     * Method Interceptor : getDeploymentPlansCount
     * 
     * @return The number of plans known by the deployer
     */
    public Integer getDeploymentPlansCount() {
        // The result is passed to onExit before it is returned, so the manager also sees the
        // count.
        if (!m_getDeploymentPlansCountIntercepted) {
            return doGetDeploymentPlansCount();
        } else {
            try {
                instanceManager.onEntry(this, "getDeploymentPlansCount", new Object[] {});
                Integer result = doGetDeploymentPlansCount();
                instanceManager.onExit(this, "getDeploymentPlansCount", result);
                return result;
            } catch (Throwable e) {
                instanceManager.onError(this, "getDeploymentPlansCount", e);
                throw e;
            }
        }
    }

    /**
     * Delegates straight to the deployer and requires that setDeploymentPlanDeployer has supplied
     * one first.
     */
    private Integer doGetDeploymentPlansCount() {
        return this.getDeploymentPlanDeployerValue()
                .getDeploymentPlansCount();
    }

    /**
     * Method Interceptor Indicator : getDeploymentPlans
     */
    private boolean m_getDeploymentPlansIntercepted;

    /**
     * Method Interceptor : getDeploymentPlans
     * 
     * @return The list of all Deployment Plans paths known by the deployer
     */
    public String[] getDeploymentPlans() {
        // Same pattern as the count getter, with the array passed to onExit.
        if (!m_getDeploymentPlansIntercepted) {
            return doGetDeploymentPlans();
        } else {
            try {
                instanceManager.onEntry(this, "getDeploymentPlans", new Object[] {});
                String[] result = doGetDeploymentPlans();
                instanceManager.onExit(this, "getDeploymentPlans", result);
                return result;
            } catch (Throwable e) {
                instanceManager.onError(this, "getDeploymentPlans", e);
                throw e;
            }
        }
    }

    /**
     * Copies the deployer's URL list into an array of the same size, in iteration order. For
     * example, a list of two paths gives a two-element array in that order, and an empty list
     * gives an empty array. The array matches the String[] type that the MBean getter declares.
     */
    private String[] doGetDeploymentPlans() {
        //Convert the collection to a String[]
        List<String> planPaths = this.getDeploymentPlanDeployerValue()
                .getDeploymentPlansUrls();
        String[] result = new String[planPaths.size()];
        int i = 0;
        for (String path : planPaths) {
            result[i++] = path;
        }
        return result;
    }

    /**
     * Set the instance manager.
     * 
     * @param instanceManager
     *            the instance manager.
     */
    private void _setInstanceManager(
            org.apache.felix.ipojo.InstanceManager instanceManager) {

        // A null manager means the object was built with the public constructor; nothing is
        // recorded and all flags keep their default of false.
        if (instanceManager == null) {
            return;
        }

        this.instanceManager = instanceManager;
        // Getting Fields Interception Information
        Set registredFields = this.instanceManager.getRegistredFields();
        if (registredFields != null) {
            if (registredFields.contains("deploymentPlanDeployer")) {
                this.m_deploymentPlanDeployerIntercepted = true;
            }
            if (registredFields.contains("logger")) {
                this.m_loggerIntercepted = true;
            }
            if (registredFields.contains("mbeanServer")) {
                this.m_mbeanServerIntercepted = true;
            }
            if (registredFields.contains("serverProperties")) {
                this.m_serverPropertiesIntercepted = true;
            }
        }
        // Getting Methods Interception Information
        Set registredMethods = this.instanceManager.getRegistredMethods();
        if (registredMethods != null) {
            if (registredMethods.contains("start")) {
                this.m_startIntercepted = true;
            }
            if (registredMethods.contains("stop")) {
                this.m_stopIntercepted = true;
            }
            if (registredMethods
                    .contains("setMBeanServer$javax_management_MBeanServer")) {
                this.m_setMBeanServerIntercepted = true;
            }
            if (registredMethods
                    .contains("setServerProperties$org_ow2_jonas_properties_ServerProperties")) {
                this.m_setServerPropertiesIntercepted = true;
            }
            if (registredMethods
                    .contains("setDeploymentPlanDeployer$org_ow2_util_plan_deployer_api_IDeploymentPlanDeployer")) {
                this.m_setDeploymentPlanDeployerIntercepted = true;
            }
            if (registredMethods.contains("getDeploymentPlansCount")) {
                this.m_getDeploymentPlansCountIntercepted = true;
            }
            if (registredMethods.contains("getDeploymentPlans")) {
                this.m_getDeploymentPlansIntercepted = true;
            }
        }
    }

    /**
     * Gets the iPOJO {@link ComponentInstance} of this pojo object.
     * 
     * @return the iPOJO {@link ComponentInstance} of this pojo object.
     */
    public ComponentInstance getComponentInstance() {
        // Returns the manager itself as the component instance; this is null when the object was
        // built with the public constructor.
        return instanceManager;
    }

}
