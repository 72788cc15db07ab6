/*
 * Lists the states an application process request can be in, each with a display text from
 * getText(); for example, AWAITING_APPROVAL gives "Awaiting Approval".
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

public enum ApplicationProcessRequestStatus {
    APPROVAL_REJECTED("Approval Rejected"),
    AWAITING_APPROVAL("Awaiting Approval"),
    FAILURE("Failure"),
    RUNNING("Running"),
    SCHEDULED("Scheduled"),
    SUCCESS("Success"),
    CANCELLED("Cancelled"),
    UNKNOWN("Unknown");

    final private String text;

    ApplicationProcessRequestStatus(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
