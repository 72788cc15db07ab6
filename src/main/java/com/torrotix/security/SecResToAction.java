/*
 * Immutable value pairing a security resource id with an action id; it compares and hashes by both
 * strings, so it can key sets and maps.
 */
package com.torrotix.security;

public class SecResToAction {
    private final String securityResourceId;
    private final String actionId;
    
    public SecResToAction(String securityResourceId, String actionId) {
        this.securityResourceId = securityResourceId;
        // null checks
        securityResourceId.getClass();
        this.actionId = actionId;
        actionId.getClass();
    }
    
    /**
     * @return the securityResourceId
     */
    public String getSecurityResourceId() {
        return securityResourceId;
    }

    /**
     * @return the actionId
     */
    public String getActionId() {
        return actionId;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof SecResToAction) {
            SecResToAction rhs = (SecResToAction) obj;
            return securityResourceId.equals(rhs.securityResourceId)
                    && actionId.equals(rhs.actionId);
        }
        return false;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int h = 13;
        // h += 31*h + x makes each step h = 32*h + x. Starting from 13, the first step gives 416
        // plus the resource id's hash, and int overflow simply wraps.
        h += 31 * h + securityResourceId.hashCode();
        h += 31 * h + actionId.hashCode();
        return h;
    }
    
    @Override
    public String toString() {
        return String.format("%s{secres=%s action=%s}", this.getClass().getSimpleName(), securityResourceId, actionId); 
    }
}
