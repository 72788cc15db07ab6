/*
 * Holds the settings of an environment template that belongs to an application template: name,
 * colour, approval rules, snapshot locking, cleanup retention, exempt processes and an optional
 * external approval process with the agent or agent pool that runs it. Each setter runs a
 * permission check through the secured base class before it writes, and most of them then mark the
 * persistence data dirty so that the versioned session saves the change. Related objects such as
 * the parent template, the resource template, the property sheet definition and the approval
 * process are fetched on demand through FactoryLookup. The external approval agent, pool and
 * process are loaded lazily from their stored ids and then cached. The object's path is built from
 * the parent and own ids, and it keys both its versioned storage and its property sheet
 * definition.
 */
package com.torrotix.ds.subsys.deploy.config.environment_template;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.VCResettable;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.SecuredAbstractPersistent;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentGate;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.ExternalApprovalProcessFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * An environment template belonging to an application template.
 */
public class EnvironmentTemplate extends SecuredAbstractPersistent
        implements Comparable<EnvironmentTemplate>, VCResettable {

    private static final long serialVersionUID = 5185499639173497312L;

    /**
     * Path segment constant for environment templates; the path built in getPath spells out its
     * own segment text and does not use this constant.
     */
    public static final String ENVIRONMENT_TEMPLATE_PATH = "/environmentTemplates";

    /**
     * A fresh id is generated for new objects; the persistence constructor replaces it with the
     * stored id.
     */
    private UUID id = IDGenerator.createID();
    /**
     * Persistence data is bound to this object; the persistence constructor clears its dirty flag,
     * and the other constructor marks it dirty after setup.
     */
    private PersistenceData persistenceData = new PersistenceData(this, true);

    protected String name;
    protected String description;
    protected String color;
    protected UUID applicationTemplateId;
    protected int cleanupCountToKeep = 0;
    protected int cleanupDaysToKeep = 0;
    /**
     * Stored in milliseconds rather than days; the snapshot getter and setter convert, and -1
     * marks a negative setting.
     */
    protected long snapshotDaysToKeep = 0;
    /**
     * Counted in days; a new template starts at 365.
     */
    protected long historyDaysToKeep = 365;
    protected Boolean enableProcessHistoryCleanup = true;
    protected Boolean useSystemDefaultDays = true;
    protected boolean lockSnapshots = false;
    protected Snapshot.SnapshotLockType snapshotLockType;
    protected Boolean requireApprovals = false;
    protected Boolean noSelfApprovals = false;
    protected Boolean requireSnapshot = false;
    protected UUID resourceTemplateId;
    /**
     * Comma-separated UUID strings of exempt application processes, or null when none were ever
     * set.
     */
    protected String exemptProcesses = null;
    /**
     * Creation time in epoch milliseconds, taken when the object is built.
     */
    protected Long dateCreated = System.currentTimeMillis();
    protected String userId;
    protected UUID environmentTypeId;
    protected EnvironmentGate environmentGate;
    protected String externalApprovalAgentId;
    protected String externalApprovalAgentPoolId;
    protected UUID externalApprovalProcessId;
    /**
     * Cached agent loaded from externalApprovalAgentId on first access;
     * setExternalApprovalResource keeps the two in step.
     */
    private Agent externalApprovalAgent;
    /**
     * Cached pool loaded from externalApprovalAgentPoolId on first access.
     */
    private AgentPool externalApprovalAgentPool;
    protected ExternalApprovalProcess externalApprovalProcess;

    /**
     * Constructor used by the persistence layer.
     */
    @SuppressWarnings("unused")
    protected EnvironmentTemplate(SecurityResource resource, UUID id, UUID applicationTemplateId,
            UUID resourceTemplateId) {

        // Loaded objects keep the given ids and start clean, because nothing has changed since
        // they were read.
        super(resource, false);

        this.id = id;
        this.applicationTemplateId = applicationTemplateId;
        this.resourceTemplateId = resourceTemplateId;
        this.persistenceData.setDirty(false);
    }

    protected EnvironmentTemplate(String name, SecurityResource resource, ApplicationTemplate appTemplate,
        ResourceTemplate resTemplate) {
        // New template: the ids must be set before setName and setup, because the duplicate check
        // and getPath both read applicationTemplateId.
        super(resource);

        applicationTemplateId = appTemplate.getId();
        resourceTemplateId = resTemplate.getId();
        setName(name);
        // Records the current user as the creator; getUser later resolves this id back to a user.
        userId = UserLookup.getUser().getId();
        setupVersioningAndMarkDirty();
    }

    /**
     * Prepares a new template for versioned storage: it sets the storage path, creates the
     * versioned property sheet definition under that path and creates the approval process for
     * this template.
     */
    private void setupVersioningAndMarkDirty()
    {
        // The path depends on applicationTemplateId, so that id must be set before this runs.
        this.getPersistenceData().setPath(getPath());
        PropSheetDefFactoryRegistry.getFactory().createVersionedPropSheetDef(getPath() + "/propSheetDef", null, null);
        getApprovalProcessFactory().createApprovalProcess(this);

        // The dirty flag is cleared and then set, so the object ends up dirty whatever state the
        // calls above left it in.
        this.getPersistenceData().setDirty(false);
        this.getPersistenceData().setDirty(true);
    }
    /**
     * @return the id
     */
    public UUID getId() {
        return this.id;
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Surrounding whitespace is dropped and a blank name becomes null before the length check
        // of 1 to 255 characters and the control-character check.
        name = StringUtil.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name");
        Validate.checkStringForControlCharacters(name);
        // The duplicate check and the updates run only when assertFieldEdit allows the change, so
        // keeping the same name never triggers a lookup.
        if (assertFieldEdit(this.name, name)) {
            duplicateCheck(name);
            // Keeps the security resource name in step with the template name.
            this.getSecurityResource().setName(name);
            this.name = name;
            this.getPersistenceData().setDirty(true);
        }
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        if (assertFieldEdit(this.description, description)) {
            this.description = description;
            this.getPersistenceData().setDirty(true);
        }
    }

    /**
     * Get the creation date.
     * @return Created date
     */
    public Date getCreatedDate() {
        // A null creation time gives a null Date rather than the epoch.
        Date result = null;
        if (this.dateCreated != null) {
            result = new Date(this.dateCreated);
        }
        return result;
    }

    /**
     * Get the created time in milliseconds from EPOCH
     * @return  Created time in milliseconds
     */
    public Long getCreatedTime() {
        return this.dateCreated;
    }

    /**
     * Get the user who created this object.
     * @return User who created this object
     */
    public SecurityUser getUser() {
        SecurityUser result = null;
        if (this.userId != null) {
            // Looks up the creator by id on each call; no result is cached.
            result = FactoryLookup.getUserFactory().getUserById(this.userId);
        }
        return result;
    }

    public void setColor(String color) {
        if (assertFieldEdit(this.color, color)) {
            this.color = color;
            this.getPersistenceData().setDirty(true);
        }
    }

    public String getColor() {
        // An unset colour reads as a fixed default, while the field itself stays null.
        String result = this.color;
        if (result == null) {
            result = "#ffffff";
        }
        return result;
    }

    public boolean isRequireApprovals() {
        return this.requireApprovals;
    }

    public void setRequireApprovals(boolean requireApprovals) {
        // The return value of assertFieldChange is not used, so after the call returns the field
        // is always written and marked dirty.
        this.assertFieldChange(this.requireApprovals, requireApprovals, "Manage Approval Processes");
        this.requireApprovals = requireApprovals;
        this.getPersistenceData().setDirty(true);
    }

    public boolean isNoSelfApprovals() {
        return this.noSelfApprovals;
    }

    public void setNoSelfApprovals(boolean noSelfApprovals) {
        this.assertFieldChange(this.noSelfApprovals, noSelfApprovals, "Manage Approval Processes");
        this.noSelfApprovals = noSelfApprovals;
        this.getPersistenceData().setDirty(true);
    }

    public ApprovalProcess getApprovalProcess() {
        // Not stored on this object; the approval process factory looks it up for this template on
        // each call.
        return getApprovalProcessFactory().getApprovalProcessForEnvironmentTemplate(this);
    }

    public Boolean isRequireSnapshot() {
        return this.requireSnapshot;
    }

    public void setRequireSnapshot(Boolean requireSnapshot) {
        if (assertFieldEdit(this.requireSnapshot, requireSnapshot)) {
            this.requireSnapshot = requireSnapshot;
            this.getPersistenceData().setDirty(true);
        }
    }

    /**
     * Get the parent template.
     * @return Parent template
     */
    public ApplicationTemplate getApplicationTemplate() {
        // Looked up by id through the factory on each call.
        return getApplicationTemplateFactory().getApplicationTemplateById(this.applicationTemplateId);
    }

    public UUID getApplicationTemplateId() {
        return this.applicationTemplateId;
    }

    /**
     * @return Path to this object.
     */
    public String getPath() {
        // Builds the versioned path from both ids, for example applicationTemplates/<parent
        // id>/environmentTemplates/<own id>; a null applicationTemplateId throws a
        // NullPointerException here.
        return "applicationTemplates/" + this.applicationTemplateId.toString()
                + "/environmentTemplates/" + this.id.toString();
    }

    /**
     * @param resourceTemplate the resource template to set
     */
    public void setResourceTemplate(ResourceTemplate resourceTemplate) {
        setResourceTemplateId(resourceTemplate.getId());
    }

    /**
     * @param resourceTemplateId the resourceTemplateId to set
     */
    public void setResourceTemplateId(UUID resourceTemplateId) {
        // No permission check is made here, unlike most setters.
        this.resourceTemplateId = resourceTemplateId;
        this.getPersistenceData().setDirty(true);
    }

    /**
     * Get the parent resource template.
     * @return Parent resource template
     */
    public ResourceTemplate getResourceTemplate() {
        ResourceTemplate result = null;
        if (this.resourceTemplateId != null) {
            // Returns null without a factory call when no resource template id is set.
            result = this.getEnvironmentTemplateFactory().getResourceTemplate(this);
        }
        return result;
    }

    protected EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return FactoryLookup.getEnvironmentTemplateFactory();
    }

    public UUID getResourceTemplateId() {
        return this.resourceTemplateId;
    }

    /**
     * Returns the cleanup days to keep value.
     */
    public int getCleanupDaysToKeep() {
        return this.cleanupDaysToKeep;
    }

    /**
     * Sets the cleanup days to keep value.
     * @param cleanupDaysToKeep
     */
    public void setCleanupDaysToKeep(int cleanupDaysToKeep) {
        // assertManageCleanup requires both the edit check and the cleanup permission check to
        // pass before the value is written.
        if (assertManageCleanup(this.cleanupDaysToKeep, cleanupDaysToKeep)) {
            this.cleanupDaysToKeep = cleanupDaysToKeep;
            this.getPersistenceData().setDirty(true);
        }
    }

    /**
     * Returns the environment snapshot days to keep value.
     */
    public long getSnapshotDaysToKeep() {
        // A negative stored value reads back as -1 instead of a day count.
        if (snapshotDaysToKeep < 0) {
            return -1;
        }
        // Converts milliseconds to whole days with a day of 86,400,000 ms, which fits in an int;
        // for example 2,592,000,000 ms returns 30.
        return (this.snapshotDaysToKeep / (1000 * 60 * 60 * 24));
    }

    /**
     * Sets the environment snapshot days to keep value.
     * @param days
     */
    public void setSnapshotDaysToKeep(long days) {
        // The long literal forces long arithmetic; 30 days gives 30 × 86,400,000 = 2,592,000,000
        // ms, which would overflow int.
        long daysToKeepMs = days * 1000l * 60 * 60 * 24;
        // The permission check compares milliseconds, so the stored and new values are checked in
        // the same unit.
        if (assertManageCleanup(this.snapshotDaysToKeep, daysToKeepMs)) {
            if (days > -1) {
                this.snapshotDaysToKeep = daysToKeepMs;
            } else {
                // Any negative day count is stored as -1 rather than as its millisecond product,
                // so the getter returns -1.
                this.snapshotDaysToKeep = -1;
            }
            this.getPersistenceData().setDirty(true);
        }
    }

    /**
     * Returns the cleanup count to keep value.
     */
    public int getCleanupCountToKeep() {
        return this.cleanupCountToKeep;
    }

    /**
     * Sets the cleanup count to keep value.
     * @param cleanupCountToKeep
     */
    public void setCleanupCountToKeep(int cleanupCountToKeep) {
        if (assertManageCleanup(this.cleanupCountToKeep, cleanupCountToKeep)) {
            this.cleanupCountToKeep = cleanupCountToKeep;
            this.getPersistenceData().setDirty(true);
        }
    }

    /**
     * Returns whether or not to disable/enable automatic cleanup of process history.
     */
    public Boolean isEnableProcessHistoryCleanup() {
        return this.enableProcessHistoryCleanup;
    }

    /**
     * Set whether or not to disable/enable automatic cleanup of process history.
     * @param enableProcessHistoryCleanup
     */
    public void setEnableProcessHistoryCleanup(Boolean enableProcessHistoryCleanup) {
        if (assertManageCleanup(this.enableProcessHistoryCleanup, enableProcessHistoryCleanup)) {
            this.enableProcessHistoryCleanup = enableProcessHistoryCleanup;
            this.getPersistenceData().setDirty(true);
        }
    }

    /**
     * Returns whether or not to use the global default days to keep.
     */
    public Boolean isUseSystemDefaultDays() {
        return this.useSystemDefaultDays;
    }

    /**
     * Sets whether or not to use the global default days to keep.
     * @param useSystemDefaultDays
     */
    public void setUseSystemDefaultDays(Boolean useSystemDefaultDays) {
        if (assertManageCleanup(this.useSystemDefaultDays, useSystemDefaultDays)) {
            this.useSystemDefaultDays = useSystemDefaultDays;
            this.getPersistenceData().setDirty(true);
        }
    }

    /**
     * Returns the process history days to keep value.
     */
    public long getHistoryDaysToKeep() {
        return this.historyDaysToKeep;
    }

    /**
     * Sets the process history days to keep value.
     * @param historyDaysToKeep
     */
    public void setHistoryDaysToKeep(long historyDaysToKeep) {
        if (assertManageCleanup(this.historyDaysToKeep, historyDaysToKeep)) {
            this.historyDaysToKeep = historyDaysToKeep;
            this.getPersistenceData().setDirty(true);
        }
    }

    public boolean isLockSnapshots() {
        return lockSnapshots;
    }

    public void setLockSnapshots(boolean lockSnapshots) {
        if (this.assertFieldEdit(this.lockSnapshots, lockSnapshots)) {
            this.lockSnapshots = lockSnapshots;
            this.getPersistenceData().setDirty(true);
        }
    }

    public Snapshot.SnapshotLockType getSnapshotLockType() {
        return snapshotLockType;
    }

    public void setSnapshotLockType(Snapshot.SnapshotLockType snapshotLockType) {
        if (this.assertFieldEdit(this.snapshotLockType, snapshotLockType)) {
            this.snapshotLockType = snapshotLockType;
            this.getPersistenceData().setDirty(true);
        }
    }

    /**
     * Set as latest version.
     */
    @Override
    public void setAsLatest() {
        // Read access and four separate actions must all pass before anything is saved, so a user
        // missing any one of them cannot promote this version.
        assertRead();
        assertAction("Edit Basic Settings");
        assertAction("Manage Approval Processes");
        assertAction("Manage Properties");
        assertAction("Manage Teams");
        Session session = VCUtil.getInstance().getSession();

        // Forces the dirty flag so saveOrUpdate writes the object even if no field changed.
        this.getPersistenceData().setDirty(true);
        session.saveOrUpdate(this);

        // The property sheet definition is promoted after the template itself, so both point at
        // the latest version.
        PropSheetDef envPropDefs = getPropSheetDef();
        envPropDefs.setAsLatest();
    }

    public PropSheetDef getPropSheetDef() {
        // The handle pairs the property sheet path with this object's commit, so the definition
        // read matches the version of the template that was loaded.
        Handle handle = new Handle(getPath() + "/propSheetDef",
                getPersistenceData().getCommit());

        return PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
    }

    /**
     * Get the persistence data.
     * @return Persistence data
     */
    @Override
    public PersistenceData getPersistenceData() {
        return this.persistenceData;
    }

    public String getExemptProcessIds() {
        return this.exemptProcesses;
    }

    public Set<ApplicationProcess> getExemptProcesses() {
        List<ApplicationProcess> result = new ArrayList<ApplicationProcess>();
        if (exemptProcesses != null) {
            // Splits the stored string on commas and skips empty pieces; for example "a,,b" yields
            // the pieces a, empty and b, and only a and b are looked up.
            for (String processIdString : exemptProcesses.split(",")) {
                if (!StringUtils.isEmpty(processIdString)) {
                    UUID processId = UUIDUtil.fromString(processIdString);
                    ApplicationProcess process = getApplicationProcessForId(processId);
                    // Ids that no longer resolve to a process are dropped silently.
                    if (process != null) {
                        result.add(process);
                    }
                }
            }
        }
        // Returns a new mutable set on each call, so callers can change it without touching the
        // stored string.
        return new HashSet<ApplicationProcess>(result);
    }

    public String getExemptProcessesString() {
        return exemptProcesses;
    }

    public void addExemptProcess(ApplicationProcess process) {
        // Works on a copy from getExemptProcesses and writes the whole set back; adding a process
        // that is already present leaves the set unchanged.
        Set<ApplicationProcess> processList = getExemptProcesses();
        processList.add(process);
        setExemptProcesses(processList);
    }

    public void removeExemptProcess(ApplicationProcess process) {
        Set<ApplicationProcess> processList = getExemptProcesses();
        processList.remove(process);
        setExemptProcesses(processList);
    }

    public void clearExemptProcesses() {
        // An empty list makes setExemptProcesses store an empty string, not null.
        setExemptProcesses(new ArrayList<ApplicationProcess>());
    }

    public EnvironmentGate getEnvironmentGate() {
        return this.environmentGate;
    }

    public void setEnvironmentGate( EnvironmentGate gate ) {
        // The result of the edit check is ignored, so the gate is always written and marked dirty
        // once the check returns.
        this.assertFieldEdit( this.environmentGate, gate );
        this.environmentGate = gate;
        this.getPersistenceData().setDirty( true );
    }

    public Agent getExternalApprovalAgent() {
        // Loads the agent only when an id is stored and nothing is cached, so later calls reuse
        // the same object.
        if (externalApprovalAgentId != null && externalApprovalAgent == null) {
            externalApprovalAgent = getAgentFactory().getAgentForId(UUIDUtil.fromString(externalApprovalAgentId));
        }
        return externalApprovalAgent;
    }

    public AgentPool getExternalApprovalAgentPool() {
        if (externalApprovalAgentPoolId != null && externalApprovalAgentPool == null) {
            // The id is stored as a string and parsed to a UUID for each lookup.
            externalApprovalAgentPool = getAgentPoolFactory().getAgentPoolForId(UUIDUtil.fromString(externalApprovalAgentPoolId));
        }
        return externalApprovalAgentPool;
    }


    public ExternalApprovalProcess getExternalApprovalProcess() {
        // The process id is kept as a UUID, unlike the agent and pool ids, which are strings.
        if (externalApprovalProcessId != null && externalApprovalProcess == null) {
            externalApprovalProcess = getExternalApprovalProcessFactory().getProcess(externalApprovalProcessId);
        }
        return externalApprovalProcess;
    }

    public void setExternalApprovalResource(Agent newAgent, AgentPool newAgentPool) {
        // Comparing through the getters loads the current agent and pool, so an unchanged pair
        // skips both the permission check and the write.
        if (!Objects.equals(newAgent, getExternalApprovalAgent())
                || !Objects.equals(newAgentPool, getExternalApprovalAgentPool())) {
            // The permission is checked only when the agent or pool actually changes.
            assertAction("Manage Approval Processes");
            // Both the pool and the agent are cleared first, so at most one of them is set
            // afterwards.
            this.externalApprovalAgentPool = null;
            this.externalApprovalAgentPoolId = null;
            this.externalApprovalAgent = null;
            this.externalApprovalAgentId = null;
            // When both are given, the pool wins and the agent is dropped.
            if (newAgentPool != null) {
                this.externalApprovalAgentPool = newAgentPool;
                this.externalApprovalAgentPoolId = newAgentPool.getId().toString();
            }
            else if (newAgent != null) {
                this.externalApprovalAgent = newAgent;
                this.externalApprovalAgentId = newAgent.getId().toString();
            }
        }
    }

    public void setExternalApprovalProcess(ExternalApprovalProcess externalApprovalProcess) {
        UUID newId = null;
        if (externalApprovalProcess != null) {
            newId = externalApprovalProcess.getId();
        }
        // Compares ids rather than objects, so passing a different instance with the same id
        // writes nothing.
        if (assertFieldChange(externalApprovalProcessId, newId, "Manage Approval Processes")) {
            this.externalApprovalProcess = externalApprovalProcess;
            this.externalApprovalProcessId = newId;
        }
    }

    public Agent resolveExternalApprovalAgent() {
        Agent result = null;
        // Without an external approval process the method always returns null, whatever agent or
        // pool is stored.
        if (externalApprovalProcessId != null) {
            AgentPool agentPool = getExternalApprovalAgentPool();
            if (agentPool != null) {
                // A configured pool takes precedence over any direct agent, and the pool picks the
                // agent.
                result = agentPool.resolveAgent();
            }
            else {
                result = getExternalApprovalAgent();
            }
            // When neither the pool nor the direct agent gives an agent, the system-wide
            // configuration is used as the fallback.
            if (result == null) {
                result = SystemConfiguration.getInstance().resolveExternalApprovalAgent();
            }
        }
        return result;
    }

    public UUID getEnvironmentTypeId() {
        return environmentTypeId;
    }

    public void setEnvironmentTypeId(UUID id) {
        // No permission check and no dirty marking here.
        this.environmentTypeId = id;
    }

    /**
     * Compare two objects
     * @param obj The Object to compare to
     * @return True if the given object is equal to this one
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof EnvironmentTemplate) {
            EnvironmentTemplate other = (EnvironmentTemplate) obj;
            // Equality depends only on the id, so two loaded copies of the same template are equal
            // even when their fields differ.
            result = other.getId().equals(this.getId());
        }
        return result;
    }

    /**
     * Hash code for set/map usage.
     * @return Hash code.
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        // The hash mixes the runtime class with the id; equal ids of the same class always give
        // equal hashes.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId() + " (" + this.getName() + ")";
    }

    /**
     * Compare two objects
     * @param other Environment template to compare
     * @return Result of comparison
     * @see Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(EnvironmentTemplate other) {
        // Orders templates by name only, using case-sensitive String order.
        return this.name.compareTo(other.name);
    }

    private void duplicateCheck(String name) {
        ApplicationTemplate parent = this.getApplicationTemplate();
        // Checks only when the parent exists and its relative version is above zero; otherwise no
        // lookup is made.
        if (parent != null && parent.getPersistenceData().getRelativeVersion() > 0) {
            EnvironmentTemplate duplicateCheck =
                    this.getEnvironmentTemplateFactory().getLatestEnvironmentTemplateForName(parent, name);
            // Matching by id lets a template keep or re-save its own name without clashing with
            // itself.
            if (duplicateCheck != null && !duplicateCheck.equals(this)) {
                throw new TranslatableException("An environment template named %s already exists.", name);
            }
        }
    }

    private void setExemptProcesses(Collection<ApplicationProcess> processes) {
        String value = "";
        boolean isFirst = true;
        // Each id after the first is put in front, so processes p1, p2, p3 give "p3,p2,p1", the
        // reverse of iteration order.
        for (ApplicationProcess process : processes) {
            if (isFirst) {
                value = process.getId().toString();
                isFirst = false;
            }
            else {
                value = process.getId() + "," + value;
            }
        }
        // The permission check compares the string form of the current set with that of the new
        // collection, so a different iteration order can count as a change.
        if (assertFieldChange(getExemptProcesses().toString(), processes.toString(), "Manage Approval Processes")) {
            this.exemptProcesses = value;
        }
    }


    public void setApplicationTemplateIfNotSet(ApplicationTemplate applicationTemplate) {
        // The id is set only when none is set yet, and setup then runs to create the
        // property sheet definition and approval process under the new path.
        if (this.applicationTemplateId == null) {
            this.applicationTemplateId = applicationTemplate.getId();
            setupVersioningAndMarkDirty();
        }
    }

    public void setExemptProcessesByIds(List<UUID> processIds) {
        StringBuilder newValue = new StringBuilder();
        for (UUID id : processIds) {
            // Null ids are skipped; for [a, null, b] the builder holds "a,b," before trimming.
            if (id != null) {
                newValue.append(id.toString() + ",");
            }
        }
        if (newValue.length() > 0) {
            // Cuts at the last comma to drop the trailing separator, so "a,b," becomes "a,b"; an
            // empty list leaves an empty string.
            newValue.setLength(newValue.lastIndexOf(","));
        }
        // Compares the current set's string with the id list's string, so the two forms rarely
        // match and the edit check runs even when the same ids are given again.
        if (assertFieldEdit(this.getExemptProcesses().toString(), processIds.toString())) {
            this.exemptProcesses = newValue.toString();
        }
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private AgentPoolFactory getAgentPoolFactory() {
        return FactoryLookup.getAgentPoolFactory();
    }

    private ExternalApprovalProcessFactory getExternalApprovalProcessFactory() {
        return FactoryLookup.getExternalApprovalFactory();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    public ApplicationProcess getApplicationProcessForId(UUID processId) {
        // Public because getExemptProcesses resolves each stored id through it; it returns
        // whatever the factory gives for an unknown id.
        return this.getApplicationProcessFactory().getApplicationProcessForId(processId);
    }

    private ApprovalProcessFactory getApprovalProcessFactory() {
        return FactoryLookup.getApprovalProcessFactory();
    }

    /**
     * Short-circuits: the cleanup permission is checked only if assertFieldEdit returns true, and
     * the caller writes only when both pass.
     */
    private <T> boolean assertManageCleanup(T currentValue, T newValue) {
        return assertFieldEdit(currentValue, newValue)
                && assertFieldChange(currentValue, newValue, "Manage Environment Template Cleanup");
    }
}
