/*
 * Starts a stored application process request as a workflow and is run as a Runnable. run() loads
 * the request in one database transaction and checks permissions, snapshot rules, licenses,
 * approvals, maintenance mode and start conditions. It then creates, but does not start, a
 * workflow from the process's activity graph and records the workflow metadata on the request.
 * Flags set inside that transaction and in its future listener decide what happens next. A
 * duplicate-request failure is noted on the request in a second transaction, and an aborted start
 * is reported through the completion and notification listeners. Otherwise the created workflow is
 * started and a start event is sent.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import com.torrotix.air.i18n.I18nException;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.perftrace.UDPerfTracer;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessInventoryChange;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.listeners.DeployWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.listeners.NotificationWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.notification.ApplicationProcessRequestStartEvent;
import com.torrotix.ds.subsys.notification.ScheduledProcessNotStartedEvent;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.web.rest.inventory.InventoryResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;

import io.netty.util.concurrent.Future;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.exception.ConstraintViolationException;

public class ApplicationProcessRequestRunner implements Runnable {
    private static final Logger log = Logger.getLogger(ApplicationProcessRequestRunner.class);
    private static final Logger workflowPerfTracer = Logger.getLogger("workflow-perf");
    
    /**
     * Only the id is kept; run() reloads the request inside its own transaction.
     */
    private final UUID requestId;
    
    private final DeployRuntimeFactory deployRuntimeFactory;

    private final CalendarFactory calendarFactory;

    private final AgentRequestRecordFactory agentRequestRecordFactory;

    private final NotificationService notificationService;

    private final WorkflowFactory workflowFactory;

    private final DBOperator dbOperator;

    private final SystemConfiguration systemConfiguration;

    private final LicenseService licenseService;

    private final UserLookupWrapper userLookupWrapper;

    private final WorkflowRuntime workflowRuntime;

    /**
     * Passed to startWorkflow on a normal start, or invoked directly with null when the start is
     * aborted.
     */
    private final WorkflowEventListener completionListener;

    private final WorkflowEventListener notificationListener;
    
    /**
     * Secrets handed in by the caller, placed in the workflow's root data under
     * UCD_EXTERNAL_SECRETS.
     */
    private final SecurePropMap map;
    
    private final SecuritySchemaHelper securitySchemaHelper;

    /**
     * Orders inventory changes by ascending component id, using the ids' own compareTo.
     */
    private class InventoryChangeComparator implements Comparator<ApplicationProcessInventoryChange> {
        @Override
        public int compare(ApplicationProcessInventoryChange o1, ApplicationProcessInventoryChange o2) {
            return o1.getComponentId().compareTo(o2.getComponentId());
        }
    }

    /**
     * Negates a predicate so a method reference can be inverted, as in filtering for agents that
     * are not online.
     */
    private static <T> Predicate<T> not(Predicate<T> p) {
        return p.negate();
    }

    /**
     * Resolves every collaborator from its global lookup. Both listeners are built around the
     * given request object, while the runner itself keeps only the request's id.
     */
    public ApplicationProcessRequestRunner(ApplicationProcessRequest request, SecurePropMap map) {
        this(
                request.getId(),
                map,
                FactoryLookup.getDeployRuntimeFactory(),
                FactoryLookup.getCalendarFactory(),
                FactoryLookup.getAgentRequestRecordFactory(),
                NotificationService.getInstance(),
                FactoryLookup.getWorkflowFactory(),
                DBOperatorLookup.getDBOperator(),
                SystemConfiguration.getInstance(),
                LicenseServiceLookup.getLicenseService(),
                UserLookupWrapper.INSTANCE,
                ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class),
                new DeployWorkflowCompletedEventListener(null, request),
                new NotificationWorkflowCompletedEventListener(request),
                SecuritySchemaHelper.getInstance());
    }

    /**
     * Package-private so collaborators can be supplied directly; every argument is required.
     */
    ApplicationProcessRequestRunner(
            UUID requestId,
            SecurePropMap map,
            DeployRuntimeFactory deployRuntimeFactory,
            CalendarFactory calendarFactory,
            AgentRequestRecordFactory agentRequestRecordFactory,
            NotificationService notificationService,
            WorkflowFactory workflowFactory,
            DBOperator dbOperator,
            SystemConfiguration systemConfiguration,
            LicenseService licenseService,
            UserLookupWrapper userLookupWrapper,
            WorkflowRuntime workflowRuntime,
            WorkflowEventListener completionListener,
            WorkflowEventListener notificationListener,
            SecuritySchemaHelper securitySchemaHelper) {
        this.requestId = requestId;
        // Calling getClass() on each just-assigned field throws NullPointerException during
        // construction when an argument is null, instead of failing later inside run().
        this.requestId.getClass();
        this.map = map;
        this.map.getClass();
        this.deployRuntimeFactory = deployRuntimeFactory;
        this.deployRuntimeFactory.getClass();
        this.calendarFactory = calendarFactory;
        this.calendarFactory.getClass();
        this.agentRequestRecordFactory = agentRequestRecordFactory;
        this.agentRequestRecordFactory.getClass();
        this.notificationService = notificationService;
        this.notificationService.getClass();
        this.workflowFactory = workflowFactory;
        this.workflowFactory.getClass();
        this.dbOperator = dbOperator;
        this.dbOperator.getClass();
        this.systemConfiguration = systemConfiguration;
        this.systemConfiguration.getClass();
        this.licenseService = licenseService;
        this.licenseService.getClass();
        this.userLookupWrapper = userLookupWrapper;
        this.userLookupWrapper.getClass();
        this.workflowRuntime = workflowRuntime;
        this.workflowRuntime.getClass();
        this.completionListener = completionListener;
        this.completionListener.getClass();
        this.notificationListener = notificationListener;
        this.notificationListener.getClass();
        this.securitySchemaHelper = securitySchemaHelper;
        this.securitySchemaHelper.getClass();
    }

    @Override
    public void run() {
        // Single-element arrays let the transaction lambda and the future listener record results
        // that run() reads afterwards, because locals captured by a lambda must be effectively
        // final.
        final UUID[] traceId = new UUID[1];
        final boolean[] isDuplicateRequestFound = new boolean[1];
        final boolean[] abortWorkflow = new boolean[1];
        // A request, e.g. process or template, may not be started during Maintenance Mode
        final boolean[] abortNeededForMaintenanceMode = new boolean[1];

        dbOperator.runSync(null, (final DBOperation.TxContext txContext) -> {
            // initialize values
            traceId[0] = null;
            // Reset on entry so the flags reflect only this execution of the transaction body.
            isDuplicateRequestFound[0] = false;
            abortWorkflow[0] = false;
            abortNeededForMaintenanceMode[0] = false;

            // With FlushMode.COMMIT, Hibernate writes pending changes only at commit, so queries
            // made during the checks below don't flush partial updates early.
            txContext.getSession().setHibernateFlushMode(FlushMode.COMMIT);

            // The request is loaded as the system user. The requester is set next so that
            // assertRead, assertExecute and the other permission checks are evaluated for that
            // user.
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
            try {
                ApplicationProcessRequest request = deployRuntimeFactory.getApplicationProcessRequest(requestId);

                try {
                    userLookupWrapper.setUser(request.getUser());

                    request.assertRead();

                    // Versions are resolved before the snapshot and gate checks, and
                    // assertRequestPassesGates reads the request's version list.
                    request.resolveVersions();

                    assertHasSnapshotIfRequired(request);
                    assertNoSnapshotIfDisabled(request);

                    // Creates one agent request record per affected agent, keyed by this request's
                    // id.
                    Set<Agent> affectedAgents = request.getAffectedAgents();
                    for (Agent agent : affectedAgents) {
                        agentRequestRecordFactory.createAgentRequestRecord(agent.getId(), request.getId());
                    }

                    // The server license is checked first, then only the agents that the request
                    // reports as needing licenses.
                    licenseService.assertServerLicensed();
                    Set<Agent> agentsNeedingLicenses = request.getAgentsNeedingLicenses();
                    List<Agent> agents = new ArrayList<Agent>(agentsNeedingLicenses);
                    licenseService.assertAgentsLicensed(requestId, agents, false);

                    // get application, environment from request
                    final Application application = request.getApplication();
                    final Environment environment = request.getEnvironment();
                    final ApplicationProcess applicationProcess = request.getApplicationProcess();
                    final Snapshot snapshot = request.getSnapshot();

                    // make sure user is allowed to execute the environment
                    environment.assertExecute();

                    // make sure approvals are all finished
                    assertApprovalIsFinished(txContext, request);

                    // If run in maintenance mode, set aside abort reason
                    abortNeededForMaintenanceMode[0] = isAbortNeededForMaintenanceMode(request);
                    // The throw lands in the catch below, which records the error and sets
                    // abortWorkflow. The maintenance flag stays true, so a
                    // ScheduledProcessNotStartedEvent is sent after the transaction.
                    if (abortNeededForMaintenanceMode[0]) {
                        throw new TranslatableException("Server under maintenance");
                    }

                    // Throws a single "could not start" exception if any start condition fails.
                    assertStartConditionsAreMet(txContext, request);

                    ActivityGraph graph = applicationProcess.getActivityGraph();
                    Activity rootActivity = graph.getRootActivity();

                    final PropertyContext context = request.getContext();
                    final Properties rootProperties = new Properties();
                    // the id of the property context entity in the database
                    rootProperties.setProperty("property.context.id", context.getId().toString());
                    // These ids become the workflow's root properties, letting its activities find
                    // the request, process, application, environment and snapshot; the snapshot id
                    // is added only when a snapshot is set.
                    rootProperties.setProperty("activity.app.request.id", request.getId().toString());
                    rootProperties.setProperty("activity.applicationProcess.id", applicationProcess.getId().toString());
                    rootProperties.setProperty("activity.application.id", application.getId().toString());
                    if (snapshot != null) {
                        rootProperties.setProperty("activity.snapshot.id", snapshot.getId().toString());
                    }
                    rootProperties.setProperty("activity.application.environment.id", environment.getId().toString());
                    // Captures the environment's desired inventory as a string before
                    // updateDesiredInventory below runs, so the workflow sees the state from
                    // before this request.
                    rootProperties.setProperty("desired.inventory.snapshot", new InventoryResource().getDesiredInventoryForEnvironmentForRequest(environment).toString());

                    if (log.isDebugEnabled()) {
                        if (rootActivity != null) {
                            log.debug("Starting an application process for activity " + ActivityResource.getInstance().toJSON(rootActivity));
                        }
                        else {
                            log.debug("Starting an application process for activity for null activity");
                        }
                    }

                    // Root data carries the context's property resolution map and secure values,
                    // wrapped in the Secure types, plus the caller's external secrets map.
                    Map<String, Serializable> rootData = new HashMap<>();
                    rootData.put("propertyResolutionMap", new SecurePropMap(context.getPropertyResolutionMap()));
                    rootData.put("secureValueSet", new SecurePropSet(context.getSecureValues()));
                    rootData.put("UCD_EXTERNAL_SECRETS", map);

                    UDPerfTracer tracer = UDPerfTracerLookup.get();
                    tracer.willCreateWorkflow(requestId);
                    // The workflow is created in this same session, so it is committed together
                    // with the request update; it is not started here.
                    WorkflowMetadata workflowMetadata = workflowRuntime.createWorkflowWithSession(txContext.getSession(),
                            graph, rootProperties, rootData);

                    // The trace id is the handle that run() uses after the transaction to start
                    // this workflow.
                    traceId[0] = workflowMetadata.getWorkflowTraceId();
                    tracer.didCreateWorkflow(request.getId(), traceId[0]);
                    if (workflowPerfTracer.isTraceEnabled()) {
                        workflowPerfTracer.trace(String.format("workflow created: requestId=%s, traceId=%s", requestId, traceId[0]));
                    }

                    // If inventoryManagementType is not ADVANCED, update the desired inventory now
                    if (!applicationProcess.getInventoryManagementType().equals(ApplicationProcess.InventoryManagementType.ADVANCED)) {
                        updateDesiredInventory(request, applicationProcess, txContext);
                    }

                    // Stored last, so a failure in any earlier step leaves the request without
                    // workflow metadata.
                    request.setWorkflowMetadata(workflowMetadata);
                }
                catch (Exception e1) {
                    // Any failure in the checks or in creation is turned into an "error" property
                    // on the request instead of propagating, so the transaction still saves the
                    // request. An I18nException supplies its translated message; other exceptions
                    // supply their localized message.
                    String message;
                    if (e1 instanceof I18nException) {
                        message = ((I18nException) e1).getTranslatedMessage();
                    }
                    else {
                        message = e1.getLocalizedMessage();
                    }
                    log.error("Error starting workflow: " + e1.getMessage(), e1);

                    // Error creating workflow -- note on Request and update completion status.
                    request.getPropSheet().setPropValue(
                            "error",
                            TranslateUtil.getInstance().getValue("Error starting workflow: %s", message));
                    abortWorkflow[0] = true;
                }

                // Runs on both the success path and the caught-failure path, saving either the
                // workflow metadata or the error property.
                txContext.getSession().update(request);
            }
            finally {
                // Clears the thread's user whether or not loading the request succeeded.
                userLookupWrapper.setUser(null);
            }
        }).addListener((Future<Void> f1) -> {
            // Only failures that escape the transaction body reach this listener, such as errors
            // at commit, and any such failure aborts the start.
            if (!f1.isSuccess()) {
                abortWorkflow[0] = true;
                Throwable t = f1.cause();
                // A ConstraintViolationException is taken to mean a duplicate process request and
                // is handled by the extra transaction below.
                if (t instanceof ConstraintViolationException) {
                    isDuplicateRequestFound[0] = true;
                    log.error("Duplicate process requests made");
                    if (log.isDebugEnabled()) {
                        log.debug("STACK TRACE", t);
                    }
                }
                else {
                    log.error("Error creating workflow: " + t.getMessage(), t);
                }
            }
        });

        // The first transaction failed, so the error is written in a new transaction, as the
        // system user, on a freshly loaded request. Failures there are only logged, and
        // syncUninterruptibly waits for that transaction to finish.
        if (isDuplicateRequestFound[0]) {
            dbOperator.runSync(null, (final DBOperation.TxContext txContext) -> {
                try {
                    userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
                    ApplicationProcessRequest request = deployRuntimeFactory.getApplicationProcessRequest(requestId);
                    request.getPropSheet().setPropValue(
                            "error",
                            TranslateUtil.getInstance().getValue("Error starting workflow: duplicate process requests made"));
                }
                catch (Exception e1) {
                    log.error("Error: " + e1.getMessage(), e1);
                }
                finally {
                    userLookupWrapper.setUser(null);
                }
            }).syncUninterruptibly();
        }

        // On abort, both listeners are still invoked with null so completion handling runs even
        // though no workflow started.
        if (abortWorkflow[0]) {
            completionListener.onCompleted(null);
            notificationListener.onCompleted(null);
            if (abortNeededForMaintenanceMode[0]) {
                notificationService.sendEvent(new ScheduledProcessNotStartedEvent(requestId));
            }
        }
        else {
            try {
                // Starts the workflow that was created and committed in the transaction. If this
                // fails, the error is only logged and no start event is sent.
                workflowRuntime.startWorkflow(traceId[0], completionListener, notificationListener);
                if (workflowPerfTracer.isTraceEnabled()) {
                    workflowPerfTracer.trace(String.format("workflow started: traceId=%s", traceId[0]));
                }

                Event event = new ApplicationProcessRequestStartEvent(requestId);
                notificationService.sendEvent(event);
            }
            catch (Exception e) {
                log.error("Error starting workflow: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Runs the remaining preconditions in order: blackout, approval, offline agents (only under
     * PRE_EXECUTION_CHECK), version gates and base resources. Any failure is rethrown as one
     * TranslatableException prefixed "The process could not start:", using the translated message
     * when there is one and the localized message otherwise.
     */
    private void assertStartConditionsAreMet(DBOperation.TxContext txContext, ApplicationProcessRequest request) {
        // get application process from request
        ApplicationProcess applicationProcess = request.getApplicationProcess();

        try {
            assertNoBlackout(request);
            // make sure approvals are all finished
            assertApprovalIsFinished(txContext, request);
            // make sure all agents are online if policy is to not run if agents offline
            if (ApplicationProcess.OfflineAgentHandling.PRE_EXECUTION_CHECK == applicationProcess.getOfflineAgentHandling()) {
                assertAllAgentsOnline(request);
            }
            assertRequestPassesGates(request);
            assertEnvironmentHasResources(request);
        }
        catch (TranslatableException e) {
            throw new TranslatableException("The process could not start: %s", e, e.getTranslatedMessage());
        }
        catch (Exception e) {
            throw new TranslatableException("The process could not start: %s", e, e.getLocalizedMessage());
        }
    }

    /**
     * True only when all three conditions hold, evaluated left to right with short-circuit: the
     * request doesn't override maintenance mode, the requesting user lacks "Run Processes in
     * Maintenance Mode", and the system configuration reports maintenance mode. For example, for a
     * user who has that action the configuration check is never reached, and the method returns
     * false.
     */
    boolean isAbortNeededForMaintenanceMode(ApplicationProcessRequest request) {
        return !request.shouldOverrideMaintenanceMode()
                && !(securitySchemaHelper.hasAction("Run Processes in Maintenance Mode", null, request.getUser()))
                && systemConfiguration.checkMaintenanceMode("Application process rejected due to maintenance mode", false);
    }

    /**
     * Delegates the blackout check for the request's environment to the calendar factory.
     */
    void assertNoBlackout(ApplicationProcessRequest request) {
        Environment environment = request.getEnvironment();
        calendarFactory.assertEnvironmentNotInBlackout(environment);
    }

    private void assertAllAgentsOnline(ApplicationProcessRequest request) {
        // Joins the names of offline affected agents with ", ". With agents a (offline), b
        // (online) and c (offline) the message lists "a, c", and an empty string means every agent
        // is online.
        final String offlineAgentNames = request.getAffectedAgents().stream().filter(not(Agent::isOnline)).map(Agent::getName).collect(Collectors.joining(", "));
        if (!offlineAgentNames.isEmpty()) {
            throw new IllegalStateException("The following agents are offline: " + offlineAgentNames);
        }
    }

    /**
     * A missing or finished approval passes. An unfinished approval always throws, and if it has
     * not failed it is also queued for cancellation.
     */
    private void assertApprovalIsFinished(DBOperation.TxContext txContext, ApplicationProcessRequest request) throws Exception {
        Approval approval = request.getApproval();
        if (approval != null && !approval.isFinished()) {
            if (!approval.isFailed()) {
                cancelApproval(txContext, approval);
            }
            // exception thrown regardless
            throw new IllegalStateException("The approval process for request " + request + " is not finished.");
        }
    }

    private void cancelApproval(DBOperation.TxContext txContext, Approval approval) {
        // Deferred to the transaction's post-commit work queue. Checked exceptions are wrapped in
        // RuntimeException because the queued lambda cannot throw them.
        txContext.queuePostCommitWork(() -> {
            try {
                workflowFactory.cancelApprovalWorkflow(approval);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * A missing snapshot fails only when the environment requires one.
     */
    void assertHasSnapshotIfRequired(ApplicationProcessRequest request) {
        if (request.getEnvironment().isRequireSnapshot() && request.getSnapshot() == null) {
            throw new IllegalStateException("This environment requires a snapshot for all deployments.");
        }
    }

    /**
     * The counterpart of the check above: a snapshot fails only when the process disables
     * snapshots.
     */
    void assertNoSnapshotIfDisabled(ApplicationProcessRequest request) {
        if (request.getApplicationProcess().isDisableSnapshots() && request.getSnapshot() != null) {
            throw new TranslatableException("This application process does not allow deploying snapshots.");
        }
    }

    /**
     * Checks the request's own versions plus every version of its snapshot against the
     * environment. The snapshot itself is checked before any version, and the first version that
     * fails throws, naming its component and version.
     */
    void assertRequestPassesGates(ApplicationProcessRequest request) {
        Environment environment = request.getEnvironment();
        Snapshot snapshot = request.getSnapshot();
        // Copied so that adding the snapshot's versions doesn't modify the request's list.
        List<Version> versionList = new ArrayList<>(request.getVersionList());
        if (snapshot != null) {
            versionList.addAll(snapshot.getVersionList());
            if (!environment.canAcceptSnapshot(snapshot)) {
                throw new IllegalStateException("Snapshot " + snapshot.getName()
                        + " has not achieved the statuses necessary to be deployed to this environment.");
            }
        }

        for (Version version : versionList) {
            if (!environment.canAcceptVersion(version)) {
                throw new IllegalStateException(version.getComponent().getName() + " version " + version.getName()
                        + " has not achieved the statuses necessary to be deployed to this environment.");
            }
        }
    }

    private void assertEnvironmentHasResources(ApplicationProcessRequest request) {
        // Enforced only when the request requires base resources.
        if (request.requireBaseResources() && request.getEnvironment().getBaseResources().isEmpty()) {
            throw new com.torrotix.air.i18n.TranslatableException(
                    "This environment does not have any resources added to it. Add at least one base resource on the main environment page before requesting a process on it.");
        }
    }

    /**
     * Applies the process's inventory changes for the request's application to the environment's
     * desired inventory entries, in component id order, after taking a pessimistic write lock on
     * the environment row.
     */
    private void updateDesiredInventory(ApplicationProcessRequest request, ApplicationProcess applicationProcess,
            com.torrotix.ds.persistence.database.DBOperation.TxContext txContext) {
        List<ApplicationProcessInventoryChange> inventoryChanges = applicationProcess.getInventoryChanges(request.getApplication());
        Environment environment = request.getEnvironment();
        List<DesiredInventoryEntry> desiredInventoryEntries = environment.getDesiredInventory();

        // Sorting gives every request the same order of changes, so a change whose component id
        // compares lower is always applied first.
        Collections.sort(inventoryChanges, new InventoryChangeComparator());

        // Get a pessimistic lock on the environment
        txContext.getSession().get(Environment.class, environment.getId(), new LockOptions(LockMode.PESSIMISTIC_WRITE));

        // Each change receives the request together with the environment's desired inventory list
        // read above.
        for (ApplicationProcessInventoryChange change : inventoryChanges) {
            change.updateInventory(request, desiredInventoryEntries);
        }
    }
}
