/*
 * Checked exception that carries the ApiValidityAnalysis behind a rejected request, so a handler
 * can inspect the analysis or ask whether an identity check failed.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.Objects;

public class ApiValidityException
    extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    
    private final ApiValidityAnalysis analysis;
    
    
    public ApiValidityException(String message, ApiValidityAnalysis analysis) {
        super(message);
        // A null analysis fails here with NullPointerException, so the getters below never see
        // null.
        this.analysis = Objects.requireNonNull(analysis);
    }
    
    
    /**
     * True when at least one of the three identity checks in the analysis is false.
     */
    public boolean isCauseIdentityValidity() {
        return !analysis.isRequestIdentityConsistentWithChannelIdentity()
                || !analysis.isUrlIdentityConsistentWithChannelIdentity()
                || !analysis.isApiValidForIdentity();
    }
    
    
    public ApiValidityAnalysis getValidityAnalysis() {
        return analysis;
    }
}
