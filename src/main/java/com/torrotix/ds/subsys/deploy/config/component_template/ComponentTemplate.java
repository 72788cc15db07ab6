/*
 * Holds a persisted, permission-checked template record: its name, description, type, tags, source
 * config plugin, integration agent and tag, and import settings. Every setter goes through
 * assertFieldEdit or assertAction and then marks persistenceData dirty, so only checked changes
 * are saved. Property sheets, sheet definitions, processes and components are not stored as
 * fields. They are fetched from factories through FactoryLookup on each call, apart from a cached
 * source config sheet. Tag changes are pushed to the components returned for this template.
 * setAsLatest writes the template, its sheets and its processes into the versioned session.
 */
package com.torrotix.ds.subsys.deploy.config.component_template;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.VCResettable;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.SecuredAbstractPersistent;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.HasComponentProcess;
import com.torrotix.ds.subsys.deploy.config.ImportConfigurationStrategy;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.process.GenericProcessContainer;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Identity rests on the id alone: equals and hashCode use it, while compareTo orders by name.
 */
public class ComponentTemplate
    extends SecuredAbstractPersistent
    implements Comparable<ComponentTemplate>, Taggable, VCResettable, HasComponentProcess,
        GenericProcessContainer {
    private static final long serialVersionUID = 6155534141164385597L;

    /**
     * Used only by addPropSheetDef, to log a retriever failure without stopping the loop over
     * components.
     */
    private static Logger log = Logger.getLogger(ComponentTemplate.class);

    /**
     * Carries the dirty and deleted flags and the storage path for this object; a field change
     * reaches storage only if a setter sets dirty to true.
     */
    private PersistenceData persistenceData = new PersistenceData(this, true);
    /**
     * A fresh id is made for every instance; the persistence constructor then overwrites it with
     * the stored id.
     */
    private UUID id = IDGenerator.createID();

    String name;
    String description;
    int ignoreQualifiers = 0;
    /**
     * May be null; getComponentType reports a null type as STANDARD.
     */
    Component.ComponentType type;
    String sourceConfigPluginName;
    Set<Tag> tags = new HashSet<>();
    Boolean active = true;
    /**
     * Creation time in epoch milliseconds, taken when the object is built.
     */
    Long dateCreated = new Date().getTime();
    String userId;
    ImportConfigurationStrategy importConfigurationStrategy = null;
    String integrationAgentId = null;
    String integrationTagId = null;
    /**
     * Lazily filled cache of the source config sheet, filled by getSourceConfigPropSheet; being
     * transient, it is fetched again after deserialization.
     */
    transient PropSheet sourceConfigProperties = null;
    /**
     * Null means no value has been chosen.
     */
    Boolean importAutomatically = null;

    /**
     * Security / Persistence Constructor
     */
    protected ComponentTemplate(SecurityResource resource, UUID id) {
        super(resource, false);
        this.id = id;
        // Starts clean, so a template rebuilt from storage is not written back unless a setter
        // later changes a field.
        this.persistenceData.setDirty(false);
    }

    /**
     * Create Constructor
     */
    protected ComponentTemplate(SecurityResource resource, String name) {
        super(resource);
        // Field initializers run before this body, so id already holds the generated value; the
        // path matches the one getPath builds.
        this.persistenceData.setPath("componentTemplates/" + id);

        // Runs the duplicate-name and control-character checks, so creating a template under a
        // name that is already taken throws.
        setName(name);

        // The results are discarded; these calls are made only for what the factory does when
        // asked for this template's sheet and definitions.
        getPropSheet();
        getPropSheetDef();
        getEnvPropSheetDef();
        getResourcePropSheetDef();

        // Records who is creating the template; getUser later resolves this id through the user
        // factory.
        this.userId = UserLookup.getUser().getId();
    }

    public UUID getId() {
        return this.id;
    }

    /**
     * Gets the name of the ComponentTemplate.
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Sets the name of the ComponentTemplate. @param name the new name to set.
     */
    public void setName(String name) {
        Check.nonNull(name, "new name");
        Validate.checkStringForControlCharacters(name);

        // make sure there isn't already another component template with this name.
        ComponentTemplate duplicateCheck = getComponentTemplateFactory().
                getComponentTemplateForName(name);
        // Because equals compares ids, setting the same name again on the same template passes,
        // but a different template holding that name causes a throw.
        if (duplicateCheck != null && !duplicateCheck.equals(this)) {
            throw new TranslatableException("A component template named %s already exists.", name);
        }

        // The field changes only when assertFieldEdit returns true. The security resource is
        // renamed along with the template so both names stay the same.
        if (assertFieldEdit(this.name, name)) {
            this.getSecurityResource().setName(name);
            this.name = name;
            getPersistenceData().setDirty(true);
        }
    }

    /**
     * Is the Component Template active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets whether the Component Template is active. @param active
     */
    public void setActive(Boolean active) {
        // Skips assertFieldEdit and marks the template dirty even when the value is unchanged.
        this.active = active;

        getPersistenceData().setDirty(true);
    }

    /**
     * Returns the description of the ComponentTemplate.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Setter for the description. @param description
     */
    public void setDescription(String description) {
        if (assertFieldEdit(this.description, description)) {
            this.description = description;
            getPersistenceData().setDirty(true);
        }
    }

    public int getIgnoreQualifiers() {
        return ignoreQualifiers;
    }

    public void setIgnoreQualifiers(int ignore) {
        if (assertFieldEdit(this.ignoreQualifiers, ignore)) {
            this.ignoreQualifiers = ignore;
            getPersistenceData().setDirty(true);
        }
    }

    /**
     * Returns the type of component this is.
     */
    public Component.ComponentType getComponentType() {
        if (this.type == null) {
            return Component.ComponentType.STANDARD;
        }

        return this.type;
    }

    public void setComponentType(Component.ComponentType type) {
        if (assertFieldEdit(this.type, type)) {
            this.type = type;
            getPersistenceData().setDirty(true);
        }
    }

    /**
     * Get the time the ComponentTemplate was created.
     */
    public Date getCreatedDate() {
        Date result = null;
        if (this.dateCreated != null) {
            // Builds a new Date on each call, so callers cannot change the stored time through the
            // result; a null time gives null.
            result = new Date(this.dateCreated.longValue());
        }
        return result;
    }

    public Long getCreatedTime() {
        return dateCreated;
    }

    /**
     * Get the User who defined this ComponentTemplate.
     */
    public SecurityUser getUser() {
        SecurityUser result = null;
        if (this.userId != null) {
            result = FactoryLookup.getUserFactory().getUserById(this.userId);
        }
        return result;
    }

    /**
     * Gets the source config plugin.
     * @return the sourceConfigPlugin
     */
    public SourceConfigPlugin getSourceConfigPlugin() {
        // Resolves the latest plugin of the stored name on every call; no plugin object is kept on
        // the template.
        return getSourceConfigPluginFactory().getLatestPluginForName(sourceConfigPluginName);
    }

    /**
     * Gets the source config plugin name.
     */
    public String getSourceConfigPluginName() {
        return this.sourceConfigPluginName;
    }

    /**
     * Sets the source config plugin and its properties.
     */
    public void setSourceConfigPlugin(SourceConfigPlugin sourceConfigPlugin,
            Map<String, String> sourceConfigProperties) {
        // only clear the existing properties when the plugin changes
        PropSheet sourceConfigPropSheet = getSourceConfigPropSheet();

        // Each getSourceConfigPlugin call is a factory lookup. Existing values are cleared only
        // when a plugin is currently set and the new one differs from it, including a null new
        // plugin.
        if (getSourceConfigPlugin() != null && !getSourceConfigPlugin().equals(sourceConfigPlugin)) {
            sourceConfigPropSheet.clear();
        }

        if (sourceConfigPlugin != null) {
            if (assertFieldEdit(
                    this.sourceConfigPluginName,
                    sourceConfigPlugin.getName())) {
                this.sourceConfigPluginName = sourceConfigPlugin.getName();
                getPersistenceData().setDirty(true);
            }

            // Returns the same cached sheet fetched above, since the first call already filled the
            // cache.
            sourceConfigPropSheet = getSourceConfigPropSheet();

            PropSheetDef componentPropSheetDef = sourceConfigPlugin.getComponentPropSheetDef();
            // The sheet is bound to the new plugin's component definition and named after it
            // before the values are applied, so the values go onto a sheet shaped by that plugin.
            sourceConfigPropSheet.setPropSheetDef(componentPropSheetDef);
            sourceConfigPropSheet.setName(componentPropSheetDef.getName());
            sourceConfigPropSheet.setPropValues(sourceConfigProperties);
        }
        else if (assertFieldEdit(this.sourceConfigPluginName, null)) {
            this.sourceConfigPluginName = null;
            getPersistenceData().setDirty(true);
        }
    }

    public PropSheet getSourceConfigPropSheet() {
        // The factory is asked once per instance; later calls return the cached sheet.
        if (sourceConfigProperties == null) {
            sourceConfigProperties = getComponentTemplateFactory().
                getSourcePropertiesForTemplate(this);
        }

        return sourceConfigProperties;
    }


    /**
     * Returns the PropSheet for this ComponentTemplate.
     */
    public PropSheet getPropSheet() {
        // Not cached: each call asks the factory again. The same holds for the three definition
        // getters below.
        return getComponentTemplateFactory().getPropSheetForTemplate(this);
    }

    public PropSheetDef getPropSheetDef() {
        return getComponentTemplateFactory().getPropSheetDefForTemplate(this);
    }

    public PropSheetDef getEnvPropSheetDef() {
        return getComponentTemplateFactory().getEnvPropSheetDefForTemplate(this);
    }

    public PropSheetDef getResourcePropSheetDef() {
        return getComponentTemplateFactory().getResourcePropSheetDefForTemplate(this);
    }

    public String getPath() {
        return "componentTemplates/" + getId();
    }

    public List<ComponentProcess> getComponentProcessList() {
        return this.getComponentProcessFactory().getComponentProcesses(this);
    }

    /**
     * Filters getComponentProcessList by isActive into a new list, which is empty when no process
     * is active.
     */
    public List<ComponentProcess> getActiveComponentProcessList() {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();

        List<ComponentProcess> componentProcessList = this.getComponentProcessList();
        for (ComponentProcess componentProcess : componentProcessList) {
            if (componentProcess.isActive()) {
                result.add(componentProcess);
            }
        }

        return result;
    }

    public Boolean getImportAutomatically() {
        return importAutomatically;
    }

    public void setImportAutomatically(Boolean importAutomatically) {
        if (assertFieldEdit(this.importAutomatically, importAutomatically)) {
            this.importAutomatically = importAutomatically;
            getPersistenceData().setDirty(true);
        }
    }

    public void delete() {
        // Needs the "Delete" permission. Tags are removed through removeTag so they are also
        // removed from components, and the removal works on a copy because removeTag changes the
        // tag set. Afterwards the template is only flagged as deleted.
        assertAction("Delete");

        List<Tag> toRemove = new ArrayList<>();
        toRemove.addAll(getTags());
        for (Tag tag : toRemove) {
            removeTag(tag);
        }

        this.persistenceData.setDeleted(true);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Any ComponentTemplate with the same id is equal, whatever its other field values.
        if (obj instanceof ComponentTemplate) {
            ComponentTemplate other = (ComponentTemplate) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Mixes the runtime class's hash with the id's hash, so templates with equal ids of the
        // same class hash alike, in step with equals.
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    /**
     * Returns a String of the form ClassName#ID (Name)
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }

    /**
     * Compare this ComponentTemplate to another by name.
     */
    @Override
    public int compareTo(ComponentTemplate other) {
        // Uses String natural order, which is case-sensitive: "Zeta" sorts before "alpha", because
        // upper-case letters compare lower.
        return this.name.compareTo(other.name);
    }

    @Override
    public PersistenceData getPersistenceData() {
        return this.persistenceData;
    }

    @Override
    public void addTag(Tag... tags) {
        assertAction("Edit Basic Settings");

        for (Tag tag : tags) {
            // Tags already present are skipped on the template, but the full array is still passed
            // to each component below.
            if (!hasTag(tag)) {
                this.tags.add(tag);
            }
        }

        // Component tags are added as the system user, so the caller's permissions on each
        // component do not apply. The caller is restored in finally even if a component call or
        // the flush throws.
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            for (Component component : getComponentFactory().
                    getComponentsForVersionOfTemplate(this)) {
                component.addTag(tags);
            }
            // Flushes the current transaction's session while the system user is still set, so the
            // component changes are written before the caller is restored.
            UDTxManagerLookup.get().getSession().flush();
        }
        finally {
            UserLookup.setUser(user);
        }

        getPersistenceData().setDirty(true);
    }

    @Override
    public void removeTag(Tag... tags) {
        // Unlike addTag, this method updates the components as the current user, with no flush.
        assertAction("Edit Basic Settings");

        for (Tag tag : tags) {
            this.tags.remove(tag);
        }

        for (Component component : getComponentFactory().
                getComponentsForVersionOfTemplate(this)) {
            component.removeTag(tags);
        }

        getPersistenceData().setDirty(true);
    }

    @Override
    public boolean hasTag(Tag tag) {
        return this.tags.contains(tag);
    }

    @Override
    public Set<Tag> getTags() {
        return Collections.unmodifiableSet(this.tags);
    }

    @Override
    public void setTags(Collection<Tag> tags) {
        assertAction("Edit Basic Settings");

        // Iterate over a copy since removeTag modifies the tag set
        for (Tag existingTag : new ArrayList<Tag>(this.tags)) {
            if (!tags.contains(existingTag)) {
                removeTag(existingTag);
            }
        }

        // Each call to addTag walks every component and flushes, so setting n tags costs n
        // component passes and n flushes.
        for (Tag newTag : tags) {
            addTag(newTag);
        }
    }

    @Override
    public void setAsLatest() {
        // Read access and four edit permissions are all checked before anything is saved, so a
        // caller who lacks any one of them changes nothing.
        this.assertRead();
        this.assertAction("Edit Basic Settings");
        this.assertAction("Manage Processes");
        this.assertAction("Manage Properties");
        this.assertAction("Manage Teams");

        Session sess = VCUtil.getInstance().getSession();

        // Marked dirty so saveOrUpdate writes it into the versioned session.
        this.getPersistenceData().setDirty(true);
        sess.saveOrUpdate(this);

        PropSheetDef epsd = getEnvPropSheetDef();
        // Missing environment and resource definitions are built here from the matching
        // definitions of the components; the main definition psd has no such fallback.
        if (epsd == null) {
            epsd = addEnvPropSheetDefForTemplate(this);
        }

        PropSheetDef rpsd = getResourcePropSheetDef();
        if (rpsd == null) {
            rpsd = addResourcePropSheetDefForTemplate(this);
        }

        PropSheetDef psd = getPropSheetDef();

        epsd.setAsLatest();
        rpsd.setAsLatest();
        psd.setAsLatest();

        PropSheet ps = this.getPropSheet();
        PropSheet scps = this.getSourceConfigPropSheet();

        // The sheets are marked dirty before saveOrUpdate so that they are written; scps is
        // checked for null because the source sheet may not exist.
        ps.getPersistenceData().setDirty(true);

        if (scps != null) {
            scps.getPersistenceData().setDirty(true);
        }

        sess.saveOrUpdate(ps);
        if (scps != null) {
            sess.saveOrUpdate(scps);
        }

        // Snapshot of this template's processes, taken before each one is set as latest.
        List<ComponentProcess> oldProcesses = this.getComponentProcessList();

        for (ComponentProcess process : this.getComponentProcessList()) {
            process.setAsLatest();
        }

        ComponentProcessFactory compProcFactory = getComponentProcessFactory();

        List<ComponentProcess> currentProcesses =
                compProcFactory.getLatestComponentProcesses(this);
        // Any latest process that was not in the snapshot is deleted. For example, a snapshot of
        // {A, B} against a latest list of {A, B, C} leaves only C, which is deleted; membership
        // uses ComponentProcess equals.
        currentProcesses.removeAll(oldProcesses);

        for (ComponentProcess process : currentProcesses) {
            process.delete();
        }
    }

    public List<Component> getAllComponentsForTemplate() {
        return getComponentFactory().getAllComponentsForTemplate(this);
    }

    public boolean isDeleted() {
        return this.getPersistenceData().isDeleted();
    }

    public String getImportConfigurationStrategy() {
        if (importConfigurationStrategy == null) {
            return null;
        }

        // Returns the enum constant name in lower case, for example FOO becomes "foo"; returns
        // null when no strategy is set.
        return importConfigurationStrategy.name().toLowerCase();
    }

    public void setImportConfigurationStrategy(
            ImportConfigurationStrategy importConfigurationStrategy) {
        if (assertFieldEdit(this.importConfigurationStrategy, importConfigurationStrategy)) {
            this.importConfigurationStrategy = importConfigurationStrategy;
            getPersistenceData().setDirty(true);
        }
    }

    public Agent getIntegrationAgent() {
        Agent result = null;
        if (StringUtils.isNotEmpty(this.integrationAgentId)) {
            // The agent is looked up as the system user so the caller's agent permissions do not
            // block it; the caller is restored in finally.
            SecurityUser currentUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                result = getAgentFactory().getAgentForId(UUIDUtil.fromString(integrationAgentId));
            }
            finally  {
                UserLookup.setUser(currentUser);
            }
        }

        return result;
    }

    public void setIntegrationAgent(Agent integrationAgent) {
        if (integrationAgent != null) {
            // Stores the agent's id as a string. The agent's own assertFieldChange with "Manage
            // Version Imports" must pass before the stored id changes.
            String integrationAgentId = integrationAgent.getId().toString();
            if (assertFieldEdit(this.integrationAgentId, integrationAgentId)) {
                integrationAgent.assertFieldChange(this.integrationAgentId, integrationAgent,
                    "Manage Version Imports");
                this.integrationAgentId = integrationAgentId;
                getPersistenceData().setDirty(true);
            }
        }
        else {
            if (assertFieldEdit(this.integrationAgentId, null)) {
                this.integrationAgentId = null;
                getPersistenceData().setDirty(true);
            }
        }
    }

    public void setIntegrationTag(Tag tag) {
        // A null tag clears the stored id.
        String tagId = null;
        if (tag != null) {
            tagId = tag.getId().toString();
        }

        if (assertFieldEdit(this.integrationTagId, tagId)) {
            this.integrationTagId = tagId;
            getPersistenceData().setDirty(true);
        }
    }

    public Tag getIntegrationTag() {
        Tag result = null;
        // A null or empty id gives null with no factory lookup; otherwise the id string is parsed
        // as a UUID.
        if (StringUtils.isNotEmpty(this.integrationTagId)) {
            result = getTagFactory().getTagForId(UUIDUtil.fromString(integrationTagId));
        }

        return result;
    }

    @Override
    public void handleProcessCollision(String componentProcessName, String componentTemplateName) {
        // Always throws, so a process whose name collides is rejected rather than merged.
        throw new TranslatableException(
            "A component process named %s already exists for component template %s.",
            componentProcessName, componentTemplateName);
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

    /**
     * Builds the environment definition through addPropSheetDef, with a retriever that returns
     * each component's environment definition.
     */
    private PropSheetDef addEnvPropSheetDefForTemplate(ComponentTemplate template) {
        String path = getComponentTemplateFactory().getEnvPropSheetDefPath(template);

        ComponentPropSheetDefRetriever retreiver =
                new ComponentPropSheetDefRetriever() {
            @Override
            public PropSheetDef call() throws Exception {
                return getComponent().getEnvironmentPropSheetDef();
            }
        };

        return addPropSheetDef(template, path, retreiver);
    }

    /**
     * Same as the environment case, but the retriever returns each component's resource definition
     * and the path comes from getResPropSheetDefPath.
     */
    private PropSheetDef addResourcePropSheetDefForTemplate(ComponentTemplate template) {

        String path = getComponentTemplateFactory().getResPropSheetDefPath(template);

        ComponentPropSheetDefRetriever retreiver =
                new ComponentPropSheetDefRetriever() {
            @Override
            public PropSheetDef call() throws Exception {
                return getComponent().getResourcePropSheetDef();
            }
        };

        return addPropSheetDef(template, path, retreiver);
    }

    private PropSheetDef addPropSheetDef(ComponentTemplate template,
                                         String path,
                                         ComponentPropSheetDefRetriever retreiver) {
        PropSheetDefFactory factory =
                PropSheetDefFactoryRegistry.getFactory();
        ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

        // Looks up the definition at this path with version -1. If it exists, it is emptied of its
        // property definitions and reused. Otherwise a new versioned definition is created at the
        // path.
        Handle handle = new Handle(path, Integer.valueOf(-1));
        PropSheetDef result = factory.getPropSheetDefForHandle(handle);

        if (result != null) {
            for (PropDef propDef : result.getPropDefList()) {
                result.removePropDef(propDef);
            }
        }
        else {
            result = factory.createVersionedPropSheetDef(path, null, null);
        }

        List<Component> components = componentFactory.getAllComponentsForTemplate(template);
        for (Component component : components) {
            Integer componentTemplateVersion = component.getComponentTemplateVersion();
            // Only components whose template version equals -1 are linked. Each such component's
            // definition gets the result as its template.
            if (componentTemplateVersion == -1) {
                retreiver.setComponent(component);

                PropSheetDef resourcePropSheetDef = null;

                try {
                    resourcePropSheetDef = retreiver.call();
                    // If the retriever returns null, the NullPointerException from this call is
                    // caught below, logged, and the loop moves on to the next component.
                    resourcePropSheetDef.setTemplate(result);
                }
                catch (Exception e) {
                    log.error("Could not update resource prop sheet def for component", e);
                }
            }
        }
        return result;
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }

    @Override
    public Set<SecuredPersistentProcess> getLinkedGenericProcesses() {
        // Each linked id is resolved through the process factory, and the results are gathered
        // into a set.
        return getLinkedGenericProcessIds().stream()
                .map(procId -> FactoryLookup.getProcessFactory().getProcess(procId))
                .collect(Collectors.toSet());

    }

    @Override
    public Set<UUID> getLinkedGenericProcessIds() {
        // Union of the linked ids from every component process of this template; the HashSet
        // merges ids shared by several processes.
        Set<UUID> result = new HashSet<>();
        for (ComponentProcess compProc : this.getComponentProcessList()) {
            result.addAll(compProc.getLinkedGenericProcessIds());
        }
        return result;
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
}
