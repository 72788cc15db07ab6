/*
 * Persists a snapshot that pins an application's component versions, configuration versions,
 * statuses and lock flags. Every mutator first runs snapshotPermissionCheck and then bumps
 * lastModified through forceVersionIncrement, which repeats that check. Configuration versions are
 * resolved by getVersion through a chain of sources: the in-memory path2version index, a
 * ReadableSnapshot taken from the shared SnapshotCache, the path2mapping index, a limited number
 * of single-path queries, and finally one bulk load. The lockable-persistent methods collect
 * application, component and environment persistents as the system user, then restore each one at
 * the version this snapshot pins.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactory;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.RuntimeCacheLookup;
import com.torrotix.ds.subsys.deploy.runtime.SnapshotCache;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The unique key includes ghosted_date, so only one live snapshot (ghostedDate 0) can hold a given
 * name per application, while deleted snapshots with different ghosted dates may share it. When
 * FETCH_PROFILE_BACK_COMPAT is enabled on a session, the four lazy associations named here are
 * fetched by join instead.
 */
@Entity
@Table(name = "ds_snapshot", uniqueConstraints = { @UniqueConstraint(columnNames = { "name",
        "application_id", "ghosted_date" }) })
@FetchProfile(name = Snapshot.FETCH_PROFILE_BACK_COMPAT, fetchOverrides = {
        @FetchProfile.FetchOverride(entity = Snapshot.class, association = "user", mode = FetchMode.JOIN),
        @FetchProfile.FetchOverride(entity = Snapshot.class, association = "application", mode = FetchMode.JOIN),
        @FetchProfile.FetchOverride(entity = Snapshot.class, association = "calendar", mode = FetchMode.JOIN),
        @FetchProfile.FetchOverride(entity = Snapshot.class, association = "propSheet", mode = FetchMode.JOIN) })
public class Snapshot
    extends AbstractEntity<UUID>
    implements HasLastModified, ReadableSnapshot {

    // Used only for debug tracing of which source a mapping or version lookup was served from.
    private static final Logger log = Logger.getLogger(Snapshot.class);

    // Serialization id; the transient lookup state below is not serialized.
    private static final long serialVersionUID = 6155534141164385597L;

    /**
     * Package-protected. Number of individual queries allowed before all mappings are loaded at once.
     */
    static final int individualQueryThreshold =
        Integer.getInteger(
                Snapshot.class.getName() + ".individualQueryThreshold",
                7); // MAGIC

    // Profile name referenced by the class-level @FetchProfile; a session must enable it by this
    // name for the join overrides to apply.
    public final static String FETCH_PROFILE_BACK_COMPAT = "snapshot-back-compat";

    // Assigned once in the public constructor from IDGenerator and stored as a character UUID;
    // toString and the debug logs read it without a read check.
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    // Stored trimmed when set through setName; temporary snapshots take the constructor argument
    // unvalidated.
    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    // Zero means the snapshot is live; delete stores the current epoch millis, and setGhostedDate
    // refuses a second change.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    // Only the @Length annotation constrains this value; setDescription itself does no validation
    // beyond the lock check.
    @Column(name = "description")
    @Length(max = 255)
    private String description;

    // Epoch millis captured in the public constructor.
    @NotNull
    @Column(name = "date_created")
    private long dateCreated;

    // The user current in UserLookup when the snapshot was constructed.
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by_user")
    @Type(type = "uuid-char")
    private SecurityUser user;

    // Not updatable, so a snapshot never moves to another application; every read and action check
    // in this class delegates to it.
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "application_id", updatable = false)
    private Application application;

    // This association declares no cascade, so the constructor saves the new calendar explicitly,
    // but only for non-temporary snapshots.
    @NotNull
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "calendar_id", updatable = false)
    private Calendar calendar;

    // Loaded ordered by each mapping's index; with orphanRemoval, dropping an element from this
    // list deletes its row at flush.
    @OneToMany(mappedBy = "snapshot", orphanRemoval = true)
    @Cascade(org.hibernate.annotations.CascadeType.ALL)
    @OrderBy("index")
    private List<SnapshotVersionMapping> versionMappings;

    // A log of ADD and REMOVE entries, loaded newest first; addVersion and removeVersion append to
    // it.
    @OneToMany(mappedBy = "snapshot", orphanRemoval = true)
    @Cascade(org.hibernate.annotations.CascadeType.ALL)
    @OrderBy("dateCreated desc")
    private List<SnapshotVersionChange> versionChanges;

    // Package-visible backing collection for configuration mappings. path2mapping and path2version
    // are derived from it, so changes must go through addMapping, removeMapping or clearMappings
    // to keep them in step.
    @OneToMany(mappedBy = "snapshot", orphanRemoval = true)
    @Cascade(org.hibernate.annotations.CascadeType.ALL)
    List<SnapshotConfigurationMapping> configurationMappings;

    // Created with the snapshot; saving and deleting the snapshot cascade to it, and the join
    // column cannot be updated.
    @NotNull
    @OneToOne(fetch = FetchType.LAZY)
    @Cascade({
        org.hibernate.annotations.CascadeType.SAVE_UPDATE,
        org.hibernate.annotations.CascadeType.DELETE })
    @JoinColumn(name = "prop_sheet_id", updatable = false)
    private PropSheet propSheet;

    // One-way flag: once true, setVersionsLocked rejects false, and addVersion and removeVersion
    // throw.
    @NotNull
    @Column(name = "versions_locked")
    @Type(type = "yes_no")
    private boolean versionsLocked;

    // One-way like versionsLocked; it also blocks setName and setDescription.
    @NotNull
    @Column(name = "config_locked")
    @Type(type = "yes_no")
    private boolean configLocked;

    // Ordered by creation time, so the last element is what getLatestStatus returns.
    @OneToMany(mappedBy = "snapshot", orphanRemoval = true)
    @Cascade(org.hibernate.annotations.CascadeType.ALL)
    @OrderBy("dateCreated")
    private List<SnapshotStatus> statuses;

    // Rewritten by forceVersionIncrement on every change to versions, statuses or mappings.
    @NotNull
    @Column(name = "last_modified")
    private long lastModified;


    // Lazy index from path to mapping; null means it has not been built. Once built, addMapping
    // and removeMapping update it alongside configurationMappings.
    @Transient
    transient Map<String, SnapshotConfigurationMapping> path2mapping;

    // Lazy index from path to persistent version, built from path2mapping when that exists,
    // otherwise by one bulk query, or empty for temporary snapshots. A path missing here reads as
    // version -1.
    @Transient
    transient Map<String, Integer> path2version;


    /**
     * Number of times the configuration version for a specific path has been determined via individual query.
     * Note: Not used if configuration mappings are initialized.
     */
    @Transient
    private transient int individualQueryCount;

    /**
     * Persistent identification of this snapshot w.r.t. version and applicationId.
     * To identify a unique snapshot state each with its own cached configuration.
     * @see {@link #getCacheKey()}
     */
    @Transient
    private transient SnapshotCache.SnapshotKey cacheKey;

    /**
     * The cached snapshot loaded from the global cache (if usable) for this snapshot's cache key.
     * @see {@link #initPath2versionAndCaches()}
     */
    @Transient
    private transient ReadableSnapshot cachedSnapshot;

    /**
     * Sticky trigger to prevent asking the global snapshot cache multiple times.
     */
    @Transient
    private transient boolean absentInGlobalCache;

    // Not persisted. When true, the Manage Snapshots check, name validation and calendar save are
    // skipped, and DB lookups short-circuit: single mappings are null, single versions -1, and
    // mappings count as initialized.
    @Transient
    private transient boolean temporary;

    // Created on first use by getMappingCreator and then reused for this instance.
    @Transient
    private transient SnapshotConfigurationMappingCreator mappingCreator;



    public static enum SnapshotLockType {
        ALL,
        VERSIONS,
        CONFIGURATION
    }



    // No-argument constructor for JPA instantiation of loaded rows; the fields stay at defaults
    // until the persistence layer fills them.
    protected Snapshot() {
    }


    // Creates a new snapshot with fresh id, calendar, prop sheet and empty collections. Both time
    // fields read the clock separately, so they may differ by a millisecond.
    public Snapshot(Application application, String name, boolean temporary) {
        id = IDGenerator.createID();
        dateCreated = System.currentTimeMillis();
        calendar = Calendar.create();
        versionMappings = new ArrayList<>();
        versionChanges = new ArrayList<>();
        configurationMappings = new ArrayList<>();
        propSheet = PropSheet.create();
        statuses = new ArrayList<>();
        lastModified = System.currentTimeMillis();

        this.application = application;
        this.temporary = temporary;
        // Captures the creating user before any checks run; setName below already needs
        // application to be set.
        this.user = UserLookup.getUser();

        // Non-temporary snapshots go through setName, which requires the Manage Snapshots action,
        // rejects duplicate names and trims. Temporary ones store the name exactly as passed.
        if (!temporary) {
            // set name after application
            setName(name);
            // Saved in the current transaction session because the calendar association does not
            // cascade.
            UDTxManagerLookup.get().getSession().save(this.calendar);
        }
        else {
            this.name = name;
        }
    }


    /**
     * @see {@link #getCacheKey()}
     */
    @Override
    public UUID getId() {
        // Unlike most getters this performs no read assertion, so ids can be logged and compared
        // freely.
        return id;
    }


    /**
     * @return the name
     */
    public String getName() {
        // Also performs no read assertion, which lets toString and error messages use it.
        return this.name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Steps run in a fixed order: permission and deleted checks, length on the trimmed value,
        // control characters on the raw input, the lock check, then the per-application duplicate
        // lookup.
        snapshotPermissionCheck();

        // First trim the string and check length.
        String trimmedName =
            StringUtil.trimToNull(name);

        Validate.checkStringLength(trimmedName, 1, 255, "name"); // MAGIC
        Validate.checkStringForControlCharacters(name);

        if (this.configLocked == true) {
            throw new TranslatableException("Cannot set name or description on a locked snapshot.");
        }

        // A match equal to this snapshot is accepted, so setting a snapshot's current name again
        // does not throw.
        Snapshot duplicateNameSnapshot = application.getSnapshot(trimmedName);
        if (duplicateNameSnapshot != null && !duplicateNameSnapshot.equals(this)) {
            throw new TranslatableException("A snapshot with name %s already exists for this application.", name);
        }
        else {
            // Only the trimmed form is stored; for example "  Release  " is saved as "Release".
            this.name = trimmedName;
        }
    }


    // Built from getId and getName, neither of which asserts read access, so logging a snapshot
    // does not trigger a permission check.
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }


    // Any nonzero ghostedDate counts as deleted; snapshotPermissionCheck uses this to block
    // changes after delete.
    public boolean isDeleted() {
        application.assertRead();
        return ghostedDate != 0;
    }

    // Package-private one-shot setter; the Delete Snapshots action is required, and a second call
    // on an already ghosted snapshot throws even with the same value.
    void setGhostedDate(long ghostedDate) {
        application.assertAction("Delete Snapshots");
        if (this.ghostedDate != 0)
            throw new java.lang.UnsupportedOperationException("Cannot change the ghosted date once set.");

        this.ghostedDate = ghostedDate;
    }

    // Marks the snapshot deleted with the current epoch millis instead of removing the row,
    // keeping the unique key free for a new live snapshot with the same name.
    public void delete() {
        application.assertAction("Delete Snapshots");
        setGhostedDate(new Date().getTime());
    }

    /**
     * @return the description
     */
    public String getDescription() {
        application.assertRead();
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        // Shares the name's lock rule: once configLocked is true the description is frozen.
        snapshotPermissionCheck();

        if (this.configLocked == true) {
            throw new TranslatableException("Cannot set name or description on a locked snapshot.");
        }
        this.description = description;
    }

    /**
     * @return the dateCreated
     */
    public long getDateCreated() {
        application.assertRead();
        return dateCreated;
    }

    /**
     * @return the user
     */
    public SecurityUser getUser() {
        application.assertRead();
        return user;
    }


    public Application getApplication() {
        application.assertRead();
        return application;
    }

    // Returned boxed; the backing field is a primitive and is never null.
    public Boolean isVersionsLocked() {
        application.assertRead();
        return versionsLocked;
    }

    // Transitions: false to true and same-value calls succeed, true to false throws. A null
    // argument fails on unboxing with a NullPointerException.
    public void setVersionsLocked(Boolean versionsLocked) {
        snapshotPermissionCheck();

        if (!versionsLocked && this.versionsLocked) {
            throw new RuntimeException("Cannot unlock a snapshot.");
        }
        else {
            this.versionsLocked = versionsLocked;
        }
    }

    public Boolean isConfigLocked() {
        application.assertRead();
        return configLocked;
    }

    // Same one-way rule as setVersionsLocked, applied to configuration.
    public void setConfigLocked(Boolean configLocked) {
        snapshotPermissionCheck();
        if (!configLocked && this.configLocked) {
            throw new RuntimeException("Cannot unlock a snapshot.");
        }
        else {
            this.configLocked = configLocked;
        }
    }

    @Override
    public long getLastModified() {
        application.assertRead();
        return this.lastModified;
    }


    // Convenience overload that stamps the current clock value.
    public void setLastModified() {
        setLastModified(System.currentTimeMillis());
    }


    // Runs snapshotPermissionCheck, so even the timestamp bump inside other mutators fails on a
    // deleted snapshot or without Manage Snapshots.
    @Override
    public void setLastModified(long lastModified) {
        snapshotPermissionCheck();
        this.lastModified = lastModified;
    }


    // Read-only view; callers must use addVersion, removeVersion or clearVersions so change
    // records and lastModified stay consistent.
    public List<SnapshotVersionMapping> getVersionMappingList() {
        application.assertRead();
        return Collections.unmodifiableList(this.versionMappings);
    }

    // Read-only view, newest entries first per the @OrderBy.
    public List<SnapshotVersionChange> getVersionChangesList() {
        application.assertRead();
        return Collections.unmodifiableList(this.versionChanges);
    }

    // Adds one at a time through addVersion; if one fails, the versions before it remain added in
    // memory.
    public void addVersions(List<Version> versionsToAdd) {
        snapshotPermissionCheck();

        for (Version version : versionsToAdd) {
            addVersion(version);
        }
    }

    // getVersionList returns a new list, so removing mappings inside this loop does not disturb
    // the iteration.
    public void removeAllVersions() {
        snapshotPermissionCheck();

        for (Version version : this.getVersionList()) {
            removeVersion(version);
        }
    }

    // Adds a mapping plus an ADD change record unless the version is already mapped, in which case
    // nothing happens and no timestamp bump occurs.
    public void addVersion(Version version) {
        snapshotPermissionCheck();

        if (this.versionsLocked) {
            throw new RuntimeException("Cannot add versions to a locked snapshot.");
        }

        // The whole list is scanned even after a match; a version already present is silently
        // ignored.
        boolean alreadyAdded = false;
        for (SnapshotVersionMapping mapping : versionMappings) {
            Version mappingVersion = mapping.getComponentVersion();

            if (mappingVersion.equals(version)) {
                alreadyAdded = true;
            }
        }

        if (!alreadyAdded) {
        Component component = version.getComponent();

        // The version's component must be one of the application's components, otherwise it is
        // rejected before anything changes.
        if (!application.getComponentList().contains(component)) {
            throw new TranslatableException("Cannot add a version to "
                + "a snapshot for a component which does not belong to "
                + "the application.");
        }

        // Renumbers this component's existing mappings to 0, 1, 2 and so on before the new mapping
        // is created.
        fixSnapshotVersionMappingOrder(component);

            SnapshotFactory factory = this.getSnapshotFactory();
            // Bumps lastModified first; this repeats the permission check before the collections
            // change.
            this.forceVersionIncrement();
            this.versionMappings.add(factory.createSnapshotVersionMapping(this, version));
            this.versionChanges.add(factory.createSnapshotVersionChange(this,
                    version, SnapshotVersionChange.ChangeType.ADD));
        }
    }

    // Removes every mapping for the version and records one REMOVE change per removed mapping.
    public void removeVersion(Version version) {
        snapshotPermissionCheck();

        if (this.versionsLocked) {
            throw new TranslatableException("Cannot remove versions from a locked snapshot.");
        }

        // Matches are collected first and removed afterwards, because removing from
        // versionMappings while iterating it would throw ConcurrentModificationException.
        List<SnapshotVersionMapping> mappingsToRemove = new ArrayList<>();

        for (SnapshotVersionMapping mapping : versionMappings) {
            if (mapping.getComponentVersion().equals(version)) {
                mappingsToRemove.add(mapping);
            }
        }

        // Runs even when no mapping matched, so removing an absent version still updates
        // lastModified.
        this.forceVersionIncrement();
        for (SnapshotVersionMapping mapping : mappingsToRemove) {
            this.versionMappings.remove(mapping);
            this.versionChanges.add(getSnapshotFactory().createSnapshotVersionChange(this, mapping.getComponentVersion(),
                    SnapshotVersionChange.ChangeType.REMOVE));
        }
    }

    // Returns versions in list order with no read assertion; an empty list means the component has
    // no version in this snapshot.
    public List<Version> getVersionsForComponent(Component component) {
        List<Version> result = new ArrayList<>();

        for (SnapshotVersionMapping mapping : this.versionMappings) {
            Version version = mapping.getComponentVersion();
            if (version.getComponent().equals(component))
                result.add(version);
        }

        return result;
    }

    // Same filter as getVersionsForComponent but returns the mapping objects, whose index values
    // fixSnapshotVersionMappingOrder rewrites.
    public List<SnapshotVersionMapping> getVersionMappingsForComponent(Component component) {
        application.assertRead();

        List<SnapshotVersionMapping> result = new ArrayList<>();

        for (SnapshotVersionMapping mapping : versionMappings) {
            Version version = mapping.getComponentVersion();
            if (version.getComponent().equals(component))
                result.add(mapping);
        }

        return result;
    }

    // Sorts by mapping index, then drops repeated versions. Stream.sorted is stable, so mappings
    // of different components sharing an index keep their list order; for example, indexes 1 (v2)
    // and 0 (v1) yield [v1, v2].
    public List<Version> getVersionList() {
        application.assertRead();

        return versionMappings.stream()
            .sorted(Comparator.comparingInt(SnapshotVersionMapping::getIndex))
            .map(SnapshotVersionMapping::getComponentVersion)
            .distinct()
            .collect(Collectors.toList());
    }

    // A HashSet removes duplicate components, then Collections.sort orders them by Component's
    // natural ordering.
    public List<Component> getComponentsWithVersions() {
        Set<Component> result = new HashSet<>();
        for (Version version : this.getVersionList()) {
            Component component = version.getComponent();
            result.add(component);
        }

        List<Component> list = new ArrayList<>(result);
        Collections.sort(list);
        return list;
    }

    // Removes every version mapping at once; orphanRemoval deletes the rows at flush, and no
    // change records are written here.
    public void clearVersions() {
        snapshotPermissionCheck();
        this.forceVersionIncrement();
        this.versionMappings.clear();
    }

    public Calendar getCalendar() {
        application.assertRead();
        return this.calendar;
    }

    public PropSheet getPropSheet() {
        application.assertRead();
        return this.propSheet;
    }

    // For a unique status, removes it from every other snapshot of the application first, each
    // removal running that snapshot's own checks, then adds it here if not already present.
    public void addStatus(Status status) {
        snapshotPermissionCheck();
        snapshotStatusRoleCheck(status);

        if (status.isUnique()) {
            List<Snapshot> existingSnapshots = application.getSnapshotsWithStatus(status);
            // Each entry is a Snapshot despite the loop variable's name; this snapshot is skipped
            // so its own status is not removed and re-added.
            for (Snapshot version : existingSnapshots) {
                if (!version.equals(this))
                    version.removeStatus(status);
            }
        }

        // An already-present status leaves the list and lastModified untouched.
        if (!this.hasStatus(status)) {
            this.forceVersionIncrement();
            SnapshotStatus newSnapshotStatus = new SnapshotStatus(this, status);
            statuses.add(newSnapshotStatus);
        }
    }

    // Removes the first entry with an equal status; if none matches, nothing changes, but the
    // permission and role checks still run and can throw.
    public void removeStatus(Status status) {
        snapshotPermissionCheck();
        snapshotStatusRoleCheck(status);

        SnapshotStatus target = null;
        for (SnapshotStatus versionStatus : this.statuses) {
            if (versionStatus.getStatus().equals(status)) {
                target = versionStatus;
                break;
            }
        }

        if (target != null) {
            forceVersionIncrement();
            this.statuses.remove(target);
        }
    }

    public List<SnapshotStatus> getStatusList() {
        application.assertRead();
        return Collections.unmodifiableList(this.statuses);
    }

    // Relies on the dateCreated ordering of statuses; returns null when there are none.
    public SnapshotStatus getLatestStatus() {
        application.assertRead();
        if (this.statuses.isEmpty())
            return null;

        return this.statuses.get(this.statuses.size() - 1);
    }

    public boolean hasStatus(Status status) {
        application.assertRead();
        for (SnapshotStatus versionStatus : this.statuses) {
            if (versionStatus.getStatus().equals(status)) {
                return true;
            }
        }

        return false;
    }


    // Delegates to the lazily created mapping creator, which holds the logic for building or
    // replacing the mapping for the path.
    public void setConfigurationVersion(String path, Integer version) {
        getMappingCreator().setConfigurationVersion(path, version, true);
    }


    // getMapping may load from the DB; a path with no mapping yields null, which removeMapping
    // ignores.
    public void removeMapping(String path) {
        SnapshotConfigurationMapping templateMapping = getMapping(path);
        removeMapping(templateMapping);
    }


    // Clears configuration mappings and resets both indexes to empty maps rather than null.
    public void clearConfiguration() {
        snapshotPermissionCheck();
        clearMappings();
    }


    // Copies configuration from the given snapshot through the mapping creator.
    public void setConfigurationFromSnapshot(Snapshot source) {
        getMappingCreator().setConfigurationFromSnapshot(source);
    }


    // Read-only view; touching it can load the lazy collection.
    public List<SnapshotConfigurationMapping> getConfigurationMappings() {
        application.assertRead();
        return Collections.unmodifiableList(this.configurationMappings);
    }


    // Returns -1 when the path has no mapping, according to the path2version, path2mapping and
    // temporary-snapshot branches of getVersion.
    public Integer getConfigurationVersionForPath(String path) {
        application.assertRead();
        return getVersion(path);
    }


    // The permission check runs as the caller; only the locking work runs as the system user, and
    // the finally block restores the caller even if locking throws.
    public void lockLatestPersistentsToCurrentVersions() {
        snapshotPermissionCheck();

        // elevate
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            getMappingCreator().lockLatestPersistents();
        }
        finally {
            UserLookup.setUser(user);
        }
    }


    // Pending changes are not flushed before each query while locking; the previous flush mode is
    // restored in finally.
    public void lockSnapshotConfiguration() {
        // disable auto flush
        Session session = UDTxManagerLookup.get().getSession();
        FlushMode flush = session.getHibernateFlushMode();
        try {
            // With MANUAL, Hibernate does not flush automatically before queries, so the queries
            // run while locking read without first writing the mappings being built.
            session.setHibernateFlushMode(FlushMode.MANUAL);

            snapshotPermissionCheck();
            // An already locked snapshot is left untouched, so repeated calls are harmless; the
            // persistents are pinned before the flag is set.
            if (!isConfigLocked()) {
                lockLatestPersistentsToCurrentVersions();
                setConfigLocked(true);
            }
        }
        finally {
            // put it back
            session.setHibernateFlushMode(flush);
        }

    }


    /**
     * Returns the general persistents of this {@link Snapshot}'s {@link #getApplication()}
     * together with the persistents specific to the given [environment].
     * Uses {@link #getConfigurationVersionForPath(String)} to fetch the right version.
     */
    public Map<String, Persistent> getLockablePersistentsForEnvironment(Environment environment)
    {
        // Both application and environment must be readable. Environment entries are added after
        // the general ones, so they win for any shared path.
        application.assertRead();
        environment.assertRead();

        Map<String, Persistent> result = new HashMap<>();

        // A fresh set, so resource deduplication applies only within this one environment.
        Set<String> checked = new HashSet<>();
        result.putAll(getGeneralPersistents());
        result.putAll(getPersistentsForEnvironment(environment, checked));

        // Set persistents if they need to be fetched from version control
        return setVersionsOnPersistents(result);
    }


    /**
     * A painful operation for all (Environment) persistents in an {@link Application}.
     * Should only be called when absolutely necessary.
     * Uses {@link #getConfigurationVersionForPath(String)} to fetch the right version.
     */
    @SuppressWarnings("ConstantConditions")
    public Map<String, Persistent> getAllLockablePersistents() {
        application.assertRead();
        // Elevate to the system user
        SecurityUser user = UserLookup.getUser();
        // Runs as the system user for the whole collection. The finally block restores the caller
        // even if a lookup or restore throws.
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            Map<String, Persistent> result = new HashMap<>();

            // Shared across all environments, so a resource reached from several environments
            // contributes its prop sheets only the first time.
            Set<String> checkedResourcePaths = new HashSet<>();

            // All application-level persistables
            result.putAll(getGeneralPersistents());

            // iterate over environments, getting environment-level persistables
            for (Environment environment : application.getEnvironmentList()) {
                // Later environments overwrite earlier ones for any path they share, such as
                // environment-level sheets with the same path.
                result.putAll(getPersistentsForEnvironment(environment, checkedResourcePaths));
            }

            // Set persistents if they need to be fetched from version control
            return setVersionsOnPersistents(result);
        }
        finally {
            // put it back
            UserLookup.setUser(user);
        }
    }


    /**
     * See {@link #getAllLockablePersistents()}, but returns PropSheets as a Map from PropSheet path to
     * PropSheet.
     */
    public Map<String, PropSheet> getAllLockablePersistentPropSheets() {
        // Filters the full lockable map down to PropSheet values, keyed by the same persistence
        // paths.
        application.assertRead();

        Map<String, Persistent> persistents = getAllLockablePersistents();
        Map<String, PropSheet> result = new HashMap<>();

        for (String path : persistents.keySet()) {
            if (persistents.get(path) instanceof PropSheet) {
                result.put(path, (PropSheet) persistents.get(path));
            }
        }

        return result;
    }


    /**
     * Utility method for {@link #getAllLockablePersistents()} &
     * {@link #getLockablePersistentsForEnvironment(Environment)}
     */
    private Map<String, Persistent> setVersionsOnPersistents(Map<String, Persistent> result) {
        // Builds a new map rather than editing the input. Each path with a pinned version of 0 or
        // more is replaced by the object restored from version control; -1 keeps the current
        // object. For example, a path pinned at 3 yields the revision at version 3.
        application.assertRead();
        Map<String, Persistent> finalResult = new HashMap<>();

        SecurityUser user = UserLookup.getUser();
        // Runs the version lookups and restores as the system user; getConfigurationVersionForPath
        // still asserts read on the application inside this window.
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            for (String path : result.keySet()) {
                Persistent persistent = result.get(path);
                Integer version = getConfigurationVersionForPath(path);

                if (version > -1) {
                    // set to the right version for this Snapshot
                    persistent =
                        VCUtil.getInstance().getSession().restore(
                            new Handle(path, version));
                }

                finalResult.put(path, persistent);
            }
        }
        finally {
            // put it back
            UserLookup.setUser(user);
        }

        return finalResult;
    }


    /**
     * Returns all snapshot-independent persistents related to this {@link Snapshot} in
     * some way.  It may not be exhaustive of "all persistents" because some related
     * persistents are set at the {@link Environment}-level.
     * @return a {@link Map} from persistent path to {@link Persistent}
     */
    private Map<String, Persistent> getGeneralPersistents() {
        // Gathers system, application, template and active application-process persistents, then
        // component-level ones under elevation. Later puts overwrite earlier ones with the same
        // path.
        application.assertRead();
        Map<String, Persistent> result = new HashMap<>();

        // System properties
        PropSheet sysPropSheet = getSystemPropertyFactory().getSystemPropSheet();
        result.put(sysPropSheet.getPersistenceData().getPath(), sysPropSheet);

        // Application properties
        PropSheet appPropSheet = application.getPropSheet();
        result.put(appPropSheet.getPersistenceData().getPath(), appPropSheet);

        // Template Properties
        PropSheet appTempPropSheet = application.getTemplatePropSheet();
        result.put(appTempPropSheet.getPersistenceData().getPath(),
            appTempPropSheet);

        // Active application processes
        for (ApplicationProcess applicationProcess : application.getActiveApplicationProcessList(false)) {
            result.put(applicationProcess.getPersistenceData().getPath(),
                applicationProcess);
        }

        // Snapshot independent and environment independent Component-level persistents

        // Elevate to the system user
        SecurityUser user = UserLookup.getUser();
        // The component-level lookups below run with the system user set in UserLookup; the
        // finally block puts the caller back even if one throws.
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            // Compo Properties
            List<Component> componentList = application.getComponentList(false);
            // Paths are collected first so prop sheet groups for all components load in one
            // factory call rather than one per component.
            List<String> compPropSheetPaths =
                componentList.stream()
                    .map(Component::getPropSheetGroupPath)
                    .collect(Collectors.toList());
            getPropSheetGroupFactory().getPropSheetGroupsForPaths(compPropSheetPaths).stream()
                    .map(PropSheetGroup::getPropSheetSet) // get prop-sheet sets
                    .flatMap(Collection::stream)          // map to prop-sheets
                    .forEach(ps -> result.put(ps.getPersistenceData().getPath(), ps));

            // Active component processes
            getComponentProcessFactory().getDirectComponentProcesses(componentList).stream()
                    .filter(ComponentProcess::isActive)
                    .forEach(p -> result.put(p.getPersistenceData().getPath(), p));

            // Active processes of the distinct component templates
            Map<String, ComponentTemplate> templateMap = new HashMap<>();
            // Keyed by the template's identifier string, so a template shared by several
            // components is visited only once.
            componentList.forEach(comp -> {
                ComponentTemplate componentTemplate = comp.getComponentTemplate();
                if (componentTemplate != null) {
                    templateMap.put(componentTemplate.getPersistentIdentifierString(), componentTemplate);
                }
            });

            templateMap.values().stream()
                    .flatMap(componentTemplate -> componentTemplate.getActiveComponentProcessList().stream())
                    .forEach(process -> result.put(process.getPersistenceData().getPath(), process));

            for (Component component : componentList) {
                // general (Not env) config templates
                List<ConfigTemplate> configTemplates =
                    getConfigTemplateFactory().getConfigTemplatesForComponent(component);
                for (ConfigTemplate template : configTemplates) {
                    result.put(template.getPersistenceData().getPath(), template);
                }
            }

            // Only versions mapped in this snapshot contribute prop sheets, making this the
            // snapshot-specific part of the map.
            for (SnapshotVersionMapping versionMapping : versionMappings) {
                Version version = versionMapping.getComponentVersion();
                for (PropSheet versionPropSheet : version.getPropSheetGroup()
                    .getPropSheetSet()) {
                    result.put(versionPropSheet.getPersistenceData().getPath(), versionPropSheet);
                }
            }
        }
        finally {
            // put it back
            UserLookup.setUser(user);
        }

        return result;
    }



    /* package */ Map<String, Persistent> getPersistentsForEnvironment(
            Environment environment, Set<String> checkedResourcePaths)
    {
        // Collects environment, template, approval-process, component-environment and resource
        // prop sheets. checkedResourcePaths is read and extended so callers can share it across
        // environments.
        application.assertRead();
        environment.assertRead();

        Map<String, Persistent> result = new HashMap<>();

        // Env properties
        PropSheet envPropSheet = environment.getPropSheet();
        // The environment prop sheet can be absent and is skipped then; the template prop sheet is
        // used without a null check.
        if (envPropSheet != null) {
            result.put(envPropSheet.getPersistenceData().getPath(),
                envPropSheet);
        }

        // Env template properties
        PropSheet envTemplatePropSheet =
            environment.getTemplatePropSheet();
        result.put(envTemplatePropSheet.getPersistenceData().getPath(),
            envTemplatePropSheet);

        // Approval process
        ApprovalProcess approvalProcess =
            environment.getApprovalProcess();
        if (approvalProcess != null) {
            result.put(approvalProcess.getPersistenceData().getPath(), approvalProcess);
        }

        // Component-specific env properties
        List<Component> componentList =
            application.getComponentList();
        for (Component component : componentList) {
            // Components the caller cannot read contribute no component-environment properties.
            if (component.hasRead()) {
                PropSheet compEnvProperties = environment.getPropertiesForComponent(component);
                result.put(compEnvProperties.getPersistenceData().getPath(),
                    compEnvProperties);
            }
        }

        // Readable, not yet checked resources of the components plus their unchecked parents
        List<Resource> resources =
            environment.getResourcesForComponents(componentList);

        // Set.add returns false for a path already present, so repeated resources are dropped.
        // Every path is marked checked here even if the next line then drops it for lack of read
        // access.
        resources.removeIf(r -> !checkedResourcePaths.add(r.getPath()));
        resources.removeIf(r -> !r.hasRead());
            
        Set<String> extraResourcePaths = new HashSet<>();
        // Walks each resource's ancestors up to a null or empty parent path; a two-level-deep
        // resource queues both ancestors unless they were already marked.
        resources.forEach(r -> {
            String parentPath = r.getParentPath();
            while (parentPath != null && !parentPath.isEmpty()) {
                // Already-checked ancestors are not queued again, but the walk still continues
                // upward past them.
                if (checkedResourcePaths.add(parentPath))
                    extraResourcePaths.add(parentPath);

                parentPath = Resource.getParentPath(parentPath);
            }
        });

        // All newly seen ancestors are fetched in one batch and added to the resources whose prop
        // sheets are collected.
        resources.addAll(getResourceFactory().getResourcesForPaths(List.copyOf(extraResourcePaths)));

        List<String> propSheetGroupPaths =
            resources.stream()
                .map(Resource::getPropSheetGroupPath)
                .collect(Collectors.toList());

        getPropSheetGroupFactory().getPropSheetGroupsForPaths(propSheetGroupPaths).stream()
            .forEach(psg -> psg.getPropSheetSet().forEach(ps -> result.putIfAbsent(ps.getPersistenceData().getPath(), ps)));

        return result;
    }


    // Resolved through FactoryLookup on every call; nothing is cached on the entity.
    private ConfigTemplateFactory getConfigTemplateFactory() {
        return FactoryLookup.getConfigTemplateFactory();
    }


    // Protected so a subclass can supply a different factory.
    protected ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }


    // Protected hook like getResourceFactory, backed by the prop sheet group registry.
    protected PropSheetGroupFactory getPropSheetGroupFactory() {
        return PropSheetGroupFactoryRegistry.getFactory();
    }


    // Protected hook, used for the batch lookup of direct component processes.
    protected ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }


    /**
     * NOTE: This method may populate this snapshot's mappings from the DB. Beware of nested queries while
     * iterating over query result!
     */
    public SnapshotConfigurationMapping getMapping(String path) {
        // With the default threshold of 7, the first seven misses use single-path queries; the
        // eighth builds path2mapping from the whole collection, and later calls reuse that map.
        if (canUsePath2mapping()) {
            return getMappingFromPath2mapping(path);
        }
        else if (isBelowIndividualQueryThreshold()) {
            return getMappingFromIndividualQuery(path); // NOTE: The query can nest!
        }
        else {
            return getMappingFromPath2mapping(path);
        }
    }


    // Returns null when the path has no mapping.
    private SnapshotConfigurationMapping getMappingFromPath2mapping(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Loading single mapping from path2mapping: snapshot=%s path=%s",
                getId(), path));
        }
        return getPath2mapping().get(path);      // NOTE: Can query DB!
    }


    // Counts toward the threshold even for temporary snapshots, which never query and always get
    // null.
    private SnapshotConfigurationMapping getMappingFromIndividualQuery(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Loading single mapping from DB: snapshot=%s path=%s",
                getId(), path));
        }
        individualQueryCount++;
        if (temporary) {
            return null;
        }

        return FactoryLookup.getSnapshotFactory().getConfigurationMappingForPath(this, path);
    }


    @SuppressWarnings("SimplifiableIfStatement")
    private boolean canUsePath2mapping() {
        // A built map is used directly; otherwise the map is used only when the collection is
        // already loaded, so building it needs no extra query.
        if (path2mapping != null) {
            return true;
        }
        else {
            return isConfigurationMappingsInitialized();         // NOTE: Can query DB!
        }
    }


    /**
     * Ensures {@link #path2mapping} != null
     */
    private Map<String, SnapshotConfigurationMapping> getPath2mapping() {
        // Guarantees a non-null map.
        initPath2mapping();           // NOTE: Can query DB!
        return path2mapping;
    }


    // Builds the index only once; if two mappings share a path, the later one in the collection
    // wins.
    void initPath2mapping() {
        if (path2mapping == null) {
            if (log.isDebugEnabled()) {
                log.debug("Initializing path2mapping: snapshot=" + getId());
            }
            Map<String, SnapshotConfigurationMapping> map = new HashMap<>();
            for (SnapshotConfigurationMapping mapping : configurationMappings) {       // NOTE: Can query DB!
                map.put(mapping.getPath(), mapping);
            }
            this.path2mapping = map;
        }
    }


    // individualQueryCount is shared by mapping and version lookups, so both kinds of single query
    // use up the same allowance.
    private boolean isBelowIndividualQueryThreshold() {
        return individualQueryCount < individualQueryThreshold;
    }


    /**
     * Caches are only used while the configuration mappings are not initialized.
     */
    private boolean isSafeToUseCaches() {
        // When the collection is loaded, getVersion already prefers path2version and path2mapping,
        // so the shared snapshot cache is consulted only before that point.
        return !isConfigurationMappingsInitialized(); // NOTE: Can query DB!
    }



    // Tries sources from cheapest to most expensive: path2version, the local cached snapshot,
    // path2mapping, one attempt at the global cache, single queries below the threshold, and
    // finally a bulk path2version load that also refreshes the cache.
    private Integer getVersion(String path) {
        if (canUsePath2version()) {
            return getVersionFromPath2version(path);
        }
        else if (canUseLocalCache()) {
            return getVersionFromLocalCache(path);
        }
        else if (canUsePath2mapping()) {                  // NOTE: Can query DB!
            return getVersionFromPath2mapping(path);
        }
        else if (!isMarkedAsAbsentInGlobalCache()) {
            // A global-cache miss leaves cachedSnapshot null, and the flag set below stops this
            // branch from being tried again on this instance.
            initLocalCacheFromGlobalCache();              // NOTE: localCache could remain uninitialized !
            if (canUseLocalCache()) {
                return getVersionFromLocalCache(path);
            }
            else {
                markAsAbsentInGlobalCache();
            }
        }

        // Reached after any global-cache miss; below the threshold each call costs one query,
        // above it everything is loaded once.
        if (isBelowIndividualQueryThreshold()) {
            return getVersionFromIndividualQuery(path);              // NOTE: The query can nest!
        }
        else {
            initPath2versionAndCaches();
            return getVersionFromPath2version(path);
        }
    }


    private Integer getVersionFromPath2version(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Loading single version from path2version: snapshot=%s path=%s",
                getId(), path));
        }
        Integer version = getPath2version().get(path);            // NOTE: Can query DB!

        // A missing path becomes -1, which setVersionsOnPersistents treats as "keep the current
        // object".
        return version == null
                 ? -1
                 : version;
    }


    private Integer getVersionFromPath2mapping(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Loading single version from path2mapping: snapshot=%s path=%s",
                getId(), path));
        }
        // Returns the mapping's persistent version, or -1 when the path has none.
        SnapshotConfigurationMapping mapping = getPath2mapping().get(path); // NOTE: Can query DB!

        return mapping == null
                 ? -1
                 : mapping.getPersistentVersion();
    }


    private Integer getVersionFromIndividualQuery(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Loading single version from DB: snapshot=%s path=%s",
                getId(), path));
        }
        // Counts toward the shared threshold; temporary snapshots answer -1 without querying.
        individualQueryCount++;
        if (temporary) {
            return -1;
        }

        return FactoryLookup.getSnapshotFactory().getConfigurationVersionForPath(this, path);
    }


    // Package-visible accessor that guarantees a non-null map.
    Map<String, Integer> getPath2version() {
        initPath2version();           // NOTE: Can query DB!
        return path2version;
    }


    // Built at most once: from path2mapping when that exists, otherwise from one bulk query, or
    // empty for a temporary snapshot. The result must be mutable because addMapping and
    // removeMapping write into it.
    void initPath2version() {
        if (path2version == null) {
            Map<String, Integer> map = new HashMap<>();
            if (this.path2mapping != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Initializing path2version from path2mapping: snapshot=" + getId());
                }
                map = new HashMap<>();
                for (SnapshotConfigurationMapping mapping : this.path2mapping.values()) {       // NOTE: Can query DB!
                    map.put(mapping.getPath(), mapping.getPersistentVersion());
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Initializing path2version from DB: snapshot=" + getId());
                }
                if (temporary) {
                    map = new HashMap<>();
                }
                else {
                    map = FactoryLookup.getSnapshotFactory().getConfigurationMappingsAsMutableMap(this);
                }
            }
            this.path2version = map;
        }
    }


    // Temporary snapshots always report initialized, so their lookups land here and read an empty
    // map as -1 unless mappings were added.
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean canUsePath2version() {
        if (path2version != null) {
            return true;
        }
        else {
            // last resort - could query the DB because path2version initializes itself
            return isConfigurationMappingsInitialized();
        }
    }


    // The held cached snapshot is used only while the current cache key still matches it and the
    // mappings are unloaded; otherwise it is dropped so later calls skip this check.
    private boolean canUseLocalCache() {
        if (cachedSnapshot != null) {
            if (getCacheKey().isKeyFor(cachedSnapshot) && isSafeToUseCaches()) { // NOTE: isSafeToUseCaches() can query DB!
                return true;
            }
            // Clear up future attempts if not avail.
            cachedSnapshot = null;
        }
        return false;
    }


    // Only called after canUseLocalCache returned true, so cachedSnapshot is non-null here.
    private Integer getVersionFromLocalCache(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Loading single version from local cache: snapshot=%s path=%s",
                getId(), path));
        }
        return cachedSnapshot.getConfigurationVersionForPath(path);
    }


    // Looks up the shared cache by this snapshot's current key; a miss leaves cachedSnapshot
    // unchanged, which getVersion then treats as absent.
    private void initLocalCacheFromGlobalCache() {
        if (!isSafeToUseCaches()) {               // NOTE: Can query DB!
            this.cachedSnapshot = null;
            return;
        }

        ReadableSnapshot cached =
            RuntimeCacheLookup.getSnapshotCache().getCachedByKey(getCacheKey()); // NOTE: Can query DB!
        if (cached != null) {
            cachedSnapshot = cached;
        }
    }


    // Used after the query threshold is reached: loads all versions at once, then fetches this
    // snapshot's entry from the shared cache if the mappings are still unloaded.
    private void initPath2versionAndCaches() {
        initPath2version(); // NOTE: Can query DB!
        if (isSafeToUseCaches()) {
            // initialize internal snapshot cache - always apply unless the mappings are initialized
            cachedSnapshot =
                RuntimeCacheLookup.getSnapshotCache().getCached(this); // NOTE: Can query DB!
        }
    }


    // Sticky per instance; nothing in this class resets it.
    private boolean isMarkedAsAbsentInGlobalCache() {
        return absentInGlobalCache;
    }


    private void markAsAbsentInGlobalCache() {
        this.absentInGlobalCache = true;
    }

    // Reuses the held key while it still reports isKeyFor(this); otherwise a new key is built, so
    // a key made before a change is not reused.
    private SnapshotCache.SnapshotKey getCacheKey() {
        SnapshotCache.SnapshotKey key = this.cacheKey;
        if (key == null || !key.isKeyFor(this)) {
            this.cacheKey = key = new SnapshotCache.SnapshotKey(this);
        }
        return key;
    }


    // Temporary snapshots count as initialized, which sends their lookups to the in-memory indexes
    // and never to the DB.
    private boolean isConfigurationMappingsInitialized() {
        if(temporary) {
            return true;
        }
        return FactoryLookup.getSnapshotFactory().isConfigurationMappingsInitialized(this);
    }


    // A null mapping is ignored. Each index is updated only if it is already built; an unbuilt one
    // stays null and later picks up this mapping from the collection.
    public void addMapping(SnapshotConfigurationMapping mapping) {
        if (mapping != null) {
            snapshotPermissionCheck();
            configurationMappings.add(mapping);
            forceVersionIncrement();
            if (this.path2mapping != null) {
                path2mapping.put(mapping.getPath(), mapping);
            }
            if (this.path2version != null) {
                path2version.put(mapping.getPath(), mapping.getPersistentVersion());
            }
        }
    }


    // Null is ignored; the mapping is removed by equality from the collection, and its path is
    // dropped from whichever indexes are built.
    public void removeMapping(SnapshotConfigurationMapping mapping) {
        if (mapping != null) {
            snapshotPermissionCheck();
            configurationMappings.remove(mapping);
            forceVersionIncrement();
            if (this.path2mapping != null) {
                path2mapping.remove(mapping.getPath());
            }
            if (this.path2version != null) {
                path2version.remove(mapping.getPath());
            }
        }
    }


    // Every mutation funnels through here, so each one also re-runs snapshotPermissionCheck
    // through setLastModified(long).
    private void forceVersionIncrement() {
        // Just force a hibernate version bump
        setLastModified();
    }


    // Read access to a snapshot is read access to its application.
    public boolean hasRead() {
        return application.hasRead();
    }


    // Setting empty maps instead of null makes canUsePath2version true immediately, so later
    // lookups return -1 without querying the DB.
    private void clearMappings() {
        configurationMappings.clear();
        forceVersionIncrement();
        this.path2mapping = new HashMap<>();
        this.path2version = new HashMap<>();
    }


    /**
     * Make a list of the versionMappings for the given component and change
     * the index values so the list is ordered properly.
     *
     * @param component  The component to operate on.
     */
    private void fixSnapshotVersionMappingOrder(Component component) {
        // The comparator orders by ascending index, and Collections.sort is stable for equal
        // indexes. For example, indexes 0, 2 and 5 become 0, 1 and 2 in the same order.
        List<SnapshotVersionMapping> mappings = getVersionMappingsForComponent(component);
        Collections.sort(mappings, (SnapshotVersionMapping mapping1,
                SnapshotVersionMapping mapping2) -> {
            int index1 = mapping1.getIndex();
            int index2 = mapping2.getIndex();

            if (index1 > index2) {
                return 1;
            }
            else if (index2 > index1) {
                return -1;
            }

            return 0;
        });

        int i = 0;
        for (SnapshotVersionMapping mapping : mappings) {
            mapping.setIndex(i++);
        }
    }
    
    
    // Temporary snapshots skip only the Manage Snapshots action; the deleted check still applies
    // and asserts read access through isDeleted.
    public void snapshotPermissionCheck() {
        // Temporary snapshots skip the permission check
        if (!temporary) {
            application.assertAction("Manage Snapshots");
        }

        if (isDeleted()) {
            throw new TranslatableException(
                    "Cannot modify a deleted snapshot.");
        }
    }


    // Statuses without a role id are unrestricted, and admins bypass the check. Otherwise the user
    // needs that role in at least one team that holds the application's security resource; every
    // team and role is scanned without stopping early.
    private void snapshotStatusRoleCheck(Status status) {
        if (status.getRoleId() != null) {
            SecurityUser user = UserLookup.getUser();

            if (!UserLookup.isAdmin(user)) {
                boolean hasRequiredRole = false;
                List<TeamSpace> teamsForComponent =
                    FactoryLookup.getTeamFactory().getAllTeamsWithResource(application.getSecurityResource());
                for (TeamSpace team : teamsForComponent) {
                    List<Role> rolesForUser =
                        FactoryLookup.getRoleFactory().getAllRolesForUserInTeam(team, user);
                    for (Role role : rolesForUser) {
                        if (role.getId().equals(status.getRoleId())) {
                            hasRequiredRole = true;
                        }
                    }
                }

                if (!hasRequiredRole) {
                    throw new AirSecurityException("The user %s does not have the required role "
                        + "on application %s to add the status %s to snapshot %s", UserLookup.getUser(),
                        application.getName(), status.getName(), getName());
                }
            }
        }
    }


    /**
     * @return the {@link SnapshotFactory}
     */
    private SnapshotFactory getSnapshotFactory() {
        // Resolved on each call through FactoryLookup; used to create version mappings and change
        // records.
        return FactoryLookup.getSnapshotFactory();
    }


    /**
     * @return the {@link SystemPropertyFactory}
     */
    private SystemPropertyFactory getSystemPropertyFactory() {
        // Supplies the system prop sheet at the start of getGeneralPersistents.
        return FactoryLookup.getSystemPropertyFactory();
    }

    // Returns the application's id without a read assertion.
    @Override
    public UUID getApplicationId() {
        return application.getId();
    }

    // Created once per instance and passed this snapshot, so all mapping-creator calls share one
    // creator.
    private SnapshotConfigurationMappingCreator getMappingCreator() {
        SnapshotConfigurationMappingCreator creator = this.mappingCreator;
        if (creator == null) {
            this.mappingCreator = creator = new SnapshotConfigurationMappingCreator(this);
        }
        return creator;
    }
}
