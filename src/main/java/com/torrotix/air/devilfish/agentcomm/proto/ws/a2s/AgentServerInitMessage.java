package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.ServerFeatures;
import com.torrotix.air.devilfish.agentcomm.ServerId;

/**
 * Identifies the server.
 */
public class AgentServerInitMessage
        extends AgentMessage {
    /**
     * All fields are null until set, including features, so a reader cannot assume any features
     * were sent.
     */
    private ServerId id;
    /**
     * A String here, unlike the UUID that VerifyServerConfigMessage holds for its id.
     */
    private String configTestVerifyId;
    private ServerFeatures features;

    /**
     * @return ServerId of the server
     */
    public ServerId getId() {
        return id;
    }

    public void setId(ServerId id) {
        this.id = id;
    }

    /**
     * Get the configuration test token.
     * 
     * @return Token used in verifying the server configuration.
     */
    public String getConfigTestVerifyId() {
        return configTestVerifyId;
    }
    
    /**
     * Set the configuration test token.
     * 
     * @param configTestVerifyId
     *            Token used in verifying the server configuration.
     */
    public void setConfigTestVerifyId(String configTestVerifyId) {
        this.configTestVerifyId = configTestVerifyId;
    }

    public ServerFeatures getFeatures() {
        return features;
    }

    public void setFeatures(ServerFeatures features) {
        this.features = features;
    }
}
