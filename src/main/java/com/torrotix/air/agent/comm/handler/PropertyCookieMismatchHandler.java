/*
 * Pushes the agent's current properties to the server through the API client, tagged with the
 * agent id and version. A run makes one setAgentProperties call. It logs the cookie at debug level
 * on success, or the returned status as an error otherwise. It catches every Throwable, so it
 * never throws to whoever runs it.
 */
package com.torrotix.air.agent.comm.handler;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.AgentVersion;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.AgentProperties;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.SetAgentPropertiesRequest;
import com.torrotix.air.devilfish.agentcomm.api.SetAgentPropertiesResult;

import org.apache.log4j.Logger;

class PropertyCookieMismatchHandler implements Runnable {

    private static final Logger log = Logger.getLogger(PropertyCookieMismatchHandler.class);

    private final AgentId agentId;

    private final AgentVersion agentVersion;

    private final AgentProperties properties;

    private final ApiClient apiClient;

    PropertyCookieMismatchHandler(
            AgentId agentId,
            AgentVersion agentVersion,
            AgentProperties properties,
            ApiClient apiClient)
    {
        // Each argument is stored and then null-checked, so a null one throws NullPointerException
        // before construction completes.
        this.agentId = agentId;
        requireNonNull(agentId);
        this.agentVersion = agentVersion;
        requireNonNull(agentVersion);
        this.properties = properties;
        requireNonNull(properties);
        this.apiClient = apiClient;
        requireNonNull(apiClient);
    }

    @Override
    public void run() {
        try {
            SetAgentPropertiesRequest request = new SetAgentPropertiesRequest();
            request.setAgentId(agentId);
            request.setVersion(agentVersion.getVersion());
            request.setProperties(properties);
            SetAgentPropertiesResult result = apiClient.setAgentProperties(request);
            // A failed result is only logged; nothing is retried here.
            if (result.isSuccess()) {
                if (log.isDebugEnabled()) {
                    log.debug("Properties set: cookie=" + properties.getPropertyCookie());
                }
            } else {
                log.error("Fail to set latest properties: status=" + result.getStatus());
            }
        } catch (Throwable t) {
            log.error("Error setting agent properties", t);
        }
    }

}
