/*
 * Wraps a regex Matcher for one ApiPath and runs the full match lazily, once, caching the answer.
 * The id getters read capture group 1 as an agent id, relay id or command UUID, and each throws
 * IllegalStateException when the path did not match.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.commons.util.UUIDUtil;

import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;

public class PathMatcher {
    
    
    private final ApiPath apiPath;
    
    private final Matcher matcher;
    
    /**
     * Set once matches() has run, so matcher.matches() is never repeated.
     */
    private boolean matched;
    
    private boolean matches;
    
    
    PathMatcher(ApiPath apiPath, Matcher matcher) {
        this.apiPath = Objects.requireNonNull(apiPath);
        this.matcher = Objects.requireNonNull(matcher);
    }
    
    
    public ApiPath getApiPath() {
        return apiPath;
    }


    public boolean matches() {
        if (!matched) {
            matches = matcher.matches();
            matched = true;
        }
        
        return matches;
    }
    
    public AgentId getAgentId() {
        if (!matches())
            throw new IllegalStateException("path does not match");
        // All three getters read the same group 1, so which one makes sense depends on the ApiPath
        // pattern.
        return new AgentId(matcher.group(1));
    }
    
    
    public RelayId getRelayId() {
        if (!matches())
            throw new IllegalStateException("path does not match");
        return new RelayId(matcher.group(1));
    }
    
    
    public UUID getCommandId() {
        if (!matches())
            throw new IllegalStateException("path does not match");
        return UUIDUtil.fromString(matcher.group(1));
    }
    
    
    /**
     * Passes this matcher back to the ApiPath, which extracts the identity; returns null when the
     * path offers none.
     */
    EndpointId getUrlIdentity() {
        if (apiPath.isUrlIdentityAvailable())
            return apiPath.getUrlIdentity(this);
        return null;
    }
}
