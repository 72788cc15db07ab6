package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.Map;

/**
 * Body of the request by which an agent sends its properties to the server. The property cookie is
 * the agent's hash of the property map, so the server can tell later whether the agent's
 * properties changed; the version is the agent's version.
 */
public class SetAgentPropertiesMessage {

    // ===== instance data =====
    private String propertyCookie;
    private String version;
    private Map<String, String> properties;

    // ===== public methods =====
    public String getPropertyCookie() {
        return propertyCookie;
    }

    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
