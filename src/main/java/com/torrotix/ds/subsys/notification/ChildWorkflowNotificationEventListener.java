/*
 * Delivers a child workflow notification as an HTTP PUT to the URL carried in the event.
 * handleEvent runs as the system user inside a forced transaction. It loads the property context,
 * resolves properties in the message through it, replaces the status and result placeholders and
 * sends the result as the request body. Error responses are logged together with their body rather
 * than thrown, and on every path the HTTP client is returned to its factory, the user cleared and
 * the transaction ended.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;

public class ChildWorkflowNotificationEventListener extends NotificationEventListener {
    private static final Logger log = Logger.getLogger(ChildWorkflowNotificationEventListener.class);
    
    @Override
    public void handleEvent(Event rawEvent) {
        
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // The lookups run as the system user, and the matching finally sets the user back to
            // null afterwards.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                ChildWorkflowNotificationEvent event = (ChildWorkflowNotificationEvent) rawEvent;
                
                
                UUID propertyContextId = event.getPropertyContextId();
                PropertyContext propertyContext = getDeployRuntimeFactory().getPropertyContextForId(propertyContextId);
                
                ExecutionStatus status = event.getStatus();
                ExecutionResult result = event.getResult();
                
                String url = event.getUrl();
                String message = event.getMessage();
                // Context properties are resolved before the status and result placeholders below
                // are replaced.
                message = propertyContext.getResolvedProperty(message);
                
                CloseableHttpClient http = getUDHttpClientFactory().getHttpClient();
                try {
                    HttpPut method = new HttpPut(url);
                    // The patterns are regular expressions, so the dollar sign and braces are
                    // escaped to match the literal placeholders ${p:status} and ${p:result}; each
                    // one is replaced by the toString value of the enum.
                    message = message.replaceAll("\\$\\{p:status\\}", status.toString());
                    message = message.replaceAll("\\$\\{p:result\\}", result.toString());
                    log.debug("PUT @ " + url);
                    log.debug("Message: " + message);
                    method.setEntity(new StringEntity(message, "UTF-8"));
                    HttpResponse response = http.execute(method);
                    int returnCode = response.getStatusLine().getStatusCode();
                    
                    // Any status of 400 or above is logged together with the response body; codes
                    // below 400 pass without any logging.
                    if (returnCode >= 400) {
                        log.error("An error code was returned during child workflow put notification to " + url + ": " + returnCode);
                        log.error("Response: " +
                                IO.readText(response.getEntity().getContent()));
                    }
                }
                finally {
                    // The client is handed back to the factory even when the PUT or reading the
                    // response throws.
                    getUDHttpClientFactory().closeClient(http);
                }
            }
            finally {
                UserLookup.setUser(null);
            }
            
        }
        catch (IOException e) {
            log.error("Error sending workflow notification", e);
        }
        finally {
            txman.forceEnd();
        }
    }

    private UDHttpClientFactory getUDHttpClientFactory() {
        return FactoryLookup.getUDHttpClientFactory();
    }
    
    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        return new String[]{ChildWorkflowNotificationEvent.EVENT_TYPE};
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
