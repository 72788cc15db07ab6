/*
 * Holds a group of property sheets and their definitions in one of two modes. In unversioned mode
 * the sets are mapped database relations. In versioned mode the group has a persistence path and
 * keeps only Handles, each built from a member's path with version -1, which are resolved through
 * the factory registries when read. isVersioned picks the mode from persistenceData, and the add
 * methods reject any member whose mode differs from the group's. Adds and removes keep the
 * member's back-reference, the optional batch-loaded cached sets and the dirty flag in step. Name
 * lookups also drop duplicate names, keeping the first member met in iteration order.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;

/**
 * A PropSheetGroup is a composite of a set of PropSheet objects.
 */
@Entity
@Table(name="ps_prop_sheet_group")
public class PropSheetGroup extends AbstractEntity<UUID> implements Persistent, IPropSheetGroup {

    private static final long serialVersionUID = -6676786342302221908L;
    
    private static final Logger log = Logger.getLogger(PropSheetGroup.class);

    /**
     * Stored as text through the "uuid-char" type; it is assigned either by the int constructor
     * from IDGenerator or by the serialization constructor from XML.
     */
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    /**
     * Used in unversioned mode. mappedBy makes the sheet's own propSheetGroup field the owning
     * side, so setPropSheetGroup on the member is what links it in the database, and orphanRemoval
     * deletes sheets taken out of this set.
     */
    @OneToMany(mappedBy="propSheetGroup", orphanRemoval=true)
    @Cascade( { CascadeType.SAVE_UPDATE, CascadeType.DELETE })
    private Set<PropSheet> propSheets;
    
    /**
     * Same mapping as propSheets, for definitions, with the definition's propSheetGroup as the
     * owning side.
     */
    @OneToMany(mappedBy="propSheetGroup", orphanRemoval=true)
    @Cascade( { CascadeType.SAVE_UPDATE, CascadeType.DELETE })
    private Set<PropSheetDef> propSheetDefs;
    
    /**
     * Not mapped, and created lazily by getPersistenceData; a non-null path on it is what puts the
     * group in versioned mode.
     */
    @Transient
    private PersistenceData persistenceData;
    
    /**
     * Versioned-mode membership. It is filled by addPropSheet or by the serialization constructor
     * from XML, and written back out by PropSheetGroupVCHelper.
     */
    @Transient
    private Set<Handle> propSheetHandles;
    
    /**
     * Batch-loaded set filled by PropSheetGroupFactory.getPropSheetGroupsForPaths; add and remove
     * update it only when it is non-null, and getPropSheetSet does not read it.
     */
    @Transient
    private transient Set<PropSheet> cachedPropSheets;
        
    /**
     * Versioned-mode definition membership, kept the same way as propSheetHandles.
     */
    @Transient
    private Set<Handle> propSheetDefHandles;
    
    /**
     * Batch-loaded definitions set by the factory; add and remove keep it in step when it is
     * non-null.
     */
    @Transient
    private transient Set<PropSheetDef> cachedPropSheetDefs;
    
    /**
     * Create a new PropSheetGroup object.
     * @return - the newly created PropSheetGroup
     */
    public static PropSheetGroup create() {
        // Any int selects the constructor that assigns a new id and empty sets; the argument's
        // value is never read.
        PropSheetGroup result = new PropSheetGroup(42); // The magic number makes this not just do a "super" call.
        return result;
    }

    /**
     * Constructor required for persistence.
     */
    protected PropSheetGroup() {
    }
    
    /**
     * Constructor required for serialization
     */
    protected PropSheetGroup(UUID id, Set<Handle> propSheetHandles, Set<Handle> propSheetDefHandles) {
        // The XML helper calls this constructor; the mapped sets stay null, so getPropSheetSet and
        // getPropSheetDefSet resolve members from these handles.
        this.id = id;
        this.propSheetHandles = propSheetHandles;
        this.propSheetDefHandles = propSheetDefHandles;
    }

    /**
     * Constructor.
     * @param dummy A random parameter to make the constructor not override the other constructor.
     */
    protected PropSheetGroup(int dummy) {
        // persistenceData stays null, so the new group is unversioned until a caller sets a path
        // on getPersistenceData().
        this.id = IDGenerator.createID();
        propSheets = new HashSet<PropSheet>();
        propSheetDefs = new HashSet<PropSheetDef>();
    }

    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#getPropSheetSet()
     */
    @Override
    public Set<PropSheet> getPropSheetSet() {
        // A non-empty mapped set wins. Otherwise every handle is resolved again through the
        // registry on each call. An empty set comes back when neither source has entries.
        if (propSheets != null && !propSheets.isEmpty())  {
            return Collections.unmodifiableSet(propSheets);
        }
        else if (propSheetHandles != null && !propSheetHandles.isEmpty()) {
            Set<PropSheet> result = new HashSet<PropSheet>();
            for (Handle propSheetHandle : propSheetHandles) {
                PropSheet propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(propSheetHandle);
                // A handle is left out and logged when its sheet cannot be found, or when the
                // sheet is versioned and marked deleted. The result can therefore be smaller than
                // the handle set.
                if (propSheet != null && (!propSheet.isVersioned() || !propSheet.getPersistenceData().isDeleted())) {
                    result.add(propSheet);
                }
                else {
                    log.error("Could not restore PropSheet for PropSheetGroup by handle " + propSheetHandle);
                    if (log.isDebugEnabled()) {
                        // The Exception is never thrown; it only puts the caller's stack trace
                        // into the debug log.
                        log.debug("Current stack: ", new Exception());
                    }
                }
            }
            return Collections.unmodifiableSet(result);
        }
        else {
            return Collections.emptySet();
        }
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#addPropSheet(com.torrotix.air.property.prop_sheet.PropSheet)
     */
    @Override
    public void addPropSheet(PropSheet propSheet) {
        // added records whether membership really changed, so adding an existing member again does
        // not mark the group dirty.
        boolean added = false;
        if (isVersioned()) {
            if (!propSheet.isVersioned()) {
                throw new IllegalArgumentException("Cannot add unversioned PropSheets to a versioned PropSheetGroup");
            }
            // The handle keeps only the sheet's path with version -1, so membership follows the
            // path and not a specific version.
            Handle propSheetHandle = new Handle(propSheet.getPersistenceData().getPath(), -1);
            if (propSheetHandles == null) {
                propSheetHandles = new HashSet<Handle>();
            }
            added = propSheetHandles.add(propSheetHandle);
        }
        else {
            if (propSheet.isVersioned()) {
                throw new IllegalArgumentException("Cannot add versioned PropSheets to an unversioned PropSheetGroup");
            }
            if (propSheets == null) {
                propSheets = new HashSet<PropSheet>();
            }
            added = propSheets.add(propSheet);
        }
        // The back-reference is set only when it differs; for a mapped sheet this is the field the
        // database link is written from.
        if (!ObjectUtils.equals(this, propSheet.getPropSheetGroup())) {
            propSheet.setPropSheetGroup(this);
        }
        // Keeps a batch-loaded cache consistent with the added member.
        if (cachedPropSheets != null) {
            cachedPropSheets.add(propSheet);
        }
        if (added) {
            setDirty(true);
        }
    }

    /**
     * Finds the PropSheet with the given (possibly null) name, removing any duplicates.
     */
    private PropSheet getPropSheet0(String name) {
        // Scans getPropSheetSet and keeps the first match; any later match of the same name is
        // removed through removePropSheet(PropSheet), which clears its back-reference and marks
        // the group dirty. Example: three sheets named "x" give back whichever one iteration
        // yields first, and the other two are removed. A null name matches only sheets whose name
        // is null.
        PropSheet result = null;
        List<PropSheet> toRemove = new ArrayList<PropSheet>();
        for (PropSheet propSheet : getPropSheetSet()) {
            if (((name == null) && (propSheet.getName() == null)) || ((name != null) && name.equals(propSheet.getName()))) {
                if (result == null) {
                    result = propSheet;
                }
                else {
                    toRemove.add(propSheet);
                }
            }
        }
        // Removal waits until the scan ends because the loop walks a view of propSheets, and
        // changing the set mid-iteration would throw ConcurrentModificationException.
        for (PropSheet propSheet : toRemove) {
            this.removePropSheet(propSheet);
        }
        return result;
    }
    
    /**
     * This is the only route to the sheet with a null name, because getPropSheet(String) rejects
     * null.
     */
    public PropSheet getNullNamePropSheet() {
        return getPropSheet0(null);
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#getPropSheet(java.lang.String)
     */
    @Override
    public PropSheet getPropSheet(String name) {
        if (name == null) {
            throw new UnsupportedOperationException("Cannot get a PropSheet by a null name");
        }
        // Duplicates of the name are pruned as a side effect of the lookup.
        return getPropSheet0(name);
    }


    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#getPropSheet(com.torrotix.air.property.prop_sheet_def.PropSheetDef)
     */
    @Override
    public PropSheet getPropSheet(PropSheetDef propSheetDef) {
        // Gives the first sheet whose definition equals propSheetDef, or null. Unlike the name
        // lookup, it prunes no duplicates.
        PropSheet result = null;
        if (propSheetDef == null) {
            throw new UnsupportedOperationException("Cannot get a PropSheet by a null propSheetDef");
        }
        for (PropSheet propSheet : getPropSheetSet()) {
            if (propSheetDef.equals(propSheet.getPropSheetDef())) {
                result = propSheet;
                break;
            }
        }
        return result;
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#removePropSheet(java.lang.String)
     */
    @Override
    public void removePropSheet(String name) {
        // Duplicates of the name are pruned first. The sheet that was found is then taken out of
        // the cache, the mapped set and, in versioned mode, the handles. The group is marked dirty
        // even when no sheet matched.
        PropSheet propSheet = getPropSheet(name);
        if (propSheet != null) {
            if (cachedPropSheets != null) {
                cachedPropSheets.remove(propSheet);
            }
            if (propSheets != null) {
                propSheets.remove(propSheet);
            }
            if (isVersioned() && propSheetHandles != null) {
                // The handle is rebuilt the same way addPropSheet built it (path, -1) so that it
                // matches the stored one.
                Handle propSheetHandle = new Handle(propSheet.getPersistenceData().getPath(), -1);
                propSheetHandles.remove(propSheetHandle);
            }
            propSheet.setPropSheetGroup(null);
        }
        setDirty(true);
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#removePropSheet(com.torrotix.air.property.prop_sheet_def.PropSheetDef)
     */
    @Override
    public void removePropSheet(PropSheetDef propSheetDef) {
        // A null definition throws UnsupportedOperationException from getPropSheet(PropSheetDef);
        // otherwise this follows the same steps as removal by name.
        PropSheet propSheet = getPropSheet(propSheetDef);
        if (propSheet != null) {
            if (cachedPropSheets != null) {
                cachedPropSheets.remove(propSheet);
            }
            if (propSheets != null) {
                propSheets.remove(propSheet);
            }
            if (isVersioned() && propSheetHandles != null) {
                Handle propSheetHandle = new Handle(propSheet.getPersistenceData().getPath(), -1);
                propSheetHandles.remove(propSheetHandle);
            }
            propSheet.setPropSheetGroup(null);
        }
        setDirty(true);
    }
    
    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#removePropSheet(com.torrotix.air.property.prop_sheet.PropSheet)
     */
    @Override
    public void removePropSheet(PropSheet propSheet) {
        // Only the store for the group's mode is changed, mirroring where addPropSheet put the
        // member.
        if (isVersioned()) {
            if (propSheetHandles != null) {
                Handle propSheetHandle = new Handle(propSheet.getPersistenceData().getPath(), -1);
                propSheetHandles.remove(propSheetHandle);
            }
        }
        else {
            if (propSheets != null) {
                propSheets.remove(propSheet);
            }
        }
        // Clearing the back-reference unlinks a mapped sheet; together with orphanRemoval, it is
        // deleted when the session flushes.
        propSheet.setPropSheetGroup(null);
        if (cachedPropSheets != null) {
            cachedPropSheets.remove(propSheet);
        }
        setDirty(true);
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#getPropSheetDefSet()
     */
    @Override
    public Set<PropSheetDef> getPropSheetDefSet() {
        // Works like getPropSheetSet, but an unresolved handle is the only reason to skip a
        // definition; there is no deleted check.
        if (propSheetDefs != null && !propSheetDefs.isEmpty())  {
            return Collections.unmodifiableSet(propSheetDefs);
        }
        else if (propSheetDefHandles != null && !propSheetDefHandles.isEmpty()) {
            Set<PropSheetDef> result = new HashSet<PropSheetDef>();
            for (Handle propSheetDefHandle : propSheetDefHandles) {
                PropSheetDef propSheetDef = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(propSheetDefHandle);
                if (propSheetDef != null) {
                    result.add(propSheetDef);
                }
                else {
                    log.error("Could not restore PropSheetDef for PropSheetGroup by handle " + propSheetDefHandle);
                    if (log.isDebugEnabled()) {
                        log.debug("Current stack: ", new Exception());
                    }
                }
            }
            return Collections.unmodifiableSet(result);
        }
        else {
            return Collections.emptySet();
        }
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#addPropSheetDef(com.torrotix.air.property.prop_sheet_def.PropSheetDef)
     */
    @Override
    public void addPropSheetDef(PropSheetDef propSheetDef) {

        // Same mode checks as addPropSheet, but the group is marked dirty even when the definition
        // was already present.
        if (isVersioned()) {
            if (!propSheetDef.isVersioned()) {
                throw new IllegalArgumentException("Cannot add unversioned PropSheetDefs to a versioned PropSheetGroup");
            }
            Handle propSheetDefHandle = new Handle(propSheetDef.getPersistenceData().getPath(), -1);
            if (propSheetDefHandles == null) {
                propSheetDefHandles = new HashSet<Handle>();
            }
            propSheetDefHandles.add(propSheetDefHandle);
        }
        else {
            if (propSheetDef.isVersioned()) {
                throw new IllegalArgumentException("Cannot add versioned PropSheetDefs to an unversioned PropSheetGroup");
            }
            if (propSheetDefs == null) {
                propSheetDefs = new HashSet<PropSheetDef>();
            }
            propSheetDefs.add(propSheetDef);
        }
        if (!ObjectUtils.equals(this, propSheetDef.getPropSheetGroup())) {
            propSheetDef.setPropSheetGroup(this);
        }
        if (cachedPropSheetDefs != null) {
            cachedPropSheetDefs.add(propSheetDef);
        }
        setDirty(true);
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#getPropSheetDef(java.lang.String)
     */
    @Override
    public PropSheetDef getPropSheetDef(String name) {
        // Rejects a null name, returns the first definition with that name, and removes later
        // duplicates through removePropSheetDef(PropSheetDef) after the scan.
        PropSheetDef result = null;
        if (name == null) {
            throw new UnsupportedOperationException("Cannot get a PropSheetDef by a null name");
        }
        List<PropSheetDef> toRemove = new ArrayList<PropSheetDef>();
        for (PropSheetDef propSheetDef : getPropSheetDefSet()) {
            if (name.equals(propSheetDef.getName())) {
                if (result == null) {
                    result = propSheetDef;
                }
                else {
                    toRemove.add(propSheetDef);
                }
            }
        }
        for (PropSheetDef propSheetDef : toRemove) {
            this.removePropSheetDef(propSheetDef);
        }
        return result;
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#removePropSheetDef(java.lang.String)
     */
    @Override
    public void removePropSheetDef(String name) {
        // Removes the found definition through removePropSheetDef(PropSheetDef), which follows the
        // group's mode; duplicates are still pruned by getPropSheetDef.
        PropSheetDef propSheetDef = getPropSheetDef(name);
        if (propSheetDef != null) {
            removePropSheetDef(propSheetDef);
        }
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#removePropSheetDef(com.torrotix.air.property.prop_sheet_def.PropSheetDef)
     */
    @Override
    public void removePropSheetDef(PropSheetDef propSheetDef) {
        // Removal follows the group's mode, and the handle is rebuilt as (path, -1) to equal the
        // one added.
        if (isVersioned()) {
            if (propSheetDefHandles != null) {
                Handle propSheetDefHandle = new Handle(propSheetDef.getPersistenceData().getPath(), -1);
                propSheetDefHandles.remove(propSheetDefHandle);
            }
        }
        else {
            if (propSheetDefs != null) {
                propSheetDefs.remove(propSheetDef);
            }
        }
        propSheetDef.setPropSheetGroup(null);
        if (cachedPropSheetDefs != null) {
            cachedPropSheetDefs.remove(propSheetDef);
        }
        setDirty(true);
    }

    /**
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#setPropValue(java.lang.String, java.lang.String)
     */
    @Override
    public void setPropValue(String name, String value) {
        // Names take the form "<sheet name>/<property>"; the first member sheet whose name plus a
        // slash prefixes the name receives the rest. Example: "env/host" with a sheet named "env"
        // sets "host" on it. getPropSheetSet is searched, so handles count too, and a name that
        // matches no sheet throws IllegalArgumentException.
        PropSheet propSheet = null;
        String rawName = null;
        for (PropSheet child : getPropSheetSet()) {
            if (name.startsWith(child.getName() + "/")) {
                propSheet = child;
                rawName = name.substring(child.getName().length() + 1);
                break;
            }
        }
        if (propSheet != null) {
            propSheet.setPropValue(rawName, value);
        }
        else {
            throw new IllegalArgumentException("Property sheet not found to set property '" + name + "'.");
        }
    }

    /**
     * Splits the name and searches getPropSheetSet the same way as setPropValue, so handles count
     * too. It reads through getSafePropValue and gives null when no sheet name is a prefix.
     */
    public String getPropValue(String name) {
        String result = null;
        for (PropSheet propSheet : getPropSheetSet()) {
            if (name.startsWith(propSheet.getName() + "/")) {
                String unprefixedName = name.substring(propSheet.getName().length() + 1);
                result = propSheet.getSafePropValue(unprefixedName);
                break;
            }
        }
        return result;
    }

    /**
     * @see com.torrotix.air.vc.Persistent#isVersioned()
     */
    @Override
    public boolean isVersioned() {
        // Having a persistenceData object is not enough; only a non-null path makes the group
        // versioned.
        return ((persistenceData != null) && (persistenceData.getPath() != null));
    }
    
    /**
     * @see com.torrotix.air.vc.Persistent#getPersistenceData()
     */
    @Override
    public PersistenceData getPersistenceData() {
        if (persistenceData == null) {
            // Created on first request, so callers can always set a path or a flag on the result.
            persistenceData = new PersistenceData(this, true);
        }
        return persistenceData;
    }

    /**
     * Does nothing while persistenceData is null, so a group that never had it requested tracks no
     * dirty state.
     */
    protected void setDirty(boolean dirty) {
        if (persistenceData != null) {
            persistenceData.setDirty(dirty);
        }
    }

    /**
     * @return the propSheetDefHandles
     */
    protected Set<Handle> getPropSheetDefHandles() {
        // Gives the live set, not a copy, to the factory and the VC helper; it is null for groups
        // built by create().
        return propSheetDefHandles;
    }

    /**
     * @return the propSheetHandles
     */
    protected Set<Handle> getPropSheetHandles() {
        return propSheetHandles;
    }
    
    /**
     * Called by the factory after a batch load; replacing the set drops any earlier cache.
     */
    protected void setCachedPropSheetDefs(Set<PropSheetDef> cachedPropSheetDefs) {
        this.cachedPropSheetDefs = cachedPropSheetDefs;
    }
    
    protected void setCachedPropSheets(Set<PropSheet> cachedPropSheets) {
        this.cachedPropSheets = cachedPropSheets;
    }
}
