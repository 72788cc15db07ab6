/*
 * What the security layer needs from the audit log: writing one audit entry and naming a
 * resource role for audit text. The server's AuditFactory implements it.
 */
package com.torrotix.security;

public interface SecurityAuditFactory {

    /**
     * Writes one audit entry.
     * @param user the user who acted
     * @param eventType the kind of event, such as a create or a delete
     * @param description a description of the event
     * @param objType the type of the object acted on
     * @param objName the name of the object acted on
     * @param objId the id of the object acted on
     * @param status the outcome, such as "Success" or "Failure"
     */
    void createAuditEntry(SecurityUser user, String eventType, String description,
            String objType, String objName, String objId, String status);

    /**
     * @return the display name of the resource role, or of the standard role of the resource
     *         type when role is null
     */
    String getResourceRoleName(SecurityResourceRole role, SecurityResourceType resourceType);
}
