package com.torrotix.air.devilfish.agentcomm.api;

import java.util.UUID;

/**
 * Every instance starts with a fresh random requestId, which the setter may replace. The affinity
 * token stays null unless it is set.
 */
public abstract class ApiRequest {

    /**
     * A self-generated ID for each request.
     */
    private UUID requestId = UUID.randomUUID();

    /**
     * The route affinity token for this request.
     */
    private AffinityToken affinityToken;

    public ApiRequest() {
    }

    public UUID getRequestId() {
        return requestId;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public AffinityToken getAffinityToken() {
        return affinityToken;
    }

    public void setAffinityToken(AffinityToken affinityToken) {
        this.affinityToken = affinityToken;
    }
}
