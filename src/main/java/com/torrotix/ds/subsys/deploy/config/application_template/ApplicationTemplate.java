/*
 * Represents a persistent, permission-checked application template, versioned under
 * "applicationTemplates/<id>" with its property sheet definition stored below that path at
 * "/propSheetDef". Setters pass through assertFieldEdit, and most of them mark persistenceData
 * dirty so the next save writes a new version. Tag edits change a working set; commitTagChanges
 * compares it with the committed set and pushes the differences to applications built from the
 * latest template. Processes, applications and users come from factories through FactoryLookup.
 * The environment template factory is injected or looked up once, at construction. setAsLatest
 * promotes this version together with its children and deletes latest-version children that this
 * version lacks.
 */
package com.torrotix.ds.subsys.deploy.config.application_template;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.VCResettable;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.SecuredAbstractPersistent;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class ApplicationTemplate extends SecuredAbstractPersistent
        implements Comparable<ApplicationTemplate>, VCResettable, Taggable {

    /**
     * Serial UID
     */
    private static final long serialVersionUID = -2211409576351368690L;

    /**
     * Constants
     */
    public static final String APPLICATION_TEMPLATE_PATH = "applicationTemplates";

    /**
     * Members
     */
    private UUID id = IDGenerator.createID();

    /**
     * The loading constructor clears this flag, and setters and persist set it again.
     */
    private PersistenceData persistenceData = new PersistenceData(this, true);

    protected String name;

    protected String description;
    /**
     * Milliseconds since the epoch, taken when the object is created.
     */
    protected Long dateCreated = System.currentTimeMillis();

    // user who created this template
    protected String userId;

    protected NotificationScheme notificationScheme;

    /**
     * Boxed Boolean, but it is read and written through the primitive-typed accessors.
     */
    protected Boolean enforceCompleteSnapshots = true;

    protected boolean onlyChangedVersions = true;

    protected boolean useWizard = false;

    /**
     * Returned directly by getTagRequirements, so callers can change it without going through the
     * permission check in addTagRequirement.
     */
    protected Set<TagRequirement> tagRequirements = new HashSet<TagRequirement>();

    /**
     * committedTags holds the tags as of the last commit, while tags holds the working copy;
     * commitTagChanges uses the difference between them.
     */
    private final Set<Tag> committedTags = new HashSet<Tag>();
    private final Set<Tag> tags = new HashSet<Tag>();
    
    /**
     * Final and never null; the constructors either receive it or look it up once.
     */
    private final EnvironmentTemplateFactory environmentTemplateFactory;
    
    /**
     * Creates a new template owned by the current user, along with its property sheet definition.
     * @param name
     * @param resource
     * @param environmentTemplateFactory
     */
    protected ApplicationTemplate(String name, SecurityResource resource, EnvironmentTemplateFactory environmentTemplateFactory) {
        // setName validates the name and checks that it is unique before any other state is set
        // up.
        super(resource);
        setName(name);
        // The caller is captured before switching to the system user, so userId records the real
        // creator and the finally block can restore that user even if creating the property sheet
        // definition throws.
        SecurityUser user = UserLookup.getUser();
        
        this.environmentTemplateFactory = environmentTemplateFactory;
        // Throws NullPointerException before any persistence work when no factory is given.
        Objects.requireNonNull(environmentTemplateFactory);
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // The path depends only on id, which the field initializer has already generated.
            getPersistenceData().setPath(getPath());

            // create associate entities
            this.userId = user.getId();
            // Created at the same path that getPropSheetDef later reads.
            PropSheetDefFactoryRegistry.getFactory().createVersionedPropSheetDef(
                        getPath() + "/propSheetDef", null, null);
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    /**
     * Creates an already persisted template.
     * @param resource
     * @param id
     * @param tags
     */
    protected ApplicationTemplate(SecurityResource resource, UUID id, Set<Tag> tags) {
        // Used for templates that are already persisted. setName is not called, so no uniqueness
        // check runs. Both tag sets start out equal, so commitTagChanges finds nothing to do until
        // the tags are edited.
        super(resource, false);

        this.id = id;
        this.committedTags.addAll(tags);
        this.tags.addAll(tags);
        this.persistenceData.setDirty(false);
        this.environmentTemplateFactory = FactoryLookup.getEnvironmentTemplateFactory();
    }

    /**
     * @param name
     * @param resource
     */
    public ApplicationTemplate(String name, SecurityResource resource) {
        // Uses the default environment template factory from FactoryLookup.
        this(name, resource, FactoryLookup.getEnvironmentTemplateFactory());
    }
    
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // A blank or all-whitespace name becomes null and fails the 1 to 255 length check. For
        // example, "  web  " is stored as "web".
        name = StringUtil.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name");

        // When the new name equals the current one, the method returns without the permission
        // check or the duplicate-name lookup.
        if (!name.equals(this.name)) {
            // only update if not a no-op
            assertFieldEdit(this.name, name);

            if (getApplicationTemplateFactory().doesApplicationTemplateWithNameExist(name)) {
                throw new TranslatableException("An application template named %s already exists.", name);
            }

            Validate.checkStringForControlCharacters(name);

            // The security resource is renamed too, so it stays in step with the template name.
            getSecurityResource().setName(name);
            this.name = name;
            this.persistenceData.setDirty(true);
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        if (assertFieldEdit(this.description, description)) {
            this.description = description;
            this.persistenceData.setDirty(true);
        }
    }

    /**
     * Returns null when no creation time is recorded, not a date at the epoch.
     */
    public Date getCreatedDate() {
        Date result = null;
        if (dateCreated != null) {
            result = new Date(dateCreated);
        }
        return result;
    }

    public Long getCreatedTime() {
        return dateCreated;
    }

    /**
     * The user is looked up through the user factory on every call and is null when userId is
     * unset.
     */
    public SecurityUser getUser() {
        SecurityUser result = null;
        if (userId != null) {
            result = FactoryLookup.getUserFactory().getUserById(userId);
        }
        return result;
    }

    public NotificationScheme getNotificationScheme() {
        return notificationScheme;
    }

    public void setNotificationScheme(NotificationScheme notificationScheme) {
        if (assertFieldEdit(this.notificationScheme, notificationScheme)) {
            this.notificationScheme = notificationScheme;
            this.persistenceData.setDirty(true);
        }
    }

    /**
     * The Handle pairs the property sheet path with this template's current commit, so the
     * definition returned matches this template's version.
     */
    public PropSheetDef getPropSheetDef() {
        Handle handle = new Handle(getPath() + "/propSheetDef",
                getPersistenceData().getCommit());
        return PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
    }

    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    public List<ApplicationProcess> getApplicationProcessList() {
        return getApplicationProcessFactory().getApplicationProcesses(this);
    }

    public List<EnvironmentTemplate> getEnvironmentTemplateList() {
        return environmentTemplateFactory.getEnvironmentTemplates(this);
    }
    
    /**
     * Does a linear scan of the full list and returns null when nothing matches; with duplicate
     * names, findAny may return any of them.
     */
    public EnvironmentTemplate getEnvironmentTemplate(String name) {
        return getEnvironmentTemplateList().stream()
                .filter((et) -> (et.getName().equals(name)))
                .findAny()
                .orElse(null);
    }
    
    /**
     * Depends only on id, so the path stays the same after a rename.
     */
    public String getPath() {
        return APPLICATION_TEMPLATE_PATH + "/" + id.toString();
    }

    public Set<TagRequirement> getTagRequirements() {
        return tagRequirements;
    }

    /**
     * The permission check runs before the set is changed; a requirement that is equal to an
     * existing one is not added again.
     */
    public void addTagRequirement(TagRequirement tagRequirement) {
        assertAction("Manage Component Tags");
        tagRequirements.add(tagRequirement);
        this.persistenceData.setDirty(true);
    }

    /**
     * Goes through addTagRequirement, so the same permission check applies.
     */
    public void addTagRequirement(Tag tag, int number,
            TagRequirement.TagRequirementType type) {
        TagRequirement tagRequirement = new TagRequirement(tag, number, type);
        addTagRequirement(tagRequirement);
    }

    public void clearTagRequirements() {
        tagRequirements.clear();
        this.persistenceData.setDirty(true);
    }

    /**
     * @return the enforceCompleteSnapshots
     */
    public boolean isEnforceCompleteSnapshots() {
        return enforceCompleteSnapshots;
    }

    /**
     * @param enforceCompleteSnapshots the enforceCompleteSnapshots to set
     */
    public void setEnforceCompleteSnapshots(boolean enforceCompleteSnapshots) {
        if (assertFieldEdit(this.enforceCompleteSnapshots, enforceCompleteSnapshots)) {
            this.enforceCompleteSnapshots = enforceCompleteSnapshots;
        }
    }

    public boolean getOnlyChangedVersions() {
        return onlyChangedVersions;
    }

    /**
     * @param onlyChangedVersions the onlyChangedVersions to set
     */
    public void setOnlyChangedVersions(boolean onlyChangedVersions) {
        if (assertFieldEdit(this.onlyChangedVersions, onlyChangedVersions)) {
            this.onlyChangedVersions = onlyChangedVersions;
        }
    }

    /**
     * @return the useWizard
     */
    public boolean isUseWizard() {
        return useWizard;
    }

    /**
     * @param useWizard the useWizard to set
     */
    public void setUseWizard(boolean useWizard) {
        if (assertFieldEdit(this.useWizard, useWizard)) {
            this.useWizard = useWizard;
        }
    }

    /**
     * Requires read access and all seven actions before anything is changed.
     */
    @Override
    public void setAsLatest() {
        assertRead();
        assertAction("Edit Basic Settings");
        assertAction("Manage Blueprints");
        assertAction("Manage Component Tags");
        assertAction("Manage Environment Templates");
        assertAction("Manage Processes");
        assertAction("Manage Properties");
        assertAction("Manage Teams");

        Session session = VCUtil.getInstance().getSession();
        // Forcing the dirty flag makes saveOrUpdate write a new version even when no field has
        // changed.
        getPersistenceData().setDirty(true); // version always
        session.saveOrUpdate(this);

        // reset the properties
        PropSheetDef appPropDefs = getPropSheetDef();
        appPropDefs.setAsLatest();

        // reset the application processes
        List<ApplicationProcess> oldProcesses =
                getApplicationProcessList();
        for (ApplicationProcess process : oldProcesses) {
            process.setAsLatest();
        }

        // reset the environment templates
        List<EnvironmentTemplate> oldEnvTemplates =
                getEnvironmentTemplateList();
        for (EnvironmentTemplate envTemplate : oldEnvTemplates) {
            envTemplate.setAsLatest();
        }

        // delete the non-matching persisted application processes
        ApplicationProcessFactory appProcFactory =
                FactoryLookup.getApplicationProcessFactory();
        // Any process that is in the latest set but not in this version's list is deleted. For
        // example, if this version has P1 and P2 and the latest has P1, P2 and P3, only P3 is
        // deleted. removeAll relies on ApplicationProcess.equals.
        List<ApplicationProcess> currentProcesses =
                appProcFactory.getLatestApplicationProcesses(this);
        currentProcesses.removeAll(oldProcesses);
        for (ApplicationProcess process : currentProcesses) {
            process.delete();
        }

        // delete the non-matching persisted environment templates
        // Same reconciliation for environment templates, with deletion done through the factory.
        List<EnvironmentTemplate> currentTemplates =
                environmentTemplateFactory.getLatestEnvironmentTemplates(this);
        currentTemplates.removeAll(oldEnvTemplates);
        for (EnvironmentTemplate envTemplate : currentTemplates) {
            environmentTemplateFactory.delete(envTemplate);
        }
    }

    public ApplicationProcess getApplicationProcessForName(String name) {
        return getApplicationProcessFactory().getApplicationProcessForName(this, name);
    }

    /**
     * Tag methods
     */

    @Override
    public boolean hasTag(Tag tag) {
        // Checks the working set, including changes that have not been committed yet.
        return this.tags.contains(tag);
    }

    @Override
    public Set<Tag> getTags() {
        // A read-only view that still shows later changes to the working set.
        return Collections.unmodifiableSet(tags);
    }

    @Override
    public void setTags(Collection<Tag> tags) {
        assertAction("Edit Basic Settings");

        this.tags.clear();
        this.tags.addAll(tags);
        this.getPersistenceData().setDirty(true);
    }

    @Override
    public void addTag(Tag... tags) {
        assertAction("Edit Basic Settings");

        for (Tag tag : tags) {
            this.tags.add(tag);
        }

        this.getPersistenceData().setDirty(true);
    }

    @Override
    public void removeTag(Tag... tags) {
        assertAction("Edit Basic Settings");

        for (Tag tag : tags) {
            this.tags.remove(tag);
        }

        this.getPersistenceData().setDirty(true);
    }

    /**
     * Calculates the added and removed tags compared to the committed version and cascades
     * those changes to applications that use this application template in their latest version.
     * This will modify the committedTags set to reflect the new committed tags.
     */
    public void commitTagChanges() {

        // Example: committed {A, B} and working {B, C} give toAdd {C} and toRemove {A}. Each
        // application built from the latest template then gets C added and A removed while running
        // as the system user, and the session is flushed inside that block. committedTags is
        // updated only after the cascade, so if it throws, a retry computes the same difference.
        if (!this.tags.equals(this.committedTags)) {
            // calculate added tags
            Set<Tag> toAdd = new HashSet<Tag>(this.tags);
            toAdd.removeAll(this.committedTags);

            // calculate removed tags
            Set<Tag> toRemove = new HashSet<Tag>(this.committedTags);
            toRemove.removeAll(this.tags);

            final Tag[] toCascadeAdd = toAdd.toArray(new Tag[0]);
            final Tag[] toCascadeRemove = toRemove.toArray(new Tag[0]);

            UserLookup.doAsUser(UserLookup.getSystemUser(), () -> {
                for (Application application : getApplicationFactory().getApplicationsForLatestTemplate(this)) {
                    application.addTag(toCascadeAdd);
                    application.removeTag(toCascadeRemove);
                }
                UDTxManagerLookup.get().getSession().flush();
            });

            committedTags.clear();
            committedTags.addAll(this.tags);
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Equality depends only on the id, not on the name or any other field.
        if (obj instanceof ApplicationTemplate) {
            ApplicationTemplate other = (ApplicationTemplate) obj;
            result = other.getId().equals(getId());
        }

        return result;
    }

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

    @Override
    public int compareTo(ApplicationTemplate other) {
        // Orders templates by name, which differs from equals, which compares ids.
        return name.compareTo(other.name);
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    /**
     * No transient application template is available.
     * @return always null
     */
    public static ApplicationTemplate getTransientApplicationTemplate() {
        // Always returns null.
        return null;
    }
    
    /**
     * Forces the dirty flag so the template factory's saveOrUpdate always writes.
     */
    public void persist() {
        persistenceData.setDirty(true);
        getApplicationTemplateFactory().saveOrUpdate(this);
    }

    @Override
    public boolean hasRead() {
        // Read access is granted either by this template's own security check or when the user can
        // read an application built from this template.
        return (super.hasRead() ||
                    getApplicationFactory().userHasReadAccessToApplicationForTemplate(id));
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
    
    /**
     * The same factory query that setAsLatest compares this version's processes against.
     */
    public List<ApplicationProcess> getLatestApplicationProcesses() {
        return getApplicationProcessFactory().getLatestApplicationProcesses(this);
    }
}
