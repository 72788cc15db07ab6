/*
 * A component process request as the calendar view lists it: the calendar entry that schedules
 * it, the request, and the ids, names and security resource ids of its application, environment,
 * component, version and resource, read in one query so the view needs no entity loads. The
 * security resource ids let the view show only what the user may read.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import java.util.UUID;

public class CalendarViewCompRequest extends CalendarViewRequest {

    private UUID componentId;
    private String componentName;
    private String componentSecResourceId;
    private UUID componentProcessId;
    private Integer componentProcessVersion;
    private UUID versionId;
    private String versionName;
    private UUID resourceId;
    private String resourceName;
    private String resourceSecResourceId;
    private UUID parentRequestId;

    public UUID getComponentId() {
        return componentId;
    }

    public void setComponentId(UUID componentId) {
        this.componentId = componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentSecResourceId() {
        return componentSecResourceId;
    }

    public void setComponentSecResourceId(String componentSecResourceId) {
        this.componentSecResourceId = componentSecResourceId;
    }

    public UUID getComponentProcessId() {
        return componentProcessId;
    }

    public void setComponentProcessId(UUID componentProcessId) {
        this.componentProcessId = componentProcessId;
    }

    public Integer getComponentProcessVersion() {
        return componentProcessVersion;
    }

    public void setComponentProcessVersion(Integer componentProcessVersion) {
        this.componentProcessVersion = componentProcessVersion;
    }

    public UUID getVersionId() {
        return versionId;
    }

    public void setVersionId(UUID versionId) {
        this.versionId = versionId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public UUID getResourceId() {
        return resourceId;
    }

    public void setResourceId(UUID resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceSecResourceId() {
        return resourceSecResourceId;
    }

    public void setResourceSecResourceId(String resourceSecResourceId) {
        this.resourceSecResourceId = resourceSecResourceId;
    }

    public UUID getParentRequestId() {
        return parentRequestId;
    }

    public void setParentRequestId(UUID parentRequestId) {
        this.parentRequestId = parentRequestId;
    }
}
