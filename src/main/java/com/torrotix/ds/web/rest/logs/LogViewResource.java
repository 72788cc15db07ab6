/*
 * Serves log content over JAX-RS under the logView path: the server's own output logs, agent and
 * relay log files, and logs tied to workflow activity traces, source-config executions and
 * resource discoveries. It also returns a diff of an activity log against its ".compare" partner.
 * Each endpoint resolves a File through AgentLogFileService or FileFactory and passes it to a
 * shared response path. That path either streams a byte range with a Content-Length or sends the
 * whole file as an attachment. Activity and compare lookups switch the current user to the system
 * user and restore it in a finally block, and a still-running execution first gets a live log
 * upload request whose failure is only logged.
 */
package com.torrotix.ds.web.rest.logs;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.UnsafePathException;
import com.torrotix.commons.web.util.ContentDispositionBuilder;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.plugin.automation.AutomationPluginExecutionService;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionService;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.CompositeDiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.DiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.OrderedLineDiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.ResourceTreeDiffGenerator;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.util.FilesWithPrefixInReverseOrderComparator;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.util.ha.HaLoggingHelper;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.workflow.WorkflowTraceParam;
import com.torrotix.security.SecurityAuditHelperWrapper;
import com.torrotix.security.SecurityUser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONWriter;

@Path("logView")
public class LogViewResource {
    /**
     * Byte limit handed to FileFactory.openLogFiles when the server output is viewed rather than
     * downloaded; 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    public static final long MAX_TAIL_BYTES = 50 * 1024 * 1024; // 50MB
    
    /**
     * Relative path, so it resolves against the process working directory; both the existence
     * check for the server output and the file listing use it.
     */
    protected static final String LOG_FILE_PATH = "../var/log";
    /**
     * Used only as the file name in the Content-Disposition header of the server output response.
     */
    protected static final String DOWNLOAD_FILE_NAME = "serverOut.log";
    /**
     * Only files in LOG_FILE_PATH whose names start with this prefix are listed and concatenated
     * into the server output response.
     */
    protected static final String SERVER_OUTPUT_FILE_PREFIX = "deployserver.out";

    /**
     * System property name read on each request by downloadLogFile and downloadActivityLogFile;
     * the full key is this class's name followed by ".logSizeLimit".
     */
    static final String LIMIT_KEY = LogViewResource.class.getName() + ".logSizeLimit";
    /**
     * Only positive limits take effect, so this default of -1 leaves requests that give no
     * numBytes uncapped.
     */
    static final long LIMIT_DEFAULT = -1;

    private static final Logger log = Logger.getLogger(LogViewResource.class);
    
    /**
     * Suffix that marks the second file of a compare pair; compareActivityLog adds or strips it to
     * find the partner file.
     */
    private static final String COMPARE_FILE_END = ".compare";
    /**
     * Attachment name for the archive of server logs, URL-encoded before it is put into the
     * header.
     */
    private static final String ALL_SERVER_LOGS = "allServerLogs.zip";

    @Context
    UriInfo uriInfo;

    private final AgentLogFileService agentLogFileService;
    private final HaLoggingHelper haLoggingHelper;
    private final FileFactory fileFactory;
    private final ServerFactory serverFactory;
    private final RelayFactory relayFactory;
    private final DiscoveryExecutionRecordFactory discoveryExecutionRecordFactory;
    private final SourceConfigExecutionRecordFactory sourceConfigExecutionRecordFactory;
    private final AutomationPluginFactory automationPluginFactory;
    private final SourceConfigExecutionService sourceConfigExecutionService;
    private final DiscoveryExecutionService discoveryExecutionService;
    private final AutomationPluginExecutionService automationPluginExecutionService;
    private final SecuritySchemaHelper securitySchemaHelper;
    private final UserLookupWrapper userLookupWrapper;
    private final SecurityAuditHelperWrapper securityAuditHelperWrapper;

    /**
     * Turns a byte stream into a JSON array of strings, one element per line, written in UTF-8
     * while the response is streamed. Lines come from readLine, so line terminators are dropped
     * and a final line break adds no empty element.
     */
    private static class LineJSONArrayStreamingOutput implements StreamingOutput {
        private InputStream inputStream;

        public LineJSONArrayStreamingOutput(InputStream inputStream) {
            this.inputStream = inputStream;
            Objects.requireNonNull(inputStream);
        }

        @Override
        public void write(OutputStream outStream) throws IOException, WebApplicationException {
            try (OutputStreamWriter outWriter = IO.writer(outStream, StandardCharsets.UTF_8)) {
                JSONWriter writer = new JSONWriter(outWriter);
                writer.array();
                BufferedReader lr = IO.buffer(IO.reader(this.inputStream));
                for (String line = lr.readLine(); line != null; line = lr.readLine()) {
                    writer.value(line);
                }
                writer.endArray();
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Production constructor: pulls each collaborator from ServiceRegistry, FactoryLookup or the
     * services' singleton accessors and delegates to the package-private constructor.
     */
    public LogViewResource() {
        this(
                ServiceRegistry.getInstance().getInstance(AgentLogFileService.class),
                new HaLoggingHelper.HaLoggingHelperFactory().createHaLoggingHelper(),
                FactoryLookup.getFileFactory(),
                FactoryLookup.getServerFactory(),
                FactoryLookup.getRelayFactory(),
                FactoryLookup.getDiscoveryExecutionRecordFactory(),
                FactoryLookup.getSourceConfigExecutionRecordFactory(),
                FactoryLookup.getAutomationPluginFactory(),
                SourceConfigExecutionService.getInstance(),
                DiscoveryExecutionService.getInstance(),
                AutomationPluginExecutionService.getInstance(),
                SecuritySchemaHelper.getInstance(),
                UserLookupWrapper.INSTANCE,
                new SecurityAuditHelperWrapper());
    }

    /**
     * Stores each dependency and then checks it, so a null argument ends construction with a
     * NullPointerException; code in the same package can pass its own implementations here.
     */
    LogViewResource(
            AgentLogFileService agentLogFileService,
            HaLoggingHelper haLoggingHelper,
            FileFactory fileFactory,
            ServerFactory serverFactory,
            RelayFactory relayFactory,
            DiscoveryExecutionRecordFactory deploFactory,
            SourceConfigExecutionRecordFactory sourceFactory,
            AutomationPluginFactory automationPluginFactory,
            SourceConfigExecutionService sourceConfigExecutionService,
            DiscoveryExecutionService discoveryExecutionService,
            AutomationPluginExecutionService automationPluginExecutionService,
            SecuritySchemaHelper securitySchemaHelper,
            UserLookupWrapper userLookupWrapper,
            SecurityAuditHelperWrapper securityAuditHelperWrapper) {
        this.agentLogFileService = agentLogFileService;
        Objects.requireNonNull(agentLogFileService);
        this.haLoggingHelper = haLoggingHelper;
        Objects.requireNonNull(haLoggingHelper);
        this.fileFactory = fileFactory;
        Objects.requireNonNull(fileFactory);
        this.serverFactory = serverFactory;
        Objects.requireNonNull(serverFactory);
        this.relayFactory = relayFactory;
        Objects.requireNonNull(relayFactory);
        this.discoveryExecutionRecordFactory = deploFactory;
        Objects.requireNonNull(deploFactory);
        this.sourceConfigExecutionRecordFactory = sourceFactory;
        Objects.requireNonNull(sourceFactory);
        this.automationPluginFactory = automationPluginFactory;
        Objects.requireNonNull(automationPluginFactory);
        this.sourceConfigExecutionService = sourceConfigExecutionService;
        Objects.requireNonNull(sourceConfigExecutionService);
        this.discoveryExecutionService = discoveryExecutionService;
        Objects.requireNonNull(discoveryExecutionService);
        this.automationPluginExecutionService = automationPluginExecutionService;
        Objects.requireNonNull(automationPluginExecutionService);
        this.securitySchemaHelper = securitySchemaHelper;
        Objects.requireNonNull(securitySchemaHelper);
        this.userLookupWrapper = userLookupWrapper;
        Objects.requireNonNull(userLookupWrapper);
        this.securityAuditHelperWrapper = securityAuditHelperWrapper;
        Objects.requireNonNull(securityAuditHelperWrapper);
    }

    /**
     * Returns the server output logs concatenated, as plain text or, with format=json, as a JSON
     * array of lines. A failed "View Output Log" permission check records a Failure audit entry
     * and throws SecurityException; otherwise a Success entry is recorded once the response is
     * built. The fileDownload flag picks the size-limited or the unlimited way of opening the
     * files.
     */
    @GET
    @Path("serverOut")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadServerLogFile(
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload,
            @QueryParam("format") String format) throws IOException {
        try {
            securitySchemaHelper.assertAction("View Output Log");
        } catch (TranslatableException e) {
            securityAuditHelperWrapper.saveViewOutputLogAuditEntry("Failure", SecurityUser.class);
            throw new SecurityException("User does not have access to view the output log");
        }
        Response response = getServerLogFileResponse(DOWNLOAD_FILE_NAME, fileDownload,
                new File(LOG_FILE_PATH), format);
        securityAuditHelperWrapper.saveViewOutputLogAuditEntry("Success", SecurityUser.class);
        return response;

    }
    
    /**
     * Streams a zip of server logs built by HaLoggingHelper: every server's logs when serverId is
     * empty or absent, or one server's when serverId passes ServerFactory.isValidServerId. An
     * unknown serverId yields 404 with no body. The permission check matches
     * downloadServerLogFile, and the Success audit entry is written for the 404 case as well.
     */
    @GET
    @Path("allServerLogs")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAllServerLogFiles(@QueryParam("serverId") @DefaultValue("") String serverId) throws Exception {
        try {
            securitySchemaHelper.assertAction("View Output Log");
        } catch (TranslatableException e) {
            securityAuditHelperWrapper.saveViewOutputLogAuditEntry("Failure", SecurityUser.class);
            throw new SecurityException("User does not have access to view the output log");
        }
        boolean requestAllServerLogs = StringUtils.isEmpty(serverId);
        boolean valid = StringUtils.isEmpty(serverId) || getServerFactory().isValidServerId(serverId);
        Response response;
        if (valid) {
            StreamingOutput streamingOut;
            if (requestAllServerLogs) {
                streamingOut = haLoggingHelper.createAllServerLogsStreamingOutput();
            }
            else {
                streamingOut = haLoggingHelper.createServerLogsStreamingOutput(new ServerId(serverId));
            }
            // The same encoded name fills both the plain filename and the UTF-8 filename*
            // parameter, so clients reading either form get the same name.
            String encoded = URLEncoder.encode(ALL_SERVER_LOGS, StandardCharsets.UTF_8);
            response = Response.ok(streamingOut, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                    .header("Pragma", "public")
                    .header("Cache-Control", "max-age=0")
                    .header("Content-disposition", "attachment; "
                            + "filename=\"" + encoded + "\"; "
                            + "filename*=UTF-8''" + encoded)
                    .build();
        }
        else {
            response = Response.status(Status.NOT_FOUND).build();
        }
        securityAuditHelperWrapper.saveViewOutputLogAuditEntry("Success", SecurityUser.class);
        return response;
    }

    /**
     * Builds the server output response. The file argument only gates the work: if it is null or
     * missing the result is 204 No Content; otherwise the files are always listed from
     * LOG_FILE_PATH with SERVER_OUTPUT_FILE_PREFIX, whatever file names. The path argument only
     * becomes the Content-Disposition file name.
     */
    Response getServerLogFileResponse(String path, Boolean fileDownload,
            File file, String format) throws IOException {
        Response response;

        if (file != null && file.exists()) {
            log.trace("passed test: file != null && file.exists()");

            List<File> logFileList = getFileFactory().listFilesWithPrefix(
                    LOG_FILE_PATH, SERVER_OUTPUT_FILE_PREFIX);

            // Sort the list of files.
            Collections.sort(logFileList, new FilesWithPrefixInReverseOrderComparator(
                    LOG_FILE_PATH, SERVER_OUTPUT_FILE_PREFIX));

            // The open mode depends on fileDownload: false passes MAX_TAIL_BYTES to openLogFiles,
            // true opens the files without a limit. fileDownload is unboxed here, and the
            // endpoint's @DefaultValue("false") keeps it non-null.
            List<InputStream> inputStreams;
            if (!fileDownload) {
                inputStreams = getFileFactory().openLogFiles(logFileList, MAX_TAIL_BYTES);
            } else {
                inputStreams = getFileFactory().openLogFiles(logFileList);
            }
            // One stream reads the opened files back to back in the order the comparator gave
            // them, so the client receives a single document.
            SequenceInputStream sequenceInputStream =
                    getFileFactory().createSequenceInputStream(inputStreams);

            CacheControl cacheControl = new CacheControl();
            cacheControl.setMaxAge(0);
        
            ContentDispositionBuilder dispositionBuilder = new ContentDispositionBuilder();
            dispositionBuilder.setFileName(path);
            // fileDownload decides whether the builder marks the disposition as a forced download.
            dispositionBuilder.setForceDownload(fileDownload);
            String disposition = dispositionBuilder.build();

            String contentType = MediaType.TEXT_PLAIN_TYPE.toString();
            
            Object entity = sequenceInputStream;

            // Any other format value, including null, keeps the plain-text stream; the match
            // ignores case, so "JSON" also selects the array form.
            if ("json".equalsIgnoreCase(format)) {
                entity = new LineJSONArrayStreamingOutput(sequenceInputStream);
                contentType = MediaType.APPLICATION_JSON_TYPE.toString();
            }

            // The explicit Content-Type header gives the body's real media type, text/plain or
            // application/json, for this octet-stream endpoint.
            response = Response.ok(entity)
                        .header("Pragma", "no-cache")
                        .header("Cache-Control", cacheControl)
                        .header("Content-Disposition", disposition)
                        .header("Content-Type", contentType)
                        .build();
        }
        else {
            log.trace("failed test: file != null && file.exists()");

            response = Response.noContent().build();
        }

        return response;
    }

    /**
     * Lists an agent's log files as a JSON array; the agent comes from AgentParam, and its id is
     * the directory offset under the "agent" reference.
     */
    @GET
    @Path("/agent/{agent}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAgentLogFiles(
            @PathParam("agent") AgentParam agentParam) throws JSONException {
        Agent agent = agentParam.getValue();

        String refId = "agent";
        String dirOffset = agent.getId().toString();

        JSONArray array = getFileArray(refId, dirOffset);
        return Response.ok().entity(array.toString()).build();
    }

    /**
     * Shared listing for agents and relays. It asks AgentLogFileService for the directory's
     * entries and skips anything that is not a regular file. Each remaining file is described by
     * name, date as lastModified milliseconds and size in bytes. A null listing gives an empty
     * array, and UnsafePathException from the service becomes 400 Bad Request.
     */
    private JSONArray getFileArray(String refId, String dirOffset) throws JSONException {
        JSONArray array = new JSONArray();
        try {
            File[] files = agentLogFileService.getLogFiles(refId, dirOffset);
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (file.isFile()) {
                        array.put(new JSONObject()
                            .put("name", name)
                            .put("date", file.lastModified())
                            .put("size", file.length()));
                    }
                }
            }
        } catch (UnsafePathException e) {
            throw new WebApplicationException(e, Status.BAD_REQUEST);
        }
        return array;
    }
    
    /**
     * Same listing for a relay under the "agentRelay" reference; an id with no relay gives 404
     * before any file access.
     */
    @GET
    @Path("/relay/{relay}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listRelayFiles(
            @PathParam("relay") UUID relayId) throws JSONException {
        Relay relay = this.relayFactory.getRelay(relayId);
        if (relay == null) {
            return Response.status(Status.NOT_FOUND).build();
        }
        
        String refId = "agentRelay";
        String dirOffset = relay.getId().toString();
        
        JSONArray array = getFileArray(refId, dirOffset);
        return Response.ok().entity(array.toString()).build();
    }
    
    /**
     * Serves one named relay log file through downloadLogFile, with the same range and download
     * options as the agent variant; an unknown relay gives 404.
     */
    @GET
    @Path("/relay/{relay}/{name}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadRelayLogFile(
            @PathParam("relay") UUID relayId,
            @PathParam("name") String name,
            @QueryParam("startByte") @DefaultValue("0") Long startByte,
            @QueryParam("numBytes") Long numBytes,
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) throws Exception {
        Relay relay = this.relayFactory.getRelay(relayId);
        if (relay == null) {
            return Response.status(Status.NOT_FOUND).build();
        }
        String refId = "agentRelay";
        String dirOffset = relay.getId().toString();
        return downloadLogFile(name, startByte, numBytes, fileDownload, refId, dirOffset);
    }

    /**
     * Agent counterpart of downloadRelayLogFile, using the "agent" reference and the agent's id as
     * directory offset.
     */
    @GET
    @Path("/agent/{agent}/{name}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAgentLogFile(
            @PathParam("agent") AgentParam agentParam,
            @PathParam("name") String name,
            @QueryParam("startByte") @DefaultValue("0") Long startByte,
            @QueryParam("numBytes") Long numBytes,
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) throws Exception {
        Agent agent = agentParam.getValue();

        String refId = "agent";
        String dirOff = agent.getId().toString();
        return downloadLogFile(name, startByte, numBytes, fileDownload, refId, dirOff);
    }

    /**
     * Resolves the file by reference, directory offset and name, mapping UnsafePathException to
     * 400, then applies the configured size limit before building the response.
     */
    private Response downloadLogFile(String name, Long startByte, Long numBytes,
            Boolean fileDownload, String refId, String dirOff) throws IOException {
        File file;
        try {
            file = agentLogFileService.getLogFile(refId, dirOff, name);
        } catch (UnsafePathException e) {
            throw new WebApplicationException(e, Status.BAD_REQUEST);
        }

        // Long.getLong reads the system property on every call, so a changed value applies to the
        // next request.
        long logSizeLimit = Long.getLong(LIMIT_KEY, LIMIT_DEFAULT);

        // Null, zero or negative numBytes all mean no range, and only then is a positive limit
        // substituted. Example: with the property at 1048576 and no numBytes the body is capped at
        // 1,048,576 bytes. A request for 500 bytes stays at 500, and a request for 5,000,000 bytes
        // is not cut down to the limit.
        if ((numBytes == null || numBytes <= 0) && logSizeLimit > 0) {
            numBytes = logSizeLimit;
        }

        return getLogFileResponse(name, startByte, numBytes, fileDownload, file);
    }

    /**
     * Adds a Content-Disposition header for fileName with the forced-download flag set; used by
     * the whole-file download path.
     */
    private void makeDownload(ResponseBuilder builder, String fileName) {
        ContentDispositionBuilder dispositionBuilder = new ContentDispositionBuilder();
        dispositionBuilder.setFileName(fileName);
        dispositionBuilder.setForceDownload(true);
        builder.header("Content-Disposition", dispositionBuilder.build());
    }

    /**
     * Serves a file from a workflow activity's logs, addressed by trace ids and a path that may
     * contain slashes. If the activity is still executing, a live upload of its log is requested
     * first. Any Throwable from that request is logged at debug level and the lookup goes on. A
     * missing file gives 404 with the exception message as the body.
     */
    @GET
    @Path("trace/{workflowTraceId}/{activityTraceId}/{path:.+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadActivityLogFile(
            @PathParam("workflowTraceId") WorkflowTraceParam workflowParam,
            @PathParam("activityTraceId") UUID activityTraceId,
            @PathParam("path") String path,
            @QueryParam("startByte") @DefaultValue("0") Long startByte,
            @QueryParam("numBytes") Long numBytes,
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) throws Exception {
        WorkflowTrace workflowTrace = workflowParam.getValue();
        ActivityTrace activityTrace = workflowTrace.getActivityTraceById(activityTraceId);

        if (ExecutionStatus.EXECUTING.equals(activityTrace.getStatus())) {
            try {
                PluginTaskRequest record = getAutomationPluginFactory()
                        .getRequestForTraceId(activityTraceId);
                automationPluginExecutionService.requestLogUpload(record);
            } catch (Throwable e) {
                /* ignore */
                log.debug("Failed to request live log upload", e);
            }
        }

        // Look up the log file as the system user, then restore the caller.
        SecurityUser currentUser = userLookupWrapper.getUser();
        userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
        File file;
        try {
            // The activity's "activity.log.id" property is the reference passed to
            // AgentLogFileService to find the file.
            String logReferenceId = activityTrace.getPropertyValue("activity.log.id");
            file = agentLogFileService.getLogFile(logReferenceId, path);
        }
        catch (FileNotFoundException e) {
            // The finally block still runs on these early exits, so the caller's user is restored
            // before the 404 or 400 leaves this method.
            return Response.status(Status.NOT_FOUND).entity(e.getMessage()).build();
        }
        catch (UnsafePathException e) {
            throw new WebApplicationException(e, Status.BAD_REQUEST);
        }
        finally {
            userLookupWrapper.setUser(currentUser);
        }
        
        // Same per-request limit and numBytes defaulting as in downloadLogFile.
        long logSizeLimit = Long.getLong(LIMIT_KEY, LIMIT_DEFAULT);

        if ((numBytes == null || numBytes <= 0) && logSizeLimit > 0) {
            numBytes = logSizeLimit;
        }

        return getLogFileResponse(path, startByte, numBytes, fileDownload, file);
    }
    
    private Response getLogFileResponse(String path, Long startByte, Long numBytes,
            boolean downloadFile, File file) throws IOException {
        Response response;
        
        if (file != null && file.exists()) {
            log.trace("passed test: file != null && file.exists()");

            if (downloadFile) {
                return getLogFileDownloadResponse(path, file);
            }
            else {
                return getLogFileResponse0(path, startByte, numBytes, file);
            }
        }
        else {
            log.trace("failed test: file != null && file.exists()");

            response = Response.noContent().build();
        }

        return response;
    }
    
    /**
     * Streams bytes from startByte onward, limited to numBytes when given, and reports the count
     * in Content-Length. Example: for a 1,000-byte file, startByte 200 with numBytes 500 gives
     * min(500, 800) = 500, and without numBytes the length is 1000 - 200 = 800.
     */
    private Response getLogFileResponse0(String path, Long startByte, Long numBytes, File file)
            throws IOException {
        RandomAccessFile rndFile = getFileFactory().createRandomAccessFile(file, "r");
        try {
            rndFile.seek(startByte);
            
            // The channel shares the RandomAccessFile's position, so reading through it starts at
            // the seeked offset.
            InputStream in = Channels.newInputStream(rndFile.getChannel());
            // BoundedInputStream stops after numBytes, which keeps the body consistent with the
            // Content-Length computed below.
            if (numBytes != null) {
                in = new BoundedInputStream(in, numBytes);
            }
            
            long contentLength = 0;
            if (numBytes != null) {
                contentLength = Math.min(numBytes, rndFile.length() - startByte);
            }
            else {
                contentLength = rndFile.length() - startByte;
            }
            
            ResponseBuilder responseBuilder = Response.ok(in)
                    .header("Content-Length", contentLength)
                    .header("Pragma", "public")
                    .header("Cache-Control", "max-age=0");
            
            Response response = responseBuilder.build();
            
            // The response now owns the file; it is closed once streamed.
            rndFile = null;
            
            return response;
        }
        finally {
            // Reached with a non-null file only when something failed before the response was
            // built, so the file is not left open.
            if (rndFile != null) {
                rndFile.close();
            }
        }
    }
    
    /**
     * Whole-file download: the stream comes from FileFactory.createDateTimeRemovingInputStream,
     * with no range and no Content-Length, and makeDownload names the attachment after path.
     */
    private Response getLogFileDownloadResponse(String path, File file) throws IOException {
        InputStream in = getFileFactory().createDateTimeRemovingInputStream(file);

        ResponseBuilder responseBuilder = Response.ok(in)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0");
        makeDownload(responseBuilder, path);
        
        return responseBuilder.build();
    }

    /**
     * Returns a JSON diff between an activity log file and its ".compare" partner. The pair is
     * ordered so file1 is always the ".compare" file. For "out.txt", file1 is "out.txt.compare"
     * and file2 is "out.txt", and "out.txt.compare" yields the same pair. The lookup runs as the
     * system user, as in downloadActivityLogFile, but no live upload is requested.
     */
    @GET
    @Path("trace/compare/{workflowTraceId}/{activityTraceId}/{path:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject compareActivityLog(
            @PathParam("workflowTraceId") WorkflowTraceParam workflowTraceParam,
            @PathParam("activityTraceId") UUID activityTraceId,
            @PathParam("path") String path
            ) throws Exception {
        WorkflowTrace workflowTrace = workflowTraceParam.getValue();
        ActivityTrace activityTrace = workflowTrace.getActivityTraceById(activityTraceId);
        
        SecurityUser currentUser = userLookupWrapper.getUser();
        userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
        File file1;
        File file2;
        try {
            String logReferenceId = activityTrace.getPropertyValue("activity.log.id");
            file1 = agentLogFileService.getLogFile(logReferenceId, path);
            
            file2 = null;
            if (path.endsWith(COMPARE_FILE_END)) {
                file2 = agentLogFileService.getLogFile(logReferenceId,
                        path.substring(0, path.length() - COMPARE_FILE_END.length()));
            }
            else {
                file2 = file1;
                file1 = agentLogFileService.getLogFile(logReferenceId, path + COMPARE_FILE_END);
            }
        }
        catch (UnsafePathException e) {
            throw new WebApplicationException(e, Status.BAD_REQUEST);
        }
        finally {
            userLookupWrapper.setUser(currentUser);
        }

        // Both files must resolve; otherwise a TranslatableException carrying the requested path
        // is thrown.
        if (file1 != null && file2 != null) {
            byte[] bytes1 = getFileContents(file1);
            byte[] bytes2 = getFileContents(file2);
            // Both generators get the same two byte arrays, and the composite built from them
            // produces the JSON returned as the response body.
            DiffGenerator resGen = new ResourceTreeDiffGenerator(bytes1, bytes2);
            DiffGenerator lineGen = new OrderedLineDiffGenerator(bytes1, bytes2);
            DiffGenerator compGen = new CompositeDiffGenerator(resGen, lineGen);
            
            return compGen.generateDiff();
        }
        else {
            throw new TranslatableException("Could not find the files to be compared: '%s'.", path);
        }
    }
    
    /**
     * Reads the file through FileFactory and passes a byte limit to IO.copy to bound what is read,
     * closing the stream afterwards. The limit comes from the server.compare.filesize.limit system
     * property, default 0x2 << 20 = 2,097,152 bytes. A zero or negative value returns an empty
     * array without reading.
     */
    private byte[] getFileContents(File file) throws IOException {
        try (InputStream in = getFileFactory().createFileInputStream(file)) {
            long byteLimit = Long.getLong("server.compare.filesize.limit", 0x2 << 20);
            if (byteLimit > 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IO.copy(in, out, byteLimit);
                return out.toByteArray();
            }
            else {
                return new byte[0];
            }
        }
    }
    
    /**
     * Serves a log file of a source-config execution, found through the record's dialogue id; an
     * unknown executionId gives 404. A running execution triggers a live upload request, and only
     * a RuntimeException from it is swallowed. numBytes is passed on as given, without the
     * LIMIT_KEY default used by the agent and activity endpoints.
     */
    @GET
    @Path("sourceConfigExecution/{executionId}/{path:.+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadSourceConfigLogFile(
            @PathParam("executionId") UUID executionId,
            @PathParam("path") String path,
            @QueryParam("startByte") @DefaultValue("0") Long startByte,
            @QueryParam("numBytes") Long numBytes,
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) throws Exception {
        // The guard keeps the string building from running when trace logging is off. startByte
        // and fileDownload have defaults, so their toString calls see non-null values, while
        // numBytes goes through String.valueOf because it may be null.
        if (log.isTraceEnabled()) {
            log.trace("in downloadSourceConfigLogFile(\n\t" + 
                executionId.toString() + ",\n\t" + 
                path + ",\n\t" + 
                startByte.toString() + ",\n\t" + 
                String.valueOf(numBytes) + ",\n\t" + 
                fileDownload.toString() + ")");
        }
        
        SourceConfigExecutionRecord record = 
            getSourceConfigExecutionRecordFactory().getExecutionRecordForId(executionId);
        
        Response response;
        if (record != null) {
            if (log.isTraceEnabled()) {
                StringBuilder msgBdr = new StringBuilder();
                Agent agn = record.getAgent();
                msgBdr.append("Viewing log for SourceConfigExecution: [")
                .append("record:").append(record.toString())
                .append(",")
                .append("agent:").append(agn.getName())
                    .append("(").append(agn.getId().toString()).append(")")
                .append("]");
                    
                log.trace(msgBdr.toString());
            }
            
            if (record.getStatus() == SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING) {
                try {
                    this.sourceConfigExecutionService.requestLogUpload(record);
                } catch (RuntimeException e) {
                    /* ignore */
                    log.debug("Failed to request live log upload", e);
                }
            }
            
            // The execution's dialogue id is the reference under which AgentLogFileService looks
            // up the path.
            String logReferenceId = record.getDialogueId().toString();
            if (log.isTraceEnabled()) {
                log.trace("logReferenceId: " + logReferenceId);
            }
            
            // A null file still goes to getLogFileResponse, which answers 204 No Content.
            try {
                File file = agentLogFileService.getLogFile(logReferenceId, path);
                if (file == null) {
                    log.trace("AgentLogFileService.getLogFile() returned null");
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("log file exists: " + file.getPath());
                    }
                }
                response = getLogFileResponse(path, startByte, numBytes, fileDownload, file);
            } catch (UnsafePathException e) {
                throw new WebApplicationException(e, Status.BAD_REQUEST);
            }
        }
        else {
            response = Response.status(Status.NOT_FOUND).build();
        }
        return response;
    }

    /**
     * Serves a log file of a given discovery execution; a null record is turned into 404 by
     * getResourceDiscoveryLogResponse.
     */
    @GET
    @Path("resourceDiscovery/{discoveryExecutionId}/{path:.+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadResourceDiscoveryLogFile(
            @PathParam("discoveryExecutionId") UUID discoveryExecutionId,
            @PathParam("path") String path,
            @QueryParam("startByte") @DefaultValue("0") Long startByte,
            @QueryParam("numBytes") Long numBytes,
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) throws Exception {
        
        DiscoveryExecutionRecord record = 
            getDiscoveryExecutionRecordFactory().getExecutionRecordForId(discoveryExecutionId);
        
        return getResourceDiscoveryLogResponse(path, startByte, numBytes, fileDownload, record);
    }
    
    /**
     * Same as downloadResourceDiscoveryLogFile, but uses the most recent discovery record for the
     * resource named in the path.
     */
    @GET
    @Path("latestResourceDiscovery/{resourceId}/{path:.+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadLatestResourceDiscoveryLogFile(
            @PathParam("resourceId") ResourceParam resource,
            @PathParam("path") String path,
            @QueryParam("startByte") @DefaultValue("0") Long startByte,
            @QueryParam("numBytes") Long numBytes,
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) throws Exception {
        
        Resource val = resource.getValue();
        
        DiscoveryExecutionRecord record = 
            getDiscoveryExecutionRecordFactory().getLatestRecordForResource(val);
        
        return getResourceDiscoveryLogResponse(path, startByte, numBytes, fileDownload, record);
    }
    
    /**
     * Shared by both discovery endpoints. A missing record gives 404. While the discovery is
     * executing, a live upload is requested, and only a RuntimeException from that request is
     * ignored. The file is then looked up under the record's dialogue id and served through
     * getLogFileResponse, where a null file yields 204; numBytes is not defaulted from LIMIT_KEY.
     */
    private Response getResourceDiscoveryLogResponse(String path, Long startByte, Long numBytes,
            Boolean fileDownload, DiscoveryExecutionRecord record) throws IOException {
        log.trace("in getResourceDiscoveryLogResponse()");

        if (record == null) {
            return Response.status(Status.NOT_FOUND).build();
        }
        
        if (record.getStatus() == DiscoveryExecutionRecord.DiscoveryExecutionStatus.EXECUTING) {
            try {
                log.trace("requesting live log upload");
                this.discoveryExecutionService.requestLogUpload(record);
            } catch (RuntimeException e) {
                /* ignore */
                log.debug("Failed to request live log upload", e);
            }
        }
        
        String logReferenceId = record.getDialogueId().toString();
        
        try {
            File file = agentLogFileService.getLogFile(logReferenceId, path);
            if (file == null) {
                log.trace("AgentLogFileService.getLogFile() returned null");
            }
            else {
                if (log.isTraceEnabled()) {
                    log.trace("log file exists: " + file.getPath());
                }
            }
            return getLogFileResponse(path, startByte, numBytes, fileDownload, file);
        } catch (UnsafePathException e) {
            throw new WebApplicationException(e, Status.BAD_REQUEST);
        }
    }
    
    private DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return this.discoveryExecutionRecordFactory;
    }

    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return this.sourceConfigExecutionRecordFactory;
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return this.automationPluginFactory;
    }

    /**
     * Every file stream and RandomAccessFile this class opens itself is created through this
     * factory, so the injected FileFactory decides how those files are read.
     */
    private FileFactory getFileFactory() {
        return fileFactory;
    }
    
    private ServerFactory getServerFactory() {
        return this.serverFactory;
    }
}
