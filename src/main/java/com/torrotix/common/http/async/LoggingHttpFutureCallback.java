/*
 * Turns the outcome of one asynchronous HTTP request into a Status for a CompletedCallback,
 * logging the outcome as it goes. Exactly one of completed, failed or cancelled is expected per
 * request. Each notifies the service callback once and then decrements the shared in-progress
 * counter that the constructor incremented, so the counter tracks requests not yet finished. 2xx
 * responses succeed; selected status codes and I/O exceptions map to RETRY only when retries were
 * allowed; everything else fails. Each response path either reads and closes the entity while
 * logging or consumes it quietly.
 */
package com.torrotix.common.http.async;

import com.torrotix.commons.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingHttpFutureCallback
implements FutureCallback<HttpResponse> {

    private static final Logger log = Logger.getLogger(LoggingHttpFutureCallback.class);

    /**
     * Checked by isRetryResponse together with 500, 503 and 504.
     */
    public final static int SC_BAD_GATEWAY = 502;
    public final static int SC_TOO_MANY_REQUESTS = 429;

    // The callback to notify of outcomes.
    private final CompletedCallback serviceCallback;
    /**
     * Shared with the creating client and its other callbacks. It is incremented once per instance
     * in the constructor and decremented once in whichever terminal method runs.
     */
    private final AtomicInteger inProgressCount;
    private final String host;

    /**
     * The logger levels are read once, at construction, so later level changes do not affect
     * callbacks already created. The logAll constructor replaces all three flags.
     */
    private boolean logErrors = log.isEnabledFor(Level.ERROR);
    private boolean logTrace = log.isTraceEnabled();
    private boolean logDebug = log.isDebugEnabled();

    private boolean retriesAllowed = false;

    public LoggingHttpFutureCallback(String url, CompletedCallback serviceCallback, boolean allowRetries, AtomicInteger inProgressCount)
            throws URISyntaxException {
        // Parsed only to get the host for log messages. A malformed URL throws URISyntaxException
        // here, and a null serviceCallback throws below, both before the counter is touched. A URL
        // without a host leaves host null, which prints as "null".
        URI uri = new URI(url);
        this.host = uri.getHost();
        this.retriesAllowed = allowRetries;
        this.serviceCallback = Objects.requireNonNull(serviceCallback);
        this.inProgressCount = inProgressCount;
        // This is the last step, so a constructor that throws never leaves the counter raised.
        inProgressCount.incrementAndGet();
    }

    public LoggingHttpFutureCallback(String url, CompletedCallback serviceCallback, boolean allowRetries, AtomicInteger inProgressCount, boolean logAll)
            throws URISyntaxException {
        this(url, serviceCallback, allowRetries, inProgressCount);

        // Overrides the logger's level checks. True logs every outcome even when those levels are
        // off; false silences all of them, including failures.
        this.logDebug = logAll;
        this.logTrace = logAll;
        this.logErrors = logAll;
    }

    @FunctionalInterface
    public static interface CompletedCallback {
        void completed(Status status);
    }

    public static enum Status {SUCCEEDED, RETRY, FAILED, CANCELLED}

    /**
     * Notifies the user that the HTTP request completed with a response.
     * @param response The response to the HTTP POST.
     */
    @Override
    public void completed(HttpResponse response) {
        // A non-2xx code is a failure unless isRetryResponse accepts it. For example, 503 gives
        // RETRY with retries allowed but FAILED without them, and 3xx redirects also end as
        // FAILED.
        int statusCode = response.getStatusLine().getStatusCode();

        // If the response is successful, log the 
        // message and notify the callback; otherwise, 
        // log the retry or failure and notify the callback.
        if (isSuccessResponse(statusCode)) {
            logSuccess(response);

            serviceCallback.completed(Status.SUCCEEDED);
        }
        else if (isRetryResponse(statusCode)) {
            logRetry(response, null);

            serviceCallback.completed(Status.RETRY);
        }
        else {
            logFailure(response, null);

            serviceCallback.completed(Status.FAILED);
        }

        // Decremented only after the service callback returns, so while that callback runs this
        // request still counts as in progress.
        inProgressCount.decrementAndGet();
    }

    /**
     * Notifies the user that the HTTP request failed.
     * @param ex The exception containing the details of what failed.
     */
    @Override
    public void failed(Exception ex) {
        // Log the error and notify the callback.

        if (isRetryException(ex)) {
            // failed() has no response, so only the exception goes into the message.
            logRetry(null, ex);

            serviceCallback.completed(Status.RETRY);
        }
        else {
            logFailure(null, ex);

            serviceCallback.completed(Status.FAILED);
        }

        inProgressCount.decrementAndGet();
    }

    /**
     * The HTTP request was cancelled on the client end before
     * it completed successfully or unsuccessfully.
     */
    @Override
    public void cancelled() {
        // Cancellation logs nothing and has no response to consume.
        serviceCallback.completed(Status.CANCELLED);

        inProgressCount.decrementAndGet();
    }

    /**
     * Determine if the HTTP response represents a successful completion.
     *
     * @param statusCode the HTTP status code received in the response
     * @return true if the status code is in the 2xx range
     */
    private boolean isSuccessResponse(int statusCode) {
        return (statusCode >= HttpStatus.SC_OK) && (statusCode < 300);
    }

    /**
     * Determine if the HTTP response status code indicates a retry should be
     * attempted.
     *
     * @param statusCode the HTTP status code received in the response
     * @return true if retries are allowed and the given status code is one
     * that should be retried.
     */
    private boolean isRetryResponse(int statusCode) {
        return retriesAllowed && (
            (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) ||
            (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) ||
            (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) ||
            (statusCode == SC_BAD_GATEWAY) ||
            (statusCode == SC_TOO_MANY_REQUESTS)
        );
    }
    
    /**
     * Determine if the HTTP request exception indicates a retry should be attempted.
     * 
     * @param ex The exception containing the details of what failed.
     * @return true if retries are allowed and the exception is an I/O error
     * other than a protocol error.
     */
    private boolean isRetryException(Exception ex) {
        // ClientProtocolException extends IOException, so it has to be excluded explicitly. A
        // SocketTimeoutException, for instance, is retried when retries are allowed.
        return retriesAllowed && (ex instanceof IOException) && (!(ex instanceof ClientProtocolException));
    }

    private void logSuccess(HttpResponse response) {
        // Only at TRACE is the response body read into the message; otherwise the body is
        // discarded unread.
        if (logTrace) {
            String logMessage = String.format("Message sent successfully to %s.", host);

            // If a response is available, extract the status code
            // from the response and record it in the log message.
            logMessage = appendResponseContent(logMessage, response);
            
            log.trace(logMessage);
        }
        else {
            // Consume the response, even though we don't log it.
            consumeAndIgnoreResponse(response);
        }
    }

    private void logRetry(HttpResponse response, Exception ex) {
        if (logDebug) {
            String logMessage = String.format("Attempting to retry request to %s.", host);

            // If a response is available, extract the status code
            // from the response and record it in the log message.
            logMessage = appendResponseContent(logMessage, response);
            
            // If an exception is present, log it along with the relevant
            // response details.
            if (ex != null) {
                logMessage += " Exception: " + ex.getMessage() + ".";
            }

            // The stack trace is attached only when TRACE is also on. At DEBUG alone, the
            // exception message in the text is all that is recorded.
            if ((ex != null) && logTrace) {
                log.trace(logMessage, ex);
            }
            else {
                log.debug(logMessage);
            }
        }
        else {
            // Consume the response, even though we don't log it.
            consumeAndIgnoreResponse(response);
        }
    }

    private void logFailure(HttpResponse response, Exception ex) {
        if (logErrors) {
            String errorMessage = String.format("Failed to send request to %s.", host);

            // If a response is available, extract the status code
            // from the response and record it in the log message.
            errorMessage = appendResponseContent(errorMessage, response);

            // If an exception is present, log it along with the relevant
            // response details.
            if (ex != null) {
                errorMessage += " Exception: " + ex.getMessage() + ".";
            }

            // Failures are logged at ERROR either way, but the stack trace is included only when
            // TRACE is enabled as well.
            if ((ex != null) && logTrace) {
                log.error(errorMessage, ex);
            }
            else {
                log.error(errorMessage);
            }
        }
        else {
            // Consume the response, even though we don't log it.
            consumeAndIgnoreResponse(response);
        }
    }
    
    /**
     * Append the basic http response details to a log message.
     * 
     * @param message the message to be appended to
     * @param response the response from which the details will be appended
     * @return the augmented message
     */
    private String appendResponseContent(String message, HttpResponse response) {
        // With both parts present, the message gains " Status code: 503. Response: ...". With a
        // null response, as from failed(), the message comes back unchanged.
        String responseContent = "";
        if (response != null) {
            // Log the status code if available.
            if (response.getStatusLine() != null) {
                responseContent += " Status code: " + response.getStatusLine().getStatusCode() + ".";
            }

            // Log the message content if available.
            if ((response.getEntity() != null)) {
                InputStream contentStream = null;
                try {
                    // Read the response content.
                    contentStream = response.getEntity().getContent();
                    // The available() > 0 check includes the body only when bytes can be read
                    // without blocking. A body still in transit is left out rather than waited
                    // for.
                    if ((contentStream != null) && (contentStream.available() > 0)) {
                        // The body is decoded as UTF-8 whatever charset it declares, and it is
                        // passed through StringUtil.escapeJava before being appended.
                        responseContent += " Response: " + StringUtil.escapeJava(IOUtils.toString(contentStream, StandardCharsets.UTF_8.name())) + ".";
                    }
                }
                catch (UnsupportedOperationException | IOException ex) {
                    // A read error is recorded in the message instead of thrown, so building the
                    // log text never changes the reported status.
                    responseContent += " Response exception: " + ex.getMessage() + ".";
                }
                finally {
                    if (contentStream != null) {
                        try {
                            // On this logging path, closing the content stream takes the place of
                            // consumeAndIgnoreResponse.
                            contentStream.close();
                        }
                        catch (IOException e) {
                            // Ignore.
                        }
                    }
                }
            }
        }

        if (!responseContent.isEmpty()) {
            message += responseContent;
        }
        
        return message;
    }

    /**
     * Consumes the content of the specified HTTP response to release the
     * connection back into the pool and quietly absorbs any exceptions thrown
     * in the process.
     *
     * @param response the HTTP response to be consumed
     */
    private void consumeAndIgnoreResponse(HttpResponse response) {
        if (response != null) {
            // consumeQuietly accepts a null entity and swallows I/O errors, so a response without
            // a body needs no extra check.
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }
}
