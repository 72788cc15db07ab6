/*
 * Starts one child execution per application component that has a component process with the
 * configured name, optionally narrowed to components carrying a component tag, and runs those
 * children through the throttled parallel parent. execute first runs a database transaction as the
 * requesting user. In it, the precondition script is evaluated against lazily resolved properties,
 * and the application's components are filtered into plain id holders. Outside the transaction it
 * creates a child context of the single child activity for each holder, copies request,
 * environment, component, agent pool and iteration limits onto it, and passes the list to
 * startIterations. getAvailableComponents exposes the same tag-filtered component list to
 * ComponentInformer callers and caches it per instance.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.RuntimeCacheLookup;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.BufferedExecutionContext;
import com.torrotix.ds.subsys.deploy.workflow.precondition.LazyInitMap;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntime;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

/**
 * Executes the specified Component Process for each component of the request's application
 * that has that process, optionally limited to the components carrying the component tag.
 */
public class MultiComponentEnvironmentIteratorActivity extends 
        ThrottledParallelActivity implements WithPrecondition, ComponentInformer {
    static private final Logger log = Logger.getLogger(MultiComponentEnvironmentIteratorActivity.class);
    private static final long serialVersionUID = 0L;
    
    /** Name of runtime property holding the resource iterator.name */
    public static final String RESOURCE_ITERATOR_NAME = "resource.iterator.name";
    
    /**
     * handleFault delegates every fault to this handler, which logs through this class's logger.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);
    /**
     * Filled on the first getAvailableComponents call and never reset, so the application passed
     * on that first call decides the contents for all later calls. Being transient, it is null
     * again after deserialization and is then recomputed.
     */
    private transient List<Component> availableComponents;

    public MultiComponentEnvironmentIteratorActivity(UUID activityId) {
        super(activityId);
    }
    
    /**
     * Gives the new activity a random id and stores every argument as a property. The properties
     * map is applied after the process name and tag ids, so a map entry such as activity.tag.id
     * overrides the tag argument. The precondition script is written last and overrides any
     * preconditionScript entry in the map. The map itself must not be null.
     */
    public MultiComponentEnvironmentIteratorActivity(Tag componentTag,
            Tag resourceTag, String componentProcessName, Map<String,String> properties, String preconditionScript) {
        super(UUID.randomUUID().toString());
        setProperty("activity.componentProcess.name", componentProcessName);
        if (resourceTag != null) {
            setProperty("activity.tag.id", resourceTag.getId().toString());
        }
        if (componentTag != null) {
            setProperty("activity.component.tag.id", componentTag.getId().toString());
        }
        for (Map.Entry<String,String> entry : properties.entrySet()) {
            setProperty(entry.getKey(), entry.getValue());
        }
        setProperty("preconditionScript", preconditionScript);
    }
    
    /**
     * Returns null when no component tag id was stored.
     */
    public UUID getComponentTagId() {
        return getUUIDProperty("activity.component.tag.id");
    }
    
    /**
     * Looks the tag up through the tag factory on every call; returns null when no id is stored.
     */
    public Tag getComponentTag() {
        Tag result = null;
        UUID compTagId = getComponentTagId();
        if (compTagId != null) {
            result = getTagFactory().getTagForId(compTagId);
        }
        return result;
    }
    
    /**
     * Falls back to activity.role.id when activity.tag.id is absent, so activities that stored a
     * role id still resolve a resource tag.
     */
    public UUID getResourceTagId() {
        UUID tagId = getUUIDProperty("activity.tag.id");
        if (tagId == null) {
            tagId = getUUIDProperty("activity.role.id"); // legacy
        }
        return tagId;
    }
    
    public Tag getResourceTag() {
        Tag result = null;
        UUID tagId = getResourceTagId();
        if (tagId != null) {
            result = getTagFactory().getTagForId(tagId);
        }
        return result;
    }
    
    
    public String getComponentProcessName() {
        return getProperty("activity.componentProcess.name");
    }
    
    @Override
    public synchronized ExecutionStatus execute(ExecutionContext realExecutionContext) throws Exception {
        // The status is decided inside the transaction lambda, which cannot assign a local, so it
        // is passed out through this one-element array.
        final ExecutionStatus[] outputResult = new ExecutionStatus[1];
        
        // Create child execution contexts for executing child activities.
        final List<ExecutionContext> childContexts = new ArrayList<>();
        
        // fill this with cross-thread context data
        final List<ChildExecutionContextSetup> childContextSetups = new ArrayList<>();
        
        // Record the name of this iterator; an existing value is overwritten.
        realExecutionContext.setRuntimeProperty(RESOURCE_ITERATOR_NAME, getName());

        // Read from the real context before the transaction so the lambda can capture it.
        final UUID appRequestId = getAppRequestId(realExecutionContext);
        // syncUninterruptibly waits for the transaction body to finish, so childContextSetups and
        // outputResult are filled before the code after it reads them.
        getDbOperator().runSync(null, txContext -> {
            // With COMMIT mode Hibernate flushes only at commit, so the many lookups made while
            // filtering components do not trigger intermediate flushes.
            txContext.getSession().setHibernateFlushMode(FlushMode.COMMIT);
            
            // changes during this method are local to the activity/context, so use a buffered context
            final BufferedExecutionContext bufferedExecutionContext = createBufferedExecutionContext(txContext,
                realExecutionContext);

            // Starts the body from an empty list so only this run's components are collected.
            childContextSetups.clear();
            UserLookup.setUser(UserLookup.getSystemUser()); // run as system user, re-calc'd below
            try {
                ApplicationProcessRequest request = getDeployRuntimeFactory()
                        .getApplicationProcessRequest(appRequestId);
                
                // set thread local as the requesting user for performing properties lookups correctly
                UserLookup.setUser(request.getUser());
                
                // Runs after the user switch, so the read check applies to the requesting user
                // rather than the system user.
                request.assertRead();
                
                // The supplier builds the resolved insecure property map from the buffered
                // context; LazyInitMap defers that resolution until the precondition actually uses
                // the map.
                final Map<String, String> preconditionProperties = new LazyInitMap<>(() -> {
                    PropertyContext propContext = getPropertyContextHelper().getPropertyContext(
                            bufferedExecutionContext);
                    ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(propContext,
                            bufferedExecutionContext);
                    return propertyHelper.getResolvedProperties(propContext.getPropertyResolutionMap()
                            .getUnmodifiableInsecureInnerMap());
                });
                // Returning here leaves only the lambda; childContextSetups stays empty, so no
                // child contexts are created and CLOSED is returned.
                if (!isNeeded(preconditionProperties)) {
                    bufferedExecutionContext.setRuntimeProperty("activity.not.needed", "precondition");
                    outputResult[0] = ExecutionStatus.CLOSED;
                    return;
                }

                Tag componentTag = getComponentTag();
                Tag resourceTag = getResourceTag();

                Environment environment = request.getEnvironment();
                String componentProcessName = getComponentProcessName();
                Application app = request.getApplication();
                
                // Stays null when no resource tag is configured; children then get no
                // activity.tag.id runtime property.
                final String resourceTagId;
                if (resourceTag != null) {
                    resourceTagId = resourceTag.getId().toString();
                }
                else {
                    resourceTagId = null;
                }
                final String environmentId = environment.getId().toString();
                
                RuntimeCacheLookup.getApplicationCache().getCached(app);
                
                // Without a component tag every component passes. With one, the tagged components
                // go into a HashSet for constant-time membership tests. Example: application
                // components A, B, C and tagged components B, C, D keep only B and C.
                Predicate<Component> hasRequiredTag = c -> true;
                if (componentTag != null) {
                    Set<Component> allComponents = new HashSet<Component>(getComponentsForTag(componentTag));
                    hasRequiredTag = c -> {
                        return allComponents.contains(c);
                    };
                }

                // Keeps a component only when a process with that name is found for it; this costs
                // one lookup per component that passed the tag filter.
                Predicate<Component> hasRequiredProcess = c -> getComponentProcess(componentProcessName, c) != null;

                // Setups follow the order of the application's component list and carry only
                // string ids, which are used after the transaction has ended.
                List<ChildExecutionContextSetup> setups = app.getComponentList().stream()
                        .filter(hasRequiredTag).filter(hasRequiredProcess)
                        .map(c -> {
                            ChildExecutionContextSetup setup = new ChildExecutionContextSetup();
                            setup.componentId = c.getId().toString();
                            setup.resourceTagId = resourceTagId;
                            setup.environmentId = environmentId;
                            return setup;
                        }).collect(Collectors.toList());
                childContextSetups.addAll(setups);
                
                // Reached when the tag or process filters removed every component; the reason
                // noComponents is recorded.
                if (childContextSetups.isEmpty()) {
                    // we aren't using the child activity at all so mark ourselves closed
                    bufferedExecutionContext.setRuntimeProperty("activity.not.needed", "noComponents");
                    outputResult[0] = ExecutionStatus.CLOSED;
                    return;
                }
                
                outputResult[0] = ExecutionStatus.EXECUTING;
            }
            finally {
                // Clears the thread's user on every exit path, including both early returns and
                // exceptions.
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        // Only if there are child contexts should we begin the iterations.
        if (!childContextSetups.isEmpty()) {
            String appRequestIdString = appRequestId.toString();
            
            // Copied from the parent unchanged; the value may be null when the parent has no agent
            // pool set.
            String agentPoolId = realExecutionContext.getRuntimeProperty("activity.agent.pool.id");
            String agentPoolName = realExecutionContext.getRuntimeProperty("activity.agent.pool.name");

            // Read from maxCompIteration with a default of 100. It is passed to startIterations
            // and also written onto each child activity as maxCompIteration.
            final Integer maxIterations = getMaxIterations(realExecutionContext);
            String maxIterationsString = maxIterations.toString();
            // max iterations for each child, read from the maxIteration property
            final Integer maxChildIterations = getMaxChildIterations(realExecutionContext);
            String maxChildIterationsString = maxChildIterations.toString();
            
            // Need to put activity.app.request.id on contexts from the real context.
            for (ChildExecutionContextSetup setup: childContextSetups) {
                // Each component gets its own child context of the same child activity; the
                // per-component values below distinguish them.
                ExecutionContext childContext = realExecutionContext.createChild(getSingletonChildActivity());
                String componentId = setup.componentId;
                String environmentId = setup.environmentId;
                String resourceTagId = setup.resourceTagId;
                
                childContext.setRuntimeProperty("activity.app.request.id", appRequestIdString);
                childContext.setRuntimeProperty("activity.application.environment.id", environmentId);
                childContext.setRuntimeProperty("activity.component.id", componentId);
                
                childContext.setRuntimeProperty("activity.agent.pool.id", agentPoolId);
                childContext.setRuntimeProperty("activity.agent.pool.name", agentPoolName);
                // The limits go onto the child activity as properties, not as runtime properties.
                // maxCompIteration receives this iterator's limit and maxIteration receives the
                // per-child limit.
                childContext.getActivity().setProperty("maxCompIteration", maxIterationsString);
                childContext.getActivity().setProperty("maxIteration", maxChildIterationsString);
                
                // Set only when a resource tag was configured.
                if (resourceTagId != null) {
                    childContext.setRuntimeProperty("activity.tag.id", resourceTagId);
                }
                
                childContexts.add(childContext);
            }
            
            startIterations(realExecutionContext, childContexts, maxIterations);
        }
        
        // CLOSED if the transaction body closed early, otherwise EXECUTING.
        return outputResult[0];
    }
    
    private UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }
    
    private List<Component> getComponentsForTag(Tag componentTag) {
        return getComponentFactory().getComponentsForTag(componentTag);
    }

    /**
     * Returns null when the component has no process with that name; hasRequiredProcess relies on
     * that null.
     */
    private ComponentProcess getComponentProcess(String componentProcessName, Component c) {
        return getComponentProcessFactory().getComponentProcessForNameByMetadata(c, componentProcessName);
    }

    @Override
    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }
    
    /**
     * Trims the script and treats a blank script as absent: "  " gives null and " x " gives "x".
     */
    @Override
    public String getPreconditionScript() {
        String result = getProperty("preconditionScript");
        if (result != null) {
            result = result.trim();
            if (result.length() == 0) {
                result = null;
            }
        }
        return result;
    }

    @Override
    public boolean isNeeded(Map<String,String> properties) {
        // A new runtime is built on every call from the current script and the given properties.
        PreconditionRuntime preconditionRuntime = new PreconditionRuntime(getPreconditionScript(), properties);
        
        return preconditionRuntime.evaluate();
    }
    

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext,
            Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }
    
    /**
     * Holds only string ids, so children can be built outside the transaction without keeping
     * entity objects.
     */
    static class ChildExecutionContextSetup {
        String componentId;
        String resourceTagId;
        String environmentId;
    }

    @Override
    public List<Component> getAvailableComponents(Application application) {
        if (availableComponents == null) {
            // Limit to the application's components, filtered by the component tag if one is set.
            List<Component> applicationComponents = application.getComponentList();
            Tag tag = getComponentTag();
            if (tag != null) {
                availableComponents = new ArrayList<>();
                List<Component> taggedComponents = getComponentsForTag(tag);
                for (Component component : taggedComponents) {
                    if (applicationComponents.contains(component)) {
                        availableComponents.add(component);
                    }
                }
            }
            else {
                availableComponents = applicationComponents;
            }
            
        }
        return new ArrayList<>(availableComponents);
    }

    @Override
    public boolean canInformForMultipleComponents() {
        return true;
    }

    @Override
    protected int getMaxIterations(ExecutionContext exeCon) {
        // Falls back to 100 when the context has no maxCompIteration value.
        return getIntegerPropertyFromContext(exeCon, "maxCompIteration", 100);        
    }
    
    protected Integer getMaxChildIterations(ExecutionContext executionContext) {
        // Has no default, unlike getMaxIterations.
        return getIntegerPropertyFromContext(executionContext, "maxIteration");
    }
    
    /**
     * These helpers look up the shared factory or operator on every call instead of caching it.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    private TagFactory getTagFactory() {
        return  FactoryLookup.getTagFactory();
    }
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
    /**
     * The buffered context is tied to the given transaction context and wraps the real execution
     * context.
     */
    private BufferedExecutionContext createBufferedExecutionContext(DBOperation.TxContext context,
            ExecutionContext realExecutionContext) {
        return FactoryLookup.getBufferedExecutionContextFactory().create(context, realExecutionContext);
    }
}
