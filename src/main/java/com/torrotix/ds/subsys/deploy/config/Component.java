/*
 * Persistent component record, mapped to ds_component, that ties a unique name to a resource role,
 * a calendar, tags, a versioned property sheet group and an optional linked template and source
 * config plugin. Construction creates and stores the versioned property sheet group, two property
 * sheet definitions, and the "custom" and "template" sheets under the "components/<id>" path;
 * later getters rebuild handles to those paths at version -1 to reach the latest versions. Much
 * behaviour falls back to the linked template, which getComponentTemplate loads lazily as the
 * system user and caches in a transient field; tags, property sheet templates, processes and the
 * source config plugin all consult it. Setters run the inherited assertFieldEdit,
 * assertFieldChange or assertAction checks before changing state. Wherever the system user is
 * swapped in, a finally block puts the previous user back.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.monitor.MonitorImpl;
import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.Ghostable;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.process.GenericProcessContainer;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The unique constraint on name backs up at the database level what nameCheck enforces in code.
 * The fetch profile switches the otherwise lazy user and resourceRole associations to joined
 * fetches when it is enabled.
 */
@Entity
@Table(name="ds_component", uniqueConstraints=@UniqueConstraint(columnNames={"name"}))
@FetchProfile(name=Component.FETCH_PROFILE_BACK_COMPAT, fetchOverrides=
    { @FetchProfile.FetchOverride(entity=Component.class, association="user", mode=FetchMode.JOIN),
      @FetchProfile.FetchOverride(entity=Component.class, association="resourceRole", mode=FetchMode.JOIN) })
/**
 * Represents a component in an application.
 * 
 * Components are also backed by a Resource Role.
 */
public class Component extends SecuredAbstractEntity
        implements Comparable<Component>, Taggable, HasLastModified, HasComponentProcess,
                   GenericProcessContainer, Ghostable {
    //************************************************************************
    // Constants
    //************************************************************************
    private static final long serialVersionUID = 6155534141164385597L;

    // Referenced by the class-level fetch profile annotation, so callers can enable that profile
    // by this name.
    public static final String FETCH_PROFILE_BACK_COMPAT = "component-back-compat";
    
    //************************************************************************
    // Enums
    //************************************************************************
    public enum ComponentType {
        /**
         * Set by the private constructor, and also returned by getComponentType when the stored
         * column is null.
         */
        STANDARD,
        /**
         * With this type and a templateId present, getIgnoreQualifiers reads the template's value
         * instead of the component's own field.
         */
        ZOS
    }


    //************************************************************************
    // Properties
    //************************************************************************
    
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    // Kept equal to the resource role name and the security resource name by setName. The
    // constructor and setName both pass it through Validate.validateSafePathName before storing
    // it.
    @NotNull
    @Column(name="name")
    @Length(min=1, max=255)
    private String name;
    
    // Zero means the component is live. isDeleted tests for any nonzero value, and setGhostedDate
    // allows only a single change away from zero.
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;

    // setDescription checks this limit before the permission check and assignment.
    @Column(name="description")
    @Length(max=255)
    private String description;

    // Milliseconds since the epoch, taken once in the private constructor and never changed
    // afterwards.
    @NotNull
    @Column(name="date_created")
    private long dateCreated;

    // Stored rows may hold null here. getComponentType maps null to STANDARD, but
    // getIgnoreQualifiers reads this field directly.
    @Column(name="component_type")
    @Enumerated(EnumType.STRING)
    private ComponentType type;

    // Holds both the component's own tags and the tags copied from its template. removeTag and
    // setTags never drop a tag that isTemplateTag reports.
    @ManyToMany
    @JoinTable(
            name="ds_component_to_tag",
            joinColumns=@JoinColumn(name="component_id"),
            inverseJoinColumns=@JoinColumn(name="tag_id"))
    private Set<Tag> tags;
    
    // Creator, captured from UserLookup in the private constructor. The plugin-only constructor
    // also uses it to restore the current user after its system-user switch.
    @NotNull
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="created_by_user")
    private SecurityUser user;

    // Resolved to the latest plugin of this name only when the template supplies no plugin. When
    // this is empty, getSourceConfigPluginName falls back to the template's name.
    @Column(name="source_config_plugin")
    private String sourceConfigPluginName;
    
    // Persisted as a yes/no column through the Hibernate type. setUseVfs checks the field edit
    // before changing it.
    @NotNull
    @Column(name="use_vfs")
    @Type(type="yes_no")
    private boolean useVfs;

    @NotNull
    @Column(name="import_automatically")
    @Type(type="yes_no")
    private boolean importAutomatically;
    
    // Changing this requires both a field edit check and the "Manage Component Cleanup" action,
    // through assertManageCleanup.
    @NotNull
    @Column(name="cleanup_days_to_keep")
    private int cleanupDaysToKeep;

    // Guarded the same way as cleanupDaysToKeep, through assertManageCleanup.
    @NotNull
    @Column(name="cleanup_count_to_keep")
    private int cleanupCountToKeep;
    
    // Created and saved once by the private constructor. The join column is not updatable, so the
    // row keeps pointing at that same calendar.
    @NotNull
    @OneToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="calendar_id", updatable=false)
    private Calendar calendar;

    // Null means no linked template. getComponentTemplate loads the template by this id together
    // with templateVersion.
    @Column(name="template_id")
    @Type(type="uuid-char")
    private UUID templateId;

    // Null or -1 means the component tracks the template's latest version, and any other value
    // locks it to that version. The lock decides the explicit-version flag passed to every
    // property sheet template update.
    @Column(name="template_version")
    private Integer templateVersion;

    // Initialised to FULL in the private constructor. Changes go through a field edit check.
    @NotNull
    @Column(name="default_version_type")
    @Enumerated(EnumType.STRING)
    private Version.VersionType defaultVersionType;

    // Created with the COMPONENT special type and the component's name. The save-update cascade
    // stores the new role along with the component, so the constructor never saves it itself.
    @NotNull
    @ManyToOne(fetch=FetchType.LAZY)
    @Cascade(CascadeType.SAVE_UPDATE)
    @JoinColumn(name="resource_role_id")
    private ResourceRole resourceRole;

    // Only the id is stored. getIntegrationAgent resolves it as the system user on each call.
    @Column(name="integration_agent_id")
    @Type(type="uuid-char")
    private UUID integrationAgentId;

    // Only the id is stored. getIntegrationTag resolves it through the tag factory as the current
    // user.
    @Column(name="integration_tag_id")
    @Type(type="uuid-char")
    private UUID integrationTagId;

    @NotNull
    @Column(name="integration_failed")
    @Type(type="yes_no")
    private boolean integrationFailed;

    // Never stored below zero by setIgnoreQualifiers. For ZOS components with a template, the
    // getter ignores this value.
    @NotNull
    @Column(name="ignore_qualifiers")
    private int ignoreQualifiers;

    // Initialised empty by the private constructor and filled through the join table.
    @ManyToMany
    @JoinTable(
            name="ds_application_to_component",
            joinColumns=@JoinColumn(name="component_id"),
            inverseJoinColumns=@JoinColumn(name="application_id"))
    private List<Application> applications;
    
    // Set explicitly through the HasLastModified methods. Nothing else in this class updates it.
    @NotNull
    @Column(name="last_modified")
    private long lastModified;


    /**
     * Not persisted.
     * 
     * Cached component template, reloaded from templateId and templateVersion
     * when missing or out of date.
     */
    private transient ComponentTemplate template;


    //************************************************************************
    // Construction
    //************************************************************************
    /**
     * Default Constructor.
     */
    protected Component() {
        // hibernate
    }
    
    /**
     * Constructor.
     */
    private Component(String name, SecurityResource resource) {
        // Links the security resource first, before any field or versioned data is built.
        super(resource);
        // The id must exist before the property paths below are built, since each of them embeds
        // it.
        this.id = IDGenerator.createID();
        this.dateCreated = System.currentTimeMillis();
        // Default only. The template constructor later overwrites it with the template's component
        // type.
        this.type = ComponentType.STANDARD;
        this.tags = new HashSet<Tag>();
        this.calendar = Calendar.create();
        this.defaultVersionType = Version.VersionType.FULL;
        this.applications = new ArrayList<Application>();
        
        // validate name
        Validate.validateSafePathName(name);
        this.name = name;
        // The user current at construction time becomes the recorded creator.
        this.user = UserLookup.getUser();
        
        UDTxManagerLookup.get().getSession().save(calendar);
        
        // This path is the same string getPropSheetGroupPath returns, so getPropSheetGroup finds
        // this group again through a version -1 handle.
        PropSheetGroup propSheetGroup = PropSheetGroupFactoryRegistry.getFactory().
                createVersionedPropSheetGroup("components/" + id + "/propSheetGroup");
        // Read back by getEnvironmentPropSheetDef through a handle to the same path at version -1.
        PropSheetDefFactoryRegistry.getFactory().
                createVersionedPropSheetDef("components/" + id + "/environmentPropSheetDef", null, null);
        // Read back by getVersionPropSheetDef through a handle to the same path at version -1.
        PropSheetDefFactoryRegistry.getFactory().
                createVersionedPropSheetDef("components/" + id + "/versionPropSheetDef", null, null);

        // getCustomPropSheet looks this sheet up by the name "custom" inside the group created
        // above.
        PropSheetFactoryRegistry.getFactory().
            createVersionedPropSheet(null, propSheetGroup, "custom");
        // getTemplatePropSheet looks this sheet up by the name "template".
        // updateCustomPropSheetDefTemplate later attaches the template's definition to it.
        PropSheetFactoryRegistry.getFactory().
            createVersionedPropSheet(null, propSheetGroup, "template");

        // The role shares the component's name. setName renames the role whenever the component is
        // renamed.
        this.resourceRole = new ResourceRole(ResourceRole.ResourceRoleSpecialType.COMPONENT, name);
        
        // if in-memory monitoring is on, add that component to it
        if (UDeployServer.getJMXMonitor()) {
            // Registers the name and id with the in-memory monitor. setName sends the monitor a
            // rename so it stays current.
            final MonitorImpl monitor = getMonitorImpl();
            monitor.addNewComponent(name, id);
        }
    }

    /**
     * Constructor.
     * 
     * @param name name
     * @param template ComponentTemplate 
     * @param templateVersion The version of the component template.
     */
    protected Component(String name, ComponentTemplate template, int templateVersion, SourceConfigPlugin sourceConfigPlugin, 
            Map<String, String> sourceConfigProperties, SecurityResource resource) {
        // The base constructor runs first, so the id, property group, sheets and resource role
        // exist before any template-driven update below touches them.
        this(name, resource);
        // The template must be non-null; getId on null throws a NullPointerException before any
        // template state is set.
        this.templateId = template.getId(); 
        this.templateVersion = templateVersion;
        // Cached so the update calls below work on this template. getComponentTemplate reloads it
        // only when its relative version differs from a non-null templateVersion.
        this.template = template;
        // Order matters: tags are copied first, then the environment, resource and custom sheet
        // templates, then the custom definition. Three of these updates assert "Manage
        // Properties", so the caller needs that permission.
        addTagsFromTemplate();
        updateEnvironmentPropSheetTemplate();
        updateResourcePropSheetTemplate();
        updateCustomPropSheetTemplate();
        updateCustomPropSheetDefTemplate();
        // Copied after the property updates, replacing the STANDARD default that the base
        // constructor set.
        this.type = template.getComponentType();
        // Runs last, so templateId and the cached template are already in place and
        // getSourceConfigPlugin can prefer the template's plugin.
        setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);
    }
    
    /**
     * Constructor. The component tracks the latest version of the template (-1).
     * 
     * @param name name
     * @param template ComponentTemplate 
     */
    protected Component(String name, ComponentTemplate template, SourceConfigPlugin sourceConfigPlugin,
                        Map<String, String> sourceConfigProperties, SecurityResource resource) {
        // Passing -1 makes the new component track the template's latest version instead of
        // locking it.
        this(name, template, -1, sourceConfigPlugin, sourceConfigProperties, resource);
    }
    
    /**
     * Constructor.
     * 
     * @param name name
     */
    protected Component(String name, SourceConfigPlugin sourceConfigPlugin, Map<String, String> sourceConfigProperties,
            SecurityResource resource) {
        this(name, resource);
        // make sure we switch to the system user briefly
        // for updating the template values of the source config plugin properties
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);
        }
        finally {
            // Restores the user stored in the creator field, which the base constructor took from
            // UserLookup, so the caller's user returns even when setSourceConfigPlugin throws.
            UserLookup.setUser(user);
        }
    }
    
    //************************************************************************
    // Public methods
    //************************************************************************
    @Override
    public UUID getId() {
        return id;
    }
    
    /**
     * @return The ComponentTemplate UUID used to initialize this Component.
     */
    public UUID getTemplateId() {
        return templateId;
    }

    @Override
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        // Objects.equals makes an unchanged name, including null to null, a no-op with no checks
        // and no monitor call.
        if (!Objects.equals(this.name, name)) {
            // nameCheck trims only its own copy for the length and duplicate checks; the value
            // stored below is the argument as given.
            nameCheck(name);
    		Validate.validateSafePathName(name);
            // Permission is checked only after both validations pass, and before anything is
            // changed.
            assertFieldEdit(this.name, name);
    		// also need to set the name of the resource role to keep them in synch
    		this.getResourceRole().setName(name);
    		this.getSecurityResource().setName(name);
            this.name = name;
            // The monitor is renamed only after the field changes, so it receives the new name and
            // the same id.
            if (UDeployServer.getJMXMonitor()) {
                final MonitorImpl monitor = getMonitorImpl();
                monitor.renameComponent(name, id);
             }
        }
        
    }
    
    /**
     * Checks the name length and that no other component has this name.
     */
    public void nameCheck(String name) {
        // Trimming to null turns blank or whitespace-only input into null before the 1 to 255
        // length check.
        name = StringUtils.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name");
        
        // Looks the component up by the trimmed name.
        Component duplicateCheck =
            getComponentFactory().getComponentForName(name);
        // A match on this same component is allowed, so renaming to a name it already holds does
        // not throw.
        if (duplicateCheck != null && !duplicateCheck.equals(this)) {
            throw new TranslatableException("A component named %s already exists.", name);
        }
    }
    
    public boolean isIntegrationFailed() {
        return integrationFailed;
    }
    
    public void setIntegrationFailed(Boolean intgFailed) {
        this.integrationFailed = intgFailed;
    }
    
    /**
     * @see com.torrotix.ds.security.Ghostable#isDeleted()
     */
    @Override
    public boolean isDeleted() {
        // For example, ghostedDate 0 gives false, and any stored millisecond timestamp gives true.
        return ghostedDate != 0;
    }

    public void setGhostedDate(long date) {
        // One-shot: once the date is nonzero, any further call throws, even with the same value.
        // Calling with 0 while still 0 is allowed and leaves the component live.
        if (ghostedDate != 0) {
            throw new UnsupportedOperationException(
                    "Cannot change the ghosted date once set.");
        }
        ghostedDate = date;
    }

    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        // Length runs from 0 to 255, so an empty description is accepted.
        Validate.checkStringLength(description, 0, 255, "description");
        assertFieldEdit(this.description, description);
        this.description = description;
    }

    /**
     * @return The date created in milliseconds since the epoch
     */
    public long getDateCreated() {
        return dateCreated;
    }
    
    /**
     * @return The user who created this object
     */
    public SecurityUser getUser() {
        return user;
    }
    
    /**
     * @return The component type, STANDARD if none is set
     */
    public ComponentType getComponentType() {
        // Older rows can hold a null type, and callers of this getter always receive a concrete
        // value.
        if (type == null) {
            return ComponentType.STANDARD;
        }
        return type;
    }
    
    /**
     * @param type The component type
     */
    public void setComponentType(ComponentType type) {
        this.type = type;
    }
    
    public String getPath() {
        // Same "components/<id>" prefix as the property group and definition paths built in the
        // constructor.
        return "components/" + getId();
    }

    public ResourceRole getResourceRole() {
        return resourceRole;
    }

    /**
     * @return The source config plugin associated with this component.
     */
    public SourceConfigPlugin getSourceConfigPlugin() {
        // The template's plugin always wins. Only when there is no template, or the template has
        // no plugin, is the latest plugin version looked up by the stored name, and that lookup
        // may return null.
        SourceConfigPlugin result = null;

        ComponentTemplate template = getComponentTemplate();
        if (template != null) {
            result = template.getSourceConfigPlugin();
        }
        if (result == null) {
            result = getSourceConfigPluginFactory().getLatestPluginForName(sourceConfigPluginName);
        }
        
        return result;
    }

    /**
     * @return The source config plugin name associated with this component.
     */
    public String getSourceConfigPluginName() { 
        // The precedence here is the reverse of getSourceConfigPlugin: the stored name wins, and
        // the template's name is used only when the stored name is null or empty.
        String result = sourceConfigPluginName;
        ComponentTemplate template = getComponentTemplate();
        if (StringUtils.isEmpty(result) && template != null) {
            result = template.getSourceConfigPluginName();
        }
        return result;
    }
        
    /**
     * @return False if the component has a template and its source config plugin name does not match
     *  the stored plugin name, true otherwise.
     */
    public boolean doesSourceConfigPluginNameMatchSourceConfigPlugin() {

        // Without a template, or when no plugin resolves, this always returns true. The comparison
        // uses the raw stored field, so an empty stored name beside a template plugin gives false.
        ComponentTemplate template = getComponentTemplate();
        if (template != null && getSourceConfigPlugin() != null) {
            String pluginNameFromPlugin = getSourceConfigPlugin().getName();
            if (!pluginNameFromPlugin.equals(this.sourceConfigPluginName)) {
                return false;
            }
        }
        
        // it would appear that the source config plug-in name is in sync
        // between the component.sourceConfigPluginName column and the
        // histPropSheet.pluginName column
        return true;
    }


    /**
     * @param sourceConfigPlugin The source config plugin to use in this Component
     * @param sourceConfigProperties The persistent properties for the new plugin
     * to use.
     */
    public void setSourceConfigPlugin(SourceConfigPlugin sourceConfigPlugin, Map<String, String> sourceConfigProperties) {
            
        // The permission check applies only to already persisted components given a plugin and at
        // least one property. A non-null plugin requires a non-null properties map, since isEmpty
        // is called on it.
        if (sourceConfigPlugin != null && !sourceConfigProperties.isEmpty() && !isNew()) {
            assertAction("Edit Basic Settings");
        }
        
        // Resolved before any state changes, so the branches below compare against the plugin in
        // effect on entry.
        SourceConfigPlugin existingSourceConfigPlugin = getSourceConfigPlugin();
        
        // If the source config changed and the existing one wasn't null, remove the 
        // existing source config prop sheet from the group. 
        if (getSourceConfigPluginName() != null && existingSourceConfigPlugin != null) {
            // If we're going from a source config that's not null to another source config that's
            // not null, remove the existing one and replace it with the new source.
            if (!getSourceConfigPluginName().equals(existingSourceConfigPlugin.getName())) {
                // This removes the sheet whose name equals the stored plugin name. It runs only
                // when that name differs from the resolved plugin's name, for example when a
                // template plugin overrides the stored one.
                getPropSheetGroup().removePropSheet(getSourceConfigPluginName());
            }            
        }
        
        ComponentTemplate componentTemplate = getComponentTemplate();
        
        if (componentTemplate != null && componentTemplate.getSourceConfigPlugin() != null) {
            // With a template plugin, properties are written first, while sourceConfigPluginName
            // still holds its old value, and the name is updated afterwards.
            setSourceConfigPluginProperties(sourceConfigProperties);
            if (sourceConfigPlugin == null) {
                sourceConfigPluginName = componentTemplate.getSourceConfigPlugin().getName();
            } else {
                sourceConfigPluginName = sourceConfigPlugin.getName();
            }
        }
        else {
            //For source config plugin one setup
            if (ObjectUtils.equals(existingSourceConfigPlugin, sourceConfigPlugin)) {
                //This is an updating case
                setSourceConfigPluginProperties(sourceConfigProperties);
            }
            else {
                //Source config plugin set to null is a valid case
                //Must remove useless propsheet
                if (existingSourceConfigPlugin != null) {
                    // Removes the old plugin's sheet by its component property sheet definition
                    // name, the same key setSourceConfigPluginProperties uses to create it.
                    String existingSourceConfigPropSheetName = existingSourceConfigPlugin.getComponentPropSheetDef().getName();
                    getPropSheetGroup().removePropSheet(existingSourceConfigPropSheetName);
                } 
                
                if (sourceConfigPlugin != null) {
                    // The name must be stored before the properties are written, because
                    // setSourceConfigPluginProperties resolves the plugin through
                    // getSourceConfigPlugin, which reads this name when the template has no
                    // plugin.
                    this.sourceConfigPluginName = sourceConfigPlugin.getName();
                    setSourceConfigPluginProperties(sourceConfigProperties);
                } else {
                    // Clearing the name leaves getSourceConfigPlugin null unless a template plugin
                    // exists.
                    this.sourceConfigPluginName = null;
                }
            }
        }
        
    }
    
    /**
     * @return The PropSheet containing the source config plugin properties
     * for this component
     */
    public PropSheet getSourceConfigPropSheet() {
        PropSheet sourceConfigPropSheet = null;
        SourceConfigPlugin sourceConfigPlugin = getSourceConfigPlugin();
        // Returns null when no plugin resolves, or when the group holds no sheet under the plugin
        // definition's name.
        if (sourceConfigPlugin != null) {
            PropSheetDef sourceConfigPropSheetDef =
                    sourceConfigPlugin.getComponentPropSheetDef();
            sourceConfigPropSheet = getPropSheetGroup().
                getPropSheet(sourceConfigPropSheetDef.getName());
        }
        return sourceConfigPropSheet;
    }
    

    public void updateSourceConfigPropSheetDef() {
        SourceConfigPlugin sourceConfigPlugin = getSourceConfigPlugin();
        // When a plugin resolves, a sheet under its definition's name must already be in the
        // group. This relinks that sheet to the plugin's current definition.
        if (sourceConfigPlugin != null) {
            PropSheetDef sourceConfigPropSheetDef =
                    sourceConfigPlugin.getComponentPropSheetDef();
            PropSheet sourceConfigPropSheet = getPropSheetGroup().
                getPropSheet(sourceConfigPropSheetDef.getName());
            sourceConfigPropSheet.setPropSheetDef(sourceConfigPropSheetDef);
        }
        
    }

    
    /**
     * @param sourceConfigProperties The source config property values
     */
    public void setSourceConfigPluginProperties(Map<String, String> sourceConfigProperties) {
        // The caller's map is modified in place: template-supplied names are removed from it, so
        // it must be mutable. Example: template values {url, branch} and map {url, user} leave
        // {user}.
        SourceConfigPlugin sourceConfig = getSourceConfigPlugin();
        ComponentTemplate template = getComponentTemplate();
        
        PropSheet templatePropSheet = null;
        
        if (template != null) {
            templatePropSheet = template.getSourceConfigPropSheet();
            if (templatePropSheet != null) {
                // If we have a component template version, we have to 
                // remove the elements in the properties map that are already
                // in the template prop sheet.
                for (String propName : templatePropSheet.getPropValueNames()) {
                    sourceConfigProperties.remove(propName);
                }
            }
        }
        
        // With no resolvable plugin, the only effect of this method is the pruning above.
        if (sourceConfig != null) {
            
            PropSheetGroup propSheetGroup = getPropSheetGroup();
            PropSheetDef sourceConfigPropSheetDef =
                    sourceConfig.getComponentPropSheetDef();
            PropSheet propSheet = propSheetGroup.getPropSheet(sourceConfigPropSheetDef.getName());
            
            // New component or change of plugin
            if (propSheet == null) { 

                if (template != null && template.getSourceConfigPlugin() != null) {
                    // If we have a template version, we must supply the template prop shet
                    // to create the new prop sheet so it both
                    // A) knows that it's a new prop sheet of a different sort
                    // B) because of this, knows to repopulate both overrides and non-overrides
                    propSheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, propSheetGroup, templatePropSheet, sourceConfigProperties);
                }
                else {
                    // New component or change of plugin, but no template, so we can just take the plugin and 
                    // use the whole def/values as if this was non-template settings
                    propSheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(
                        null, propSheetGroup, sourceConfig.getComponentPropSheetDef(), sourceConfigProperties);
                }
            }
            else {
                // update the existing prop sheet
                propSheet.setPropValues(sourceConfigProperties);
            }

            // Naming the sheet after the definition is what lets getSourceConfigPropSheet and
            // later calls find it by that name.
            propSheet.setName(sourceConfigPropSheetDef.getName());
            // Each remaining entry is written again through its PropDef. Names that the plugin's
            // current definition does not declare are skipped, so stale keys are dropped silently.
            for (Map.Entry<String, String> propEntry : sourceConfigProperties.entrySet()) {
                String propName = propEntry.getKey();
                String propValue = propEntry.getValue();

                PropDef propDef = sourceConfigPropSheetDef.getPropDef(propName);
                if (propDef != null) {
                    propSheet.setPropValue(propDef, propValue);
                }                
            }
        }
    }
    
    public boolean isUseVfs() {
        return useVfs;
    }
    
    public void setUseVfs(boolean useVfs) {
        // Checks the field edit before assigning.
        assertFieldEdit(this.useVfs, useVfs);
        this.useVfs = useVfs;
    }
    
    /**
     * @return true if versions should be imported from a source config.
     */
    public boolean isImportAutomatically() {
        return importAutomatically;
    }

    /**
     * @param importAutomatically controls automatic import of versions
     * from a source configuration plugin.
     */
    public void setImportAutomatically(boolean importAutomatically) {
        assertFieldEdit(this.importAutomatically, importAutomatically);
        this.importAutomatically = importAutomatically;
    }
    
    public void removeVersion(Version version) {
        // Deletion is handled entirely by the component factory.
        getComponentFactory().deleteVersion(version);
    }
    
    public Version getVersion(String name) {
        return getComponentFactory().getVersionForComponentAndName(this, name);
    }
    
    public List<Version> getVersionList() {
        return getComponentFactory().getVersionsForComponent(this);
    }
    
    public int getCleanupDaysToKeep() {
        return cleanupDaysToKeep;
    }
    
    public void setCleanupDaysToKeep(int cleanupDaysToKeep) {
        // The change is assigned whatever the check returns, so any refusal has to come from the
        // check throwing.
        assertManageCleanup(this.cleanupDaysToKeep, cleanupDaysToKeep);
        this.cleanupDaysToKeep = cleanupDaysToKeep;
    }
    
    public int getCleanupCountToKeep() {
        return cleanupCountToKeep;
    }
    
    public void setCleanupCountToKeep(int cleanupCountToKeep) {
        assertManageCleanup(this.cleanupCountToKeep, cleanupCountToKeep);
        this.cleanupCountToKeep = cleanupCountToKeep;
    }
    
    public List<ComponentProcess> getDirectComponentProcessList() {
        // Only processes owned by this component, without the template's processes.
        return getComponentProcessFactory().getComponentProcesses(this);
    }
    
    /**
     * @return The component's own processes plus the active processes of its template
     */
    public List<ComponentProcess> getComponentProcessList() {
        // The component's own processes, then the template's active processes appended to the list
        // the factory returned.
        List<ComponentProcess> result =
            getComponentProcessFactory().getComponentProcesses(this);

        ComponentTemplate template = getComponentTemplate();
        if (template != null) {
            result.addAll(template.getActiveComponentProcessList());
        }
        return result;
    }
    
    public List<ComponentProcess> getActiveComponentProcessList() {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();
        
        // Filters again because the component's own processes in the combined list are not yet
        // filtered for activity.
        List<ComponentProcess> componentProcessList = getComponentProcessList();
        for (ComponentProcess componentProcess : componentProcessList) {
            if (componentProcess.isActive()) {
                result.add(componentProcess);
            }
        }
        
        return result;
    }
    
    public List<ComponentProcess> getDirectActiveComponentProcessList() {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();
        // Same activity filter as getActiveComponentProcessList, applied only to the component's
        // own processes.
        List<ComponentProcess> componentProcessList = getDirectComponentProcessList();
        for (ComponentProcess componentProcess : componentProcessList) {
            if (componentProcess.isActive()) {
                result.add(componentProcess);
            }
        }

        return result;
    }    

    public PropSheetDef getVersionPropSheetDef() {
        // Version -1 in the handle resolves the latest version of the definition created in the
        // constructor.
        final Handle handle = new Handle("components/" + id + "/versionPropSheetDef", Integer.valueOf(-1));
        return PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
    }

    public PropSheetDef getEnvironmentPropSheetDef() {
        final Handle handle = new Handle("components/" + id + "/environmentPropSheetDef", Integer.valueOf(-1));
        return PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
    }

    public PropSheetDef getResourcePropSheetDef() {
        // Resource properties are defined by the backing resource role, not by a path under this
        // component.
        return getResourceRole().getPropSheetDef();
    }

    public String getPropSheetGroupPath() {
        return "components/" + id + "/propSheetGroup";
    }
    
    public PropSheetGroup getPropSheetGroup() {
        // Always returns the latest version of the group, through a -1 handle.
        final Handle handle = new Handle(getPropSheetGroupPath(), Integer.valueOf(-1));
        return PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupForHandle(handle);
    }
    
    /**
     * @return The custom property sheet, created if missing.
     */
    public PropSheet getCustomPropSheet() {
        PropSheet result = null;
        PropSheetGroup propSheetGroup = getPropSheetGroup();
        // When the group is missing, a null group is passed to the factory below.
        if (propSheetGroup != null ) {
            result = propSheetGroup.getPropSheet("custom");
        }
        if (result == null) {
            // Created through the factory when the group has no sheet named "custom", so callers
            // always get a sheet back.
            result = PropSheetFactoryRegistry.getFactory()
                    .createVersionedPropSheet(null, propSheetGroup, "custom");
        }
        return result;
    }
    
    /**
     * @return The template property sheet, created and added to the group if missing.
     */
    public PropSheet getTemplatePropSheet() {
        PropSheetGroup propSheetGroup = getPropSheetGroup();
        PropSheet result =
                propSheetGroup.getPropSheet("template");
        // Unlike the custom sheet, the group must exist here, and the newly created sheet is
        // explicitly added back to it.
        if (result == null) {
            result = PropSheetFactoryRegistry.getFactory().
                    createVersionedPropSheet(null, propSheetGroup, "template");
            propSheetGroup.addPropSheet(result);
        }
        return result;
    }
    
    /**
     * @return The entity's calendar.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    public List<Version> getVersionsWithStatus(Status status) {
        return getComponentFactory().getVersionForComponentWithStatus(this, status);
    }
    
    public Version getLatestVersionWithStatus(Status status) {
        return getComponentFactory().getLatestAvailableVersionForComponentWithStatus(this, status);
    }
    
    /**
     * @param templateVersion The template version to link this Component against
     */
    public void setComponentTemplateVersion(Integer templateVersion) {
        // An unchanged version makes assertFieldChange return false, which returns early with no
        // side effects; the null check runs only after that.
        if (!assertFieldChange(
            this.templateVersion, templateVersion, "Edit Basic Settings")) {
            return;
        }
        Check.nonNull(templateVersion, "template version");
        // Runs while templateVersion still holds the old value, so the template it consults is the
        // previously linked one.
        removeTemplateTags();
        // switch to the system user briefly to look up the template
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            // Loads the requested template version as the system user. With no templateId, a null
            // template skips the name check.
            ComponentTemplate template = templateId == null ? null :
                getComponentTemplateFactory().getComponentTemplateForId(
                    templateId, templateVersion);
            // Throws before templateVersion changes if any direct process name also appears in the
            // new template version.
            checkForProcessNameViolations(template);
        }
        finally {
            UserLookup.setUser(user);
        }
        
        // Once this differs from the cached template's relative version, the next
        // getComponentTemplate call reloads the template, so everything below sees the new
        // version.
        this.templateVersion = templateVersion;

        addTagsFromTemplate();
        updateEnvironmentPropSheetTemplate();
        updateResourcePropSheetTemplate();
        updateCustomPropSheetTemplate();
        updateCustomPropSheetDefTemplate();
    }

    public Integer getComponentTemplateVersion () {
        return templateVersion;
    }
    
    /**
     * @return true if this Component is linked against a specific template
     *         version, and false if it tracks the latest version
     */
    public boolean isComponentTemplateVersionLocked() {
        // Examples: null gives false, -1 gives false, and 3 gives true.
        return templateVersion != null && templateVersion != -1;
    }
    
    public void setComponentTemplate(ComponentTemplate template) {
        // The template must be non-null, since getId is called on it. The permission check runs
        // before any process name check or state change.
        assertFieldEdit(this.templateId, template.getId());
        // Name clashes are checked before tags or fields change, so a failure leaves the component
        // as it was.
        checkForProcessNameViolations(template);
        removeTemplateTags();
        this.templateId = template.getId();
        this.template = template;
        addTagsFromTemplate();
        updateEnvironmentPropSheetTemplate();
        updateResourcePropSheetTemplate();
        updateCustomPropSheetTemplate();
        updateCustomPropSheetDefTemplate();
    }

    /**
    * @param template The potential ancestor template.
    */
    private void checkForProcessNameViolations(ComponentTemplate template) {
        if (template != null) {
            // Collects the names of all the template's processes, active or not. Example: template
            // {deploy, undeploy} and a direct process "deploy" throws.
            Set<String> templateProcessNames =
                template.getComponentProcessList().stream().map(PersistentProcess::getName).collect(
                    Collectors.toSet());
            for (ComponentProcess componentProcess : getDirectComponentProcessList()) {
                String name = componentProcess.getName();
                if (templateProcessNames.contains(name)) {
                    throw new TranslatableException(
                        "Selected template already contains process named %s.", name);
                }
            }
        }
    }

    /**
     * @return The linked component template, reloaded if not cached or of another version
     */
    public ComponentTemplate getComponentTemplate() {
        // Reloads in two cases: a template is linked but not cached, or the cached template's
        // relative version differs from a non-null templateVersion. Example: cached version 2 with
        // templateVersion 3 reloads, and no templateId with nothing cached returns null.
        if ((templateId != null && template == null) ||
            (
                template != null && templateVersion != null &&
                template.getPersistenceData().getRelativeVersion() != templateVersion.intValue()
            )) {
            //make sure we switch to the system user briefly
            // for getting the latest version of the template
            SecurityUser currentUser = UserLookup.getUser();
            // The lookup runs as the system user, and the finally block restores the caller even
            // when the factory throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                template = getComponentTemplateFactory().getComponentTemplateForId(
                    templateId, templateVersion);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        return template;
    }

    /**
     * In the case of template modification, propagate the change to the Custom PropSheet
     * for linked instances.
     */
    private void updateCustomPropSheetTemplate() {
        // Requires "Manage Properties". A locked version passes an explicit-version flag, while
        // null or -1 leaves the sheet following the template's latest version.
        assertAction("Manage Properties");
        final PropSheet propSheet = getCustomPropSheet();
        final ComponentTemplate componentTemplate = getComponentTemplate();
        if (componentTemplate != null) {
            boolean setExplicitVersion =
                templateVersion != null && templateVersion != -1;
            final PropSheet propSheetTemplate =
                componentTemplate.getPropSheet();
            propSheet.setTemplate(propSheetTemplate, setExplicitVersion);
        }
        else {
            // Without a template, the custom sheet's template link is cleared.
            propSheet.setTemplate(null);
        }
    }

    /**
     * In the case of template modification, propagate the change to the Template PropSheet
     * for linked instances.
     */
    private void updateCustomPropSheetDefTemplate() {
        // Works on the "template" sheet and attaches the template's property sheet definition,
        // with the same explicit-version rule as the other updates.
        PropSheet propSheet = getTemplatePropSheet();
        ComponentTemplate componentTemplate = getComponentTemplate();
        if (componentTemplate != null) {
            boolean setExplicitVersion =
                    templateVersion != null && templateVersion != -1;
            PropSheetDef propSheetDefTemplate =
                    componentTemplate.getPropSheetDef();
            propSheet.
                setPropSheetDef(propSheetDefTemplate, setExplicitVersion);
        }
        else {
            // Without a template, the definition link on the "template" sheet is cleared.
            propSheet.setPropSheetDef(null);
        }
    }
    
    /**
     * In the case of template modification, propagate the change to the Environment PropSheet
     * for linked instances.
     */
    private void updateEnvironmentPropSheetTemplate() {
        assertAction("Manage Properties");
        final PropSheetDef environmentPropSheetDef = getEnvironmentPropSheetDef();
        final ComponentTemplate componentTemplate = getComponentTemplate();
        if (componentTemplate != null) {
            boolean setExplicitVersion =
                templateVersion != null && templateVersion != -1;
            final PropSheetDef envPropSheetDef =
                componentTemplate.getEnvPropSheetDef();
            // Links this component's environment definition to the template's environment
            // definition, pinned when the version is locked.
            environmentPropSheetDef.setTemplate(envPropSheetDef, setExplicitVersion);
        }
        else {
            environmentPropSheetDef.setTemplate(null);
        }
        
        // make sure to mark all of the environment propsheets that point to 
        // this components latest environment property sheet definition (version = -1) as dirty since that property sheet definition just updated 
        // (which will also change the environment property sheet's propsheetdefinition version from v3 to v4 for example)
        updateAllEnvironmentPropSheetsPointingToLatestEnvironmentPropSheetDef();
    }
    
    private void updateAllEnvironmentPropSheetsPointingToLatestEnvironmentPropSheetDef() {
        // Has the 8-4-4-4-12 layout of a UUID string and fills the application and environment id
        // positions in the path below.
        String uuidSql = "________-____-____-____-____________";
        Session sess = VCUtil.getInstance().getSession();

        // Environment property sheets for this component sit at
        // applications/<app>/environments/<env>/properties/<component id>.
        String path = "applications/" + uuidSql + "/environments/" + uuidSql + "/properties/" + id.toString();
      
        List<Persistent> envPropSheets = sess.getLatestPersistentsWithAllMetadataInPath(path, true, new RecordMetadataCondition[0]);
        
        for (Persistent per : envPropSheets) {
        	PropSheet ps = (PropSheet)per;
        	// Only sheets whose definition handle is at version -1, meaning they follow the latest
        	// definition, are marked dirty. Sheets pinned to a specific definition version are
        	// left alone.
        	if (ps.getPropSheetDefHandle().getVersion() == -1) {
        		ps.getPersistenceData().setDirty(true);
        	}
        }
    }

    /**
     * In the case of template modification, propagate the change to the Resource PropSheet
     * for linked instances.
     */
    private void updateResourcePropSheetTemplate() {
        assertAction("Manage Properties");
        PropSheetDef resourcePropSheetDef = getResourcePropSheetDef();
        ComponentTemplate componentTemplate = getComponentTemplate();
        if (componentTemplate != null) {
            boolean setExplicitVersion =
                templateVersion != null && templateVersion != -1;
            PropSheetDef resPropSheetDef =
                componentTemplate.getResourcePropSheetDef();
            // The role's resource definition follows the template's resource definition, pinned
            // when the version is locked.
            resourcePropSheetDef.setTemplate(resPropSheetDef, setExplicitVersion);
        }
        else {
            resourcePropSheetDef.setTemplate(null);
        }
    }
    
    /**
     * @see com.torrotix.ds.subsys.process.GenericProcessContainer#handleProcessCollision(
     *          java.lang.String, java.lang.String)
     */
    @Override
    public void handleProcessCollision(String componentProcessName, String componentTemplateName) {
        // Always throws. A process collision is never resolved automatically for components.
        throw new TranslatableException(
            "A component process named %s on component %s already exists for component template %s.",
            componentProcessName, getName(), componentTemplateName);
    }

    /**
     * @return The defaultVersionType
     */
    public Version.VersionType getDefaultVersionType() {
        return defaultVersionType;
    }

    /**
     * @param defaultVersionType the defaultVersionType to set
     */
    public void setDefaultVersionType(Version.VersionType defaultVersionType) {
        // Checks the field edit before assigning.
        assertFieldEdit(this.defaultVersionType, defaultVersionType);
        this.defaultVersionType = defaultVersionType;
    }

    //************************************************************************
    // Overrides
    //************************************************************************
    /**
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(Component other) {
        // Orders by name only, with case-sensitive String ordering. A null other, or a null name
        // on either side, throws.
        return name.compareTo(other.getName());
    }
    
    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }


    //************************************************************************
    // Taggable implementation
    //************************************************************************
    /**
     * @see com.torrotix.ds.subsys.deploy.tag.Taggable#addTag(
     *          com.torrotix.ds.subsys.deploy.tag.Tag[])
     */
    @Override
    public void addTag(Tag... tags) {
        for (Tag tag : tags) {
            // No permission check here. A tag already present is skipped, so copying template tags
            // twice adds nothing.
            if (!hasTag(tag)) {
                this.tags.add(tag);
            }
        }
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.tag.Taggable#removeTag(
     *          com.torrotix.ds.subsys.deploy.tag.Tag[])
     */
    @Override
    public void removeTag(Tag... tags) {
        // Asserted once for the whole call. Tags found on the linked template are silently kept.
        assertAction("Edit Basic Settings");
        for (Tag tag : tags) {
            if (!isTemplateTag(tag)) {
                this.tags.remove(tag);
            }
        }
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.tag.Taggable#hasTag(
     *          com.torrotix.ds.subsys.deploy.tag.Tag)
     */
    @Override
    public boolean hasTag(Tag tag) {
        return getTags().contains(tag);
    }

    /**
     * Returns true if the tag is on the associated component
     * template.
     * 
     * @param tag The tag to check.
     * @return True if the component has a template and the tag is
     * one of the template's tags.
     */
    public boolean isTemplateTag(Tag tag) {
        // Without a template, no tag counts as a template tag, so every tag is removable.
        if (getComponentTemplate() != null) {
            return getComponentTemplate().getTags().contains(tag);
        }
        return false;
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.tag.Taggable#getTags()
     */
    @Override
    public Set<Tag> getTags() {
        return tags;
    }
    
    /**
     * Loops over existing template tags and adds them to the component.
     */
    private void addTagsFromTemplate() {
        // Used by the constructor and by both template setters after the template link is in
        // place.
        ComponentTemplate template = getComponentTemplate();
        if (template != null) {
            for (Tag tempTag : template.getTags()) {
                addTag(tempTag);
            }
        }
    }
    
    /**
     * Loops over existing template tags and removes them from the component.
     */
    private void removeTemplateTags() {
        if (getComponentTemplate() != null) {
            // Iterates the template field that the getComponentTemplate call just refreshed.
            for (Tag tempTag : template.getTags()) {
                this.tags.remove(tempTag);
            }
        }
    }
    
    /**
     * Only adds and removes the provided list, template tags are kept.
     * 
     * @see com.torrotix.ds.subsys.deploy.tag.Taggable#setTags(
     *          java.util.Collection<com.torrotix.ds.subsys.deploy.tag.Tag>)
     */
    @Override
    public void setTags(Collection<Tag> tags) {
        // check outside of the loop
        assertAction("Edit Basic Settings");
        
        // Iterates a copy so removing from the live set inside the loop cannot throw
        // ConcurrentModificationException. Example: existing {a, t} with template tag t, given
        // {b}, gives {t, b}.
        for (Tag existingTag : new ArrayList<Tag>(this.tags)) {
            if (!tags.contains(existingTag) && !isTemplateTag(existingTag)) {
                this.tags.remove(existingTag);
            }
        }
        for (Tag newTag : tags) {
            addTag(newTag);
        }
    }

    //************************************************************************
    // Integration agent
    //************************************************************************
    public void setIntegrationAgent(Agent agent) {
        if (agent != null) {
            // Both the component's field edit and the agent's "Manage Version Imports" check must
            // pass before the id changes.
            assertFieldEdit(integrationAgentId, agent.getId());
            agent.assertFieldChange(integrationAgentId,
                    agent.getId(), "Manage Version Imports");
            integrationAgentId = agent.getId();
        }
        else {
            // Clearing the agent still goes through the field edit check.
            assertFieldEdit(integrationAgentId, null);
            integrationAgentId = null;
        }
    }

    public Agent getIntegrationAgent() {
        Agent result = null;
        if (integrationAgentId != null) {
            SecurityUser currentUser = UserLookup.getUser();
            try {
                // The agent is loaded as the system user, and the caller is restored in finally
                // even if the lookup throws.
                UserLookup.setUser(UserLookup.getSystemUser());
                result = getAgentFactory().getAgentForId(integrationAgentId);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        return result;
    }
    
    //************************************************************************
    // Integration tag
    //************************************************************************
    public void setIntegrationTag(Tag tag) {
        if (tag != null) {
            assertFieldEdit(integrationTagId, tag.getId());
            integrationTagId = tag.getId();
        }
        else {
            assertFieldEdit(integrationTagId, null);
            integrationTagId = null;
        }
    }

    public Tag getIntegrationTag() {
        Tag result = null;
        if (integrationTagId != null) {
            // Unlike getIntegrationAgent, this lookup runs as the current user.
            result = getTagFactory().getTagForId(integrationTagId);
        }
        return result;
    }
    
    /**
     * If we are a Z/OS component with a template, always look to the template
     */
    public int getIgnoreQualifiers() {
        // A ZOS component with a templateId always reports the template's value, so
        // getComponentTemplate must return a template here.
        if ((type == ComponentType.ZOS) && (templateId != null)) {
            return getComponentTemplate().getIgnoreQualifiers();
        }
        return ignoreQualifiers;
    }
    
    public void setIgnoreQualifiers(int ignoreQualifiers) {
        // Negative input is clamped: -5 is stored as 0.
        if (ignoreQualifiers < 0) {
            ignoreQualifiers = 0;
        }
        this.ignoreQualifiers = ignoreQualifiers;
    }

    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    
    @Override
    public long getLastModified() {
        return lastModified;
    }
    
    public void setLastModified() {
        // Stamps the current time in milliseconds.
        setLastModified(System.currentTimeMillis());
    }
    
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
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
    
    private MonitorImpl getMonitorImpl() {
        return MonitorLookup.getMonitorImpl();
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }

    /**
     * @param newIntegrationAgentId The new integrationAgentId
     */
    public void setIntegrationAgentId(UUID newIntegrationAgentId) {
        
        // Unchanged ids, including null to null, return with no lookup and no permission check.
        if (integrationAgentId == null && newIntegrationAgentId == null) {
            return;
        }
        if (integrationAgentId != null && newIntegrationAgentId != null &&
            integrationAgentId.equals(newIntegrationAgentId)) {
            return;
        }
        
        if (newIntegrationAgentId != null) {
            // The agent is looked up as the current user. A null result goes to
            // setIntegrationAgent's null branch and clears the id.
            Agent integrationAgent = getAgentFactory().getAgentForId(newIntegrationAgentId);
            setIntegrationAgent(integrationAgent);
        }
        else {
            setIntegrationAgent(null);
        }
        
    }
    
    private <T> boolean assertManageCleanup(T currentValue, T newValue) {
        // Short-circuit evaluation: the "Manage Component Cleanup" change check runs only when the
        // field edit check returns true.
        return assertFieldEdit(currentValue, newValue) &&
               assertFieldChange(
                currentValue, newValue, "Manage Component Cleanup");
    }
    
    @Override
    public Set<SecuredPersistentProcess> getLinkedGenericProcesses() {
        // Each linked id is resolved through the process factory. The result is a set, so
        // duplicate processes collapse.
        return this.getLinkedGenericProcessIds().stream().
            map(procId -> FactoryLookup.getProcessFactory().getProcess(procId)).
            collect(Collectors.toSet());
    }
    
    @Override
    public Set<UUID> getLinkedGenericProcessIds() {
        Set<UUID> result = new HashSet<>();
        // Gathers linked ids only from the component's own processes, not from the template's
        // processes; the set removes duplicates.
        for (ComponentProcess compProc : this.getDirectComponentProcessList()) {
            result.addAll(compProc.getLinkedGenericProcessIds());
        }
        return result;
    }
}
