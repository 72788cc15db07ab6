/*
 * Holds one named set of PropDef definitions that PropSheets are built from, plus the links from
 * this definition to its PropSheets, to an optional PropSheetGroup and to an optional template
 * PropSheetDef whose PropDefs it inherits. Each link is stored in one of several forms, chosen
 * when it is set: a JPA entity reference for database rows, a UUID when this definition is
 * versioned but the target is not, or a version-control Handle when the target is versioned. The
 * getters resolve whichever form is present through the factory registries. Mutators call
 * assertCanModifyIfDbPersistent before changing database-backed state, then setDirty so the
 * version-control layer sees the change.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefCreatedEvent;
import com.torrotix.air.property.prop_def.PropDefDeletedEvent;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.VCResettable;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;

/**
 * A set of definitions for PropSheets.
 */
@Entity
@Table(name="ps_prop_sheet_def")
public class PropSheetDef extends AbstractEntity<UUID> implements Persistent, VCResettable {

    private static final long serialVersionUID = 415302221908L;

    /**
     * Assigned by the constructors from IDGenerator, never by the database, and stored as a
     * character UUID.
     */
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;

    @Column(name="name")
    private String name;

    @Column(name="description")
    private String description;

    /**
     * Direct PropDefs only, in display order. The index_order column saves the list order, so
     * reorderings by movePropDef and move persist, and orphan removal deletes the row of a PropDef
     * taken out of the list.
     */
    @OneToMany(orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    @OrderColumn(name = "index_order", nullable = false)
    @JoinColumn(name="prop_sheet_def_id", nullable = false)
    private List<PropDef> propDefs;

    /**
     * Set only when the group is versioned. setPropSheetGroup clears both this and propSheetGroup
     * before setting at most one of them.
     */
    @Transient
    private Handle propSheetGroupHandle; // you can either have a handle or a group

    @ManyToOne
    @JoinColumn(name="prop_sheet_group_id")
    private PropSheetGroup propSheetGroup; // you can either have a handle or a group

    /**
     * One of three mutually exclusive template references. setTemplate clears all three and then
     * sets at most one: this string for a versioned template, the id for a versioned owner with an
     * unversioned template, or the entity otherwise.
     */
    @Column(name = "template_handle")
    private String templateHandleString;

    @ManyToOne
    @JoinColumn(name = "template_prop_sheet_def_id")
    private PropSheetDef templatePropSheetDef;

    @Transient
    private UUID templatePropSheetDefId;

    /**
     * Set only by setResolvedTemplate. When present, getTemplate returns it ahead of all stored
     * references.
     */
    private transient PropSheetDef resolvedTemplate;

    /**
     * True once the write interceptor has run for this instance, or from creation for instances
     * built by name. Stops assertCanModifyIfDbPersistent from intercepting more than once.
     */
    @Transient
    private boolean changedSinceLoad;

    /**
     * Created lazily by getPersistenceData. isVersioned reads the field directly, so it does not
     * create it.
     */
    @Transient
    private PersistenceData persistenceData;

    /*
        There are two ways of storing references to PropSheets: entities/ids and handles.
        Handles are used for versioned PropSheets.
     */
    @OneToMany(mappedBy = "propSheetDef", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    private Set<PropSheet> propSheets;

    @Transient
    private Set<UUID> propSheetIds; // for reading and writing only

    /**
     * Handles to versioned PropSheets. getPropSheetList resolves them through PropSheetFactory and
     * drops any that no longer resolve.
     */
    @OneToMany(mappedBy = "propSheetDef", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    private Set<PropSheetHandle> propSheetHandles;

    /**
     * Create a PropSheetDef.
     */
    public static PropSheetDef create() {
        // the id is always assigned at creation
        return new PropSheetDef(42);
    }

    /**
     * Default constructor needed for Hibernate only.
     */
    protected PropSheetDef() {
    }

    /**
     * Builds an instance from already-loaded state. The given collections are stored as passed,
     * propSheets always starts empty, and the version-control session is taken from the configured
     * repository.
     */
    protected PropSheetDef(UUID id, String name, String description, List<PropDef> propDefs,
                           UUID templatePropSheetDefId, String templatePropSheetDefHandleString,
                           Set<PropSheetHandle> propSheetRawHandles, Set<UUID> propSheetIds,
                           Handle propSheetGroupHandle) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.propDefs = propDefs;
        this.templatePropSheetDefId = templatePropSheetDefId;
        this.templateHandleString = templatePropSheetDefHandleString;
        this.propSheetHandles = propSheetRawHandles;
        this.propSheetIds = propSheetIds;
        this.propSheetGroupHandle = propSheetGroupHandle;

        this.propSheets = new HashSet<PropSheet>();
        vcSession = PropertyConfiguration.getInstance().getRepository().getSession();
    }

    /**
     * Create PropSheetDef with a newly generated id.
     * @param deprecation unused.
     */
    protected PropSheetDef(int deprecation) {
        // A fresh UUID and empty mutable collections, so add methods work at once. The int
        // parameter is never read.
        this.id = IDGenerator.createID();
        this.propDefs = new ArrayList<PropDef>();
        this.propSheets = new HashSet<PropSheet>();
        this.propSheetHandles = new HashSet<PropSheetHandle>();
        // The session is fetched only when a repository is configured. Otherwise getVcSession
        // retries the lookup later.
        if (PropertyConfiguration.getInstance().getRepository() != null) {
            vcSession = PropertyConfiguration.getInstance().getRepository().getSession();
        }
    }

    /**
     * Create a PropSheetDef with the given name.
     * @param name the name of the PropSheetDef.
     */
    public PropSheetDef(String name) {
        // Starts dirty-for-interception: changedSinceLoad is true, so the first edit of a new
        // object never calls the write interceptor.
        this(42);
        changedSinceLoad = true;
        this.name = name;
    }

    /**
     * @return the ID of this PropSheetDef.
     */
    public UUID getId() {
        return id;
    }

    /**
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set.
     */
    public void setName(String name) {
        this.name = name;
        setDirty(true);
    }

    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set.
     */
    public void setDescription(String description) {
        assertCanModifyIfDbPersistent();
        this.description = description;
        setDirty(true);
    }

    /**
     * Get the list of PropDefs, including those inherited from the template.
     * @return a new copy of the list of PropDefs.
     */
    public List<PropDef> getPropDefList() {
        // Direct PropDefs come first in their own order, followed by template PropDefs whose names
        // are not already taken. A direct PropDef therefore shadows an inherited one with the same
        // name. Example: direct [x, y] with template [y, z] gives [x, y(direct), z]. Because the
        // template's own getPropDefList is called, a chain of templates is flattened recursively.
        ArrayList<PropDef> result = new ArrayList<PropDef>();

        Set<String> names = new HashSet<>();

        for (PropDef propDef : propDefs) {
            result.add(propDef);
            names.add(propDef.getName());
        }

        PropSheetDef template = getTemplate();

        if (template != null) {
            for (PropDef propDef : template.getPropDefList()) {
                if (!names.contains(propDef.getName())) {
                    result.add(propDef);
                }
            }
        }

        return result;
    }

    public List<PropDef> getDirectPropDefList() {
        // Returns a copy, so callers may modify the result or remove from this definition while
        // iterating over it.
        return new ArrayList<>(propDefs);
    }

    public boolean containsName(String name) {
        // Checks direct PropDefs only. ObjectUtils.equals is null-safe, so a null name matches a
        // PropDef whose name is null.
        return propDefs.stream().anyMatch(pd -> ObjectUtils.equals(pd.getName(), name));
    }

    /**
     * Add a PropDef to this PropSheetDef.
     * @param propDef the PropDef to add.
     * @throws TranslatableException if {@code propDef} has the same name as a PropDef
     * managed by this instance.
     */
    public void addPropDef(PropDef propDef) {
        // The duplicate check runs before interception, so a rejected add neither triggers the
        // write interceptor nor fires an event.
        if (containsName(propDef.getName())) {
            throw new TranslatableException("A PropDef named %s already exists in this PropSheetDef.",
                propDef.getName());
        }

        assertCanModifyIfDbPersistent();

        propDefs.add(propDef);

        // Send an event about the new PropDef if an event sender is configured.
        this.sendCreatedPropEvent(propDef);
        setDirty(true);
    }

    /**
     * Remove a PropDef from this PropSheetDef.
     * @param propDef the PropDef to remove.
     * @throws TranslatableException if this instance does not contain {@code propDef}.
     */
    public void removePropDef(PropDef propDef) {
        // Membership uses PropDef equality. Inherited template PropDefs are not in this list, so
        // removing one throws.
        if (propDefs.contains(propDef)) {
            assertCanModifyIfDbPersistent();
            propDefs.remove(propDef);

            // Send an event about the removed PropDef if an event sender is configured.
            this.sendDeletedPropEvent(propDef);
            setDirty(true);
        } else {
            throw new TranslatableException(
                "This PropSheetDef named %s does not contain the given PropDef named %s.",
                getName(), propDef.getName());
        }
    }

    /**
     * Sends nothing when no EventSender is configured. Otherwise it fires after the PropDef is
     * already in the list.
     */
    private void sendCreatedPropEvent(PropDef propDef) {
        PropertyConfiguration config = this.getPropertyConfiguration();
        EventSender eventSender = config.getEventSender();

        if (eventSender != null) {
            Event createdPropDefEvent = new PropDefCreatedEvent(propDef);
            eventSender.sendEvent(createdPropDefEvent);
        }
    }

    private void sendDeletedPropEvent(PropDef propDef) {
        PropertyConfiguration config = this.getPropertyConfiguration();
        EventSender eventSender = config.getEventSender();

        if (eventSender != null) {
            Event deletedPropEvent = new PropDefDeletedEvent(propDef);
            eventSender.sendEvent(deletedPropEvent);
        }
    }

    /**
     * Change the position of {@code propDef} in the list of direct PropDefs.
     * It is <b>not</b> possible to move inherited {@code propDefs} from a template {@code PropSheetDef}.
     * @param propDef the PropDef to move. Must already be a direct child of this.
     * @param index the new position for the PropDef.
     * @throws TranslatableException if {@code propDef} is not directly part of this list
     * or {@code index} is greater than the last position.
     */
    public void movePropDef(PropDef propDef, int index) throws IllegalArgumentException {
        // An equal index returns early, before the membership check. Example: both equal to -1
        // (not found, index -1) returns silently.
        int curIndex = propDefs.indexOf(propDef);
        if (curIndex == index) {
            return;
        }

        if (curIndex < 0) {
            throw new TranslatableException(
                "This PropSheetDef named %s does not contain the given PropDef named %s.",
                getName(), propDef.getName());
        }

        // The bound is taken before removal, which matches insert positions after removal.
        // Example: [a, b, c] moving a to 2 removes it to [b, c], then add(2, a) gives [b, c, a].
        int maxIndex = propDefs.size() - 1;

        if (index > maxIndex) {
            throw new TranslatableException("Index '%1' is invalid. The index should be a value between 0 and '%2'.",
                                            index, maxIndex);
        }

        assertCanModifyIfDbPersistent();
        propDefs.remove(propDef);
        propDefs.add(index, propDef);
        setDirty(true);
    }

    /**
     * Create a PropDef with the given name and type, add it to this PropSheetDef, and return it.
     * @param type the type of the PropDef
     * @param name the name of the PropDef
     * @return a newly created PropDef
     * @throws TranslatableException if a PropDef with {@code name} already exists in this {@link PropSheetDef}
     */
    public PropDef createPropDef(PropDef.PropDefType type, String name) {
        // Only direct names count here, so a name inherited from the template may be reused,
        // shadowing it. addPropDef repeats the check using null-safe comparison.
        if (getDirectPropDef(name) != null) {
            throw new TranslatableException("Property definition with name '%s' already exists in group %s.", name,
                this);
        }

        PropDef result = new PropDef(this, name);
        result.setType(type);
        this.addPropDef(result);
        return result;
    }

    /**
     * Retrieve the PropDef with the given name directly from this PropSheetDef.
     * Do not take any inherited PropDefs into account.
     * @param name the PropDef's name
     * @return the PropDef associated with this name or null if there is no PropDef with this name directly in this PropSheetDef
     */
    public PropDef getDirectPropDef(String name) {
        return this.getPropDefFromList(name, this.getDirectPropDefList());
    }

    /**
     * Retrieve the PropDef with the given name.
     * @param name the PropDef's name
     * @return the PropDef associated with this name or null if there is no PropDef with this name in this PropSheetDef
     */
    public PropDef getPropDef(String name) {
        return this.getPropDefFromList(name, this.getPropDefList());
    }

    /**
     * Returns the first match in list order. For getPropDef, direct PropDefs win over same-named
     * template ones.
     */
    private PropDef getPropDefFromList(String name, List<PropDef> list) {
        PropDef result = null;

        for (PropDef propDef : list) {
            if (propDef.getName().equals(name)) {
                result = propDef;
                break;
            }
        }

        return result;
    }

    /**
     * Retrieve the PropDef with the given UUID.
     *
     * @param id the PropDef's unique identifier.
     * @return the PropDef associated with this id or null if there is no PropDef with this id in this PropSheetDef.
     */
    public PropDef getPropDef(UUID id) {
        return this.getPropDefFromList(id, this.getPropDefList());
    }

    /**
     * Retrieve the PropDef with the specified unique identifier from the given list.
     *
     * @param id the PropDef's unique identifier.
     * @param list the PropDefs to search.
     * @return the PropDef associated with this id or null if there is no PropDef with this id in the list.
     */
    private PropDef getPropDefFromList(UUID id, List<PropDef> list) {
        // Example: getPropDef(UUID) searches the full inherited list, so a template PropDef's id
        // is found here too.
        return list.stream().filter(propDef -> propDef.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * @return a new copy of the list of PropSheets.
     */
    public Set<PropSheet> getPropSheetList() {
        // Merges three sources: entity-linked sheets, sheets resolved from stored ids, and sheets
        // resolved from handles. Ids or handles that no longer resolve to a sheet are skipped, and
        // the returned set is a new copy.
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        Set<PropSheet> result = new HashSet<PropSheet>(this.propSheets);

        if (propSheetIds != null) {
            for (UUID propSheetId : propSheetIds) {
                PropSheet propSheet = factory.getPropSheetForId(propSheetId);

                if (propSheet != null) {
                    result.add(propSheet);
                }
            }
        }

        for (PropSheetHandle propSheetHandle : propSheetHandles) {
            PropSheet propSheet = factory.getPropSheetForHandle(propSheetHandle.getHandle());

            if (propSheet != null) {
                result.add(propSheet);
            }
        }

        return result;
    }

    /**
     * Add a PropSheet to this PropSheetDef.
     * @param propSheet the PropSheet to add.
     */
    public void addPropSheet(PropSheet propSheet) {
        // The storage form is chosen by versioning. Versioned sheets are kept as a handle to their
        // path, with -1 as the handle's version argument. Unversioned sheets owned by a versioned
        // definition are kept by id. Only the case where both are unversioned uses the entity set,
        // and only that case runs the write interceptor.
        if (propSheet.isVersioned()) {
            Handle handle = new Handle(propSheet.getPersistenceData().getPath(), -1);

            this.propSheetHandles.add(new PropSheetHandle(this, handle));
        } else if (this.isVersioned()) {
            if (propSheetIds == null) {
                propSheetIds = new HashSet<UUID>();
            }

            propSheetIds.add(propSheet.getId());
        } else {
            this.assertCanModifyIfDbPersistent();
            this.propSheets.add(propSheet);
        }

        // Sets the back-reference only when it differs, so the sheet's setter is not called again
        // for a sheet that already points here.
        if (!ObjectUtils.equals(this, propSheet.getPropSheetDef())) {
            propSheet.setPropSheetDef(this);
        }

        setDirty(true);
    }

    /**
     * Remove a PropSheet from this PropSheetDef.
     * @param propSheet the PropSheet to remove.
     */
    public void removePropSheet(PropSheet propSheet) {
        if (propSheet.isVersioned()) {
            // The handle is rebuilt the same way addPropSheet builds it, so equality on Handle
            // finds the stored entry. Matches are collected first and removed afterwards, so the
            // set is not modified while it is being iterated.
            Handle handle = new Handle(propSheet.getPersistenceData().getPath(), -1);
            Set<PropSheetHandle> handlesToRemove = new HashSet<PropSheetHandle>();

            for (PropSheetHandle propSheetHandle : this.propSheetHandles) {
                if (propSheetHandle.getHandle().equals(handle)) {
                    handlesToRemove.add(propSheetHandle);
                }
            }

            this.propSheetHandles.removeAll(handlesToRemove);
        } else if (this.isVersioned()) {
            if (propSheetIds != null) {
                propSheetIds.remove(propSheet.getId());
            }
        } else {
            this.assertCanModifyIfDbPersistent();
            this.propSheets.remove(propSheet);
        }

        // The back-reference is cleared in every branch, even when the sheet was never linked
        // here.
        propSheet.setPropSheetDef(null);
        setDirty(true);
    }

    /**
     * Returns the PropSheetGroup for this PropSheetDef.
     *
     * @return the PropSheetGroup.
     */
    public PropSheetGroup getPropSheetGroup() {
        // The entity reference wins. A handle is resolved through the group factory on every call,
        // and the result is not cached.
        PropSheetGroup result = null;

        if (this.propSheetGroup != null) {
            result = this.propSheetGroup;
        } else if (this.propSheetGroupHandle != null) {
            result = PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupForHandle(this.propSheetGroupHandle);
        }

        return result;
    }

    /**
     * Sets the PropSheetGroup for this PropSheetDef.
     *
     * @param propSheetGroup the PropSheetGroup.
     */
    public void setPropSheetGroup(PropSheetGroup propSheetGroup) {
        // clear the handle and group and then set them
        this.propSheetGroupHandle = null;
        this.propSheetGroup = null;

        // A null argument leaves both references cleared, which detaches the group. The write
        // interceptor runs only when an unversioned group is stored.
        if (propSheetGroup != null) {
            if (propSheetGroup.isVersioned()) {
                Handle propSheetGroupHandle = new Handle(
                        propSheetGroup.getPersistenceData().getPath(), -1);

                this.propSheetGroupHandle = propSheetGroupHandle;
            } else {
                this.assertCanModifyIfDbPersistent();

                this.propSheetGroup = propSheetGroup;
            }
        }

        setDirty(true);
    }

    /**
     * @return the template PropSheetDef.
     */
    public PropSheetDef getTemplate() {
        // Precedence: resolved import template, then entity, then id lookup, then handle lookup.
        // Handle lookups bypass security through getPropSheetDefForHandleNoSecurity. Looked-up
        // results are not stored back, so each call repeats the factory lookup.
        PropSheetDef result = this.resolvedTemplate;

        if (result == null && (this.templatePropSheetDef != null || this.templatePropSheetDefId != null
                || this.templateHandleString != null)) {
            if (this.templatePropSheetDef != null) {
                result = this.templatePropSheetDef;
            } else if (this.templatePropSheetDefId != null) {
                result = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(this.templatePropSheetDefId);
            } else if (this.templateHandleString != null) {
                Handle handle = new Handle(this.templateHandleString);

                result = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandleNoSecurity(handle);
            }
        }

        return result;
    }

    /**
     * Set the template PropSheetDef.
     * @param templatePropSheetDef the new template, or null to remove a template.
     */
    public void setTemplate(PropSheetDef templatePropSheetDef) {
        this.setTemplate(templatePropSheetDef, false);
    }

    /**
     * Set the template PropSheetDef, updating all prop sheets to have updated PropVals for newly referenced PropDefs.
     */
    public void setTemplate(PropSheetDef templatePropSheetDef, boolean useSpecificVersion) {
        // Existing sheets are updated only when a template was already set, and this happens
        // before the references change. Each sheet receives the new template, which may be null.
        if (this.getTemplate() != null) {
            PropSheetLookup lookup = this.getPropertyConfiguration().getPropSheetLookup();

            if (lookup != null) {
                // Update propSheets for us
                Set<PropSheet> propSheets = lookup.getPropSheetsForPropSheetDef(this);
                for (PropSheet ps : propSheets) {
                    ps.updateFromPropSheetDef(templatePropSheetDef);
                }
            }
        }

        // Clearing all three first keeps at most one reference set, so getTemplate's precedence
        // never sees stale data.
        this.templateHandleString = null;
        this.templatePropSheetDefId = null;
        this.templatePropSheetDef = null;

        if (templatePropSheetDef != null) {
            if (templatePropSheetDef.isVersioned()) {
                // The handle carries -1 unless useSpecificVersion is true, in which case it
                // carries the template's relative version.
                int version = -1;

                if (useSpecificVersion) {
                    version = templatePropSheetDef.getPersistenceData().getRelativeVersion();
                }

                Handle templatePropSheetDefHandle = new Handle(
                        templatePropSheetDef.getPersistenceData().getPath(), version);

                this.templateHandleString = templatePropSheetDefHandle.toString();
            } else if (this.isVersioned()) {
                this.templatePropSheetDefId = templatePropSheetDef.getId();
            } else {
                this.templatePropSheetDef = templatePropSheetDef;
            }
        }

        setDirty(true);
    }

    public boolean isVersioned() {
        // A definition counts as versioned only when its persistence data exists and has a path.
        // The factory sets that path for versioned creations.
        return this.persistenceData != null && this.persistenceData.getPath() != null;
    }


    public String getTemplateHandle() {
        return templateHandleString;
    }

    /**
     * Allows resolution of the template for the purpose of importing.
     */
    public void setResolvedTemplate(PropSheetDef template) {
        // Refused when an entity template is already set. Otherwise this override is returned by
        // getTemplate ahead of any id or handle reference.
        if (this.templatePropSheetDef != null) {
            throw new IllegalArgumentException("template must be null");
        }

        this.resolvedTemplate = template;
    }

    /**
     * Returns the persistence data for this property sheet definition.
     *
     * @return the persistence data.
     */
    @Override
    public PersistenceData getPersistenceData() {
        // Created on first call. From then on setDirty takes effect, because it does nothing while
        // this field is null.
        if (persistenceData == null) {
            persistenceData = new PersistenceData(this, true);
        }

        return persistenceData;
    }

    /**
     * Moves by index through Collections.rotate on a sublist. Example: [a, b, c, d] with from 1
     * and to 3 rotates [b, c, d] left into [c, d, b], giving [a, c, d, b]. With from 3 and to 1,
     * rotating right gives [a, d, b, c]. Either index out of range throws
     * IndexOutOfBoundsException.
     */
    public void move(int from, int to) {
        if (from == to) {
            // Do nothing
            return;
        }
        if (from >= 0 && from < propDefs.size()) {
            if (to >= 0 && to < propDefs.size()) {
                if (from < to) {
                    Collections.rotate(propDefs.subList(from, to + 1), -1);
                } else {
                    Collections.rotate(propDefs.subList(to, from + 1), 1);
                }
                if (persistenceData != null) {
                    persistenceData.setDirty(true);
                }
                return;
            }
            throw new IndexOutOfBoundsException();
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Retrieve the PropertyConfiguration singleton.
     *
     * @return a PropertyConfiguration object.
     */
    private PropertyConfiguration getPropertyConfiguration() {
        return PropertyConfiguration.getInstance();
    }

    public void assertCanModifyIfDbPersistent() {
        // Runs only for database-backed definitions and only on their first change since load.
        // After it sets changedSinceLoad, later mutations skip the interceptor. If interceptWrite
        // throws, the flag stays false and the caller's change is not made.
        if (!isVersioned() && !changedSinceLoad) {
            InterceptorRegistryLookup.getInterceptorRegistry().interceptWrite(this);
            changedSinceLoad = true;
        }
    }

    /**
     * Hook persistence system to set the dirty value of what is being watched.
     * @param dirty the dirty flag.
     */
    public void setDirty(boolean dirty) {
        // Does nothing until getPersistenceData has created the data.
        if (persistenceData != null) {
            persistenceData.setDirty(dirty);
        }
    }

    // ////////////////////////// PACKAGE METHODS ///////////////////////////

    /**
     * @return the direct PropDefs list, for persistence.
     */
    protected List<PropDef> getPropDefs0() {
        // Returns the live list, not a copy. Changes made through it skip interception, events and
        // the dirty flag.
        return propDefs;
    }

    protected UUID getTemplatePropSheetDefId0() {
        return templatePropSheetDefId;
    }

    protected String getTemplateHandleString0() {
        return templateHandleString;
    }

    protected Set<PropSheetHandle> getPropSheetHandles0() {
        return propSheetHandles;
    }

    protected Set<UUID> getPropSheetIds0() {
        return propSheetIds;
    }

    protected Handle getPropSheetGroupHandle0() {
        return propSheetGroupHandle;
    }

    // ////////////////////////// SUPPORT METHODS ///////////////////////////

    @Override
    /**
     * Make the version of this the LATEST version.
     * The direct {@link com.torrotix.air.property.prop_def.PropDef}s of the latest version are added, removed
     * and updated to match those of this.
     */
    public void setAsLatest() {
        // Does nothing when this has no path or no latest version exists. The latest version's
        // direct PropDefs are matched by name: names missing on latest are added as copies, names
        // only on latest are removed, and the remaining ones take this version's required flag and
        // default value. Then latest is saved and marked dirty.
        PersistenceData persData = this.getPersistenceData();
        if (persData.getPath() != null) {
            PropSheetDef latest = (PropSheetDef) getVcSession()
                    .readLatestWithPathWithoutLatestVersionCount(persData.getPath());

            if (latest != null) {
                List<PropDef> list = this.getDirectPropDefList();

                // Add in any propDefs missing on "latest"
                List<PropDef> toAdd = list.stream().filter(it -> !latest.containsName(it.getName())).collect(Collectors.toList());
                toAdd.forEach(it -> {
                    PropDef newPd = new PropDef(latest, it);
                    latest.addPropDef(newPd);
                });

                // remove any that are on latest but not on this
                latest.getDirectPropDefList().stream().filter(it -> !this.containsName(it.getName())).forEach(latest::removePropDef);

                // Every name left here already exists on latest, because missing names were added
                // above, so getDirectPropDef does not return null.
                list.stream().filter(it -> !toAdd.contains(it)).forEach(it -> {
                    PropDef pd = latest.getDirectPropDef(it.getName());
                    pd.setRequired(it.isRequired());
                    pd.setDefaultValue(it.getDefaultValue());
                });

                // persist changes
                getVcSession().saveOrUpdate(latest);
                latest.getPersistenceData().setDirty(true);
            }
        }
    }

    @Transient
    private transient Session vcSession;

    protected Session getVcSession() {
        // Caches the session on first successful lookup. Returns null when there is no
        // configuration or repository, and callers such as setAsLatest need a non-null result.
        Session s = vcSession;
        PropertyConfiguration config;
        Repository repo;
        if (s == null && (config = PropertyConfiguration.getInstance()) != null
            && (repo = config.getRepository()) != null) {
            vcSession = s = repo.getSession();
        }
        return s;
    }
}
