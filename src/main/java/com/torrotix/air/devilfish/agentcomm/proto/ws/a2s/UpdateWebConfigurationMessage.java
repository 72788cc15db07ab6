package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Message carrying new server and relay URIs for the web configuration.
 */
public class UpdateWebConfigurationMessage
    extends AgentMessage {

    // ===== instance data =====
    private String serverUri;
    private String relayUri;
    /**
     * A String, whereas VerifyServerConfigMessage holds its id as a UUID.
     */
    private String verifyId;
    /**
     * Defaults to zero when unset; no range is enforced here.
     */
    private int threshold;

    // ===== public methods =====
    public String getServerUri() {
        return serverUri;
    }
    
    /**
     * Either URI may stay null; both setters store the value unchecked.
     */
    public void setServerUri(String uri) {
        this.serverUri = uri;
    }
    
    public String getRelayUri() {
        return relayUri;
    }
    
    public void setRelayUri(String uri) {
        this.relayUri = uri;
    }
    
    
    /**
     * Get the verification id.
     * 
     * @return Verification id.
     */
    public String getVerifyId() {
        return verifyId;
    }

    /**
     * Set the verification id.
     * 
     * @param id Verification id.
     */
    public void setVerifyId(String id) {
        this.verifyId = id;
    }

    /**
     * Get the threshold.
     * 
     * @return Threshold.
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * Set the threshold.
     * 
     * @param threshold Threshold.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
