/*
 * Starts process requests as workflows on a shared pool of daemon threads.
 * submitPersistentProcessRequest checks licensing and queues a ProcessRunner to run only after the
 * caller's transaction commits; the runner then, in its own database transaction, loads the
 * request, builds the workflow's initial properties and root data, creates the workflow and stores
 * its metadata on the request. Starting the workflow and sending the start event wait again until
 * that second transaction commits. One singleton instance owns the executor, which can be shut
 * down and rebuilt.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.perftrace.UDPerfTracer;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.listeners.DeployWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.listeners.NotificationWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.notification.GenericProcessRequestStartEvent;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;

import io.netty.util.concurrent.Future;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ProcessService {

    private static Logger log = Logger.getLogger(ProcessService.class);

    private static ProcessService instance = new ProcessService();
    private BlockingQueue<Runnable> workQueue;
    private ThreadPoolExecutor executor;
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();

    public static ProcessService getInstance() {
        return instance;
    }

    /**
     * Swaps the singleton and returns the replacement; later getInstance calls, including
     * post-commit tasks already queued but not yet run, see the new one.
     */
    public static ProcessService setInstance(ProcessService replacement) {
        instance = replacement;
        return replacement;
    }

    /**
     * One queued start of a process request; it carries only the request id, so the request itself
     * is reloaded inside the runner's own transaction.
     */
    private static class ProcessRunner implements Runnable {
        private final UUID processRequestId;
        private final Continuation continuation;
        /**
         * Per-run cache of the names the process's property sheet definition declares; reset at
         * the start of each transaction and filled lazily by getProcessPropDefNames.
         */
        private Set<String> processPropDefNames;
        private int depth;
        private final SecurePropMap map;

        private ProcessRunner(UUID processRequestId,
                Continuation continuation, int depth, SecurePropMap map) {
            this.processRequestId = processRequestId;
            this.continuation = continuation;
            this.depth = depth;
            this.map = map;
        }

        @Override
        public void run() {
            // Runs the body in a database transaction; failures are reported through the returned
            // future, which the listener below only logs.
            getDbOperator().runSync(null, (txContext) -> {
                processPropDefNames = null;
                // The work runs as the system user for the whole transaction, and the finally
                // block clears it so the pool thread carries no user into its next task.
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    ProcessRequest request = getProcessRequestFactory()
                        .getProcessRequest(processRequestId);
                    PropertyContext propContext = request.getContext();
                    PersistentProcess process = request.getProcess();
                    // Request properties are added to the context before it is read, so they are
                    // part of the copy below.
                    getPropertyContextHelper().addRequestProperties(propContext, request);

                    final Properties initialProperties = new Properties();
                    for (Map.Entry<String, String> prop  : propContext.getPropSheet().getPropMap().entrySet()) {
                        // Copies only non-null values whose names the process's own property sheet
                        // definition does not declare. Example: a map {a=1, b=null, c=3} where the
                        // process declares c yields initial properties {a=1}.
                        if (prop.getValue() != null && !isProcessPropDef(process, prop.getKey())) {
                            initialProperties.setProperty(prop.getKey(), prop.getValue());
                        }
                    }

                    // These ids and the depth are put after the copy, so they replace any
                    // same-named entry from the context.
                    initialProperties.put("process.request.id", processRequestId.toString());
                    initialProperties.put("property.context.id", propContext.getId().toString());

                    initialProperties.setProperty("workflowDepth", String.valueOf(depth));

                    // Root data carries the resolution map, the secure value set and the caller's
                    // SecurePropMap, each under its own key; every value must be Serializable to
                    // fit this map.
                    Map<String, Serializable> rootData = new HashMap<String, Serializable>();
                    rootData.put("propertyResolutionMap", new SecurePropMap(propContext.getPropertyResolutionMap()));
                    rootData.put("secureValueSet", new SecurePropSet(propContext.getSecureValues()));
                    rootData.put("UCD_EXTERNAL_SECRETS", map);

                    final ActivityGraph activityGraph = process.getActivityGraph();
                    UDPerfTracer tracer = getUDPerfTracer();
                    tracer.willCreateWorkflow(processRequestId);
                    final WorkflowRuntime workflowRuntime = getWorkflowRuntime();
                    // Created with this transaction's session, the same one used below to update
                    // the request with the resulting metadata.
                    final WorkflowMetadata metadata = workflowRuntime.createWorkflowWithSession(
                        txContext.getSession(), activityGraph, initialProperties, rootData);
                    final UUID traceId = metadata.getWorkflowTraceId();
                    tracer.didCreateWorkflow(processRequestId, traceId);
                    request.setMetadata(metadata);

                    txContext.getSession().update(request);

                    final WorkflowEventListener completionListener =
                        new DeployWorkflowCompletedEventListener(continuation, request);
                    final WorkflowEventListener notificationListener =
                        new NotificationWorkflowCompletedEventListener(request);
                    // Starting the workflow and sending the start event wait for commit, so they
                    // never run for a request whose metadata update rolled back.
                    txContext.queuePostCommitWork(() -> {
                        workflowRuntime.startWorkflow(traceId, completionListener, notificationListener);
                        Event event = new GenericProcessRequestStartEvent(processRequestId);
                        getNotificationService().sendEvent(event);
                    });
                }
                finally {
                    UserLookup.setUser(null);
                }
            }).addListener((Future<? super Void> future) ->  {
                if (!future.isSuccess()) {
                    log.error("Error starting process request " + processRequestId, future.cause());
                }
            });
        }

        private DBOperator getDbOperator() {
            return DBOperatorLookup.getDBOperator();
        }

        private NotificationService getNotificationService() {
            return NotificationService.getInstance();
        }

        private UDPerfTracer getUDPerfTracer() {
            return UDPerfTracerLookup.get();
        }

        private WorkflowRuntime getWorkflowRuntime() {
            return ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        }

        private PropertyContextHelper getPropertyContextHelper() {
            return PropertyContextHelper.getInstance();
        }

        private ProcessRequestFactory getProcessRequestFactory() {
            return FactoryLookup.getProcessRequestFactory();
        }

        private boolean isProcessPropDef(PersistentProcess process, String name) {
            return getProcessPropDefNames(process).contains(name);
        }

        /**
         * Built on first use by walking the definition's list, so each later check during the run
         * is a set lookup.
         */
        private Set<String> getProcessPropDefNames(PersistentProcess process) {
            if (processPropDefNames == null) {
                processPropDefNames = new HashSet<String>();
                PropSheetDef processPropSheetDef = process.getPropSheetDef();
                for (PropDef propDef : processPropSheetDef.getPropDefList()) {
                    processPropDefNames.add(propDef.getName());
                }
            }
            return processPropDefNames;
        }
    }

    private ProcessService() {
        this.workQueue = new LinkedBlockingQueue<Runnable>();
        ThreadFactory threadFactory = new NamedThreadFactory("ProcessService", NamedThreadFactory.ThreadMode.DAEMON);
        // Core and maximum size are both 10 over an unbounded queue, so at most ten runners
        // execute at once and the rest wait; the 60-second keep-alive applies only to threads
        // above the core size.
        this.executor = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, workQueue, threadFactory);
    }

    public void execute(Runnable runnable) {
        this.executor.execute(runnable);
    }

    public void shutdownNow() {
        this.executor.shutdownNow();
    }

    /**
     * After shutdownNow the old pool rejects new tasks, so execute fails until this builds a new
     * pool with the same settings over the same queue object.
     */
    public void restartExecutor() {
        ThreadFactory threadFactory = new NamedThreadFactory("ProcessService", NamedThreadFactory.ThreadMode.DAEMON);
        this.executor = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, workQueue, threadFactory);
    }

    public ProcessRequest submitPersistentProcessRequest(ProcessRequest request,
            final Continuation continuation, final int depth, final SecurePropMap map) {
        // Licensing is checked before anything is queued.
        LicenseServiceLookup.getLicenseService().assertServerLicensed();

        String agentIdString = request.getPropValue("agent.id");
        // A null or empty agent.id skips the agent license check.
        if (agentIdString != null && agentIdString.length() > 0) {
            // Check that the requested agent is licensed
            Agent agent = agentFactory.getAgentForId(UUIDUtil.fromString(agentIdString));
            LicenseServiceLookup.getLicenseService().assertAgentsLicensed(request.getId(), agent);
        }

        final UUID processRequestId = request.getId();
        // Queued for after the caller's transaction commits, so the runner reloads a request that
        // is already stored; the request is returned at once without waiting for the process to
        // start.
        UDTxManagerLookup.get().queuePostCommitWork(() -> {
            getInstance().execute(new ProcessRunner(processRequestId, continuation, depth, map));
        });

        return request;
    }

}
