/*
 * Base for the result of an API call, pairing the request that produced it with a numeric status
 * and an optional error message. Subclasses add their payload, and the predicates below classify
 * the status by HTTP range.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;

public abstract class ApiResult<T extends ApiRequest> {

    /**
     * The request that generated the result.
     */
    private T request;

    /**
     * The call status.  Normally matches an HTTP status code.
     */
    private int status;

    /**
     * An error message holding details on failed requests.
     */
    private ErrorMessage errorMessage;

    public ApiResult() {
    }

    public T getRequest() {
        return request;
    }

    public void setRequest(T request) {
        this.request = request;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * status stays 0 until set, so a fresh result reports neither success nor not-found.
     */
    public boolean isSuccess() {
        return isSuccessStatus(getStatus());
    }

    public boolean isNotFound() {
        return isNotFoundStatus(getStatus());
    }

    /**
     * Half-open ranges: 200 through 299 is success, 400 through 499 client failure and 500 through
     * 599 server failure; 404 counts as both a client failure and not-found.
     */
    protected boolean isSuccessStatus(int status) {
        return status >= 200 && status < 300;
    }

    protected boolean isClientFailureStatus(int status) {
        return status >= 400 && status < 500;
    }

    protected boolean isNotFoundStatus(int status) {
        return status == 404;
    }

    protected boolean isServerFailureStatus(int status) {
        return status >= 500 && status < 600;
    }
}
