/*
 * Serves a REST interface for defining and running application pipelines, where each pipeline is a
 * named list of stages and each stage holds blocks that pair an environment with application
 * processes. Definition requests parse the submitted JSON and walk it top-down, from stage to
 * block to process, asking PipelineFactory to create each level after resolving environment and
 * process names against the pipeline's own application. Execution requests copy a definition into
 * a PipelineExecution tree and attach either a snapshot or component versions. They then commit
 * and hand the execution to a state machine outside the open transaction, and reopen one
 * afterwards. Read requests go the other way, turning definitions and executions into nested JSON
 * through small converters, one per level.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.json.JettisonUtils;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.pipeline.Pipeline;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineBlock;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineFactory;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineProcess;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineStage;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineBlockExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineEnvironmentReference;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineProcessExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineProcessReference;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineSnapshotReference;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineStageExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineVersionReference;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.PipelineParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.DeployTableFilterFactory;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityUser;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Typed on Pipeline, so the inherited toJSON and response helpers convert pipelines through
 * getBasicJSON and getLinkedJSON below, while executions are converted only by the private
 * getExecutionJson family.
 */
@Path("/applicationPipeline")
public class PipelineCLIResource extends AbstractResource<Pipeline> {

    public static final JSONObject CREATE_APPLICATION_PIPELINE;
    /**
     * Example body for /execute; it lists both snapshot and versions only to document them, since
     * executeApplicationPipeline rejects a request that carries both.
     */
    public static final JSONObject EXECUTE_APPLICATION_PIPELINE;

    static {
        // JSONObject.put declares the checked JSONException, so building the constants at class
        // load needs this try; rethrowing it unchecked makes a failure abort class initialization
        // instead of leaving the constants null.
        try {
            CREATE_APPLICATION_PIPELINE = new JSONObject()
                    .put("name", "name of the application pipeline")
                    .put("stages", new JSONArray()
                            .put(new JSONObject()
                                    .put("name", "name of the stage")
                                    .put("blocks", new JSONArray()
                                            .put(new JSONObject()
                                                    .put("environment", "name of the environment for this block")
                                                    .put("processes", new JSONArray()
                                                            .put("process-name")
                                                    )
                                            )
                                    )
                            )
                    );
            EXECUTE_APPLICATION_PIPELINE = new JSONObject()
                                                   .put("application",
                                                        "Application name or id. Only required when pipeline is referenced by name.")
                    .put("pipeline", "Pipeline name or id")
                    .put("versions", new JSONArray()
                            .put(new JSONObject()
                                    .put("component", "Name or id of component. Required when version referenced by name")
                                    .put("version", "Version name or id."))
                    )
                    .put("snapshot", "Name or id of snapshot. Only snapshot or versions should be specified.");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the request parameter objects used by executeApplicationPipeline and getVersion;
     * because the package-private constructor accepts any instance, name and id resolution can be
     * swapped without touching the endpoint code.
     */
    static class ParamFactory {
        ApplicationParam newApplication(String param) {
            return new ApplicationParam(param);
        }

        ApplicationParam newApplication(Application param) { return new ApplicationParam(param); }

        PipelineParam newPipeline(String param) { return new PipelineParam(param); }

        VersionParam newVersion(String param) { return new VersionParam(param); }

        ComponentParam newComponent(String param) { return new ComponentParam(param); }

        SnapshotParam newSnapshot(String param) { return new SnapshotParam(param); }

        /**
         * The environment name is resolved relative to the given application param, which is why
         * executeApplicationPipeline passes the one built from the pipeline's own application.
         */
        EnvironmentParam newEnvironment(ApplicationParam app, String param) {
            return new EnvironmentParam(app, param);
        }
    }

    private final PipelineFactory pipelineFactory;
    /**
     * Table filters are built only when a request carries rowsPerPage, one factory for pipeline
     * listings and one for execution listings.
     */
    private final DeployTableFilterFactory<Pipeline> pipelineTableFilterFactory;
    private final DeployTableFilterFactory<PipelineExecution> executionTableFilterFactory;
    /**
     * Supplies the requesting user recorded on each new execution.
     */
    private final UserLookupWrapper userWrapper;
    private final JettisonUtils jettisonUtils;
    private final ParamFactory paramFactory;

    /**
     * Injected per request by JAX-RS; read only to see whether a rowsPerPage query parameter is
     * present, which switches the listing endpoints into table filter mode.
     */
    @Context
    UriInfo uriInfo;

    /**
     * No-argument constructor used by the JAX-RS runtime; it wires the shared pipeline factory and
     * user lookup, fresh filter factories and a plain ParamFactory.
     */
    public PipelineCLIResource() {
        this(FactoryLookup.getPipelineFactory(), 
        	 new DeployTableFilterFactory<Pipeline>(),
        	 new DeployTableFilterFactory<PipelineExecution>(),
        	 UserLookupWrapper.INSTANCE,
        	 new ParamFactory());
    }

    /**
     * Takes every collaborator except JettisonUtils, which is always the shared instance.
     */
    PipelineCLIResource(PipelineFactory pipelineFactory, 
    					DeployTableFilterFactory<Pipeline> deployTableFilterFactory,
    					DeployTableFilterFactory<PipelineExecution> pipelineExecutionFilterFactory,
    					UserLookupWrapper userWrapper,
    					ParamFactory paramFactory) {
        this.pipelineFactory = pipelineFactory;
        pipelineTableFilterFactory = deployTableFilterFactory;
        executionTableFilterFactory = pipelineExecutionFilterFactory;
        this.userWrapper = userWrapper;        
        // getClass() on a null reference throws NullPointerException, so this call and the
        // matching one for paramFactory make a missing collaborator fail at construction instead
        // of at the first request that uses it.
        userWrapper.getClass();
        this.paramFactory = paramFactory;
        paramFactory.getClass();
        jettisonUtils = JettisonUtils.INSTANCE;
    }

    /**
     * A block becomes {environment, processes} with processes listed by name only, in block order,
     * matching the input shape read by createPipelineBlock.
     */
    private JSONObject getBlockJson(PipelineBlock block) {
        try {
            return new JSONObject()
                    .put("environment", block.getEnvironmentName())
                    .put("processes", block.getProcesses().stream()
                                              .map(PipelineProcess::getProcessName)
                                              .collect(JSONUtilities.arrayCollector()));
        }
        catch (JSONException e) {
            // These converters run inside Stream.map, which cannot throw checked exceptions, so
            // JSONException is wrapped in an unchecked one.
            throw new RuntimeException("JSON Exception", e);
        }
    }

    /**
     * A stage keeps its blocks in the order the stage returns them, so round-tripping a definition
     * preserves block order.
     */
    private JSONObject getStageJson(PipelineStage stage) {
        try {
            return new JSONObject()
                    .put("name", stage.getName())
                    .put("blocks", new JSONArray(stage.getBlocks().stream()
                                                            .map(this::getBlockJson)
                                                            .collect(Collectors.toList())));
        }
        catch (JSONException e) {
            throw new RuntimeException("JSON Exception", e);
        }
    }

    /**
     * Gives id, name and stages. savePipelineDefinition reads only name and stages, so this output
     * can be edited and sent back to the PUT endpoint; the extra id is ignored there.
     */
    @Override
    protected JSONObject getBasicJSON(Pipeline pipeline) throws JSONException {
        return new JSONObject()
                .put("id", pipeline.getId())
                .put("name", pipeline.getName())
                .put("stages",  new JSONArray(pipeline.getStages()
                                                      .stream()
                                                      .map(this::getStageJson)
                                                      .collect(Collectors.toList())));
    }

    /**
     * Adds the owning application in its basic and security form, produced by a new
     * ApplicationResource.
     */
    @Override
    protected JSONObject getLinkedJSON(Pipeline pipeline) throws Exception {
        JSONObject app = new ApplicationResource().toJSON(
                pipeline.getApplication(),
                JSONOutputType.BASIC,
                JSONOutputType.SECURITY);
        return new JSONObject().put("application", app);
    }

    @POST
    @Path("/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a new application pipeline")
    @Template("CREATE_APPLICATION_PIPELINE")
    public JSONObject createApplicationPipeline(@Required @Description("Application name or id.")
                                                    @QueryParam("application") ApplicationParam applicationParam,
                                                String input) throws Exception {
        // The body is parsed before the permission check, so malformed JSON is rejected before the
        // application is even resolved.
        JSONObject pipelineJson = new JSONObject(input);
        String name = jettisonUtils.getString(pipelineJson, "name");
        Application application = applicationParam.getValue();
        // The permission check precedes creation, so if it throws, no pipeline row is created.
        application.assertAction("Manage Pipelines");
        Pipeline pipeline;
        try {
             pipeline = pipelineFactory.create(name, application);
        }
        catch (DuplicateNameException e) {
            // A name clash reported by the factory becomes a 409 Conflict with a translated
            // plain-text message instead of a generic error.
            String msg = TranslateUtil.i18n("Pipeline with name %s already exists.", name);
            Response r = Response.status(Response.Status.CONFLICT).entity(msg).type(MediaType.TEXT_PLAIN_TYPE).build();
            throw new WebApplicationException(e, r);
        }
        // Stages are built only after the pipeline exists, because each stage is created against
        // it.
        createPipelineDefinition(pipeline, pipelineJson);
        return toJSON(pipeline);
    }

    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get an application pipeline definition")
    public JSONObject getApplicationPipeline(
            @Description("Application name or id. Required if pipeline specified by name.")
            @QueryParam("application") ApplicationParam applicationParam,
            @Description("Pipeline name or id.")
            @QueryParam("pipeline") @Required PipelineParam pipelineParam ) throws Exception {
        // The application param is attached before getValue so that a pipeline given by name is
        // looked up inside that application; an id can be resolved without it.
        pipelineParam.setApplicationParam(applicationParam);
        Pipeline pipeline = pipelineParam.getValue();
        pipeline.getApplication().assertRead();
        // BASIC plus LINKED returns the definition together with its owning application.
        return toJSON(pipeline, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get a list of up to 100 application pipelines")
    public Response getApplicationPipelines(@Required @Description("Application name or id.")
                                                 @QueryParam("application") ApplicationParam applicationParam,
                                            @Description("Index of first pipeline to be returned.")
                                            @DefaultValue("0") @QueryParam("startIndex") Integer startIndex,
                                            @Context HttpServletRequest request) throws Exception {
        // Read permission is checked before either listing path runs.
        applicationParam.getValue().assertRead();
        // The presence of rowsPerPage, whatever its value, switches to the table filter, which
        // takes paging and output types from the request itself; startIndex is then not used.
        if (uriInfo.getQueryParameters().get("rowsPerPage") != null) {
            DeployTableFilter<Pipeline> filter =
                    pipelineTableFilterFactory.createUsernameAware(uriInfo, request, Pipeline.class);
            return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
        }
        // Without rowsPerPage, startIndex is handed straight to the factory query.
        return jsonArrayToResponse(toJSON(
                pipelineFactory.getPipelinesByApplication(applicationParam.getValue(), startIndex)));
    }

    @PUT
    @Summary("Update an application pipeline definition")
    @Template("CREATE_APPLICATION_PIPELINE")
    public void updateApplicationPipeline(
            @Description("Application name or id. Required if pipeline specified by name.")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Pipeline name or id.")
            @QueryParam("pipeline") PipelineParam pipelineParam,
            String input) throws Exception {
        pipelineParam.setApplicationParam(applicationParam);
        Pipeline pipeline = pipelineParam.getValue();
        // When an application is given, the resolved pipeline must belong to it. For example,
        // naming application A together with the id of a pipeline from application B yields 400
        // instead of editing B's pipeline.
        if (applicationParam != null && !pipeline.getApplication().equals(applicationParam.getValue())) {
            throw new WebApplicationException("Specified pipeline is not part of this application",
                    Response.Status.BAD_REQUEST);
        }
        pipeline.getApplication().assertAction("Manage Pipelines");
        pipeline.getApplication().assertRead();
        // The rename rule and the replacement of stages live in savePipelineDefinition; this
        // method only resolves the pipeline and checks access.
        savePipelineDefinition(pipeline, new JSONObject(input));
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete an application pipeline")
    public void deleteApplicationPipeline(
            @Description("Application name or id. Required if pipeline specified by name.")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Pipeline name or id.")
            @QueryParam("pipeline") PipelineParam pipelineParam ) {
        pipelineParam.setApplicationParam(applicationParam);
        Pipeline pipeline = pipelineParam.getValue();
        // Same ownership check as in the update endpoint, applied before anything is deleted.
        if (applicationParam != null && !pipeline.getApplication().equals(applicationParam.getValue())) {
            throw new WebApplicationException("Specified pipeline is not part of this application",
                    Response.Status.BAD_REQUEST);
        }
        pipeline.getApplication().assertAction("Manage Pipelines");
        pipeline.getApplication().assertRead();
        // Deletion is refused while any execution of this pipeline is still running; completed
        // executions do not block it.
        if (pipelineFactory.hasRunningExecutions(pipeline)) {
            throw new TranslatableException(
                    "Could not delete Pipeline because a pipeline execution is still running.");
        }
        pipelineFactory.delete(pipeline);
    }

    /**
     * Renames the pipeline and, only when the body has a stages key, replaces the whole stage
     * list; blocks and processes are never edited in place.
     */
    void savePipelineDefinition(Pipeline pipeline, JSONObject submittedJson) throws JSONException {
        String name = jettisonUtils.getString(submittedJson, "name");
        // The duplicate lookup runs only when the name changes. Submitting the current name skips
        // it, while renaming to a name already used by another pipeline of the same application
        // throws. Objects.equals also tolerates a null on either side.
        if (!Objects.equals(name, pipeline.getName())
                    && pipelineFactory.getPipelineForName(name, pipeline.getApplication()) != null) {
            throw new DuplicateNameException(new I18nMessage("Pipeline with name %s already exists.", name));
        }
        pipeline.setName(name);
        // Without a stages key only the name changes and existing stages stay. An empty stages
        // array clears every stage, because clearStages runs and then nothing is created.
        if (submittedJson.has("stages")) {
            pipeline.clearStages();
            UDTxManagerLookup.get().getSession().flush(); // ensure delete occurs prior to create
            createPipelineDefinition(pipeline, submittedJson);
        }
    }

    void createPipelineDefinition(Pipeline pipeline, JSONObject submittedJson) throws JSONException {
        // Stages are created in array order, so the order in the request becomes the order of the
        // definition.
        JSONArray stages = jettisonUtils.getArray(submittedJson, "stages");
        for (JSONObject stage : JSONUtilities.convertJSONArrayToList(stages)) {
            createPipelineStage(pipeline, stage);
        }
    }

    PipelineStage createPipelineStage(Pipeline pipeline, JSONObject stageJson) throws JSONException {
        // The stage must exist before its blocks, since each block is created against it.
        String name = jettisonUtils.getString(stageJson, "name");
        PipelineStage stage = pipelineFactory.createStage(pipeline, name);
        JSONArray blocks = jettisonUtils.getArray(stageJson, "blocks");
        for (JSONObject newBlock : JSONUtilities.convertJSONArrayToList(blocks)) {
            createPipelineBlock(pipeline, stage, newBlock);
        }
        return stage;
    }

    PipelineBlock createPipelineBlock(Pipeline pipeline, PipelineStage stage, JSONObject blockObj)
    throws JSONException {
        String environmentName = jettisonUtils.getString(blockObj, "environment");
        JSONArray processes = jettisonUtils.getArray(blockObj, "processes");
        Application application = pipeline.getApplication();
        // The environment is looked up by name within the pipeline's application, so an
        // environment of another application with the same name is never used.
        Environment env = application.getEnvironment(environmentName);
        // An unknown environment gives 404 plain text naming both the environment and the
        // application. Stages and blocks created earlier in the same request are not removed by
        // this method.
        if (env == null) {
            throw new WebApplicationException(
                    Response.status(Status.NOT_FOUND).entity(
                        new I18nMessage("Environment %s not found for application %s",
                            environmentName, application.getName()).getTranslatedMessage())
                    .type(MediaType.TEXT_PLAIN_TYPE).build());
        }
        PipelineBlock block = pipelineFactory.createBlock(stage, env);
        // Processes are created in array order; a name listed twice creates two process entries in
        // the block.
        for (String processName : JSONUtilities.convertJSONArrayToStringList(processes)) {
            createPipelineProcess(pipeline, block, processName);
        }
        return block;
    }

    PipelineProcess createPipelineProcess (Pipeline pipeline, PipelineBlock block, String processName) {
        Application app = pipeline.getApplication();
        // Matches by exact, case-sensitive name with String.equals and takes the first process
        // whose name matches.
        Optional<ApplicationProcess> proc = app.getApplicationProcessList()
                .stream().filter(p -> p.getName().equals(processName)).findFirst();
        // An unknown process name gives 404 plain text, in the same form as an unknown
        // environment.
        if (!proc.isPresent()) {
            throw new WebApplicationException(
                    Response.status(Status.NOT_FOUND).entity(
                        new I18nMessage("Process %s not found for application %s",
                            processName, app.getName())
                            .getTranslatedMessage())
                    .type(MediaType.TEXT_PLAIN_TYPE).build());
        }
        return pipelineFactory.createProcess(block, proc.get());
    }

    /**
     * Converts each execution in the collection's iteration order into one array element.
     */
    private JSONArray getExecutionJson(Collection<PipelineExecution> exes) throws JSONException {
        JSONArray result = new JSONArray();
        for (PipelineExecution exe : exes) {
            result.put(getExecutionJson(exe));
        }
        return result;
    }

    /**
     * Builds the whole execution tree: summary fields, a short application and user, the
     * definition it came from, and nested stage, block and process executions.
     */
    private JSONObject getExecutionJson(PipelineExecution exe) throws JSONException {
        JSONObject result = new JSONObject()
                .put("id", exe.getId())
                .put("name", exe.getName())
                .put("count", exe.getCount())
                .put("start", exe.getStartTime())
                .put("end", exe.getEndTime())
                .put("status", exe.getStatus())
                .put("outcome", exe.getOutcome())
                .put("application", new JSONObject()
                        .put("id", exe.getApplication().getId())
                        .put("name", exe.getApplication().getName()))
                .put("user", new JSONObject()
                                .put("id", exe.getUserId())
                                .put("name", exe.getUsername()))
                .put("definition", new JSONObject()
                        .put("id", exe.getDefinition().getId().toString())
                        .put("name", exe.getDefinition().getName()))
                .put("stages", exe.getStages().stream()
                                        .map(this::getStageExecutionJson)
                                        .collect(JSONUtilities.arrayCollector()));
        // Snapshot and versions are exclusive in the output: an execution with a snapshot reports
        // it and omits the versions key, and one without reports versions instead.
        PipelineSnapshotReference snap = exe.getSnapshot();
        if (snap != null) {
            result.put("snapshot", new JSONObject()
                    .put("id", snap.getSnapshotId())
                    .put("name", snap.getSnapshotName()));
        }
        else {
            result.put("versions", exe.getVersions().stream()
                    .map(this::getVersionReferenceJSON)
                    .collect(JSONUtilities.arrayCollector()));
        }
        return result;
    }

    /**
     * Stage executions carry their own timing, status and outcome, and nest their block executions
     * in order.
     */
    private JSONObject getStageExecutionJson(PipelineStageExecution pse) {
        try {
            return new JSONObject()
                    .put("id", pse.getId())
                    .put("name", pse.getName())
                    .put("start", pse.getStartTime())
                    .put("end", pse.getEndTime())
                    .put("status", pse.getStatus())
                    .put("outcome", pse.getOutcome())
                    .put("blocks", pse.getBlocks()
                                           .stream()
                                           .map(this::getBlockExecutionJson)
                                           .collect(JSONUtilities.arrayCollector()));
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The environment is reported from the id and name stored on the reference rather than from a
     * loaded environment.
     */
    private JSONObject getBlockExecutionJson(PipelineBlockExecution pbe) {
        try {
            return new JSONObject()
                    .put("id", pbe.getId())
                    .put("environment", new JSONObject()
                            .put("id", pbe.getEnvironment().getEnvironmentId())
                            .put("name", pbe.getEnvironment().getEnvironmentName()))
                    .put("start", pbe.getStartTime())
                    .put("end", pbe.getEndTime())
                    .put("status", pbe.getStatus())
                    .put("outcome", pbe.getOutcome())
                    .put("processes", pbe.getProcesses().stream()
                                              .map(this::getProcessExecutionJson)
                                              .collect(JSONUtilities.arrayCollector()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each process execution reports the referenced process name and id plus the request id it
     * holds, wrapped in a "request" object.
     */
    private JSONObject getProcessExecutionJson(PipelineProcessExecution ppe) {
        try {
            return new JSONObject()
                    .put("id", ppe.getId())
                    .put("process", new JSONObject()
                                              .put("name", ppe.getProcess().getProcessName())
                                              .put("id", ppe.getProcess().getProcessId()))
                    .put("start", ppe.getStartTime())
                    .put("end", ppe.getEndTime())
                    .put("status", ppe.getStatus())
                    .put("outcome", ppe.getOutcome())
                    .put("request", new JSONObject()
                                            .put("id", ppe.getRequestId()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Id and name come from the reference itself; the component name is always written, while the
     * component id is added only when the reference still yields a component version.
     */
    private JSONObject getVersionReferenceJSON(PipelineVersionReference ref) {
        try {
            JSONObject result = new JSONObject()
                    .put("id", ref.getComponentVersionId())
                    .put("name", ref.getVersionName());
            JSONObject compJson = new JSONObject()
                    .put("name", ref.getComponentName());
            result.put("component", compJson);
            // Guards the getComponent call: a reference with no component version keeps its
            // component name but gets no component id.
            if (ref.getComponentVersion() != null) {
                Component comp = ref.getComponentVersion().getComponent();
                compJson.put("id", comp.getId());
            }
            return result;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @GET
    @Path("/execution/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get an application pipeline execution")
    public JSONObject getApplicationPipelineExecution(
            @Description("Id of the pipeline execution.") @QueryParam("executionId") String reqId) throws Exception {
        // The executionId string is parsed as a UUID before lookup; read permission is checked on
        // the execution's application before anything is returned.
        PipelineExecution exe = pipelineFactory.getPipelineExecution(UUIDUtil.fromString(reqId));
        exe.getApplication().assertRead();
        JSONObject result = getExecutionJson(exe);
        // Replaces the short {id, name} application written by getExecutionJson with the fuller
        // basic and security form.
        result.put("application", ApplicationResource.getInstance().toJSON(exe.getApplication(),
                JSONOutputType.BASIC, JSONOutputType.SECURITY));
        return result;
    }

    @GET
    @Path("/execution")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get a list of up to 100 application pipeline executions")
    public Response getApplicationPipelineExecutions(
            @Description("Application  name or id. Required if pipeline argument is a name.")
                @QueryParam("application") ApplicationParam applicationParam,
            @Description("Pipeline name or id.") @QueryParam("pipeline") PipelineParam pipeline,
            @Description("Index of the first result to return. At most 100 results will be returned.")
                @QueryParam("startIndex") @DefaultValue("0") Integer startIndex,
            @Description("Specifies the date range beginning in miiliseconds since epoch.")
                @QueryParam("dateRangeBegin") Long startTime,
            @Description("Specifies the date range end in miiliseconds since epoch.")
                @QueryParam("dateRangeEnd") @DefaultValue("0") Long endTime,
            @Context HttpServletRequest request) throws Exception {
        // Table filter mode returns the filter's content-range string alongside the converted
        // executions.
        if (uriInfo.getQueryParameters().get("rowsPerPage") != null) {
            DeployTableFilter<PipelineExecution> filter =
                    executionTableFilterFactory.createUsernameAware(uriInfo, request, PipelineExecution.class);
            QueryResult<PipelineExecution> result = filter.getResult();
            return toResponse(result.getContentRangeString(), getExecutionJson(result.getResults()));
        }
        // A pipeline param takes precedence, and the application then only helps resolve a
        // pipeline name. For example, giving both returns executions of that one pipeline, not of
        // the whole application.
        if (pipeline != null) {
            pipeline.setApplicationParam(applicationParam);
            Pipeline pip = pipeline.getValue();
            pip.getApplication().assertRead();
            return jsonArrayToResponse(getExecutionJson(
                    pipelineFactory.getPipelineExecutionsForPipeline(
                            pip, startIndex, startTime, endTime)));
        }
        // With neither pipeline nor application there is nothing to list, so the response is 400.
        if (applicationParam == null) {
            return Response.status(400, "application query param required").build();
        }
        // Listing by application applies the same startIndex and date range as listing by
        // pipeline.
        applicationParam.getValue().assertRead();
        return jsonArrayToResponse(getExecutionJson(pipelineFactory.getPipelineExecutionsByApplication(
                applicationParam.getValue(), startIndex, startTime, endTime)));
    }

    @POST
    @Produces("application/text")
    @Path("/execution/cancel")
    @Summary("Cancel an application pipeline execution")
    public Response cancelApplicationPipelineExecution(
            @Required @Description("Id of the pipeline execution.") @QueryParam("executionId") String reqId) {
        PipelineExecution exe = pipelineFactory.getPipelineExecution(UUIDUtil.fromString(reqId));
        // An already complete execution yields 409 Conflict; this check runs before the permission
        // check.
        if (exe.isComplete()) {
            throw new TranslatableException("Pipeline execution is already complete.")
                       .setStatus(Status.CONFLICT.getStatusCode());
        }
        exe.getApplication().assertAction("Execute Pipelines");
        // Work done so far is committed and the transaction ended, so the state machine's cancel
        // runs outside this request's transaction; forceBegin then reopens one before returning.
        UDTxManagerLookup.get().commit();
        UDTxManagerLookup.get().forceEnd();
        pipelineFactory.newStateMachine().cancel(exe);
        UDTxManagerLookup.get().forceBegin();
        // Success returns 204 with no body.
        return Response.noContent().build();
    }

    @POST
    @Path("/execute")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Execute an application pipeline")
    @Template("EXECUTE_APPLICATION_PIPELINE")
    public JSONObject executeApplicationPipeline(String jsonInput) throws JSONException {
        JSONObject json = new JSONObject(jsonInput);
        // Snapshot and versions are both optional here and are tested for null below; if neither
        // is present, the execution gets no snapshot or versions.
        String snapshot = jettisonUtils.optString(json, "snapshot");
        JSONArray vers = json.optJSONArray("versions");
        if (snapshot != null && vers != null) {
            throw new TranslatableException("Only versions or snapshot may be specified.");
        }
        // getString throws JSONException when the pipeline key is missing, and this method
        // declares it.
        PipelineParam pipelineParam = paramFactory.newPipeline(json.getString("pipeline"));
        ApplicationParam appParam = null;
        // The application is needed only to resolve a pipeline given by name; without it the
        // pipeline param is resolved on its own.
        if (json.has("application")) {
            appParam = paramFactory.newApplication(json.getString("application"));
            pipelineParam.setApplicationParam(appParam);
        }
        Pipeline pipeline = pipelineParam.withLock().getValue();
        Application application = pipeline.getApplication();
        // The permission check uses the pipeline's own application, whatever the request named.
        application.assertAction("Execute Pipelines");
        // Built from the resolved application, so the snapshot and environment names below resolve
        // within the pipeline's application even when the request named none or gave the pipeline
        // by id.
        ApplicationParam staticAppParam = paramFactory.newApplication(application);
        SecurityUser requester = userWrapper.getUser();
        // The execution is created before the snapshot or versions are attached, because both are
        // set on it.
        PipelineExecution pipeExe = pipelineFactory.createPipelineExecution(pipeline, requester);
        if (snapshot != null) {
            SnapshotParam snapParam = paramFactory.newSnapshot(snapshot);
            snapParam.setApplicationParam(staticAppParam);
            Snapshot snap = snapParam.getValue();
            // A snapshot that still resolves but is marked deleted is rejected before it is
            // attached.
            if (snap.isDeleted()) {
                throw new TranslatableException("Cannot execute pipeline with deleted snapshot.");
            }
            pipeExe.setSnapshot(snap);
        }
        else if (vers != null) {
            // Each entry is resolved through getVersion; collecting into a set means the same
            // version listed twice is added only once.
            Set<Version> versions = JSONUtilities.objectStream(vers)
                    .map(this::getVersion)
                    .distinct()
                    .collect(Collectors.toSet());
            Set<Version> fullVersions = versions.stream()
                                                .filter(it -> it.getType() == Version.VersionType.FULL)
                                                .collect(Collectors.toSet());
            // Counts FULL versions against their distinct components. For example, FULL versions
            // 1.0 and 2.0 of component web give a set size of 2 but 1 distinct component, so the
            // request is rejected. A FULL and a non-FULL version of the same component pass,
            // because only FULL ones are counted.
            if (fullVersions.size() != fullVersions.stream().map(Version::getComponent).distinct().count()) {
                throw new TranslatableException("Only one full version allowed per component");
            }
            versions.forEach(pipeExe::addVersion);
        }

        // Creates one environment reference per distinct environment name across all blocks.
        // distinct matters because Collectors.toMap throws IllegalStateException on duplicate
        // keys; for example, QA used in two stages gives a single reference shared by both block
        // executions.
        Map<String, PipelineEnvironmentReference> envs = pipeline.getStages().stream()
                                                                 .flatMap(s -> s.getBlocks().stream())
                                                                 .map(PipelineBlock::getEnvironmentName)
                                                                 .distinct()
                                                                 .map(id -> paramFactory.newEnvironment(
                                                                         staticAppParam, id))
                                                                 .map(AbstractParam::getValue)
                                                                 .map(env -> pipelineFactory.createEnvironmentReference(pipeExe, env))
                                                                 .collect(Collectors.toMap(
                                                                         PipelineEnvironmentReference::getEnvironmentName,
                                                                         Function.identity()));
        // Creates one process reference per distinct process name. Names no longer found in the
        // application map to null and are dropped here, so createProcess later finds no reference
        // for them.
        Map<String, PipelineProcessReference> procs = pipeline.getStages()
                                                              .stream()
                                                              .flatMap(s -> s.getBlocks().stream())
                                                              .flatMap(b -> b.getProcesses().stream())
                                                              .map(PipelineProcess::getProcessName)
                                                              .distinct()
                                                              .map(name -> application.getApplicationProcessList()
                                                                                   .stream()
                                                                                   .filter(
                                                                                           p -> p.getName().equals(name))
                                                                                   .findAny()
                                                                                   .orElse(null))
                                                              .filter(Objects::nonNull)
                                                              .map(proc -> pipelineFactory.createProcessReference(
                                                                      pipeExe, proc))
                                                              .collect(Collectors.toMap(
                                                                      PipelineProcessReference::getProcessName,
                                                                      Function.identity()));
        // The execution tree is built in definition order, stage by stage and block by block, from
        // the two reference maps.
        pipeline.getStages().forEach(it -> createStage(it, pipeExe, envs, procs));
        // The whole execution is committed and the transaction ended before the state machine
        // starts it, so start runs outside this request's transaction; forceBegin reopens one
        // afterwards.
        UDTxManagerLookup.get().commit();
        UDTxManagerLookup.get().forceEnd();
        pipelineFactory.newStateMachine().start(pipeExe);
        UDTxManagerLookup.get().forceBegin();
        // Re-reads the execution in the new transaction, so the returned JSON reflects what start
        // left behind rather than the object held from the ended transaction.
        PipelineExecution finPipeExe = pipelineFactory.getPipelineExecution(pipeExe.getId());
        return getExecutionJson(finPipeExe);
    }

    /**
     * Each versions entry needs a version name or id; the component is optional and, when present,
     * is attached so that a version name can be resolved within that component.
     */
    private Version getVersion(JSONObject obj) {
        try {
            VersionParam vp = paramFactory.newVersion(obj.getString("version"));
            if (obj.has("component")) {
                vp.setComponentParam(paramFactory.newComponent(obj.getString("component")));
            }
            return vp.getValue();
        } catch (JSONException e) {
            // A missing version key surfaces as JSONException and is returned as 400.
            throw new WebApplicationException(e, 400);
        }
    }

    private void createStage(PipelineStage stage, PipelineExecution exe,
                             Map<String, PipelineEnvironmentReference> envs,
                             Map<String, PipelineProcessReference> procs) {
        // The stage execution takes the definition stage's name; its blocks follow in the stage's
        // order.
        PipelineStageExecution pse = exe.createStage(stage.getName());
        stage.getBlocks().forEach(it -> createBlock(it, pse, envs, procs));
    }

    private void createBlock(PipelineBlock block, PipelineStageExecution pse,
                             Map<String, PipelineEnvironmentReference> envs,
                             Map<String, PipelineProcessReference> procs) {
        // The environment reference comes from the map built in executeApplicationPipeline, keyed
        // by environment name.
        PipelineBlockExecution pbe = pse.createBlock(envs.get(block.getEnvironmentName()));
        block.getProcesses().forEach(it -> createProcess(it, pbe, procs));
    }

    private void createProcess(PipelineProcess proc, PipelineBlockExecution pbe,
                               Map<String, PipelineProcessReference> procs) {
        PipelineProcessReference procRef = procs.get(proc.getProcessName());
        if (procRef != null) { // processes no longer in the application are skipped
            pbe.createProcess(procRef);
        }

    }

}
