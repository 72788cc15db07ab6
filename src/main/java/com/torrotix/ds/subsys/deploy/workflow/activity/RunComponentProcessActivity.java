/*
 * Runs a component process as a child workflow for one component on one resource and agent, then
 * carries the child's outcome back into the parent workflow. Settings are kept as string
 * properties written by the constructors and setters. The process, component, template and
 * available-component lookups are derived from those properties, and some results are cached in
 * transient fields. execute checks the resource, agent, process, version and nesting depth inside
 * a database transaction, then builds a request spec. Submission of that spec is deferred to a
 * thread-local Batcher. The child resumes this activity at workflowFinished, which copies the
 * child's properties and records failures and notifications; cancel stops the child workflow
 * before the inherited cancellation runs.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.Exceptions;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.ReadableApplication;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestSpec;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestSpecBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.RuntimeCacheLookup;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.BufferedExecutionContext;
import com.torrotix.ds.subsys.deploy.workflow.NestedWorkflowHelper;
import com.torrotix.ds.subsys.notification.ChildWorkflowNotificationEvent;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

public class RunComponentProcessActivity
    extends AbstractRunProcessActivity
    implements ComponentInformer, AgentResolvingActivity {

    /**
     * Property key holding "true" or "false". It decides whether a faulted child makes this
     * activity fault (false) or only sets _SYS_FAILURE_CAUGHT (true).
     */
    public static final String ALLOW_FAILURE = "allowFailure";

    public static final String RUNTIME_CHILD_WORKFLOW_TRACE_ID = "childWorkflowTraceId";

    private static final Logger log = Logger.getLogger(RunComponentProcessActivity.class);
    private static final long serialVersionUID = 0L;
    /**
     * One Batcher per thread, created lazily by queueComponentProcessRequestCreation. It lets
     * every spec queued on that thread before the execution context's post-commit work runs go out
     * in a single submission.
     */
    private final static ThreadLocal<Batcher> batcher = new ThreadLocal<>();

    /**
     * Collects specs and hands them to DeployService in one call. Its life cycle is owned by the
     * execution context it was registered with: post-commit work submits the batch, and finally
     * work clears the thread-local so the next execution on this thread starts a fresh batch.
     */
    static class Batcher {
        List<ComponentProcessRequestSpec> batch = new ArrayList<>();

        void add(ComponentProcessRequestSpec spec) {
            this.batch.add(spec);
        }

        /**
         * Submits the whole list at once. The list is not cleared here; completeBatch drops the
         * Batcher itself, so specs are never submitted twice.
         */
        void executeBatch() {
            DeployService.getInstance().submitComponentProcessSpecBatch(this.batch);
        }

        /**
         * Clears the shared thread-local rather than this instance's list. After this, the next
         * queueComponentProcessRequestCreation on the thread creates and registers a new Batcher.
         */
        void completeBatch() {
            batcher.set(null);
        }

        /**
         * Method references bound to this instance. The instance that gets registered is therefore
         * the one whose list is later submitted and discarded.
         */
        Runnable getPostCommitWork() {
            return this::executeBatch;
        }

        Runnable getFinallyWork() {
            return this::completeBatch;
        }
    }

    /**
     * Shared by handleFault; faults raised in execute or workflowFinished are passed here with
     * this class's logger.
     */
    private final ActivityFaultHandler faultHandler =
        new ActivityFaultHandler(RunComponentProcessActivity.log);
    /**
     * Lazily filled by getComponentProcessLatestVersion and transient, so a deserialized activity
     * recomputes it on first use. Once set it is never refreshed for the life of this instance.
     */
    private transient ComponentProcess componentProcessLatestVersion;
    /**
     * Cache for getAvailableComponents. It is filled on the first call and reused afterwards,
     * whatever application later calls pass.
     */
    private transient List<Component> components;

    public RunComponentProcessActivity(UUID id) {
        super(id);
    }

    /**
     * Identifies the process by name only, so it is later looked up by name on each component.
     * Each entry of properties is stored with a "p:" prefix (key env becomes p:env), and each
     * draft entry with "draft_p:".
     */
    public RunComponentProcessActivity(String name, String componentProcessName,
            boolean allowFailure, Map<String, String> properties,
            Map<String, String> draftProperties) {
        super(name);

        setProperty("activity.componentProcess.name", componentProcessName);
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));
        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
        for (Map.Entry<String, String> property : draftProperties.entrySet()) {
            setProperty("draft_p:" + property.getKey(), property.getValue());
        }
    }

    /**
     * Fixes both the component and the process by id. The ids are written only when both arguments
     * are non-null; otherwise the activity has no process id, and getComponentProcessLatestVersion
     * returns null.
     */
    public RunComponentProcessActivity(String name, Component component,
            ComponentProcess componentProcess, boolean allowFailure,
            Map<String, String> properties, Map<String, String> draftProperties) {
        super(name);

        if (component != null && componentProcess != null) {
            setProperty("activity.componentProcess.id",
                    componentProcess.getId().toString());
            setProperty("activity.component.id", component.getId().toString());
        }
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));
        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
        for (Map.Entry<String, String> property : draftProperties.entrySet()) {
            setProperty("draft_p:" + property.getKey(), property.getValue());
        }
    }

    /**
     * Like the component constructor, but ties the process to a component template.
     * getComponentProcessLatestVersion then resolves the process through the template, because no
     * component id is stored.
     */
    public RunComponentProcessActivity(String name, ComponentTemplate template,
            ComponentProcess componentProcess, boolean allowFailure,
            Map<String, String> properties, Map<String, String> draftProperties) {
        super(name);

        if (template != null && componentProcess != null) {
            setProperty("activity.componentProcess.id",
                    componentProcess.getId().toString());
            setProperty("activity.component.template.id", template.getId().toString());
        }
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));
        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
        for (Map.Entry<String, String> property : draftProperties.entrySet()) {
            setProperty("draft_p:" + property.getKey(), property.getValue());
        }
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    public UUID getConfiguredComponentId() {
        return getUUIDProperty("activity.component.id");
    }

    /**
     * Returns null when no component id is configured. execute then takes the component id from
     * the runtime property instead.
     */
    public Component getConfiguredComponent() {
        Component component = null;
        UUID componentId = getConfiguredComponentId();
        if (componentId != null) {
            component = getComponentFactory().getComponentForId(componentId);
        }
        return component;
    }

    public UUID getConfiguredComponentTemplateId() {
        return getUUIDProperty("activity.component.template.id");
    }

    /**
     * The template is read as the system user, whatever the caller's permissions. The caller's
     * user is restored in finally even when the lookup throws.
     */
    public ComponentTemplate getConfiguredComponentTemplate() {
        ComponentTemplate componentTemplate = null;
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            UUID componentTemplateId = getConfiguredComponentTemplateId();
            if (componentTemplateId != null) {
                componentTemplate =
                    getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        return componentTemplate;
    }

    public String getConfiguredComponentProcessName() {
        return getProperty("activity.componentProcess.name");
    }

    /**
     * A configured name takes priority. Otherwise the name comes from the process found by id. The
     * result is null when neither a name nor an id is set, and name-based lookups in this class
     * receive that null as well.
     */
    public String getComponentProcessLatestVersionName() {
        String compProcName = getConfiguredComponentProcessName();
        if (compProcName == null) {
            ComponentProcess componentProcess = getComponentProcessLatestVersion();
            if (componentProcess != null) {
                compProcName = componentProcess.getName();
            }
        }
        return compProcName;
    }

    /**
     * Same precedence as above, but the fallback uses the process version selected for the given
     * snapshot.
     */
    public String getComponentProcessName(Snapshot snapshot) {
        String compProcName = getConfiguredComponentProcessName();
        if (compProcName == null) {
            compProcName = getComponentProcess(snapshot).getName();
        }
        return compProcName;
    }

    public UUID getConfiguredComponentProcessId() {
        return getUUIDProperty("activity.componentProcess.id");
    }

    /**
     * Fallback order is: the process on the configured component, then the process on that
     * component's template (or on the configured template when there is no component), then a
     * deleted stub from the factory. With an id configured, the result is therefore never null.
     * Without an id it returns null and nothing is cached.
     */
    public ComponentProcess getComponentProcessLatestVersion() {
        UUID componentProcessId = getConfiguredComponentProcessId();
        if (this.componentProcessLatestVersion == null && componentProcessId != null) {
            Component component = getConfiguredComponent();
            ComponentTemplate template;
            if (component != null) {
                template = component.getComponentTemplate();
                this.componentProcessLatestVersion =
                    getComponentProcessFactory().getComponentProcessForId(component,
                            componentProcessId);
            }
            else {
                template = getConfiguredComponentTemplate();
            }
            if ((this.componentProcessLatestVersion == null) && (template != null)) {
                this.componentProcessLatestVersion =
                    getComponentProcessFactory().getComponentProcessForTemplateAndId(template,
                            componentProcessId);
            }
            if (this.componentProcessLatestVersion == null) {
                this.componentProcessLatestVersion = getComponentProcessFactory().getDeletedStub();
            }
        }
        return this.componentProcessLatestVersion;
    }

    /**
     * Starts from the latest version. When a snapshot is given, that version is swapped for the
     * one the snapshot recorded for the process's path.
     */
    public ComponentProcess getComponentProcess(Snapshot snapshot) {
        ComponentProcess result = getComponentProcessLatestVersion();

        if (snapshot != null) {
            result = getComponentProcessSnapshotWants(result, snapshot);
        }

        return result;
    }

    /**
     * Unlike the non-draft lookup, a missing id or an unknown draft throws instead of falling back
     * to a stub. The snapshot adjustment then strips the draft path prefix inside
     * getComponentProcessSnapshotWants.
     */
    public ComponentProcess getComponentProcessDraft(Snapshot snapshot) {
        UUID componentProcessId = getConfiguredComponentProcessId();
        if (componentProcessId == null) {
            throw new RuntimeException(String.format(
                    "no component process ID configured: class=%s name=%s",
                    getClass().getName(), StringUtil.escapeJava(getName())));
        }
        ComponentProcess result =
            getComponentProcessFactory().getDraftComponentProcessForId(componentProcessId);
        if (result == null) {
            throw new RuntimeException(String.format(
                    "component process not found: class=%s name=%s id=%s",
                    getClass().getName(), StringUtil.escapeJava(getName()), componentProcessId));
        }
        if (snapshot != null) {
            result = getComponentProcessSnapshotWants(result, snapshot);
        }
        return result;
    }

    /**
     * Boolean.valueOf ignores case and maps null or any other text to false. So "TRUE" allows
     * failure, while a missing property or "yes" does not.
     */
    public boolean isAllowFailure() {
        return Boolean.TRUE.equals(Boolean.valueOf(getProperty(RunComponentProcessActivity.ALLOW_FAILURE)));
    }

    /**
     * new HashSet<UUID>() binds to the Set<UUID> overload below, which passes the latest process
     * as the specific process and an empty draft list.
     */
    public PropSheetDefTree getUnfilledProperties(Application application) {
        return getUnfilledProperties(application, null, new HashSet<UUID>());
    }

    public PropSheetDefTree getUnfilledProperties(Application application, Snapshot snapshot) {
        return getUnfilledProperties(application, snapshot, new HashSet<UUID>());
    }

    /**
     * The component list only matters when no process id is configured. In that case the latest
     * version is null and the per-component branch of the five-argument overload runs.
     */
    public PropSheetDefTree getUnfilledProperties(Application application, Snapshot snapshot,
            List<Component> componentsUsingDrafts) {
        ComponentProcess componentProcess = getComponentProcessLatestVersion();
        return getUnfilledProperties(application, snapshot, new HashSet<UUID>(), componentProcess,
                componentsUsingDrafts);
    }

    public Set<SecretPrompt> getUnfilledSecrets(Application application, Snapshot snapshot,
            List<Component> componentsUsingDrafts) {
        ComponentProcess componentProcess = getComponentProcessLatestVersion();
        return getUnfilledSecrets(application, snapshot, new HashSet<UUID>(), componentProcess,
                componentsUsingDrafts);
    }

    public PropSheetDefTree getUnfilledProperties(Application application, Snapshot snapshot,
            Set<UUID> filledActivities) {
        ComponentProcess componentProcess = getComponentProcessLatestVersion();
        return getUnfilledProperties(application, snapshot, filledActivities, componentProcess,
                new ArrayList<Component>());
    }

    /**
     * With a specific process, the child process reports its own unfilled properties, and this
     * activity only marks as ignored the names it supplies itself. Without one, the result merges
     * the unfilled properties of the named process on every available component, and draft
     * versions are used for components in envComponentsUsingDrafts.
     */
    public PropSheetDefTree getUnfilledProperties(Application application, Snapshot snapshot,
            Set<UUID> filledActivities, ComponentProcess specificComponentProcess,
            List<Component> envComponentsUsingDrafts) {
        PropSheetDefTree result = new PropSheetDefTree(getName(), null);

        if (specificComponentProcess != null) {
            // With a snapshot, the argument is replaced by the snapshot's version of the latest
            // configured process, not of the process that was passed in.
            if (snapshot != null) {
                specificComponentProcess =
                    getComponentProcessFactory().getSpecificVersionOfComponentProcess(
                            getComponentProcessLatestVersion(),
                            snapshot.getConfigurationVersionForPath(
                                getComponentProcessLatestVersion().getPersistenceData()
                                        .getPath()));
            }

            result =
                specificComponentProcess.getUnfilledProperties(getName(), snapshot,
                        filledActivities);

            // we don't add the unfilled properties in the tree to the result,
            // because this is taken care of by the child, however we do have
            // to ignore the properties that we provide, else they will be
            // prompted on the deploy page

            for (String propValueName : getPropertyNames()) {
                // Supplied values are stored as "p:name" but prompted as "name", so the prefix is
                // stripped before ignoring. Other property names, such as allowFailure, are
                // ignored unchanged.
                if (propValueName.startsWith("p:")) {
                    propValueName = propValueName.substring(2);
                }
                result.ignoreProperty(propValueName);
            }
        }
        else if (application != null) {
            List<Component> components = getAvailableComponents(application);

            for (Component component : components) {
                // contains relies on Component equality, so a component counts as using drafts
                // only if an equal instance appears in the list.
                boolean useDraft = envComponentsUsingDrafts.contains(component);
                ComponentProcess componentProcess =
                    getComponentProcessForComponent(component, useDraft);
                // A process not found by name on a component is skipped, so that component adds
                // nothing to the tree.
                if (snapshot != null && componentProcess != null) {
                    componentProcess =
                        getComponentProcessFactory().getSpecificVersionOfComponentProcess(
                                componentProcess,
                                snapshot.getConfigurationVersionForPath(
                                    componentProcess.getPersistenceData().getPath()));
                }
                if (componentProcess != null) {
                    result.addPropSheetDefTree(componentProcess.getUnfilledProperties(
                                component.getName(), snapshot, filledActivities));
                }
            }
        }

        return result;
    }

    /**
     * Same branch structure as getUnfilledProperties. In the specific case the secrets come
     * straight from the child process and no names are filtered out; in the per-component case the
     * prompts from all available components are collected into one set.
     */
    public Set<SecretPrompt> getUnfilledSecrets(Application application, Snapshot snapshot,
            Set<UUID> filledActivities, ComponentProcess specificComponentProcess,
            List<Component> envComponentsUsingDrafts) {
        Set<SecretPrompt> result = new HashSet<>();

        if (specificComponentProcess != null) {
            if (snapshot != null) {
                specificComponentProcess =
                    getComponentProcessFactory().getSpecificVersionOfComponentProcess(
                            getComponentProcessLatestVersion(),
                            snapshot.getConfigurationVersionForPath(
                                getComponentProcessLatestVersion().getPersistenceData()
                                        .getPath()));
            }

            result =
                specificComponentProcess.getUnfilledSecrets(snapshot, filledActivities);

            // we don't add the unfilled secrets in the set to the result, because this is taken care of by the child
        }
        else if (application != null) {
            List<Component> components = getAvailableComponents(application);

            for (Component component : components) {
                boolean useDraft = envComponentsUsingDrafts.contains(component);
                ComponentProcess componentProcess =
                    getComponentProcessForComponent(component, useDraft);
                if (snapshot != null && componentProcess != null) {
                    componentProcess =
                        getComponentProcessFactory().getSpecificVersionOfComponentProcess(
                                componentProcess,
                                snapshot.getConfigurationVersionForPath(
                                    componentProcess.getPersistenceData().getPath()));
                }
                if (componentProcess != null) {
                    result.addAll(componentProcess.getUnfilledSecrets(snapshot, filledActivities));
                }
            }
        }

        return result;
    }

    /**
     * synchronized so that execute and workflowFinished on one instance never run at once. The
     * result is handed out of the transaction lambda through a one-element array, because a lambda
     * cannot assign a local variable.
     */
    @Override
    public synchronized ExecutionStatus execute(ExecutionContext realExecutionContext)
            throws Exception {
        final ExecutionStatus[] outputResult = new ExecutionStatus[1];

        getDbOperator().runSync(null, txContext -> {
                // the continuation is created right at the beginning, before any early return
                final Continuation continuation =
                    realExecutionContext.continueAt("workflowFinished");

                // And the bufferedExecutionContext that we are going to use is also built up right away
                final BufferedExecutionContext bufferedExecutionContext =
                    createBufferedExecutionContext(txContext, realExecutionContext);

                // Flushing only at commit keeps reads made while the request is being assembled
                // from first pushing pending changes to the database.
                txContext.getSession().setHibernateFlushMode(FlushMode.COMMIT);

                ExecutionStatus result;


                // Lookups start as the system user. The user is switched to the request's user
                // once the request is loaded, and cleared in the finally block at the end.
                UserLookup.setUser(UserLookup.getSystemUser());

                try {
                    int depth = NestedWorkflowHelper.getDepth(bufferedExecutionContext);

                    ComponentProcessRequest compRequest = null;
                    ReadableApplication application = null;
                    final UUID appRequestId = getAppRequestId(bufferedExecutionContext);

                    ApplicationProcessRequest request;
                    Environment environment;

                    // A parent application request means this runs directly under an application
                    // process. Otherwise the request id names a component request, and its parent
                    // application request, if any, supplies the snapshot.
                    if (appRequestId != null) {
                        request = getDeployRuntimeFactory()
                                .getApplicationProcessRequestWithoutSecurity(
                                        appRequestId);
                        UserLookup.setUser(request.getUser());
                        Application tempApp = request.getApplication();
                        application = RuntimeCacheLookup.getApplicationCache()
                                .getCached(tempApp);

                        environment = request.getEnvironment();
                    }
                    else {
                        // could have been called from a component process level
                        final UUID compRequestId =
                            getCompRequestId(bufferedExecutionContext);
                        compRequest = getDeployRuntimeFactory()
                                .getComponentProcessRequestWithoutSecurity(compRequestId);
                        UserLookup.setUser(compRequest.getUser());
                        request = compRequest.getParentRequest();

                        environment = compRequest.getEnvironment();
                    }

                    Snapshot snapshot = null;
                    if (request != null) {
                        snapshot = request.getSnapshot();
                    }

                    Component component = getConfiguredComponent();
                    if (component == null) {
                        UUID componentId = getComponentId(bufferedExecutionContext);
                        component = getComponentFactory().getComponentForId(componentId);
                    }

                    // The draft choice is made per environment and component, and it decides how
                    // the process is resolved below.
                    boolean shouldUseDraft = environment.shouldUseDraftForComponent(component);

                    UUID agentId = getAgentId(bufferedExecutionContext);
                    UUID agentPoolId = getAgentPoolId(bufferedExecutionContext);
                    UUID resourceId = getResourceId(bufferedExecutionContext);

                    // Captured after the request's user has been set, so the permission checks on
                    // the resource and agent run as that user, not as the system user.
                    SecurityUser currentUser = getUser();

                    Resource resource = null;
                    // Only the load itself runs as the system user. assertExecute below is checked
                    // as the restored request user.
                    UserLookup.setUser(UserLookup.getSystemUser());
                    try {
                        resource = getResourceFactory().getResourceForId(resourceId);
                    }
                    finally {
                        UserLookup.setUser(currentUser);
                    }
                    // Written back as a runtime property so it is visible in this activity's
                    // runtime state.
                    bufferedExecutionContext.setRuntimeProperty("activity.resource.id",
                            resourceId.toString());
                    resource.assertExecute();

                    Agent agent = null;
                    AgentPool rootAgentPool = resource.getRootAgentPool();

                    // The chosen agent is used only when no pool was chosen, or when the chosen
                    // pool is the resource's root pool; otherwise the resource's own agent is
                    // resolved.
                    if (agentPoolId == null || (rootAgentPool != null && rootAgentPool.getId().equals(agentPoolId))) {
                        if (RunComponentProcessActivity.log.isDebugEnabled()) {
                            RunComponentProcessActivity.log.debug("Found Agent ID : " + agentId);
                        }
                        agent = resolveAgent(resource, realExecutionContext, agentId);
                    }
                    else {
                        agent = resolveAgent(resource, realExecutionContext, null);
                    }
                    agent.assertExecute();

                    ComponentProcess componentProcess =
                        getComponentProcessForExecution(component, snapshot, shouldUseDraft);

                    // With a snapshot attached, a deleted process is still run as the snapshot
                    // recorded it. Without one, a missing or deleted process closes the activity
                    // with the reason "componentProcessDeleted".
                    if (isProcessGhostedAndNotAttachedToSnapshot(request, componentProcess)) {
                        bufferedExecutionContext.setRuntimeProperty(
                            "activity.not.needed",
                            "componentProcessDeleted");
                        result = ExecutionStatus.CLOSED;
                    }
                    else {
                        bufferedExecutionContext.setRuntimeProperty(
                            "activity.componentProcess.id",
                            componentProcess.getId().toString());

                        if (!componentProcess.userCanExecute(component)) {
                            throw new RuntimeException(
                                "User was not in the proper role in order to run this process.");
                        }

                        // The component set is checked only when an application request exists.
                        // Runs that start from a component request skip this check.
                        if ((application != null)
                                && !application.getComponentIdSet().contains(component.getId())) {
                            // the component is no longer part of the application
                            bufferedExecutionContext.setRuntimeProperty(
                                "activity.not.needed",
                                "componentNotInApp");
                            result = ExecutionStatus.CLOSED;
                        }
                        else if (!agent.isOnline()) {
                            bufferedExecutionContext.setRuntimeProperty(
                                "activity.not.needed",
                                "offline");
                            result = ExecutionStatus.CLOSED;

                            final ApplicationProcess appProc =
                                request != null ? request.getApplicationProcess() : null;
                            if (appProc != null) {
                                if (appProc.getOfflineAgentHandling()
                                        == ApplicationProcess.OfflineAgentHandling.FAIL_BUT_CONTINUE
                                    ||
                                    appProc.getOfflineAgentHandling()
                                        == ApplicationProcess.OfflineAgentHandling.PRE_EXECUTION_CHECK) {
                                    String message = "Failing activity due to offline agent: "
                                        + agent.getName();
                                    RunComponentProcessActivity.log.error(message);
                                    bufferedExecutionContext.setRuntimeProperty(
                                            "activity.fault.message",
                                            message);
                                    bufferedExecutionContext.setExecutionStatus(
                                        ExecutionStatus.FAULTING);
                                }
                            }
                        }
                        else {
                            // The depth check comes before any version lock or spec is created, so
                            // a rejected nesting leaves no side effects.
                            if (NestedWorkflowHelper
                                .isWorkflowNestedTooDeeply(bufferedExecutionContext)) {
                                throw new TranslatableException(
                                    "No further subprocesses can be started. " +
                                    "Processes cannot start subprocesses beyond a max depth of %s",
                                    NestedWorkflowHelper.MAX_DEPTH);
                            }

                            UUID environmentId = getEnvironmentId(bufferedExecutionContext);
                            bufferedExecutionContext.setRuntimeProperty(
                                "activity.application.environment.id", environmentId.toString());

                            UUID versionId = getVersionId(bufferedExecutionContext);
                            Version version = null;
                            if (versionId != null) {
                                version = getVersionFactory().getVersionForId(versionId);
                                // The version's property sheet definitions are locked only when a
                                // version id is present. The requirement check below then rejects
                                // a missing, archived or importing version for processes that take
                                // one.
                                FactoryLookup.getVersionFactory().lockVersionPropSheetDefsForDeployment(version);
                                bufferedExecutionContext.setRuntimeProperty(
                                    "activity.version.id", versionId.toString());
                            }

                            // grab the property context using the parent
                            // workflow's context so that we can get the
                            // iteration values out of the process request
                            PropertyContextHelper propCtxHelper = getPropertyContextHelper();
                            PropertyContext propContext =
                                propCtxHelper.getPropertyContext(bufferedExecutionContext);

                            // The checks run in a fixed order: missing version, then archived,
                            // then still importing. The first that matches decides the error.
                            if (componentProcess.isTakesVersion()) {
                                if (version == null) {
                                    throw new RuntimeException(
                                                "Component Process: "
                                                        + componentProcess.getName()
                                                        + " run on Component "
                                                        + component.getName()
                                                        + " requires a version to run.");
                                }
                                else if (version.isArchived()) {
                                    throw new TranslatableException(
                                        "Cannot run this process using a version which has been archived. Version: %s",
                                        version.getName());
                                }
                                else if (version.isImporting()) {
                                    throw new TranslatableException(
                                        "Cannot run this process using a version which is still importing. Version: %s",
                                        version.getName());
                                }
                            }

                            ComponentProcessRequestSpecBuilder builder =
                                newComponentRequestSpecBuilder();
                            builder.setUser(getUser());
                            builder.setComponent(component);
                            builder.setCompProc(componentProcess);
                            builder.setEnvironment(environment);
                            builder.setResource(resource);
                            builder.setParentCompProcRequest(compRequest);
                            builder.setVersion(version);
                            builder.setAgent(agent);
                            // Maintenance mode is always overridden for child requests started
                            // here.
                            builder.setOverrideMaintenanceMode(true);

                            // Values from the property context are merged over this map, so a path
                            // value wins over one from getProperties under the same key.
                            Map<String, String> requestProperties =
                                getProperties(componentProcess, shouldUseDraft);

                            // With a fixed component, only properties addressed by the activity
                            // name apply. Otherwise the component-scoped path "Install/web"
                            // (activity Install, component web) is merged first and "Install"
                            // second, so the bare activity name wins on a clash.
                            if (getConfiguredComponent() != null) {
                                // get the properties for the component process
                                // for during "snapshot" processes
                                requestProperties.putAll(
                                        propContext.getPropertiesByPath(getName()));
                            }
                            else {
                                requestProperties.putAll(propContext
                                        .getPropertiesByPath(getName() + "/" + component.getName()));

                                // also take the properties addressed by the activity name alone
                                requestProperties.putAll(propContext.getPropertiesByPath(getName()));
                            }

                            // Resource and Agent properties should be available in
                            // the context of the new component process, so we need
                            // to build a context containing them based on the
                            // component the new component process is being run against
                            PropertyContext transientContext =
                                propCtxHelper.mapPropertyContext(component,
                                        Collections.<String, String>emptyMap());
                            propCtxHelper.addResourceAndAgentProperties(transientContext,
                                    resource, agent);
                            Map<String, String> props =transientContext
                                .getPropertyResolutionMap().getUnmodifiableInsecureInnerMap();

                            // Resource and agent properties become extra properties of the parent
                            // context before resolution, so request values may refer to them.
                            propContext.setExtraProperties(props);

                            ActivityPropertyHelper propertyHelper =
                                new ActivityPropertyHelper(propContext, bufferedExecutionContext);
                            requestProperties =
                                propertyHelper.getResolvedProperties(requestProperties, true);

                            // Secrecy is decided by value: a property is marked secure if its
                            // resolved value equals any known secure value, including iteration
                            // secrets, or if the process defines it as secure.
                            SecurePropSet secureValues = new SecurePropSet(propContext.getSecureValues());
                            secureValues.addAll(propertyHelper.getIterationSecureValues().getUnmodifiableUnencryptedSet());

                            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                                String name = property.getKey();
                                String value = property.getValue();
                                boolean secure = secureValues.contains(value);
                                PropDef propDef = componentProcess.getPropDefInTreeByName(name, snapshot);
                                if (propDef != null) {
                                    secure = secure || propDef.isSecure();
                                }
                                builder.setProperty(name, value, secure);
                            }

                            // handle the special children properties
                            builder.setDepth(depth + 1);
                            builder.setParentWorkflowId(bufferedExecutionContext.getWorkflow()
                                    .getId());

                            if (request != null) {
                                builder.setParentAppProcRequest(request);
                            }
                            // The continuation created at the start names workflowFinished, so the
                            // child's completion resumes this activity there.
                            builder.setContinuation(continuation);

                            // Pass on the external secrets map, if there is one
                            final SecurePropMap esm =
                                (SecurePropMap) bufferedExecutionContext
                                        .getRuntimeDataEntry("UCD_EXTERNAL_SECRETS");
                            if (esm != null) {
                                builder.setExternalSecretProperties(esm.getUnmodifiableInsecureInnerMap());
                            }

                            final ComponentProcessRequestSpec spec = builder.build();

                            // The spec is not queued until this transaction commits. The queuing
                            // itself joins the thread's batch, which is submitted in the real
                            // context's own post-commit work.
                            txContext.queuePostCommitWork(() -> queueComponentProcessRequestCreation(realExecutionContext, spec));

                            // The request id comes from the spec, so it is recorded before the
                            // request is submitted. workflowFinished and cancel find the child
                            // through it.
                            bufferedExecutionContext.setRuntimeProperty("activity.comp.request.id",
                                    spec.getRequestId().toString());
                            // EXECUTING leaves the activity waiting for the continuation instead
                            // of finishing.
                            result = ExecutionStatus.EXECUTING;
                        }
                    }
                }
                finally {
                    // The user is cleared rather than restored, whatever it was when execute
                    // began.
                    UserLookup.setUser(null);
                }

                outputResult[0] = result;
        }).syncUninterruptibly();

        return outputResult[0];
    }

    /**
     * Protected factory method, so a subclass can supply its own builder.
     */
    protected ComponentProcessRequestSpecBuilder newComponentRequestSpecBuilder() {
        return new ComponentProcessRequestSpecBuilder();
    }

    private UUID getVersionId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.version.id");
    }

    private UUID getEnvironmentId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.application.environment.id");
    }

    private UUID getAgentId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("agent.id");
    }

    private UUID getAgentPoolId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.agent.pool.id");
    }

    private UUID getResourceId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.resource.id");
    }

    private UUID getComponentId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.component.id");
    }

    private UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }

    private UUID getCompRequestId(ExecutionContextState executionContext) {
        return executionContext
                .getUUIDRuntimeProperty("activity.comp.request.id");
    }

    /**
     * Id of this workflow's property context. It is the parent-side target for child group
     * mappings and failure flags.
     */
    private UUID getPropContextId(ExecutionContextState executionContext) {
        return executionContext
                .getUUIDRuntimeProperty("property.context.id");
    }

    protected SecurityUser getUser() {
        return UserLookup.getUser();
    }

    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }

    /**
     * Returns false whenever the parent request carries a snapshot, even if the process is null or
     * deleted. Otherwise a null process counts as ghosted and a non-null one is ghosted only when
     * deleted.
     */
    private boolean isProcessGhostedAndNotAttachedToSnapshot(ApplicationProcessRequest parentRequest, ComponentProcess process) {
        if (parentRequest != null && parentRequest.getSnapshot() != null) {
            return false;
        }

        if (process == null) {
            return true;
        }
        return process.isDeleted();
    }

    /**
     * Runs when the child workflow completes. A child with an error property but no trace id, or
     * with a FAULTED result, sets hasFailures on the parent and either throws or sets
     * _SYS_FAILURE_CAUGHT, depending on isAllowFailure. A CANCELED result starts cancellation of
     * this activity. Any other outcome closes it.
     */
    public synchronized ExecutionStatus workflowFinished(ExecutionContext realExecutionContext) {
        final ExecutionStatus[] outputResult = new ExecutionStatus[1];

        getDbOperator().runSync(null, txContext -> {
                final BufferedExecutionContext bufferedExecutionContext =
                    createBufferedExecutionContext(txContext, realExecutionContext);

                ExecutionStatus result = ExecutionStatus.CLOSED;

                if (RunComponentProcessActivity.log.isDebugEnabled()) {
                    RunComponentProcessActivity.log.debug("Child workflow of RunComponentProcessActivity "
                            + getId() + " COMPLETE");
                }

                ComponentProcessRequest compRequest = null;
                PropertyContext thisPropertyContext = null;
                boolean cancelling = false;

                SecurityUser user = null;
                try {
                    // The caller's user is saved so the finally block can restore it; execute, by
                    // contrast, clears the user.
                    user = UserLookup.getUser();
                    UserLookup.setUser(UserLookup.getSystemUser());

                    UUID compRequestId = getCompRequestId(bufferedExecutionContext);
                    compRequest =
                        getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
                    UUID thisPropertyContextId = getPropContextId(bufferedExecutionContext);
                    thisPropertyContext =
                        getDeployRuntimeFactory().getPropertyContextForId(thisPropertyContextId);

                    // copy over the properties from the child property context to the 'parent' that called it
                    PropertyContext childPropertyContext = compRequest.getContext();

                    PropSheet childPropSheet = childPropertyContext.getPropSheet();

                    String resourceName = compRequest.getResource().getName();

                    String actName = getName();
                    // The child's sheet is mapped under activity name, a dash, then resource name.
                    // Activity Deploy on resource web1 gives "Deploy-web1", which keeps one group
                    // per resource when the activity runs on several.
                    String prefix = actName + "-" + resourceName;

                    txContext.getSession()
                            .save(new PropertyContextGroupMapping(thisPropertyContext,
                                    prefix,
                                    childPropSheet));

                    // Copying into the cached parent map is controlled by system configuration.
                    // The group mapping saved above is stored either way.
                    if (SystemConfiguration.getInstance()
                            .shouldCopyChildPropertiesToParentContext()) {
                        getPropertyContextHelper().addPropertiesToCachedMap(
                                bufferedExecutionContext,
                                childPropertyContext, prefix);
                    }

                    // if there was a fault in the child workflow, regardless of allow failures,
                    // we need to set the failure property
                    UUID traceId = compRequest.getTraceId();
                    String propertyError = compRequest.getPropSheet().getPropValue(
                            "error");

                    // A child that never got a trace id but has a non-empty error is treated as
                    // failed before it started. An empty string counts as no error.
                    if ((traceId == null) && (propertyError != null)
                            && !propertyError.equals("")) {
                        setFailurePropertyForParent(bufferedExecutionContext);

                        if (!isAllowFailure()) {
                            throw new Exception("Execution of child workflow failed.");
                        }
                        else {
                            bufferedExecutionContext.setRuntimeProperty(
                                "_SYS_FAILURE_CAUGHT", "true");
                        }
                    }
                    else if (traceId != null) {
                        // Child warnings are added to the parent count unless this activity
                        // ignores them, whatever the child's result.
                        if (!isIgnoreChildWarnings()) {
                            bufferedExecutionContext.incrementWarningCount(compRequest
                                    .getWorkflowMetadata().getWarningCount());
                        }
                        if (compRequest.getResult() == ExecutionResult.FAULTED) {
                            setFailurePropertyForParent(bufferedExecutionContext);

                            if (!isAllowFailure()) {
                                throw new Exception("Execution of child workflow failed.");
                            }
                            else {
                                bufferedExecutionContext.setRuntimeProperty(
                                    "_SYS_FAILURE_CAUGHT",
                                        "true");
                            }
                        }
                        else if (compRequest.getResult() == ExecutionResult.CANCELED) {
                            cancelling = true;
                            sendChildNotification(thisPropertyContext, compRequest,
                                    ExecutionStatus.CLOSED, ExecutionResult.CANCELED);
                            bufferedExecutionContext
                                    .setExecutionStatus(ExecutionStatus.CANCELING);
                            // The inherited cancel is queued as post-commit work. Its status is
                            // written into outputResult after the transaction commits, in place of
                            // the CLOSED stored at the end of the lambda.
                            txContext.queuePostCommitWork(() -> {
                                try {
                                    outputResult[0] = RunComponentProcessActivity.super.cancel(realExecutionContext);
                                } catch (Exception e1) {
                                    Exceptions.throwIt(e1);
                                }
                            });
                        }
                    }
                    else {
                        RunComponentProcessActivity.log
                            .error("Got completed event without a trace or error property!");
                    }

                    // Success is also reported for results other than FAULTED and CANCELED, and
                    // for the logged case with neither trace nor error. The "failed" exceptions
                    // above skip this line and reach the catch, which reports FAULTED.
                    if (!cancelling) {
                        sendChildNotification(thisPropertyContext, compRequest,
                                ExecutionStatus.CLOSED, ExecutionResult.SUCCEEDED);
                    }
                }
                catch (Exception e) {
                    // No notification is possible if the failure came before the child request was
                    // loaded. The exception is rewrapped, keeping its message and cause.
                    if (compRequest != null) {
                        sendChildNotification(thisPropertyContext, compRequest,
                                ExecutionStatus.CLOSED, ExecutionResult.FAULTED);
                    }
                    throw new Exception(e.getMessage(), e);
                }
                finally {
                    UserLookup.setUser(user);
                }

                outputResult[0] = result;
        }).syncUninterruptibly();

        return outputResult[0];
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return this.faultHandler.handleFault(executionContext, fault);
    }

    private BufferedExecutionContext createBufferedExecutionContext(DBOperation.TxContext context,
            ExecutionContext realExecutionContext) {
        return FactoryLookup.getBufferedExecutionContextFactory()
                .create(context, realExecutionContext);
    }

    /**
     * Takes a locked property context so the flag write does not race other writers. Inside a
     * resource iteration named servers, it sets both "servers/hasFailures" and the plain
     * "hasFailures" to "true".
     */
    private void setFailurePropertyForParent(ExecutionContextState executionContext) {
        UUID contextId = getPropContextId(executionContext);
        PropertyContext context =
            getDeployRuntimeFactory().getLockedPropertyContextForId(contextId);

        String iteratorName = executionContext.getRuntimeProperty(
                "resource.iterator.name");
        if (iteratorName != null) {
            String statusPropertyName = iteratorName + "/hasFailures";
            context.getPropSheet().setPropValue(statusPropertyName, "true");
        }

        context.getPropSheet().setPropValue("hasFailures",
                "true");
    }

    /**
     * Clears the thread-local Batcher without submitting it.
     */
    protected void clearBatcherForTest() {
        batcher.set(null);
    }

    /**
     * The trace id is read in its own transaction, and the child workflow is cancelled after that
     * transaction ends. Without a request id or trace id, only the inherited cancellation runs.
     */
    @Override
    protected ExecutionStatus cancel(final ExecutionContext executionContext) {
        final UUID[] traceId = new UUID[1];
        getDbOperator().runSync(null, txContext -> {
            final UUID compRequestId = getCompRequestId(executionContext);

            if (compRequestId != null) {
                ComponentProcessRequest compRequest =
                    getDeployRuntimeFactory().getComponentProcessRequestWithoutSecurity(
                            compRequestId);

                if (compRequest != null) {
                    traceId[0] = compRequest.getTraceId();
                }
            }
        }).syncUninterruptibly();


        if (traceId[0] != null) {
            WorkflowRuntime workflowRuntime =
                ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
            workflowRuntime.cancelWorkflow(traceId[0]);
        }
        return super.cancel(executionContext);
    }

    /**
     * Sends nothing unless this context's sheet has both child-status-put-url and
     * child-status-message. The event uses the child's context together with the given status and
     * result.
     */
    private void sendChildNotification(PropertyContext context,
            ComponentProcessRequest newCompRequest, ExecutionStatus status,
            ExecutionResult result) {
        if (context != null) {
            if (context.getPropSheet() != null) {
                String childPutUrl =
                    context.getPropSheet().getPropValue("child-status-put-url");
                String childMessage =
                    context.getPropSheet().getPropValue("child-status-message");

                if ((childPutUrl != null) && (childMessage != null)) {
                    Event startedEvent =
                        new ChildWorkflowNotificationEvent(newCompRequest.getContext(),
                                childPutUrl, childMessage, status, result);
                    NotificationService.getInstance().sendEvent(startedEvent);
                }
            }
        }
    }

    /**
     * Either the single configured component or, failing that, whatever the nearest informing
     * ancestor reports. A missing ancestor throws. The list is cached on first use and a copy is
     * returned, so callers cannot change the cache.
     */
    @Override
    public List<Component> getAvailableComponents(Application application) {
        if (this.components == null) {
            this.components = new ArrayList<>();

            Component component = getConfiguredComponent();
            if (component != null) {
                this.components.add(component);
            }
            else {
                ComponentInformer informer = getComponentInformer();
                if (informer == null) {
                    throw new RuntimeException(String.format(
                            "cannot locate component informer: class=%s name=%s",
                            getClass().getName(), StringUtil.escapeJava(getName())));
                }

                this.components.addAll(informer.getAvailableComponents(application));
            }
        }

        return new ArrayList<>(this.components);
    }

    @Override
    public boolean canInformForMultipleComponents() {
        // Defers to the nearest ancestor informer, and answers false when there is none.
        ComponentInformer informer = getComponentInformer();
        if (informer != null) {
            return informer.canInformForMultipleComponents();
        }
        return false;
    }

    /**
     * Looks up the named process once per distinct key within this call. A template path is tried
     * before the component's own path, and a fetched process is stored under the last key tried,
     * so components sharing that key reuse it. The result maps every input component, including
     * those whose lookup gave null.
     */
    public Map<Component, ComponentProcess> getComponentProcessForComponents(
            List<Component> components) {
        String path = null;
        Map<String, ComponentProcess> pathToComponentProcess =
            new HashMap<>();
        Map<Component, ComponentProcess> componentToComponentProcess =
            new HashMap<>();
        for (Component component : components) {
            ComponentProcess componentProcess = null;
            if (component.getComponentTemplate() != null) {
                path = component.getComponentTemplate().getPath() + "/processes/%";
                componentProcess = pathToComponentProcess.get(path);
            }
            if (componentProcess == null) {
                path = component.getPath() + "/processes/%";
                componentProcess = pathToComponentProcess.get(path);
            }
            if (componentProcess == null) {
                componentProcess =
                    getComponentProcessFactory().getComponentProcessForNameByMetadata(
                            component, getComponentProcessLatestVersionName());
                pathToComponentProcess.put(path, componentProcess);
            }
            componentToComponentProcess.put(component, componentProcess);
        }
        return componentToComponentProcess;
    }

    /**
     * Uses the configured or latest-version process name, in draft or released form.
     */
    private ComponentProcess getComponentProcessForComponent(Component component,
            boolean getDraft) {
        if (getDraft) {
            return getComponentProcessFactory().getDraftComponentProcessForNameByMetadata(
                    component, getComponentProcessLatestVersionName());
        }
        return getComponentProcessFactory().getComponentProcessForNameByMetadata(
                component, getComponentProcessLatestVersionName());
    }

    /**
     * A snapshot version of -1 (the process did not exist then) or one equal to the source's
     * relative version keeps the source. Any other number loads the process at that path and
     * version.
     */
    private ComponentProcess getComponentProcessSnapshotWants(ComponentProcess source,
            Snapshot snapshot) {
        if (snapshot == null) {
            return source;
        }

        String path = source.getPersistenceData().getPath();
        if (source instanceof DraftComponentProcess) {
            path = path.substring(6); //the first six characters of a Draft Comp Proc path are "draft/" -- need to get rid of that for a snapshot lookup
        }
        Integer version = snapshot.getConfigurationVersionForPath(path);

        if ((version.intValue() == -1)
                || (version.intValue() == source.getPersistenceData().getRelativeVersion())) {
            // use the latest -- either because we are doing the latest, or this
            // component process didn't exist at the time of the snapshot
            return source;
        }

        source = getComponentProcessFactory().getComponentProcessForPath(path, version);

        return source;
    }

    public void setComponentId(UUID id) {
        setProperty("activity.component.id", id.toString());
    }

    public void setComponentProcessId(UUID id) {
        setProperty("activity.componentProcess.id", id.toString());
    }

    /**
     * Without a configured name, the process is found by id, as a draft or for the snapshot. With
     * a name, it is found on this component and then adjusted for the snapshot. A template process
     * draft is rejected when the component is locked to a template version.
     */
    ComponentProcess getComponentProcessForExecution(Component component,
            Snapshot snapshot, boolean shouldUseDraft) {
        ComponentProcess componentProcess = null;
        String componentProcessName = getConfiguredComponentProcessName();
        if (componentProcessName == null) {
            if (shouldUseDraft) {
                componentProcess = getComponentProcessDraft(snapshot);
                if (component.isComponentTemplateVersionLocked()) {
                    if (componentProcess.getComponentTemplateId() != null) {
                        throw new TranslatableException("Cannot deploy a component template process draft for a component locked to a specific version of the component template");
                    }
                }
            }
            else {
                componentProcess = getComponentProcess(snapshot);
            }
        }
        else {
            ComponentProcess latestComponentProcess = null;
            if (shouldUseDraft) {
                latestComponentProcess =
                    getComponentProcessFactory().getDraftComponentProcessForNameByMetadata(
                            component, componentProcessName);
                if (component.isComponentTemplateVersionLocked()) {
                    if (latestComponentProcess.getComponentTemplateId() != null) {
                        throw new TranslatableException("Cannot deploy a component template process draft for a component locked to a specific version of the component template");
                    }
                }
            }
            else {
                latestComponentProcess =
                    getComponentProcessFactory().getComponentProcessForNameByMetadata(
                            component, componentProcessName);
            }
            componentProcess = getComponentProcessSnapshotWants(latestComponentProcess, snapshot);
        }
        return componentProcess;
    }

    /**
     * Factories and the database operator are fetched on each call rather than kept in fields, so
     * nothing is captured when this activity is serialized.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

    /**
     * The first call on a thread creates the Batcher and registers its submit and clear work with
     * this context. Later calls on the same thread, before that finally work runs, only add their
     * spec, so all of them are submitted together.
     */
    private void queueComponentProcessRequestCreation(ExecutionContext context, ComponentProcessRequestSpec spec) {
        Batcher b = batcher.get();
        if (b == null) {
            b = new Batcher();
            context.queueFinallyWork(b.getFinallyWork());
            context.queuePostCommitWork(b.getPostCommitWork());

            batcher.set(b);
        }
        b.add(spec);
    }

    /**
     * Walks up the parent chain and stops at the first ancestor that is a ComponentInformer. It
     * returns null when there is none.
     */
    private ComponentInformer getComponentInformer() {
        ComponentInformer result = null;

        Activity parent = getParentActivity();
        while (parent != null && result == null) {
            if (parent instanceof ComponentInformer) {
                result = (ComponentInformer) parent;
            }
            else {
                parent = parent.getParentActivity();
            }
        }

        return result;
    }
}
