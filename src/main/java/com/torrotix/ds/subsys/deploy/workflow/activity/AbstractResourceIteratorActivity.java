/*
 * Runs a single child activity once per resource, with at most a set number of runs at a time.
 * First, in one read-only database transaction, execute loads the application process request,
 * records offline agents, evaluates the precondition script and builds one ChildSetup per
 * resource. Inside that transaction subclasses are called in order: getResourceList, then
 * createChildSetup for each resource, then setChildSetupProperties. After the transaction, a child
 * execution context is created for each setup, setChildExecutionContextProperties is called, and
 * the iterations start. If there are no resources or the precondition is false, the activity
 * closes at once and "activity.not.needed" records which of the two happened.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.precondition.LazyInitMap;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntime;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

/**
 * Base activity class for activities that loop over a collection of resources and only have a single implementation for each.
 */
public abstract class AbstractResourceIteratorActivity
    extends ThrottledParallelActivity
    implements WithPrecondition, AgentResolvingActivity
{

    private static final Logger log = Logger.getLogger(AbstractResourceIteratorActivity.class);

    private static final long serialVersionUID = 0L;

    /**
     * The IDs of the components to process
     */
    public static final String COMPONENT_IDS = "component.ids";

    /**
     * The runtime property that holds the name of the iterating activity
     */
    public static final String RESOURCE_ITERATOR_NAME = "resource.iterator.name";

    /**
     * Carries per-resource data out of the transaction. The resource field is set only while the
     * session is open and is nulled afterwards, and executionContext is filled only once the child
     * contexts are created.
     */
    protected static class ChildSetup {
        ExecutionContext executionContext;
        Resource resource;
        String resourceId;
        String environmentId;
    }

    /**
     * Used both for exception faults and for the offline-agent message in execute, so both end up
     * in the same runtime properties.
     */
    protected ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    /**
     * Construct a persistent version of this activity.
     */
    public AbstractResourceIteratorActivity(UUID id) {
        super(id);
    }

    /**
     * The script is kept as an activity property, and getPreconditionScript reads a blank value
     * back as null.
     */
    public AbstractResourceIteratorActivity(String name, String preconditionScript) {
        super(name);
        this.setProperty("preconditionScript", preconditionScript);
    }

    /**
     * Starts execution of this activity.
     */
    @Override
    public synchronized ExecutionStatus execute(
        ExecutionContext executionContext) throws Exception {
        // Results come out of the transaction lambda through these holders, since a lambda can
        // only capture effectively final locals; the one-element arrays act as mutable boxes.
        List<ChildSetup> childSetups = new ArrayList<>();
        Set<String> offlineAgentNames = new HashSet<>();
        boolean[] noResources = new boolean[1];
        ApplicationProcess.OfflineAgentHandling[] offlineAgentHandling = new ApplicationProcess.OfflineAgentHandling[1];

        // Fails with NullPointerException before any database work if the context has no
        // "activity.app.request.id".
        UUID appRequestId = Objects.requireNonNull(getAppRequestId(executionContext));

        executionContext.setRuntimeProperty(RESOURCE_ITERATOR_NAME, this.getName());

        this.getDbOperator().runSync(null, txContext -> {

            // Reset at the start of the body, so a repeated run of it starts from empty results
            // instead of adding to an earlier run's.
            childSetups.clear();
            offlineAgentNames.clear();
            noResources[0] = false;
            offlineAgentHandling[0] = null;

            // Don't need to track the changes
            txContext.getSession().setDefaultReadOnly(true);
            // Loaded entities are read-only and nothing is flushed automatically, so this
            // transaction writes nothing back.
            txContext.getSession().setHibernateFlushMode(FlushMode.MANUAL);

            ApplicationProcessRequest request = this.getDeployRuntimeFactory().getApplicationProcessRequestWithoutSecurity(appRequestId);

            // Look up the resources as the user who started the process request
            UserLookup.setUser(request.getUser());
            // The finally block clears the thread's user even when a lookup throws, so the
            // identity does not leak to later work on this thread.
            try
            {
                ApplicationProcess process = request.getApplicationProcess();
                offlineAgentHandling[0] = process.getOfflineAgentHandling();
                Environment environment = request.getEnvironment();
                List<Resource> resourceList = getResourceList(request);

                // Offline agents are gathered before the empty check and kept in a set, so an
                // agent shared by several resources is named once.
                for (Resource resource : resourceList) {
                    Agent agent = resource.resolveAgent();
                    if (agent != null && !agent.isOnline()) {
                        offlineAgentNames.add(agent.getName());
                    }
                }

                // Returning here leaves childSetups empty with noResources true, which execute
                // later reports as "noResources".
                if (resourceList.isEmpty()) {
                    noResources[0] = true;
                    return;
                }

                // The supplier resolves the process's non-secure properties for the execution
                // context; LazyInitMap is given the supplier rather than a ready-built map.
                Map<String, String> preconditionProperties = new LazyInitMap<String, String>(()->
                {
                    PropertyContext propertyContext = this.getPropertyContextHelper().getPropertyContext(executionContext);
                    ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(propertyContext, executionContext);
                    return propertyHelper.getResolvedProperties(propertyContext.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap());
                });

                // When the precondition is false, childSetups stays empty and noResources stays
                // false, which execute reports as "precondition".
                if (this.isNeeded(preconditionProperties)) {
                    // Load the rest as the system user
                    UserLookup.setUser(UserLookup.getSystemUser());

                    String environmentId = environment.getId().toString();

                    for (Resource resource : resourceList) {
                        ChildSetup childSetup = this.createChildSetup();
                        childSetup.resource = resource;
                        childSetup.environmentId = environmentId;
                        childSetup.resourceId = resource.getId().toString();
                        childSetups.add(childSetup);
                    }

                    // Subclasses must copy whatever they need from each Resource here, while the
                    // session is still open.
                    this.setChildSetupProperties(childSetups);

                    // Not needed after the properties have been copied
                    for (ChildSetup childSetup: childSetups) {
                        // Dropping the Resource references keeps entities from the closed session
                        // out of the contexts built later.
                        childSetup.resource = null;
                    }
                }
            }
            finally
            {
                // Set the user back to null
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        // An empty list can only come from one of the two early exits inside the transaction.
        if (childSetups.isEmpty()) {
            if (noResources[0]) {
                executionContext.setRuntimeProperty("activity.not.needed", "noResources");
            }
            else {
                executionContext.setRuntimeProperty("activity.not.needed", "precondition");
            }

            return ExecutionStatus.CLOSED;
        }

        this.setResourceAgentResolverIfAbsent(executionContext, new ResourceAgentResolver());

        Activity activity = this.getSingletonChildActivity();

        // Create an execution context for each child
        List<ExecutionContext> childContexts = new ArrayList<>();
        for (ChildSetup childSetup: childSetups) {
            // Every child context wraps the same singleton child activity; the two runtime
            // properties are what tell the children apart.
            childSetup.executionContext = executionContext.createChild(activity);
            childSetup.executionContext.setRuntimeProperty("activity.resource.id", childSetup.resourceId);
            childSetup.executionContext.setRuntimeProperty("activity.application.environment.id", childSetup.environmentId);
            childContexts.add(childSetup.executionContext);
        }

        // Runs only after every ChildSetup has its executionContext assigned in the loop above.
        this.setChildExecutionContextProperties(childSetups);

        // The property is set even when no agents are offline, in which case it is an empty
        // string. For example, agents "a" and "b" give "a, b" and the plural message.
        String offlineNames = String.join(", ", offlineAgentNames);
        executionContext.setRuntimeProperty("offlineResources", offlineNames);
        // Only FAIL_BUT_CONTINUE records a fault message here. The iterations still start
        // afterwards, because the CLOSED returned by handleFault is ignored.
        if (!offlineAgentNames.isEmpty() && offlineAgentHandling[0] == ApplicationProcess.OfflineAgentHandling.FAIL_BUT_CONTINUE) {
            executionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
            String errorText = "The following agents were offline";
            if (offlineAgentNames.size() == 1) {
                errorText = "The following agent was offline";
            }
            faultHandler.handleFault(executionContext, errorText + ": " + offlineNames);
        }

        int numConcurrent = getMaxIterations(executionContext);

        this.startIterations(executionContext, childContexts, numConcurrent);

        // The activity stays open while its children run.
        return ExecutionStatus.EXECUTING;
    }

    /**
     * May return null; execute rejects that.
     */
    protected UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }

    /**
     * @return a PropertyContextHelper instance
     */
    @Override
    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }

    /**
     * Gets the list of resources being iterated over.
     *
     * @return a List of resources
     */
    protected abstract List<Resource> getResourceList(ApplicationProcessRequest appRequest);

    /**
     * Creates a new, empty child setup.
     *
     * @return the new child setup
     */
    protected abstract ChildSetup createChildSetup();

    /**
     * Sets each child's properties here, those properties will copied from each child setup object to each
     * newly created child execution context.
     */
    protected abstract void setChildSetupProperties(List<ChildSetup> childSetups);

    /**
     * Sets each child's execution context properties here
     */
    protected abstract void setChildExecutionContextProperties(List<ChildSetup> childSetups);

    @Override
    public String getPreconditionScript() {
        // A whitespace-only script becomes null, so "  " yields null and " x " yields "x".
        String script = this.getProperty("preconditionScript");
        if (script != null
            && (script = script.trim()).isEmpty()) {
            script = null;
        }
        return script;
    }

    @Override
    public boolean isNeeded(Map<String, String> properties) {
        // The script sees the lazily resolved property map built in execute.
        PreconditionRuntime preconditionRuntime =
            new PreconditionRuntime(this.getPreconditionScript(), properties);
        return preconditionRuntime.evaluate();
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext,
                                       Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
