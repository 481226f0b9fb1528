/*
 * Stand-in for the maker's deployment plan deployer: it knows the deployment plans of a folder.
 */
package org.ow2.util.plan.deployer.api;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Knows the XML files of a folder as deployment plans, read when asked.
 */
public class DirectoryDeploymentPlanDeployer implements IDeploymentPlanDeployer {

    private final File directory;

    public DirectoryDeploymentPlanDeployer(final File directory) {
        this.directory = directory;
    }

    public int getDeploymentPlansCount() {
        return getDeploymentPlansUrls().size();
    }

    /**
     * @return the file URLs of the folder's XML files, in name order
     */
    public List<String> getDeploymentPlansUrls() {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".xml"));
        List<String> urls = new ArrayList<String>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                urls.add(file.toURI().toString());
            }
        }
        return urls;
    }
}
