/*
 * Holds an agent property set and version and turns them into a SetAgentPropertiesMessage.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;

public class SetAgentPropertiesRequest
extends AgentApiRequest {
    private String version;
    private AgentProperties properties;

    public AgentProperties getProperties() {
        return properties;
    }

    public void setProperties(AgentProperties properties) {
        this.properties = properties;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    SetAgentPropertiesMessage toMessage() {
        SetAgentPropertiesMessage msg =
                new SetAgentPropertiesMessage();
        // properties must be set before toMessage is called, because its map and cookie are read
        // without a null check.
        msg.setProperties(properties.getPropertyMap());
        msg.setPropertyCookie(properties.getPropertyCookie());
        msg.setVersion(version);
        return msg;
    }
}
