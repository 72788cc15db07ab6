/*
 * Adds post-commit HTTP PUT notifications to the workflow listeners. Each notification takes its
 * URL and message from two keys in the request's property sheet and is queued on the transaction
 * context only when both values are non-blank, so nothing is sent unless the transaction commits.
 * The generic notification sends plain text after resolving property references in the message;
 * the Insights one sends JSON as stored. Any 2xx status counts as success.
 */
package com.torrotix.ds.subsys.deploy.workflow.listeners;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;

public abstract class PostDeployHttpAwareEventListener extends PropertyContextAwareEventListener {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(PostDeployHttpAwareEventListener.class);
    /**
     * Transient and looked up lazily by getUDHttpClientFactory, so it is null after
     * deserialization until first used.
     */
    protected transient UDHttpClientFactory httpClientFactory;


    public PostDeployHttpAwareEventListener() {
        // no-arg constructor is required
    }


    public PostDeployHttpAwareEventListener(String procId, String procType) {
        super(procId, procType);
    }


    /**
     * Handles the http notification for workflow execution end.
     *
     * @param context tx context managed by the async-inner-wrapper
     */
    protected void queueGenericHttpNotification(DBOperation.TxContext context) {
        queueHttpNotification(context, "post-deploy-put-url", "post-deploy-message", true,
                ContentType.DEFAULT_TEXT);
    }


    /**
     * Triggers an http put for the update to Insights.
     *
     * @param context tx context managed by the async-inner-wrapper
     */
    protected void queueInsightsHttpNotification(DBOperation.TxContext context) {
        queueHttpNotification(context, "insights-post-deploy-put-url", "insights-post-deploy-message", false,
                ContentType.APPLICATION_JSON);
    }


    /**
     * For example, a URL property of only spaces trims to empty and nothing is queued; a missing
     * message or URL property also queues nothing.
     */
    private void queueHttpNotification(DBOperation.TxContext context, String urlKey, String messageKey, boolean resolveMessage,
                                       ContentType contentType) {
        PropSheet propSheet = getPropSheet();
        String url = propSheet.getPropValue(urlKey);
        String message = propSheet.getPropValue(messageKey);

        // The check skips resolving a null or empty message, which would be dropped below anyway.
        if (resolveMessage && !StringUtils.isEmpty(message)) {    // Enable resolving only for generic messages
            PropertyContext propertyContext = getPropertyContext();
            message = propertyContext.getResolvedProperty(message);
        }

        // Trimming happens here, before queuing, and the trimmed copies are captured by the
        // post-commit task.
        if (url != null && message != null) {
            String trimUrl = url.trim();
            String trimMessage = message.trim();
            if (!trimUrl.isEmpty() && !trimMessage.isEmpty()) {
                context.queuePostCommitWork(
                        () -> notifyHttpService(trimUrl, trimMessage, contentType));
            }
        }
    }


    /**
     * Runs after commit, so a failure here cannot roll back the final status.
     */
    private void notifyHttpService(String url, String message, ContentType contentType) {
        try {
            HttpPut method = new HttpPut(url);
            method.setEntity(new StringEntity(message, contentType));

            CloseableHttpClient http = getUDHttpClientFactory().getHttpClient();
            try {
                HttpResponse response = http.execute(method);

                // Check for valid response. 2xx requests are okay.
                final int code = response.getStatusLine().getStatusCode();
                // For example 204 passes, while 302 or 500 throws; that RuntimeException is not
                // caught by the IOException handler below and leaves this method.
                if (code < 200 || code > 299) {
                    throw new RuntimeException(String.format("HTTP status code %d for URL %s when sending workflow " +
                            "completion notification", code, url));
                }
            }
            finally {
                // The client is always handed back to the factory, whether the request succeeds,
                // returns a bad status or throws.
                getUDHttpClientFactory().closeClient(http);
            }
        }
        catch (IOException e) {
            // Only I/O failures are logged and swallowed here; status failures propagate.
            log.error("Error sending put method at end of process", e);
        }
    }


    private UDHttpClientFactory getUDHttpClientFactory() {
        if (httpClientFactory == null) {
            httpClientFactory = FactoryLookup.getUDHttpClientFactory();
        }
        return httpClientFactory;
    }
}
