/*
 * Sorts reporting requests into per-environment buckets keyed only by environment id. add finds or
 * creates the bucket while holding the map's lock, then appends the request under that same lock.
 * getEnvironmentDeployments takes a snapshot of the buckets under the same lock.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ReportingApplicationProcessRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EnvironmentDeploymentsMap {
    // map of <envId, EnvironmentDeployments>
    private final Map<String, EnvironmentDeployments> map = new HashMap<String, EnvironmentDeployments>();

    /**
     * The name and application arguments matter only for the first request seen for an envId. A
     * later request with the same envId but a different application still lands in the bucket
     * created first, under the first application's details.
     */
    private EnvironmentDeployments getEnvironmentDeployments(String envId, String envName, String appId, String appName) {
        synchronized (map) {
            EnvironmentDeployments deployments = map.get(envId);
            
            if (deployments == null) {
                deployments = new EnvironmentDeployments(envId, envName, appId, appName);
                map.put(envId, deployments);
            }
            
            return deployments;
        }
    }

    List<EnvironmentDeployments> getEnvironmentDeployments() {
        synchronized (map) {
            return new ArrayList<EnvironmentDeployments>(map.values());
        }
    }

    public void add(ReportingApplicationProcessRequest request) {
        EnvironmentDeployments deploys = getEnvironmentDeployments(request.getEnvId(),
                request.getEnvName(), request.getAppId(), request.getAppName());
        // The append runs under the map lock, since other callers may be adding to the same bucket
        // at the same time.
        synchronized (map) {
            deploys.add(request);
        }
    }
}
