/*
 * Models a named property sheet stored through Hibernate: an ordered list of PropValue rows, which
 * can sit on top of a template sheet and be described by a PropSheetDef. Reads go through a chain:
 * local values first, then the template and its own template in turn. Property writes change only
 * local values, and a name-to-value cache that is built on first use is kept in step with them.
 * Links to the def, the template and the group are stored as a direct entity link, an id or a
 * handle string, depending on which side is versioned, and are resolved on first use through
 * factory registries. Flattening methods merge template values, def defaults and referenced sheets
 * into one map or sheet.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Hibernate entity keyed by a UUID. Its PropValue children are owned through the propSheet mapping
 * and cascade with it. It also acts as a Persistent whose dirty flag is raised by every mutating
 * method, but only once persistence data exists.
 */
@Entity
@Table(name = "ps_prop_sheet")
public class PropSheet
extends AbstractEntity<UUID>
implements Persistent {
    private static final long serialVersionUID = -6676786342302221908L;

    /**
     * Holds the same "/" that the flattening methods put between a reference property's name and
     * each key of the sheet it references.
     */
    public static final String PROP_SHEET_SEPARATOR = "/";

    /**
     * Creates a new PropSheet.
     * @return a new PropSheet
     */
    public static PropSheet create() {
        // Goes through the int constructor, which ignores its argument, so the new sheet gets a
        // generated id and an empty, mutable value list.
        return new PropSheet(42);
    }

    /**
     * Creates a prop sheet, used by Hibernate.
     */
    protected PropSheet() {
        // Used when Hibernate loads a row. Id and propValues are left for Hibernate to fill in, so
        // propValues is null until then and cache or list methods must not run before it is
        // populated.
        this.checkValidValues = true;
    }

    /**
     * Creates a prop sheet, used by PropSheetFactory.
     * @param id the id
     * @param name the name
     * @param propSheetDefId optional def id
     * @param propSheetDefHandleString optional def ref
     * @param templatePropSheetId optional template id
     * @param templateHandleString optional template ref
     * @param propSheetGroupHandle optional parent
     * @param propValues list that is not optional
     */
    protected PropSheet(UUID id, String name, UUID propSheetDefId,
                        String propSheetDefHandleString, UUID templatePropSheetId,
                        String templateHandleString,
                        Handle propSheetGroupHandle,
                        List<PropValue> propValues) {
        this.id = id;
        this.name = name;
        this.propSheetDefId = propSheetDefId;
        this.propSheetDefHandleString = propSheetDefHandleString;
        this.templatePropSheetId = templatePropSheetId;
        this.templateHandleString = templateHandleString;
        this.propSheetGroupHandle = propSheetGroupHandle;
        // The list is stored as given, not copied, so the caller's list and this sheet share the
        // same values afterwards.
        this.propValues = propValues;
        this.checkValidValues = true;
    }

    /**
     * Creates a new PropSheet with a generated id and no values.
     * @param dummy ignored, only distinguishes this constructor
     */
    protected PropSheet(int dummy) {
        // A generated id is set here so a new sheet has an identity before it is saved, and the
        // empty list lets add and set methods work at once.
        this.id = IDGenerator.createID();
        this.propValues = new ArrayList<>();
        this.checkValidValues = true;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    /**
     * Whether this version is a "locked" version.
     *
     * @return true if versioned and a FIXED version
     */
    public boolean isLockedVersion() {
        // While setPropSheetDef is pinning a specific def version, this flag makes the sheet
        // report as unlocked, even though its handle now carries a concrete version.
        if (this.currentlyLockingPropSheet) {
            return false;
        }

        // With no handle string the def is linked by id or directly, which is never treated as
        // locked. Only a handle with a concrete version counts.
        Handle propSheetDefHandle = this.getPropSheetDefHandle();
        if (propSheetDefHandle == null) {
            return false;
        }

        // A version of -1 is not a "locked" version
        int versionNum = propSheetDefHandle.getVersion();
        if (versionNum == -1) {
            return false;
        }

        return true;
    }

    /**
     * Gets the name.
     * @return the name
     */
    public String getName() {
        // Falls back in order: own name, then the def's name, then the template's name, which
        // itself follows the same chain. Null only when all three are missing.
        String result = this.name;
        if (result == null) {
            PropSheetDef propSheetDef = getPropSheetDef();
            if (propSheetDef != null) {
                result = propSheetDef.getName();
            }
        }
        if (result == null) {
            PropSheet template = this.getTemplate();
            if (template != null) {
                result = template.getName();
            }
        }
        return result;
    }

    /**
     * Sets the name.
     * @param name the name
     */
    public void setName(String name) {
        // ObjectUtils.equals treats two nulls as equal, so setting the same name, or null over
        // null, does not mark the sheet dirty.
        if (!ObjectUtils.equals(this.name, name)) {
            this.name = name;
            setDirty(true);
        }
    }

    /**
     * Moves a PropValue to a new position in the list.
     * @param from index to be moved
     * @param to target index
     */
    public void move(int from, int to) {
        // Moving an item onto itself returns before the bounds checks, so move(7, 7) on an empty
        // list does nothing instead of throwing.
        if (from == to) {
            return;
        }

        if (from < 0 || from >= this.propValues.size()) {
            throw new IndexOutOfBoundsException();
        }
        if (to < 0 || to >= this.propValues.size()) {
            throw new IndexOutOfBoundsException();
        }

        // Rotating the sublist shifts the items in between by one. For [A,B,C,D], move(0,2)
        // rotates [A,B,C] left to give [B,C,A,D], and move(3,1) rotates [B,C,D] right to give
        // [A,D,B,C].
        if (from < to) {
            Collections.rotate(this.propValues.subList(from, to + 1), -1);
        }
        else {
            Collections.rotate(this.propValues.subList(to, from + 1), 1);
        }

        // The name-keyed cache needs no update because only the order changed. Dirty marking is
        // written inline here but behaves like setDirty.
        if (this.persistenceData != null) {
            this.persistenceData.setDirty(true);
        }
    }

    /**
     * Moves a PropValue to a new position in the list.
     * @param name of PropValue to be moved
     * @param to target index
     */
    public void move(String name, int to) {
        // The lookup sees only this sheet's own values, so a name that exists only in the template
        // leaves the list unchanged. Bounds on the target index are checked by move(int, int).
        PropValue pv = getPropValueObject(name);
        if (pv == null) {
            return;
        }
        int from = this.propValues.indexOf(pv);
        move(from, to);
    }

    /**
     * Gets the prop values.
     * @return the prop values
     */
    public List<PropValue> getPropValueList() {
        // Local values come first in their stored order, then template values whose names are not
        // already present. The template call recurses, so local values override the whole template
        // chain.
        List<PropValue> result = new ArrayList<>();
        Set<String> propValueNames = new HashSet<>();
        for (PropValue propVal : this.propValues) {
            result.add(propVal);

            propValueNames.add(propVal.getName());
        }

        PropSheet template = this.getTemplate();
        if (template != null) {
            for (PropValue propVal : template.getPropValueList()) {
                if (!propValueNames.contains(propVal.getName())) {
                    result.add(propVal);
                }
            }
        }

        return result;
    }

    /**
     * Retrieve the property values directly associated with this PropSheet.
     * This does not descend into any template.
     * @return List of the property values for this PropSheet
     */
    public List<PropValue> getDirectPropValueList() {
        // Returns a copy, so callers can change the returned list without changing the sheet's
        // values.
        return new ArrayList<>(this.propValues);
    }

    /**
     * Gets the prop names.
     * @return the prop names
     */
    public List<String> getPropValueNames() {
        List<String> result = new ArrayList<>();
        // Template names are added before local ones with no de-duplication, so a name defined in
        // both appears twice in the sorted result.
        PropSheet template = this.getTemplate();
        if (template != null) {
            result.addAll(template.getPropValueNames());
        }
        for (PropValue propVal : this.propValues) {
            result.add(propVal.getName());
        }

        Collections.sort(result);
        return result;
    }

    /**
     * Indicates if the prop sheet contains a prop value with a given name.
     * @param name the name
     * @return true if this prop value exists
     */
    public boolean containsPropValueName(String name) {
        return getPropValueObject(name) != null;
    };

    /**
     * Removes/clears all of the properties.
     */
    public void clear() {
        // The dirty flag is raised before removal, and also when every listed value comes only
        // from the template.
        if (!getPropValueList().isEmpty()) {
            setDirty(true);
        }

        // The list includes template values. Those are not in propValues, so removing them has no
        // effect and only local values are dropped.
        for (PropValue p : getPropValueList()) {
            this.propValues.remove(p);
        }
        // The cache is emptied, not discarded, which is consistent because propValues now holds no
        // local values and the map will not be rebuilt.
        clearCache();
    }

    /**
     * update when a prop value is renamed
     *
     * @param p PropValue affected
     * @param oldName old name of PropValue
     */
    public void cacheRename(PropValue p, String oldName) {
        // Must be called after the PropValue already reports its new name, so that it is stored
        // under the new key. For example, renaming "a" to "b" removes key "a" and puts the value
        // under "b".
        initCache();
        this.cachedValues.remove(oldName);
        this.cachedValues.put(p.getName(), p);
    }

    /**
     * Gets the properties as a Map.
     * @return the properties map
     */
    public Map<String, String> getPropMap() {
        // The template's map goes in first and local values are put on top, so a local value
        // replaces an inherited one with the same name, even when the local value is null.
        Map<String, String> properties = new HashMap<>();
        PropSheet template = this.getTemplate();
        if (template != null) {
            properties.putAll(template.getPropMap());
        }

        collectLocalProperties(properties);

        return properties;
    }

    /**
     * Gets a flat and dereferenced properties map.
     * Flat here means that the properties of referenced PropSheets are collected
     * into _this_ PropSheet's properties, prefixed with the referencing property
     * name, and dereferenced means that PropSheet references are resolved.
     *
     * @return the flat and dereferenced properties map
     */
    public Map<String, String> getFlatDereferencedPropMap() {
        return getFlatDereferencedPropMap(new PropSheetResolver());
    }

    /**
     * Gets a flat and dereferenced properties map.
     * Flat here means that the properties of referenced PropSheets are collected
     * into _this_ PropSheet's properties, prefixed with the referencing property
     * name, and dereferenced means that PropSheet references are resolved.
     *
     * @param resolver the thing that will resolve the property sheets from references
     * @return the flat and dereferenced properties map
     */
    public Map<String, String> getFlatDereferencedPropMap(PropSheetResolver resolver) {
        // The template is flattened with a new default resolver through the no-argument overload,
        // while the given resolver is only used for this sheet's own references.
        Map<String, String> properties = new HashMap<>();
        PropSheet template = this.getTemplate();
        if (template != null) {
            properties.putAll(template.getFlatDereferencedPropMap());
        }

        PropSheetDef propSheetDef = this.getPropSheetDef();
        // With a def, only the properties the def lists are written, so local values that the def
        // does not declare are left out. Without a def, all local values are copied as they are.
        if (propSheetDef != null) {
            getFlatDerefencedPropMapByPropSheetDef(propSheetDef, properties, resolver);
        }
        else {
            collectLocalProperties(properties);
        }

        return properties;
    }

    /**
     * Gets a flat and dereferenced propSheet.
     * Flat here means that the properties of referenced PropSheets are collected
     * into _this_ PropSheet's properties, prefixed with the referencing property
     * name, and dereferenced means that PropSheet references are resolved.
     *
     * @return the flat and dereferenced propSheet
     */
    public PropSheet getFlatDereferencedPropSheet() {
        return getFlatDereferencedPropSheet(new PropSheetResolver());
    }

    /**
     * Gets a flat and dereferenced propSheet.
     * Flat here means that the properties of referenced PropSheets are collected
     * into _this_ PropSheet's properties, prefixed with the referencing property
     * name, and dereferenced means that PropSheet references are resolved.
     *
     * @param resolver the thing that will resolve the property sheets from references
     * @return the flat and dereferenced propSheet
     */
    public PropSheet getFlatDereferencedPropSheet(PropSheetResolver resolver) {
        PropSheet propSheet;
        PropSheet template = this.getTemplate();
        if (template != null) {
            // Starting from the flattened template sheet, or a fresh empty one, means local and
            // def-driven values are written over inherited ones. The template is flattened with a
            // default resolver.
            propSheet = template.getFlatDereferencedPropSheet();
        }
        else {
            propSheet = PropSheet.create();
        }

        // Local values are copied before the def pass so that the def pass can see them, fill
        // hidden and empty entries, and set secure flags on top.
        collectLocalProperties(propSheet);

        PropSheetDef propSheetDef = this.getPropSheetDef();
        if (propSheetDef != null) {
            getFlatDerefencedPropSheetByPropSheetDef(propSheetDef, propSheet, resolver);
        }

        return propSheet;
    }

    /**
     * Puts all properties in the map.
     * @param properties the properties
     */
    public void collectLocalProperties(Map<String, String> properties) {
        for (PropValue property : this.propValues) {
            // Existing keys in the map are replaced, so values collected earlier, such as the
            // template's, lose to local values with the same name.
            properties.put(property.getName(), property.getValue());
        }
    }

    /**
     * The two-argument setPropValue takes its secure flag from the target's def or existing value,
     * so the flag is raised again afterward for any value that is secure at its source.
     */
    private void collectLocalProperties(PropSheet properties) {
        for (PropValue property : this.propValues) {
            properties.setPropValue(property.getName(), property.getValue());
            if (property.isSecure()) {
                properties.getPropValueObject(property.getName()).setSecure(true);
            }
        }
    }

    private void getFlatDerefencedPropMapByPropSheetDef(PropSheetDef propSheetDef,
            Map<String, String> properties, PropSheetResolver resolver) {
        // The value is read with getPropValue, so it may come from the template when this sheet
        // has no local value for the property.
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            String propName = propDef.getName();
            String propValue = getPropValue(propName);
            if (PropDef.PropDefType.PROP_SHEET_REF.equals(propDef.getType())) {
                // A reference property with a non-empty value is resolved, and the target's flat
                // map is copied in under prefixed keys. For "db" pointing at a sheet with host=h1,
                // the entry "db/host"=h1 is added. The reference property itself is not written.
                if (!StringUtils.isEmpty(propValue)) {
                    PropSheet referencedPropSheet = resolver.resolveReference(propValue);

                    Map<String, String> refPropMap = referencedPropSheet.getFlatDereferencedPropMap();
                    for (Map.Entry<String, String> refPropEntry : refPropMap.entrySet()) {
                        String refPropName = propName + "/" + refPropEntry.getKey();
                        properties.put(refPropName, refPropEntry.getValue());
                    }
                }
            }
            else {
                // Hidden properties always take the def's default value, whatever value is stored.
                if (propDef.isHidden()) {
                    properties.put(propName, propDef.getDefaultValue());
                    continue;
                }

                // If the template already supplied this key and the local or inherited value is
                // empty, the earlier entry is kept rather than replaced with an empty one.
                if (properties.containsKey(propName) && StringUtils.isEmpty(propValue)) {
                    // we already have this property from when we looked at the
                    // template we should be inheriting from.
                    // don't overwrite what's already in properties with nothing.
                    continue;
                }

                properties.put(propName, propValue);
            }
        }
    }

    private void getFlatDerefencedPropSheetByPropSheetDef(PropSheetDef propSheetDef,
            PropSheet propSheet, PropSheetResolver resolver) {
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            String propName = propDef.getName();
            String propValue = getPropValue(propName);
            // Same reference walk as the map variant, but the secure flags of the referenced
            // values are carried over, and the reference property itself is also stored after its
            // expanded keys.
            if (PropDef.PropDefType.PROP_SHEET_REF.equals(propDef.getType())) {
                if (!StringUtils.isEmpty(propValue)) {
                    PropSheet referencedPropSheet = resolver.resolveReference(propValue);

                    PropSheet flatRefPropSheet = referencedPropSheet.getFlatDereferencedPropSheet();
                    for (PropValue refPropValue : flatRefPropSheet.getPropValueList()) {
                        String refPropName = propName + "/" + refPropValue.getName();
                        propSheet.setPropValue(refPropName, refPropValue.getValue());
                        if (refPropValue.isSecure()) {
                            propSheet.getPropValueObject(refPropName).setSecure(true);
                        }
                    }
                }
                propSheet.setPropValue(propName, propValue);
            }
            else {
                // Unlike the map variant, a non-blank stored value is used for a hidden property,
                // and the default applies only when the value is blank.
                if (propDef.isHidden()) {
                    // hidden propDef: use the given value if there is one,
                    // otherwise the declared default value.
                    if (StringUtils.isNotBlank(propValue)) {
                        // def values that are User passed in.
                        propSheet.setPropValue(propName, propValue);
                    }
                    else {
                        // def default values
                        propSheet.setPropValue(propName, propDef.getDefaultValue());
                    }
                }
                else {
                    // if we already have this property from the template we
                    // should be inheriting from, don't overwrite it with nothing.
                    if (StringUtils.isEmpty(propSheet.getPropValue(propName))
                            || StringUtils.isNotEmpty(propValue)) {
                        propSheet.setPropValue(propName, propValue);
                    }
                }
            } // handled property

            // The secure flag of the def is applied after the value is written. The null check
            // covers properties that were never set, such as a reference with an empty value whose
            // own entry was removed by a null write.
            if (propDef.isSecure()) {
                PropValue propValueObject = propSheet.getPropValueObject(propName);
                if (propValueObject != null) {
                    propValueObject.setSecure(true);
                }
            }
        }
    }

    /**
     * Gets the prop value.
     * @param name the prop name for the value
     * @return the prop value, or null if not found
     */
    public PropValue getPropValueObject(String name) {
        // Only this sheet's local values are in the cache, so this returns null for names that
        // exist only in the template.
        initCache();
        return cachedValues.get(name);
    }

    /**
     * Gets the prop value.
     * @param name the prop name for the value
     * @return the raw prop value, or null if not found
     */
    public String getPropValue(String name) {
        // A local value that is present but null still falls through to the template, so a local
        // null value never hides a template's value.
        String result = null;
        PropValue propValueObject = getPropValueObject(name);
        if (propValueObject != null) {
            result = propValueObject.getValue();
        }
        PropSheet template = this.getTemplate();
        if (template != null && result == null) {
            result = template.getPropValue(name);
        }
        return result;
    }

    /**
     * Gets the 'safe' prop value that is suitable for display.
     * @param name the prop name for the value
     * @return the safe prop value, or null
     */
    public String getSafePropValue(String name) {
        // Follows the same local-then-template order as getPropValue, but reads each PropValue's
        // safe value.
        String result = null;
        PropValue propValueObject = getPropValueObject(name);
        if (propValueObject != null) {
            result = propValueObject.getSafeValue();
        }
        PropSheet template = this.getTemplate();
        if (template != null && result == null) {
            result = template.getSafePropValue(name);
        }
        return result;
    }

    /**
     * Adds a prop value.
     * @param propValue the prop value
     * @throws TranslatableException
     */
    public void addPropValue(PropValue propValue) {
        // A value already owned by another sheet is rejected. One that has no owner is adopted,
        // and one that is already owned by this sheet is accepted as is.
        PropSheet propValuePropSheet = propValue.getPropSheet();
        if (propValuePropSheet != null && !propValuePropSheet.equals(this)) {
            throw new TranslatableException(
                    "PropValue %s belongs to a different PropSheet already.",
                    propValue);
        }

        String name = propValue.getName();
        // Only local names count here, so a local value may be added with the same name as a
        // template value and will override it on reads.
        if (containsPropValueName(name)) {
            throw new TranslatableException(
                    "A PropValue named %s already exists in this PropSheet.",
                    name);
        }
        if (propValuePropSheet == null) {
            propValue.setPropSheet(this);
        }
        // The value is added to the list and the cache together, so later lookups by name find it
        // at once.
        this.propValues.add(propValue);
        cachePut(propValue);
        setDirty(true);
    }

    /**
     * Adds or overwrites propValues on this propSheet with the propValues
     * directly associated with the given propSheet.
     *
     * @param propSheet
     */
    public void addOrOverwritePropValues(PropSheet propSheet) {
        // Only the source's direct values are used, not its template's. Local values missing from
        // the source are left as they are.
        for (PropValue propValue : propSheet.getDirectPropValueList()) {
            setPropValue(propValue.getName(), propValue.getRawValue(), propValue.isSecure());
        }
    }

    /**
     * Sets a prop value.
     * @param propDef the prop def
     * @param value the raw prop value
     */
    public PropValue setPropValue(PropDef propDef, String value) {
        // The secure flag of the def is passed on, but the private overload looks up the def again
        // by name and uses its flag if found.
        return setPropValue(propDef.getName(), value, propDef.isSecure());
    }

    /**
     * Sets a prop value.
     * @param name the prop name
     * @param value the prop value
     * @param securityValue the prop security value
     */
    private PropValue setPropValue(String name, String value, boolean securityValue) {
        // A null value removes an existing local value and marks the sheet dirty. A null value for
        // a missing name does nothing and returns null.
        PropValue property = getPropValueObject(name);
        if (value == null && property != null) {
            this.propValues.remove(property);
            cacheRemove(property);
            setDirty(true);
        }
        else if (value != null) {
            // The secure flag of the def, if there is one, wins over the caller's flag.
            boolean secure = securityValue;
            PropDef propDef = getPropDef(name);
            if (propDef != null) {
                secure = propDef.isSecure();
            }
            // For a secure property, "****" is treated as a masked value and never stored. An
            // existing value is left unchanged, and a missing one is created holding the def's
            // default value, so the returned property may still be null.
            if (secure && "****".equals(value)) {
                if (property == null && propDef != null &&
                    propDef.isSecure() && "****".equals(value)) {

                    property = new PropValue(name, propDef.getDefaultValue(), true);
                    addPropValue(property);
                }
            }
            else {
                if (property != null) {
                    property.setValue(value);
                }
                else {
                    // Always use addPropValue() so that the PropValue is
                    // contained within the PropSheet before it gets stored
                    // in the persistence layer.
                    property = new PropValue(name, "");
                    addPropValue(property);
                    property.setValue(value);
                }
                // Secure is set on every write, so a non-secure write without a def clears an
                // earlier secure flag.
                property.setSecure(secure);
            }
        }
        return property;
    }

    /**
     * Sets a prop value.
     * @param name the prop name
     * @param value the prop value
     */
    public PropValue setPropValue(String name, String value) {
        // Without a def, an existing value that is secure stays secure when it is overwritten
        // through this method.
        boolean secure = false;
        PropDef propDef = getPropDef(name);
        if (propDef != null) {
            secure = propDef.isSecure();
        }
        else {
            PropValue property = getPropValueObject(name);
            secure = property != null && property.isSecure();
        }
        return setPropValue(name, value, secure);
    }

    private PropDef getPropDef(String name) {
        // Null when no def resolves. Callers then fall back to the secure flag of the value
        // itself.
        PropDef result = null;
        PropSheetDef propSheetDef = getPropSheetDef();
        if (propSheetDef != null) {
            result = propSheetDef.getPropDef(name);
        }
        return result;
    }

    /**
     * Sets prop values.
     * @param propValues the map of props
     */
    public void setPropValues(Map<String, String> propValues) {
        // A null or empty map removes every local value, as clear does.
        if (propValues == null || propValues.isEmpty()) {
            this.clear();
            return;
        }

        // Any current prop not in the given set should be removed. Copy the
        // current set of names and use it as a kill-list.
        Set<String> missedPropValNames = new HashSet<>(getPropValueNames());

        for (Map.Entry<String, String> propValue : propValues.entrySet()) {
            // Entries are applied before the kill-list, so names in both are kept. For current
            // {a,b,c} and input {a:1,d:2}, a is updated, d is created, and b and c are removed.
            setPropValue(propValue.getKey(), propValue.getValue());
            missedPropValNames.remove(propValue.getKey());
        }

        // Process the kill-list
        for (String name : missedPropValNames) {
            setPropValue(name, null);
        }
    }

    /**
     * Sets this PropSheet contents to be the same as the suppleid source PropSheet.
     *
     * @param newSheet source PropSheet
     */
    public void setPropValues(PropSheet newSheet) {
        // The source's combined list, including values it inherits from its template, is read
        // first and then stored as local values here. Reading it before clear keeps passing this
        // same sheet from losing its values.
        List<PropValue> propValues = newSheet.getPropValueList();
        this.clear();
        for (PropValue propValue : propValues) {
            setPropValue(propValue.getName(), propValue.getValue(),
                    propValue.isSecure());
        }
    }

    /**
     * Removes a PropValue from this sheet.
     *
     * @param propValue the PropValue to remove
     */
    public void removePropValue(PropValue propValue) {
        // Removing a value that is not present changes nothing in the list or cache, but still
        // marks the sheet dirty.
        this.propValues.remove(propValue);
        cacheRemove(propValue);
        setDirty(true);
    }

    /**
     * Sets a secure property. This is the same as setPropValue(String, String)
     * except it sets it to be a secure property. A null value removes an
     * existing property.
     *
     * @param name Name of the property, created if not found and value is not null.
     * @param value
     * @return the PropValue that is operated on,
     * if it was found or created, null otherwise.
     */
    public PropValue setSecurePropValue(String name, String value) {
        // Unlike setPropValue, this neither looks at the def nor handles the masked "****" value.
        // Any non-null value is stored and marked secure.
        PropValue property = getPropValueObject(name);
        if (property != null) {
            if (value == null) {
                this.propValues.remove(property);
                cacheRemove(property);

                // Also delete the PropValue from the database when this
                // PropSheet is not versioned.
                if (!isVersioned()) {
                    // Only for sheets that are not versioned is the row deleted through the
                    // current Hibernate session, which needs an active transaction from
                    // UDTxManagerReference.
                    Session session = UDTxManagerReference.INSTANCE.getSession();
                    session.delete(property);
                }
            }
            else {
                property.setSecure(true);
                property.setValue(value);
            }
        }
        else if (value != null) {
            property = new PropValue(name, value);
            property.setSecure(true);
            addPropValue(property);
        }
        // Dirty is set on every call, including when a null value is given for a name that does
        // not exist.
        setDirty(true);
        return property;
    }

    /**
     * Return associated PropSheetDef ID
     * @return ID of the PropSheetDef being referenced, could be null if one
     * has not been set.
     */
    public UUID getPropSheetDefId() {
        return this.propSheetDefId;
    }

    /**
     * Return handle to associated PropSheetDef
     * @return Handle to the PropSheetDef being referenced, could be null if one
     * has not been set.
     */
    public Handle getPropSheetDefHandle() {
        // A new Handle is parsed from the stored string on each call.
        Handle result = null;
        if (this.propSheetDefHandleString != null) {
            result = new Handle(this.propSheetDefHandleString);
        }
        return result;
    }

    public boolean isPropSheetDefResolved() {
        // True when a def has been set directly or already resolved. Lookups by id or handle do
        // not happen here.
        return resolvedPropSheetDef != null || propSheetDef != null;
    }

    /**
     * Explicitly sets the resolved PropSheetDef, so that it is not looked up
     * through the factory.
     */
    public void setResolvedPropSheetDef(PropSheetDef propSheetDef) {
        if (propSheetDef == null) {
            throw new IllegalArgumentException("propSheetDef must not be null!");
        }
        // Later getPropSheetDef calls return this def without going through the factory registry.
        this.resolvedPropSheetDef = propSheetDef;
    }

    /**
     * Return associated PropSheetDef
     * @return the PropSheetDef being referenced, could be null if one
     * has not been set.
     */
    public PropSheetDef getPropSheetDef() {
        // Try to resolve PSD only if unresolved
        if (this.resolvedPropSheetDef == null
                && (this.propSheetDef != null || this.propSheetDefId != null
                        || this.propSheetDefHandleString != null)) {
            if (propSheetDef != null) {
                resolvedPropSheetDef = propSheetDef;
            }
            else if (this.propSheetDefId != null) {
                // For non-versioned defs linked by id, the factory lookup happens only when the
                // direct link is not already set.
                this.resolvedPropSheetDef = PropSheetDefFactoryRegistry.getFactory()
                        .getPropSheetDefForId(this.propSheetDefId);
            }
            // Can't find the PSD via its ID, load it via its handle
            if (this.resolvedPropSheetDef == null && this.propSheetDefHandleString != null) {
                Handle handle = new Handle(this.propSheetDefHandleString);
                // The handle lookup bypasses the security checks, and a def found this way also
                // fills in propSheetDefId, so the id is recorded for later use.
                this.resolvedPropSheetDef = PropSheetDefFactoryRegistry.getFactory()
                        .getPropSheetDefForHandleNoSecurity(handle);

                if (this.resolvedPropSheetDef != null) {
                    this.propSheetDefId = this.resolvedPropSheetDef.getId();
                }
            }
            // If there is not a PSD for this propSheet, then get one from
            // its template
            if (this.resolvedPropSheetDef == null) {
                // As a last step, the def of the template, which may itself come from the
                // template's own template, is used.
                PropSheet template = getTemplate();
                if (template != null) {
                    this.resolvedPropSheetDef = template.getPropSheetDef();
                }
            }
        }

        return this.resolvedPropSheetDef;
    }

    /**
     * Sets the PropSheetDef. Setting this field to null will clear the reference.
     * @param propSheetDef the PropSheetDef
     */
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        setPropSheetDef(propSheetDef, false);
    }

    private boolean shouldUpdatePropSheetDef(PropSheetDef propSheetDef, boolean useSpecificVersion) {
        boolean result = true;
        // Decides whether setPropSheetDef must change anything. It returns false when the given
        // def matches the current link or when both are empty, so no reference is reset and no
        // dirty flag is raised.
        if (propSheetDef != null && (this.propSheetDef != null || this.propSheetDefId != null
                || this.propSheetDefHandleString != null)) {
            UUID psdId = propSheetDef.getId();

            // A versioned def is matched by rebuilding the handle string that setPropSheetDef
            // would store, with version -1 unless pinned, and comparing it to the stored one.
            if (propSheetDef.isVersioned() && propSheetDefHandleString != null) {
                int version = -1;
                if (useSpecificVersion) {
                    version = propSheetDef.getPersistenceData().getRelativeVersion();
                }

                Handle psdHandle = new Handle(propSheetDef.getPersistenceData().getPath(), version);
                if (psdHandle.toString().equals(propSheetDefHandleString)) {
                    result = false;
                }
            }
            else {
                // A def linked directly or by id is matched by equality or by id. It also falls
                // back here when a versioned def is given but this sheet holds no handle string.
                if (propSheetDef.equals(this.propSheetDef)) {
                    result = false;
                }
                if (psdId.equals(this.propSheetDefId)
                        || this.propSheetDef != null && psdId.equals(this.propSheetDef.getId())) {
                    result = false;
                }
            }
        }
        else if (propSheetDef == null
                && (this.propSheetDef == null && this.propSheetDefId == null && this.propSheetDefHandleString == null)) {
            result = false;
        }
        return result;
    }

    /**
     * Sets the PropSheetDef. A versioned PropSheetDef is referenced by handle;
     * otherwise by id if this PropSheet is versioned, or directly if not.
     * Setting this field to null will clear the reference.
     * @param propSheetDef the PropSheetDef
     * @param useSpecificVersion if the handle should be to a specific version.
     */
    public void setPropSheetDef(PropSheetDef propSheetDef, boolean useSpecificVersion) {
        if (shouldUpdatePropSheetDef(propSheetDef, useSpecificVersion)) {
            // All three link fields are cleared first, so at most one link form is stored after
            // the change.
            this.propSheetDefHandleString = null;
            this.propSheetDefId = null;
            this.propSheetDef = null;

            if (propSheetDef != null) {
                if (propSheetDef.isVersioned()) {
                    int version = -1;

                    // Only lock if use specific version.
                    if (useSpecificVersion) {
                        version = propSheetDef.getPersistenceData().getRelativeVersion();
                        // Pinning a version marks the sheet as currently locking, which makes
                        // isLockedVersion report false until that flag is reset.
                        this.currentlyLockingPropSheet = true;
                    }

                    Handle propSheetDefHandle = new Handle(propSheetDef.getPersistenceData().getPath(),
                                                           version);
                    this.propSheetDefHandleString = propSheetDefHandle.toString();
                }
                else {
                    // A non-versioned def is linked by id when this sheet is versioned, and by a
                    // direct link otherwise, matching the transient id and mapped column described
                    // on the fields.
                    if (this.isVersioned()) {
                        this.propSheetDefId = propSheetDef.getId();
                    }
                    else {
                        this.propSheetDef = propSheetDef;
                    }
                }
            }
            // Setting the resolved cache to the new def, including null, keeps getPropSheetDef
            // from returning the previous def.
            this.resolvedPropSheetDef = propSheetDef;
            setDirty(true);
        }
    }

    /**
     * Gets the PropSheetGroup, if one is set.
     * @return the PropSheetGroup, or null
     */
    public PropSheetGroup getPropSheetGroup() {
        PropSheetGroup result = null;
        // A direct link is returned as it is. A handle goes to the factory on each call, because
        // the result is not cached.
        if (this.propSheetGroup != null) {
            result = this.propSheetGroup;
        }
        else if (this.propSheetGroupHandle != null) {
            result = PropSheetGroupFactoryRegistry.getFactory().
                    getPropSheetGroupForHandle(this.propSheetGroupHandle);
        }
        return result;
    }

    /**
     * Sets the PropSheetGroup.
     * @param propSheetGroup the PropSheetGroup
     */
    public void setPropSheetGroup(PropSheetGroup propSheetGroup) {
        // Both link forms are cleared before one is set, so a group change always replaces the old
        // link.
        this.propSheetGroupHandle = null;
        this.propSheetGroup = null;
        if (propSheetGroup != null) {
            if (propSheetGroup.isVersioned()) {
                // Versioned groups are always linked to version -1. The handle field is transient,
                // so only the direct link is written to the column.
                Handle propSheetGroupHandle = new Handle(
                        propSheetGroup.getPersistenceData().getPath(), -1);
                this.propSheetGroupHandle = propSheetGroupHandle;
            }
            else {
                this.propSheetGroup = propSheetGroup;
            }
        }
        setDirty(true);
    }

    /**
     * Return template reference.
     * @return Handle to template PropSheet, may be null if one has not been set.
     */
    public Handle getTemplateHandle() {
        // Parses the stored string into a new Handle on each call, or returns null when no
        // template is linked by handle.
        if (this.templateHandleString != null) {
            return new Handle(this.templateHandleString);
        }
        return null;
    }

    /**
     * Explicitly sets the resolved template PropSheet.
     * @param propSheet the template PropSheet
     */
    public void setResolvedTemplatePropSheet(PropSheet propSheet) {
        // Overrides the cached template that getTemplate returns. The stored link fields are not
        // changed.
        this.resolvedTemplatePropSheet = propSheet;
    }

    /**
     * Resolves the template PropSheet through the PropSheetFactoryRegistry
     * if it has not been resolved yet.
     * @return the template PropSheet, or null if not set
     */
    public PropSheet getTemplate() {
        // Checks the direct link first, then the id, then the handle string. A resolved template
        // is cached for later calls, while a lookup that finds nothing is retried on the next
        // call.
        if (this.resolvedTemplatePropSheet == null) {
            if (this.templatePropSheet != null) {
                this.resolvedTemplatePropSheet = this.templatePropSheet;
            }
            else if (this.templatePropSheetId != null) {
                this.resolvedTemplatePropSheet = PropSheetFactoryRegistry
                        .getFactory().getPropSheetForId(this.templatePropSheetId);
            }
            else if (this.templateHandleString != null) {
                Handle handle = new Handle(this.templateHandleString);
                // The template is loaded by handle without security checks, as is done for defs.
                this.resolvedTemplatePropSheet =
                        PropSheetFactoryRegistry.getFactory().
                            getPropSheetForHandleNoSecurity(handle);
            }
        }
        return this.resolvedTemplatePropSheet;
    }

    /**
     * Sets the template PropSheet.
     * @param templatePropSheet the template PropSheet
     */
    public void setTemplate(PropSheet templatePropSheet) {
        setTemplate(templatePropSheet, false);
    }

    /**
     * Sets the template PropSheet.
     * @param templatePropSheet the template PropSheet
     * @param useSpecificVersion if the handle should be to a specific version.
     */
    public void setTemplate(PropSheet templatePropSheet, boolean useSpecificVersion) {
        // Link fields are cleared before one form is set. The cached resolvedTemplatePropSheet is
        // reset here so the next getTemplate call resolves the new link.
        this.resolvedTemplatePropSheet = null;
        this.templateHandleString = null;
        this.templatePropSheetId = null;
        this.templatePropSheet = null;
        if (templatePropSheet != null) {
            if (templatePropSheet.isVersioned()) {
                // Version -1 gives a floating handle. A pinned version comes from the template's
                // relative version, but unlike defs no locking flag is raised.
                int version = -1;

                // use specific version of template.
                if (useSpecificVersion) {
                    version = templatePropSheet.getPersistenceData().getRelativeVersion();
                }

                Handle templatePropSheetHandle = new Handle(
                        templatePropSheet.getPersistenceData().getPath(), version);
                this.templateHandleString = templatePropSheetHandle.toString();
            }
            else {
                if (this.isVersioned()) {
                    this.templatePropSheetId = templatePropSheet.getId();
                }
                else {
                    this.templatePropSheet = templatePropSheet;
                }
            }
        }
        setDirty(true);
    }

    /**
     * Indicates if this object represents a versioned entity.
     * Returns true if persistenceData has been instantiated and has a path.
     * @return true if versioned
     */
    public boolean isVersioned() {
        // Reading persistenceData directly avoids creating it, since getPersistenceData would do
        // so.
        return this.persistenceData != null
                && this.persistenceData.getPath() != null;
    }

    @Override
    public PersistenceData getPersistenceData() {
        // Created on first access. Until then setDirty and move cannot record changes.
        if (this.persistenceData == null) {
            this.persistenceData = new PersistenceData(this, true);
        }
        return this.persistenceData;
    }

    /**
     * Gets all the default values from the PropSheetDef
     * and sets them on this PropSheet.
     */
    public void setDefaultPropertiesFromPropSheetDef() {
        // Requires a resolvable def, otherwise getPropDefList is called on null.
        PropSheetDef psDef = getPropSheetDef();

        for (PropDef propDef : psDef.getPropDefList()) {
            String value = propDef.getDefaultValue();
            // Required properties with an empty default are skipped, so they stay unset for the
            // user to fill in. A non-required null default removes any existing value.
            if (!StringUtils.isNotEmpty(value) && propDef.isRequired()) {
                continue;
            }

            if (propDef.isSecure()) {
                setSecurePropValue(propDef.getName(), value);
            }
            else {
                setPropValue(propDef.getName(), value);
            }
        }
    }

    /**
     * This will match up this PropSheet's values with that defined by the given
     * PropSheetDef, and add/remove values along the lines of PropDefs found
     * in the PropSheetDef.
     *
     * This effecitvely takes a passed PropSheetDef, and brings this version's
     * properties into the state required by the PropSheetDef.
     *
     * The users values will only be overridden if they haven't set anything.
     *
     * @param psd the PropSheetDef to sync with
     */
    public void updateFromPropSheetDef(PropSheetDef psd) {
        // Walks the def's properties only. Local values that the def does not list are left as
        // they are.
        PropSheet ps = this;

        for (PropDef pd : psd.getPropDefList()) {
            String propName = pd.getName();
            String value = pd.getDefaultValue();

            boolean secure = pd.isSecure();
            boolean required = pd.isRequired();

            // The value read may come from the template, while the PropValue lookup sees only
            // local values.
            String existingValue = ps.getPropValue(propName);
            PropValue existingValueObject = ps.getPropValueObject(propName);
            // A property is changed only if it is empty or its PropValue reports it is using a
            // default, so values set by users are left alone.
            if (StringUtils.isEmpty(existingValue)
                    || (existingValueObject != null && existingValueObject.isUsingDefault())) {
                // A required property with no default is removed instead of being set to an empty
                // value.
                if (required && StringUtils.isEmpty(value)) {
                    PropValue propValue = ps.getPropValueObject(propName);
                    if (propValue != null) {
                        ps.removePropValue(propValue);
                    }
                }
                else {
                    if (secure) {
                        ps.setSecurePropValue(propName, value);
                    }
                    else {
                        ps.setPropValue(propName, value);
                    }
                }
            }
        }
    }

    public void disableValidValueEnforcement() {
        // Only this flag changes. In the code here, it is read only through checkValidity.
        this.checkValidValues = false;
    }

    public void enableValidValueEnforcement() {
        this.checkValidValues = true;
    }

    /**
     * Reports whether valid-value checks are on. All constructors turn them on.
     */
    public boolean checkValidity() {
        return this.checkValidValues;
    }

    /**
     * Created by getPersistenceData. Its path decides whether the sheet counts as versioned.
     */
    @Transient
    private PersistenceData persistenceData;

    /**
     * Caches getTemplate's result and can be set by setResolvedTemplatePropSheet. Being transient,
     * it is empty again after deserialization.
     */
    transient private PropSheet resolvedTemplatePropSheet;
    /**
     * Caches getPropSheetDef's result. It is set by setPropSheetDef, including to null, and by
     * setResolvedPropSheetDef.
     */
    transient private PropSheetDef resolvedPropSheetDef;

    /**
     * Set while the referenced PropSheetDef is being locked to a specific
     * version; while set, isLockedVersion() reports false.
     */
    transient private boolean currentlyLockingPropSheet;

    /**
     * Turned on by every constructor and changed by the enable and disable methods.
     */
    transient private boolean checkValidValues;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Column(name = "name")
    @Length(max = 256)
    private String name;

    @Transient
    private Handle propSheetGroupHandle;

    // Used when the PropSheetGroup is not versioned; versioned groups are
    // referenced through propSheetGroupHandle.
    @ManyToOne
    @JoinColumn(name="prop_sheet_group_id")
    private PropSheetGroup propSheetGroup;

    /**
     * Order matters: move rearranges this list and getPropValueList keeps its order. Removing a
     * value from the list deletes its row through orphan removal.
     */
    @OneToMany(mappedBy = "propSheet", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    private List<PropValue> propValues;

    /**
     * Holds a def handle string, with version -1 unless pinned. Set only when the def is
     * versioned.
     */
    @Column(name = "prop_sheet_def_handle")
    private String propSheetDefHandleString;

    // Used when neither the PropSheetDef nor this PropSheet is versioned.
    @ManyToOne
    @JoinColumn(name="prop_sheet_def_id")
    private PropSheetDef propSheetDef;

    // Used when the PropSheetDef is not versioned but this PropSheet is.
    @Transient
    private UUID propSheetDefId;

    /**
     * Holds a template handle string, with version -1 unless pinned. Set only when the template is
     * versioned.
     */
    @Column(name = "template_handle")
    private String templateHandleString;

    // Used when neither the template nor this PropSheet is versioned.
    @ManyToOne
    @JoinColumn(name="template_prop_sheet_id")
    private PropSheet templatePropSheet;

    // Used when the template is not versioned but this PropSheet is.
    @Transient
    private UUID templatePropSheetId;

    /**
     * Name-to-value map built from propValues on first use. It holds only local values and must be
     * changed together with the list by every add or remove.
     */
    transient private Map<String, PropValue> cachedValues;

    /**
     * Returns the stored name with no fallback to the def or template, unlike getName.
     */
    protected String getName0() {
        return name;
    }

    protected String getPropSheetDefHandleString0() {
        return this.propSheetDefHandleString;
    }

    protected void setPropSheetDefHandleString0(String propSheetDefHandleString) {
        this.propSheetDefHandleString = propSheetDefHandleString;
    }

    protected UUID getTemplatePropSheetId0() {
        return this.templatePropSheetId;
    }

    protected String getTemplateHandleString0() {
        return this.templateHandleString;
    }

    protected Handle getPropSheetGroupHandle0() {
        return this.propSheetGroupHandle;
    }

    protected List<PropValue> getPropValues0() {
        return this.propValues;
    }

    protected boolean isCurrentlyLockingPropSheet0() {
        return currentlyLockingPropSheet;
    }

    protected void setCurrentlyLockingPropSheet0(boolean currentlyLockingPropSheet) {
        // Sets the flag directly, for example to clear it after locking so that isLockedVersion
        // can report true.
        this.currentlyLockingPropSheet = currentlyLockingPropSheet;
    }

    protected void setDirty(boolean dirty) {
        // A no-op before persistence data exists, so changes made before then are not marked
        // dirty.
        if (this.persistenceData != null) {
            this.persistenceData.setDirty(dirty);
        }
    }

    protected void nullifyCache() {
        // Forces the cache to be rebuilt from propValues on the next lookup, for use after the
        // list was changed without going through the cache.
        cachedValues = null;
    }

    private PropValue cachePut(PropValue p) {
        initCache();
        return cachedValues.put(p.getName(), p);
    }
    private PropValue cacheRemove(PropValue p) {
        initCache();
        return cachedValues.remove(p.getName());
    }
    private void initCache() {
        // Built only when the map is null. An emptied map from clearCache is not rebuilt, and with
        // duplicate names the later value in the list wins.
        if (cachedValues == null) {
            cachedValues = new HashMap<>();
            for (PropValue prop : propValues) {
                cachedValues.put(prop.getName(), prop);
            }
        }
    }
    private void clearCache() {
        // Empties the map instead of dropping it, so it is only correct once propValues holds no
        // local values, as after clear.
        if (cachedValues != null) {
            cachedValues.clear();
        }
    }
}
