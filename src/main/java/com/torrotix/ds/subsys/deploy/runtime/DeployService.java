/*
 * Submits and starts deployment work: deployment triggers, application process requests, component
 * process requests, approvals and external approval workflows. Application requests go through
 * prepareApplicationProcessRequest. It validates the request, builds unsaved approval and calendar
 * entities, and commits them. It may lock the snapshot. It then hands off to either queueApproval
 * or queueExternalApproval, and the second ends in queueRequest. Workflows are never started
 * inside the creating transaction: each start is queued as post-commit work, so the persisted ids
 * and workflow ids already exist when the workflow runs. The thread's current user (UserLookup) is
 * switched around many steps, and each method restores or resets it in a finally block.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.I18nException;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.DeploymentTrigger;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestRunner;
import com.torrotix.ds.subsys.deploy.workflow.listeners.ApprovalWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.listeners.ExternalApprovalWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.ProcessService;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.MaintenanceModeHelper;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ExternalApprovalCompletedEvent;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;
import org.hibernate.Session;

public class DeployService {
    private static final Logger log = Logger.getLogger(DeployService.class);
    
    /**
     * Eagerly built shared instance returned by getInstance. setInstance swaps it for every later
     * caller, with no synchronization around the static field.
     */
    private static DeployService instance = new DeployService();
    
    /**
     * Used by the two component-spec submission methods. The two approval-completion methods
     * construct ComponentProcessRequestProcessor directly instead of going through this factory.
     */
    private final ComponentProcessRequestProcessorFactory componentProcessRequestProcessorFactory;
    private final BlockingQueue<Runnable> pluginWorkQueue;
    private final ThreadPoolExecutor pluginExecutor;
    private final SecuritySchemaHelper securitySchemaHelper;
    /**
     * Asked for a helper on every getMaintenanceModeHelper call, so with the default
     * MaintenanceModeHelper::new each maintenance check gets a fresh helper.
     */
    private final Supplier<MaintenanceModeHelper> maintenanceModeHelper;
    private final ProcessService processService;

    public static DeployService getInstance() {
        return instance;
    }
    
    public static void setInstance(DeployService replacement) {
        instance = replacement;
    }
    
    /**
     * Exists so a different processor creator can be passed to the package-private constructor;
     * the default just calls the no-arg constructor.
     */
    static class ComponentProcessRequestProcessorFactory {
        ComponentProcessRequestProcessor create() {
            return new ComponentProcessRequestProcessor();
        }
    }

    /**
     * Create a new deploy service.
     */
    DeployService() {
        // Wires the default collaborators: the processor factory, a supplier that builds a new
        // helper on each call, and the shared security helper and process service.
        this(new ComponentProcessRequestProcessorFactory(),
             MaintenanceModeHelper::new,
             SecuritySchemaHelper.getInstance(),
             ProcessService.getInstance());
    }

    /**
     * Each dependency is stored and then checked, so a null argument fails with
     * NullPointerException at construction rather than on first use.
     */
    @SuppressWarnings("hiding")
    DeployService(ComponentProcessRequestProcessorFactory componentProcessRequestProcessorFactory,
                  Supplier<MaintenanceModeHelper> maintenanceModeHelper,
                  SecuritySchemaHelper securitySchemaHelper,
                  ProcessService processService) {
        super();
        
        this.componentProcessRequestProcessorFactory = componentProcessRequestProcessorFactory;
        Objects.requireNonNull(this.componentProcessRequestProcessorFactory);
        
        this.maintenanceModeHelper = maintenanceModeHelper;
        Objects.requireNonNull(this.maintenanceModeHelper);
        
        this.securitySchemaHelper = securitySchemaHelper;
        Objects.requireNonNull(this.securitySchemaHelper);
        
        this.processService = processService;
        Objects.requireNonNull(this.processService);
        
        
        // The queue is unbounded, so submitted plugin tasks wait here whenever the core threads
        // are busy.
        this.pluginWorkQueue = new LinkedBlockingQueue<Runnable>();
        // Daemon threads named from "PluginCompleter", so idle or running plugin completers do not
        // keep the JVM alive.
        ThreadFactory pluginThreadFactory = new NamedThreadFactory("PluginCompleter", NamedThreadFactory.ThreadMode.DAEMON);
        this.pluginExecutor = new ThreadPoolExecutor(10, 20, 300, TimeUnit.SECONDS,
                pluginWorkQueue, pluginThreadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * Submit a piece of work to the plugin executor.
     */
    public void submitPluginTask(Runnable task) {
        // Returns at once; the task runs later on one of the PluginCompleter threads.
        this.pluginExecutor.execute(task);
    }

    /**
     * Like submitApplicationProcessRequest, but it also creates a DeploymentRequest and returns
     * that rather than the application process request.
     */
    public DeploymentRequest submitDeploymentRequest(ApplicationProcessRequestBuilder builder)
    throws CalendarEntryOnBlackoutException {
        // The maintenance check applies only to immediate submissions; a request with a schedule
        // date passes through even while maintenance mode is on.
        if (builder.getScheduleDate() == null) {
            this.getMaintenanceModeHelper().checkMaintenanceMode(builder.getUser(), "Unable to submit deployment request due to maintenance mode");
        }
        
        ApplicationProcessRequest request = prepareApplicationProcessRequest(builder, true);
        
        return request.getDeploymentRequest();
    }
    
    /**
     * Schedule an Application Process Request.
     */
    public ApplicationProcessRequest submitApplicationProcessRequest(
            ApplicationProcessRequestBuilder builder)
            throws CalendarEntryOnBlackoutException {
        // Unlike submitDeploymentRequest, this checks maintenance mode even for scheduled
        // requests, and it creates no deployment request.
        this.getMaintenanceModeHelper().checkMaintenanceMode(builder.getUser(), "Unable to submit application process request due to maintenance mode");
        
        return prepareApplicationProcessRequest(builder, false);
    }
    
    /**
     * Submit the application process configured on a deployment trigger for the given version.
     */
    public void submitApplicationProcessRequest(DeploymentTrigger trigger, Version version) {
        // Kept so the finally block can put the caller's user back after the work has run as the
        // trigger's executing user.
        SecurityUser originalUser = UserLookup.getUser();
        SecurityUser executingUser = trigger.getExecutingUser();
        Component component = trigger.getComponent();
        Environment environment = trigger.getEnvironment();
        Application app = environment.getApplication();
        ApplicationProcess appProc = null;
        
        // A ghosted executing user is recorded as a failed audit and logged; the thread user is
        // never switched on this path.
        if (executingUser.isGhosted()) { // If the trigger's executing user is a "ghosted" user, we log a failure and exit
            this.createDeploymentTriggerAudit(trigger, executingUser, "Failure");
            
            log.warn(String.format("\"%s\" has been triggered due to \"%s\" being imported on \"%s\". The application process request will not be submitted because the user \"%s\" no longer exists.", 
                                   trigger.toString(),
                                   version.toString(),
                                   component.toString(),
                                   executingUser.getName()));
        } else {
            try {
                // From here on, factory lookups, the assertRead checks and the submission itself
                // all run with the trigger's user as the current user.
                UserLookup.setUser(executingUser);
                appProc = this.getApplicationProcessFactory().getApplicationProcessForId(trigger.getApplicationProcessId());
                
                // These checks are not caught by the blackout handler below, so a failure
                // propagates to the caller, after the finally block restores the original user.
                component.assertRead();
                environment.assertRead();
                
                // All three permission facts are computed before any branch, so the approval
                // process lookup and the role check run even when the component is not mapped. A
                // null appProc would fail here before any audit is written.
                boolean isComponentMappedToApplication = app.getComponentList().contains(component);
                boolean canExecutingUserRunDeploymentTrigger = securitySchemaHelper.hasAction("Run Deployment Triggers", 
                                                                                              null, /* System-wide permission check */
                                                                                              executingUser);
                boolean canExecutingUserExecuteOnEnvironment = appProc.userCanExecute(environment, executingUser);
                
                // Checks run in a fixed order: component mapping, then the system-wide trigger
                // permission, then the environment role. Only the first failure is audited and
                // logged.
                if (!isComponentMappedToApplication) { // If the component is not mapped to the application, log a message and exit
                    this.createDeploymentTriggerAudit(trigger, executingUser, "Failure");
                    
                    log.warn(String.format("\"%s\" has been triggered due to \"%s\" being imported on \"%s\". The application process request will not be submitted because the component has not been added to the application \"%s\" configured on the trigger.", 
                                           trigger.toString(),
                                           version.toString(),
                                           component.toString(),
                                           app.toString()));
                } else if (!canExecutingUserRunDeploymentTrigger) { // If user doesn't have "Run Deployment Triggers", log a message and exit
                    this.createDeploymentTriggerAudit(trigger, executingUser, "Failure");
                    
                    log.warn(String.format("\"%s\" has been triggered due to \"%s\" being imported on \"%s\". The application process request will not be submitted because the user \"%s\" configured on the trigger lacks permission.",
                                           trigger.toString(), 
                                           version.toString(), 
                                           component.toString(), 
                                           executingUser.getName()));
                } else if (!canExecutingUserExecuteOnEnvironment) { // If user has "Run Deployment Trigger" but lacks the required role to
                                                                    // execute the application process on this environment, log a message and exit
                    this.createDeploymentTriggerAudit(trigger, executingUser, "Failure");
                    
                    log.warn(String.format("\"%s\" has been triggered due to \"%s\" being imported on \"%s\". The application process request will not be submitted because the user \"%s\" configured on the trigger lacks the required role to run the application process on this environment.",
                                           trigger.toString(), 
                                           version.toString(), 
                                           component.toString(), 
                                           executingUser.getName()));
                } else { // User has permission and can run the application process on the environment
                    // The success audit is written before submission, so a later blackout or other
                    // failure still leaves a "Success" entry for this trigger.
                    this.createDeploymentTriggerAudit(trigger, executingUser, "Success");
                    
                    ApplicationProcessRequestBuilder builder = new ApplicationProcessRequestBuilder(executingUser, appProc, environment);
                    // Records which version, trigger and component caused the run. A JSONException
                    // is only logged, so whatever keys were added before it are still stored.
                    JSONObject triggerJson = new JSONObject();
                    
                    try {
                        triggerJson.put("versionName", version.getName());
                        triggerJson.put("versionId", version.getId());
                        triggerJson.put("triggerId", trigger.getId());
                        triggerJson.put("componentName", version.getComponent().getName());
                        triggerJson.put("componentId", version.getComponent().getId());
                    } catch (JSONException e) {
                        log.error(e.getMessage(), e);
                    }
                    
                    // Stored as a plain request property holding the JSON text, built from the
                    // trigger and version described above.
                    builder.setProperty("ucdDeploymentTriggerInfo", triggerJson.toString(), false);
                    builder.addVersionMapping(version);

                    // The result is discarded; the trigger only needs the request created and
                    // queued.
                    this.submitDeploymentRequest(builder);
                }
            } catch (CalendarEntryOnBlackoutException e) {
                log.warn(String.format("Deployment triggered during a blackout for component \"%s\" on environment \"%s\" in application \"%s\". Application process \"%s\" will not be submitted.", 
                                       component.toString(), 
                                       environment.toString(), 
                                       app.toString(), 
                                       appProc.toString()));
            } finally {
                // Runs on every exit from the try, including exceptions other than blackouts, so
                // the thread never keeps the trigger's user.
                UserLookup.setUser(originalUser);
            }
        }
    }

    /**
     * The trigger id is passed as both the object id and the object name of the audit entry, with
     * the status string "Success" or "Failure".
     */
    private void createDeploymentTriggerAudit(DeploymentTrigger trigger, SecurityUser executingUser, String executeDeploymentTriggerStatus) {
        this.getAuditFactory().createAuditEntry(executingUser, "Run Deployment Triggers", "Execute Deployment Trigger", 
                                                DeploymentTrigger.class.getSimpleName(), trigger.getId().toString(), 
                                                trigger.getId().toString(), 
                                                executeDeploymentTriggerStatus);
    }
    
    public void submitComponentProcessRequestSpec(ComponentProcessRequestSpec spec)
    throws Exception {
        // The spec carries only a user id, so the user is loaded here for the maintenance-mode
        // check.
        SecurityUser user = FactoryLookup.getUserFactory().getUserById(spec.getUserId());
        
        this.getMaintenanceModeHelper().checkMaintenanceMode(user, "Unable to submit component process request due to maintenance mode");
        // Runs a single create-and-start action synchronously on the calling thread, without
        // retry, so failures reach this caller.
        ComponentProcessRequestProcessor.CreateAndStartAction action
                = new ComponentProcessRequestProcessor.CreateAndStartAction(spec);
        ComponentProcessRequestProcessor processor
            = componentProcessRequestProcessorFactory.create();
        processor.runWithoutRetry(Collections.singleton(action));
    }
    
    /**
     * Unlike the single-spec method, this does no maintenance-mode check and returns before any
     * work runs. The actions are built now, and runWithRetry executes later on the process
     * service.
     */
    public void submitComponentProcessSpecBatch(Collection<ComponentProcessRequestSpec> specs) {
        List<ComponentProcessRequestProcessor.CreateAndStartAction> actions 
                = specs.stream()
                    .map(ComponentProcessRequestProcessor.CreateAndStartAction::new)
                    .collect(Collectors.toList());
        ComponentProcessRequestProcessor processor
            = componentProcessRequestProcessorFactory.create();
        processService.execute(() -> processor.runWithRetry(actions));
    }

    private ApplicationProcessRequest prepareApplicationProcessRequest(
            ApplicationProcessRequestBuilder builder, boolean createDeploymentRequest)
            throws CalendarEntryOnBlackoutException {
        // FlushMode.COMMIT keeps Hibernate from flushing before queries. The unsaved approval,
        // calendar entry and request built below are written only at the commitAndBegin further
        // down.
        TxManager txman = UDTxManagerLookup.get();
        Session session = txman.getSession();
        session.setHibernateFlushMode(FlushMode.COMMIT);
        
        SecurityUser user = builder.getUser();
        Application application = builder.getApplication();
        Environment environment = builder.getEnvironment();
        Date scheduleDate = builder.getScheduleDate();
        Snapshot snapshot = builder.getSnapshot();
        ApplicationProcess applicationProcess = builder.getApplicationProcess();
        ApplicationProcessRequest result = null;
        
        /* Validate completeness */
        if (snapshot != null && application.isEnforceCompleteSnapshots()) {
            // Starts from the application's components that the process takes versions for, then
            // removes each one the snapshot has a version of. Example: components A, B and C,
            // where the process takes versions for A and B and the snapshot holds only A:1, leave
            // {B}, and the exception names "B".
            Set<Component> componentsWithoutVersions = new HashSet<Component>();
            Map<Component, Set<ResourceRole>> componentsTakingVersions = builder.getApplicationProcess()
                    .getComponentsTakingVersions(application);
            for (Component component : application.getComponentList()) {
                if (componentsTakingVersions.containsKey(component)) {
                    componentsWithoutVersions.add(component);
                }
            }
            
            for (Version version : snapshot.getVersionList()) {
                componentsWithoutVersions.remove(version.getComponent());
            }
            
            if (!componentsWithoutVersions.isEmpty()) {
                String componentNames = componentsWithoutVersions.stream()
                        .map(Component::getName)
                        .collect(Collectors.joining(", "));
                
                throw new TranslatableException("This application requires that all snapshots include a version for each component. The following components are missing versions: %s", componentNames);
            }
        }

        /* Validate schedule date */
        if (scheduleDate != null && scheduleDate.before(new Date())) {
            // Only future dates pass. A null date means run now and skips this check.
            throw new TranslatableException("Cannot schedule a process to run before the current time.");
        }
        
        /* Validate that user has permission to take the action */
        environment.assertExecute();
        
        /* Should we use an approval? */
        Approval approval = null;
        // An approval is needed only when the environment requires approvals and this process is
        // not in its exempt list.
        ApprovalProcess approvalProcess = environment.getApprovalProcess();
        boolean approvalRequired = environment.isRequireApprovals()
                && !environment.getExemptProcesses().contains(builder.getApplicationProcess());
        
        if (approvalRequired) {
            // Throws if the environment has no approval process or the process has no root
            // activity. Once it passes, an unsaved Approval is built and linked to the request
            // after that is created.
            assertApproval(environment);
            if (approvalProcess != null && approvalProcess.getActivityGraph().getRootActivity() != null) {
                approval = this.getTaskFactory().createUnsavedApproval(user,
                        String.format("Approval of %s for %s", application.getName(), environment.getName()));
            }
        }

        /* Should we use a calendar entry? */
        List<Calendar> calendarList = new ArrayList<Calendar>();
        // The application and environment calendars are always passed, and the snapshot's only
        // when a snapshot is used. All of them go to the calendar factory together with the entry
        // date.
        calendarList.add(application.getCalendar());
        calendarList.add(environment.getCalendar());
        if (snapshot != null) {
            calendarList.add(snapshot.getCalendar());
        }
        Calendar[] calendars = calendarList.toArray(new Calendar[calendarList.size()]);
        // Immediate requests get a calendar entry dated now.
        Date entryDate = scheduleDate;
        if (entryDate == null) {
            entryDate = new Date();
        }
        // A non-empty builder description replaces the process name as the entry name; an empty or
        // null description keeps the process name.
        String entryName = applicationProcess.getName();
        if (!StringUtils.isEmpty(builder.getDescription())) {
            entryName = builder.getDescription();
        }
        // Checked system-wide (null resource) and handed to the calendar entry, which receives
        // whether this user may run during maintenance mode.
        boolean overrideMaintenanceMode = securitySchemaHelper.hasAction(
                "Run Processes in Maintenance Mode", 
                null, 
                user);
        
        // The entry starts with empty JSON event data; the real data is set after the request
        // exists and its id is known.
        CalendarEntry calendarEntry = this.getCalendarFactory().createUnsavedEntry(entryName, entryDate, 
                new JSONObject().toString(), calendars, overrideMaintenanceMode);
        builder.setCalendarEntry(calendarEntry);

        /* Create and start our workflow */
        result = this.getDeployRuntimeFactory().createApplicationProcessRequest(builder, approval);
        
        if (createDeploymentRequest) { // If a deployment request was requested, build it and associate it to the preprocess request
            this.getDeployRuntimeFactory().createDeploymentRequest(result);
        }
        
        // The entry data points back at the request through its id. Any JSONException is only
        // logged, which leaves whatever keys were already added.
        JSONObject entryData = new JSONObject();
        try {
            entryData.put("event_type_name", "Deployment");
            entryData.put("activity.app.request.id", result.getId().toString());
            // Only scheduled entries carry the encrypted external secrets. Immediate requests pass
            // the same map directly to startApproval or queueExternalApproval below.
            if (scheduleDate != null) { // set the external secret store property in the calendar entry
               setExternalSecretStorePropOnEntryData(entryData, builder.getExternalSecretStoreProperties());
            }
        }
        catch (JSONException e) {
            log.error("Error creating calendar event JSON", e);
        }
        calendarEntry.setEventData(entryData.toString());
        // An immediate request's entry is marked fired at creation; a scheduled entry is left
        // unfired.
        calendarEntry.setFired(scheduleDate == null);
        
        // The approval learns its request id, and its snapshot id when a snapshot is used, before
        // the commit that saves it.
        if (approval != null) {
            approval.setApplicationProcessRequestId(result.getId());
            if (snapshot != null) {
                approval.setSnapshotId(snapshot.getId());
            }
        }
        
        /* Need to commit here so that the approval is saved */
        txman = UDTxManagerLookup.get();
        // Saves the request, approval and calendar entry and opens a new transaction.
        // queueApproval later reloads the approval by id, so it must already be persisted.
        txman.commitAndBegin();

        /* Lock the snapshot if an environment lock is set */
        if (snapshot != null && environment.isLockSnapshots()) {
            /*
             * The requesting user may lack permission on the snapshot, so the
             * lock is applied as the system user.
             */
            SecurityUser currentUser = UserLookup.getUser();
            
            // The lock is applied as the system user; the previous user is restored in the finally
            // below.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // Reloaded in the new transaction because the earlier instance belongs to the work
                // just committed.
                snapshot = this.getSnapshotFactory().getSnapshotForId(snapshot.getId());
                
                Snapshot.SnapshotLockType lockType = environment.getSnapshotLockType();
                
                // With no lock type on the environment, the system-wide default type applies.
                if (lockType == null) {
                    lockType = SystemConfiguration.getInstance().getDefaultSnapshotLockType();
                }
                
                // VERSIONS or ALL locks the version list, unless it is already locked.
                if (!snapshot.isVersionsLocked()
                        && (lockType == Snapshot.SnapshotLockType.VERSIONS ||
                            lockType == Snapshot.SnapshotLockType.ALL)) {
                    snapshot.setVersionsLocked(true);
                }

                if (!snapshot.isConfigLocked()
                        && (lockType == Snapshot.SnapshotLockType.CONFIGURATION ||
                            lockType == Snapshot.SnapshotLockType.ALL)) {
                    // For CONFIGURATION or ALL, the latest persistent configuration is pinned to
                    // current versions before the config-locked flag is set. The flag is not set
                    // again if already locked.
                    snapshot.lockLatestPersistentsToCurrentVersions();
                    snapshot.setConfigLocked(true);
                }
                
                // Persists the lock flags before any approval or workflow is queued.
                txman.commitAndBegin();
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }

        /* Start the approval */
        if (approval != null) {
            // Any failure while queueing the approval workflow is rethrown as a
            // TranslatableException carrying the original cause.
            try {
                startApproval(approval, result, approvalProcess, scheduleDate != null, builder.getExternalSecretStoreProperties());
            }
            catch (Exception e) {
                throw new TranslatableException("Error starting an approval process.", e);
            }
        }
        else if (scheduleDate == null) {
            // Immediate requests with no approval go straight to external approval or queueing. A
            // scheduled request with no approval is not queued here; it keeps only its unfired
            // calendar entry and entry data.
            queueExternalApproval(result, builder.getExternalSecretStoreProperties());
        }
        
        return result;
    }
    
    /**
     * Sets the external secret store property in the entry data
     *
     */
    private void setExternalSecretStorePropOnEntryData(JSONObject entryData, SecurePropMap externalSecretStoreProperties)
            throws JSONException {
        // The map is written with Java serialization, Base64-encoded, then encrypted and stored
        // under "UCD_EXTERNAL_SECRETS" in the entry JSON.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);) {
            oos.writeObject(externalSecretStoreProperties);
            entryData.put("UCD_EXTERNAL_SECRETS", CryptStringUtil.encrypt(Base64Codec.INSTANCE.encodeToString(baos.toByteArray())));
        }
        catch (GeneralSecurityException | IOException e) {
            // Failures are logged and swallowed, so the entry is saved without the secrets key
            // rather than aborting the request.
            log.error("Error setting external secret store properties in entry.", e);
        }
    }


    /**
     * Check that the specified environment is set up correctly to require an approval.
     * 
     * @param environment The environment.
     * 
     * @throws RuntimeException If the environment is missing an approval process.
     * @throws TranslatableException If the environment's approval process has no tasks.
     */
    public void assertApproval(Environment environment) {
        // Shares the exact condition prepareApplicationProcessRequest uses before it builds an
        // Approval: a missing process throws RuntimeException and an empty graph throws
        // TranslatableException.
        ApprovalProcess approvalProcess = environment.getApprovalProcess();
        
        if (approvalProcess == null) {
            throw new RuntimeException(
                String.format("The environment %s requires an approval but has no approval process.",
                    environment.getName()));
        }
        
        if (approvalProcess.getActivityGraph().getRootActivity() == null) {
            throw new TranslatableException(
                String.format("The approval process for environment %s has no approval tasks added to it.",
                    environment.getName()));
        }
    }

    /**
     * Does nothing for a null approval; otherwise it queues the approval workflow with the same
     * arguments.
     */
    private void startApproval(Approval approval, ProcessRequestBase request,
            ApprovalProcess approvalProcess, boolean scheduled, SecurePropMap externalSecrets) throws Exception {
        if (approval != null) {
            this.queueApproval(approval, request, approvalProcess, scheduled, externalSecrets);
        }
    }

    /**
     * Queues a workflow runtime object to be started when the current entity is committed
     * to the database.
     * 
     * @param approval The approval object.
     * @param request The request object.
     * @param approvalProcess The approval process used by the request.
     * @param scheduled Was the process scheduled?
     * 
     * @throws Exception If an error occurs starting the workflow.
     */
    public void queueApproval(Approval approval, ProcessRequestBase request,
            ApprovalProcess approvalProcess, boolean scheduled, SecurePropMap externalSecrets)
            throws Exception {

        // Runs in its own begin/commit/end transaction; end always runs, even when creating the
        // workflow or committing fails.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            Properties rootProperties = new Properties();
            // The workflow's root properties identify the approval and, through a key that depends
            // on the request type, the component or application request.
            rootProperties.setProperty("approvalId", approval.getId().toString());

            WorkflowEventListener listener = null;

            // Each request type gets its own id key and its own listener constructor. The listener
            // is told whether the process was scheduled.
            if (request instanceof ComponentProcessRequest) {
                rootProperties.setProperty("activity.comp.request.id", request.getId().toString());
                listener = new ApprovalWorkflowCompletedEventListener((ComponentProcessRequest)request, approval, scheduled);

            }
            else
            if (request instanceof ApplicationProcessRequest) {
                rootProperties.setProperty("activity.app.request.id", request.getId().toString());
                listener = new ApprovalWorkflowCompletedEventListener((ApplicationProcessRequest)request, approval, scheduled);
            }

            // The external secrets go into the workflow's root data under "UCD_EXTERNAL_SECRETS",
            // not into the plain root properties.
            Map<String, Serializable> rootData = new HashMap<String, Serializable>();
            rootData.put("UCD_EXTERNAL_SECRETS", externalSecrets);

            final WorkflowRuntime workflowRuntime =
                    ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);

            ActivityGraph graph = approvalProcess.getActivityGraph();
            // future.get blocks this thread until the workflow exists and its trace id is known.
            Future<WorkflowMetadata> future = workflowRuntime.createWorkflow(graph, rootProperties, rootData);
            WorkflowMetadata workflowMetadata = future.get();
            final UUID traceId = workflowMetadata.getWorkflowTraceId();

            /* Refresh the approval entity */
            approval = this.getTaskFactory().getApprovalForId(approval.getId());
            // The workflow id is set on an approval freshly loaded in this transaction and written
            // at the commit below.
            approval.setWorkflowId(traceId);

            /*
             * Add a listener to be notified when the approval completes.
             */
            workflowRuntime.addWorkflowEventListener(traceId, listener);

            // The listener is already registered on the trace id above. The start is wrapped in a
            // starter whose post-commit work calls startWorkflow, and its abandon hook does
            // nothing here.
            WorkflowStarter starter = new WorkflowStarter() {
                @Override
                void startWorkflow() {
                    workflowRuntime.startWorkflow(traceId);
                }

                @Override
                void abandonWorkflow() {
                    /* Do nothing */
                }
            };
            
            // The workflow starts only after commit succeeds, so the approval's workflow id is
            // stored before any workflow event can arrive.
            txman.queuePostCommitWork(starter.getPostCommitWork());
            txman.queueFinallyWork(starter.getFinallyWork());

            txman.commit();              
        } finally {         
            txman.end();
        }
    }
    
    /**
     * Builds and queues the external approval workflow in its own transaction, running as the
     * request's user; the previous thread user is restored in the finally block.
     */
    private void queueExternalApprovalWorkflow(ApplicationProcessRequest request,
            SecurePropMap extSecretProps) throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(request.getUser());
            UUID requestId = request.getId();
            // Reloaded by id inside this transaction, so the request instance used below belongs
            // to the current session.
            request = this.getDeployRuntimeFactory().getApplicationProcessRequest(requestId);

            ExternalApprovalProcess externalApprovalProcess =
                    request.getEnvironment().getExternalApprovalProcess();
            // Fails before any workflow or process request is created when no agent resolves or
            // the resolved agent is offline.
            Agent agent = request.getEnvironment().resolveExternalApprovalAgent();
            if (agent == null) {
                throw new TranslatableException("The selected agent pool does not have an online agent assigned to it.");
            } else if (!agent.isOnline()) {
                throw new TranslatableException("The agent %s is not online.", agent.getName());
            }

            // Also filled in by createExternalApprovalWorkflowRootProperties with the property
            // resolution map and secure values, so it must be built first and passed into
            // createWorkflow afterwards.
            Map<String, Serializable> rootData = new HashMap<>();
            rootData.put("UCD_EXTERNAL_SECRETS", extSecretProps);

            Properties rootProperties =
                    createExternalApprovalWorkflowRootProperties(request, externalApprovalProcess, agent, rootData);

            final WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
            ActivityGraph graph = externalApprovalProcess.getActivityGraph();
            Future<WorkflowMetadata> future = workflowRuntime.createWorkflow(graph, rootProperties, rootData);
            WorkflowMetadata workflowMetadata = future.get();
            final UUID traceId = workflowMetadata.getWorkflowTraceId();

            // Reads "process.request.id" from the root properties just built to find the backing
            // process request, then gives both it and the request the workflow metadata.
            setExternalApprovalWorkflowMetadata(request, rootProperties, workflowMetadata);

            // Registered before commit; the actual start waits for the post-commit work queued
            // below.
            WorkflowEventListener completedListener = new ExternalApprovalWorkflowCompletedEventListener(request);
            workflowRuntime.addWorkflowEventListener(traceId, completedListener);

            WorkflowStarter starter = new WorkflowStarter() {
                @Override
                void startWorkflow() {
                    workflowRuntime.startWorkflow(traceId);
                }

                @Override
                void abandonWorkflow() {
                }
            };

            // Same deferred start as in queueApproval: the workflow runs only once this
            // transaction has committed.
            txman.queuePostCommitWork(starter.getPostCommitWork());
            txman.queueFinallyWork(starter.getFinallyWork());
            txman.commit();
        } finally {
            // Restored before end, so the transaction is closed with the caller's user back in
            // place.
            UserLookup.setUser(user);
            txman.end();
        }
    }

    /**
     * Copies every property of the request's context into the new context's prop sheet. Secure
     * values stay secure. It then records the parent request id as "parentRequest.id".
     */
    private void copyEAPProperties(PropertyContext pc, ProcessRequestBase pr,
            ExternalApprovalProcess proc) {
        Set<String> propDefNames = proc.getPropSheetDef()
                .getPropDefList()
                .stream()
                .map(PropDef::getName)
                .collect(Collectors.toSet());
        String procName = proc.getName();
        PropSheet ps = pc.getPropSheet();
        // The prefix is the external approval process name followed by a slash, the form that
        // process-scoped property names take in the request context.
        String propDefPrefix = procName + "/";
        pr.getContext()
                .getPropSheet()
                .getPropValueList()
                .forEach(pv -> copyEAPProperty(pv, propDefPrefix, propDefNames, ps));
        ps.setPropValue("parentRequest.id", pr.getId()
                .toString());
    }

    /*
     * N.B. this method is a bit "clever" because it sets properties twice if the right
     * conditions are met.  The idea is that we want properties to be accessible as both
     * their bare names in the EAP context, and with a "prefix" so as to deambiguate
     * in the workflow.
     */
    private void copyEAPProperty(PropValue pv, String propDefPrefix,
            Set<String> propDefNames, PropSheet ps) {
        if (pv.isSecure()) {
            setPrefixedPropDef(pv, propDefPrefix, propDefNames, ps::setSecurePropValue);
        } else {
            setPrefixedPropDef(pv, propDefPrefix, propDefNames, ps::setPropValue);
        }
    }

    /**
     * Always sets the full name. When the name carries the prefix and the rest names a property
     * definition of the process, it also sets the short name. Example: prefix "Gate/" and property
     * "Gate/ticket" with a "ticket" definition set both "Gate/ticket" and "ticket"; "Gate/other"
     * without a definition sets only the full name.
     */
    private void setPrefixedPropDef(PropValue pv, String prefix,
            Set<String> pdNames, BiConsumer<String, String> setter) {
        String propName = pv.getName();
        String propValue = pv.getValue();
        setter.accept(propName, propValue);
        if (propName.startsWith(prefix)) {
            String finPropName = propName.substring(prefix.length());
            if (pdNames.contains(finPropName)) {
                setter.accept(finPropName, propValue);
            }
        }
    }

    /**
     * Builds a new property context seeded from the request, creates the backing process request,
     * and returns the workflow root properties. It also adds the resolution map and secure values
     * to rootData as a side effect.
     */
    protected Properties createExternalApprovalWorkflowRootProperties(ProcessRequestBase request,
            ExternalApprovalProcess externalApprovalProcess, Agent agent, Map<String, Serializable> rootData) {
        PropertyContext propertyContext = FactoryLookup.getPropertyContextFactory().createPropertyContext();
        Properties rootProperties = new Properties();
        // Runs before the type check, so an unknown request type has already been copied into the
        // new context when the exception below is thrown.
        copyEAPProperties(propertyContext, request, externalApprovalProcess);
        if (request instanceof ComponentProcessRequest) {
            rootProperties.setProperty("activity.comp.request.id", request.getId().toString());
            // mapPropertyContext returns the context to use from here on, and the result replaces
            // the local reference.
            propertyContext = this.getPropertyContextHelper().mapPropertyContext(
                    propertyContext, (ComponentProcessRequest) request);
        } else if (request instanceof ApplicationProcessRequest) {
            rootProperties.setProperty("activity.app.request.id", request.getId().toString());
            propertyContext = this.getPropertyContextHelper().mapPropertyContext(
                    propertyContext, (ApplicationProcessRequest) request);
        } else {
            throw new RuntimeException("An unknown process request type has been given");
        }

        PropSheet contextProperties = propertyContext.getPropSheet();

        // Agent and generic process properties are added to the mapped context's sheet before the
        // process request is created from that context.
        getPropertyContextHelper().addAgentProperties(propertyContext, contextProperties, agent);
        getPropertyContextHelper().addGenericProcessProperties(contextProperties, externalApprovalProcess);

        /*
         * Create the process request backing the external approval workflow, next to
         * the request entity.
         */
        Resource resource = null;
        // Only component requests have a resource; application requests create the process request
        // with a null resource.
        if (request instanceof ComponentProcessRequest) {
            resource = ((ComponentProcessRequest) request).getResource();
        }
        ProcessRequest procReq = getProcessRequestFactory()
                .createProcessRequest(externalApprovalProcess, resource, propertyContext, request);
        getPropertyContextHelper().addRequestProperties(propertyContext, procReq);

        // Read back later by setExternalApprovalWorkflowMetadata to find this process request.
        rootProperties.put("process.request.id", procReq.getId().toString());
        rootProperties.put("property.context.id", propertyContext.getId().toString());

        /* Use the working directory of the external approval process */
        String workDir = externalApprovalProcess.getPropSheet().getPropValue("workingDir");
        // The working directory comes from the external approval process's own prop sheet, not
        // from the request.
        log.debug("Putting working dir from externalApprovalProcess propsheet: " + workDir);
        rootProperties.put("working.dir", workDir);

        UUID agentId = agent.getId();
        log.debug("external agentId was: " + agentId);
        rootProperties.put("agent.id", agentId);

        // Snapshots of the finished context are wrapped in secure containers so the workflow
        // receives them through root data rather than root properties.
        rootData.put("propertyResolutionMap", new SecurePropMap(propertyContext.getPropertyResolutionMap()));
        rootData.put("secureValueSet", new SecurePropSet(propertyContext.getSecureValues()));
        return rootProperties;
    }

    /**
     * Queues the external approval workflow of a request, or the request itself
     * if it requires no external approval.
     * 
     * @param request The application process request to queue.
     * @param extSecProp the secure map of external secret store related properties
     */
    public void queueExternalApproval(ApplicationProcessRequest request, SecurePropMap extSecProp) {
        // Requests that need no external approval skip the workflow and go straight to
        // queueRequest with no external approval request.
        if (request.requireExternalApproval()) {
            try {
                this.queueExternalApprovalWorkflow(request, extSecProp);
            }
            catch (Exception e) {
                // Prefers the translated message of an I18nException. That message is both stored
                // on the request and used in the rethrown exception.
                String message;
                if (e instanceof I18nException) {
                    message = ((I18nException)e).getTranslatedMessage();
                }
                else {
                    message = e.getLocalizedMessage();
                }
                // The stack trace is logged only at debug level; otherwise only the message is
                // logged, at error level.
                if (log.isDebugEnabled()) {
                    log.debug("Error starting external approval workflow: " + e.getMessage(), e);
                }
                else {
                    log.error("Error starting external approval workflow: " + e.getMessage());
                }
                
                // Records the error on the request and sends a FAULTED event before the failure is
                // rethrown to the caller.
                notifyQueueExternalApprovalProcessFailed(request, message);
                
                throw new TranslatableException("Error starting an external approval process: %s", e,
                        message);
            }
        }
        else {
            this.queueRequest(request, null, extSecProp);
        }
    }
    
    /**
     * Reload the given application process request and queue it
     * for post-commit start.
     * 
     * @param request The application process request to reload.
     * @param eapRequest The external approval process request, or null.
     * @param extSecProps the secure map of external secret store related props
     */
    public void queueRequest(ApplicationProcessRequest request, ProcessRequest eapRequest,
            SecurePropMap extSecProps) {
        // The id is taken first because the passed instance is replaced by a reload inside this
        // transaction.
        UUID requestId = request.getId();
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // The reload and external approval mapping run as the system user. The user is then
            // set to null, not back to the caller's previous user.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                request = this.getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
                // When an external approval request is given, its property context results are
                // mapped back into the request's context before the runner is queued.
                if (request != null && eapRequest != null) {
                    this.getPropertyContextHelper().mapPropertyContextFromExternalApproval(
                            request.getContext(), eapRequest);
                }
            }
            finally {
                UserLookup.setUser(null);
            }
            
            // A request that cannot be reloaded is only debug-logged, and this transaction is
            // ended without a commit.
            if (request != null) {
                // The runner receives the external secrets directly; they are not stored on the
                // request here.
                processService.execute(new ApplicationProcessRequestRunner(request, extSecProps));
                
                txman.commit();              
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Application process unavailable for reload: id="+requestId);
                }
            }
        } finally {         
            UserLookup.setUser(null);
            txman.end();
        }
    }

    /**
     * Convert the secure props into a map and pass them to the 
     * ComponentProcessRequestProcessor to be added to the ProcessRequest.
     * 
     * @param txContext
     * @param compRequestId
     * @param spm
     */
    public void completeComponentProcessApprovalInRetry(DBOperation.TxContext txContext,
            UUID compRequestId, SecurePropMap spm)
            throws Exception {
        // A null map becomes an empty map, so the approval-complete action always gets a non-null
        // map of secrets.
        Map<String, String> secrets = new HashMap<String, String>();
        if (spm != null) {
            secrets = spm.getUnmodifiableInsecureInnerMap();
        }
        ComponentProcessRequestProcessor.ApprovalCompleteAction action 
            = new ComponentProcessRequestProcessor.ApprovalCompleteAction(compRequestId, secrets);
        ComponentProcessRequestProcessor processor 
            = new ComponentProcessRequestProcessor();
        // Runs inside the caller's transaction context rather than its own, so the commit and any
        // retry depend on that context.
        processor.runInTxContext(txContext, Collections.singleton(action));
    }
    
    /**
     * Convert the secure props into a map and pass them to the 
     * ComponentProcessRequestProcessor to be added to the ProcessRequest.
     * 
     * This differs from {@link #completeComponentProcessApprovalInRetry(DBOperation.TxContext, UUID, SecurePropMap)}
     * in that it also retrieves the results from the external approval process request.
     * 
     * @param txContext
     * @param compRequestId The component process request being approved.
     * @param eapRequestId The external approval process request.
     * @param spm optional secure properties from an external secret store agent.
     * @throws Exception
     */
    public void completeComponentProcessExternalApprovalInRetry(DBOperation.TxContext txContext,
            UUID compRequestId, UUID eapRequestId, SecurePropMap spm)
            throws Exception {
        // Passes the secure map as given, unlike the approval variant, and names the external
        // approval request so its results can be read by the action.
        ComponentProcessRequestProcessor.ExternalApprovalCompleteAction action 
            = new ComponentProcessRequestProcessor.ExternalApprovalCompleteAction(compRequestId, eapRequestId, spm);
        ComponentProcessRequestProcessor processor 
            = new ComponentProcessRequestProcessor();
        processor.runInTxContext(txContext, Collections.singleton(action));
    }
    
    private void notifyQueueExternalApprovalProcessFailed(ApplicationProcessRequest request, String message) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        
        try {
            try {
                // The request is reloaded as its own user so the error property can be set and
                // saved in this transaction.
                UserLookup.setUser(request.getUser());
                request = this.getDeployRuntimeFactory().getApplicationProcessRequest(request.getId());
                
                request.getPropSheet().setPropValue("error", 
                        TranslateUtil.getInstance().getValue(
                                "Error starting external approval workflow: %s", message)
                                );
                // The error property is committed before the event is sent, so listeners reacting
                // to the FAULTED event can already see the message.
                txman.getSession().update(request);
                txman.commit();
                
                try {
                    // A failure to send the event is rethrown as RuntimeException after the error
                    // property has been committed.
                    Event event = ExternalApprovalCompletedEvent.newEvent(request.getId(), ExecutionResult.FAULTED);
                    this.getDeployServerEventManager().sendEvent(event);
                } catch (Exception err) {
                    throw new RuntimeException("Error sending external approval completed notification event", err);
                }
            } finally {
                // The thread is left with the nobody user, not the user it had before this call.
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
        } finally {
            txman.end();
        }
    }
    
    /**
     * The workflow metadata is stored on both the owning request and the external approval process
     * request.
     */
    private void setExternalApprovalWorkflowMetadata(ProcessRequestBase request,
            Properties rootProperties, WorkflowMetadata workflowMetadata) {
        request.setExternalApprovalMetadata(workflowMetadata);

        // Relies on createExternalApprovalWorkflowRootProperties having stored this key as a UUID
        // string.
        String eapRequestIdStr = rootProperties.getProperty("process.request.id");
        UUID eapRequestId = UUIDUtil.fromString(eapRequestIdStr);
        ProcessRequest pr = this.getProcessRequestFactory().getProcessRequest(eapRequestId);
        pr.setMetadata(workflowMetadata);
    }
    
    /**
     * Each accessor below fetches its factory or helper at call time instead of caching it in a
     * field.
     */
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
    
    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }
    
    private CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
    
    private PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }
    
    private DeployServerEventManager getDeployServerEventManager() {
        return DeployServerEventManager.getInstance();
    }
    
    private ProcessRequestFactory getProcessRequestFactory() {
        return FactoryLookup.getProcessRequestFactory();
    }
    
    /**
     * Delegates to the injected supplier, so the default wiring builds a new helper for every
     * maintenance-mode check.
     */
    private MaintenanceModeHelper getMaintenanceModeHelper() {
        return this.maintenanceModeHelper.get();
    }
}
