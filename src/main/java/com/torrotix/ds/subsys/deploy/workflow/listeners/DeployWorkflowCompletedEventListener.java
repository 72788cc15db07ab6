/*
 * Reacts to the end of a deploy workflow. It records the workflow's result on the request whose id
 * it stored, deletes that request's agent request records, and schedules floating agents to be
 * unlicensed once they are no longer in use. It then resumes any waiting workflow continuation and
 * moves the linked pipeline to the matching state. The request id and the serialized continuation
 * are kept as listener properties set by the constructors, while every collaborator field is
 * transient and looked up lazily by its getter. onCompleted runs all database work in one
 * synchronous transaction as the system user, and only after that returns or throws does it
 * continue the workflow and the pipeline.
 */
package com.torrotix.ds.subsys.deploy.workflow.listeners;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordIdPair;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceProviderReference;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineProcessExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineStateMachine;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * The public constructors each set exactly one of the three request id properties, and the no-arg
 * constructor sets none. onCompleted processes whichever id properties are present, so with none
 * set it updates no request and deletes an empty set of records.
 */
public class DeployWorkflowCompletedEventListener
extends WorkflowEventListener {

    /**
     * Logger.
     */
    private static final Logger log = Logger.getLogger(DeployWorkflowCompletedEventListener.class);

    /**
     * Serial consistency
     */
    private static final long serialVersionUID = 0L;

    /**
     * {@link String} name of property holding the serialized continuation
     */
    private static final String CONTINUATION_PROPERTY = "continuation";

    /**
     * {@link String} name of the property holding the {@link
     * com.torrotix.ds.subsys.process.request.ProcessRequest#id}
     */
    static final String PROCESS_REQUEST_ID =
        "processRequestId";

    /**
     * {@link String} name of the property holding the {@link
     * com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest#id}
     */
    static final String COMPONENT_PROCESS_REQUEST_ID =
        "componentProcessRequestId";
    /**
     * {@link String} name of the property holding the {@link
     * com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest#id}
     */
    static final String APPLICATION_PROCESS_REQUEST_ID =
        "applicationProcessRequestId";

    /**
     * Always access through {@link #getDeployRuntimeFactory()}, can be null
     */
    private transient DeployRuntimeFactory deployRuntimeFactory;

    /**
     * Always access through {@link #getProcessRequestFactory()}, can be null
     */
    private transient ProcessRequestFactory processRequestFactory;

    /**
     * Always access through {@link #getAgentRequestRecordFactory()}, can be null
     */
    private transient AgentRequestRecordFactory agentRequestRecordFactory;

    /**
     * Always access through {@link #getAgentFactory()}, can be null
     */
    private transient AgentFactory agentFactory;

    /**
     * Always access through {@link #getUserLookupWrapper()}, can be null
     */
    private transient UserLookupWrapper userLookupWrapper;

    /**
     * Always access through getLicenseServiceProviderReference(), can be null; the getter creates
     * a new instance rather than looking one up.
     */
    private transient LicenseServiceProviderReference licenseServiceProviderReference;

    /**
     * Always access through {@link #getDbOperator()}, can be null
     */
    private transient DBOperator dbOperator;

    /**
     * Always access through {@link #getWorkflowRuntime()}, can be null
     */
    private transient WorkflowRuntime workflowRuntime;

    /**
     * Always access through getPipelineFactory(), can be null.
     */
    private transient PipelineFactory pipelineFactory;

    /**
     * Constructor
     *
     * @param requestIdKey {@link String} of the {@link #PROCESS_REQUEST_ID},
     *                     {@link #COMPONENT_PROCESS_REQUEST_ID} or
     *                     {@link #APPLICATION_PROCESS_REQUEST_ID} constants
     * @param requestId {@link String} of the
     *        {@link com.torrotix.ds.subsys.process.request.ProcessRequest#getId()}
     */
    DeployWorkflowCompletedEventListener(Continuation continuation, String requestIdKey, String requestId,
            DeployRuntimeFactory deployRuntimeFactory, ProcessRequestFactory processRequestFactory, AgentRequestRecordFactory agentRequestRecordFactory,
            AgentFactory agentFactory, PipelineFactory pipelineFactory, UserLookupWrapper userLookupWrapper,
            LicenseServiceProviderReference licenseServiceProviderReference, DBOperator dbOperator, WorkflowRuntime workflowRuntime) {
        // Each collaborator is assigned before its null check, and the properties are already set
        // by the delegated constructor. A null argument therefore throws NullPointerException from
        // a partly filled object.
        this(continuation, requestIdKey, requestId);
        this.deployRuntimeFactory = deployRuntimeFactory;
        Objects.requireNonNull(deployRuntimeFactory, "deployRuntimeFactory");
        this.processRequestFactory = processRequestFactory;
        Objects.requireNonNull(processRequestFactory, "processRequestFactory");
        this.agentRequestRecordFactory = agentRequestRecordFactory;
        Objects.requireNonNull(agentRequestRecordFactory, "agentRequestRecordFactory");
        this.agentFactory = agentFactory;
        Objects.requireNonNull(agentFactory, "agentFactory");
        this.pipelineFactory = pipelineFactory;
        Objects.requireNonNull(pipelineFactory, "pipelineFactory");
        this.userLookupWrapper = userLookupWrapper;
        Objects.requireNonNull(userLookupWrapper, "userLookupWrapper");
        this.licenseServiceProviderReference = licenseServiceProviderReference;
        Objects.requireNonNull(licenseServiceProviderReference, "licenseServiceProviderReference");
        this.dbOperator = dbOperator;
        Objects.requireNonNull(dbOperator, "dbOperator");
        this.workflowRuntime = workflowRuntime;
        Objects.requireNonNull(workflowRuntime, "workflowRuntime");
    }

    /**
     * The continuation is stored as its string form and rebuilt by getContinuation(). A null
     * continuation leaves the property unset, so onCompleted resumes no workflow; the request id
     * is stored under whichever key the caller passes.
     */
    private DeployWorkflowCompletedEventListener(Continuation continuation, String requestIdKey, String requestId) {
        Objects.requireNonNull(requestIdKey, "requestIdKey");
        Objects.requireNonNull(requestId, "requestId");
        if (continuation != null) {
            this.setProperty(CONTINUATION_PROPERTY, continuation.toString());
        }
        this.setProperty(requestIdKey, requestId);
    }

    /**
     * Leaves every property unset, so getContinuation() and all three id getters return null until
     * properties are set some other way.
     */
    public DeployWorkflowCompletedEventListener() {
    }

    /**
     * Constructor
     */
    public DeployWorkflowCompletedEventListener(Continuation continuation, ProcessRequest request) {
        // Stores the id under PROCESS_REQUEST_ID, which selects the generic process request branch
        // of setRequestResultAndCollectCleanupInfo; a null request throws NullPointerException
        // here.
        this(continuation, PROCESS_REQUEST_ID, request.getId().toString());
    }

    /**
     * Constructor
     */
    public DeployWorkflowCompletedEventListener(Continuation continuation, ComponentProcessRequest request) {
        // Stores the id under COMPONENT_PROCESS_REQUEST_ID, which selects the branch that takes
        // the agent from the component request itself.
        this(continuation, COMPONENT_PROCESS_REQUEST_ID, request.getId().toString());
    }

    /**
     * Constructor
     */
    public DeployWorkflowCompletedEventListener(Continuation continuation, ApplicationProcessRequest request) {
        // Stores the id under APPLICATION_PROCESS_REQUEST_ID, which selects the multi-agent branch
        // and also enables the pipeline lookup in getAssociatedPipelineProcess.
        this(continuation, APPLICATION_PROCESS_REQUEST_ID, request.getId().toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCompleted(EventObject event) {
        if (log.isDebugEnabled()) {
            log.debug("DeployWorkflowCompletedEventListener.onCompleted - start");
        }
        // Falls back to FAULTED when the event or its source is not a Workflow, and FAULTED later
        // fails the pipeline in continuePipeline.
        ExecutionResult result = this.getExecutionResult(event);
        // A one-element array lets the transaction lambda hand back the pipeline process, since a
        // local captured by a lambda must be effectively final.
        PipelineProcessExecution[] pipelineProc = new PipelineProcessExecution[1];
        try {
            // syncUninterruptibly blocks until the transaction ends, so pipelineProc[0] is final
            // by the time the finally block reads it.
            this.getDbOperator().runSync(null, context -> {
                // Sets collapse duplicates: one agent serving several records of an application
                // request is checked for unlicensing only once.
                Set<UUID> agentsToUnlicense = new HashSet<>();
                Set<UUID> agentRequestRecordIds = new HashSet<>();
                UserLookupWrapper userLookupWrapper = this.getUserLookupWrapper();
                SecurityUser user = userLookupWrapper.getUser();
                // work runs as the system user; the original user is restored afterwards
                userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
                try {
                    this.setRequestResultAndCollectCleanupInfo(result, agentsToUnlicense, agentRequestRecordIds);
                    // Records are deleted before unlicenseAgents runs because that method skips
                    // any agent for which isAgentInUse is still true. This request's own records
                    // would otherwise keep its agents marked as in use.
                    this.deleteAgentRequestRecords(agentRequestRecordIds);
                    this.unlicenseAgents(context, agentsToUnlicense);
                    // Looked up inside the transaction and as the system user, but applied only
                    // after commit in the finally block.
                    pipelineProc[0] = this.getAssociatedPipelineProcess();
                }
                finally {
                    // Restores the caller's user even when a step throws, so the system identity
                    // does not leak past this transaction.
                    userLookupWrapper.setUser(user);
                }
                // Flushes pending changes before runSync commits, so queued post-commit
                // unlicensing only follows work that reached the database.
                context.flush();
            }).syncUninterruptibly();
        }
        finally {
            // These steps run even if the transaction threw, so a waiting workflow is still
            // resumed. In that case pipelineProc[0] is usually still null and the pipeline is left
            // unchanged, and the exception propagates after this block.
            Continuation continuation = this.getContinuation();
            if (continuation != null) {
                this.getWorkflowRuntime().continueWorkflow(continuation);
            }
            if (pipelineProc[0] != null) {
                this.continuePipeline(pipelineProc[0], result);
            }
        }
    }

    /**
     * Only application process requests link to a pipeline, through their deployment request;
     * process and component requests yield null, so onCompleted skips the pipeline.
     */
    private PipelineProcessExecution getAssociatedPipelineProcess() {
        UUID appProcessRequestId = this.getApplicationProcessRequestId();
        if(appProcessRequestId != null) {
            ApplicationProcessRequest apr = this.getDeployRuntimeFactory().getApplicationProcessRequest(appProcessRequestId);
            DeploymentRequest dr = apr.getDeploymentRequest();
            return this.getPipelineFactory().getPipelineProcessExecutionForRequest(dr);
        }
        return null;
    }

    private void continuePipeline(PipelineProcessExecution proc, ExecutionResult result) {
        PipelineStateMachine psm = this.getPipelineFactory().newStateMachine();
        // SUCCEEDED completes the process and CANCELED cancels it; every other result, including
        // the FAULTED default from getExecutionResult, fails it.
        switch (result) {
        case SUCCEEDED:
            psm.processCompleted(proc);
            break;
        case CANCELED:
            psm.processCanceled(proc);
            break;
        default:
            psm.processFailed(proc);
            break;
        }
    }

    /**
     * Changes the process request result (success/failed) and collects information about which agents/agent request records need to be finally cleaned up after the request.
     */
    private void setRequestResultAndCollectCleanupInfo(ExecutionResult result,
            Set<UUID> agentsToUnlicense, Set<UUID> agentRequestRecordIds) {
        // Each id is null unless its property was set, and the three branches below are
        // independent, so every present id is handled.
        UUID processRequestId = this.getProcessReqestId();
        UUID compProcessRequestId = this.getComponentProcessRequestId();
        UUID appProcessRequestId = this.getApplicationProcessRequestId();

        AgentRequestRecordFactory requestRecordFactory = this.getAgentRequestRecordFactory();
        DeployRuntimeFactory deployRuntimeFactory = this.getDeployRuntimeFactory();
        ProcessRequestFactory processRequestFactory = this.getProcessRequestFactory();

        if (processRequestId != null) {
            log.debug("DeployWorkflowCompletedEventListener.onCompleted - PROCESS_REQUEST");
            ProcessRequest request = processRequestFactory.getProcessRequest(processRequestId);
            request.setResult(result);
            // The agent is identified by the request's agent.id property and is added for
            // unlicensing even when no request record is found for it.
            String agentIdString = request.getPropValue("agent.id");
            UUID agentId = UUIDUtil.fromString(agentIdString);
            UUID recordId = requestRecordFactory.getAgentRequestRecordIdForAgentAndRequest(agentId, processRequestId);
            if(recordId != null) {
                agentRequestRecordIds.add(recordId);
            }
            agentsToUnlicense.add(agentId);
        }

        if (compProcessRequestId != null) {
            log.debug("DeployWorkflowCompletedEventListener.onCompleted - COMPONENT_PROCESS_REQUEST");
            ComponentProcessRequest request = deployRuntimeFactory.getComponentProcessRequest(compProcessRequestId);
            request.setResult(result);
            // The agent comes straight from the component request rather than from a property.
            UUID agentId = request.getAgent().getId();
            UUID recordId = requestRecordFactory.getAgentRequestRecordIdForAgentAndRequest(agentId, compProcessRequestId);
            if(recordId != null) {
                agentRequestRecordIds.add(recordId);
            }
            agentsToUnlicense.add(agentId);
        }

        if (appProcessRequestId != null) {
            log.debug("DeployWorkflowCompletedEventListener.onCompleted - APPLICATION_PROCESS_REQUEST");
            ApplicationProcessRequest request = deployRuntimeFactory.getApplicationProcessRequest(appProcessRequestId);
            request.setResult(result);
            // An application request may span several agents; each pair adds both its record and
            // its agent, and an empty list adds nothing.
            List<AgentRequestRecordIdPair> pairs = requestRecordFactory.getAgentRequestRecordIdPairsForRequest(appProcessRequestId);
            for(AgentRequestRecordIdPair p : pairs) {
                agentRequestRecordIds.add(p.getRecordId());
                agentsToUnlicense.add(p.getAgentId());
            }
        }
    }

    /**
     * Deletes all collected records in one factory call, which is reached even when the set is
     * empty.
     */
    private void deleteAgentRequestRecords(Set<UUID> agentRequestRecordIds) {
        if(log.isDebugEnabled()) {
            log.debug("Deleting " + agentRequestRecordIds.size() + " AgentRequestRecords");
        }
        AgentRequestRecordFactory agentRequestRecordFactory = this.getAgentRequestRecordFactory();
        agentRequestRecordFactory.deleteAgentRequestRecordsById(agentRequestRecordIds);
    }

    /**
     * An agent is unlicensed only when it is floating, has no remaining request records and is
     * currently licensed; every other agent is logged and skipped.
     */
    private void unlicenseAgents(DBOperation.TxContext context, Set<UUID> agentsToUnlicense) {
        if(log.isDebugEnabled()) {
            log.debug("Checking " + agentsToUnlicense.size() + " agents to see if they can be unlicensed...");
        }
        LicenseServiceProviderReference licenseServiceProviderReference = this.getLicenseServiceProviderReference();
        AgentRequestRecordFactory agentRequestRecordFactory = this.getAgentRequestRecordFactory();
        AgentFactory agentFactory = this.getAgentFactory();
        // Agents are loaded in one call from a list copy of the collected ids.
        List<Agent> agents = agentFactory.getAgentsForIds(new ArrayList<>(agentsToUnlicense));
        for(Agent agent : agents) {
            if(agent.isFloating()) {
                if(agentRequestRecordFactory.isAgentInUse(agent.getId())) {
                    if(log.isDebugEnabled()) {
                        log.debug("Agent " + agent.getName() + " (" + agent.getId() + ") still has AgentRequestRecords - skipping");
                    }
                }
                else if(!agent.isLicensed()) {
                    if(log.isDebugEnabled()) {
                        log.debug("Agent " + agent.getName() + " (" + agent.getId() + ") is not licensed - skipping");
                    }
                }
                else {
                    if(log.isDebugEnabled()) {
                        log.debug("Agent " + agent.getName() + " (" + agent.getId() + ") is marked to be unlicensed");
                    }
                    // The license change is queued as post-commit work, so it happens only if the
                    // transaction commits and never while the transaction can still roll back.
                    context.queuePostCommitWork(() -> {
                        licenseServiceProviderReference.getLicensePolicy().unlicenseAgent(agent);
                    });
                }
            }
            else {
                if(log.isDebugEnabled()) {
                    log.debug("Agent " + agent.getName() + " (" + agent.getId() + ") is not floating - skipping");
                }
            }
        }
    }

    /**
     * Gets the execution result from the workflow event.
     */
    private ExecutionResult getExecutionResult(EventObject event) {
        // A null event or a non-Workflow source yields FAULTED instead of failing.
        ExecutionResult result = ExecutionResult.FAULTED;
        if (event != null) {
            Object source = event.getSource();
            if (source instanceof Workflow) {
                Workflow workflow = (Workflow) source;
                result = workflow.getExecutionResult();
            }
        }
        return result;
    }

    /**
     * Retrieves the {@link ProcessRequest#id} property.
     *
     * @see #setProperty(String, String)
     * @see #getProperty(String)
     */
    private UUID getProcessReqestId() {
        // Returns null when the property is absent; otherwise UUIDUtil parses the stored string.
        return this.getProperty(PROCESS_REQUEST_ID, UUIDUtil::fromString);
    }

    /**
     * Retrieves the {@link ComponentProcessRequest#id} property.
     *
     * @see #setProperty(String, String)
     * @see #getProperty(String)
     */
    private UUID getComponentProcessRequestId() {
        return this.getProperty(COMPONENT_PROCESS_REQUEST_ID, UUIDUtil::fromString);
    }

    /**
     * Retrieves the {@link ApplicationProcessRequest#id} property.
     *
     * @see #setProperty(String, String)
     * @see #getProperty(String)
     */
    private UUID getApplicationProcessRequestId() {
        return this.getProperty(APPLICATION_PROCESS_REQUEST_ID, UUIDUtil::fromString);
    }

    private Continuation getContinuation() {
        // Rebuilds the continuation from the string that the constructor stored with toString().
        return this.getProperty(CONTINUATION_PROPERTY, Continuation::new);
    }

    /**
     * The converter is only ever called with a non-null value; a missing property short-circuits
     * to null.
     */
    private <R> R getProperty(String key, Function<String, R> converter) {
        String val = this.getProperty(key);
        if (val != null) {
            return converter.apply(val);
        }
        return null;
    }

    /**
     * Gets the {@link DeployRuntimeFactory}, looking it up when not set
     *
     * @return {@link #deployRuntimeFactory}
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        // The collaborator fields are transient and may be null, for example on instances built by
        // the public constructors, so each getter fills its field from FactoryLookup on first use
        // and reuses it after that.
        if (this.deployRuntimeFactory == null) {
            this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        }
        return this.deployRuntimeFactory;
    }

    /**
     * Same lazy lookup, through FactoryLookup.getProcessRequestFactory().
     */
    private ProcessRequestFactory getProcessRequestFactory() {
        if (this.processRequestFactory == null) {
            this.processRequestFactory = FactoryLookup.getProcessRequestFactory();
        }
        return this.processRequestFactory;
    }

    /**
     * Same lazy lookup, used by the result, delete and unlicense steps within one onCompleted
     * call.
     */
    private AgentRequestRecordFactory getAgentRequestRecordFactory() {
        if (this.agentRequestRecordFactory == null) {
            this.agentRequestRecordFactory = FactoryLookup.getAgentRequestRecordFactory();
        }
        return this.agentRequestRecordFactory;
    }

    /**
     * Same lazy lookup, through FactoryLookup.getAgentFactory().
     */
    private AgentFactory getAgentFactory() {
        if (this.agentFactory == null) {
            this.agentFactory = FactoryLookup.getAgentFactory();
        }
        return this.agentFactory;
    }

    /**
     * Same lazy lookup, used both inside the transaction and afterwards by continuePipeline.
     */
    private PipelineFactory getPipelineFactory() {
        if (this.pipelineFactory == null) {
            this.pipelineFactory = FactoryLookup.getPipelineFactory();
        }
        return this.pipelineFactory;
    }

    /**
     * Gets the operator used to run the database work.
     *
     * @return {@link #dbOperator}
     */
    private DBOperator getDbOperator() {
        // Falls back to the operator from DBOperatorLookup when none was injected.
        if (this.dbOperator == null) {
            this.dbOperator = DBOperatorLookup.getDBOperator();
        }
        return this.dbOperator;
    }

    /**
     * Gets the user lookup wrapper
     *
     * @return {@link #userLookupWrapper}
     */
    private UserLookupWrapper getUserLookupWrapper() {
        if (this.userLookupWrapper == null) {
            // Falls back to the shared UserLookupWrapper.INSTANCE when none was injected.
            this.userLookupWrapper = UserLookupWrapper.INSTANCE;
        }
        return this.userLookupWrapper;
    }

    /**
     * Gets the {@link #workflowRuntime}
     *
     * @return {@link #workflowRuntime}
     */
    private WorkflowRuntime getWorkflowRuntime() {
        if (this.workflowRuntime == null) {
            // Falls back to the WorkflowRuntime registered in ServiceRegistry.
            this.workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        }
        return this.workflowRuntime;
    }

    private LicenseServiceProviderReference getLicenseServiceProviderReference() {
        if(this.licenseServiceProviderReference == null) {
            // Creates a fresh reference when the field is null instead of looking up a shared one.
            this.licenseServiceProviderReference = new LicenseServiceProviderReference();
        }
        return this.licenseServiceProviderReference;
    }

}
