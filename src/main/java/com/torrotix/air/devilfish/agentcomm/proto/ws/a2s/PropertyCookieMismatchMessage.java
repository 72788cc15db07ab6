/*
 * Carries a single propertyCookie string as an AgentMessage. The string is null until
 * setPropertyCookie is called.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

public class PropertyCookieMismatchMessage
    extends AgentMessage {

    // ===== instance data =====
    private String propertyCookie;
    
    // ===== public methods =====
    public String getPropertyCookie() {
        return propertyCookie;
    }

    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }
}
