/*
 * Lets SendHelper stamp an id onto a message and RecvHelper read it back for logging.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

public interface HasMessageId {
    public String getMessageId();
    public void setMessageId(String messageId);
}
