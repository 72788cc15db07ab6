/*
 * Builds one child execution of this activity's single child for every resource that should
 * receive it. execute does all database reads inside one synchronous transaction on a buffered
 * context: it loads the request, component, environment and tag, filters resources by iteration
 * tag and by requested agent or pool, and records offline agents. It then either closes early (no
 * resources, or the precondition says no) or captures plain id strings per resource. After the
 * transaction it creates child contexts on the real context, reports offline agents through the
 * fault handler, and starts throttled iterations. Collaborators are injected or, when absent,
 * fetched lazily by the private getters.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.BufferedExecutionContext;
import com.torrotix.ds.subsys.deploy.workflow.precondition.LazyInitMap;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntime;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

/**
 * Runs its child activity once for each resource of the component
 * in the target environment.
 */
public class ComponentEnvironmentIteratorActivity extends ThrottledParallelActivity
    implements WithPrecondition, AgentResolvingActivity {

    /** Logger */
    private static final Logger log = Logger.getLogger(ComponentEnvironmentIteratorActivity.class);

    private static final long serialVersionUID = 0L;

    /**
     * Runtime property key under which execute stores this activity's name on the real execution
     * context before any other work.
     */
    public static final String RESOURCE_ITERATOR_NAME = "resource.iterator.name";

    ///////////////////////////////////////////////////////////////////////////
    // Instance data
    ///////////////////////////////////////////////////////////////////////////

    private final ActivityFaultHandler faultHandler;

    /**
     * The collaborator fields are transient, so they are null after deserialization or when the
     * public constructors are used; each private getter below fills its field on first use from a
     * static lookup or a new instance.
     */
    private transient DBOperator dbOperator;

    private transient UserLookupWrapper userLookupWrapper;

    private transient ActivityPropertyHelperFactory activityPropertyHelperFactory;

    private transient PropertyContextHelper propertyContextHelper;

    private transient DeployRuntimeFactory deployRuntimeFactory;

    private transient TagFactory tagFactory;

    private transient ComponentFactory componentFactory;

    private transient PreconditionRuntimeFactory preconditionRuntimeFactory;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    static class ChildSetup {
        /**
         * Carries the ids gathered inside the transaction out to the loop that builds child
         * contexts after it, so that loop needs only strings and not loaded objects.
         */
        String componentId;
        String resourceId;
        String tagId;
        String environmentId;
    }

    /**
     * Package-private constructor that takes every collaborator up front; each must be non-null or
     * requireNonNull throws, and the lazy getters then never replace them.
     */
    ComponentEnvironmentIteratorActivity(UUID id,
                                         ActivityFaultHandler faultHandler,
                                         DBOperator dbOperator,
                                         UserLookupWrapper userLookupWrapper,
                                         ActivityPropertyHelperFactory activityPropertyHelperFactory,
                                         PropertyContextHelper propertyContextHelper,
                                         DeployRuntimeFactory deployRuntimeFactory,
                                         TagFactory tagFactory,
                                         ComponentFactory componentFactory,
                                         PreconditionRuntimeFactory preconditionRuntimeFactory) {
        this(id, faultHandler);
        this.dbOperator = Objects.requireNonNull(dbOperator);
        this.userLookupWrapper = Objects.requireNonNull(userLookupWrapper);
        this.activityPropertyHelperFactory = Objects.requireNonNull(activityPropertyHelperFactory);
        this.propertyContextHelper = Objects.requireNonNull(propertyContextHelper);
        this.deployRuntimeFactory = Objects.requireNonNull(deployRuntimeFactory);
        this.tagFactory = Objects.requireNonNull(tagFactory);
        this.componentFactory = Objects.requireNonNull(componentFactory);
        this.preconditionRuntimeFactory = Objects.requireNonNull(preconditionRuntimeFactory);
    }

    /**
     * Shared base for the UUID constructors: sets the id through the superclass and requires a
     * non-null fault handler.
     */
    private ComponentEnvironmentIteratorActivity(UUID id,
                                                 ActivityFaultHandler activityFaultHandler) {
        super(id);
        this.faultHandler = Objects.requireNonNull(activityFaultHandler);
    }

    /**
     * Uses a fault handler that logs through this class's logger; all other collaborators are
     * resolved lazily later.
     */
    public ComponentEnvironmentIteratorActivity(UUID id) {
        this(id, new ActivityFaultHandler(log));
    }

    /**
     * Constructor
     *
     * @param resourceTag the tag of the resources to which will be applied the
     * activity and it's children
     */
    public ComponentEnvironmentIteratorActivity(Component component,
                                                Tag resourceTag,
                                                Map<String, String> properties,
                                                String preconditionScript) {
        // A fresh random id is given as a string, unlike the UUID constructors.
        super(UUID.randomUUID().toString());

        this.faultHandler = new ActivityFaultHandler(log);

        // When component is null the property stays unset and execute falls back to the
        // "activity.component.id" runtime property of the context.
        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }
        if (resourceTag != null) {
            setProperty("activity.tag.id", resourceTag.getId().toString());
        }
        // properties must not be null. Its entries are applied after the component and tag ids, so
        // a map entry keyed "activity.component.id" or "activity.tag.id" overrides the value set
        // above.
        for (Map.Entry<String, String> ent : properties.entrySet()) {
            setProperty(ent.getKey(), ent.getValue());
        }

        // precondition
        setProperty("preconditionScript", preconditionScript);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @return the id of the {@link Component} for
     * which each {@link Agent} will be operated on
     */
    public UUID getComponentId() {
        return getUUIDProperty("activity.component.id");
    }

    /**
     * @return the {@link Component} for which each {@link Agent}
     * will be operated on
     */
    public Component getComponent() {
        // Stays null when no component id is set, so callers must handle a null result.
        Component result = null;

        UUID id = getComponentId();
        if (id != null) {
            result = getComponentFactory().getComponentForId(id);
        }

        return result;
    }

    /**
     * @return the id of the tag of the resources to which will be applied the
     * activity and it's children
     */
    public UUID getTagId() {
        UUID tagId = getUUIDProperty("activity.tag.id");
        if (tagId == null) {
            // Falls back to "activity.role.id" only when no tag id is stored, so an activity
            // holding just a role id still resolves to a tag.
            tagId = getUUIDProperty("activity.role.id");
        }

        return tagId;
    }

    /**
     * @return the {@link Tag} for which each {@link Resource}
     * will be operated on
     */
    public Tag getTag() {
        Tag result = null;

        UUID tagId = getTagId();
        if (tagId != null) {
            result = getTagFactory().getTagForId(tagId);
        }

        return result;
    }

    /**
     * @param realExecutionContext the {@link ExecutionContext}
     * @return the {@link ExecutionStatus}
     */
    @Override
    synchronized public ExecutionStatus execute(ExecutionContext realExecutionContext) throws Exception {
        // Single-element arrays and the outer collections let the transaction lambda, which can
        // only capture effectively final locals, hand its results back to the code after it.
        final ExecutionStatus[] outputResult = new ExecutionStatus[1];
        // True only when the application process uses FAIL_BUT_CONTINUE; read after the
        // transaction to decide whether offline agents raise a fault.
        final boolean[] failButContinueForOfflineAgents = new boolean[1];
        final Set<String> offlineAgentNames = new HashSet<>();

        final List<ChildSetup> childSetups = new ArrayList<>();

        realExecutionContext.setRuntimeProperty(RESOURCE_ITERATOR_NAME, getName());

        UserLookupWrapper userLookupWrapper = getUserLookupWrapper();

        // runSync followed by syncUninterruptibly blocks until the transaction body has finished,
        // so outputResult, offlineAgentNames and childSetups are filled before they are read
        // below.
        getDbOperator().runSync(null, (txContext) -> {
            BufferedExecutionContext bufferedExecutionContext = createBufferedExecutionContext(txContext,
                                                                                               realExecutionContext);

            // Both collections are cleared at the start of the body, so a repeated run of it
            // starts from empty and does not add to earlier results.
            offlineAgentNames.clear();
            childSetups.clear();

            // With FlushMode.COMMIT the session writes pending changes only at commit, not before
            // each query run during this read-heavy work.
            txContext.getSession().setHibernateFlushMode(FlushMode.COMMIT);

            // The request is loaded as the system user; the user is then switched to the request's
            // own user so that assertRead checks read access for that user.
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
            try {
                ApplicationProcessRequest request = getApplicationProcessRequest(bufferedExecutionContext);
                userLookupWrapper.setUser(request.getUser());
                request.assertRead();

                ApplicationProcess applicationProcess = request.getApplicationProcess();

                final Component component = getComponent(bufferedExecutionContext);
                final Environment environment = request.getEnvironment();
                final Tag tag = getTag(bufferedExecutionContext);

                failButContinueForOfflineAgents[0] = applicationProcess.getOfflineAgentHandling() ==
                        ApplicationProcess.OfflineAgentHandling.FAIL_BUT_CONTINUE;

                // Resources of the component in the environment, limited to the tag when one is
                // set and to one online resource when runOnlyOnFirst is true.
                List<Resource> resourceList = getResourceList(environment, tag, component); // get effective resource list

                Set<Resource> agentResourceSet = new HashSet<>();
                resourceList
                    .stream()
                    .filter((r) -> resourceTagsContainsIterationTagFromContext(r, bufferedExecutionContext))
                    .forEach((matchingResource) -> {
                    // ... find the matching agents
                    // for each matching agent, create a child activity

                    UUID agentId = getAgentId(bufferedExecutionContext);
                    // The agent and pool requested on the context narrow the match; either can be
                    // null, which means no restriction on it.
                    UUID agentPoolId = getAgentPoolId(bufferedExecutionContext);
                    Agent agent = null;

                    AgentPool agentPool = matchingResource.getRootAgentPool();
                    // The agent is resolved only when no pool is requested or the resource's root
                    // pool has the requested id; on a pool mismatch agent stays null.
                    if (agentPoolId == null || (agentPool != null && agentPool.getId().equals(agentPoolId))) {
                        agent = matchingResource.resolveAgent(agentId);
                    }

                    // when an agent is requested, only resources resolving to that agent are used
                    if (agentId == null || (agent != null && agent.getId().equals(agentId))) {
                        // Example: agent.id unset keeps every tag-matching resource; agent.id set
                        // to X keeps a resource only if it resolved to agent X. An unresolved
                        // agent (null) with no agent requested is still kept but never counted as
                        // offline.
                        agentResourceSet.add(matchingResource);

                        // agent is offline
                        if (null != agent) {
                            if (!agent.isOnline()) {
                                offlineAgentNames.add(agent.getName());
                            }
                        }
                    }
                });

                // With no resources the activity closes with reason "noResources" before the
                // precondition is evaluated, leaving childSetups empty.
                if (agentResourceSet.isEmpty()) {
                    bufferedExecutionContext.setRuntimeProperty("activity.not.needed", "noResources");
                    outputResult[0] =  ExecutionStatus.CLOSED;
                    return;
                }

                // The supplier builds a property context from the buffered context and returns its
                // resolved properties; it is handed to LazyInitMap rather than run here.
                Map<String, String> preconditionProperties = new LazyInitMap<>(() -> {
                    PropertyContextHelper propertyContextHelper = getPropertyContextHelper();
                    PropertyContext propContext = propertyContextHelper.getPropertyContext(bufferedExecutionContext);
                    ActivityPropertyHelper propertyHelper =
                            getActivityPropertyHelperFactory().create(propContext, bufferedExecutionContext);
                    return propertyHelper.getResolvedProperties(
                            propContext.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap());
                });

                // A false precondition closes the activity with reason "precondition" and creates
                // no child setups.
                if (!isNeeded(preconditionProperties)) {
                    bufferedExecutionContext.setRuntimeProperty("activity.not.needed", "precondition");
                    outputResult[0] =  ExecutionStatus.CLOSED;
                    return;
                }

                String componentId = component.getId().toString();
                String environmentId = environment.getId().toString();
                // tagId stays null when there is no tag, and the children then get no
                // "activity.tag.id" runtime property.
                String tagId = null;
                if (tag != null) {
                    tagId = tag.getId().toString();
                }

                // agentResourceSet is a HashSet, so each resource yields one child setup and their
                // order follows the set, not the resource list.
                for (Resource resource : agentResourceSet) {
                    ChildSetup childSetup = new ChildSetup();
                    childSetup.componentId = componentId;
                    childSetup.environmentId = environmentId;
                    childSetup.tagId = tagId;
                    childSetup.resourceId = resource.getId().toString();
                    childSetups.add(childSetup);
                }

                // Reached only when at least one child setup exists; this is the status execute
                // returns after starting the iterations.
                outputResult[0] = ExecutionStatus.EXECUTING;

            }
            finally {
                // Runs on both normal return and exception, so the user set for this work is
                // cleared when the transaction body ends.
                userLookupWrapper.setUser(null);
            }
        }).syncUninterruptibly();

        // All children share this single child activity; only their runtime properties differ.
        Activity childActivity = getSingletonChildActivity();

        // need to give the child executors an execution context that can resolve the children to agents. But we
        // only want to do it if the Resource set below us has not already been established.
        setResourceAgentResolverIfAbsent(realExecutionContext, new ResourceAgentResolver());

        List<ExecutionContext> childContexts = new ArrayList<>();

        for (ChildSetup setup : childSetups) {
            // Children are created on the real context, which per the comment below may only be
            // used outside the transaction.
            ExecutionContext childContext = realExecutionContext.createChild(childActivity);
            childContext.setRuntimeProperty("activity.component.id", setup.componentId);
            childContext.setRuntimeProperty("activity.resource.id", setup.resourceId);
            if (null != setup.tagId) {
                childContext.setRuntimeProperty("activity.tag.id", setup.tagId);
            }
            childContext.setRuntimeProperty("activity.application.environment.id", setup.environmentId);
            childContexts.add(childContext);
        }


        // need to do all of this outside of the tx context above because the parent execution context is
        // not buffered and can only be used outside of the tx. The offlineAgentNames Set is the value
        // that needs to be preserved past the tx above.
        String joinedOfflineAgentNames = String.join(", ", offlineAgentNames);
        // Always set, as an empty string when no agents were offline.
        realExecutionContext.setRuntimeProperty("offlineResources", joinedOfflineAgentNames);
        if (!offlineAgentNames.isEmpty()) {
            // Under any other offline handling the names are only recorded in the
            // "offlineResources" property and no fault is raised.
            if (failButContinueForOfflineAgents[0]) {
                realExecutionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
                String errorText = "The following agents were offline";
                // Example: one offline agent named a1 gives "The following agent was offline: a1";
                // two give the plural text with names joined by ", ".
                if (offlineAgentNames.size() == 1) {
                    errorText = "The following agent was offline";
                }

                faultHandler.handleFault(realExecutionContext, errorText + ": " + joinedOfflineAgentNames);
            }
        }

        int maxIterations = getMaxIterations(realExecutionContext);

        // With an empty childContexts list, as after an early close, no child is started.
        startIterations(realExecutionContext, childContexts, maxIterations);

        return outputResult[0];
    }

    private UUID getAgentId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("agent.id");
    }

    private UUID getAgentPoolId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.agent.pool.id");
    }

    private UUID getIterationTagId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.iteration.tag");
    }

    private BufferedExecutionContext createBufferedExecutionContext(DBOperation.TxContext txContext,
                                                                    ExecutionContext realExecutionContext) {
        // Wraps the real context in one bound to this transaction, so reads and writes inside the
        // body go through it.
        return FactoryLookup.getBufferedExecutionContextFactory().create(txContext, realExecutionContext);
    }

    private ApplicationProcessRequest getApplicationProcessRequest(ExecutionContextState executionContextState) {
        // The request id comes from the "activity.app.request.id" runtime property of the context.
        UUID requestId = executionContextState.getUUIDRuntimeProperty("activity.app.request.id");
        DeployRuntimeFactory deployRuntimeFactory = getDeployRuntimeFactory();
        return deployRuntimeFactory.getApplicationProcessRequest(requestId);
    }

    private Component getComponent(ExecutionContextState executionContextState) {
        // The component stored on this activity wins; the context's runtime property is read only
        // when none is stored.
        Component component = getComponent();
        if (component != null) {
            return component;
        }

        ComponentFactory componentFactory = getComponentFactory();
        UUID componentId = getComponentId(executionContextState);
        return componentFactory.getComponentForId(componentId);
    }

    private Tag getTag(ExecutionContextState executionContextState) {
        // As with the component, the activity's own tag wins and the context's "activity.tag.id"
        // is used only when it yields none; both absent gives null.
        Tag tag = getTag();

        if (tag == null) {
            UUID tagId = executionContextState.getUUIDRuntimeProperty("activity.tag.id");
            if (tagId != null) {
                TagFactory tagFactory = getTagFactory();
                tag = tagFactory.getTagForId(tagId);
            }
        }

        return tag;
    }

    private UUID getComponentId(ExecutionContextState executionContextState) {
        return executionContextState.getUUIDRuntimeProperty("activity.component.id");
    }

    /**
     * @param resource
     * @param dataContext
     * @return true if there is no iteration tag, or the resource has the iteration tag, else false 
     */
    private boolean resourceTagsContainsIterationTagFromContext(Resource resource, ExecutionContextState dataContext) {

        // The iteration tag comes from the "activity.iteration.tag" runtime property of the
        // context.
        UUID iterationTagId = getIterationTagId(dataContext);
        
        // no iteration tag, so no need to check
        if (iterationTagId == null) {
            return true;
        }
        
        // Loaded by id on every call, so execute's filter looks it up once per resource.
        Tag iterationTag = getTagFactory().getTagForId(iterationTagId);

        // the safe assumption is that if the resource doesn't have a tag then it is not
        // in the role, and we should not iterate over it.
        return (resource.hasTag(iterationTag));
    }

    /**
     * Get the list of resources that can be operated on
     *
     * @return a {@link List} of {@link Resource}s that can be operated on
     */
    public List<Resource> getResourceList(Environment environment, Tag resourceTag, Component component) {
        // A null tag gives an empty list, which the overload below treats as no tag filter.
        List<Tag> tagList = new ArrayList<>();
        if (resourceTag != null) {
            tagList.add(resourceTag);
        }
        return getResourceList(environment, component, tagList);
    }

    /**
     * Get the list of resources that can be operated on
     *
     * @return a {@link List} of {@link Resource}s that can be operated on
     */
    public List<Resource> getResourceList(Environment environment, Component component, List<Tag> tagList) {
        // Boolean.valueOf returns false for a missing or non-"true" property, so the first-only
        // mode is off unless set to "true".
        boolean runOnlyOnFirst = Boolean.valueOf(getProperty("runOnlyOnFirst"));
        List<Resource> resourceList = new ArrayList<>();

        // A resource is added once for each listed tag it has, so with two listed tags that it
        // both carries it appears twice; the single-tag overload above passes at most one tag.
        if (!tagList.isEmpty()) {
            List<Resource> resources = environment.getResourcesForComponents(Collections.singletonList(component));
            for (Resource resource : resources) {
                for (Tag tag : tagList) {
                    if (resource.hasTag(tag)) {
                        resourceList.add(resource);
                    }
                }
            }
        }
        else {
            List<Resource> resources = environment.getResourcesForComponents(Collections.singletonList(component));
            resourceList.addAll(resources);
        }

        // Keeps only the first resource whose resolved agent is online. Example: [r1 offline, r2
        // online, r3 online] becomes [r2]; if none is online the list becomes empty.
        if (runOnlyOnFirst) {
            int i = 0;
            while (i < resourceList.size()) {
                Resource resource = resourceList.get(i);
                if (resource.resolveAgent().isOnline()) {
                    break;
                }
                i++;
            }
            if (i >= resourceList.size()) {
                resourceList = new ArrayList<Resource>();
            }
            else {
                Resource resource = resourceList.get(i);
                resourceList = new ArrayList<Resource>();
                resourceList.add(resource);
            }
        }

        return resourceList;
    }

    /**
     * Uses the component and tag stored on this activity, without the context fallbacks that
     * execute uses.
     */
    public List<Resource> getResourceList(Environment environment) {
        return getResourceList(environment, getTag(), getComponent());
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition#getPreconditionScript()
     */
    @Override
    public String getPreconditionScript() {
        String result = this.getProperty("preconditionScript");
        if (result != null) {
            // Surrounding whitespace is trimmed before the empty check.
            result = result.trim();
            // a blank script counts as no script
            if (result.length() == 0) {
                result = null;
            }
        }
        return result;
    }

    @Override
    public boolean isNeeded(Map<String, String> properties) {
        // A blank script reaches the runtime as null, as getPreconditionScript maps empty text to
        // null.
        PreconditionRuntime preconditionRuntime =
                getPreconditionRuntimeFactory().create(getPreconditionScript(), properties);
        return preconditionRuntime.evaluate();
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        // Faults raised while this activity runs go to the same handler that reports offline
        // agents in execute.
        return faultHandler.handleFault(executionContext, fault);
    }

    @Override
    protected PropertyContextHelper getPropertyContextHelper() {
        // Unlike the other lazy getters this one is protected and overrides the superclass,
        // falling back to the shared PropertyContextHelper instance.
        if (propertyContextHelper == null) {
            propertyContextHelper = PropertyContextHelper.getInstance();
        }
        return propertyContextHelper;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        if (deployRuntimeFactory == null) {
            deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        }
        return deployRuntimeFactory;
    }

    private TagFactory getTagFactory() {
        if (tagFactory == null) {
            tagFactory = FactoryLookup.getTagFactory();
        }
        return tagFactory;
    }

    private ComponentFactory getComponentFactory() {
        if (componentFactory == null) {
            componentFactory = FactoryLookup.getComponentFactory();
        }
        return componentFactory;
    }

    private DBOperator getDbOperator() {
        if (dbOperator == null) {
            dbOperator = DBOperatorLookup.getDBOperator();
        }
        return dbOperator;
    }

    private UserLookupWrapper getUserLookupWrapper() {
        if (userLookupWrapper == null) {
            userLookupWrapper = UserLookupWrapper.INSTANCE;
        }
        return userLookupWrapper;
    }

    private ActivityPropertyHelperFactory getActivityPropertyHelperFactory() {
        if (activityPropertyHelperFactory == null) {
            activityPropertyHelperFactory = new ActivityPropertyHelperFactory();
        }
        return activityPropertyHelperFactory;
    }

    private PreconditionRuntimeFactory getPreconditionRuntimeFactory() {
        if (preconditionRuntimeFactory == null) {
            // A new factory is created only when none was injected; it is then kept for later
            // calls.
            preconditionRuntimeFactory = new PreconditionRuntimeFactory();
        }
        return preconditionRuntimeFactory;
    }
}
