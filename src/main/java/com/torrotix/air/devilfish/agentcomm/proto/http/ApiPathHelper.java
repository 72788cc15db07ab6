/*
 * Wraps one Netty HTTP request, resolves it against the registered routes, and checks that the
 * caller's identity fits the matched route before dispatching. The route lookup and the validity
 * analysis are each computed on first use and cached, so later calls reuse them. Each method that
 * reads the matcher first asserts validity, which throws ApiValidityException when no route
 * matched, so a null matcher is never dereferenced.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ApiPathHelper
{
    
    /**
     * matcher stays null when apiKnown is false.
     */
    static class PathAnalysis
    {
        
        boolean apiKnown;
        
        PathMatcher matcher;
        
    }
    
    /**
     * These factories let the second constructor receive substitutes for the analysis and the
     * route registry.
     */
    static class ApiValidityAnalysisFactory
    {
        
        ApiValidityAnalysis create()
        {
            return new ApiValidityAnalysis();
        }
        
    }
    
    static class ApiPathFactory
    {
        
        List<ApiPath> getApiPaths()
        {
            return ApiPath.getApiPaths();
        }
        
    }
    
    private final ApiValidityAnalysisFactory apiValidityAnalysisFactory;
    
    private final ApiPathFactory apiPathFactory;
    
    private final ChannelHandlerContext context;
    
    private final HttpRequest request;
    
    private final HttpMethod method;
    
    private final String path;
    
    private PathAnalysis pathAnalysis;
    
    private ApiValidityAnalysis validityAnalysis;
    
    public ApiPathHelper(ChannelHandlerContext context, HttpRequest request)
    {
        // Only the decoded path of the URI is kept, without the query;
        // /agent-api/v1/agents/a1/commands?x=1 gives /agent-api/v1/agents/a1/commands. A malformed
        // URI makes URI.create throw IllegalArgumentException.
        this(new ApiValidityAnalysisFactory(), new ApiPathFactory(), context, request, request.method(), URI.create(request.uri()).getPath());
    }
    
    public ApiPathHelper(ApiValidityAnalysisFactory apiValidityAnalysisFactory, ApiPathFactory apiPathFactory, ChannelHandlerContext context, HttpRequest request, HttpMethod method, String path)
    {
        Objects.requireNonNull(this.apiValidityAnalysisFactory = apiValidityAnalysisFactory);
        Objects.requireNonNull(this.apiPathFactory = apiPathFactory);
        Objects.requireNonNull(this.context = context);
        Objects.requireNonNull(this.request = request);
        Objects.requireNonNull(this.method = method);
        Objects.requireNonNull(this.path = path);
    }
    
    public ChannelHandlerContext getContext()
    {
        return context;
    }
    
    public HttpRequest getRequest()
    {
        return request;
    }
    
    public HttpMethod getMethod()
    {
        return method;
    }
    
    public String getPath()
    {
        return path;
    }
    
    public void handleApiPath(ApiPathHandler apiPathHandler) throws Exception
    {
        analyzeRequestValidity();
        getPathAnalysis().matcher.getApiPath().handle(this, apiPathHandler);
    }
    
    public boolean isPossiblyLargeRequest() throws ApiValidityException
    {
        analyzeRequestValidity();
        return getPathAnalysis().matcher.getApiPath().isPossiblyLargeRequest();
    }
    
    public void analyzeRequestValidity() throws ApiValidityException
    {
        getValidityAnalysis().assertValid();
    }
    
    public ApiValidityAnalysis getValidityAnalysis()
    {
        if (validityAnalysis == null)
        {
            ApiValidityAnalysis va = apiValidityAnalysisFactory.create();
            PathAnalysis pa = getPathAnalysis();
            // For an unknown route every flag stays false, so assertValid fails on its first check
            // with "API unknown".
            if (pa.apiKnown)
            {
                va.setApiKnown(true);
                va.analyzeRequestIdentity(context, request, pa.matcher.getApiPath().getUsedBy(), pa.matcher.getUrlIdentity());
            }
            validityAnalysis = va;
        }
        return validityAnalysis;
    }
    
    UUID getCommandId() throws ApiValidityException
    {
        analyzeRequestValidity();
        return getPathAnalysis().matcher.getCommandId();
    }
    
    private PathAnalysis getPathAnalysis()
    {
        if (pathAnalysis == null)
        {
            PathAnalysis pa = new PathAnalysis();
            // Routes are tried in registry order and the first match wins. After a full miss,
            // pa.matcher holds the last null result.
            for (ApiPath ap : apiPathFactory.getApiPaths())
            {
                if ((pa.matcher = ap.tryMatch(method, path)) != null)
                {
                    pa.apiKnown = true;
                    break;
                }
            }
            pathAnalysis = pa;
        }
        return pathAnalysis;
    }
    
}
