/*
 * Stand-in for the maker's deployment plan deployer API: the two calls the deployment plan MBean
 * makes.
 */
package org.ow2.util.plan.deployer.api;

import java.util.List;

/**
 * The deployer of deployment plans.
 */
public interface IDeploymentPlanDeployer {

    /**
     * @return the number of plans known
     */
    int getDeploymentPlansCount();

    /**
     * @return the URLs of the plans known
     */
    List<String> getDeploymentPlansUrls();
}
