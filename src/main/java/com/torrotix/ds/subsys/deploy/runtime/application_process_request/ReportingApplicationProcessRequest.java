/*
 * Turns one positional row of reporting query results into a request record, then derives a
 * display status, a duration and an output row from it. The Object[] constructor reads each column
 * by the index constants below and converts the text and number columns into enums, Longs and a
 * tri-state approval flag. getStatus and its two private helpers rank the signals in a fixed
 * order: the execution result first, then the raw workflow status, then the approval flag. toRow
 * and getDurationInMillis are computed on each call from the current field values, so setters
 * called after construction change their output.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;

public class ReportingApplicationProcessRequest {
    private String requestId;
    private String appId;
    private String appName;
    private String userId;
    private String userName;
    private String actualName;
    private String envId;
    private String envResourceId;
    private String envName;
    private long scheduledTime;
    private Long startedTime;
    private Long endedTime;
    private ExecutionStatus status;
    private ExecutionResult result;
    /**
     * Tri-state flag set only by the Object[] constructor: TRUE or FALSE when the approval column
     * holds text, null when it is empty. getStatus reads it only when there is no result and no
     * raw status.
     */
    Boolean approvalFailed;
    
    /**
     * Positions in the row passed to the Object[] constructor; that constructor never reads
     * position 4.
     */
    public static final int APR_ID = 0;
    public static final int APR_USR_ID = 1;
    public static final int APR_SCHED_TIME = 2;
    public static final int APR_ENV_ID = 3;
    public static final int APP_ID = 5;
    public static final int APP_NAME = 6;
    public static final int ENV_NAME = 7;
    public static final int ENV_RESOURCE_ID = 8;
    public static final int SU_USR_NAME = 9;
    public static final int SU_ACTUAL_NAME = 10;
    public static final int APPROVAL_FAIL = 11;
    public static final int WF_RESULT = 12;
    public static final int WF_STATUS = 13;
    public static final int WF_START_TIME = 14;
    public static final int WF_END_TIME = 15;
    
    public ReportingApplicationProcessRequest() {}
    
    /**
     * The row must hold at least 16 elements, because index 15 is read. Every text column must be
     * a String or null, or the cast throws ClassCastException. A null scheduled time makes
     * readLong return null, which then fails when unboxed for the primitive setter.
     */
    public ReportingApplicationProcessRequest(Object[] data) {
        setRequestId((String)data[APR_ID]);
        setAppId((String)data[APP_ID]);
        setAppName((String)data[APP_NAME]);
        setUserId((String)data[APR_USR_ID]);
        setUserName((String)data[SU_USR_NAME]);
        setActualName((String)data[SU_ACTUAL_NAME]);
        setEnvId((String)data[APR_ENV_ID]);
        setEnvResourceId((String)data[ENV_RESOURCE_ID]);
        setEnvName((String)data[ENV_NAME]);
        setScheduledTime(readLong(data[APR_SCHED_TIME]));
        
        String fail = (String)data[APPROVAL_FAIL];
        // Only "Y", in any case, gives TRUE. Any other text, such as "N" or "x", gives FALSE,
        // which getStatus later reports as AWAITING_APPROVAL.
        approvalFailed = fail != null ? Boolean.valueOf("Y".equalsIgnoreCase(fail)) : null;
        
        String execResult = (String)data[WF_RESULT];
        // valueOf requires the exact constant name and throws IllegalArgumentException on any
        // other text.
        setResult(execResult != null ? ExecutionResult.valueOf(execResult) : null);
        
        String execStatus = (String)data[WF_STATUS];
        setRawStatus(execStatus != null ? ExecutionStatus.valueOf(execStatus) : null);
        
        setStartedTime(readLong(data[WF_START_TIME]));
        setEndedTime(readLong(data[WF_END_TIME]));
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getActualName() {
        return actualName;
    }

    public void setActualName(String actualName) {
        this.actualName = actualName;
    }

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    public String getEnvResourceId() {
        return envResourceId;
    }

    public void setEnvResourceId(String envResourceId) {
        this.envResourceId = envResourceId;
    }

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(long scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public Long getStartedTime() {
        return startedTime;
    }

    public void setStartedTime(Long startedTime) {
        this.startedTime = startedTime;
    }

    public Long getEndedTime() {
        return endedTime;
    }

    public void setEndedTime(Long endedTime) {
        this.endedTime = endedTime;
    }

    public ExecutionStatus getRawStatus() {
        return status;
    }
    
    public void setRawStatus(ExecutionStatus status) {
        this.status = status;
    }

    public ExecutionResult getResult() {
        return result;
    }

    public void setResult(ExecutionResult result) {
        this.result = result;
    }

    /**
     * Builds twelve values in a fixed order that callers depend on. The scheduled, started and
     * ended times appear twice, at positions 2 to 4 and again at 9 to 11. The status is turned
     * into its text form, and a null start or end time stays null in the row.
     */
    public Object[] toRow(String userDisplayName) {
        return new Object[] { getAppName(), getEnvName(), getScheduledTime(), getStartedTime(), getEndedTime(), 
                userDisplayName, String.valueOf(getStatus()), getRequestId(), getDurationInMillis(),
                getScheduledTime(), getStartedTime(), getEndedTime() };
    }

    /**
     * Accepts a Long as it is and truncates any other Number through longValue. Anything else is
     * converted to text, cut at the first '.', and parsed, so "1500.75" gives 1500. Text that does
     * not parse throws NumberFormatException, and null gives null.
     */
    protected Long readLong(Object obj) {
        if (obj instanceof Long) {
            return (Long)obj;
        }
        if (obj instanceof Number) {
            return ((Number)obj).longValue();
        }
        if (obj != null) {
            String longStr = String.valueOf(obj);
            if (longStr.contains(".")) {
                longStr = longStr.substring(0, longStr.indexOf("."));
            }
            return Long.valueOf(longStr);
        }
        return null;
    }
    
    /**
     * Returns zero when the request never started. With both times set, the result is end minus
     * start, for example 4500 - 1000 = 3500. With only a start time it measures up to the current
     * clock, so repeated calls keep growing.
     */
    public long getDurationInMillis() {
        long duration = 0;
        if (getStartedTime() != null) {
            if (getEndedTime() != null) {
                duration = getEndedTime() - getStartedTime();
            }
            else {
                duration = System.currentTimeMillis() - getStartedTime();
            }
        }
        return duration;
    }
    
    public boolean isExecutionComplete() {
        return ExecutionStatus.CLOSED.equals(getRawStatus());
    }
    
    /**
     * Requires a CLOSED raw status together with a result that is neither FAULTED nor CANCELED.
     */
    public boolean isSuccess() {
        return isExecutionComplete() && !isFailed() && !isCancelled();
    }
    
    public boolean isFailed() {
        return ExecutionResult.FAULTED.equals(getResult());
    }
    
    public boolean isCancelled() {
        return ExecutionResult.CANCELED.equals(getResult());
    }

    /**
     * The result wins over the raw status. A CLOSED request whose result is CANCELED reports
     * CANCELLED, not SUCCESS. The approval flag is consulted only when both the result and the raw
     * status are absent.
     */
    public ApplicationProcessRequestStatus getStatus() {
        ApplicationProcessRequestStatus result;
        
        if (isFailed()) {
            result = ApplicationProcessRequestStatus.FAILURE;
        }
        else if (isCancelled()) {
            result = ApplicationProcessRequestStatus.CANCELLED;
        }
        else if (getRawStatus() != null) {
            result = getProcessRequestStatusForExecutionStatus();
        }
        else {
            result = getProcessRequestStatusFromApprovalState();
        }
        return result;
    }

    /**
     * A rejected approval gives APPROVAL_REJECTED, and a non-rejected one gives AWAITING_APPROVAL.
     * When there is no approval data at all, the request counts as SCHEDULED.
     */
    private ApplicationProcessRequestStatus getProcessRequestStatusFromApprovalState() {
        ApplicationProcessRequestStatus result;
        
        if (approvalFailed != null) {
            if (approvalFailed) {
                result = ApplicationProcessRequestStatus.APPROVAL_REJECTED;
            }
            else {
                result = ApplicationProcessRequestStatus.AWAITING_APPROVAL;
            }
        }
        else {
            result = ApplicationProcessRequestStatus.SCHEDULED;
        }
        return result;
    }

    /**
     * Reached only with a non-null raw status, because a switch on null would throw. CANCELING and
     * COMPENSATING count as failure, FAULTING still counts as running, and any constant not listed
     * maps to UNKNOWN.
     */
    private ApplicationProcessRequestStatus getProcessRequestStatusForExecutionStatus() {
        ApplicationProcessRequestStatus result;
        switch (getRawStatus()) {
            case CANCELING:
            case COMPENSATING:
                result = ApplicationProcessRequestStatus.FAILURE;
                break;
            case CLOSED:
                result = ApplicationProcessRequestStatus.SUCCESS;
                break;
            case FAULTING:
            case EXECUTING:
            case INITIALIZED:
            case UNINITIALIZED:
                result = ApplicationProcessRequestStatus.RUNNING;
                break;
            default:
                result = ApplicationProcessRequestStatus.UNKNOWN;
                break;
        }
        return result;
    }
}
