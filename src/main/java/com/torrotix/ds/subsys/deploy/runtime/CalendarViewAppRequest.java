/*
 * An application process request as the calendar view lists it: the calendar entry that schedules
 * it, the request, and the ids, names and security resource ids of its application, environment,
 * process and snapshot, read in one query so the view needs no entity loads. The security
 * resource ids let the view show only what the user may read.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import java.util.UUID;

public class CalendarViewAppRequest extends CalendarViewRequest {

    private UUID applicationProcessId;
    private Integer applicationProcessVersion;
    private UUID snapshotId;
    private String snapshotName;
    private Boolean onlyChanged;
    private UUID deploymentRequestId;

    public UUID getApplicationProcessId() {
        return applicationProcessId;
    }

    public void setApplicationProcessId(UUID applicationProcessId) {
        this.applicationProcessId = applicationProcessId;
    }

    public Integer getApplicationProcessVersion() {
        return applicationProcessVersion;
    }

    public void setApplicationProcessVersion(Integer applicationProcessVersion) {
        this.applicationProcessVersion = applicationProcessVersion;
    }

    public UUID getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(UUID snapshotId) {
        this.snapshotId = snapshotId;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public Boolean getOnlyChanged() {
        return onlyChanged;
    }

    public void setOnlyChanged(Boolean onlyChanged) {
        this.onlyChanged = onlyChanged;
    }

    public UUID getDeploymentRequestId() {
        return deploymentRequestId;
    }

    public void setDeploymentRequestId(UUID deploymentRequestId) {
        this.deploymentRequestId = deploymentRequestId;
    }
}
