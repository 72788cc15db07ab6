/*
 * Persists one deployment environment of an application as a JPA entity, together with its
 * approval settings, cleanup retention, base resources, gate, draft usage, optional environment
 * template link and external approval agent. Most lookups go through factories from FactoryLookup
 * or ServiceRegistry, passing this environment so they can read its application, resources and
 * desired inventory. Many methods switch the current user to the system user with UserLookup and
 * restore the caller in a finally block, so lookups are not limited by the caller's permissions.
 * Setters usually run assertFieldEdit or assertFieldChange before writing. The linked template is
 * cached in a transient field and reloaded by getEnvironmentTemplate whenever the pinned version
 * changes.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Session;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.secret.ExternalSecretPromptFinder;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.security.Ghostable;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.ExternalApprovalProcessFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.FetchProfiles;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;
import org.hibernate.validator.constraints.Length;

/**
 * An environment is a collection of resources that correlate to components from an application.
 * For instance, an Application "Foo" may have Environments "Test", "Stage", and "Production".
 * Whether a version or snapshot may enter an environment can be controlled by a gate.
 */
@Entity
@Table(name="ds_environment", uniqueConstraints=
    {@UniqueConstraint(columnNames={"application_id", "name"}) }
)
@FetchProfiles({
    // The back-compat profile joins both application and calendar in the same query, while the
    // with-application profile joins only the application. Both names come from the constants
    // below, so code that enables a profile by name stays in step with these annotations.
    @FetchProfile(name = Environment.FETCH_PROFILE_BACK_COMPAT,
        fetchOverrides = {
            @FetchProfile.FetchOverride(entity = Environment.class, 
                association = "application", mode = FetchMode.JOIN),
            @FetchProfile.FetchOverride(entity = Environment.class, 
                association = "calendar", mode = FetchMode.JOIN)
        }),
    @FetchProfile(name = Environment.FETCH_PROFILE_WITH_APPLICATION,
        fetchOverrides = @FetchProfile.FetchOverride(entity = Environment.class, 
            association = "application", mode = FetchMode.JOIN))
})
public class Environment extends SecuredExecutableAbstractEntity implements HasLastModified, Ghostable {
    /*===================================================================
        Static Data
      ===================================================================*/
    private static final long serialVersionUID = -9158496608386412787L;
    
    // Used only to report environments whose gate cannot be evaluated.
    private static final Logger log = Logger.getLogger(Environment.class);
    // matches() is applied to the whole string, so only a '#' followed by exactly six hex digits
    // passes. For example "#1a2B3c" passes, while "#abc" or "#1a2B3c4" fail and are replaced by
    // the default in validateColor.
    private static final Pattern colorPattern = Pattern.compile("#[0-9A-Fa-f]{6}");

    // These strings must equal the @FetchProfile names above, because Hibernate resolves profiles
    // by name when a session enables them.
    public static final String FETCH_PROFILE_BACK_COMPAT = "environment-back-compat";
    public static final String FETCH_PROFILE_WITH_APPLICATION = "environment-with-application";
    
    // Returns the shared factory on each call and keeps no reference to it in the entity.
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }
    
    /*===================================================================
        Instance Data
      ===================================================================*/
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;
    
    // name of the environment
    @NotNull
    @Column(name="name")
    @Length(min=1, max=255)
    private String name;
    
    // sort order for displaying
    @NotNull
    @Column(name="index_order")
    private Integer order;
    
    // a string that describes the environment
    @Column(name="description")
    @Length(max=255)
    private String description;
    
    // Holds either null or a value that passed validateColor in setColor. getColor also checks it
    // again when reading.
    @Column(name="color")
    @Length(max=10)
    private String color;
    
    // the application this environment belongs to
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="application_id")
    private Application application;
    
    // whether approvals are required for this environment
    @NotNull
    @Column(name="require_approvals")
    @Type(type="yes_no")
    private boolean requireApprovals;

    // if set to true then no one who participated in the request can approve
    @NotNull
    @Column(name="no_self_approvals")
    @Type(type="yes_no")
    private boolean noSelfApprovals;

    // any application processes listed here are exempted from requiring approvals
    @Column(name="exempt_process_ids")
    private String exemptProcesses;

    // whether snapshots are locked for this environment
    @NotNull
    @Column(name="lock_snapshots")
    @Type(type="yes_no")
    private boolean lockSnapshots;

    // the snapshot lock type designated for this environment
    @Column(name="snapshot_lock_type")
    @Enumerated(EnumType.STRING)
    private Snapshot.SnapshotLockType snapshotLockType;

    // Zero means the environment is live, and any other value marks it as ghosted (soft-deleted).
    // isDeleted reads it, and setGhostedDate lets it change from zero only once.
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;
    
    
    // Written only through setCleanupDaysToKeep, which runs the same cleanup permission checks as
    // the other retention setters.
    @NotNull
    @Column(name="cleanup_days_to_keep")
    private int cleanupDaysToKeep;
    
    /**
     * Snapshot retention stored in milliseconds. -1 represents snapshot
     * artifact cleanup set to Keep All.
     */
    @NotNull
    @Column(name="snapshot_days_to_keep")
    private long snapshotDaysToKeep;

    // Written only through setCleanupCountToKeep, which runs the assertManageCleanup checks first.
    @NotNull
    @Column(name="cleanup_count_to_keep")
    private int cleanupCountToKeep;
    
    // Kept as a raw long. Unlike snapshotDaysToKeep, no unit conversion happens in the accessors.
    @NotNull
    @Column(name="history_days_to_keep")
    private long historyDaysToKeep;
    
    // The public constructor sets this to true, so new environments start with process history
    // cleanup enabled.
    @NotNull
    @Column(name="enable_process_history_cleanup")
    @Type(type="yes_no")
    private boolean enableProcessHistoryCleanup;

    // The public constructor also sets this to true. Changes go through assertManageCleanup, like
    // the numeric retention fields.
    @NotNull
    @Column(name="use_system_default_days")
    @Type(type="yes_no")	
    private boolean useSystemDefaultDays;

    // whether to display compliancy level when page first loads
    @NotNull
    @Column(name="compliancy_on_load")
    @Type(type="yes_no")
    private boolean showCompliancyOnLoad;
    
    // the calendar for this environment
    @NotNull
    @OneToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="calendar_id", updatable=false)
    private Calendar calendar;
    
    // the environment may have a resource template assigned to it
    @OneToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="resource_template_id")
    private ResourceTemplate resourceTemplate;

    // the environment may have an instance id field for use by a plugin
    @Column(name="instance_id")
    private String instanceId;

    // root-most resources that decendant resources are based on
    @ManyToMany
    @Cascade(CascadeType.ALL)
    @JoinTable(name="ds_environment_to_resource",
            joinColumns=@JoinColumn(name="environment_id"),
            inverseJoinColumns=@JoinColumn(name="resource_id")
    )
    @OrderBy("path")
    private List<Resource> baseResources;
    
    // Holds only rows whose ghosted_date is 0, newest first. Ghosted external environments never
    // show up in this list even though the rows stay in the table.
    @OneToMany(mappedBy="environment")
    @OrderBy(value="dateCreated desc")
    @Where(clause="ghosted_date = 0")
    private List<ExternalEnvironment> externalEnvironment;

    // Epoch milliseconds. The no-argument setLastModified fills it with the current clock.
    @NotNull
    @Column(name="last_modified")
    private long lastModified;
    
    // The environment template Id. if null, this environment will
    // be independent from any template
    @Column(name="template_id")
    @Type(type="uuid-char")
    private UUID templateId;
    
    // The template constructor sets this to -1. updateTemplatePropSheet treats null or -1 as "no
    // explicit version", and hasLatestTemplateVersion compares it with the cached template's
    // relative version to decide whether to reload.
    @Column(name="template_version")
    private Integer templateVersion;

    // setRequireSnapshot ignores null, so this primitive field never has to unbox a null.
    @NotNull
    @Column(name="require_snapshot")
    @Type(type="yes_no")
    private boolean requireSnapshot;

    // Kept consistent with componentsUsingDrafts: turning drafts off empties that list, and a
    // non-empty list is refused while this is false.
    @NotNull
    @Column(name="allow_process_drafts")
	@Type(type="yes_no")
    private boolean allowDrafts;

    // Lists the components whose draft processes this environment uses. shouldUseDraftForComponent
    // uses it only when safe edit is enabled system-wide.
    @ManyToMany
    @JoinTable(name="ds_environment_draft_usage",
        joinColumns = @JoinColumn(name = "environment_id"),
        inverseJoinColumns = @JoinColumn(name = "component_id"))
    @OrderBy("name")
    private List<Component> componentsUsingDrafts;

    // orphanRemoval makes Hibernate delete the previous gate row when another gate or null is
    // assigned. While a template is linked, getGate ignores this field.
    @OneToOne(fetch=FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name="gate_id")
    private EnvironmentGate gate;

    // setExternalApprovalResource keeps at most one of this agent and the pool below non-null at a
    // time.
    @OneToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="approval_agent")
    private Agent externalApprovalAgent;

    // When set, this pool takes precedence over the agent both when storing and in
    // resolveExternalApprovalAgent.
    @OneToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="approval_agent_pool")
    private AgentPool externalApprovalAgentPool;

    // Only the UUID is stored. getExternalApprovalProcess turns it into an object through the
    // factory each time it is called.
    @Column(name = "external_approval_process")
    @Type(type = "uuid-char")
    private UUID externalApprovalProcess;
    
    // Not persisted. It is filled by the template constructor or by the template setters, and
    // after loading from the database it starts null, so getEnvironmentTemplate loads it by
    // templateId on first use.
    private transient EnvironmentTemplate template;
    
    /*===================================================================
    Constructors
    ===================================================================*/
    /**
     * Constructor
     */
    protected Environment() {
        // intentionally empty
    }
    
    // The caller needs "Manage Environments" on the application before anything is built, and
    // "Create Environments" on the new entity at the end. The setup in between runs as the system
    // user.
    public Environment(String name, Application app, SecurityResource parent) {
        super(parent);
        this.id = IDGenerator.createID();
        this.enableProcessHistoryCleanup = true;
        this.useSystemDefaultDays = true;
        this.showCompliancyOnLoad = false;
        // The calendar is created here but saved only later inside the try block, once the system
        // user is active.
        this.calendar = Calendar.create();
        this.baseResources = new ArrayList<Resource>();
        this.externalEnvironment = new ArrayList<ExternalEnvironment>();
        this.componentsUsingDrafts = new ArrayList<>();
        
        
        // Must be assigned before setName0, because the duplicate-name check and getPath both read
        // the application.
        application = app;
        // Checked while the caller is still the current user, so a caller without the right fails
        // before any prop sheet or approval process is created.
        application.assertAction("Manage Environments");
        SecurityUser user = UserLookup.getUser();
        try {
            // Name validation, prop sheet creation and approval process creation run as the system
            // user. The finally block puts the original user back even if one of them throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            setName0(name);
            // New environments go after the last one in the application's list. If that one has
            // order 4, this gets 5, and with no environments it stays 0. Only the last element is
            // read, not the maximum.
            order = 0;
            List<Environment> applicationEnvironments = application.getEnvironmentList();
            int envsSize = applicationEnvironments.size();
            if (envsSize > 0) {
                order = applicationEnvironments.get(envsSize - 1).getOrder() + 1;
            }
            UDTxManagerLookup.get().getSession().save(calendar);
            // The versioned property sheet is created at getPropSheetPath(), which needs both the
            // id and the application set above.
            PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(getPropSheetPath(), null, null);
            // The template prop sheet is created even when no template is linked.
            // getTemplatePropSheet also creates one lazily if it is missing.
            createTemplatePropSheet();
            // Every new environment gets its own approval process. getApprovalProcess uses it only
            // while templateId is null.
            getApprovalProcessFactory().createApprovalProcess(this);
        }
        finally {
            // Restores the caller, so the final permission check below is evaluated against the
            // real user and not the system user.
            UserLookup.setUser(user);
        }
        assertAction("Create Environments");
    }
    
    // Runs the full base constructor first and then links the template. With templateVersion at
    // -1, updateTemplatePropSheet attaches the template's PropSheetDef without an explicit
    // version. It also requires "Manage Properties" on the new environment.
    public Environment(String name, Application app, EnvironmentTemplate envTemplate, SecurityResource parent) {
        this(name, app, parent);
        templateId = envTemplate.getId();
        templateVersion = -1;
        // Caches the template object that was passed in, so the immediate updateTemplatePropSheet
        // call has a template to work from.
        template = envTemplate;
        updateTemplatePropSheet();
    }

    /*===================================================================
        Public Methods
      ===================================================================*/
    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public boolean isDeleted() {
        // Any non-zero ghosted date counts as deleted, whatever its value.
        return ghostedDate != 0;
    }

    public void setGhostedDate(long date) {
        // Once set to a non-zero value the date is frozen and any further call throws. Setting 0
        // on a live environment leaves it live and still settable.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = date;
    }
    
    public long getGhostedDate() {
        return ghostedDate;
    }

    @Override
    public String getName() {
        return name;
    }
    
    // assertFieldEdit runs against the untrimmed new value before setName0 normalizes and
    // validates it.
    public void setName(String name) {
        assertFieldEdit(this.name, name);
        setName0(name);
    }
    
    private void setName0(String name) {
        // Trims surrounding whitespace. Whitespace-only input becomes null before the 1 to 255
        // length check.
        name = StringUtils.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name");
        Validate.checkStringForControlCharacters(name);
        // The duplicate lookup is scoped to this application. Because equals compares ids,
        // renaming an environment to its own current name is accepted.
        Environment duplicateNameCheck = application.getEnvironment(name);
        if (duplicateNameCheck != null && !duplicateNameCheck.equals(this)) {
            throw new TranslatableException("An environment with name %s already exists for this application.", name);
        }
        // Keeps the security resource's name in step with the environment name, so both change
        // together.
        getSecurityResource().setName(name);
        this.name = name;
    }
    
    // Unlike most setters, this one writes without any permission check.
    public void setOrder(Integer order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        assertFieldEdit(this.description, description);
        this.description = description;
    }
    
    public void setColor(String color) {
        assertFieldEdit(this.color, color);
        // Invalid or null input is stored as the default color, not rejected. For example
        // setColor("red") stores the same value as setColor(null).
        this.color = validateColor(color);
    }
    
    public String getColor() {
        // Validated again on read, so rows with a null or malformed stored color still return the
        // default.
        return validateColor(color);
    }
    
    public boolean isRequireApprovals() {
        return requireApprovals;
    }
    
    public void setRequireApprovals(boolean requireApprovalsFlag) {
    	// New entities skip the permission check through the short-circuit. For persisted ones,
    	// the boolean result of assertFieldChange with "Manage Approval Processes" decides whether
    	// the flag is written.
    	if (isNew() || assertFieldChange(this.requireApprovals, requireApprovalsFlag, "Manage Approval Processes")) {
    	    this.requireApprovals = requireApprovalsFlag;
    	}
    }

    public boolean isNoSelfApprovals() {
        return noSelfApprovals;
    }

    public void setNoSelfApprovals(boolean noSelfApprovalsFlag) {
        // Same pattern as setRequireApprovals: a new entity writes freely, and a persisted one
        // writes only when assertFieldChange returns true.
        if (isNew() || assertFieldChange(this.noSelfApprovals, noSelfApprovalsFlag,
        		"Manage Approval Processes")) {
            this.noSelfApprovals = noSelfApprovalsFlag;
        }
    }

    public void setGate(EnvironmentGate gate) {
        // The field is written regardless of a template link, but getGate returns the template's
        // gate while one is linked.
        assertFieldEdit(this.gate, gate);
        this.gate = gate;
    }

    public EnvironmentGate getGate() {
    	// The template gate overrides this environment's own gate whenever getEnvironmentTemplate
    	// returns a template, even if the template has no gate.
    	EnvironmentTemplate template = getEnvironmentTemplate();
        EnvironmentGate gate;
    	if (template != null) {
    		gate =  template.getEnvironmentGate();
    	}
    	else {
    		gate = this.gate;
    	}
    	return gate;
    }
    
    public String getExemptProcessIds() {
        return exemptProcesses;
    }

    // Parses the stored comma-separated id list and keeps only processes that can still be found,
    // have persistence data and are not deleted. A process must also belong either to this
    // application or to the application's template.
    public List<ApplicationProcess> getExemptProcesses() {
        List<ApplicationProcess> result = new ArrayList<ApplicationProcess>();
        if (exemptProcesses != null) {
            for (String processIdString : exemptProcesses.split(",")) {
                // String.split drops trailing empty strings but keeps a leading or inner empty
                // one, for example ",a" gives ["", "a"]. This check skips those.
                if (!StringUtils.isEmpty(processIdString)) {
                    UUID processId = UUIDUtil.fromString(processIdString);
                    ApplicationProcess process = FactoryLookup.getApplicationProcessFactory()
                            .getApplicationProcessForId(processId);
                    if (process != null 
                            && (process.getPersistenceData() != null 
                                    && !process.getPersistenceData().isDeleted())) {
                        if (process.getApplication() != null 
                                && process.getApplication().equals(getApplication())) {
                            result.add(process);
                        }
                        else if (process.getApplicationTemplate() != null
                                && process.getApplicationTemplate().equals(
                                        getApplication().getApplicationTemplate())) {
                            result.add(process);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    public boolean isProcessExempt(UUID processId) {
        // Checks the raw stored text for the id as a substring. It does not go through the lookup
        // and filtering done by getExemptProcesses.
        return exemptProcesses != null && exemptProcesses.contains(processId.toString());
    }
    
    public void addExemptProcess(ApplicationProcess process) {
        // Starts from the filtered list, so ids of processes that no longer qualify are dropped
        // from storage whenever this method writes.
        List<ApplicationProcess> processList = getExemptProcesses();
        if (!processList.contains(process)) {
            processList.add(process);
            setExemptProcesses(processList);
        }
    }
    
    public void removeExemptProcess(ApplicationProcess process) {
        // Writes only when the process was actually in the filtered list. Otherwise nothing is
        // stored and no permission check runs.
        List<ApplicationProcess> processList = getExemptProcesses();
        if (processList.contains(process)) {
            processList.remove(process);
            setExemptProcesses(processList);
        }
    }
    
    public void clearExemptProcesses() {
        // Passes an empty list, so after a permitted change the stored value becomes the empty
        // string rather than null.
        setExemptProcesses(new ArrayList<ApplicationProcess>());
    }

    /**
     * Sets the raw comma-separated list of exempt process ids without
     * any permission check or filtering of the processes.
     */
    public void setExemptProcessesString(String exemptProcessList) {
        exemptProcesses = exemptProcessList;
    }

    private void setExemptProcesses(List<ApplicationProcess> processes) {
        // Builds text such as "id1,id2," with a trailing comma. getExemptProcesses skips the
        // resulting empty segment.
        String value = "";
        for (ApplicationProcess process : processes) {
            value += process.getId() + ",";
        }
        // The permission check compares the string forms of the currently resolved list and the
        // requested list. The new id string is written only when assertFieldChange returns true.
        String curValue = getExemptProcesses().toString();
        String newValue = processes.toString();
        if (assertFieldChange(curValue, newValue, "Manage Approval Processes")) {
            exemptProcesses = value;
        }
    }
    
    public boolean isLockSnapshots() {
        return lockSnapshots;
    }
    
    public void setLockSnapshots(boolean lockSnapshots) {
        // Checked with assertFieldEdit only, not the "Manage Approval Processes" right used by the
        // approval flags.
        assertFieldEdit(this.lockSnapshots, lockSnapshots);
        this.lockSnapshots = lockSnapshots;
    }

    public Snapshot.SnapshotLockType getSnapshotLockType() {
        return snapshotLockType;
    }

    public void setSnapshotLockType(final Snapshot.SnapshotLockType snapshotLockType) {
        assertFieldEdit(this.snapshotLockType, snapshotLockType);
        this.snapshotLockType = snapshotLockType;
    }

    // Without a template, the environment's own approval process is returned. With a template, the
    // process belongs to the template, so environments sharing a template share one approval
    // process.
    public ApprovalProcess getApprovalProcess() {
        ApprovalProcess result;
        if (templateId == null) {
            result = getApprovalProcessFactory().getApprovalProcessForEnvironment(this);
        }
        else {
            result = getApprovalProcessFactory().getApprovalProcessForEnvironmentTemplate(getEnvironmentTemplate());
        }
        return result;
    }

    public Application getApplication() {
        return application;
    }
    
    public int getCleanupDaysToKeep() {
        return cleanupDaysToKeep;
    }
    
    public void setCleanupDaysToKeep(int daysToKeep) {
        // Like the other retention setters, assertManageCleanup runs before the write. Its boolean
        // result is not used to guard the assignment.
        assertManageCleanup(cleanupDaysToKeep, daysToKeep);
        this.cleanupDaysToKeep = daysToKeep;
    }
    
    // Converts the stored milliseconds to whole days by integer division, with 86400000
    // milliseconds per day. For example 604800000 gives 7. Any negative stored value is reported
    // as -1 (Keep All).
    public Long getSnapshotDaysToKeep() {
        if (snapshotDaysToKeep < 0) {
            return -1L;
        }
        
        return (snapshotDaysToKeep / 86400000L);
    }
    
    // Converts days to milliseconds, so 30 becomes 2592000000. Any negative input, such as -5, is
    // stored as -1, the Keep All marker.
    public void setSnapshotDaysToKeep(long days) {
        long snapshotDaysToKeep = -1L;
        if (days > -1L) {
            snapshotDaysToKeep = days * 86400000L;
        }
        
        // The permission check compares stored milliseconds with the converted milliseconds, not
        // day counts.
        assertManageCleanup(this.snapshotDaysToKeep, snapshotDaysToKeep);
        this.snapshotDaysToKeep = snapshotDaysToKeep;
    }
    
    public int getCleanupCountToKeep() {
        return cleanupCountToKeep;
    }
    
    public void setCleanupCountToKeep(int count) {
        assertManageCleanup(cleanupCountToKeep, count);
        this.cleanupCountToKeep = count;
    }
    
    public long getHistoryDaysToKeep() {
        return historyDaysToKeep;
    }
    
    public void setHistoryDaysToKeep(long historyDaysToKeep) {
        assertManageCleanup(this.historyDaysToKeep, historyDaysToKeep);
        this.historyDaysToKeep = historyDaysToKeep;
    }
    
    public boolean isEnableProcessHistoryCleanup() {
        return enableProcessHistoryCleanup;
    }
    
    public void setEnableProcessHistoryCleanup(Boolean enable) {
        // assertManageCleanup receives the Boolean as given. The assignment then unboxes it, so a
        // null argument throws NullPointerException at that point.
        assertManageCleanup(this.enableProcessHistoryCleanup, enable);
        this.enableProcessHistoryCleanup = enable;
    }
    
    public boolean isUseSystemDefaultDays() {
        return useSystemDefaultDays;
    }
    
    public void setUseSystemDefaultDays(Boolean enable) {
        assertManageCleanup(this.useSystemDefaultDays, enable);
        this.useSystemDefaultDays = enable;
    }
    
    public boolean isShowCompliancyOnLoad() {
        return showCompliancyOnLoad;
    }
    
    public void setShowCompliancyOnLoad(Boolean enable) {
        assertFieldEdit(this.showCompliancyOnLoad, enable);
        this.showCompliancyOnLoad = enable;
    }
    
    /**
     * Checks the gate to see if accepts the specified version 
     * @param ver
     * @return
     */
    public boolean canAcceptVersion(Version ver){
        // An environment without a gate, or whose template has none, accepts every version. A
        // JSONException while the gate evaluates is logged and treated as rejection.
        EnvironmentGate gate = getGate();
        try {
            if (gate == null) {
                return true;
            } else {
                return gate.passes(ver);
            }             
        } 
        catch (JSONException e) {
            log.error("Environment " + this.id + " has an invalid gate.");
            return false;
        }
    }

    /**
     * Checks the gate to see if accepts the specified snapshot
     * @param snap
     * @return
     */
    public boolean canAcceptSnapshot(Snapshot snap) {
        EnvironmentGate gate = getGate();
        try {
            // Same rule as canAcceptVersion: a null gate accepts, and a gate that throws
            // JSONException rejects.
            return (gate == null || gate.passes(snap));
        }
        catch (JSONException e) {
            log.error("Environment " + this.id + " has an invalid gate.");
            return false;
        }
    }
    
    /**
     * Returns the list of resources that this environment directly maps versions to.  This is an immutable list.
     * 
     * @return the list of resources that this environment directly maps versions to.
     */
    public List<Resource> getBaseResources() {
        // A read-only view backed by the live list. Changes must go through addBaseResource,
        // removeBaseResource or removeAllBaseResources.
        return Collections.unmodifiableList(baseResources);
    }
    
    /**
     * Add a resource as a base resource for this environment.
     * The provided resource is checked against the existing list of resources.
     * If the provided resource is a child of another resource in the current base resource list then nothing is done.
     * Otherwise the provided resource is added to the base resource list.
     * Then, any resources that are children of the provided resource are removed from the base resource list.
     * 
     * @param resource the resource to be added as a base resource
     */
    public void addBaseResource(Resource resource) {
        // Needs "Manage Base Resources" on the environment and "Map to Environments" on the
        // resource, so both ends of the mapping are checked.
        assertAction("Manage Base Resources");
        resource.assertAction("Map to Environments");
        boolean add = true;
        Set<Resource> resourcesToRemove = new HashSet<Resource>();
        for (Resource baseResource : baseResources) {
            // With base [/a], adding /a/b is skipped because /a is an ancestor. With base [/a/b,
            // /a/c], adding /a adds /a and marks both children for removal.
            if (baseResource.isAncestorOf(resource) || baseResource.equals(resource)) {
                add = false;
            }
            if (resource.isAncestorOf(baseResource)) {
                resourcesToRemove.add(baseResource);
            }
        }
        if (add) {
            baseResources.add(resource);
            ResourceTemplate template = this.getResourceTemplate();
            // The template sync runs only when the resource was actually added, not when it was
            // skipped as already covered.
            if (template != null) {
                ResourceSyncService.getInstance().syncResourceWithTemplate(resource, template, null);
            }
        }
        // Removal happens after the loop, because removing from baseResources while iterating it
        // would break the iteration.
        for (Resource baseResource : resourcesToRemove) {
            baseResources.remove(baseResource);
        }
    }

    /**
     * Removes a base resource from this environment
     * 
     * @param resource
     */
    public void removeBaseResource(Resource resource) {
        assertAction("Manage Base Resources");
        resource.assertAction("Map to Environments");
        // Removing a resource that is not a base resource does nothing, but both permission checks
        // still run first.
        baseResources.remove(resource);
    }
    
    /**
     * Clears the environments list of base resources.
     * Only clears when the environment is deleted and the current user has all permissions.
     * 
     * @return  true if the list was cleared; false otherwise
     */
    public boolean removeAllBaseResources() {
        // Only a ghosted environment can be cleared, and only by a user with all permissions.
        // Otherwise the list is left as it is and false is returned.
        if (isDeleted() && SecurityConfiguration.getInstance().isUserWithAllPermissions(
                UserLookup.getUser().getId())) {
            baseResources.clear();
            return true;
        }
        return false;
    }

    /**
     * Return a list of all of the environment's resources and their children.
     * 
     * @return a list of the environment's resources and their children
     */
    public List<Resource> getFullResourceList() {
        // Expands from the read-only base list through the resource factory, so the result holds
        // the base resources and their descendants.
        return getResourceFactory().getRecursiveChildList(getBaseResources(), true);
    }
    
    public PropSheet getPropertiesForComponent(Component component) {
        return getEnvironmentFactory().getEnvironmentPropertiesForComponent(this, component);
    }

    public PropSheet getPropertiesForComponent(Component component, int version) {
        return getEnvironmentFactory().getEnvironmentPropertiesForComponent(this, component, version);
    }

    public Map<ComponentVersionKey, PropSheet> getPropertiesForByComponentsVersionKey(Environment environment, Map<String, Component> componentMap,
                                                                                      Set<ComponentVersionKey> keySet) {
        // Works on the environment argument rather than this instance. getUnfilledSecrets passes
        // this.
        return getEnvironmentFactory().getEnvironmentPropertiesForComponentsWithVersions(environment, componentMap, keySet);
    }

    public PropSheet getPropSheet() {
        // The path is built from the application id and this id. The handle is resolved through
        // the prop sheet factory on each call.
        Handle handle = new Handle("applications/" + application.getId() + "/environments/" 
                + id + "/propSheet", -1);
        PropSheet result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
        return result;
    }
    
    /**
     * Returns the <code>PropSheet</code> for environment which is
     * the template PropSheet associated with its <code>template</code>.
     * If the PropSheet for template does not exist, it creates one.
     * It is not an error if the environment does not have a 
     * template (then it has an empty PropSheet).
     * 
     * @return
     */
    public PropSheet getTemplatePropSheet() {
    	// Creates the template prop sheet when it is missing, so callers such as
    	// updateTemplatePropSheet always get a sheet to work with.
    	Handle handle = new Handle(getTemplatePropSheetPath(), -1);
        PropSheet result =  PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
        if (result == null) {
        	result = createTemplatePropSheet();
        }
        return result;
	}
    
    public Calendar getCalendar() {
        return calendar;
    }
    
    public void setResourceTemplate(ResourceTemplate resourceTemplate) {
        this.resourceTemplate = resourceTemplate;
    }
    
    public ResourceTemplate getResourceTemplate() {
        return this.resourceTemplate;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
    
    public String getInstanceId() {
        return instanceId;
    }

    @Deprecated
    /**
     * This is the old mapping check based on matching resource roles. 
     * It has been replaced with a check for any resources that accept the role we need,
     * and who have properties that match any tag criteria in the component.
     * 
     * @deprecated Resource mapping should be obtained by the resources that accept the component role
     * and whose properties match the tag filters set on the component.
     */
    public List<Resource> getResourcesForComponent(Component component) {
        // Resource list should not contain duplicate values
        Set<Resource> resultSet = new HashSet<Resource>();

        // Role and tag lookups run as the system user, and the caller is restored in finally even
        // if a lookup throws.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            ResourceRole role = component.getResourceRole();
            Set<Tag> tags = component.getTags();

            for (Resource resource : getBaseResources()) {
                // The HashSet merges resources found by role and by any of the component's tags,
                // so one found both ways appears once. The list is then sorted by path.
                resultSet.addAll(resource.getResourcesWithRole(role));
                
                for (Tag tag : tags) {
                    resultSet.addAll(resource.getResourcesWithComponentTag(tag));
                }
            }
            List<Resource> result = new ArrayList<Resource>(resultSet);
            ResourceFactory.sortResourcesByPath(result);
            
            return (result);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    /**
     * Returns the list of resources which could be applicable for any of a given set of components
     * based on the resource role on the component and the tags defined on the component.
     * @param components The list of components
     * @return A list of resources which meet the criteria for any one of the components
     */
    public List<Resource> getResourcesForComponents(Collection<Component> components) {
        // Collects the roles and tags of all the given components, so a resource qualifies if it
        // matches any one of them.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            List<ResourceRole> roles = new ArrayList<ResourceRole>();
            List<Tag> componentTags = new ArrayList<Tag>();
            
            for (Component c : components) {
                roles.add(c.getResourceRole());
                componentTags.addAll(c.getTags());
            }
            
            List<Resource> result = new ArrayList<Resource>();
            for (Resource resource : getBaseResources()) {
                // The matches are added to a plain list before sorting by path.
                result.addAll(resource.getResourcesWithRoles(roles));
                result.addAll(resource.getResourcesWithComponentTags(componentTags));
            }
            ResourceFactory.sortResourcesByPath(result);
            
            return result;
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    /**
     * Build a map from resources to inventory entries currently known for those resources for a given version.
     * 
     * @param version
     * @return resource map
     */
    public Map<Resource, List<ResourceInventoryEntry>> getCurrentResourceInventoryMapForVersion(Version version) {
        // Every resource mapped to the component gets a key, with an empty list if no inventory
        // entry matches it.
        Component component = version.getComponent();
        Map<Resource, List<ResourceInventoryEntry>> result = new HashMap<Resource, List<ResourceInventoryEntry>>();
        
        DeployInventoryFactory factory = getInventoryFactory();
        
        List<Resource> resources = getResourcesForComponent(component);
        // Loads all resource entries for the version once, then filters them per resource by UUID.
        // The cost is resources times entries.
        List<ResourceInventoryEntry> allVersionEntries = factory.getResourceEntriesForVersion(version.getId());
        for (Resource resource : resources) {
            List<ResourceInventoryEntry> entriesForResource = result.get(resource);
            if (entriesForResource == null) {
                entriesForResource = new ArrayList<ResourceInventoryEntry>();
                result.put(resource, entriesForResource);
            }
            
            for (ResourceInventoryEntry entry : allVersionEntries) {
                if (entry.getResourceUuid().equals(resource.getId())) {
                    entriesForResource.add(entry);
                }
            }
        }
        return result;
    }    

    public List<DesiredInventoryEntry> getDesiredInventory() {
        return getEnvironmentFactory().getDesiredInventory(this);
    }
    

    public List<DesiredInventoryEntry> getBatchedDesiredInventory(int currentAmount, long queryTimestamp) {
        return getEnvironmentFactory().getBatchedDesiredInventory(this, currentAmount, queryTimestamp);
    }
    
    /**
     * Returns a map of the components from the {@link DesiredInventoryEntry} to the desired inventory for that component.
     * This calculation does not handle redundancy or merging of desired inventory entries for a component.
     * 
     * @return The map of components to desired inventory.
     */
    public Map<Component, List<DesiredInventoryEntry>> getDesiredInventoryMap() {
        // Resolves each component id from getDesiredInventoryMapById to a Component as the system
        // user. The entries for the application's snapshot are already left out by that method.
        Map<Component, List<DesiredInventoryEntry>> result = new HashMap<Component, List<DesiredInventoryEntry>>();
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            Map<UUID, List<DesiredInventoryEntry>> uuidMap = getDesiredInventoryMapById();
            for (UUID key : uuidMap.keySet()) {
                Component component = getComponentFactory().getComponentForId(key);
                result.put(component, uuidMap.get(key));
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }
    
    /**
     * Returns a map of the component UUIDs from the {@link DesiredInventoryEntry} to the desired inventory for that component.
     * 
     * @return The map of component UUIDs to desired inventory.
     */
    public Map<UUID, List<DesiredInventoryEntry>> getDesiredInventoryMapById() {
        Map<UUID, List<DesiredInventoryEntry>> result = new HashMap<UUID, List<DesiredInventoryEntry>>();
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            for (DesiredInventoryEntry entry : getDesiredInventory()) {
                UUID componentId = entry.getComponentUuid();
                // Entries keyed by the application id record the snapshot (see getLatestSnapshot)
                // rather than a component version, so they are left out of this per-component map.
                if (!componentId.equals(application.getId())) {
                    List<DesiredInventoryEntry> entryList = result.get(componentId);
                    if (entryList == null) {
                        entryList = new ArrayList<DesiredInventoryEntry>();
                        result.put(componentId, entryList);
                    }
                    entryList.add(entry);
                }
                
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }
    
    /**
     * Retrieves the plain list of desired inventory entries for supplied component based on its id.
     * 
     * @param component The component.
     * 
     * @return The list of desired inventory entries.
     */
    public List<DesiredInventoryEntry> getDesiredInventoryForComponent(Component component) {
        List<DesiredInventoryEntry> result = new ArrayList<DesiredInventoryEntry>();
        for (DesiredInventoryEntry entry : getDesiredInventory()) {
            // Works from the full desired inventory on each call, so callers that need several
            // components repeat the lookup.
            if (entry.getComponentUuid().equals(component.getId())) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Get the list of non redundant versions for the specified component.
     *
     * @param component Component to get the list of non redundant versions for.
     * @param comparePropAndDeploytype true/false
     * @return List of Versions
     */
    public List<Version> getNoRedundantVersionsForComponent(Component component, boolean comparePropAndDeploytype) {
        return ZOSComponentVersionsUtils.getNoRedundantVersionsForComponent(this, component, comparePropAndDeploytype);
    }

    public List<Version> getNoRedundantVersionsForComponent(Component component) {
        return getNoRedundantVersionsForComponent(component, false);
    }

    /**
     * Get the set of all redundant versions for a given component loaded by DI entries,
     * based on provided boolean comparePropAndDeploytype evaluation
     *
     * @param component
     *            Component to get the list of redundant versions for.
     * @param comparePropAndDeploytype
     *            true/false
     * @return Set<Version>
     */
    public Set<Version> getRedundantVersionsForComponent(Component component, boolean comparePropAndDeploytype) {
        // The result is the set of versions referenced by this component's desired entries minus
        // the non-redundant versions from ZOSComponentVersionsUtils. Repeats collapse because both
        // are sets.
        List<DesiredInventoryEntry> entries = getDesiredInventoryForComponent(component);
        Set<Version> redundantVersionsSet = new HashSet<Version>();
        List<Version> noRedundantList = getNoRedundantVersionsForComponent(component, comparePropAndDeploytype);
        Set<Version> noRedundantSet = new HashSet<Version>(noRedundantList);

        for (DesiredInventoryEntry entry : entries) {
            getDeployConfigFactory();
            // Each entry's version is looked up by id one at a time.
            Version version = FactoryLookup.getVersionFactory().getVersionForId(entry.getVersionUuid());
            if (!noRedundantSet.contains(version)) {
                redundantVersionsSet.add(version);
            }
        }
        return redundantVersionsSet;
    }

    public Set<Version> getRedundantVersionsForComponent(Component component) {
        return getRedundantVersionsForComponent(component, false);
    }

    /**
     * <p>Returns the active environment properties for this environment / component pair</p>
     */
    public PropSheet getActivePropsForComponent(Component component) {
        return getEnvironmentFactory().getActiveEnvironmentPropertiesForComponent(this, component);
    }
    
    /**
     * Inspects the desired inventory and returns the snapshot found.
     * If no snapshot found then null is returned.
     * 
     * @return The snapshot found, if any.
     */
    public Snapshot getLatestSnapshot() {
        return getLatestSnapshot(getDesiredInventory());
    }
    
    /**
     * Inspects the provided desired inventory list and returns the snapshot found.
     * If no snapshot found then null is returned.
     * 
     * @return The snapshot found, if any.
     */
    public Snapshot getLatestSnapshot(List<DesiredInventoryEntry> entries) {
        Snapshot result = null;
        
        for (DesiredInventoryEntry entry : entries) {
            // The snapshot entry is the one whose component UUID is the application id, and its
            // version UUID holds the snapshot id. If several exist, the first in list order wins.
            if (ObjectUtils.equals(entry.getComponentUuid(), application.getId())) {
                result = getSnapshotFactory().getSnapshotForId(entry.getVersionUuid());
                break;
            }
        }
        return result;
    }
      
    /**
     * Compares the snapshot components and versions to the current desired inventory.
     * If the desired inventory and snapshot match, this returns true.
     * Otherwise, returns false.
     * 
     * @param snapshot The snapshot to compare.
     * 
     * @return Whether the snapshot and desired inventory are the same.
     */
    public boolean isDesiredInventoryCompliantWithSnapshot(Snapshot snapshot) {
        // Compares sets of version ids, so order and repeats are ignored. Snapshot {v1, v2}
        // against inventory {v2, v1, v1} is compliant, while {v1} against {v1, v2} is not.
        boolean result = false;
        Set<UUID> snapshotVersions = new HashSet<UUID>();
        Set<UUID> inventoryVersions = new HashSet<UUID>();
            
        // get versionId for each
        for (Version version : snapshot.getVersionList()) {
            snapshotVersions.add(version.getId());
        }
        
        for (DesiredInventoryEntry entry : getDesiredInventory()) {
            // Skips the snapshot entry, which is keyed by the application id and would never
            // appear among the snapshot's own versions.
            if (!entry.getComponentUuid().equals(application.getId())) {
                inventoryVersions.add(entry.getVersionUuid());
            }
        }

        if (snapshotVersions.equals(inventoryVersions)) {
            result = true;
        }

        return result;
    }
    
    public List<ExternalEnvironment> getExternalEnvironmentList() {
        return externalEnvironment;
    }

    // Builds a path-to-PropSheet map holding, for each resource's configuration sheet, the highest
    // version named in inventory. Active component environment properties are added afterwards.
    public Map<String, Persistent> getCurrentEnvironmentPersistents() {
        Map<String, Persistent> result = new HashMap<String, Persistent>();
        Session session = VCUtil.getInstance().getSession();
        DeployInventoryFactory inventoryFactory = getInventoryFactory();
        for (Resource resource : getFullResourceList()) {
            List<ResourceConfigInventoryEntry> resourceConfigEntries = 
                    inventoryFactory.getResourceConfigEntries(resource.getId());
            for (ResourceConfigInventoryEntry entry : resourceConfigEntries) {
                String propSheetPath = entry.getPropSheetPath();
                Integer propSheetVersion = entry.getPropSheetVersion();
                
                Persistent existingEntry = result.get(propSheetPath);
                // Keeps the newest version per path. If version 3 is stored, an entry at 2 is
                // skipped and an entry at 5 is restored and replaces it.
                if (existingEntry != null 
                        && existingEntry.getPersistenceData().getRelativeVersion() >= propSheetVersion) {
                    continue;
                }
                Handle handle = new Handle(propSheetPath, propSheetVersion);
                Persistent persistent = session.restore(handle);
                // Restored objects that are not property sheets are left out of the map.
                if (persistent instanceof PropSheet) {
                    PropSheet propSheet = (PropSheet)persistent;
                    result.put(propSheetPath, propSheet);
                }
            }
            
        }
        // Component properties are added last, so they replace any resource entry stored under the
        // same path.
        for (Component component : application.getComponentList()) {
            PropSheet componentProps = getActivePropsForComponent(component);
            if (componentProps != null) {
                result.put(componentProps.getPersistenceData().getPath(), 
                        componentProps);
            }
        }
        return result;
    }

    // Reloads the cached template only when hasLatestTemplateVersion says it is stale. It reloads
    // by path if a template object is cached, otherwise by templateId, as the system user, at the
    // pinned templateVersion.
    public EnvironmentTemplate getEnvironmentTemplate() {
        if (!hasLatestTemplateVersion()) {
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                EnvironmentTemplateFactory envTemplateFactory =
                    FactoryLookup.getEnvironmentTemplateFactory();
                if (template != null) {
                    template = envTemplateFactory
                        .getEnvironmentTemplateByPathAndVersion(template.getPath(),
                                templateVersion);
                }
                else {
                    template = envTemplateFactory
                        .getEnvironmentTemplateByIdAndVersion(templateId, templateVersion);
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        return template;
    }
    
    public UUID getEnvironmentTemplateId() {
        return templateId;
    }

    public void setEnvironmentTemplate(EnvironmentTemplate template) {
        setEnvironmentTemplate(template, false);
    }
    
    /**
     * Set the environment template for this environment.
     *
     * @param template the template to set
     * @param fromImport true if called during an import
     */
    public void setEnvironmentTemplate(EnvironmentTemplate template, boolean fromImport) {
        // Outside an import, only the template already cached may be set again, which just
        // refreshes the template prop sheet. An import may switch to a different template.
        assertFieldEdit(templateId, template.getId());
        // outside of an import, the template may not be changed
        if (!fromImport) {
            if (this.template == null || !this.template.equals(template)) {
                throw new UnsupportedOperationException(
                    "Changing the template for an environment is not supported");
            }
        }

        templateId = template.getId();
        this.template = template;
        updateTemplatePropSheet();
    }
    
    /**
     * Removes the environment template for this environment
     */
    public void removeEnvironmentTemplate() {
    	// Acts only when assertFieldEdit reports a change. It then clears the id and the cache and
    	// detaches the PropSheetDef from the template prop sheet.
    	boolean changed = assertFieldEdit(templateId, null);
    	if (changed) {
    		templateId = null;
    		template = null;
    		updateTemplatePropSheet();
    	} 	
    }
    
    public Integer getEnvironmentTemplateVersion() {
        return templateVersion;
    }

    /**
     * Set the version of this environment to be pinned against.
     *
     * Setting the version will also sync the configuration options that can be defined through templates.
     *
     * @param templateVersion
     */
    public void setEnvironmentTemplateVersion(Integer templateVersion) {
        // Changing the version makes the cached template stale, so getEnvironmentTemplate reloads
        // it for the new version before the factory copies its settings onto this environment.
        assertFieldEdit(this.templateVersion, templateVersion);
        this.templateVersion = templateVersion;
        getEnvironmentFactory().updateEnvironmentSettingsFromTemplate(this, getEnvironmentTemplate());
    }
    
    public Boolean isRequireSnapshot() {
        return requireSnapshot;
    }

    public void setRequireSnapshot(Boolean requireSnapshot) {
        // A null argument is ignored. Otherwise the value is written only when assertFieldEdit
        // returns true.
        if(requireSnapshot != null && assertFieldEdit(this.requireSnapshot, requireSnapshot)) {
            this.requireSnapshot = requireSnapshot;
        }
    }

    public Boolean isAllowDrafts() {
        return allowDrafts;
    }

    public void setAllowDrafts(boolean allow) {
        // Turning drafts off empties the component list first, which keeps the rule enforced by
        // setComponentsUsingDrafts.
        if (!allow) {
            componentsUsingDrafts.clear();
        }
        this.allowDrafts = allow;
    }

    public List<Component> getComponentsUsingDrafts() {
        return componentsUsingDrafts;
    }

    public void setComponentsUsingDrafts(List<Component> components) {
        // Refuses a non-empty list while drafts are off. An empty list is always accepted.
        if (!isAllowDrafts() && !components.isEmpty()) {
            throw new IllegalStateException("cannot have components configured with drafts if drafts are not enabled on the environment.");
        }
        this.componentsUsingDrafts = components;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Environment) {
            Environment other = (Environment) obj;
            // Equality depends only on the id, so an instance loaded from the database equals a
            // cached one with the same id.
            result = other.getId().equals(getId());
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        // Mixes the runtime class hash with the id hash. Two objects are equal only when their ids
        // match.
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }

    @Override
    public void assertExecute() throws SecurityException {
        try {
            // Replaces the parent's SecurityException with one that names this environment and
            // drops the original message.
            super.assertExecute();
        }
        catch (SecurityException e) {
            throw new SecurityException("User doesn't have execute permission to environment " + name);
        }
    }

    @Override
    public void setLastModified(long datetime) {
        lastModified = datetime;        
    }

    @Override
    public long getLastModified() {
        return lastModified;        
    }

    /**
     * Sets the last modified date to the current time.
     */
    public void setLastModified() {
        // Uses the system clock in epoch milliseconds.
        setLastModified(System.currentTimeMillis());
    }
    
    /**
     * Identifies whether a resource should hold instances of this component.
     * 
     * @param component The component being mapped.
     * @param resource The resource being checked for the component.
     * 
     * @return Whether the resource is mappable for the component in this environment.
     */
    public boolean doesComponentHaveResource(Component component, Resource resource) {
        // Reuses the multi-component lookup for a single component, so the full role and tag
        // search runs for each check.
        return getResourcesForComponents(Collections.singletonList(component)).contains(resource);
    }

    public String getPath() {
        // Depends on the application's path, so the prop sheet paths derived from it change if the
        // application's path changes.
        return application.getPath() + "/environments/" + id.toString();
    }
    
    public Map<Component, List<Resource>> getMappedResourcesForComponents(List<Component> components) {
        Map<Component, List<Resource>> resourcesForComponents = new HashMap<>();
        for (Component component : components) {
            // Runs one resource lookup per component. A resource mapped to several components
            // appears under each of them.
            resourcesForComponents.put(component, getResourcesForComponents(Collections.singletonList(component)));
        }
        return resourcesForComponents;
    }
    
    // Reports stale when an id is set but no template is cached, or when the cached template's
    // relative version differs from the pinned version. A null templateVersion counts as up to
    // date.
    private boolean hasLatestTemplateVersion() {
        boolean result = true;
        if (template == null) {
            if (templateId != null) {
                result = false;
            }
        }
        else if (templateVersion != null && template.getPersistenceData().getRelativeVersion() != templateVersion) {
            result = false;
        }
        return result;
    }
    
	/**
	 * Returns the path of the environments property sheet. Intended for use with
	 * the Handle class to access the repository.
	 */    
    public String getPropSheetPath() {
        return getPath() + "/propSheet";
    }
    
    /**
	 * Returns the path of the environment's 'template' property sheet.
	 * Intended for use with the Handle class to access the repository.
	 */
	public String getTemplatePropSheetPath() {
		return getPath() + "/templatePropSheet";
	}

    public boolean shouldUseDraftForComponent(Component component) {
        // Drafts are used only when safe edit is enabled system-wide and the component is listed
        // for this environment.
        boolean safeEditEnabled = SystemConfiguration.getInstance().isSafeEditEnabled();
        return safeEditEnabled && getComponentsUsingDrafts().contains(component);
    }

    /**
	 * Sets the agent or agent pool for reference to the external process associated with this environment.
	 * If a pool is given it takes precedence over the agent.
	 * @param newAgent The agent
	 * @param newAgentPool The pool
	 */
    public void setExternalApprovalResource(Agent newAgent, AgentPool newAgentPool) {
        // An unchanged pair returns before the permission check, so a call that changes nothing
        // needs no right.
        if (Objects.equals(newAgent, getExternalApprovalAgent()) && Objects
                .equals(newAgentPool, getExternalApprovalAgentPool())) {
            return;
        }
    	
    	assertAction("Manage Approval Processes");
    	
        // Clears both before storing one. With both given only the pool is kept, and with both
        // null both are cleared.
        externalApprovalAgentPool = null;
        externalApprovalAgent = null;
        if (newAgentPool != null) {
            externalApprovalAgentPool = newAgentPool;
        }
        else if (newAgent != null) {
            externalApprovalAgent = newAgent;
        }
    }
    
    public void setExternalApprovalProcess(ExternalApprovalProcess process) {
        UUID id = null;
        // A null process clears the stored id. The write happens only when assertFieldChange
        // returns true.
        if (process != null) {
            id = process.getId();
        }
        if (assertFieldChange(
                externalApprovalProcess, id, "Manage Approval Processes")) {
            externalApprovalProcess = id;
        }
    }
    
    public Agent getExternalApprovalAgent() {
        return externalApprovalAgent;
    }
    
    public AgentPool getExternalApprovalAgentPool() {
        return externalApprovalAgentPool;
    }
    
    public ExternalApprovalProcess getExternalApprovalProcess() {
        // Runs the factory lookup as the system user and restores the caller in finally, even
        // after the early return inside try.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            return getExternalApprovalProcessFactory().getProcess(externalApprovalProcess);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    public UUID getExternalApprovalProcessId() {
        return externalApprovalProcess;
    }
    
    public boolean hasExternalApprovalProcess() {
        return externalApprovalProcess != null;
    }
    
    public Agent resolveExternalApprovalAgent() {
        Agent result = null;
        EnvironmentTemplate temp = getEnvironmentTemplate();
        // A linked template decides the agent alone. Without one, an agent is resolved only when
        // an external process is configured: first from the pool, then the explicit agent, then
        // the system-wide default.
        if (temp != null) {
            result = temp.resolveExternalApprovalAgent();
        }
        else {
            if (getExternalApprovalProcess() != null) {
                if (externalApprovalAgentPool != null) {
                    result = externalApprovalAgentPool.resolveAgent();
                }
                if (result == null) {
                    result = externalApprovalAgent;
                }
                if (result == null) {
                    result = SystemConfiguration.getInstance().resolveExternalApprovalAgent();
                }
            }
        }
        return result;
    }
    
    /**
     * Update template prop sheet.
     * This method is called whenever a template is set or removed.
     */
    private void updateTemplatePropSheet() {
        // Requires "Manage Properties". An explicit version is passed only when a real version is
        // pinned, meaning neither null nor -1.
        assertAction("Manage Properties");
        PropSheet propSheet = getTemplatePropSheet();
        EnvironmentTemplate envTemplate = getEnvironmentTemplate();
        if (envTemplate != null) {
            boolean setExplicitVersion = (templateVersion != null) && templateVersion != -1;
            PropSheetDef propSheetTemplate = envTemplate.getPropSheetDef();
            propSheet.setPropSheetDef(propSheetTemplate, setExplicitVersion);
        }
        else {
            propSheet.setPropSheetDef(null);
        }
    }
    
    /**
     * Inspects all applicable properties to see if external secrets are being used and
     * pulls out the secret prompts listed in them.
     *
     * @return secretPrompts
     */
    public Set<SecretPrompt> getUnfilledSecrets(Snapshot snap) {
        // Collects property sheets for the application and environment, the component environment
        // sheets and the external approval process sheet and definition. It swaps in
        // snapshot-locked copies when a snapshot is given, then scans values and default values
        // for external secret prompts.
        Set<SecretPrompt> props = new HashSet<>();
        Set<PropSheet> psToCheck = new HashSet<>();
        Set<PropSheetDef> psdToCheck = new HashSet<>();
        
        Application app = this.getApplication();
        psToCheck.add(this.application.getPropSheet());
        psToCheck.add(this.application.getTemplatePropSheet());
        psToCheck.add(this.getPropSheet());
        psToCheck.add(this.getTemplatePropSheet());
        final Map<String, Component> compMap = app.getComponentMap();
        // Requests every component's environment properties with version key -1 for each component
        // name in the application.
        psToCheck.addAll(this.getPropertiesForByComponentsVersionKey(this, compMap, compMap.keySet().stream().map(name -> new ComponentVersionKey(name, -1)).collect(Collectors.toSet())).values());

        if (this.hasExternalApprovalProcess()) {
            ExternalApprovalProcess pr = this.getExternalApprovalProcess();
            psToCheck.add(pr.getPropSheet());
            psdToCheck.add(pr.getPropSheetDef());
        }
        
        // Nulls are removed before the snapshot substitution, which reads getPersistenceData on
        // every remaining element.
        psToCheck.remove(null);
        psdToCheck.remove(null);

        if (snap != null) {
            Map<String, Persistent> snapshotPersistents =
                    UserLookup.impersonateSystem(() -> snap.getLockablePersistentsForEnvironment(this));

            psToCheck = psToCheck.stream()
                    .map(ps -> snapshotPersistents.getOrDefault(ps.getPersistenceData().getPath(), ps))
                    .map(PropSheet.class::cast)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            psdToCheck = psdToCheck.stream()
                    .map(psd -> snapshotPersistents.getOrDefault(psd.getPersistenceData().getPath(), psd))
                    .map(PropSheetDef.class::cast)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }

        props.addAll(psToCheck.stream().flatMap(this::checkPsForExtSecrets).collect(Collectors.toSet()));
        props.addAll(psdToCheck.stream().flatMap(this::checkPsdForExtSecrets).collect(Collectors.toSet()));

        return props;
    }
    
    private Stream<SecretPrompt> checkPsdForExtSecrets(PropSheetDef psd) {
        // Scans the default values of the definition's properties, since a definition has no
        // property values of its own.
        return psd.getPropDefList().stream()
                .map(PropDef::getDefaultValue)
                .flatMap(this::getExtSecretsFromString);
    }
    
    private Stream<SecretPrompt> checkPsForExtSecrets(PropSheet ps) {
        // Scans each property value through the same prompt finder used for definitions.
        return ps.getPropValueList().stream()
                .map(PropValue::getValue)
                .flatMap(this::getExtSecretsFromString);
    }

    
    /**
     * Returns a stream of SecretPrompts found based on the value of a property
     * @param value
     * @return SecretPrompt stream
     */
    private Stream<SecretPrompt> getExtSecretsFromString(String value) {
        // Delegates to a new finder on each call, so no parsing state is kept between values.
        return getExternalSecretPromptFinder().getSecretPrompts(value);
    }

    /**
     * @return An {@link ExternalSecretPromptFinder}.
     */
    protected ExternalSecretPromptFinder getExternalSecretPromptFinder() {
        // Protected so a subclass can supply another finder. This implementation builds a new one
        // on every call.
        return new ExternalSecretPromptFinder();
    }
    
    private <T> boolean assertManageCleanup(T currentValue, T changeValue) {
        // The short-circuit runs the "Manage Environment Cleanup" change check only when
        // assertFieldEdit returns true, and the method returns true only when both pass.
        return assertFieldEdit(currentValue, changeValue)
                && assertFieldChange(currentValue, changeValue, "Manage Environment Cleanup");
    }
    
    /**
     * @return The new template prop sheet.
     */
    private PropSheet createTemplatePropSheet() {
        // Uses the same path as getTemplatePropSheet, so a sheet created here is found there
        // later.
        return PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(
                getTemplatePropSheetPath(), null, "template");
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }

    private ApprovalProcessFactory getApprovalProcessFactory() {
        return FactoryLookup.getApprovalProcessFactory();
    }

    private ExternalApprovalProcessFactory getExternalApprovalProcessFactory() {
        return FactoryLookup.getExternalApprovalFactory();
    }
    
    private DeployInventoryFactory getInventoryFactory() {
        // Obtained from ServiceRegistry rather than FactoryLookup, unlike the other factories in
        // this class.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }

    private String validateColor(final String colorToValidate) {
        // Null or any string not matching the full pattern falls through to the fixed default
        // color.
        if (colorToValidate != null && colorPattern.matcher(colorToValidate).matches()) {
            return colorToValidate;
        }
        return "#00B2EF";
    }
}
