/*
 * Reads the "X-UCD-Request-ID" and "X-UCD-Request-Attempt" headers of one Netty HTTP request
 * lazily, parsing each on first use and keeping both the parsed value and the raw header text in
 * fields. The get methods throw a RuntimeException on a malformed header, and the safe variants
 * wrap them and turn that failure into null or 0. A header is looked up again on every call until
 * it has been seen non-empty, because an absent header leaves the field in its not-yet-read state.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.commons.util.UUIDUtil;

import io.netty.handler.codec.http.HttpRequest;

import java.util.UUID;

import org.apache.log4j.Logger;

public class HttpRequestHelper {
    private static final Logger log = Logger.getLogger(HttpRequestHelper.class);

    /**
     * Sentinel meaning "not read yet, or header absent"; getRequestId tests it with ==, so only
     * this exact instance counts as unread.
     */
    private static final UUID undefined = UUIDUtil.fromString("04AA1BE1-3FFA-4474-B64F-EBDC5024ADE2");

    private HttpRequest request;
    private UUID requestId;
    private int requestAttempt;
    private String rawRequestId;
    private String rawRequestAttempt;

    public HttpRequestHelper(HttpRequest request) {
        this.request = request;
        this.requestId = undefined;
        // -1 marks the attempt header as unread or absent; a successfully parsed attempt is always
        // at least 1, so the two cannot be confused.
        this.requestAttempt = -1;
    }

    /* methods to provide info about the request ID and attempt number */

    /**
     * Returns the request ID, or null if the request ID
     * is present but not valid. This is the same as
     * getRequestId(), except that it catches any
     * RuntimeException and returns null instead.
     *
     * @return request ID, or null if invalid
     */
    public UUID safeGetRequestId() {
        try {
            // Only the first failing call reaches the catch below, because a failed parse leaves
            // requestId null and later calls return that null without throwing.
            return getRequestId();
        }
        catch (RuntimeException ex) {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring invalid request ID: id=" + rawRequestId, ex);
            }
            // handle silently
            return null;
        }
    }

    /**
     * Returns the request attempt number, or 0 if the request
     * attempt number is present but not valid. This is the same
     * as getRequestAttempt(), except that it catches any RuntimeException
     * and returns 0 instead.
     *
     * @return request attempt number, or 0 if invalid
     */
    public int safeGetRequestAttempt() {
        try {
            // As with the ID, only the first failing call throws; afterwards the stored 0 is
            // returned directly.
            return getRequestAttempt();
        }
        catch (RuntimeException ex) {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring invalid request attempt: n=" + rawRequestAttempt, ex);
            }
            // handle silently
            return 0;
        }
    }

    /**
     * Returns the request ID from the request. If
     * the request ID is not present, then the
     * undefined marker ID is returned.
     *
     * @return request ID, or the undefined marker ID if not present
     *
     * @throws RuntimeException if the request ID
     *   header is present but is not a valid UUID
     */
    public UUID getRequestId() {
        if (requestId == undefined) {
            rawRequestId = request.headers().get("X-UCD-Request-ID");
            if (rawRequestId != null && !rawRequestId.isEmpty()) {
                // Cleared before parsing so that a malformed header leaves requestId null rather
                // than the sentinel; later calls then skip the lookup and return null.
                requestId = null;
                try {
                    requestId = UUIDUtil.fromString(rawRequestId);
                }
                catch (IllegalArgumentException ouch) {
                    throw new RuntimeException("invalid request ID: id=" + rawRequestId, ouch);
                }
            }
        }

        return requestId;
    }

    /**
     * Returns the request attempt number from the request.
     * If the attempt number is not present, then -1
     * is returned.
     *
     * @return request attempt number, -1 if absent
     *
     * @throws RuntimeException if the attempt number
     *   header is present but it can not be parsed
     */
    public int getRequestAttempt() {
        if (requestAttempt == -1) {
            rawRequestAttempt = request.headers().get("X-UCD-Request-Attempt");
            if (rawRequestAttempt != null && !rawRequestAttempt.isEmpty()) {
                // Preset to 0 so any failure below leaves 0 stored: e.g. a header of "3" yields 3,
                // while "0", "-2" or "abc" leave 0 and throw, and later calls return 0.
                requestAttempt = 0;
                try {
                    requestAttempt = Integer.parseInt(rawRequestAttempt);
                    if (requestAttempt <= 0) {
                        requestAttempt = 0;
                        throw new RuntimeException("invalid request attempt: n=" + rawRequestAttempt);
                    }
                }
                catch (IllegalArgumentException ouch) {
                    throw new RuntimeException("invalid request attempt: n=" + rawRequestAttempt,
                                               ouch);
                }
            }
        }

        return requestAttempt;
    }
}
