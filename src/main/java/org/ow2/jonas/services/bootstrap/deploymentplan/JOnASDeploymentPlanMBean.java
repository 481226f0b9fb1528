package org.ow2.jonas.services.bootstrap.deploymentplan;

/**
 * Management interface of the deployment plans.
 */
public interface JOnASDeploymentPlanMBean {

    /**
     * @return The number of plans known by the deployer
     */
    Integer getDeploymentPlansCount();

    /**
     * @return The list of all Deployment Plans paths known by the deployer
     */
    String[] getDeploymentPlans();
}
