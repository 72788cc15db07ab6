/*
 * Defines the persisted application entity, which owns its components, snapshots, blueprints,
 * tags, calendar and two versioned property sheets stored under the path "applications/<id>". An
 * application may be bound to an application template. When it is, the template's flags override
 * the local ones, its tags cannot be removed, and its property sheet definition is pushed into the
 * template property sheet. Lookups of processes, environments and other applications go through
 * the factories returned by FactoryLookup. Several steps temporarily switch the current user to
 * the system user and restore the previous user in a finally block.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.monitor.MonitorImpl;
import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.Ghostable;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.GenericProcessContainer;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.OptimisticLock;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_application", uniqueConstraints = {@UniqueConstraint(columnNames = "name")})
@FetchProfile(name = Application.FETCH_PROFILE_BACK_COMPAT,
              fetchOverrides = {@FetchProfile.FetchOverride(entity = Application.class,
                                                            association = "user",
                                                            mode = FetchMode.JOIN)})
public class Application extends SecuredAbstractEntity
        implements Taggable, HasLastModified, ReadableApplication, GenericProcessContainer, Ghostable {

    private static final long serialVersionUID = 6155534141164385597L;

    private static final Logger log = Logger.getLogger(Application.class);

    public static final String FETCH_PROFILE_BACK_COMPAT = "application-back-compat";

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    @NotNull
    @Column(name = "enforce_complete_snapshots")
    @Type(type = "yes_no")
    private boolean enforceCompleteSnapshots;

    @NotNull
    @Column(name = "date_created")
    private long dateCreated;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by_user")
    @Type(type = "uuid-char")
    private SecurityUser user;

    // Cascade ALL means Hibernate operations on the application, including save and delete, also
    // cascade to the linked components. The list is loaded sorted by component name.
    @ManyToMany
    @Cascade(CascadeType.ALL)
    @JoinTable(name = "ds_application_to_component",
               joinColumns = @JoinColumn(name = "application_id"),
               inverseJoinColumns = @JoinColumn(name = "component_id"))
    @OrderBy("name")
    private List<Component> components;

    // The join column is not updatable, so after insert the calendar row link stays fixed. The
    // constructors that take a name save the calendar before the application itself.
    @NotNull
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "calendar_id", updatable = false)
    private Calendar calendar;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "notification_scheme_id")
    private NotificationScheme notificationScheme;

    // Only snapshots whose ghosted_date is 0 are loaded, newest first. Because optimistic locking
    // is excluded, changes to this collection do not bump the entity version.
    @OneToMany(mappedBy = "application")
    @OrderBy("dateCreated desc")
    @Where(clause = "ghosted_date = 0")
    @OptimisticLock(excluded = true)
    private List<Snapshot> snapshots;

    // Only blueprints that are not ghosted are loaded, sorted by name.
    @OneToMany(mappedBy = "application")
    @OrderBy("name")
    @Where(clause = "ghosted_date = 0")
    private List<ResourceTemplate> blueprints;

    @ManyToMany
    @JoinTable(name = "ds_application_to_tag",
               joinColumns = @JoinColumn(name = "application_id"),
               inverseJoinColumns = @JoinColumn(name = "tag_id"))
    private Set<Tag> tags;

    @NotNull
    @Column(name = "last_modified")
    private long lastModified;

    // These three fields (templateId, templateVersion, useWizard) stay null or false when the
    // application has no template. The template constructor stores -1 as the version, and
    // updateTemplatePropSheet treats -1 as "not an explicit version".
    @Column(name = "template_id")
    @Type(type = "uuid-char")
    private UUID templateId;

    @Column(name = "template_version")
    private Integer templateVersion;

    @NotNull
    @Type(type = "yes_no")
    @Column(name = "only_changed_versions")
    private boolean onlyChangedVersions;

    @NotNull
    @Column(name = "use_wizard")
    @Type(type = "yes_no")
    private boolean useWizard;

    // This field caches the loaded template and is not persisted. getApplicationTemplate refills
    // it whenever hasLatestTemplateVersion reports it stale or missing.
    private transient ApplicationTemplate template;

    protected Application() {
    }

    // Sets the defaults shared by both public-facing constructors: a new id, empty collections, a
    // new unsaved calendar, and both enforceCompleteSnapshots and onlyChangedVersions set to true.
    protected Application(SecurityResource resource) {
        super(resource);
        id = IDGenerator.createID();
        enforceCompleteSnapshots = true;
        dateCreated = System.currentTimeMillis();
        components = new ArrayList<>();
        calendar = Calendar.create();
        snapshots = new ArrayList<>();
        blueprints = new ArrayList<>();
        tags = new HashSet<>();
        onlyChangedVersions = true;
    }

    // setName runs the duplicate-name check, and the calendar is saved explicitly because the
    // calendar association has no cascade. The constructor then creates the main property sheet
    // and the template property sheet under this application's path, which needs the id assigned
    // by the base constructor.
    protected Application(String name, SecurityResource resource) {
        this(resource);
        setName(name);
        user = UserLookup.getUser();
        UDTxManagerLookup.get().getSession().save(calendar);

        getPropSheetFactory().createVersionedPropSheet(getPath() + "/propSheet", null, null);
        createTemplatePropSheet();
    }

    // Tags are copied from the template through the transient template field set just before.
    // templateVersion -1 means the property sheet definition is later applied without an explicit
    // version.
    protected Application(String name, ApplicationTemplate template, SecurityResource resource) {
        this(resource);
        user = UserLookup.getUser();
        setName(name);
        this.templateId = template.getId();
        this.templateVersion = -1;
        this.template = template;
        addTagsFromTemplate();
        UDTxManagerLookup.get().getSession().save(calendar);

        getPropSheetFactory().createVersionedPropSheet(getPath() + "/propSheet", null, null);
        createTemplatePropSheet();
        // The template property sheet update calls assertAction("Manage Properties"), so it runs
        // as the system user. The creator is restored afterwards, even if the update throws.
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            updateTemplatePropSheet();
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    protected UserFactory getUserFactory() {
        return FactoryLookup.getUserFactory();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    // The permission check and duplicate check both run before any state changes, so a rejected
    // name leaves the field and the security resource untouched. The JMX monitor is told about the
    // rename only when JMX monitoring is on.
    public void setName(String name) {
        assertFieldEdit(this.name, name);
        nameCheck(name);
        Validate.checkStringForControlCharacters(name);
        getSecurityResource().setName(name);
        this.name = name;

        if (UDeployServer.getJMXMonitor()) {
            getMonitorImpl().renameApplication(name, id);
        }
    }

    // Trims the name to null before checking its length, so a blank name fails the 1 to 255 rule.
    // The lookup runs as the system user. Finding this same application under the name is allowed,
    // so renaming to the current name passes.
    public void nameCheck(String name) {
        name = StringUtil.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name");

        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            Application existingApplication = getApplicationFactory().getApplicationForName(name);
            if (existingApplication != null && !existingApplication.equals(this)) {
                // Throwing here still runs the finally block, which restores the caller's user.
                throw new TranslatableException("An application named %s already exists.", name);
            }
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    @Override
    public boolean isDeleted() {
        // A ghosted date of 0 means the application is live. Any other value marks it deleted.
        return ghostedDate != 0;
    }

    // The date can be set only once, while the stored value is still 0. After it becomes non-zero,
    // further calls throw.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        assertFieldEdit(this.description, description);
        this.description = description;
    }

    // When a template is bound, its flag wins and the local field is ignored, even though
    // setEnforceCompleteSnapshots still writes to that field.
    public boolean isEnforceCompleteSnapshots() {
        ApplicationTemplate template = getApplicationTemplate();
        if (template != null) {
            return template.isEnforceCompleteSnapshots();
        }

        return this.enforceCompleteSnapshots;
    }

    public void setEnforceCompleteSnapshots(boolean enforceCompleteSnapshots) {
        assertFieldEdit(this.enforceCompleteSnapshots, enforceCompleteSnapshots);
        this.enforceCompleteSnapshots = enforceCompleteSnapshots;
    }

    // This follows the same precedence as isEnforceCompleteSnapshots: the template's value, if
    // present, hides the local useWizard field.
    public boolean isUseWizard() {
        ApplicationTemplate template = getApplicationTemplate();
        if (template != null) {
            return template.isUseWizard();
        }

        return this.useWizard;
    }

    public void setUseWizard(boolean useWizard) {
        assertFieldEdit(this.useWizard, useWizard);
        this.useWizard = useWizard;
    }


    public long getDateCreated() {
        return dateCreated;
    }

    public SecurityUser getUser() {
        return user;
    }

    public NotificationScheme getNotificationScheme() {
        return notificationScheme;
    }

    public void setNotificationScheme(NotificationScheme notificationScheme) {
        assertFieldEdit(this.notificationScheme, notificationScheme);
        this.notificationScheme = notificationScheme;
    }

    // Returns a new list each time, so changes to it do not affect the mapped collection. With
    // checkSecurity true, components the current user cannot read are skipped.
    public List<Component> getComponentList(boolean checkSecurity) {
        List<Component> result = new ArrayList<>();

        for (Component component : components) {
            if (checkSecurity == true && !component.hasRead()) {
                continue;
            }
            result.add(component);
        }

        return result;
    }

    // Only components the current user can read are counted, so an unreadable z/OS component
    // yields false.
    public boolean hasZosComponent() {
        for (Component component : components) {
            if (component.hasRead() && component.getComponentType().equals(Component.ComponentType.ZOS)) {
                return true;
            }
        }
        return false;
    }

    // Returns the ids of all components with no read-permission filtering.
    @Override
    public Set<UUID> getComponentIdSet() {
        Set<UUID> result = new HashSet<>();

        for (Component comp : components) {
            result.add(comp.getId());
        }

        return result;
    }

    public List<Component> getComponentList() {
        return getComponentList(false);
    }

    // checkUserActions runs over the whole component list before the hasRead filter. Results are
    // keyed by component name, so if two readable components share a name, the later one in name
    // order replaces the earlier.
    public Map<String, Component> getComponentMap() {
        Map<String,Component> result = new HashMap<>();

        getUserFactory().checkUserActions(UserLookup.getUser(), components);

        for (Component component : components) {
            if (component.hasRead()) {
                result.put(component.getName(), component);
            }
        }

        return result;
    }

    // Adding to a deleted application throws first. The permission check and the lastModified
    // update happen only when the component is not already present, so adding a duplicate is a
    // silent no-op.
    public void addComponent(Component component) {
        if (isDeleted()) {
            throw new TranslatableException("Application does not exist.");
        }

        if (!components.contains(component)) {
            assertAction("Manage Components");
            components.add(component);
            setLastModified();
        }
    }

    // A component referenced by any snapshot blocks removal before the list changes. Version
    // presets are cleared only from this application's own processes (loadExternal false).
    // lastModified is updated even when the component was not in the list.
    public void removeComponent(Component component) {
        assertAction("Manage Components");
        assertComponentUnusedBySnapshot(component);
        boolean removed = components.remove(component);
        if (removed) {
            List<ApplicationProcess> appProcesses = getApplicationProcessList(false);
            for (ApplicationProcess appProcess : appProcesses) {
                appProcess.removeVersionPreset(component);
            }
        }
        setLastModified();
    }

    // Returns a read-only view over the live collection, so it reflects later calls to
    // addSnapshot.
    public List<Snapshot> getSnapshotList() {
        return Collections.unmodifiableList(snapshots);
    }

    public void addSnapshot(Snapshot snapshot) {
        snapshots.add(snapshot);
    }

    // The loop does not stop at a match. When several snapshots share a name (ignoring case), the
    // last one in the newest-first order wins. The method returns null when none match.
    public Snapshot getSnapshot(String name) {
        assertRead();
        Snapshot result = null;
        for (Snapshot snapshot : getSnapshotList()) {
            if (snapshot.getName().equalsIgnoreCase(name)) {
                result = snapshot;
            }
        }

        return result;
    }

    // Returns a read-only view over the live blueprint collection.
    public List<ResourceTemplate> getBlueprintList() {
        return Collections.unmodifiableList(blueprints);
    }

    public void addBlueprint(ResourceTemplate blueprint) {
        blueprints.add(blueprint);
    }

    // This needs no read check. As in getSnapshot, the last case-insensitive name match wins, and
    // null means none was found.
    public ResourceTemplate getBlueprint(String name) {
        ResourceTemplate result = null;
        for (ResourceTemplate blueprint : getBlueprintList()) {
            if (blueprint.getName().equalsIgnoreCase(name)) {
                result = blueprint;
            }
        }

        return result;
    }

    public List<Environment> getEnvironmentList() {
        return getEnvironmentFactory().getEnvironmentsForApplication(this);
    }

    // Accepts either an environment name or its id in string form, both compared
    // case-insensitively, and returns the first environment that matches either. Example: passing
    // the id string of environment "QA" returns "QA" even though the name differs.
    public Environment getEnvironment(String name) {
        Environment result = null;
        for (Environment environment : getEnvironmentList()) {
            if (environment.getName().equalsIgnoreCase(name)) {
                result = environment;
                break;
            }

            if (environment.getId().toString().equalsIgnoreCase(name)) {
                result = environment;
                break;
            }
        }
        return result;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public PropSheet getPropSheet() {
        // Version -1 in the handle asks the factory for the sheet at this path. If it is missing,
        // a warning is logged and the sheet is recreated, so callers never receive null from here.
        Handle handle = new Handle(getPath() + "/propSheet", -1);
        PropSheet propSheet = getPropSheetFactory().getPropSheetForHandle(handle);
        if (propSheet == null) {
            log.warn("Could not find application property sheet for application " + id + ". Initializing prop sheet.");
            propSheet = getPropSheetFactory().createVersionedPropSheet(getPath() + "/propSheet", null, null);
        }
        return propSheet;
    }

    // The template property sheet is also created lazily if it is absent. Unlike getPropSheet, no
    // warning is logged.
    public PropSheet getTemplatePropSheet() {
        Handle handle = new Handle(getPath() + "/templatePropSheet", -1);
        PropSheet result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
        if (result == null) {
            result = createTemplatePropSheet();
        }
        return result;
    }

    // Returns a new list of non-ghosted snapshots that have the given status, kept in newest-first
    // order.
    public List<Snapshot> getSnapshotsWithStatus(Status status) {
        List<Snapshot> result = new ArrayList<>();

        for (Snapshot version : getSnapshotList()) {
            if (version.hasStatus(status)) {
                result.add(version);
            }
        }

        return result;
    }

    public List<ApplicationProcess> getApplicationProcessList(boolean loadExternal) {
        return getApplicationProcessFactory().getApplicationProcesses(this, loadExternal);
    }

    public List<ApplicationProcess> getApplicationProcessList() {
        return getApplicationProcessList(true);
    }

    /**
    * Only returns processes that are direct members of this application.
    *
    * @return the list of processes belonging directly to this application,
    *         excluding externally linked processes
    */
    public List<ApplicationProcess> getDirectApplicationProcessList() {
        return getApplicationProcessFactory().getOwnedApplicationProcesses(this);
    }

    public List<ApplicationProcess> getActiveApplicationProcessList() {
        return getActiveApplicationProcessList(true);
    }
    // Filters the full process list to the active ones. With loadExternal true (the no-argument
    // form), externally linked processes are included too.
    public List<ApplicationProcess> getActiveApplicationProcessList(boolean loadExternal) {
        List<ApplicationProcess> result = new ArrayList<>();

        List<ApplicationProcess> applicationProcessList = getApplicationProcessList(loadExternal);
        for (ApplicationProcess applicationProcess : applicationProcessList) {
            if (applicationProcess.isActive()) {
                result.add(applicationProcess);
            }
        }

        return result;
    }

    // The template is reloaded as the system user only when the cache is stale. Example: if
    // templateVersion is 3 and the cached template's relative version is 2, the template for
    // version 3 is fetched. Without a templateId, this returns null.
    public ApplicationTemplate getApplicationTemplate() {
        if (!hasLatestTemplateVersion()) {
            SecurityUser currentUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                template = getApplicationTemplateFactory().getApplicationTemplateByIdAndVersion(templateId,
                        templateVersion);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }

        return template;
    }

    public UUID getApplicationTemplateId() {
        return templateId;
    }

    public void setApplicationTemplate(ApplicationTemplate template) {
        assertFieldEdit(this.templateId, template.getId());
        // This condition accepts a template only when none is bound or it is the one already bound,
        // and any other case throws. A successful call rebinds the id and cache and reapplies the
        // template's property sheet definition.
        if (this.templateId == null || this.templateId.equals(template.getId())) {
            this.templateId = template.getId();
            this.template = template;
            updateTemplatePropSheet();
        }
        else {
            throw new UnsupportedOperationException("Changing the template for an application is not supported");
        }
    }

    public Integer getApplicationTemplateVersion() {
        return templateVersion;
    }

    // Changing the version propagates to this application's environments through the deploy config
    // factory. The cached template becomes stale and is reloaded on the next
    // getApplicationTemplate call.
    public void setApplicationTemplateVersion(Integer templateVersion) {
        assertFieldEdit(this.templateVersion, templateVersion);
        this.templateVersion = templateVersion;
        getDeployConfigFactory().updateEnvironmentTemplateVersionsForApplication(this);
    }

    // A bound template's flag overrides the local onlyChangedVersions value.
    public boolean getOnlyChangedVersions() {
        ApplicationTemplate template = getApplicationTemplate();
        if (template != null) {
            return template.getOnlyChangedVersions();
        }
        return this.onlyChangedVersions;
    }

    public void setOnlyChangedVersions(boolean onlyChangedVersions) {
        assertFieldEdit(this.onlyChangedVersions, onlyChangedVersions);
        this.onlyChangedVersions = onlyChangedVersions;
    }

    // This path is the prefix for both property sheet paths, "<path>/propSheet" and
    // "<path>/templatePropSheet".
    public String getPath() {
        return "applications/" + id.toString();
    }

    // Equality depends only on the id, so a persisted instance and a detached instance of the same
    // row compare equal.
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Application) {
            Application other = (Application) obj;
            result = other.getId().equals(getId());
        }

        return result;
    }

    // Mixes the runtime class and the id into the hash, seeded with 1 and multiplied by 31 at each
    // step.
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }

    //----------------------------------------
    // Taggable methods

    @Override
    public void addTag(Tag... tags) {
        // This needs no permission check, which lets the template constructor copy tags before any
        // user action. The set already ignores duplicates, so the contains test only avoids a
        // redundant add.
        for (Tag tag : tags) {
            if (!this.tags.contains(tag)) {
                this.tags.add(tag);
            }
        }
    }

    @Override
    public void removeTag(Tag... tags) {
        // Tags that come from the bound template are silently kept. Only tags added directly to
        // the application can be removed.
        assertAction("Edit Basic Settings");

        for (Tag tag : tags) {
            if (!isTemplateTag(tag)) {
                this.tags.remove(tag);
            }
        }
    }

    @Override
    public boolean hasTag(Tag tag) {
        return this.tags.contains(tag);
    }

    // getApplicationTemplate may be called twice here, and each call may reload the template if
    // the cache is stale.
    public boolean isTemplateTag(Tag tag) {
        return getApplicationTemplate() != null &&
                getApplicationTemplate().hasTag(tag);
    }

    @Override
    public Set<Tag> getTags() {
        return Collections.unmodifiableSet(tags);
    }

    @Override
    public void setTags(Collection<Tag> tags) {
        // Iterates over a copy so that removing from this.tags does not disturb the loop. A tag is
        // kept if the new collection contains it or if it belongs to the template, so template
        // tags survive even when they are left out of the argument.
        assertAction("Edit Basic Settings");

        for (Tag existingTag : (new ArrayList<>(this.tags))) {
            if (!(tags.contains(existingTag) || isTemplateTag(existingTag))) {
                this.tags.remove(existingTag);
            }
        }

        // New tags are added after the removals, and duplicates are ignored by addTag.
        for (Tag newTag : tags) {
            addTag(newTag);
        }
    }

    // Does nothing when no template is bound.
    private void addTagsFromTemplate() {
        ApplicationTemplate template = getApplicationTemplate();
        if (template != null) {
            for (Tag tempTag : template.getTags()) {
                addTag(tempTag);
            }
        }
    }

    //----------------------------------------
    // HasLastModified methods

    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    // Stamps the current wall-clock time in milliseconds.
    public void setLastModified() {
        setLastModified(System.currentTimeMillis());
    }

    /**
    * Deletes the future requests of this application's template processes
    * that are scheduled for this application.
    */
    public void removeFutureApplicationTemplateProcessesFromCalendar() {
        // For each process of the bound template, deletes the future requests scheduled for this
        // application only. With no template, nothing is deleted.
        ApplicationTemplate applicationTemplate = getApplicationTemplate();

        if (applicationTemplate != null) {
            List<ApplicationProcess> processes = applicationTemplate.getApplicationProcessList();
            for (ApplicationProcess process : processes) {
                getApplicationProcessFactory().deleteFutureRequestsForApplicationProcessOfSpecifiedApplication(
                        process, this);
            }
        }
    }

    // Reports the cache as current when there is no template at all, or when no version is pinned
    // (templateVersion null). It reports the cache as stale when an id is set but nothing is
    // cached, or when the cached template's relative version differs from templateVersion.
    private boolean hasLatestTemplateVersion() {
        boolean result = true;

        if (template == null) {
            if (templateId != null) {
                result = false;
            }
        }
        else {
            if (templateVersion != null
                    && template.getPersistenceData().getRelativeVersion() != templateVersion.intValue()) {
                result = false;
            }
        }

        return result;
    }

    // Requires the "Manage Properties" action. With a template, its definition is set explicitly
    // only for a real version: 5 gives true, while -1 or null gives false. Without a template, the
    // definition is cleared.
    private void updateTemplatePropSheet() {
        assertAction("Manage Properties");
        PropSheet propSheet = getTemplatePropSheet();
        ApplicationTemplate appTemplate = getApplicationTemplate();
        if (appTemplate != null) {
            boolean setExplicitVersion = templateVersion != null && templateVersion.intValue() != -1;
            PropSheetDef propSheetTemplate = appTemplate.getPropSheetDef();
            propSheet.setPropSheetDef(propSheetTemplate, setExplicitVersion);
        }
        else {
            propSheet.setPropSheetDef(null);
        }
    }

    private PropSheet createTemplatePropSheet() {
        // Creates the versioned sheet under "<path>/templatePropSheet" with the type "template".
        // Both the constructors and getTemplatePropSheet use this.
        return getPropSheetFactory().createVersionedPropSheet(getPath() + "/templatePropSheet", null, "template");
    }

    // The factory returns at most four snapshots that use the component. Zero means removal may
    // proceed. One to three are all named in the error. Four means only the first three are named
    // and the message says the others were left out.
    private void assertComponentUnusedBySnapshot(Component component) {
        List<Snapshot> snapshots = FactoryLookup.getSnapshotFactory()
            .getUpToFourSnapshotsWithComponentOnApplication(this, component);
        int snapshotNum = snapshots.size();
        if (snapshotNum > 0) {
            if (snapshotNum == 1) {
                Snapshot snap1 = snapshots.get(0);
                throw new TranslatableException(
                    "Cannot remove component from this application. "
                    + "Ensure no snapshots on this application contain any versions for this component. "
                    + "The component is used by the following snapshot: %s",
                    snap1.getName());
            }
            else if (snapshotNum == 2) {
                Snapshot snap1 = snapshots.get(0);
                Snapshot snap2 = snapshots.get(1);

                throw new TranslatableException(
                    "Cannot remove component from this application. "
                    + "Ensure no snapshots on this application contain any versions for this component. "
                    + "The component is used by the following snapshots: %s, %s",
                    snap1.getName(), snap2.getName());
            }
            else if (snapshotNum == 3) {
                Snapshot snap1 = snapshots.get(0);
                Snapshot snap2 = snapshots.get(1);
                Snapshot snap3 = snapshots.get(2);

                throw new TranslatableException(
                    "Cannot remove component from this application. "
                    + "Ensure no snapshots on this application contain any versions for this component. "
                    + "The component is used by the following snapshots: %s, %s, %s",
                    snap1.getName(), snap2.getName(), snap3.getName());
            }
            else {
                Snapshot snap1 = snapshots.get(0);
                Snapshot snap2 = snapshots.get(1);
                Snapshot snap3 = snapshots.get(2);

                throw new TranslatableException(
                    "Cannot remove component from this application. "
                    + "Ensure no snapshots on this application contain any versions for this component. "
                    + "The component is used by the following snapshots: %s, %s, %s. Other snapshots have been excluded",
                    snap1.getName(), snap2.getName(), snap3.getName());
            }
        }
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private MonitorImpl getMonitorImpl() {
        return MonitorLookup.getMonitorImpl();
    }

    protected PropSheetFactory getPropSheetFactory() {
        return PropSheetFactoryRegistry.getFactory();
    }

    @Override
    public Set<SecuredPersistentProcess> getLinkedGenericProcesses() {
        // Resolves each linked process id through the process factory. Because the result is a
        // set, a process linked from several application processes appears only once.
        return getLinkedGenericProcessIds()
                .stream()
                .map(procId -> FactoryLookup.getProcessFactory().getProcess(procId))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<UUID> getLinkedGenericProcessIds() {
        // Gathers the linked process ids from every active application process, including
        // externally linked ones, and the set removes duplicates.
        Set<UUID> result = new HashSet<>();
        for (ApplicationProcess appProc : getActiveApplicationProcessList()) {
            result.addAll(appProc.getLinkedGenericProcessIds());
        }
        return result;
    }
}
