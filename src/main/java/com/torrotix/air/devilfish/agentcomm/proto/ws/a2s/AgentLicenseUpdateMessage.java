package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Message with updated agent license information.
 */
public class AgentLicenseUpdateMessage extends AgentMessage {
    /**
     * Both fields are null until set. Name and text are set separately, with no check that they
     * belong together.
     */
    private String swidTagName;
    private String swidTagText;

    /**
     * Return the SWID tag contents.
     */
    public String getSwidtagText() {
        return swidTagText;
    }

    /**
     * Return the SWID tag file name.
     */
    public String getSwidTagName() {
        return swidTagName;
    }

    /**
     * Set the SWID tag file name.
     * @param swidTagName
     */
    public void setSwidTagName(String swidTagName) {
        this.swidTagName = swidTagName;
    }

    /**
     * Set the SWID tag text.
     * @param swidTagText SWID tag text.
     */
    public void setSwidTagText(String swidTagText) {
        this.swidTagText = swidTagText;
    }
}
