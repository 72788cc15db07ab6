/*
 * What the calendar view lists for every scheduled request, application or component process
 * alike: the calendar entry, the request, its application and environment with their security
 * resource ids, and the trace, approval and user of the request.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import java.util.UUID;

/**
 * Abstract, yet it declares no abstract methods: it only holds the columns shared by
 * CalendarViewAppRequest and CalendarViewCompRequest, which add their own fields. It keeps
 * Object's identity-based equals and hashCode, so two instances filled from the same entry and
 * request are still distinct in sets and maps.
 */
public abstract class CalendarViewRequest {

    /**
     * Every field is a boxed type or a String, so any column the filling code leaves unset stays
     * null rather than 0 or false.
     */
    private UUID entryId;
    private String entryName;
    /**
     * Unboxing a null here, as in long t = getScheduledDate(), throws NullPointerException, so
     * callers must check for null first.
     */
    private Long scheduledDate;
    /**
     * A null fired is neither true nor false; Boolean.TRUE.equals(getFired()) treats it as not
     * fired without risking an unboxing failure.
     */
    private Boolean fired;
    private UUID requestId;
    private Long submittedTime;
    private UUID applicationId;
    private String applicationName;
    /**
     * The security resource ids are held as Strings, unlike the UUID entity ids beside them, so
     * they can't be compared with those ids directly.
     */
    private String applicationSecResourceId;
    private UUID environmentId;
    private String environmentName;
    private String environmentColor;
    private String environmentSecResourceId;
    /**
     * Held apart from entryId; nothing in this class sets one from the other or checks that they
     * match.
     */
    private UUID calendarEntryId;
    private UUID traceId;
    private UUID approvalId;
    /**
     * Like fired, a Boolean that may be null, so a plain if (getApprovalFailed()) can throw.
     */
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

    public UUID getTraceId() {
        return traceId;
    }

    public void setTraceId(UUID traceId) {
        this.traceId = traceId;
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

    /**
     * Only the concrete class name and the two ids appear, so logged rows show no names. A row
     * with neither id set prints CalendarViewAppRequest{entry=null, request=null}.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{entry=" + entryId + ", request=" + requestId + "}";
    }
}
