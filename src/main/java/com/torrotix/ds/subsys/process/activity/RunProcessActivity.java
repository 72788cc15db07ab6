/*
 * Runs a stored generic process as a child of whichever process request is executing this workflow
 * step, then folds the child's results back into the parent when it finishes. execute works inside
 * one database transaction: it finds the parent request from runtime properties, resolves the
 * child's properties, resource and agent, and persists a child ProcessRequest. It then records the
 * child's ID under childRequestId and queues a ProcessRunner that submits the request once the
 * transaction commits, leaving the activity EXECUTING. The continuation named workflowFinished
 * brings control back; it copies child properties into the parent context and parent request, then
 * maps the child's result to closing, faulting or canceling. cancel reads the same childRequestId
 * runtime property to cancel the child's workflow, and every transaction runs as the system user
 * and clears the user in a finally block.
 */
package com.torrotix.ds.subsys.process.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.AbstractProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.BufferedExecutionContext;
import com.torrotix.ds.subsys.deploy.workflow.NestedWorkflowHelper;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.AbstractRunProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityFaultHandler;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.ds.subsys.deploy.workflow.activity.AgentResolvingActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.ProcessService;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Workflow activity that is also asked to resolve agents; the process to run is identified by the
 * processId property, and caller-supplied values are kept as "p:"-prefixed properties.
 */
public class RunProcessActivity 
    extends AbstractRunProcessActivity 
    implements AgentResolvingActivity {
    /**
     * The class logger.
     */
    private static final Logger log = Logger.getLogger(RunProcessActivity.class);

    private static final long serialVersionUID = 0L;
    
    
    // workflow variable names
    public static final String RUNTIME_CHILD_REQUEST_ID = "childRequestId";
    
    // Property names
    private static final String PROCESS_ID = "processId";
    
    /**
     * Written into the child's properties only when the parent is a generic process request;
     * workflowFinished reads it back from the child request to copy the child's properties onto
     * that parent.
     */
    public static final String PARENT_REQUEST_ID = "parentRequestId";

    public static final String RUNTIME_CHILD_WORKFLOW_TRACE_ID = "childWorkflowTraceId";
    
    // fault handling helper
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);
    
    // the process to be executed
    private transient SecuredPersistentProcess cachedProcess;

    /**
     * Transient, so it is null after deserialization and may be null from the public constructor;
     * always read it through getRunnerFact, which recreates it on demand.
     */
    private transient RunnerFactory runnerFact;
    
    
    /**
     * Creates an activity from its stored ID and installs the default runner factory at once.
     */
    public RunProcessActivity(UUID id) {
        super(id);
        runnerFact = new RunnerFactory();
    }
    
    
    /**
     * Passes a null runner factory; getRunnerFact supplies the default on first use.
     */
    public RunProcessActivity(String name, PersistentProcess process, String resourcePath, 
            Map<String, String> properties) {
        this(name, process, resourcePath, properties, null);
    }
    
    
    /**
     * Package-private so that a different RunnerFactory can be supplied to control how the child
     * request is submitted.
     */
    RunProcessActivity(String name, PersistentProcess process,
            String resourcePath, Map<String, String> properties, RunnerFactory runnerFact) {
        super(name);
        this.runnerFact = runnerFact;
        // With no process, no processId property is set, so getProcessId later returns null.
        if (process != null) {
            setProperty(PROCESS_ID, process.getId().toString());
        }
        // copy protected declared properties
        setProperty("resourcePath", resourcePath);
        // Each caller property is stored under a "p:" prefix, so key "timeout" becomes property
        // "p:timeout"; the map itself must not be null or entrySet fails.
        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
    }
    
    
    /**
     * @return ID of the process referenced by this activity
     */
    public UUID getProcessId() {
        // Stays null when the processId property was never set.
        UUID result = null;
        String idString = getProperty(PROCESS_ID);
        if (idString != null) {
            // The property is read a second time here; both reads return the same stored string.
            result = UUIDUtil.fromString(getProperty(PROCESS_ID));
        }
        
        // Returns either null or the parsed UUID.
        return result;
    }
    
    
    /**
     * Reads a property the constructors never set, so it is null unless assigned elsewhere.
     */
    public String getProcessName() {
        return getProperty("activity.componentProcess.name");
    }
    
    /**
     * @return resource path 
     */
    public String getResourcePath() {
        // May be null, in which case execute falls back to the resourcePath runtime property.
        return this.getProperty("resourcePath");
    }
    
    
    /**
     * @return the process referenced by this activity, looked up once and cached
     */
    public SecuredPersistentProcess getProcess() {
        // Only a non-null lookup is cached; if the process is missing, every call queries the
        // factory again, and the cache is empty again after deserialization because the field is
        // transient.
        if (cachedProcess == null) {
            UUID processId = getProcessId();
            cachedProcess = getProcessFactory().getProcess(processId);
        }
        
        return cachedProcess;
    }
    
    
    /**
     * Synchronized together with workflowFinished so a single activity instance never runs both at
     * once.
     */
    @Override
    public synchronized ExecutionStatus execute(
            final ExecutionContext realExecutionContext) 
            throws Exception {
        // executes with transaction. Allows for persisting data.
        final ExecutionStatus[] outputResult = new ExecutionStatus[1];
        
        // The continuation is registered before the transaction so the child can later resume this
        // activity at workflowFinished.
        final Continuation continuation = realExecutionContext.continueAt("workflowFinished");
        
        // get IDs
        final UUID procRequestId = getProcRequestId(realExecutionContext); // If we're a top-level process
        // Read from the real context outside the transaction; at most one of the three IDs is
        // expected to be set, and the checks below decide which one wins.
        final UUID compRequestId = getCompRequestId(realExecutionContext); // If we're an activity in a component
        // The application request ID; if no generic process request ID is set, this takes priority
        // over the component request ID.
        final UUID appRequestId = getAppRequestId(realExecutionContext); // If we're an activity in an app
        
        // Run the work within a transaction, starting as the system user.
        getDbOperator().runSync(null, (txContext) -> {
            
            // Wraps the real context so that runtime properties set during this transaction go
            // through the transaction.
            BufferedExecutionContext bufferedExecutionContext = createBufferedExecutionContext(txContext, realExecutionContext);
        
            Component component = null;
            Environment environment = null;
            Application application = null;
            Version version = null;
            
            
            // Do this with the system user.
            UserLookup.setUser(UserLookup.getSystemUser());
            
            try {
                
                // build and persist
                ProcessRequest request;
                AbstractProcessRequest parentRequest;
                // Priority is generic process request, then application request, then component
                // request; for a generic parent, application, environment, component and version
                // stay null and reach mapChildPropertyContext as null.
                if (procRequestId != null) {
                    ProcessRequest processRequest = getProcessRequestFactory().getProcessRequest(procRequestId);
                    parentRequest = processRequest;
                } else if (appRequestId != null) {
                    ApplicationProcessRequest appProcessRequest = getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
                    parentRequest = appProcessRequest;
    
                    application = appProcessRequest.getApplication();
                    environment = appProcessRequest.getEnvironment();
                } else if (compRequestId != null){
                    ComponentProcessRequest compProcessRequest = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
                    parentRequest = compProcessRequest;
    
                    application = compProcessRequest.getApplication();
                    environment = compProcessRequest.getEnvironment();
                    component = compProcessRequest.getComponent();
                    version = compProcessRequest.getComponentVersion();
                } else {
                    // With none of the three IDs present there is no parent to attach the child
                    // to, so the step fails.
                    throw new Exception("Could not locate a parent process request ID for WFTrace " + bufferedExecutionContext.getWorkflow().getTraceId());
                }
                
                // From here on, the permission checks and lookups run as the parent request's user
                // rather than the system user.
                UserLookup.setUser(parentRequest.getUser());
                final String name = getName();
                // The current nesting depth; the runner receives depth+1 for the child.
                final int depth = NestedWorkflowHelper.getDepth(bufferedExecutionContext);
                // Uses the cached process, so a process deleted after the first lookup is still
                // seen within this instance's lifetime.
                final SecuredPersistentProcess process = getProcess();
    
                // did the process get deleted somehow? Was ever null?
                if (process == null) {
                    // If the process is gone, the step closes without creating a child request,
                    // and the runtime property records the reason.
                    bufferedExecutionContext.setRuntimeProperty("activity.not.needed", "genericProcessDeleted");
                    outputResult[0] = ExecutionStatus.CLOSED;
                    return;
                }
    
                Map<String, String> properties = new HashMap<String, String>();
                Set<String> securePropertyNames = new HashSet<String>();
    
                // Starts from the activity's own property values for this process, before defaults
                // are filled in and required properties are checked.
                properties.putAll(getProperties(process, false));
                
                // check properties needed
                properties = process.getFilledInDefaultsAndCheckRequired(properties);
    
                // The parent's property context is the source for resolving property references
                // and for the overrides applied below.
                PropertyContext context = PropertyContextHelper.getInstance().getPropertyContext(bufferedExecutionContext);
                ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(context, bufferedExecutionContext);
    
                // Defaults are already filled in at this point, so references inside default
                // values get resolved too.
                properties = propertyHelper.getResolvedProperties(properties, true);
                
                // Only a generic parent gets parentRequestId; application and component parents
                // receive no child outputs through this route.
                if (procRequestId != null) {
                    properties.put(PARENT_REQUEST_ID, procRequestId.toString());
                }
                
                // find resource
                Resource res = null;
                // The activity's own resourcePath takes precedence over the resourcePath runtime
                // property.
                String resPath = getResourcePath();
                if (resPath == null) {
                    resPath = bufferedExecutionContext.getRuntimeProperty("resourcePath");
                }
                // Null and "" are treated alike; either one falls through to the process's default
                // resource.
                if (!StringUtils.isEmpty(resPath)) {
                    // The path may contain property references, which are resolved against the
                    // parent context before the lookup.
                    resPath = propertyHelper.getResolvedProperty(resPath);
                    res = getResourceFactory().getResourceForPath(resPath);
                    if (res == null) {
                        throw new TranslatableException("The resource path set on this activity does not "
                                + "resolve to a resource. (%s)", resPath);
                    }
                }
                else {
                    // Fallback: a resource ID stored on the process's property sheet as
                    // defaultResourceId.
                    String resourceIdString = process.getPropSheet().getPropValue("defaultResourceId");
                    if (!StringUtils.isEmpty(resourceIdString)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Resolving default resource " + resourceIdString);
                        }
                        // The string is parsed only when it is non-empty.
                        UUID resourceId = UUIDUtil.fromString(resourceIdString);
                        res = getResourceFactory().getResourceForId(resourceId);
                    }
                    
                    // Reached when there is no default ID or the ID matches no resource; either
                    // way the step fails.
                    if (res == null) {
                        throw new TranslatableException("No resource path was set on this activity, "
                                + "and no default resource was found.");
                    }
                }
                
                // Check to make sure we have permissions to execute the resource.
                res.assertExecute();
                
                // find agent
                Agent agent = resolveAgent(res, realExecutionContext, null);
                
                // A null agent on a resource with a root agent pool is reported as every agent in
                // that pool being offline; otherwise the resource itself could not supply an
                // agent.
                if (agent == null) {
                    AgentPool pool = res.getRootAgentPool();
                    if (pool != null) {
                        throw new TranslatableException("Unable to resolve an agent for use in this "
                                + "process because all agents in the given agent pool are offline: %s", 
                                pool.toString());
                    }
                    throw new TranslatableException("Unable to resolve an agent from the given "
                            + "resource: %s", res.toString());
                }
                // Check to make sure we have permissions to execute the agent.
                agent.assertExecute();
                
                // Checked after the permission check, so a user without execute permission gets a
                // permission failure rather than an offline message.
                if (!agent.isOnline()) {
                    throw new TranslatableException("The agent configured for this process, "
                            + "%s, is not online.", agent.getName());
                }
                
                // Check recursion depth
                if (NestedWorkflowHelper.isWorkflowNestedTooDeeply(bufferedExecutionContext)) {
                    // The depth check comes after the resource and agent checks, so those failures
                    // are reported first.
                    throw new TranslatableException("No further subprocesses can be started. Processes cannot "
                            + "start subprocesses beyond a max depth of %s", NestedWorkflowHelper.MAX_DEPTH);
                }
    
                // secure properties
                PropSheetDef psd = process.getPropSheetDef();
                // A process with no property sheet definition skips both the per-property
                // overrides and the copying of secure values.
                if (psd != null) {
                    PropSheet pcPropSheet = context.getPropSheet();
                    
                    // The property definitions declared by the process decide which names can be
                    // overridden from the parent context.
                    List<PropDef> psdPropDefList = psd.getPropDefList();
                    
                    // An empty definition list skips the loop but still copies secure values.
                    if (psdPropDefList.size() > 0) {
                        for (PropDef propDef : psdPropDefList) {
                            String propertyName = propDef.getName();
                            // Parent values stored as "<activity name>/<property>" override
                            // resolved values; for an activity named "deploy" and a property
                            // "port", the key looked up is "deploy/port".
                            String value = pcPropSheet.getPropValue(name + "/" + propertyName);
                            
                            // An empty or missing parent value leaves the resolved value as it is.
                            if (!StringUtils.isEmpty(value)) {
                                properties.put(propertyName, value);
                            }
                            
                            // Secure names are collected whether or not an override was found, so
                            // the child context treats them as secure.
                            if (propDef.isSecure()) {
                                securePropertyNames.add(propertyName);
                            }
                        }
                    }
                    
                    // Afterwards, every secure value from the parent sheet is added to the child
                    // properties, one per distinct value.
                    copySecureValues(pcPropSheet, properties, securePropertyNames);
                }
                
                // property context
                PropertyContext childPropertyContext = getPropertyContextFactory().createPropertyContext(
                        properties, securePropertyNames);
                
                // Standard properties are written onto the child's sheet after it is created so
                // that caller properties cannot replace them.
                PropSheet propSheet = childPropertyContext.getPropSheet();
                propSheet.setPropValue("process.id", process.getId().toString());
                propSheet.setPropValue("process.name", process.getName());
                // May be null when the process defines no workingDir.
                String workDir = process.getPropSheet().getPropValue("workingDir");
                propSheet.setPropValue("working.dir", workDir);
                
                // set default properties in new child context
                PropertyContextHelper.getInstance().mapChildPropertyContext(childPropertyContext, application, environment, component, version, res, agent);
                
                // Persists the child request linked to its parent; this is the ID the runner
                // submits later.
                request = getProcessRequestFactory().createProcessRequest(process, res, childPropertyContext, parentRequest);
                
                // workflowFinished and cancel both find the child through this runtime property.
                bufferedExecutionContext.setRuntimeProperty(RUNTIME_CHILD_REQUEST_ID, request.getId().toString());
                
                // external secrets are handed to submitPersistentProcessRequest later
                SecurePropMap spm = (SecurePropMap) bufferedExecutionContext.getRuntimeDataEntry("UCD_EXTERNAL_SECRETS");

                // The runner is built inside the transaction but does no work until it is run.
                ProcessRunner runner = getRunnerFact().newRunner(request.getId(), continuation, depth+1, spm);
                
                // Two levels of post-commit queuing: the runner reaches the real context only
                // after this transaction commits, so its own transaction can load the request by
                // ID after the request has been saved.
                txContext.queuePostCommitWork(() -> {
                    realExecutionContext.queuePostCommitWork(runner);
                });
                    
                
                // remain open
                outputResult[0] = ExecutionStatus.EXECUTING;
            }
    
            finally {
                // Clears the user on every exit, including the early return for a deleted process
                // and any thrown failure.
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();
        
        // EXECUTING when the child was queued, CLOSED when the process was missing.
        return outputResult[0];
    }
    
    
    /**
     * Lazy creation covers both the null passed by the public constructor and the null left by
     * deserializing the transient field.
     */
    private RunnerFactory getRunnerFact() {
        if (runnerFact == null) {
            runnerFact = new RunnerFactory();
        }
        return runnerFact;
    }
    
    
    /**
     * Single point where runners are created; a subclass passed to the package-private constructor
     * can replace it.
     */
    class RunnerFactory {
        /**
         * Takes the continuation and depth along with the external secrets map that was captured
         * during execute.
         */
        ProcessRunner newRunner(UUID id, Continuation cont, int depth, SecurePropMap spm) {
            return new ProcessRunner(id, cont, depth, spm);
        }
    }
    
    
    /**
     * Submits the persisted child request in its own transaction; on failure it records the error
     * on the child and resumes the parent workflow so the step does not stay open.
     */
    class ProcessRunner implements Runnable {
        
        final UUID requestId;
        
        final Continuation continuation;
        
        final int depth;
        
        final SecurePropMap map;
        
        
        ProcessRunner(UUID requestId, Continuation continuation, int depth, SecurePropMap map) {
            // Null IDs or continuations fail inside execute's transaction, when the runner is
            // built, not later when it runs.
            this.requestId = Objects.requireNonNull(requestId);
            this.continuation = Objects.requireNonNull(continuation);
            this.depth = depth;
            // Not null-checked; it is passed on to submitPersistentProcessRequest as it is.
            this.map = map;
        }
        
        
        @Override
        public void run() {
            try {                    
                // Runs as the system user, independent of the parent request's user that execute
                // switched to.
                getDbOperator().runSync(null, (tx) -> {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    try {
                        // Reloads the request by ID rather than holding the object from execute's
                        // transaction.
                        ProcessRequest request = getProcessRequestFactory().getProcessRequest(requestId);
                        
                        getProcessService().submitPersistentProcessRequest(
                                request, continuation, depth, map);
                    }
                    finally {
                        UserLookup.setUser(null);
                    }
                }).syncUninterruptibly();
            }
            catch (Exception e) {
                // If we somehow couldn't successfully submit, fail the step.
                
                getDbOperator().runSync(null, (tx) -> {
                    // The recovery transaction also runs as the system user.
                    UserLookup.setUser(UserLookup.getSystemUser());
                    try {
                        // The submit failure is logged only after the recovery transaction
                        // commits.
                        tx.queuePostCommitWork(() -> {
                            log.error("Error submitting process request", e);
                        });
                        
                        ProcessRequest request = getProcessRequestFactory()
                                .getProcessRequest(requestId);
                        
                        // The failure message is stored as the child request's "error" property.
                        request.setPropValue("error", TranslateUtil.getInstance().getValue(
                                "Error starting workflow: %s", 
                                e.getMessage()));
                        
                        // Resuming the continuation after commit calls workflowFinished, which
                        // then reads the child request with its error stored.
                        tx.queuePostCommitWork(() -> {
                            getWorkflowFactory().continueWorkflow(continuation);
                        });
                    }
                    finally {
                        UserLookup.setUser(null);
                    }
                }).addListener(f -> {
                    // This recovery runs asynchronously; if it fails too, the original submit
                    // exception is attached as a suppressed cause and both are logged together.
                    if (!f.isSuccess()) {
                        Throwable cause = f.cause();
                        cause.addSuppressed(e);
                        log.error(String.format("Error resuming workflow: cont={%s}", continuation), cause);
                    }
                });
            }
        }
    }
    
    
    /**
     * Copies each secure value from the parent sheet into the child properties under its parent
     * name and marks that name as secure, replacing any entry with the same name.
     */
    protected void copySecureValues(PropSheet parentPs, Map<String, String> properties,
            Set<String> securePropNames) {
        Set<String> secValues = new HashSet<>();
        for (PropValue requestProp : parentPs.getPropValueList()) {
            // Deduplication is by value: if secure "a" and "b" both hold "s1", only the first in
            // list order is copied.
            if (requestProp.isSecure() && secValues.add(requestProp.getValue())) {
                //Add std secure property ref, forget it was named differently from the parent
                securePropNames.add(requestProp.getName());
                properties.put(requestProp.getName(), requestProp.getValue());
            }
        }
    }
    
    
    /**
     * Set when the parent is a generic process request.
     */
    private UUID getProcRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("process.request.id");
    }
    
    
    /**
     * Set when this activity runs inside a component process.
     */
    private UUID getCompRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.comp.request.id");
    }


    /**
     * Set when this activity runs inside an application process.
     */
    private UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }
    
    
    /**
     * Identifies the parent property context that workflowFinished attaches the child's sheet to.
     */
    private UUID getPropContextId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("property.context.id");
    }

    /**
     * Continuation target named in execute; it runs once the child workflow has ended.
     */
    public synchronized ExecutionStatus workflowFinished(
            final ExecutionContext realExecutionContext) 
            throws Exception {
        
        final ExecutionResult[] outputResult = new ExecutionResult[1];
        
        // Both IDs must be present, or requireNonNull throws before any transaction starts.
        final UUID thisPropertyContextId = Objects.requireNonNull(getPropContextId(realExecutionContext));
        final UUID requestId = Objects.requireNonNull(getChildRequestId(realExecutionContext));
        
        getDbOperator().runSync(null, (txContext) -> {
            // Reset at the start of every attempt, so the result comes only from a run that
            // completes.
            outputResult[0] = null;
            
            BufferedExecutionContext bufferedExecutionContext = createBufferedExecutionContext(txContext, realExecutionContext);
        
            // Do this with the system user.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                if (log.isDebugEnabled()) {            
                    log.debug("Child workflow of RunProcessActivity " + getId() + " COMPLETE");
                }
                
                ProcessRequest request = getProcessRequestFactory().getProcessRequest(requestId);
    
                if (!isIgnoreChildWarnings()) {
                    // Child warnings count toward the parent unless the activity is set to ignore
                    // them.
                    bufferedExecutionContext.incrementWarningCount(request.getMetadata().getWarningCount());
                }
                
                PropertyContext thisPropertyContext = getDeployRuntimeFactory().getPropertyContextForId(thisPropertyContextId);
                PropertyContext childPropertyContext = request.getContext();
            
                PropSheet childPropSheet = childPropertyContext.getPropSheet();
                String prefix = getName();
                
                // The child's whole sheet becomes reachable from the parent context under the
                // activity name as prefix.
                txContext.getSession().save(new PropertyContextGroupMapping(thisPropertyContext, prefix, childPropSheet));
            
                // Also add the child properties to the cached map of this context, if configured.
                if (SystemConfiguration.getInstance().shouldCopyChildPropertiesToParentContext()) {
                    // This copy into the cached map depends on a system setting; the mapping saved
                    // above is persisted regardless.
                    PropertyContextHelper.getInstance().addPropertiesToCachedMap(bufferedExecutionContext, childPropertyContext, prefix);
                }
                
        
                // If necessary map properties to the new parent request.
                String parentRequestId = request.getPropValue(PARENT_REQUEST_ID);
                // Present only when execute found a generic parent; for application and component
                // parents this step is skipped.
                if (parentRequestId != null) {
                    UUID parentRequestUUID = UUIDUtil.fromString(parentRequestId);
                    
                    ProcessRequest parent = getProcessRequestFactory().getProcessRequest(parentRequestUUID);
                    
                    for (PropValue propValue : request.getPropValueList()) {
                        // For an activity named "deploy", a child property "status" becomes
                        // "deploy/status" on the parent request; secure values stay secure.
                        String newName = getName() + "/" + propValue.getName();
                
                        String value = propValue.getValue();
                        boolean secure = propValue.isSecure();
                        if (secure) {
                            parent.setSecurePropValue(newName, value);
                        } else {
                            parent.setPropValue(newName, value);
                        }
                    }
                } 
                // The result is read inside the transaction, and the decisions about it are made
                // after commit.
                outputResult[0] = request.getResult();
            }
            finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();
        
        // The mappings above are already committed when the fault is thrown.
        if (outputResult[0] == ExecutionResult.FAULTED) {
            throw new Exception("Execution of child workflow failed.");
        }
        // A canceled child marks this step CANCELING and calls the superclass cancel directly, not
        // this class's cancel, so it does not try to cancel the child a second time.
        if (outputResult[0] == ExecutionResult.CANCELED) {
            realExecutionContext.setExecutionStatus(ExecutionStatus.CANCELING);
            return super.cancel(realExecutionContext);
        }
        // Any other result, including null, closes the step.
        return ExecutionStatus.CLOSED;
    }
    
    
    @Override
    public ExecutionStatus handleFault(
            ExecutionContext executionContext, 
            Exception fault) {
        // Fault handling is delegated to the shared handler, which was created with this class's
        // logger.
        return faultHandler.handleFault(executionContext, fault);
    }
    
    
    @Override
    protected ExecutionStatus cancel(final ExecutionContext executionContext) {
        final UUID[] outputTraceId = new UUID[1];
        
        final UUID childRequestId = getChildRequestId(executionContext);
        getDbOperator().runSync(null, (txContext) -> {
            outputTraceId[0] = null;
            
            // Do this with the system user.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // Exit with null if there's no ID for the child request.
                if (childRequestId != null) {
                    ProcessRequest request = getProcessRequestFactory().getProcessRequest(childRequestId);
                    if (request != null) {
                        outputTraceId[0] = request.getTraceId();
                    }
                }
            }
            finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();
        
        if (outputTraceId[0] != null) {
            // Canceling through the workflow factory uses the trace ID read in the transaction
            // above.
            getWorkflowFactory().cancelWorkflow(outputTraceId[0]);
        }
        
        // Runs whether or not a child workflow was found.
        return super.cancel(executionContext);
    }
    
    
    private UUID getChildRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty(RUNTIME_CHILD_REQUEST_ID);
    }
    
    
    /**
     * Creates the transaction-bound wrapper around the real context that execute and
     * workflowFinished use.
     */
    private BufferedExecutionContext createBufferedExecutionContext(DBOperation.TxContext context, ExecutionContext realExecutionContext) {
        return FactoryLookup.getBufferedExecutionContextFactory().create(context, realExecutionContext);
    }
    
    
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
    
    
    private ProcessRequestFactory getProcessRequestFactory() {
        return FactoryLookup.getProcessRequestFactory();
    }
    
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
    
    
    protected PropertyContextFactory getPropertyContextFactory() {
        return FactoryLookup.getPropertyContextFactory();
    }
    
    private ProcessService getProcessService() {
        return ProcessService.getInstance();
    }
    
    
    /**
     * Every transaction in this class goes through this operator, which is looked up again on each
     * call.
     */
    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
