/*
 * Persists one application process request and records what it runs: the process id and version,
 * any snapshot and deployment request, the onlyChanged flag, and the version selectors and
 * mappings. The builder constructor first sets the core fields. It then checks that the process
 * belongs to the application or its template, turns the requested selectors, mappings and process
 * presets into the stored lists, and finally maps the property context. Some state is transient.
 * The process object is reloaded from its path when missing, and the affected agents and agents
 * needing licenses are computed once per instance and handed out as copies. resolveVersions
 * expands the stored selectors into concrete version mappings.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.FetchProfile.FetchOverride;
import org.hibernate.annotations.FetchProfiles;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Each fetch profile names the associations that are joined when that profile is active. The names
 * are the two constants declared below.
 */
@Entity
@Table(name="rt_app_process_request")
@FetchProfiles({
    @FetchProfile(name = ApplicationProcessRequest.FETCH_PROFILE_BACK_COMPAT,
        fetchOverrides = {
        @FetchOverride(entity = ApplicationProcessRequest.class,
            association = "context",
            mode = FetchMode.JOIN),
        @FetchOverride(entity = ApplicationProcessRequest.class,
            association = "application",
            mode = FetchMode.JOIN),
        @FetchOverride(entity = ApplicationProcessRequest.class,
            association = "environment",
            mode = FetchMode.JOIN),
        @FetchOverride(entity = ApplicationProcessRequest.class,
            association = "approval",
            mode = FetchMode.JOIN),
        @FetchOverride(entity = ApplicationProcessRequest.class,
            association = "calendarEntry",
            mode = FetchMode.JOIN),
        @FetchOverride(entity = ApplicationProcessRequest.class,
            association = "snapshot",
            mode = FetchMode.JOIN)
    }),
    @FetchProfile(name = ApplicationProcessRequest.FETCH_PROFILE_APPLICATION_REQUEST_HISTORY,
            fetchOverrides = {
            @FetchOverride(entity = ApplicationProcessRequest.class,
                association = "environment",
                mode = FetchMode.JOIN),
            @FetchOverride(entity = ApplicationProcessRequest.class,
                association = "user",
                mode = FetchMode.JOIN),
            @FetchOverride(entity = ApplicationProcessRequest.class,
                association = "metadata",
                mode = FetchMode.JOIN),
            @FetchOverride(entity = ApplicationProcessRequest.class,
                association = "externalApprovalMetadata",
                mode = FetchMode.JOIN),
            @FetchOverride(entity = ApplicationProcessRequest.class,
                association = "application",
                mode = FetchMode.JOIN),
            @FetchOverride(entity = ApplicationProcessRequest.class,
                association = "calendarEntry",
                mode = FetchMode.JOIN),
            @FetchOverride(entity = ApplicationProcessRequest.class,
                association = "approval",
                mode = FetchMode.JOIN),
            @FetchOverride(entity = ApplicationProcessRequest.class,
                association = "snapshot",
                mode = FetchMode.JOIN)
    })
})

public class ApplicationProcessRequest extends ProcessRequestBase implements ReadableApplicationProcessRequest {
    private static final long serialVersionUID = 1L;
    
    // The fetch profile annotations refer to these names, so they must stay compile-time
    // constants.
    public static final String FETCH_PROFILE_BACK_COMPAT = "application-process-request-back-compat";
    public static final String FETCH_PROFILE_APPLICATION_REQUEST_HISTORY = "application-request-history";

    // This id and applicationProcessVersion together pick the exact process revision that
    // getApplicationProcess loads.
    @NotNull
    @Column(name = "application_process_id")
    @Type(type = "uuid-char")
    protected UUID applicationProcessId;
    
    @NotNull
    @Column(name = "application_process_version")
    private int applicationProcessVersion;
    
    @Column(name = "description")
    @Length(max = 255)
    private String description;
    
    // This field is not persisted. On a loaded entity it starts null and is filled lazily by
    // getApplicationProcess.
    @Transient
    protected transient ApplicationProcess applicationProcess;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="deployment_request_id")
    private DeploymentRequest deploymentRequest;
    
    // The flag is stored through the true_false type rather than as a numeric column.
    @NotNull
    @Column(name = "only_changed")
    @Type(type = "true_false")
    private boolean onlyChanged;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="snapshot_id")
    private Snapshot snapshot;

    // Because the join column is neither insertable nor updatable, this association does not write
    // the foreign key column. The list is read back ordered by index.
    @OneToMany
    @Cascade(CascadeType.ALL)
    @JoinColumn(name = "app_process_request_id", insertable = false, updatable = false)
    @OrderBy("index")
    private List<RequestVersionMapping> versionMappings;

    @OneToMany
    @Cascade(CascadeType.ALL)
    @JoinColumn(name = "application_process_request_id", insertable = false, updatable = false)
    private List<VersionSelector> versionSelectors;
    
    // These are per-instance caches that are never persisted. Once filled, they are not recomputed
    // when mappings change later.
    private transient Set<Agent> affectedAgents;
    private transient Set<Agent> agentsNeedingLicenses;

    // JPA needs a no-argument constructor to create the entity when it is loaded.
    protected ApplicationProcessRequest() {
        super();
    }
  
    /**
     * Creates an ApplicationProcessRequest from an ApplicationProcessRequestBuilder
     * @param builder the ApplicationProcessRequestBuilder
     * @param approval this approval
     * @param contextHelper the PropertyContextHelper
     */
    public ApplicationProcessRequest(ApplicationProcessRequestBuilder builder, Approval approval, 
            PropertyContextHelper contextHelper) {
        // The lists start empty and are filled below. The process version stored is the builder's
        // process's relative version.
        this(builder.getId(), 
            builder.getUser(), 
            builder.getApplication(), 
            builder.getEnvironment(), 
            builder.getCalendarEntry(), 
            PropertyContext.create(), 
            approval, 
            builder.getSubmittedDate().getTime(), 
            builder.getDescription(), 
            builder.getApplicationProcess().getId(),
            builder.getApplicationProcess().getPersistenceData().getRelativeVersion(), 
            builder.getDeploymentRequest(), 
            builder.getSnapshot(),
            new ArrayList<RequestVersionMapping>(),
            new ArrayList<VersionSelector>(),
            builder.isOnlyChanged());

        setOverrideMaintenanceMode(builder.shouldOverrideMaintenanceMode());
        initContextProperties(builder.getProperties(), builder.getSecureProperties());
        // The process must be set before initVersionSelectorsAndMappings, which reads
        // getApplicationProcess. Setting it here also avoids a factory lookup by path.
        setApplicationProcessTransient(builder.getApplicationProcess());
        initVersionSelectorsAndMappings(builder.getVersionSelectorList(), builder.getVersionMappingList(), 
                builder.shouldOverrideVersionPresets());
        
        // Context mapping runs last, after every field and list has been filled.
        contextHelper.mapPropertyContext(this);
    }
    
    /**
     * Constructs an ApplicationProcessRequest
     * @param id the request id
     * @param user the user
     * @param application the application
     * @param environment the environment
     * @param calendarEntry the calendar entry
     * @param context the property context
     * @param approval the approval
     * @param submittedTime the submission time in milliseconds
     * @param description the description
     * @param applicationProcessId the application process id
     * @param applicationProcessVersion the application process version
     * @param deploymentRequest the deployment request
     * @param snapshot the snapshot that was used
     * @param versionMappings the version mappings
     * @param versionSelectors the version selectors
     * @param onlyChanged whether to only deploy changed components
     */
    ApplicationProcessRequest(UUID id, SecurityUser user, Application application, Environment environment, 
            CalendarEntry calendarEntry, PropertyContext context, Approval approval, long submittedTime, 
            String description, UUID applicationProcessId, int applicationProcessVersion, DeploymentRequest 
            deploymentRequest, Snapshot snapshot, List<RequestVersionMapping> versionMappings, 
            List<VersionSelector> versionSelectors, boolean onlyChanged) {
        super(id, user, application, environment, calendarEntry, context, approval, submittedTime);
        
        this.description = description;
        // The process id and both lists must be non-null. Null fails immediately here rather than
        // on first use.
        this.applicationProcessId = Objects.requireNonNull(applicationProcessId);
        this.applicationProcessVersion = applicationProcessVersion;
        this.deploymentRequest = deploymentRequest;
        this.snapshot = snapshot;
        this.versionMappings = Objects.requireNonNull(versionMappings);
        this.versionSelectors = Objects.requireNonNull(versionSelectors);
        this.onlyChanged = onlyChanged;
    }

    protected void setApplicationProcessTransient(ApplicationProcess applicationProcess) {
        Application application = getApplication();
        // The process is accepted if it belongs to this application or to this application's
        // template. Otherwise an IllegalArgumentException is thrown and nothing is set.
        if (!isValidProcessForApplication(application, applicationProcess)) {
            throw new IllegalArgumentException(applicationProcess + " is not part of " + application);
        }
        
        this.applicationProcess = applicationProcess;
    }

    protected void initVersionSelectorsAndMappings(List<VersionSelector> versionSelectorList, 
            List<VersionMapping> versionMappingList) {
        // This overload never overrides presets, so a preset component always gets its preset
        // selector.
        initVersionSelectorsAndMappings(versionSelectorList, versionMappingList, false);
    }

    private void initVersionSelectorsAndMappings(List<VersionSelector> versionSelectorList, 
            List<VersionMapping> versionMappingList, boolean overridePresets) {
                
        Environment environment = this.getEnvironment();
        ApplicationProcess applicationProcess = getApplicationProcess();
        // This is the live persisted list, so additions to it are saved with the request.
        List<VersionSelector> versionSelectors = getVersionSelectors();

        for (VersionSelector selector : versionSelectorList) {
            if (selector != null) {
                Component component = selector.getComponent();
    
                // Only add the selector to the database if the component is not preset for the process
                if (applicationProcess.getVersionPresetForComponent(component) == null) {
                    selector.setApplicationProcessRequest(this);
                    versionSelectors.add(selector);
                }
            }
        }

        Set<Component> compsMapped = new HashSet<>();
        // Explicit mappings are used only when no requested selector survived. If even one
        // selector remains, every entry in versionMappingList is ignored.
        if (versionSelectors.isEmpty()) {
            for (VersionMapping mapping : versionMappingList) {
                Version version = mapping.getComponentVersion();
                if (version != null) {
                    Component component = version.getComponent();
                    // Only add the version mapping to the database if there is no selector and the component is 
                    // not preset for the process, unless presets are overridden
                    if (overridePresets || applicationProcess.getVersionPresetForComponent(component) == null) {
                        addVersionMapping(version);
                        compsMapped.add(component);
                    }
                }
            }
        }

        // Add the preset values
        for (Map.Entry<UUID, String> preset : applicationProcess.getVersionPresets().entrySet()) {
            // Every preset becomes a selector unless that component was already mapped explicitly
            // above.
            Component component = getComponentFactory().getComponentForId(preset.getKey());
            if (!compsMapped.contains(component)) {
                VersionSelector selector = new VersionSelector(environment, component, preset.getValue(), this);
                versionSelectors.add(selector);
            }
        }
    }
    
    public UUID getApplicationProcessId() {
        return applicationProcessId;
    }
    
    /**
     * Get the application process.
     * @return the Application Process
     */
    public ApplicationProcess getApplicationProcess() {
        // The process is first looked up under the application's path and cached. If that fails,
        // the template's path is tried, at the same version.
        if (applicationProcess == null) {
            String path = VCPathHelper.getInstance().getPathForApplicationProcess(getApplication(), applicationProcessId);
            applicationProcess = getApplicationProcessFactory().
                getApplicationProcessForPath(path, applicationProcessVersion);
        }
        if (applicationProcess == null) {
            String path = VCPathHelper.getInstance().
                getPathForApplicationProcess(getApplication().getApplicationTemplate(), applicationProcessId);
            applicationProcess = getApplicationProcessFactory().
                getApplicationProcessForPath(path, applicationProcessVersion);
        }
        
        return applicationProcess;
    }
    
    @Override
    public ActivityGraph getActivityGraph() {
        return getApplicationProcess().getActivityGraph();
    }
    
    public Snapshot getSnapshot() {
        return snapshot;
    }
    
    public boolean isOnlyChanged() {
        return onlyChanged;
    }
    
    public List<RequestVersionMapping> getVersionMappingList() {
        // This is a read-only view over the live list, so later additions show through it.
        return Collections.unmodifiableList(getVersionMappings());
    }
    
    /**
     * Gets the versions in this deployment for a given component
     * @param component the component to get the versions for
     * @return the versions
     */
    public List<Version> getVersionsForComponent(Component component) {
        List<Version> result = new ArrayList<>();
        
        for (RequestVersionMapping mapping : getVersionMappings()) {
            Version version = mapping.getComponentVersion();
            // Versions are matched by component equality, while getVersionIdsForComponentId
            // matches by component id.
            if (version.getComponent().equals(component)) {
                result.add(version);
            }
        }
        
        return result;
    }
    
    @Override
    public List<UUID> getVersionIdsForComponentId(UUID componentId) {
        List<UUID> result = new ArrayList<>();
        
        for (RequestVersionMapping mapping : getVersionMappings()) {
            Version version = mapping.getComponentVersion();
            if (version.getComponent().getId().equals(componentId)) {
                result.add(version.getId());
            }
        }
        
        return Collections.unmodifiableList(result);
    }
    
    public List<Version> getVersionList() {
        // A HashSet removes versions that appear in more than one mapping, and the order of the
        // mappings is lost.
        Set<Version> result = new HashSet<>();
        
        for (RequestVersionMapping mapping : getVersionMappings()) {
            Version version = mapping.getComponentVersion();
            result.add(version);
        }
        
        return new ArrayList<>(result);
    }
    
    public List<VersionSelector> getVersionSelectorList() {
        return Collections.unmodifiableList(versionSelectors);
    }

    public void setDeploymentRequest(DeploymentRequest deploymentRequest) {
        this.deploymentRequest = deploymentRequest;

    }

    public DeploymentRequest getDeploymentRequest() {
        return deploymentRequest;
    }
    
    public long getDurationInMillis() {
        // A request without a trace reports a duration of zero.
        long durationInMillis = 0;
        
        WorkflowTrace workflowTrace = getTrace();
        if (workflowTrace != null) {
            ActivityTrace rootActivityTrace = workflowTrace.getRoot();
            
            durationInMillis = rootActivityTrace.getDurationInMillis();
        }
        
        return durationInMillis;
    }

    public String getApplicationName() {
        return getApplication().getName();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getEnvironmentName() {
        return getEnvironment().getName();
    }

    public String getUserName() {
        return getUser().getName();
    }

    public void resolveVersions() {
        // Each call appends one mapping per version of every selector. Existing mappings are not
        // cleared first.
        for (VersionSelector selector : versionSelectors) {
            List<Version> versions = selector.getVersionList();
            for (Version version : versions) {
                addVersionMapping(version);
            }
        }
    }
    
    /**
     * Retrieve the resource inventory changes.
     * 
     * @return each change
     */
    public List<ResourceInventoryChange> getResourceInventoryChanges() {
        // A new generator is built on every call, so the changes are recomputed each time.
        ResourceInventoryChangesGenerator changeGen = new ResourceInventoryChangesGenerator(this);
        
        return changeGen.getResourceInventoryChanges();
    }
    
    /**
     * Gets agents affected by the deployment.
     * This is agents that either have a changed resource or have a resource of a component whose
     * resources must all be online because of a changed component.
     * @return the agents affected
     */
    public Set<Agent> getAffectedAgents() {
        if (affectedAgents == null) {
            // Only a successful result is cached. If the retriever throws, the cache stays null
            // and the next call tries again.
            affectedAgents = new AffectedAgentRetriever(this).getAffectedAgents();
        }
        
        //defensive copy to allow agent set modification
        return new HashSet<Agent>(affectedAgents);
    }
    
    public Set<Agent> getAgentsNeedingLicenses() {
        if (agentsNeedingLicenses == null) {
            agentsNeedingLicenses = new HashSet<Agent>();
            // In evaluation mode the set stays empty, so no agent is reported as needing a
            // license.
            if (!LicenseServiceLookup.getLicenseService().isInEvalMode()) {
                for (Agent agent : getAffectedAgents()) {
                    if (!agent.isLicensed()) {
                        agentsNeedingLicenses.add(agent);
                    }
                }
            }
        }

        // A copy is returned so callers can change it without touching the cache.
        return new HashSet<Agent>(agentsNeedingLicenses);
    }
    
    /**
     * Determines whether the deployment request requires the base resources.
     * They are required only when the process metadata type is "applicationProcess".
     * @return true if the base resources should be required
     */
    public boolean requireBaseResources() {
        // Putting the constant first makes a null metadata type give false instead of throwing.
        return "applicationProcess".equals(getApplicationProcess().getMetadataType());
    }
    
    /**
     * Gets whether the request requires external approval.
     * @return true if an external approval process should be run
     */
    public boolean requireExternalApproval() {
        Environment environment = getEnvironment();
        // External approval is needed only when the environment has an approval process and does
        // not exempt this process id.
        return environment.hasExternalApprovalProcess() && !environment.isProcessExempt(applicationProcessId);
    }

    // This setter keeps the id and version consistent with the object it is given. Unlike
    // setApplicationProcessTransient, it does not check the process against the application.
    void setApplicationProcess(ApplicationProcess applicationProcess) {
        this.applicationProcess = applicationProcess;
        this.applicationProcessId = applicationProcess.getId();
        this.applicationProcessVersion = applicationProcess.getPersistenceData().getRelativeVersion();
    }
    
    private boolean isValidProcessForApplication(Application app, ApplicationProcess process) {
        // The process is valid if it points at this application, or at the same template the
        // application uses. Either match is enough.
        boolean result = false;
        if (process.getApplicationId() != null) {
            if (process.getApplication().equals(app)) {
                result = true;
            }
        }
        if (process.getApplicationTemplateId() != null) {
            if (app.getApplicationTemplateId() != null && 
                process.getApplicationTemplateAsAdmin().equals(app.getApplicationTemplate())) {
                result = true;
            }
        }
        
        return result;
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    protected List<RequestVersionMapping> getVersionMappings() {
        return versionMappings;
    }

    protected List<VersionSelector> getVersionSelectors() {
        return versionSelectors;
    }

    protected void addVersionMapping(Version version) {
        // Each new mapping is linked back to this request before it is appended to the persisted
        // list.
        getVersionMappings().add(new RequestVersionMapping(this, version));
    }

    /**
     * Creates a map of component id to versions in this deployment
     * @return the map
     */
    Map<UUID, List<Version>> getComponentId2versions() {
        // Versions are grouped by component id, and each list keeps the order of the mappings.
        Map<UUID, List<Version>> map = new HashMap<UUID, List<Version>>();
        
        for (RequestVersionMapping mapping : getVersionMappings()) {
            Version version = mapping.getComponentVersion();
            UUID key = version.getComponent().getId();
            List<Version> versions = map.get(key);
            if (versions == null) {
                versions = new ArrayList<Version>();
                map.put(key, versions);
            }
            versions.add(version);
        }
        
        return map;
    }
}
