/*
 * Creates a component process request's workflows inside a database transaction, or holds them
 * back behind approval workflows. process() branches on the action type. A create-and-start action
 * builds the request from its spec, then starts an approval workflow, an external approval
 * workflow or the component workflow. An approval-complete action reloads the request and moves on
 * to external approval. An external-approval-complete action reloads it, merges the external
 * approval context and starts the component workflow. Per-action state lives in TxState and its
 * ActionState, so initTxState must run before process; workflow starts and failure handlers are
 * queued as success or fail work, never run inline.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.perftrace.UDPerfTracer;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestProcessor.ApprovalCompleteAction;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestProcessor.ComponentProcessAction;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestProcessor.CreateAndStartAction;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestProcessor.ExternalApprovalCompleteAction;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.listeners.ApprovalWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.listeners.CompInventoryWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.listeners.DeployWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.listeners.ExternalApprovalWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.listeners.NotificationWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.notification.ChildWorkflowNotificationEvent;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.system.MaintenanceModeHelper;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.SecurityUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * This class contains the workflow start logic for ComponentProcessRequests. It processes a
 * ComponentProcessAction, which is a DBOperator operation, so the execution of the start
 * workflow logic as well as the failure handler recording the workflow start failure both need
 * to be executed in a proper tx context. The failure handling can be either a DBOperation tx
 * context or it can be a TxManagerReference tx manager.
 *
 * In order to make easier for passing around the "txContext or tx manager", easening the
 * transaction context uncertainty, this class uses a TxState object.
 *
 * In order to ease the need to pass lots of information between methods, ActionState holds
 * useful info about the current action.
 */
class ComponentProcessRequestActionProcessor {

    /**
     * Written to only by the start-failure handler, both for the start error itself and for a
     * failure while recording that error on the request.
     */
    private static final Logger log = Logger.getLogger(ComponentProcessRequestActionProcessor.class);

    private final DBOperator dbOperator;
    private final AgentRequestRecordFactory agentRequestRecordFactory;
    private final WorkflowRuntime workflowRuntime;
    private final CalendarFactory calendarFactory;
    private final WorkflowFactory workflowFactory;
    private final LicenseService licenseService;
    private final NotificationService notificationService;
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final ProcessRequestFactory processRequestFactory;
    private final UserLookupWrapper userLookupWrapper;
    private final UDPerfTracer perfTracer;
    private final ComponentProcessRequestSpecHelperFactory componentProcessRequestSpecHelperFactory;
    private final EventListenerFactory eventListenerFactory;
    private final DeployService deployService;
    private final MaintenanceModeHelper maintenanceModeHelper;

    /**
     * Not final. The public constructor leaves it null, so one of the initTxState overloads must
     * run before process, which dereferences it at once. Each process call replaces its
     * actionState, so one instance serves one action at a time.
     */
    private TxState txState;

    /**
     * Per-action values. requestId is given by the reload actions or set after creation. request
     * is filled by createRequest or loadRequest. spec exists only for a create-and-start action.
     * externalSecrets is copied into the root data of every workflow created here.
     */
    static class ActionState {
        UUID requestId;
        ComponentProcessRequest request;
        ComponentProcessRequestSpec spec;
        Map<String, String> externalSecrets;
    }


    /**
     * TxState contains:
     *  - the DBOperator tx context (null when a TxManagerReference tx manager is used)
     *  - the hibernate session
     *  - ActionState which is the state of the current action/tx being processed
     *
     * TxState has convenience methods to queue work, get entities, or other values from
     * the loaded entities. getRequest null checks the request and throws an NPE if null.
     */
    static class TxState {

        /**
         * Null marks the legacy tx-manager mode. It decides whether queued work goes to the
         * context or to the lists below, and whether doSuccessWork and doFailWork may be called.
         */
        final DBOperation.TxContext txContext;
        final Session session;

        /**
         * Created lazily on the first queued item and used only when txContext is null; the caller
         * drains them through doSuccessWork or doFailWork.
         */
        List<Runnable> successWork;
        List<Consumer<Throwable>> failWork;

        /**
         * Replaced at the start of every process call, so the getters below always see the current
         * action.
         */
        ActionState actionState;

        TxState(DBOperation.TxContext txContext, Session session) {
            this.txContext = txContext;
            this.session = session;
            // Fails fast with a NullPointerException if the context or tx manager supplied no
            // session, since every workflow creation needs it.
            session.getClass();
        }

        Session getSession() {
            return session;
        }

        ComponentProcessRequest getRequest() {
            // Every entity getter below chains through here, so any of them called before
            // createRequest or loadRequest throws a NullPointerException instead of returning
            // null.
            return Objects.requireNonNull(actionState.request);
        }

        Agent getAgent() {
            return getRequest().getAgent();
        }

        Approval getApproval() {
            return getRequest().getApproval();
        }

        Component getComponent() {
            return getRequest().getComponent();
        }

        ComponentProcess getCompProc() {
            return getRequest().getComponentProcess();
        }

        Environment getEnvironment() {
            return getRequest().getEnvironment();
        }

        Version getVersion() {
            return getRequest().getComponentVersion();
        }

        Resource getResource() {
            return getRequest().getResource();
        }

        PropertyContext getPropContext() {
            return getRequest().getContext();
        }

        ApplicationProcessRequest getParentAppProcRequest() {
            return getRequest().getParentRequest();
        }

        SecurityUser getUser() {
            return getRequest().getUser();
        }

        ApprovalProcess getApprovalProc() {
            // Both approval processes come from the request's environment, not from the request or
            // its component.
            return getEnvironment().getApprovalProcess();
        }

        ExternalApprovalProcess getExternalApprovalProc() {
            return getEnvironment().getExternalApprovalProcess();
        }

        int getDepth() {
            // Only a create-and-start action carries a spec. The reload paths therefore report
            // depth 0, so an external-approval-complete start writes workflowDepth "0".
            if (actionState.spec != null) {
                return actionState.spec.getDepth();
            }
            return 0;
        }

        void doSuccessWork() {
            // With a tx context, the context runs its own queued work, so draining here is allowed
            // only in legacy mode and otherwise throws IllegalStateException.
            if (txContext != null) {
                throw new IllegalStateException();
            }

            if (successWork != null) {
                // Runs in queue order; an exception from one Runnable stops the ones after it.
                successWork.forEach(Runnable::run);
            }
        }

        void doFailWork(Throwable cause) {
            if (txContext != null) {
                throw new IllegalStateException();
            }

            if (failWork != null) {
                // Every handler receives the same cause, in the order they were queued.
                failWork.forEach((r) -> r.accept(cause));
            }
        }

        void queueSuccessWork(Runnable work) {
            // With a context, the work is handed to it to run when the transaction succeeds;
            // otherwise it is appended to the local list in call order.
            if (txContext != null) {
                txContext.queueSuccessWork(work);
            } else {
                if (successWork == null) {
                    successWork = new ArrayList<>();
                }
                successWork.add(work);
            }
        }

        void queueFailWork(Consumer<Throwable> work) {
            if (txContext != null) {
                txContext.queueFailWork(work);
            } else {
                if (failWork == null) {
                    failWork = new ArrayList<>();
                }
                failWork.add(work);
            }
        }
    }

    /**
     * Factory responsible for creating workflow event listeners.
     */
    static class EventListenerFactory {

        /**
         * Also invoked by hand, with a null execution, in the start-failure handler, so it must
         * tolerate being called without a running workflow.
         */
        WorkflowEventListener createCompletionListener(ComponentProcessRequest request) {
            return new DeployWorkflowCompletedEventListener(request.getContinuation(), request);
        }

        WorkflowEventListener createNotificationListener(ComponentProcessRequest request) {
            return new NotificationWorkflowCompletedEventListener(request);
        }

        WorkflowEventListener createInventoryListener(ComponentProcessRequest request) {
            return new CompInventoryWorkflowCompletedEventListener(request);
        }

        WorkflowEventListener createApprovalListener(ComponentProcessRequest req, Approval approval) {
            return new ApprovalWorkflowCompletedEventListener(req, approval, false);
        }

        WorkflowEventListener createExternalApprovalListener(ComponentProcessRequest req) {
            return new ExternalApprovalWorkflowCompletedEventListener(req);
        }
    }

    /**
     * Resolves each dependency from the static lookups and registries and passes a null TxState,
     * so callers of this constructor must call initTxState.
     */
    public ComponentProcessRequestActionProcessor() {
        this(
                DBOperatorLookup.getDBOperator(),
                FactoryLookup.getAgentRequestRecordFactory(),
                ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class),
                FactoryLookup.getCalendarFactory(),
                FactoryLookup.getWorkflowFactory(),
                LicenseServiceLookup.getLicenseService(),
                NotificationService.getInstance(),
                FactoryLookup.getDeployRuntimeFactory(),
                FactoryLookup.getProcessRequestFactory(),
                UserLookupWrapper.INSTANCE,
                UDPerfTracerLookup.get(),
                new ComponentProcessRequestSpecHelperFactory(),
                new ComponentProcessRequestActionProcessor.EventListenerFactory(),
                DeployService.getInstance(),
                null,
                new MaintenanceModeHelper()
        );
    }

    ComponentProcessRequestActionProcessor(
            DBOperator dbOperator,
            AgentRequestRecordFactory agentRequestRecordFactory,
            WorkflowRuntime workflowRuntime,
            CalendarFactory calendarFactory,
            WorkflowFactory workflowFactory,
            LicenseService licenseService,
            NotificationService notificationService,
            DeployRuntimeFactory deployRuntimeFactory,
            ProcessRequestFactory processRequestFactory,
            UserLookupWrapper userLookupWrapper,
            UDPerfTracer perfTracer,
            ComponentProcessRequestSpecHelperFactory componentProcessRequestSpecHelperFactory,
            EventListenerFactory eventListenerFactory,
            DeployService deployService,
            TxState txState,
            MaintenanceModeHelper maintenanceModeHelper)
    {
        this.dbOperator = dbOperator;
        // Each getClass call throws a NullPointerException here, at construction, for a missing
        // dependency instead of at first use deep inside a transaction.
        dbOperator.getClass(); //NPE check
        this.agentRequestRecordFactory = agentRequestRecordFactory;
        agentRequestRecordFactory.getClass(); //NPE check
        this.workflowRuntime = workflowRuntime;
        workflowRuntime.getClass(); //NPE check
        this.calendarFactory = calendarFactory;
        calendarFactory.getClass(); //NPE check
        this.workflowFactory = workflowFactory;
        workflowFactory.getClass(); //NPE check
        this.licenseService = licenseService;
        licenseService.getClass(); //NPE check
        this.notificationService = notificationService;
        notificationService.getClass(); //NPE check
        this.deployRuntimeFactory = deployRuntimeFactory;
        deployRuntimeFactory.getClass(); //NPE check
        this.processRequestFactory = processRequestFactory;
        processRequestFactory.getClass(); //NPE check
        this.userLookupWrapper = userLookupWrapper;
        userLookupWrapper.getClass(); //NPE check
        this.perfTracer = perfTracer;
        perfTracer.getClass(); //NPE check
        this.componentProcessRequestSpecHelperFactory = componentProcessRequestSpecHelperFactory;
        componentProcessRequestSpecHelperFactory.getClass(); //NPE check
        this.eventListenerFactory = eventListenerFactory;
        eventListenerFactory.getClass(); //NPE check
        this.deployService = deployService;
        deployService.getClass(); //NPE check
        this.maintenanceModeHelper = maintenanceModeHelper;
        maintenanceModeHelper.getClass(); //NPE check
        // The only dependency not checked; it is null when reached from the public constructor.
        this.txState = txState;
    }

    /**
     * Sets the txState for processing an action in a DBOperation tx context.
     */
    public void initTxState(DBOperation.TxContext txContext) {
        // The context's session is used for every workflow created during the action, so the
        // workflow rows commit or roll back together with the request.
        this.txState = new TxState(txContext, txContext.getSession());
    }

    /**
     * Sets the txState for processing an action outside of a DBOperation tx context.
     * This needs to used when called by legacy code that does not support the DBOperator
     * DBOperations.
     */
    public TxState initTxState(TxManagerReference txman) {
        // Returns the new state so a legacy caller can later call doSuccessWork after commit or
        // doFailWork after rollback.
        return (this.txState = new TxState(null, txman.getSession()));
    }

    public void process(ComponentProcessAction action) throws Exception {
        // Throws a NullPointerException for a null action before any state changes.
        action.getClass(); // NPE check

        // A fresh ActionState stops the request, spec or secrets of the previous action leaking
        // into this one.
        txState.actionState = new ActionState();

        if (action instanceof CreateAndStartAction) {
            txState.actionState.spec =
                    ((CreateAndStartAction)action).getSpec();
            // The spec's external secrets are kept for the root data of whichever workflow this
            // action creates.
            txState.actionState.externalSecrets =
                    txState.actionState.spec.getExternalSecretProps();
            // Must come first, since every branch below reads the request, its environment and its
            // approval through txState.
            ComponentProcessRequest req = createRequest();

            // Approval-required specs first validate the environment's approval process. With no
            // approval needed, a top-level request whose environment has an external approval
            // process goes to external approval; everything else, such as a child of an
            // application process, starts the component workflow at once.
            if (txState.actionState.spec.isApprovalRequired()) {
                assertApprovalProcessValid();

                Approval approval = txState.getApproval();
                if (approval != null) {
                    startApproval(req);
                }
            } else if (txState.getParentAppProcRequest() == null &&
                    txState.getExternalApprovalProc() != null) {
                startExternalApproval(req);
            } else {
                startWorkflow();
            }

        } else if (action instanceof ApprovalCompleteAction) {
            // The approval already finished, so only the id and secrets carried by the action are
            // needed.
            txState.actionState.requestId =
                    ((ApprovalCompleteAction)action).getRequestId();
            txState.actionState.externalSecrets =
                    ((ApprovalCompleteAction)action).getExternalSecrets();

            // Just need to reload the request.
            loadRequest();

            // We need to kick off the external approval portion of the approvals.
            startExternalApproval(txState.actionState.request);

        } else if (action instanceof ExternalApprovalCompleteAction) {
            txState.actionState.requestId =
                    ((ExternalApprovalCompleteAction)action).getRequestId();
            // The secure map is unwrapped to its read-only inner map; each workflow builder copies
            // it into a new SecurePropMap, so this view is never changed.
            txState.actionState.externalSecrets =
                    ((ExternalApprovalCompleteAction)action).getExternalSecrets()
                            .getUnmodifiableInsecureInnerMap();
            loadRequest();
            // The merge must come before startWorkflow, because createWorkRootData reads the
            // property resolution map and secure values from the request's context.
            addExternalApprovalContext(((ExternalApprovalCompleteAction)action)
                    .getExternalApprovalProcessRequestId());

            // Start the workflow immediately! (no approvals remaining.)
            startWorkflow();

        } else {
            // Any other action subtype is rejected before anything is written.
            throw new RuntimeException(
                    "unimplemented action: action=" + action.getClass().getSimpleName());
        }
    }

    private void loadRequest() {
        // The lookup skips security checks, and both the id and the result are null-checked, so a
        // missing request fails here with a NullPointerException.
        UUID requestId = Objects.requireNonNull(txState.actionState.requestId);
        txState.actionState.request = Objects.requireNonNull(
                deployRuntimeFactory.getComponentProcessRequestWithoutSecurity(requestId));
    }

    private ComponentProcessRequest createRequest() throws Exception {
        ComponentProcessRequestSpec spec = Objects.requireNonNull(txState.actionState.spec);
        ComponentProcessRequestSpecHelper helper = componentProcessRequestSpecHelperFactory.create(spec);

        // Runs creation as the spec's user and restores the previous user in finally, even when
        // creation throws.
        SecurityUser oldUser = userLookupWrapper.getUser();
        SecurityUser user = helper.getUser();
        userLookupWrapper.setUser(user);

        try {
            // CreateAndStartAction implies this is a new request and we need to create it
            ComponentProcessRequest request = deployRuntimeFactory.createComponentProcessRequest(spec);
            txState.actionState.request = request;
            // Keeps the id alongside the entity so id-based steps, such as the start-failure
            // handler, can find the request later.
            txState.actionState.requestId = request.getId();
            return request;

        } finally {
            userLookupWrapper.setUser(oldUser);
        }
    }

    private void startApproval(ComponentProcessRequest req) throws Exception {
        // Kick-off the approval workflow, which in turn starts the deploy workflow
        createApprovalProcWorkflow();
        queueApprovalWorkflowStart(req);
    }

    private void startExternalApproval(ComponentProcessRequest req) throws Exception {

        // Runs as the request's user for the duration and restores the previous user in finally.
        SecurityUser oldUser = userLookupWrapper.getUser();
        userLookupWrapper.setUser(txState.getUser());
        try {

            // Kick-off the external approval workflow, which in turn starts the deploy workflow
            ExternalApprovalProcess externalApprovalProcess = txState.getExternalApprovalProc();

            // If we _do_ have an external approval, we start it and do not try and start the
            //  component process *at all*.
            if (externalApprovalProcess != null) {

                // createExternalApprovalWorkflow may throw an exception, don't bother
                //  Cancelling this eap workflow and its children if it does.
                // Start the external approval without executing the component process.
                UUID traceId = createExternalApprovalProcWorkflow();
                // Only the external approval workflow's start is queued; no component workflow is
                // created on this path.
                queueExternalApprovalWorkflowStart(traceId, req);
            } else {
                // Reached when the environment has no external approval process, e.g. after an
                // approval completes in such an environment.
                startWorkflow();
            }
        }
        finally {
            userLookupWrapper.setUser(oldUser);
        }
    }

    private void startWorkflow() throws Exception {
        // WARN: Failure handling assumes that startWorkflow is only called once.

        // This must be queued before any other successWork.
        queueComponentWorkflowStartFailureHandler();

        // The failure handler was queued just before this, so it is registered when any assertion
        // below throws.
        SecurityUser oldUser = userLookupWrapper.getUser();
        userLookupWrapper.setUser(txState.getUser());
        try {
            // Checks run in this order and the first failure throws, so nothing is created. Only
            // assertApprovalComplete queues anything before throwing.
            assertExecutePermission();
            assertEnvironmentNotInBlackout();
            assertEnvironmentGatePassed();
            assertMaintenanceModeNotBlockingStart();
            assertApprovalComplete();
            assertLicensed();

            // create the workflow before queueing the success rollback/event so there is a workflow
            // id to send in the event (deploy-execution notification processing expect one)
            createCompProcWorkflow();

            // The agent request record is written in the same transaction, after the workflow
            // exists and all checks passed.
            recordAgentLicenseConsumption();
            queueChildProgressNotification();
            // Queued last, after the child notification. In legacy mode the list runs in order, so
            // the notification is sent before the workflow starts.
            queueComponentWorkflowStart();
        }
        finally {
            userLookupWrapper.setUser(oldUser);
        }
    }

    private Properties createApprovalWorkflowRootProperties() {
        ComponentProcessRequest request = txState.getRequest();
        // Fails with a NullPointerException when the request has no approval, since the approval
        // id is a required root property.
        Approval approval = Objects.requireNonNull(txState.getApproval());

        Properties props = new Properties();

        // Root properties give the approval workflow the ids of the approval and of the request it
        // gates.
        props.setProperty("approvalId", approval.getId().toString());
        props.setProperty("activity.comp.request.id", request.getId().toString());

        return props;
    }

    private void createApprovalProcWorkflow() throws Exception {
        Approval approval = txState.getApproval();
        ApprovalProcess approvalProcess = txState.getApprovalProc();

        ActivityGraph graph = approvalProcess.getActivityGraph();
        Properties rootProperties = createApprovalWorkflowRootProperties();
        Map<String, Serializable> rootData = new HashMap<>();

        SecurePropMap m = new SecurePropMap();
        m.putAll(txState.actionState.externalSecrets);

        rootData.put("UCD_EXTERNAL_SECRETS", m);

        // Created with the transaction's session, so the workflow is persisted or rolled back with
        // the request; it is started only by the queued success work.
        WorkflowMetadata workflowMetadata = workflowRuntime.createWorkflowWithSession(
                txState.getSession(), graph, rootProperties, rootData);

        // Stored so queueApprovalWorkflowStart can start it and a later assertApprovalComplete can
        // cancel it.
        approval.setWorkflowId(workflowMetadata.getWorkflowTraceId());
    }

    private UUID createExternalApprovalProcWorkflow() throws Exception {
        ExternalApprovalProcess externalApprovalProcess = txState.getExternalApprovalProc();
        ActivityGraph graph = externalApprovalProcess.getActivityGraph();
        Map<String, Serializable> rootData = new HashMap<>();

        SecurePropMap m = new SecurePropMap();
        m.putAll(txState.actionState.externalSecrets);
        rootData.put("UCD_EXTERNAL_SECRETS", m);

        // rootData is handed to deployService while root properties are built, and the same map is
        // then given to the workflow.
        Properties rootProperties = createExternalApprovalWorkflowRootProperties(rootData);
        WorkflowMetadata workflowMetadata = workflowRuntime.createWorkflowWithSession(
                txState.getSession(), graph, rootProperties, rootData);

        UUID traceId = workflowMetadata.getWorkflowTraceId();

        // Uses the process.request.id root property produced by deployService to find the external
        // approval's process request and attach the workflow metadata to it.
        setExternalApprovalWorkflowMetadata(rootProperties, workflowMetadata);
        // The component request keeps the same metadata, linking it to its external approval
        // workflow.
        txState.getRequest().setExternalApprovalMetadata(workflowMetadata);

        return traceId;
    }

    private Properties createExternalApprovalWorkflowRootProperties(
            Map<String, Serializable> rootData)
    {
        ComponentProcessRequest request = txState.getRequest();
        ExternalApprovalProcess externalApprovalProcess = Objects.requireNonNull(
                txState.getExternalApprovalProc());
        Environment environment = txState.getEnvironment();
        // The agent that runs the external approval is resolved by the environment, not taken from
        // the request.
        Agent agent = environment.resolveExternalApprovalAgent();
        return deployService.createExternalApprovalWorkflowRootProperties(request,
                externalApprovalProcess, agent, rootData);
    }

    private void queueExternalApprovalWorkflowStart(UUID traceId, ComponentProcessRequest req) {
        WorkflowEventListener listener = eventListenerFactory.createExternalApprovalListener(req);
        // The trace id and listener are captured now; the workflow starts only when the success
        // work runs.
        txState.queueSuccessWork(() -> workflowRuntime.startWorkflow(traceId, listener));
    }

    private void queueApprovalWorkflowStart(ComponentProcessRequest req) {
        Approval approval = txState.getApproval();
        // Requires createApprovalProcWorkflow to have set the workflow id first; otherwise this
        // throws a NullPointerException.
        UUID traceId = Objects.requireNonNull(approval.getWorkflowId());

        WorkflowEventListener listener = eventListenerFactory.createApprovalListener(req, approval);
        txState.queueSuccessWork(() -> workflowRuntime.startWorkflow(traceId, listener));
    }

    private void queueComponentWorkflowStart() {
        ComponentProcessRequest request = txState.getRequest();
        // Reads the metadata set by createCompProcWorkflow, so this must run after it.
        WorkflowMetadata workflowMetadata = request.getWorkflowMetadata();
        UUID traceId = workflowMetadata.getWorkflowTraceId();

        WorkflowEventListener completionListener =
                eventListenerFactory.createCompletionListener(request);
        WorkflowEventListener notificationListener =
                eventListenerFactory.createNotificationListener(request);
        WorkflowEventListener inventoryListener =
                eventListenerFactory.createInventoryListener(request);

        // One start call attaches all three listeners, so completion, notification and inventory
        // handling follow the same execution.
        txState.queueSuccessWork(() -> workflowRuntime.startWorkflow(traceId, completionListener,
                notificationListener, inventoryListener));
    }

    private void queueComponentWorkflowStartFailureHandler() {
        // The id is captured now because the handler reloads the request by id in a new
        // transaction, after the original one has failed.
        ComponentProcessRequest request = txState.getRequest();
        UUID requestId = request.getId();

        txState.queueFailWork((cause) -> {
            // Records the error in a separate DBOperator transaction; its outcome is only reported
            // through the listener below and never reaches the caller.
            dbOperator.runSync(null,
                    (txContext) -> {
                        log.error("Error starting workflow: " + cause.getMessage(), cause);
                        ComponentProcessRequest req =
                                deployRuntimeFactory.getComponentProcessRequestWithoutSecurity(requestId);

                        // When no request with this id exists, e.g. because its creation was
                        // rolled back, nothing is recorded.
                        if (req != null) {
                            // The translated message is stored in the request's error property,
                            // where the workflow failure is visible on the request itself.
                            req.getPropSheet().setPropValue("error", TranslateUtil.getInstance().
                                    getValue("Error starting workflow: %s", cause.getMessage()));
                        }
                    })
                    .addListener((future) -> {
                        // A failure to record the error is only logged, so the listeners below
                        // still run.
                        if (!future.isSuccess()) {
                            log.error("Error recording request failure", future.cause());
                        }
                    });

            // We call these workflow listeners manually in the failure handler as we do not yet
            // have an execution to which we can attach these listeners in the case of workflow
            // failure to start. These listeners guarantee that the various end-of-workflow
            // responsibilities of this class always have an opportunity to execute.
            eventListenerFactory.createCompletionListener(request).onCompleted(null);
            // Invoked directly with a null execution, since no workflow execution exists to fire
            // them.
            eventListenerFactory.createNotificationListener(request).onCompleted(null);
        });
    }


    private void queueChildProgressNotification() {
        ApplicationProcessRequest parentRequest = txState.getParentAppProcRequest();
        // Only requests started by an application process report progress to a parent.
        if (parentRequest == null) {
            return;
        }

        PropSheet ps = parentRequest.getContext().getPropSheet();
        String childPutUrl = ps.getPropValue("child-status-put-url");
        String childMessage = ps.getPropValue("child-status-message");
        // Both properties are required; a URL without a message, for example, sends no event.
        if (childPutUrl == null || childMessage == null) {
            return;
        }

        PropertyContext propContext = txState.getPropContext();
        // The event is built now from the request's context with EXECUTING and NONE, but sent only
        // if the transaction succeeds.
        Event startedEvent = new ChildWorkflowNotificationEvent(propContext, childPutUrl,
                childMessage, ExecutionStatus.EXECUTING, ExecutionResult.NONE);

        txState.queueSuccessWork(() -> {
            notificationService.sendEvent(startedEvent);
        });
    }

    private void recordAgentLicenseConsumption() {
        ComponentProcessRequest request = txState.getRequest();
        // Ties the agent's id to this request id; assertLicensed has already passed for this
        // agent.
        agentRequestRecordFactory.createAgentRequestRecord(request.getAgent().getId(),
                request.getId());
    }

    private void createCompProcWorkflow() throws Exception {
        Properties rootProperties = createWorkflowRootProperties();
        Map<String, Serializable> rootData = createWorkRootData();
        ComponentProcessRequest request = txState.getRequest();

        // The tracer brackets creation so its timing covers only the workflow creation call.
        perfTracer.willCreateWorkflow(request.getId());
        WorkflowMetadata workflowMetadata = workflowRuntime.createWorkflowWithSession(txState.getSession(),
                txState.getCompProc().getActivityGraph(), rootProperties, rootData);
        perfTracer.didCreateWorkflow(request.getId(), workflowMetadata.getWorkflowTraceId());
        // Stored on the request so queueComponentWorkflowStart can read the trace id.
        request.setWorkflowMetadata(workflowMetadata);
    }

    private void addExternalApprovalContext(UUID eapRequestId) {
        // Loads the external approval's process request by id and maps its property context into
        // this request's context.
        ProcessRequest eapRequest = processRequestFactory.getProcessRequest(eapRequestId);
        PropertyContextHelper.getInstance().mapPropertyContextFromExternalApproval(
                txState.getRequest().getContext(), eapRequest);
    }

    private Properties createWorkflowRootProperties()  {
        ComponentProcessRequest request = txState.getRequest();
        Version version = txState.getVersion();
        ComponentProcess compProc = txState.getCompProc();

        Properties props = new Properties();

        props.setProperty("activity.comp.request.id", request.getId().toString());
        props.setProperty("property.context.id", txState.getPropContext().getId().toString());
        props.setProperty("activity.componentProcess.id", compProc.getId().toString());
        props.setProperty("activity.component.id", txState.getComponent().getId().toString());
        // A request with no version omits activity.version.id, and assertEnvironmentGatePassed
        // skips its check for it as well.
        if (version != null) {
            props.setProperty("activity.version.id", version.getId().toString());
        }
        props.setProperty("activity.application.environment.id", txState.getEnvironment().getId().toString());
        props.setProperty("activity.resource.id", txState.getResource().getId().toString());
        props.setProperty("agent.id", txState.getAgent().getId().toString());
        props.setProperty("working.dir", compProc.getDefaultWorkingDir());
        // Depth comes from the spec, or 0 on reload paths.
        props.setProperty("workflowDepth", String.valueOf(txState.getDepth()));

        return props;
    }

    private Map<String, Serializable> createWorkRootData() {
        PropertyContext context = txState.getPropContext();

        Map<String, Serializable> data = new HashMap<>();
        // The context's resolution map and secure values are wrapped in the secure containers
        // before being stored as workflow root data.
        data.put("propertyResolutionMap", new SecurePropMap(context.getPropertyResolutionMap()));
        data.put("secureValueSet", new SecurePropSet(context.getSecureValues()));

        SecurePropMap m = new SecurePropMap();
        m.putAll(txState.actionState.externalSecrets);
        data.put("UCD_EXTERNAL_SECRETS", m);

        return data;
    }

    private void assertEnvironmentGatePassed() {
        Version version = txState.getVersion();
        // Only versioned requests are gated; the environment decides whether the version's
        // statuses allow deployment.
        if (version != null) {
            Environment environment = txState.getEnvironment();
            if (!environment.canAcceptVersion(version)) {
                throw new IllegalStateException(String.format(
                            "Version %s has not achieved the statuses necessary to be deployed to this environment.",
                                version.getName()));
            }
        }
    }

    private void assertExecutePermission() {
        // The resource, environment and agent are each checked for execute permission in this
        // order; the first refusal throws.
        txState.getResource().assertExecute();
        txState.getEnvironment().assertExecute();
        txState.getAgent().assertExecute();
    }

    private void assertEnvironmentNotInBlackout() {
        Environment environment = txState.getEnvironment();
        calendarFactory.assertEnvironmentNotInBlackout(environment);
    }

    private void assertApprovalComplete() {
        Approval approval = txState.getApproval();

        // An unfinished approval always aborts the start. If it has not failed and already has a
        // workflow, that workflow's cancellation is queued as fail work first, so the throw below
        // cancels it. E.g. a running approval with workflow W leads to W being cancelled on
        // rollback.
        if (approval != null && !approval.isFinished()) {
            if (!approval.isFailed()) {
                UUID workflowId = approval.getWorkflowId();
                if (workflowId != null) {
                    txState.queueFailWork((cause) -> {
                        try {
                            workflowFactory.cancelWorkflow(workflowId);
                        }
                        catch (Exception e) {
                            // Consumer cannot throw checked exceptions, so cancellation failures
                            // are wrapped.
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
            ComponentProcessRequest request = txState.getRequest();
            throw new IllegalStateException(String.format("The approval process for request %s is not finished.", request));
        }
    }

    protected void assertMaintenanceModeNotBlockingStart() {
        ComponentProcessRequest request = txState.getRequest();
        // Requests flagged to override maintenance mode skip the check entirely.
        if (!request.shouldOverrideMaintenanceMode()) {
            maintenanceModeHelper.checkMaintenanceMode(request.getUser(),
                    "Component process request rejected due to maintenance mode");
        }
    }

    private void assertLicensed() {
        ComponentProcessRequest request = txState.getRequest();
        Agent agent = txState.getAgent();

        // The server license is checked before the agent license, which is checked against this
        // request's id.
        licenseService.assertServerLicensed();
        licenseService.assertAgentsLicensed(request.getId(), agent);
    }

    private void assertApprovalProcessValid() {
        Environment environment = txState.getEnvironment();
        // Runs only for specs that require approval, before the approval workflow is built.
        deployService.assertApproval(environment);
    }

    private void setExternalApprovalWorkflowMetadata(Properties rootProperties,
                                                     WorkflowMetadata workflowMetadata) {
        String eapRequestIdStr = rootProperties.getProperty("process.request.id");
        // The property is parsed into a UUID to load the process request that receives the
        // metadata.
        UUID eapRequestId = UUIDUtil.fromString(eapRequestIdStr);
        ProcessRequest pr = processRequestFactory.getProcessRequest(eapRequestId);
        pr.setMetadata(workflowMetadata);
    }
}
