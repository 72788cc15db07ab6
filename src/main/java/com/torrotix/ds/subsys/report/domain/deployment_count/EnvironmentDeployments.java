/*
 * Groups deployment requests under one environment and application pair. The identifiers and names
 * are fixed at construction, and requests are appended one at a time. Readers get a copy of the
 * request list, so changing a returned list never changes the stored one.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ReportingApplicationProcessRequest;

import java.util.ArrayList;
import java.util.List;

class EnvironmentDeployments {
    private final String envId;
    private final String envName;
    private final String appId;
    private final String appName;

    private final List<ReportingApplicationProcessRequest> requests = new ArrayList<ReportingApplicationProcessRequest>();

    EnvironmentDeployments(String envId, String envName, String appId, String appName) {
        this.envId = envId;
        this.envName = envName;
        this.appId = appId;
        this.appName = appName;
    }

    String getEnvironmentId() {
        return envId;
    }

    String getEnvironmentName() {
        return envName;
    }

    String getApplicationId() {
        return appId;
    }

    String getApplicationName() {
        return appName;
    }

    /**
     * Appends without checking for duplicates or null. The backing ArrayList has no locking of its
     * own, so concurrent adds depend on the caller.
     */
    void add(ReportingApplicationProcessRequest request) {
        requests.add(request);
    }

    List<ReportingApplicationProcessRequest> getRequests() {
        return new ArrayList<ReportingApplicationProcessRequest>(requests);
    }
}
