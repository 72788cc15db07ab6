/*
 * Collects the facts needed to accept a request from a connected endpoint: whether a route
 * matched, the identity bound to the channel, the identity claimed in a header, the identity in
 * the URL, and whether that endpoint kind may use the route. ApiPathHelper sets apiKnown and, for
 * a known route, calls analyzeRequestIdentity to fill the remaining fields in one pass.
 * assertValid checks the facts in a fixed order and throws ApiValidityException on the first
 * failure; isValidRequest gives the same verdict as a boolean.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.util.Set;

public class ApiValidityAnalysis
{
    
    /**
     * Flags default to false, so any check that is never reached counts as failed.
     */
    private boolean apiKnown;
    
    private boolean channelIdentityAvailable;
    
    private boolean requestIdentityHeaderAvailable;
    
    private boolean requestIdentityAvailable;
    
    private boolean requestIdentityConsistentWithChannelIdentity;
    
    private boolean urlIdentityConsistentWithChannelIdentity;
    
    private boolean apiValidForIdentity;
    
    /**
     * Name and value of the first identity header found. The value is kept even when it does not
     * parse.
     */
    private String requestIdentityHeaderName;
    
    private String requestIdentityHeaderValue;
    
    private EndpointId channelIdentity;
    
    private EndpointId requestIdentity;
    
    private EndpointId urlIdentity;
    
    @Override
    public String toString()
    {
        return String.format("%s{apiKnown=%s channelIdentityAvailable=%s requestIdentityHeaderAvailable=%s requestIdentityAvailable=%s requestIdentityConsistentWithChannelIdentity=%s urlIdentityConsistentWithChannelIdentity=%s apiValidForIdentity=%s requestIdentityHeaderName=%s requestIdentityHeaderValue=%s channelIdentity=%s requestIdentity=%s urlIdentity=%s}", getClass().getSimpleName(), apiKnown, channelIdentityAvailable, requestIdentityHeaderAvailable, requestIdentityAvailable, requestIdentityConsistentWithChannelIdentity, urlIdentityConsistentWithChannelIdentity, apiValidForIdentity, requestIdentityHeaderName, requestIdentityHeaderValue, channelIdentity, requestIdentity, urlIdentity);
    }
    
    public boolean isApiKnown()
    {
        return apiKnown;
    }
    
    public boolean isChannelIdentityAvailable()
    {
        return channelIdentityAvailable;
    }
    
    public boolean isRequestIdentityHeaderAvailable()
    {
        return requestIdentityHeaderAvailable;
    }
    
    public boolean isRequestIdentityAvailable()
    {
        return requestIdentityAvailable;
    }
    
    /**
     * Derived from urlIdentity rather than a flag; null means the route has no identity in its
     * URL.
     */
    public boolean isUrlIdentityAvailable()
    {
        return urlIdentity != null;
    }
    
    public boolean isRequestIdentityConsistentWithChannelIdentity()
    {
        return requestIdentityConsistentWithChannelIdentity;
    }
    
    public boolean isUrlIdentityConsistentWithChannelIdentity()
    {
        return urlIdentityConsistentWithChannelIdentity;
    }
    
    public boolean isApiValidForIdentity()
    {
        return apiValidForIdentity;
    }
    
    /**
     * The getters below throw IllegalStateException unless their availability flag is set.
     */
    public String getRequestIdentityHeaderName()
    {
        if (!isRequestIdentityHeaderAvailable())
        {
            throw new IllegalStateException("header not available");
        }
        return requestIdentityHeaderName;
    }
    
    public String getRequestIdentityHeaderValue()
    {
        if (!isRequestIdentityHeaderAvailable())
        {
            throw new IllegalStateException("header not available");
        }
        return requestIdentityHeaderValue;
    }
    
    public EndpointId getChannelIdentity()
    {
        if (!isChannelIdentityAvailable())
        {
            throw new IllegalStateException("channel identity not available");
        }
        return channelIdentity;
    }
    
    public EndpointId getRequestIdentity()
    {
        if (!isRequestIdentityAvailable())
        {
            throw new IllegalStateException("request identity not available");
        }
        return requestIdentity;
    }
    
    public EndpointId getUrlIdentity()
    {
        if (!isUrlIdentityAvailable())
        {
            throw new IllegalStateException("url identity not available");
        }
        return urlIdentity;
    }
    
    /**
     * True exactly when every check in assertValid passes.
     */
    public boolean isValidRequest()
    {
        return isApiKnown() && isChannelIdentityAvailable() && isRequestIdentityHeaderAvailable() && isRequestIdentityAvailable() && isRequestIdentityConsistentWithChannelIdentity() && isUrlIdentityConsistentWithChannelIdentity() && isApiValidForIdentity();
    }
    
    // Not public ...
    
    void setApiKnown(boolean apiKnown)
    {
        this.apiKnown = apiKnown;
    }
    
    /**
     * The steps depend on this order. urlIdentity is stored first, and the consistency and
     * user-validity steps read the channelIdentity and requestIdentity set by the two steps before
     * them.
     */
    void analyzeRequestIdentity(ChannelHandlerContext ctx, HttpRequest request, Set<ApiPath.UsedBy> apiUsedBy, EndpointId urlIdentity)
    {
        this.urlIdentity = urlIdentity;
        analyzeChannelIdentity(ctx);
        analyzeRequestIdentityHeaders(request);
        analyzeIdentityConsistency();
        analyzeApiUserValidity(apiUsedBy);
    }
    
    /**
     * The check order is what lets the messages be formatted. Each message calls getters that
     * throw when their identity is missing, and the earlier checks have already ensured those
     * identities exist. A URL mismatch means a URL identity is present, because that flag is true
     * whenever there is none.
     */
    void assertValid() throws ApiValidityException
    {
        if (!isApiKnown())
        {
            throw new ApiValidityException("API unknown", this);
        }
        if (!isChannelIdentityAvailable())
        {
            throw new ApiValidityException("channel identity unavailable", this);
        }
        if (!isRequestIdentityHeaderAvailable())
        {
            throw new ApiValidityException("request identity header unavailable", this);
        }
        if (!isRequestIdentityAvailable())
        {
            throw new ApiValidityException("request identity unavailable", this);
        }
        if (!isRequestIdentityConsistentWithChannelIdentity())
        {
            throw new ApiValidityException(String.format("request identity inconsistent with channel identity: request=%s channel=%s", getRequestIdentity(), getChannelIdentity()), this);
        }
        if (!isUrlIdentityConsistentWithChannelIdentity())
        {
            throw new ApiValidityException(String.format("url identity inconsistent with channel identity: url=%s channel=%s", getUrlIdentity(), getChannelIdentity()), this);
        }
        if (!isApiValidForIdentity())
        {
            throw new ApiValidityException(String.format("API not valid for channel identity: channel=%s", getChannelIdentity()), this);
        }
    }
    
    private void analyzeChannelIdentity(ChannelHandlerContext ctx)
    {
        // A null remote ID leaves the channel unidentified, so every later identity check stays
        // false.
        channelIdentity = EndpointIdAttrs.getRemoteId(ctx);
        if (channelIdentity != null)
        {
            channelIdentityAvailable = true;
        }
    }
    
    /**
     * Headers are tried in the order agent, relay, server. The first one present decides the
     * result even if its value fails to parse, and then the later headers are not read. With no
     * header present, the flags stay false and the value field ends null.
     */
    private void analyzeRequestIdentityHeaders(HttpRequest request)
    {
        
        requestIdentityHeaderValue = request.headers().get("X-UCD-Agent-ID");
        if (requestIdentityHeaderValue != null)
        {
            requestIdentityHeaderName = "X-UCD-Agent-ID";
            requestIdentityHeaderAvailable = true;
            if (AgentId.isAgentId(requestIdentityHeaderValue))
            {
                requestIdentity = new AgentId(requestIdentityHeaderValue);
                requestIdentityAvailable = true;
            }
            return;
        }
        
        requestIdentityHeaderValue = request.headers().get("X-UCD-Relay-ID");
        if (requestIdentityHeaderValue != null)
        {
            requestIdentityHeaderName = "X-UCD-Relay-ID";
            requestIdentityHeaderAvailable = true;
            if (RelayId.isRelayId(requestIdentityHeaderValue))
            {
                requestIdentity = new RelayId(requestIdentityHeaderValue);
                requestIdentityAvailable = true;
            }
            return;
        }
        
        requestIdentityHeaderValue = request.headers().get("X-UCD-Server-ID");
        if (requestIdentityHeaderValue != null)
        {
            requestIdentityHeaderName = "X-UCD-Server-ID";
            requestIdentityHeaderAvailable = true;
            if (ServerId.isServerId(requestIdentityHeaderValue))
            {
                requestIdentity = new ServerId(requestIdentityHeaderValue);
                requestIdentityAvailable = true;
            }
            return;
        }
        
    }
    
    private void analyzeIdentityConsistency()
    {
        // Example: a channel bound to agent a1 with a header naming agent a1 passes. The same
        // channel with a relay header fails.
        requestIdentityConsistentWithChannelIdentity = isChannelIdentityAvailable() && channelIdentity.equals(requestIdentity);
        // Routes without a URL identity, such as command routes, pass this check automatically.
        // Otherwise the URL segment must equal the channel identity, so an agent a1 channel
        // calling /agent-api/v1/agents/a2/commands fails.
        urlIdentityConsistentWithChannelIdentity = !isUrlIdentityAvailable() || (isChannelIdentityAvailable() && channelIdentity.equals(urlIdentity));
    }
    
    /**
     * With no channel identity the flag stays false. Otherwise the class of the channel ID selects
     * which UsedBy must be in the route's set; a RelayId channel calling GetCommands, which allows
     * only AGENT, fails.
     */
    private void analyzeApiUserValidity(Set<ApiPath.UsedBy> apiUsedBy)
    {
        if (!isChannelIdentityAvailable())
        {
            return;
        }
        if (channelIdentity instanceof AgentId)
        {
            apiValidForIdentity = apiUsedBy.contains(ApiPath.UsedBy.AGENT);
        }
        else if (channelIdentity instanceof RelayId)
        {
            apiValidForIdentity = apiUsedBy.contains(ApiPath.UsedBy.RELAY);
        }
        else if (channelIdentity instanceof ServerId)
        {
            apiValidForIdentity = apiUsedBy.contains(ApiPath.UsedBy.SERVER);
        }
        else
        {
            // This is a plain RuntimeException, not ApiValidityException, so it propagates out of
            // getValidityAnalysis and its callers instead of being reported as an invalid request.
            throw new RuntimeException("unimplemented remote ID: class=" + channelIdentity.getClass().getName());
        }
    }
    
}
