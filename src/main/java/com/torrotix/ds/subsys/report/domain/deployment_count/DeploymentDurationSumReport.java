/*
 * Sums the durations of the finished deployments of each environment per time bucket, by
 * default only the successful ones.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Differs from DeploymentDurationAverageReport only in its aggregation type: getAggregationType
 * returns DURATION_SUM, so each bucket is aggregated as a sum rather than an average. The default
 * criteria stays SUCCESS, unlike DeploymentCountReport, which defaults to BOTH. Both constructors
 * pass their arguments straight to DeploymentAggregationReport, the long one for a report that
 * already has an id, created date and system flag.
 */
public class DeploymentDurationSumReport extends DeploymentAggregationReport {

    private static final long serialVersionUID = 1L;

    public DeploymentDurationSumReport(String name, String description, String owner, boolean shared,
            Map<String, String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    public DeploymentDurationSumReport(UUID id, String name, String description, String owner,
            Date createdDate, boolean shared, boolean system, Map<String, String> props,
            List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    @Override
    protected DeploymentAggregationType getAggregationType() {
        return DeploymentAggregationType.DURATION_SUM;
    }

    @Override
    protected DeploymentStatusCriteria getDefaultStatusCriteria() {
        return DeploymentStatusCriteria.SUCCESS;
    }
}
