/*
 * Defines the fixed set of HTTP routes the agent API accepts. Each route is a constant anonymous
 * subclass that pairs an HTTP method and a path template with a request-size hint, a rule for
 * reading an endpoint identity from the URL, and the endpoint kinds allowed to call it. Building
 * each constant compiles its template into an anchored regular expression and appends the route to
 * a static registry, so registry order is declaration order. Callers test a method and path with
 * tryMatch, read the matched route's flags, then call handle, which forwards to one ApiPathHandler
 * callback.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.commons.util.StringUtil;

import io.netty.handler.codec.http.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class ApiPath
{
    
    private static final Logger log = Logger.getLogger(ApiPath.class);
    
    /**
     * Every constant below adds itself here from its constructor. The list must be declared, and
     * so initialised, before those constants, or static initialisation would call add on a null
     * list. Its order decides which route wins when ApiPathHelper takes the first match.
     */
    private static final List<ApiPath> apiPaths = new ArrayList<>();
    
    public final static String AGENT_WEBSOCKET_PATH = "/agent-api/v1/wss/event";
    public final static String SERVER_WEBSOCKET_PATH = "/agent-api/v1/wss/server-event";
    public final static String RELAY_WEBSOCKET_PATH = "/agent-api/v1/wss/relay-event";
    
    /**
     * Turns a template into a regex anchored at both ends by swapping placeholders for capture
     * groups. COMMAND_ID becomes a group of hex digits in 8-4-4-4-12 layout. AGENT_ID/ becomes a
     * segment of 1 to 64 non-slash characters. RELAY_ID/ becomes a segment of 1 to 75 characters
     * that starts with agentRelay-. For example, /agent-api/v1/agents/a1/commands matches
     * GetCommands, but /agent-api/v1/agents/agentRelay-7/commands does not.
     */
    private static final Pattern compile(String p)
    {
        String commandIdPattern = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX".replace("X", "\\p{XDigit}");
        p = p.replace("COMMAND_ID", "(" + commandIdPattern + ")");
        // The lookahead caps the segment length and rules out an empty segment before any
        // character is consumed. The negative lookahead runs at every character, so server- or
        // agentRelay- anywhere in the segment, not only at its start, rejects the path.
        p = p.replace("AGENT_ID/", "((?=[^/]{1,64}/)((?!server-|agentRelay-)[^/])*)/");
        p = p.replace("RELAY_ID/", "((?=[^/]{1,75}/)(agentRelay-[^/]*))/");
        return Pattern.compile("^" + p + "$");
    }
    
    private static void registerApiPath(ApiPath apiPath)
    {
        apiPaths.add(apiPath);
    }
    
    /**
     * Marks routes whose body may be large; ApiPathHelper exposes it through
     * isPossiblyLargeRequest.
     */
    static enum PossiblyLargeRequest
    {
        NO,
        YES
    }
    
    /**
     * ApiValidityAnalysis checks the class of the channel identity against a route's set of these
     * kinds.
     */
    static enum UsedBy
    {
        AGENT,
        RELAY,
        SERVER
    }
    
    static interface UrlIdentity
    {
        
        /**
         * For routes with no identity in the URL. Asking it for one throws IllegalStateException,
         * and isUrlIdentityAvailable detects these routes by comparing against this instance.
         */
        UrlIdentity NONE = new UrlIdentity()
        {
            @Override
            public EndpointId getUrlIdentity(PathMatcher matcher)
            {
                throw new IllegalStateException();
            }
        };
        
        UrlIdentity AGENT_ID = new UrlIdentity()
        {
            @Override
            public EndpointId getUrlIdentity(PathMatcher matcher)
            {
                return matcher.getAgentId();
            }
        };
        
        UrlIdentity RELAY_ID = new UrlIdentity()
        {
            @Override
            public EndpointId getUrlIdentity(PathMatcher matcher)
            {
                return matcher.getRelayId();
            }
        };
        
        public EndpointId getUrlIdentity(PathMatcher matcher);
        
    }
    
    /* package */
    static List<ApiPath> getApiPaths()
    {
        // A read-only view over the live registry, not a snapshot.
        return Collections.unmodifiableList(apiPaths);
    }
    
    /**
     * Routes whose template holds AGENT_ID or RELAY_ID use the matching UrlIdentity, so that URL
     * segment can be compared with the channel identity. Command routes use NONE.
     */
    public static final ApiPath GetCommands = new ApiPath(HttpMethod.GET, "/agent-api/v1/agents/AGENT_ID/commands", PossiblyLargeRequest.NO, UrlIdentity.AGENT_ID, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onGetCommands();
        }
        
    };
    
    public static final ApiPath SetAgentProperties = new ApiPath(HttpMethod.POST, "/agent-api/v1/agents/AGENT_ID/properties", PossiblyLargeRequest.NO, UrlIdentity.AGENT_ID, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onSetAgentProperties();
        }
        
    };
    
    public static final ApiPath SetCommTestResult = new ApiPath(HttpMethod.POST, "/agent-api/v1/agents/AGENT_ID/commtest", PossiblyLargeRequest.NO, UrlIdentity.AGENT_ID, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onSetCommTestResult();
        }
        
    };
    
    public static final ApiPath GetPluginList = new ApiPath(HttpMethod.GET, "/agent-api/v1/agents/AGENT_ID/plugin-list", PossiblyLargeRequest.NO, UrlIdentity.AGENT_ID, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onGetPluginList();
        }
        
    };
    
    public static final ApiPath SetPluginListVersion = new ApiPath(HttpMethod.POST, "/agent-api/v1/agents/AGENT_ID/plugin-list-version", PossiblyLargeRequest.NO, UrlIdentity.AGENT_ID, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onSetPluginListVersion();
        }
        
    };
    
    public static final ApiPath SetRelayCommTestResult = new ApiPath(HttpMethod.POST, "/agent-api/v1/relays/RELAY_ID/commtest", PossiblyLargeRequest.NO, UrlIdentity.RELAY_ID, UsedBy.RELAY)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onSetRelayCommTestResult();
        }
        
    };
    
    /**
     * One of the three log-upload routes flagged as possibly large.
     */
    public static final ApiPath SetAgentLog = new ApiPath(HttpMethod.POST, "/agent-api/v1/agents/AGENT_ID/log", PossiblyLargeRequest.YES, UrlIdentity.AGENT_ID, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onSetAgentLog();
        }
        
    };
    
    public static final ApiPath SetRelayLog = new ApiPath(HttpMethod.POST, "/agent-api/v1/relays/RELAY_ID/log", PossiblyLargeRequest.YES, UrlIdentity.RELAY_ID, UsedBy.RELAY)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onSetRelayLog();
        }
        
    };
    
    /**
     * The UUID is fetched through helper.getCommandId, which asserts request validity again before
     * reading the matcher.
     */
    public static final ApiPath GetCommand = new ApiPath(HttpMethod.GET, "/agent-api/v1/commands/COMMAND_ID", PossiblyLargeRequest.NO, UrlIdentity.NONE, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onGetCommand(helper.getCommandId());
        }
        
    };
    
    public static final ApiPath SetCommandState = new ApiPath(HttpMethod.POST, "/agent-api/v1/commands/COMMAND_ID/state", PossiblyLargeRequest.NO, UrlIdentity.NONE, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onSetCommandState(helper.getCommandId());
        }
        
    };
    
    public static final ApiPath SetCommandOutcome = new ApiPath(HttpMethod.POST, "/agent-api/v1/commands/COMMAND_ID/outcome", PossiblyLargeRequest.NO, UrlIdentity.NONE, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onSetCommandOutcome(helper.getCommandId());
        }
        
    };
    
    public static final ApiPath SetLogStreamingMode = new ApiPath(HttpMethod.POST, "/agent-api/v1/commands/COMMAND_ID/log-streaming-mode", PossiblyLargeRequest.NO, UrlIdentity.NONE, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onSetLogStreamingMode(helper.getCommandId());
        }
        
    };
    
    public static final ApiPath SetCommandLog = new ApiPath(HttpMethod.POST, "/agent-api/v1/commands/COMMAND_ID/log", PossiblyLargeRequest.YES, UrlIdentity.NONE, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onSetCommandLog(helper.getCommandId());
        }
        
    };
    
    /**
     * A fixed path with no placeholders, so its regex matches only this exact path.
     */
    public static final ApiPath GetValidServer = new ApiPath(HttpMethod.GET, "/agent-api/v1/servers/proof-of-connection", PossiblyLargeRequest.NO, UrlIdentity.NONE, UsedBy.AGENT)
    {
        
        @Override
        void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception
        {
            apiPathHandler.onGetValidServer();
        }
        
    };
    
    private final HttpMethod method;
    
    /**
     * Compiled once in the constructor. The raw template is kept for PathTemplate and for debug
     * logs.
     */
    private final Pattern pattern;
    
    private final String template;
    
    private final PossiblyLargeRequest possiblyLargeRequest;
    
    private final UrlIdentity urlIdentity;
    
    private final Set<UsedBy> usedBy;
    
    /**
     * Requiring one UsedBy plus varargs guarantees at least one allowed endpoint kind; duplicates
     * collapse in the EnumSet. Registration is the last step, so each route is fully set before it
     * enters the registry.
     */
    ApiPath(HttpMethod method, String template, PossiblyLargeRequest possiblyLargeRequest, UrlIdentity urlIdentity, UsedBy usedByFirst, UsedBy... usedByRest)
    {
        Objects.requireNonNull(this.method = method);
        Objects.requireNonNull(this.template = template);
        Objects.requireNonNull(this.possiblyLargeRequest = possiblyLargeRequest);
        Objects.requireNonNull(this.urlIdentity = urlIdentity);
        this.usedBy = Collections.<UsedBy>unmodifiableSet(EnumSet.<UsedBy>of(usedByFirst, usedByRest));
        this.pattern = compile(template);
        registerApiPath(this);
    }
    
    /**
     * Creates a new Matcher on each call because a Matcher holds match state, while the Pattern is
     * shared.
     */
    public PathMatcher matcher(String path)
    {
        Matcher m = pattern.matcher(path);
        return new PathMatcher(this, m);
    }
    
    public PathTemplate template()
    {
        return new PathTemplate(template);
    }
    
    boolean isPossiblyLargeRequest()
    {
        return possiblyLargeRequest == PossiblyLargeRequest.YES;
    }
    
    boolean isUrlIdentityAvailable()
    {
        return urlIdentity != UrlIdentity.NONE;
    }
    
    EndpointId getUrlIdentity(PathMatcher matcher)
    {
        return urlIdentity.getUrlIdentity(matcher);
    }
    
    Set<UsedBy> getUsedBy()
    {
        return usedBy;
    }
    
    /**
     * Returns a matcher only when the HTTP method and the whole path both match, else null. The
     * method is compared first, so the regex is skipped for other methods; a POST to the
     * GetCommands path returns null. The debug-level check avoids the formatting work when debug
     * is off.
     */
    PathMatcher tryMatch(HttpMethod method, String path)
    {
        PathMatcher pathMatcher;
        if (this.method.equals(method) && (pathMatcher = matcher(path)).matches())
        {
            if (log.isDebugEnabled())
            {
                log.debug(String.format("Matched: call={%s %s} method=%s template={%s}", StringUtil.escapeJava(method.name()), StringUtil.escapeJava(path), StringUtil.escapeJava(this.method.name()), StringUtil.escapeJava(template)));
            }
            return pathMatcher;
        }
        if (log.isDebugEnabled())
        {
            log.debug(String.format("No match: call={%s %s} method=%s template={%s}", StringUtil.escapeJava(method.name()), StringUtil.escapeJava(path), StringUtil.escapeJava(this.method.name()), StringUtil.escapeJava(template)));
        }
        return null;
    }
    
    abstract void handle(ApiPathHelper helper, ApiPathHandler apiPathHandler) throws Exception;
    
}
