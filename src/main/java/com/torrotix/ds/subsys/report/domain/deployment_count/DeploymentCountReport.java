/*
 * Counts the deployments of each environment per time bucket. Successful and failed
 * deployments are both counted by default, as are deployments still executing and scheduled ones
 * that never started.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeploymentCountReport extends DeploymentAggregationReport {

    private static final long serialVersionUID = 1L;

    public DeploymentCountReport(String name, String description, String owner, boolean shared,
            Map<String, String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    public DeploymentCountReport(UUID id, String name, String description, String owner,
            Date createdDate, boolean shared, boolean system, Map<String, String> props,
            List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    @Override
    protected DeploymentAggregationType getAggregationType() {
        return DeploymentAggregationType.COUNT;
    }

    @Override
    protected DeploymentStatusCriteria getDefaultStatusCriteria() {
        return DeploymentStatusCriteria.BOTH;
    }
}
