/*
 * A component process request as the calendar view lists it: the calendar entry that schedules
 * it, the request, and the ids, names and security resource ids of its application, environment,
 * component, version and resource, read in one query so the view needs no entity loads. The
 * security resource ids let the view show only what the user may read.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import java.util.UUID;

public class CalendarViewCompRequest {

    private UUID entryId;
    private String entryName;
    private Long scheduledDate;
    private Boolean fired;
    private UUID requestId;
    private Long submittedTime;
    private UUID applicationId;
    private String applicationName;
    private String applicationSecResourceId;
    private UUID environmentId;
    private String environmentName;
    private String environmentColor;
    private String environmentSecResourceId;
    private UUID calendarEntryId;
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
    private UUID traceId;
    private UUID parentRequestId;
    private UUID approvalId;
    private Boolean approvalFailed;
    private String userName;
    private String userActualName;

    public UUID getEntryId() {
        return entryId;
    }

    public void setEntryId(UUID entryId) {
        this.entryId = entryId;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public Long getScheduledDate() {
        return scheduledDate;
    }

    public void setScheduledDate(Long scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public Boolean getFired() {
        return fired;
    }

    public void setFired(Boolean fired) {
        this.fired = fired;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public Long getSubmittedTime() {
        return submittedTime;
    }

    public void setSubmittedTime(Long submittedTime) {
        this.submittedTime = submittedTime;
    }

    public UUID getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(UUID applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationSecResourceId() {
        return applicationSecResourceId;
    }

    public void setApplicationSecResourceId(String applicationSecResourceId) {
        this.applicationSecResourceId = applicationSecResourceId;
    }

    public UUID getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(UUID environmentId) {
        this.environmentId = environmentId;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public String getEnvironmentColor() {
        return environmentColor;
    }

    public void setEnvironmentColor(String environmentColor) {
        this.environmentColor = environmentColor;
    }

    public String getEnvironmentSecResourceId() {
        return environmentSecResourceId;
    }

    public void setEnvironmentSecResourceId(String environmentSecResourceId) {
        this.environmentSecResourceId = environmentSecResourceId;
    }

    public UUID getCalendarEntryId() {
        return calendarEntryId;
    }

    public void setCalendarEntryId(UUID calendarEntryId) {
        this.calendarEntryId = calendarEntryId;
    }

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

    public UUID getTraceId() {
        return traceId;
    }

    public void setTraceId(UUID traceId) {
        this.traceId = traceId;
    }

    public UUID getParentRequestId() {
        return parentRequestId;
    }

    public void setParentRequestId(UUID parentRequestId) {
        this.parentRequestId = parentRequestId;
    }

    public UUID getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(UUID approvalId) {
        this.approvalId = approvalId;
    }

    public Boolean getApprovalFailed() {
        return approvalFailed;
    }

    public void setApprovalFailed(Boolean approvalFailed) {
        this.approvalFailed = approvalFailed;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserActualName() {
        return userActualName;
    }

    public void setUserActualName(String userActualName) {
        this.userActualName = userActualName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{entry=" + entryId + ", request=" + requestId + "}";
    }
}
