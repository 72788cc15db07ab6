/*
 * Wraps the agent's and relay's HTTP calls to the server, turning each typed request object into
 * an HTTP request and each response into a typed result. Each public call builds a
 * RequestOperation, which makes the HTTP request for one attempt, and a ResponseOperation, which
 * routes the status code to a handler, then passes both to runWithRetry or runOnce. On every
 * attempt the RequestOperation reads the current connection path from connInfo, applies that
 * path's proxy and adds identity, request-ID and attempt headers. Handlers ask for another attempt
 * by throwing a NormalRetry or LongRetry error. runWithRetry catches these, along with remote
 * IOExceptions, and waits a randomized, doubling backoff before trying again.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummaryListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPath;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.PathTemplate;
import com.torrotix.air.devilfish.agentcomm.proto.http.PluginListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * One instance owns both HTTP clients and closes them in close. Every public call is independent,
 * and the only mutable state they share is the Random used for backoff jitter, which is locked on
 * each use.
 */
public class ApiClient implements Closeable {
    
    private static final Logger log = Logger.getLogger(ApiClient.class);
    
    /**
     * Path templates for each server endpoint, resolved once at class load. Calls fill them in
     * through getPath with one of the placeholder names below and an ID, then pass the result to
     * createUrl, which joins it to the current server base URL.
     */
    private static final PathTemplate SetCommTestResult
        = ApiPath.SetCommTestResult.template();
    
    private static final PathTemplate SetAgentProperties
        = ApiPath.SetAgentProperties.template();
    
    private static final PathTemplate SetAgentLog
        = ApiPath.SetAgentLog.template();
    
    private static final PathTemplate SetCommandState
        = ApiPath.SetCommandState.template();
    
    private static final PathTemplate SetCommandOutcome
        = ApiPath.SetCommandOutcome.template();
    
    private static final PathTemplate GetCommands
        = ApiPath.GetCommands.template();
    
    private static final PathTemplate GetCommand
        = ApiPath.GetCommand.template();
    
    private static final PathTemplate SetLogStreamingMode
        = ApiPath.SetLogStreamingMode.template();
    
    private static final PathTemplate SetCommandLog
        = ApiPath.SetCommandLog.template();
    
    /**
     * Bound to the GetValidServer path. validateAgentConnectionPath uses it without placeholders
     * to check that a candidate path reaches a real server.
     */
    private static final PathTemplate ProofOfConnection
        = ApiPath.GetValidServer.template();

    private static final PathTemplate SetRelayCommTestResult
        = ApiPath.SetRelayCommTestResult.template();
    
    private static final PathTemplate SetRelayLog
        = ApiPath.SetRelayLog.template();
    
    private static final PathTemplate GetPluginList
        = ApiPath.GetPluginList.template();
    
    private static final PathTemplate SetPluginListVersion
        = ApiPath.SetPluginListVersion.template();
    
    /**
     * Placeholder names that the path templates replace with a command, relay or agent ID when
     * building a URL.
     */
    private static final String COMMAND_ID_PLACEHOLDER
        = "COMMAND_ID";
    
    private static final String RELAY_ID_PLACEHOLDER
        = "RELAY_ID";
    
    /**
     * Sent on relay requests to carry the relay's endpoint ID. isProxyResponse also looks for it
     * in responses: when it appears on a non-2xx response, that response is treated as coming from
     * the proxy rather than from the server.
     */
    private static final String RELAY_ID_HEADER_NAME
        = "X-UCD-Relay-ID";
    
    /**
     * A response header that, when present on a non-2xx response to a proxied request, marks the
     * response as produced by the proxy itself.
     */
    private static final String PROXY_AGENT_HEADER_NAME
        = "Proxy-agent";
    
    private static final String AGENT_ID_PLACEHOLDER
        = "AGENT_ID";
    
    private static final String AGENT_ID_HEADER_NAME
        = "X-UCD-Agent-ID";
    
    /**
     * The request ID stays the same across every attempt of one API request, while the attempt
     * header counts up from 1. This lets the server match retries to the original request.
     */
    private static final String REQUEST_ID_HEADER_NAME
        = "X-UCD-Request-ID";
    
    private static final String REQUEST_ATTEMPT_HEADER_NAME
        = "X-UCD-Request-Attempt";
    
    /**
     * Added only when the API request carries an AffinityToken; the token string is sent as is.
     */
    private static final String AFFINITY_TOKEN_HEADER_NAME
        = "X-UCD-Affinity-Token";
    
    /**
     * HTTP 429 Too Many Requests. The ResponseOperation dispatch checks it before the general 4xx
     * range, so it gets the long-backoff retry instead of a plain client-error log.
     */
    private static final int SC_TOO_MANY_REQUESTS
        = 429;
    
    /**
     * Supplies the current server connection path for each attempt, and is told through pathIsGood
     * and pathIsBad how each path performed.
     */
    private final ServerConnectionInfo connInfo;
    
    /**
     * Carries all API calls through executeWithUserToken and is also used by
     * validateAgentConnectionPath.
     */
    private final CloseableHttpClient httpClient;
    
    /**
     * A second client for file-download connectivity tests and for fetching the upgrade jar from
     * an arbitrary URL.
     */
    private final CloseableHttpClient testHttpClient;
    
    /**
     * Set as the HTTP user token on every API call (see getHttpContext), so pooled connections are
     * tied to this principal.
     */
    private final X500Principal agentCertPrincipal;
    
    private final ProtocolSerializer serializer;
    
    private final IOHelper ioHelper;
    
    /**
     * Performs the backoff waits in runWithRetry. It is replaceable through the package-private
     * constructor.
     */
    private final Sleeper sleeper;
    
    /**
     * Supplies the random jitter for retry delays. It is shared by all threads that use this
     * client, so nextTimeout locks it around each draw.
     */
    private final Random random;
    
    
    /**
     * Uses a Sleeper that really calls Thread.sleep. Every argument must be non-null, or the
     * delegated constructor throws NullPointerException.
     */
    @SuppressWarnings("javadoc")
    public ApiClient(
            ServerConnectionInfo connInfo,
            CloseableHttpClient httpClient,
            CloseableHttpClient testHttpClient,
            X500Principal agentCertPrincipal,
            ProtocolSerializer serializer,
            IOHelper ioHelper) {
        
        this(connInfo, httpClient, testHttpClient, agentCertPrincipal,
                serializer, ioHelper, new Sleeper());
    }
    
    /**
     * Lets code in the same package supply its own Sleeper, for example one whose sleep returns at
     * once, so the retry loop can run without real waits.
     */
    ApiClient(
            ServerConnectionInfo connInfo,
            CloseableHttpClient httpClient,
            CloseableHttpClient testHttpClient,
            X500Principal agentCertPrincipal,
            ProtocolSerializer serializer,
            IOHelper ioHelper,
            Sleeper sleeper) {
        
        this.connInfo = connInfo;
        // Each getClass call is a null check: a null argument throws NullPointerException here, so
        // no ApiClient is ever built with a missing collaborator.
        connInfo.getClass();
        this.httpClient = httpClient;
        httpClient.getClass();
        this.testHttpClient = testHttpClient;
        testHttpClient.getClass();
        this.agentCertPrincipal = agentCertPrincipal;
        agentCertPrincipal.getClass();
        this.serializer = serializer;
        serializer.getClass();
        this.ioHelper = ioHelper;
        ioHelper.getClass();
        this.sleeper = sleeper;
        sleeper.getClass();
        // A fresh Random per client. Its seed is not fixed, so retry delays differ from run to
        // run.
        this.random = new Random();
    }
    
    @SuppressWarnings("javadoc")
    @Override
    public void close()
    throws IOException {
        // The finally block closes the test client even when closing the main client throws. In
        // that case the first IOException is the one that propagates.
        try {
            httpClient.close();
        }
        finally {
            testHttpClient.close();
        }
    }
    
    /**
     * Uploads a whole command log file and treats 204 No Content as success. A new file entity is
     * built on each attempt, so a retry reads the file from the start again.
     */
    @SuppressWarnings("javadoc")
    public UploadLogResult uploadLog(UploadLogRequest request)
    throws IOException {
        validateApiRequest(request);
        
        UploadLogResult result = new UploadLogResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                UUID commandId = request.getCommandId();
                File logContent = request.getLogContent();
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Uploading log file: req=%s:%d path={%s}",
                            request.getRequestId(),
                            attempt,
                            logContent.getAbsolutePath()));
                }
                
                // An offset of -1 tells createLogUploadUrl to leave out the offset query
                // parameter, which marks a full upload. extendLog passes a real offset instead.
                HttpPost httpRequest = new HttpPost(createLogUploadUrl(
                        commandId, logContent.getName(), -1));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                // ioHelper builds the entity from the file, so the upload always sends the file's
                // contents as they are at the time of that attempt.
                httpRequest.setEntity(ioHelper.createHttpEntity(logContent));
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        // Uses the default handlers: a 2xx is accepted without reading a body, 4xx statuses are
        // logged and returned, and 5xx statuses trigger retries.
        ResponseOperation<UploadLogResult> resOp
                = new ResponseOperation<UploadLogResult>(result, HttpStatus.SC_NO_CONTENT) {};
        
        // Retries until the server answers with a status that the handlers do not turn into a
        // retry, or until a local, aborted or interrupted failure ends the loop.
        return runWithRetry(reqOp, resOp);
    }
    
    /**
     * Uploads the agent's own log from an HttpEntity supplied by the request, posting it to the
     * agent-log path with the file name as the name query parameter. The same entity object is
     * attached again on every attempt.
     */
    @SuppressWarnings("javadoc")
    public UploadAgentLogResult uploadAgentLog(UploadAgentLogRequest request)
    throws IOException {
        validateApiRequest(request);
        
        UploadAgentLogResult result = new UploadAgentLogResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            CloseableHttpResponse run(int attempt) throws IOException {
                HttpEntity logContent = request.getLogContent();
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Uploading agent log file: req=%s:%d path={%s}",
                            request.getRequestId(),
                            attempt,
                            request.getFilename()));
                }
                
                HttpPost httpRequest = new HttpPost(
                        createAgentLogUploadUrl(
                            request.getAgentId(),
                            request.getFilename()));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                httpRequest.setEntity(logContent);
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<UploadAgentLogResult> resOp
                = new ResponseOperation<UploadAgentLogResult>(result, HttpStatus.SC_NO_CONTENT) {};
        
        return runWithRetry(reqOp, resOp);
    }
    
    /**
     * Works the same way as uploadAgentLog, but for a relay: the URL is filled with the relay ID
     * and the relay-ID header is added by prepareHttpRequest.
     */
    @SuppressWarnings("javadoc")
    public UploadRelayLogResult uploadRelayLog(UploadRelayLogRequest request)
    throws IOException {
        validateApiRequest(request);
        
        UploadRelayLogResult result = new UploadRelayLogResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            CloseableHttpResponse run(int attempt) throws IOException {
                HttpEntity logContent = request.getLogContent();
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Uploading relay log file: req=%s:%d path={%s}",
                            request.getRequestId(),
                            attempt,
                            request.getFilename()));
                }
                
                HttpPost httpRequest = new HttpPost(
                        createRelayLogUploadUrl(
                            request.getRelayId(),
                            request.getFilename()));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                httpRequest.setEntity(logContent);
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<UploadRelayLogResult> resOp
                = new ResponseOperation<UploadRelayLogResult>(result, HttpStatus.SC_NO_CONTENT) {};
        
        return runWithRetry(reqOp, resOp);
    }
            
    /**
     * Appends part of a command log. It sends only the bytes from offset up to offset plus length,
     * and puts the offset in the URL so the server knows where the part belongs.
     */
    @SuppressWarnings("javadoc")
    public ExtendLogResult extendLog(ExtendLogRequest request)
    throws IOException {
        validateApiRequest(request);
        
        ExtendLogResult result = new ExtendLogResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                UUID commandId = request.getCommandId();
                File logContent = request.getLogContent();
                long offset = request.getOffset();
                long length = request.getLength();
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Extending log file: req=%s:%d offset=%d length=%d file=%s",
                            request.getRequestId(),
                            attempt,
                            offset,
                            length,
                            logContent.getAbsolutePath()));
                }
                
                // For example, a file named out.log with offset 1024 gives a URL ending in
                // ?name=out.log&offset=1024 after the command-log path.
                HttpPost httpRequest = new HttpPost(createLogUploadUrl(commandId, logContent.getName(), offset));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                // The entity covers only the byte range offset to offset plus length of the file,
                // and it is rebuilt on each attempt.
                httpRequest.setEntity(ioHelper.createHttpEntity(logContent, offset, length));
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<ExtendLogResult> resOp
                = new ResponseOperation<ExtendLogResult>(result, HttpStatus.SC_NO_CONTENT) {};
        
        return runWithRetry(reqOp, resOp);
    }
    
    /**
     * Posts the request's message as JSON to the command's log-streaming-mode path, expecting 204.
     */
    @SuppressWarnings("javadoc")
    public SetLogStreamingModeResult setLogStreamingMode(
            SetLogStreamingModeRequest request)
    throws IOException {
        validateApiRequest(request);
        
        // Serialization happens once, before any attempt. A serializer failure surfaces here,
        // before any network call, and every retry sends exactly the same JSON.
        final String json = serializer.serialize(request.toMessage());
        
        SetLogStreamingModeResult result = new SetLogStreamingModeResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                UUID commandId = request.getCommandId();
                
                HttpPost httpRequest = new HttpPost(
                        createUrl(SetLogStreamingMode.getPath(
                                COMMAND_ID_PLACEHOLDER, commandId)));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                httpRequest.setEntity(new StringEntity(
                        json, ContentType.APPLICATION_JSON));
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<SetLogStreamingModeResult> resOp
                = new ResponseOperation<SetLogStreamingModeResult>(result, HttpStatus.SC_NO_CONTENT) {};
        
        return runWithRetry(reqOp, resOp);
    }
    
    /**
     * Fetches the agent's plugin list and stores the parsed PluginListMessage in the result on a
     * 200.
     */
    @SuppressWarnings("javadoc")
    public GetPluginListResult getPluginList(GetPluginListRequest request)
    throws IOException {
        validateApiRequest(request);
        
        GetPluginListResult result = new GetPluginListResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                String url = createUrl(GetPluginList.getPath(
                        AGENT_ID_PLACEHOLDER, request.getAgentId()));
                
                HttpGet httpRequest = new HttpGet(url);
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<GetPluginListResult> resOp
                = new ResponseOperation<GetPluginListResult>(result, HttpStatus.SC_OK) {
            
            @Override
            void handleSuccess(RequestOperation reqOp,
                    CloseableHttpResponse response,
                    GetPluginListResult result)
            throws IOException {
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IOException("no entity in response: status=" + status);
                }
                try {
                    String json = EntityUtils.toString(entity);
                    PluginListMessage cmd = serializer.deserialize(PluginListMessage.class, json);

                    result.setPluginList(cmd);
                }
                catch (MessageDeserializationException e) {
                    throw new IOException("unparseable response", e);
                }
            }
            
            // This override replaces the default 5xx handling, so a server error other than 503 is
            // logged and returned in the result with its status instead of being retried. A 503
            // still goes to the overload handler and is retried.
            @Override
            void handleServerError(RequestOperation reqOp,
                    CloseableHttpResponse response,
                    GetPluginListResult result)
            throws IOException {
                
                logError(reqOp, response);
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }

    /**
     * Posts the agent's plugin-list version as JSON. As in getPluginList, a 5xx other than 503 is
     * logged and returned rather than retried.
     */
    @SuppressWarnings("javadoc")
    public SetPluginListVersionResult setPluginListVersion(
            SetPluginListVersionRequest request)
    throws IOException {
        validateApiRequest(request);
        
        final String json = serializer.serialize(request.toMessage());
        
        SetPluginListVersionResult result = new SetPluginListVersionResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                String url = createUrl(SetPluginListVersion.getPath(
                        AGENT_ID_PLACEHOLDER, request.getAgentId()));
                
                HttpPost httpRequest = new HttpPost(url);
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                httpRequest.setEntity(new StringEntity(
                        json, ContentType.APPLICATION_JSON));
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<SetPluginListVersionResult> resOp
                = new ResponseOperation<SetPluginListVersionResult>(result, HttpStatus.SC_NO_CONTENT) {
                    
            @Override
            void handleServerError(RequestOperation reqOp,
                    CloseableHttpResponse response,
                    SetPluginListVersionResult result)
            throws IOException {
                
                logError(reqOp, response);
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    /**
     * Fetches one command by its ID and stores the parsed AgentCommandMessage in the result.
     */
    @SuppressWarnings("javadoc")
    public GetCommandResult getCommand(GetCommandRequest request)
    throws IOException {
        validateApiRequest(request);
        
        GetCommandResult result = new GetCommandResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                UUID commandId = request.getCommandId();
                
                HttpGet httpRequest = new HttpGet(createUrl(
                        GetCommand.getPath(COMMAND_ID_PLACEHOLDER, commandId)));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<GetCommandResult> resOp
                = new ResponseOperation<GetCommandResult>(result, HttpStatus.SC_OK) {
            
            @Override
            void handleSuccess(RequestOperation reqOp,
                    CloseableHttpResponse response,
                    GetCommandResult result)
            throws IOException {
                
                // A success with no body is reported as an IOException. runWithRetry then treats
                // it like a network failure, unless ioHelper classes it as local.
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IOException("no entity in response: status=" + status);
                }
                try {
                    String json = EntityUtils.toString(entity);
                    AgentCommandMessage cmd = serializer.deserialize(AgentCommandMessage.class, json);

                    result.setCommand(cmd);
                }
                catch (MessageDeserializationException e) {
                    throw new IOException("unparseable response", e);
                }
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    /**
     * Fetches the command state summaries for the agent identified in the request.
     */
    @SuppressWarnings("javadoc")
    public GetCommandsResult getCommands(GetCommandsRequest request)
    throws IOException {
        validateApiRequest(request);
        
        GetCommandsResult result = new GetCommandsResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                HttpGet httpRequest = new HttpGet(createUrl(
                        GetCommands.getPath(AGENT_ID_PLACEHOLDER, request.getAgentId())));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<GetCommandsResult> resOp
                = new ResponseOperation<GetCommandsResult>(result, HttpStatus.SC_OK) {
            
            @Override
            void handleSuccess(RequestOperation reqOp,
                    CloseableHttpResponse response,
                    GetCommandsResult result)
            throws IOException {
                
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IOException("no entity in response: status=" + status);
                }
                try {
                    // The list message type is assigned straight to a List of summaries. A body
                    // that cannot be parsed becomes an IOException, which goes through the same
                    // retry handling as a failed call.
                    List<AgentCommandStateSummary> commands = serializer.deserialize(
                            AgentCommandStateSummaryListMessage.class, EntityUtils.toString(entity));
                    result.setCommands(commands);
                }
                catch (MessageDeserializationException e) {
                    throw new IOException("unparseable response", e);
                }
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    /**
     * Posts the command outcome as JSON. On 204 the result carries only the status. On 409 the
     * server's conflict body supplies the command's actual state and version.
     */
    @SuppressWarnings("javadoc")
    public SetCommandOutcomeResult setCommandOutcome(
            SetCommandOutcomeRequest request)
    throws IOException {
        validateApiRequest(request);
        
        final String json = serializer.serialize(request.toMessage());
        
        SetCommandOutcomeResult result = new SetCommandOutcomeResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                UUID commandId = request.getCommandId();
                
                HttpPost httpRequest = new HttpPost(
                        createUrl(SetCommandOutcome.getPath(
                                COMMAND_ID_PLACEHOLDER, commandId)));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                httpRequest.setEntity(new StringEntity(
                        json, ContentType.APPLICATION_JSON));
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<SetCommandOutcomeResult> resOp
                = new ResponseOperation<SetCommandOutcomeResult>(result, HttpStatus.SC_NO_CONTENT, HttpStatus.SC_CONFLICT) {
                    
            // Reads the 409 body as a SetCommandOutcomeConflictMessage and records the state and
            // version the server actually holds, so the caller can act on the real state.
            @Override
            void handleConflict(RequestOperation reqOp,
                    CloseableHttpResponse response,
                    SetCommandOutcomeResult result)
            throws IOException {
                
                try {
                    SetCommandOutcomeConflictMessage msg
                            = serializer.deserialize(
                                SetCommandOutcomeConflictMessage.class,
                                EntityUtils.toString(response.getEntity()));
                    
                    result.setActualState(new VersionedCommandState(
                            msg.getActualState(),
                            msg.getActualStateVersion()));
                }
                catch (MessageDeserializationException e) {
                    throw new IOException("Unparseable response", e);
                }
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    /**
     * Asks the server to move a command from an expected state and version to a new state. This
     * works as compare-and-set: 204 means the change was applied, and 409 returns the state the
     * server really has.
     */
    @SuppressWarnings("javadoc")
    public ChangeStateResult changeState(ChangeStateRequest request)
    throws IOException {
        validateApiRequest(request);
        
        final String json = serializer.serialize(request.toMessage());
        
        ChangeStateResult result = new ChangeStateResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                UUID commandId = request.getCommandId();
                
                HttpPost httpRequest = new HttpPost(
                        createUrl(SetCommandState.getPath(
                                COMMAND_ID_PLACEHOLDER, commandId)));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                httpRequest.setEntity(new StringEntity(
                        json, ContentType.APPLICATION_JSON));
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<ChangeStateResult> resOp
                = new ResponseOperation<ChangeStateResult>(result, HttpStatus.SC_NO_CONTENT, HttpStatus.SC_CONFLICT) {
                    
            // No body is read on 204. The new state is inferred instead: the update was applied on
            // top of the expected version, so the version goes up by one.
            @Override
            void handleSuccess(RequestOperation reqOp,
                    CloseableHttpResponse response,
                    ChangeStateResult result)
            throws IOException {
                
                UUID commandId = request.getCommandId();
                CommandState expectState = request.getExpectState().getState();
                int expectVersion = request.getExpectState().getVersion();
                CommandState updateState = request.getUpdateState();
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Server state changed: cmd=%s expect=%s update=%s",
                            commandId,
                            expectState,
                            updateState));
                }
                
                // For example, with expected state S at version 3 and update state U, the result
                // records U at version 4.
                result.setActualState(new VersionedCommandState(
                        updateState, expectVersion + 1));
            }
            
            // On 409 nothing was changed. The server's conflict body gives the actual state and
            // version, which replace the caller's expectation. A body that cannot be parsed
            // becomes an IOException.
            @Override
            void handleConflict(RequestOperation reqOp,
                    CloseableHttpResponse response,
                    ChangeStateResult result)
            throws IOException {
                
                try {
                    UUID commandId = request.getCommandId();
                    CommandState expectState = request.getExpectState().getState();
                    CommandState updateState = request.getUpdateState();
                    
                    SetCommandStateConflictMessage msg
                            = serializer.deserialize(
                                SetCommandStateConflictMessage.class,
                                EntityUtils.toString(response.getEntity()));
                    
                    CommandState actualState = msg.getActualState();
                    int actualVersion = msg.getActualStateVersion();
                    
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                                "Server state conflict: cmd=%s expect=%s update=%s actual=%s",
                                commandId,
                                expectState,
                                updateState,
                                actualState));
                    }
                    
                    result.setActualState(new VersionedCommandState(
                        actualState, actualVersion));
                }
                catch (MessageDeserializationException e) {
                    throw new IOException("Unparseable response", e);
                }
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    @SuppressWarnings("javadoc")
    public SetAgentPropertiesResult setAgentProperties(
            SetAgentPropertiesRequest request)
    throws IOException {
        validateApiRequest(request);
        
        final String json = serializer.serialize(request.toMessage());
        
        SetAgentPropertiesResult result = new SetAgentPropertiesResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                HttpPost httpRequest = new HttpPost(
                        createUrl(SetAgentProperties.getPath(
                                AGENT_ID_PLACEHOLDER, request.getAgentId())));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                httpRequest.setEntity(new StringEntity(
                        json, ContentType.APPLICATION_JSON));
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<SetAgentPropertiesResult> resOp
                = new ResponseOperation<SetAgentPropertiesResult>(result, HttpStatus.SC_NO_CONTENT) {};
        
        return runWithRetry(reqOp, resOp);
    }
    
    /**
     * Runs a file-download test for a relay through an explicitly given proxy host and port,
     * instead of the proxy of the current connection path. It returns a status string and never
     * throws an IOException.
     */
    @SuppressWarnings("javadoc")
    public String testRelayFileDownload(
            RelayId relayId,
            String url,
            String proxyHost,
            int proxyPort) {

        return testFileDownload(
                relayId.getEndpointId(),
                url,
                proxyHost,
                proxyPort,
                RELAY_ID_HEADER_NAME);
    }
    
    /**
     * Runs a file-download test for the agent with no explicit proxy, so the proxy of the current
     * connection path is used.
     */
    @SuppressWarnings("javadoc")
    public String testAgentFileDownload(
            AgentId agentId,
            String url) {
        
        return testFileDownload(
                agentId.getEndpointId(),
                url,
                AGENT_ID_HEADER_NAME);
    }
    
    /**
     * Passes a null proxy host and port, which makes the full overload use connInfo's current path
     * and its proxy.
     */
    private String testFileDownload(
            String endpointId,
            String url,
            String headerName) {
        
        return testFileDownload(
                endpointId,
                url,
                null,
                null,
                headerName);
    }
    
    /**
     * Does one GET on the test client with the endpoint ID in the given header. The outcome is a
     * string: "OK" for any 2xx, "ERROR (code)" for other statuses, and "ERROR (message)" for an
     * IOException. For example, a 404 gives "ERROR (404)".
     */
    private String testFileDownload(
            String endpointId,
            String url,
            String proxyHost,
            Integer proxyPort,
            String headerName) {
        
        // path is set only when no explicit proxy is given, so it is the value reported to
        // connInfo.pathIsBad on failure. With an explicit proxy it stays null.
        ServerConnectionPath path = null;
        try {
            HttpGet request = new HttpGet(url);
            if (proxyHost == null) {
                path = connInfo.getPath();
                configureServerProxy(path, request);
            }
            else {
                configureServerProxy(proxyHost, proxyPort, request);
            }
            request.addHeader(headerName, endpointId);
            CloseableHttpResponse response = testHttpClient.execute(request);
            
            StatusLine status = response.getStatusLine();
            int code = status.getStatusCode();
            
            // The body is consumed in both branches so that the pooled connection is released. On
            // the error branch the body is consumed quietly, so a failure there cannot hide the
            // status code.
            if (is2xxSuccess(code)) {
                // consume the entity to dispose of any resources allocated with the connection
                EntityUtils.consume(response.getEntity());
                return "OK";
            }
            else {
                EntityUtils.consumeQuietly(response.getEntity());
                return "ERROR (" + code + ")";
            }
        }
        catch (IOException e) {
            // The failure is logged and reported to connInfo before the message is built, so the
            // caller only receives the short text.
            log.error("Connection test failed: file download failed: url=" + url, e);
            connInfo.pathIsBad(path, e);
            String msg = e.getMessage();
            // A null or blank message is replaced by the exception's simple class name. For
            // example, an exception with no message gives "ERROR (SocketTimeoutException)".
            if (msg == null || (msg = msg.trim()).isEmpty()) {
                msg = e.getClass().getSimpleName();
            }
            return "ERROR (" + msg + ")";
        }
    }
    
    /**
     * Checks that a candidate connection path reaches a genuine server. It GETs the
     * proof-of-connection endpoint through that path and its proxy, then compares the returned
     * verification ID with verifyId. Every failure is thrown as ConnectionValidationException.
     */
    @SuppressWarnings("javadoc")
    public void validateAgentConnectionPath(
            AgentId agentId,
            ServerConnectionPath path,
            String verifyId)
    throws Exception {
        
        // Uses the path passed in rather than connInfo's current path, so a path can be checked
        // before it is adopted.
        HttpGet request = new HttpGet(
                createServerUrl(path, ProofOfConnection.getPath()));
        
        request.addHeader(AGENT_ID_HEADER_NAME, agentId.getEndpointId());
        
        configureServerProxy(path, request);
        
        // execute the HTTP request
        
        try {
            CloseableHttpResponse response = httpClient.execute(request);
            
            StatusLine status = response.getStatusLine();
            int code = status.getStatusCode();
            
            if (!is2xxSuccess(code)) {
                EntityUtils.consumeQuietly(response.getEntity());
                throw new ConnectionValidationException(String.format(
                        "server responded with a non success status code: status=%d serverUri=%s proxyUri=%s expectedVerifyId=%s",
                        code,
                        path.getWebSocketURI(),
                        path.getProxy(),
                        verifyId));
            }
            
            VerifyServerConfigMessage msg = serializer.deserialize(
                    VerifyServerConfigMessage.class,
                    EntityUtils.toString(response.getEntity()));
            
            // verifyId is parsed as a UUID and compared with the ID in the server's reply. A
            // mismatch means the URI answered, but it is not the expected server.
            if (!UUIDUtil.fromString(verifyId).equals(msg.getVerificationId())) {
                throw new ConnectionValidationException(String.format(
                        "provided URI was not a valid Torrotix Deploy Server: status=%d serverUri=%s proxyUri=%s expectedVerifyId=%s verifyId=%s",
                        code,
                        path.getWebSocketURI(),
                        path.getProxy(),
                        verifyId,
                        msg.getVerificationId().toString()));
            }
        }
        catch (ConnectionValidationException e){
            // Validation failures raised above are rethrown unchanged, so the general handler
            // below does not wrap them a second time.
            throw e;
        }
        catch (Exception e) {
            // Any other failure, such as a network, parse or UUID error, is wrapped with the
            // server and proxy URIs and the expected ID, keeping the original failure as the
            // cause.
            throw new ConnectionValidationException(String.format(
                    "provided URI was not a valid Torrotix Deploy Server: serverUri=%s proxyUri=%s expectedVerifyId=%s",
                    path.getWebSocketURI(),
                    path.getProxy(),
                    verifyId), e);
        }
    }
    
    /**
     * Reports the agent's connectivity test result. It uses runOnce, so it skips the proxy-error
     * check, the pathIsGood and pathIsBad calls, and any retry. Server errors come back as a
     * result with their status.
     */
    @SuppressWarnings("javadoc")
    public SetCommTestResultResult setCommTestResult(
            SetCommTestResultRequest request)
    throws IOException {
        validateApiRequest(request);
        
        final String json = serializer.serialize(request.toMessage());
        
        SetCommTestResultResult result = new SetCommTestResultResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                HttpPost httpRequest = new HttpPost(
                        createUrl(SetCommTestResult.getPath(
                                AGENT_ID_PLACEHOLDER, request.getAgentId())));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                httpRequest.setEntity(new StringEntity(
                        json, ContentType.APPLICATION_JSON));
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        // A 2xx is accepted with no body read. With runOnce, the 5xx, 503 and 429 handlers still
        // run and log, but their retry request is swallowed.
        ResponseOperation<SetCommTestResultResult> resOp
                = new ResponseOperation<SetCommTestResultResult>(result, HttpStatus.SC_NO_CONTENT) {};
        
        // single attempt, no retry
        return runOnce(reqOp, resOp);
    }

    /**
     * Works like setCommTestResult, but for a relay: the URL is filled with the relay ID, and the
     * declared throws clause is widened to Exception.
     */
    @SuppressWarnings("javadoc")
    public SetRelayCommTestResultResult setRelayCommTestResult(
            SetRelayCommTestResultRequest request)
    throws Exception {
        validateApiRequest(request);
        
        final String json = serializer.serialize(request.toMessage());
        
        SetRelayCommTestResultResult result = new SetRelayCommTestResultResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                HttpPost httpRequest = new HttpPost(
                        createUrl(SetRelayCommTestResult.getPath(
                                RELAY_ID_PLACEHOLDER, request.getRelayId())));
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                httpRequest.setEntity(new StringEntity(
                        json, ContentType.APPLICATION_JSON));
                
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<SetRelayCommTestResultResult> resOp
                = new ResponseOperation<SetRelayCommTestResultResult>(result, HttpStatus.SC_NO_CONTENT) {};
        
        // single attempt, no retry
        return runOnce(reqOp, resOp);
    }
    
    /**
     * Downloads the upgrade jar from the URL given in the request and writes it to the request's
     * destination file. A partial file is deleted on any failure.
     */
    @SuppressWarnings("javadoc")
    public GetUpgradeJarResult getUpgradeJar(GetUpgradeJarRequest request)
    throws IOException {
        validateApiRequest(request);
        
        // The path is made absolute once, so getParentFile in the handler returns the real parent
        // directory even when a relative path was given.
        final File upgradeJarDestination = request.getUpgradeJarDestination().getAbsoluteFile();
        
        GetUpgradeJarResult result = new GetUpgradeJarResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            public CloseableHttpResponse run(int attempt) throws IOException {
                String upgradeJarUrl = request.getUpgradeJarUrl();
                
                HttpGet httpRequest = new HttpGet(upgradeJarUrl);
                
                prepareHttpRequest(httpRequest, request, attempt);
                
                // N.B. uses the test HTTP client, not the API client
                return testHttpClient.execute(httpRequest);
            }
        };
        
        // Expects 200. On a 5xx other than 503 the default handler retries, and the whole download
        // starts again from the beginning.
        ResponseOperation<GetUpgradeJarResult> resOp
                = new ResponseOperation<GetUpgradeJarResult>(result, HttpStatus.SC_OK) {
            
            @Override
            void handleSuccess(RequestOperation reqOp,
                    CloseableHttpResponse response,
                    GetUpgradeJarResult result)
            throws IOException {
                
                // ok turns true only after the copy and both stream closes have finished. Any
                // earlier exit, by exception, leaves it false and the destination file is removed.
                boolean ok = false;
                try {
                    int code = response.getStatusLine().getStatusCode();
                    
                    HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        throw new IOException("no entity in response: status=" + code);
                    }
                    
                    InputStream in = entity.getContent();
                    try {
                        // Missing parent directories are created before the file is opened. The
                        // result of mkdirs is not checked, so a failure shows up when the output
                        // stream is opened.
                        upgradeJarDestination.getParentFile().mkdirs();
                        
                        OutputStream out = ioHelper.createOutputStream(upgradeJarDestination);
                        try {
                            IO.copy(in, out);
                        }
                        finally {
                            out.close();
                        }
                    }
                    finally {
                        in.close();
                    }
                    
                    ok = true;
                }
                catch (IOException e) {
                    // A failure that ioHelper classes as local, such as a disk write error, is
                    // recorded in the result. runWithRetry then rethrows it without retrying,
                    // while remote failures are retried.
                    if (ioHelper.isLocalException(e)) {
                        result.setLocalFailureCause(e);
                    }
                    
                    throw e;
                }
                finally {
                    // The destination is deleted whenever the download did not complete, so a
                    // truncated jar is never left behind.
                    if (!ok) {
                        upgradeJarDestination.delete();
                    }
                }
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    /**
     * Applies the path's proxy to the request when the path has one. Without a proxy, the
     * request's config is left unchanged.
     */
    private void configureServerProxy(ServerConnectionPath path,
            HttpRequestBase request) {
        
        ProxyAddress proxy = path.getProxy();
        if (proxy != null) {
            if (log.isDebugEnabled()) {
                log.debug("Configuring proxy for HTTP: " + proxy);
            }
            
            configureServerProxy(proxy.getHost(), proxy.getPort(), request);
        }
    }
    
    /**
     * Sets a plain-HTTP proxy on the request. It copies any existing RequestConfig, so timeouts
     * and other settings already on the request are kept and only the proxy is replaced.
     */
    private void configureServerProxy(String host,
            int port, HttpRequestBase request) {
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Setting proxy to %s:%d", host, port));
        }
        HttpHost proxyHost = new HttpHost(host, port, "http");
        
        RequestConfig config;
        RequestConfig.Builder builder;
        
        // RequestConfig is immutable, so the proxy is added by copying the existing config into a
        // builder and replacing the request's config with the new one.
        RequestConfig c = request.getConfig();
        if (c != null) {
            builder = RequestConfig.copy(c);
        }
        else {
            builder = RequestConfig.custom();
        }
        config = builder.setProxy(proxyHost).build();
        request.setConfig(config);
    }
    
    /**
     * Holds the per-attempt state for one API request: the connection path chosen for the attempt,
     * plus the request ID, attempt number, method, URI and start time that the log lines use. One
     * instance is reused across all attempts of a call, and each attempt overwrites these fields.
     */
    private abstract class RequestOperation {
        
        /**
         * Set at the start of every attempt by prepareServerConnectionPath. getProxy dereferences
         * it, so it must be set before any log line or proxy check runs.
         */
        private ServerConnectionPath path;
        private UUID requestId;
        private int attempt;
        private String method;
        private URI uri;
        private long start;
        
        abstract CloseableHttpResponse run(int attempt) throws IOException;
        
        /**
         * The path is fetched before run. This lets each retry use whatever path connInfo now
         * returns, for example after an earlier attempt marked a path bad.
         */
        CloseableHttpResponse prepareAndRun(int attempt) throws IOException {
            prepareServerConnectionPath();
            return run(attempt);
        }
        
        /**
         * Reads connInfo's current path and keeps it for this attempt.
         */
        void prepareServerConnectionPath() {
            path = connInfo.getPath();
        }
        
        /**
         * Must be called by every run implementation before the request is executed. It records
         * the timing and logging fields, applies the proxy and adds the identity, request-ID,
         * attempt and affinity headers.
         */
        void prepareHttpRequest(HttpRequestBase request,
                ApiRequest apiRequest, int attempt) {
            
            // The start time comes from System.nanoTime, so the elapsed time that
            // ResponseOperation.run logs is measured on a monotonic clock.
            this.start = System.nanoTime();
            this.configureProxy(request);
            this.requestId = apiRequest.getRequestId();
            this.attempt = attempt;
            this.method = request.getMethod();
            this.uri = request.getURI();
            
            if (apiRequest instanceof AgentApiRequest) {
                request.addHeader(AGENT_ID_HEADER_NAME,
                        ((AgentApiRequest) apiRequest).getAgentId()
                            .getEndpointId());
            }
            if (apiRequest instanceof RelayApiRequest) {
                request.addHeader(RELAY_ID_HEADER_NAME,
                        ((RelayApiRequest) apiRequest).getRelayId()
                            .getEndpointId());
            }
            
            // The request ID is the same on every attempt, while the attempt number counts up from
            // 1. Together they let the server spot a repeated request.
            request.addHeader(REQUEST_ID_HEADER_NAME,
                    apiRequest.getRequestId().toString());
            request.addHeader(REQUEST_ATTEMPT_HEADER_NAME,
                    String.valueOf(attempt));
            
            // The affinity header is added only when a token is present.
            AffinityToken token = apiRequest.getAffinityToken();
            if (token != null) {
                request.addHeader(AFFINITY_TOKEN_HEADER_NAME,
                        token.getToken());
            }
        }
        
        /**
         * Builds a full URL for this attempt's connection path, so a retry on a different path
         * also gets a different base URL.
         */
        String createUrl(String suffix) {
            return ApiClient.this.createServerUrl(getPath(), suffix);
        }
        
        void configureProxy(HttpRequestBase request) {
            ApiClient.this.configureServerProxy(getPath(), request);
        }
        
        /**
         * Builds the command-log upload URL with the name parameter, and adds the offset parameter
         * only when offset is zero or greater. The parameters are URL-encoded as UTF-8.
         */
        String createLogUploadUrl(UUID commandId, String name, long offset) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("name", name));
            // A negative offset, which uploadLog passes as -1, marks a whole-file upload, and no
            // offset parameter is sent.
            if (offset >= 0) {
                params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
            }
            String suffix = SetCommandLog.getPath(COMMAND_ID_PLACEHOLDER, commandId)
                    + "?" + URLEncodedUtils.format(params, '&', StandardCharsets.UTF_8);
            return createUrl(suffix);
        }
        
        String createAgentLogUploadUrl(AgentId agentId, String name) {
            return createLogUploadUrl(
                    name, SetAgentLog, AGENT_ID_PLACEHOLDER, agentId);
        }
        
        String createRelayLogUploadUrl(RelayId relayId, String name) {
            return createLogUploadUrl(
                    name, SetRelayLog, RELAY_ID_PLACEHOLDER, relayId);
        }
        
        /**
         * The shared builder for agent and relay log URLs: it fills the template with the endpoint
         * ID and appends only the encoded name parameter.
         */
        private String createLogUploadUrl(
                String name,
                PathTemplate pt,
                String placeHolder,
                EndpointId id) {
            
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("name", name));
            String suffix = pt.getPath(placeHolder, id)
                    + "?" + URLEncodedUtils.format(params, '&', StandardCharsets.UTF_8);
            return createUrl(suffix);
        }
        
        ServerConnectionPath getPath() {
            return path;
        }
        
        /**
         * Throws NullPointerException if called before prepareServerConnectionPath has set the
         * path. Each retry-loop log line relies on this having been set.
         */
        ProxyAddress getProxy() {
            return path.getProxy();
        }
        
        UUID getRequestId() {
            return requestId;
        }
        
        int getAttempt() {
            return attempt;
        }
        
        String getMethod() {
            return method;
        }
        
        URI getUri() {
            return uri;
        }
        
        long getStart() {
            return start;
        }
    }
    
    private String createServerUrl(ServerConnectionPath path, String suffix) {
        String url = path.getHttpURI().toString();
        // Both trimming loops remove repeated slashes too, so a base of "x//" becomes "x".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        while (suffix.startsWith("/")) {
            suffix = suffix.substring(1);
        }
        url = url + "/" + suffix;
        return url;
    }
    
    /**
     * Turns one HTTP response into the typed result. run records the status, then sends it to one
     * handler chosen by status range. Subclasses override only the handlers that differ. The
     * default handlers log, throw a Retry error, or throw RuntimeException for statuses that are
     * not supported.
     */
    private abstract class ResponseOperation<T extends ApiResult<?>> {
        
        private final T result;
        
        /**
         * Sorted whenever it holds more than one code, which Arrays.binarySearch in run requires.
         */
        private final int[] expectedStatusCodes;
        
        ResponseOperation(T result, int... expectedSuccessCodes) {
            this.result = result;
            if (expectedSuccessCodes != null
                    && expectedSuccessCodes.length > 1) {
                
                // Sorting changes the array in place. That array is the varargs array built for
                // this constructor call.
                Arrays.sort(expectedSuccessCodes);
            }
            this.expectedStatusCodes = expectedSuccessCodes;
        }
        
        /**
         * Records the status in the result, dispatches to the matching handler and returns the
         * same result object. A Retry error thrown by a handler passes straight through to the
         * caller's retry loop.
         */
        T run(RequestOperation reqOp, CloseableHttpResponse response)
        throws IOException {
            
            int status = response.getStatusLine().getStatusCode();
            
            if (log.isDebugEnabled()) {
                long end = System.nanoTime();
                
                log.debug(String.format(
                        "HTTP call complete: req=%s:%d op={%s %s} proxy=%s status=%d t=%.9f",
                        reqOp.getRequestId(),
                        reqOp.getAttempt(),
                        reqOp.getMethod(),
                        reqOp.getUri(),
                        reqOp.getProxy(),
                        status,
                        (double) (end - reqOp.getStart()) / 1e9));
            }
            
            // The status is stored before dispatch, so logError can copy it into the ErrorMessage
            // it attaches to the result.
            result.setStatus(status);
            
            // The order of the checks matters: 429 is tested before the general 4xx range, 409
            // before 4xx, and 503 before 5xx, so each of these gets its own handler. A status
            // outside 100 to 599 closes the response and throws RuntimeException.
            if (is1xxInformational(status)) {
                handleInformational(reqOp, response, result);
            }
            else if (is2xxSuccess(status)) {
                // A 2xx that is not in the expected list is logged but still passed to
                // handleSuccess. Only when 204 is the single expected code is the unexpected body
                // consumed first.
                if (expectedStatusCodes != null) {
                    if (Arrays.binarySearch(expectedStatusCodes, status) < 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("Received unexpected success status: status=" + status);
                        }
                        
                        // For example, an endpoint expecting only 204 that answers 200 with a body
                        // has that body drained and discarded before the default, no-op
                        // handleSuccess runs.
                        if (expectedStatusCodes.length == 1
                                && expectedStatusCodes[0] == HttpStatus.SC_NO_CONTENT) {
                            
                            EntityUtils.consumeQuietly(response.getEntity());
                        }
                    }
                }
                
                handleSuccess(reqOp, response, result);
            }
            else if (is3xxRedirection(status)) {
                handleRedirection(reqOp, response, result);
            }
            else if (is429ClientOverloadError(status)) {
                handleClientOverloadError(reqOp, response, result);
            }
            else if (is409Conflict(status)) {
                handleConflict(reqOp, response, result);
            }
            else if (is4xxClientError(status)) {
                handleClientError(reqOp, response, result);
            }
            else if (is503ServerOverloadError(status)) {
                handleServerOverloadError(reqOp, response, result);
            }
            else if (is5xxServerError(status)) {
                handleServerError(reqOp, response, result);
            }
            else {
                // The response is closed before throwing, so the connection is released even
                // though the retry loop will not retry a RuntimeException.
                response.close();
                throw new RuntimeException("invalid status: status=" + status);
            }
            
            return result;
        }
        
        /**
         * The default does nothing with the body. That suits endpoints whose success status is
         * 204.
         */
        void handleSuccess(RequestOperation reqOp,
                CloseableHttpResponse response,
                T result)
        throws IOException
        {
            /* nothing by default */
        }
        
        /**
         * 1xx is not supported. The response is closed and RuntimeException propagates out of the
         * retry loop without a retry.
         */
        void handleInformational(RequestOperation reqOp,
                CloseableHttpResponse response,
                T result)
        throws IOException
        {
            int status = response.getStatusLine().getStatusCode();
            response.close();
            throw new RuntimeException("informational "
                    + "status not supported: status=" + status);
        }
        
        void handleRedirection(RequestOperation reqOp,
                CloseableHttpResponse response,
                T result)
        throws IOException
        {
            int status = response.getStatusLine().getStatusCode();
            response.close();
            throw new RuntimeException("redirection "
                    + "not supported: status=" + status);
        }
        
        /**
         * For a 429, the server's error message is logged, then the body is drained and a
         * LongRetry is thrown, which makes runWithRetry back off for at least 60 seconds.
         */
        void handleClientOverloadError(RequestOperation reqOp,
                CloseableHttpResponse response,
                T result)
        throws IOException
        {
            logError(reqOp, response);
            
            retryOnOverloadError(response);
        }
        
        void handleClientError(RequestOperation reqOp,
                CloseableHttpResponse response,
                T result)
        throws IOException
        {
            logError(reqOp, response);
        }
        
        void handleConflict(RequestOperation reqOp,
                CloseableHttpResponse response,
                T result)
        throws IOException
        {
            logError(reqOp, response);
        }
        
        /**
         * For a 503, the error is logged and a LongRetry is thrown, giving the same long backoff
         * as a 429.
         */
        void handleServerOverloadError(RequestOperation reqOp,
                CloseableHttpResponse response,
                T result)
        throws IOException
        {
            logError(reqOp, response);
            
            retryOnOverloadError(response);
        }
        
        /**
         * For any other 5xx, the error is logged and a NormalRetry is thrown. Overrides that only
         * log turn this into a returned result with no retry.
         */
        void handleServerError(RequestOperation reqOp,
                CloseableHttpResponse response,
                T result)
        throws IOException
        {
            logError(reqOp, response);
            
            retryOnServerError(response);
        }
        
        /**
         * Prefers a structured ErrorMessage parsed from the body: it attaches that message to the
         * result with the recorded status and logs it. When the body is missing or cannot be
         * parsed, it logs the status line instead. Either way the body has been read by the time
         * this returns.
         */
        void logError(RequestOperation reqOp, CloseableHttpResponse response)
        throws IOException {
            
            ErrorMessage msg = extractErrorMessage(response.getEntity());
            if (msg != null) {
                // The body does not carry the status, so it is copied from the result, which run
                // has already filled in.
                msg.setStatus(result.getStatus());
                result.setErrorMessage(msg);
                logErrorMessage(reqOp, msg);
            }
            else {
                logErrorStatusLine(reqOp, response.getStatusLine());
            }
        }
    }
    
    /**
     * The entity is drained before throwing so the connection can return to the pool. runWithRetry
     * then closes the response, because success is still false.
     */
    void retryOnServerError(CloseableHttpResponse response) {
        EntityUtils.consumeQuietly(response.getEntity());
        
        throw new NormalRetry();
    }
    
    /**
     * Drains the body, then throws a LongRetry so the caller backs off for a longer time than for
     * a plain server error.
     */
    void retryOnOverloadError(CloseableHttpResponse response) {
        EntityUtils.consumeQuietly(response.getEntity());
        
        throw new LongRetry();
    }
    
    /**
     * Retry requests are Errors, not Exceptions. This carries them out of the handlers'
     * IOException and MessageDeserializationException catch blocks and through resOp.run up to
     * runWithRetry or runOnce.
     */
    private static abstract class Retry extends Error {
        
        private static final long serialVersionUID = 1L;
        
        Retry() {
        }
        
        /**
         * Skips capturing the stack trace, because these errors only signal control flow and are
         * never reported.
         */
        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    }
    
    /**
     * Asks for a retry with a short backoff: the first such delay is drawn below 500 ms.
     */
    private static class NormalRetry extends Retry {
        
        private static final long serialVersionUID = 1L;
        
        NormalRetry() {
        }
    }
    
    /**
     * Asks for a retry with a backoff of at least 60 seconds, used for 429 and 503.
     */
    private static class LongRetry extends Retry {
        
        private static final long serialVersionUID = 1L;
        
        LongRetry() {
        }
    }
    
    /**
     * Sends the request once. A Retry error from the 5xx, 503 and 429 handlers closes the response
     * and gives the result with its status set, since a single-attempt caller does not retry.
     */
    private <T extends ApiResult<?>>T runOnce(
            RequestOperation reqOp, ResponseOperation<T> resOp)
    throws IOException {
        
        // The attempt number is always 1. IOExceptions from execution or the handlers propagate
        // directly, with no call to pathIsBad and no proxy-error check.
        CloseableHttpResponse response = reqOp.prepareAndRun(1);
        try {
            return resOp.run(reqOp, response);
        }
        catch (Retry e) {
            response.close();
            return resOp.result;
        }
    }
    
    /**
     * Repeats the request until a handler returns normally, with no limit on the number of
     * attempts. The loop ends only on a returned result, a local or aborted IOException, an
     * interrupt, or a RuntimeException. The wait before each retry is a random value below
     * maxDelay, and maxDelay doubles after every attempt.
     */
    private <T extends ApiResult<?>>T runWithRetry(
            RequestOperation reqOp, ResponseOperation<T> resOp)
    throws IOException {
        
        // The backoff ceiling in milliseconds. It starts at 0 and is raised to a minimum chosen by
        // the failure kind: 500 for NormalRetry, 5000 for IOException, 60000 for LongRetry. It is
        // capped at five minutes before each use.
        int maxDelay = 0;
        
        int attempt = 0;
        
        while (true) {
            boolean success = false;
            try {
                // Attempts are numbered from 1, and the number goes into the attempt header and
                // the log lines.
                CloseableHttpResponse response = reqOp.prepareAndRun(++attempt);
                try {
                    // The proxy check runs before pathIsGood. A non-2xx answer produced by the
                    // proxy throws, so the path is not counted as good.
                    if (reqOp.getProxy() != null) {
                        checkAndHandleProxyError(response);
                    }
                    
                    // The path is counted as good as soon as the server answers, whatever the
                    // status. For example, a 500 still marks the path good before NormalRetry asks
                    // for a retry.
                    connInfo.pathIsGood(reqOp.getPath());
                    
                    T result = resOp.run(reqOp, response);
                    
                    success = true;
                    return result;
                }
                finally {
                    // The response is closed whenever the handler threw, including the Retry
                    // errors. On success it is left to the result and the caller.
                    if (!success) {
                        response.close();
                    }
                }
            }
            catch (NormalRetry e) {
                // NormalRetry only sets the first ceiling. Later NormalRetries keep the doubled
                // value, giving ceilings of 500, 1000, 2000 ms and so on.
                if (maxDelay == 0) {
                    maxDelay = 500;
                }
            }
            catch (LongRetry e) {
                // The ceiling is raised to 60 seconds without lowering a larger value. For
                // example, after doubling it becomes 120000 and then 240000, and is capped at
                // 300000 after that.
                if (maxDelay < 60000) {
                    maxDelay = 60000;
                }
            }
            catch (IOException e) {
                // Failures that ioHelper classes as local are not network problems, so retrying
                // would not help. They propagate at once, and the path is not marked bad.
                if (ioHelper.isLocalException(e)) {
                    throw e;
                }
                
                if (e instanceof RequestAbortedException) {
                    // aborted requests are not retried
                    throw e;
                }
                
                // A remote failure counts against this attempt's path, so
                // prepareServerConnectionPath on the next attempt may get a different one from
                // connInfo.
                connInfo.pathIsBad(reqOp.getPath(), e);
                
                String msg = e.getMessage();
                if (msg == null) {
                    msg = e.getClass().getName();
                }
                
                log.info(String.format(
                        "HTTP call failed: req=%s:%d msg={%s} op={%s %s} proxy=%s",
                        reqOp.getRequestId(),
                        reqOp.getAttempt(),
                        msg,
                        reqOp.getMethod(),
                        reqOp.getUri(),
                        reqOp.getProxy()));
                
                if (log.isDebugEnabled()) {
                    log.debug("HTTP failure", e);
                }
                
                // Network failures wait with a ceiling of at least 5 seconds. For example, a first
                // IOException gives a random delay below 5000 ms, and the next ceiling is 10000.
                if (maxDelay < 5000) {
                    maxDelay = 5000;
                }
            }
            
            if (maxDelay == 0) {
                maxDelay = 1000;
            }
            
            // The cap keeps the ceiling at five minutes or less. Because doubling happens after
            // the cap, the value cannot grow without bound or overflow.
            if (maxDelay > 5 * 60 * 1000) {
                maxDelay = 5 * 60 * 1000;
            }
            
            // The delay is uniform in 0 up to maxDelay minus 1. maxDelay is always positive here,
            // as nextInt requires.
            int delay = nextTimeout(maxDelay);
            
            // Doubled after the delay is drawn, so the doubled value first applies to the next
            // retry.
            maxDelay *= 2;
            
            log.info(String.format(
                    "Retrying HTTP call: req=%s:%d delay=%d",
                    reqOp.getRequestId(),
                    reqOp.getAttempt(),
                    delay));
            
            try {
                // The wait uses the injected Sleeper, so a substituted Sleeper controls how long
                // retries pause.
                sleeper.sleep(delay);
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored before the failure is reported as an
                // InterruptedIOException, so the caller's thread still sees that it was
                // interrupted and the loop stops.
                Thread.currentThread().interrupt();
                
                throw (IOException) new InterruptedIOException().initCause(e);
            }
        }
    }
    
    /**
     * Returns a value from 0 up to maxDelay minus 1. The lock keeps concurrent calls from
     * different threads from sharing the Random without coordination.
     */
    private int nextTimeout(int maxDelay) {
        synchronized (random) {
            return random.nextInt(maxDelay);
        }
    }
    
    /**
     * Throws ProxyException when a proxied request got a non-2xx response marked as coming from
     * the proxy. The message is chosen by status code and is followed by the proxy's text/plain
     * body, if one was sent. For example, a 502 carrying a Proxy-agent header gives "proxy failed
     * to connect to server" followed by the body.
     */
    private void checkAndHandleProxyError(CloseableHttpResponse response)
    throws IOException {
        
        if (!isProxyError(response)) {
            return;
        }
        
        int code = response.getStatusLine().getStatusCode();
        String message;
        switch (code) {
            case HttpStatus.SC_BAD_REQUEST:
                message = "proxy rejected bad request";
                break;
            case HttpStatus.SC_GATEWAY_TIMEOUT:
                message = "proxy timed out connecting to server";
                break;
            case HttpStatus.SC_BAD_GATEWAY:
                message = "proxy failed to connect to server";
                break;
            case HttpStatus.SC_NOT_IMPLEMENTED:
                message = "proxy rejected request: was not CONNECT";
                break;
            default:
                message = String.format("unknown proxy error (code=%d)", code);
                break;
        }
        
        // Only a text/plain body is used. It is escaped in Java style, so control characters and
        // quotes in it cannot break the log line.
        String proxyMessage = extractString(response.getEntity());
        if (proxyMessage != null) {
            message += String.format(": proxymsg={%s}",
                    StringUtil.escapeJava(proxyMessage));
        }
        
        throw new ProxyException(message);
    }
    
    /**
     * A 2xx is never treated as a proxy error, even when it carries a proxy header.
     */
    private boolean isProxyError(CloseableHttpResponse response) {
        int code = response.getStatusLine().getStatusCode();
        return !is2xxSuccess(code) && isProxyResponse(response);
    }
    
    /**
     * A response counts as the proxy's when either the relay-ID header or the Proxy-agent header
     * is present.
     */
    private boolean isProxyResponse(CloseableHttpResponse response) {
        return response.getFirstHeader(RELAY_ID_HEADER_NAME) != null
                || response.getFirstHeader(PROXY_AGENT_HEADER_NAME) != null;
    }
    
    /**
     * Puts the agent certificate principal in an HTTP context as the user token. HttpClient then
     * reuses pooled connections only for requests carrying the same token.
     */
    private HttpContext getHttpContext() {
        HttpContext context = null;
        if (agentCertPrincipal != null) {
            context = new BasicHttpContext();
            context.setAttribute(
                    HttpClientContext.USER_TOKEN,
                    agentCertPrincipal);
        }
        return context;
    }
    
    /**
     * Executes an API request on the main client with the user-token context. While the call
     * blocks, the thread name carries the request ID, attempt, method, URI and proxy.
     */
    private CloseableHttpResponse executeWithUserToken(
            RequestOperation reqOp, HttpRequestBase httpRequest)
    throws IOException {
        
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Executing HTTP call: req=%s:%d op={%s %s} proxy=%s",
                    reqOp.getRequestId(),
                    reqOp.getAttempt(),
                    reqOp.getMethod(),
                    reqOp.getUri(),
                    reqOp.getProxy()));
        }
        
        Thread thread = Thread.currentThread();
        String savedThreadName = thread.getName();
        try {
            // The original name is kept as a prefix, and the finally block restores it even when
            // execute throws.
            thread.setName(String.format(
                    "%s req=%s:%d op={%s %s} proxy=%s",
                    savedThreadName,
                    reqOp.getRequestId(),
                    reqOp.getAttempt(),
                    reqOp.getMethod(),
                    reqOp.getUri(),
                    reqOp.getProxy()));
            
            return httpClient.execute(httpRequest, getHttpContext());
        }
        finally {
            thread.setName(savedThreadName);
        }
    }
    
    /**
     * Status range checks. The dispatch in ResponseOperation.run applies them in a fixed order, so
     * the single-code checks (409, 429, 503) take priority over the ranges around them.
     */
    private boolean is1xxInformational(int code) {
        return 100 <= code && code < 200;
    }
    
    private boolean is2xxSuccess(int code) {
        return 200 <= code && code < 300;
    }
    
    private boolean is3xxRedirection(int code) {
        return 300 <= code && code < 400;
    }
    
    private boolean is409Conflict(int code) {
        return code == HttpStatus.SC_CONFLICT;
    }
    
    private boolean is429ClientOverloadError(int code) {
        return code == SC_TOO_MANY_REQUESTS;
    }
    
    private boolean is4xxClientError(int code) {
        return 400 <= code && code < 500;
    }
    
    private boolean is503ServerOverloadError(int code) {
        return code == HttpStatus.SC_SERVICE_UNAVAILABLE;
    }
    
    private boolean is5xxServerError(int code) {
        return 500 <= code && code < 600;
    }
    
    /**
     * Returns the body as a string only when its MIME type is text/plain, ignoring case and
     * parameters such as charset. A missing entity or content type, or any other type, gives null.
     */
    private String extractString(HttpEntity entity)
    throws IOException {
        
        if (entity == null) {
            return null;
        }
        
        ContentType type = ContentType.get(entity);
        if (type == null) {
            return null;
        }
        
        if (!type.getMimeType().equalsIgnoreCase(
                ContentType.TEXT_PLAIN.getMimeType())) {
            
            return null;
        }
        
        return EntityUtils.toString(entity);
    }
    
    /**
     * Parses the body as a JSON ErrorMessage. Any failure to read or parse it gives null, so
     * logError falls back to the status line. The entity is consumed in either case.
     */
    private ErrorMessage extractErrorMessage(HttpEntity entity)
    throws IOException {
        
        if (entity != null) {
            try {
                String json = EntityUtils.toString(entity);
                return serializer.deserialize(ErrorMessage.class, json);
            }
            catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to deserialize error entity", e);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Logs the request ID and attempt reported in the server's error body, which the server echoes
     * from the request headers, together with the local method, URI and proxy.
     */
    private void logErrorMessage(RequestOperation reqOp, ErrorMessage msg) {
        if (msg != null) {
            log.info(String.format(
                    "API call failed: status=%d errId=%s req=%s:%d msg={%s} op={%s %s} proxy=%s",
                    msg.getStatus(),
                    msg.getErrorId(),
                    msg.getRequestId(),
                    msg.getRequestAttempt(),
                    msg.getMessage(),
                    reqOp.getMethod(),
                    reqOp.getUri(),
                    reqOp.getProxy()));
        }
    }
    
    /**
     * Used when no structured error body was parsed. It logs the status code and reason phrase
     * along with the local request ID and attempt.
     */
    private void logErrorStatusLine(RequestOperation reqOp, StatusLine status) {
        if (status != null) {
            log.info(String.format(
                    "API call failed: status=%d req=%s:%d msg={%s} op={%s %s} proxy=%s",
                    status.getStatusCode(),
                    reqOp.getRequestId(),
                    reqOp.getAttempt(),
                    status.getReasonPhrase(),
                    reqOp.getMethod(),
                    reqOp.getUri(),
                    reqOp.getProxy()));
        }
    }
    
    /**
     * Fails fast with NullPointerException when an agent request has no agent ID or a relay
     * request has no relay ID. The check runs before serialization or any network call. Requests
     * of any other type pass without checks.
     */
    private void validateApiRequest(ApiRequest request) {
        if (request instanceof AgentApiRequest) {
            AgentId agentId = ((AgentApiRequest) request).getAgentId();
            agentId.getClass();
        }
        else if (request instanceof RelayApiRequest) {
            RelayId relayId = ((RelayApiRequest) request).getRelayId();
            relayId.getClass();
        }
    }
    
    /**
     * Wraps Thread.sleep so the retry loop's waits can be replaced through the package-private
     * constructor.
     */
    static class Sleeper {
        
        void sleep(long millis)
        throws InterruptedException {
            
            Thread.sleep(millis);
        }
    }
}
