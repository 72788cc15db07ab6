/*
 * Creates, loads, copies between and deletes PropSheetDef instances, choosing the database session
 * or the version-control session according to whether the definition is versioned. Creation wires
 * the group relationship on both sides before saving. Lookups by id run the registered read
 * interceptor on the result, and handle lookups can run temporarily as the system user so
 * templates resolve regardless of the current user.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Factory class for PropSheetDefs.
 */
public class PropSheetDefFactory extends AbstractPropertyFactory<PropSheetDef> {
    /**
     * Create a PropSheetDef, including the PropSheetGroup --> PropSheetDef relationship.
     *
     * @param group the group to add the PropSheetDef to, or null if no group is used
     * @param name  the name of the PropSheetDef.
     * @return the created PropSheetDef.
     */
    public PropSheetDef createPropSheetDef(PropSheetGroup group, String name) {
        // The name constructor leaves the definition unversioned, so it is saved through the
        // database session.
        PropSheetDef result = new PropSheetDef(name);

        // Set the PropSheetGroup on the PropSheetDef.
        if (group != null) {
            result.setPropSheetGroup(group);
            group.addPropSheetDef(result);
        }

        getDBSession().save(result);
        return result;
    }

    /**
     * Create a versioned PropSheetDef, including the PropSheetGroup --> PropSheetDef relationship.
     * A versioned group determines the path; any {@code {id}} in the path is replaced by the new id.
     *
     * @param path  the path of the PropSheetDef.
     * @param group the group to add the PropSheetDef to, or null if no group is used
     * @param name  the name of the PropSheetDef.
     * @return the created PropSheetDef.
     */
    public PropSheetDef createVersionedPropSheetDef(String path, PropSheetGroup group, String name) {
        // A versioned group overrides the given path. Example: a group at path /g gives
        // /g/propSheetDefs/{id}, and the next step substitutes the new definition's UUID for {id}.
        if (group != null && group.isVersioned()) {
            path = group.getPersistenceData().getPath() + "/propSheetDefs/{id}";
        }

        PropSheetDef result = new PropSheetDef(name);
        path = path.replace("{id}", result.getId().toString());
        // The path is set before the group is wired, so this definition already counts as
        // versioned and assertCanModifyIfDbPersistent skips interception.
        result.getPersistenceData().setPath(path);

        if (group != null) {
            result.setPropSheetGroup(group);
            group.addPropSheetDef(result);
        }

        getVCSession().saveOrUpdate(result);
        return result;
    }

    /**
     * Retrieve the PropSheetDef from the database with the given id.
     *
     * @param id the id for the PropSheetDef.
     * @return the given PropSheetDef, or null if not found.
     */
    public PropSheetDef getPropSheetDefForId(UUID id) {
        PropSheetDef result = null;

        try {
            // An IllegalArgumentException from the lookup is swallowed, so a bad id yields null
            // just like a missing one.
            result = getEntityForId(PropSheetDef.class, id, "PropSheetDef");
        } catch (IllegalArgumentException e) {
            // Ignore.
        }

        if (result != null) {
            interceptRead(result);
        }

        return result;
    }

    /**
     * Retrieve the PropSheetDefs from the database with the given ids
     *
     * @param ids the ids of the PropSheetDefs to retrieve
     * @return a map of PropSheetDefs, where the key is the id, and value is the PropSheetDef.
     */
    public Map<UUID, PropSheetDef> getPropSheetDefsForIds(List<UUID> ids) {
        return this.getEntitiesForIds(PropSheetDef.class, ids, "PropSheetDef");
    }

    /**
     * Retrieves the PropSheetDef with the given handle.
     *
     * @param handle the Handle for the PropSheetDef.
     * @return the given PropSheetDef, or null if not found.
     */
    public PropSheetDef getPropSheetDefForHandle(Handle handle) {
        return this.restore(handle);
    }

    /**
     * Retrieves the PropSheetDef with the given handle as the system user.
     *
     * @param handle the Handle for the PropSheetDef.
     * @return the given PropSheetDef, or null if not found.
     */
    public PropSheetDef getPropSheetDefForHandleNoSecurity(Handle handle) {
        PropSheetDef result = null;
        // The current user is saved and restored in finally, so the caller's identity returns even
        // if restoring the handle throws.
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            result = this.getPropSheetDefForHandle(handle);
        } finally {
            UserLookup.setUser(user);
        }

        return result;
    }

    @Override
    public Map<Handle, PropSheetDef> restoreWithHandlesIntoMap(Collection<Handle> handles) {
        return super.restoreWithHandlesIntoMap(handles);
    }

    public List<PropSheetDef> getPropSheetDefsForPaths(List<String> paths) {
        return restoreLatestWithPaths(paths);
    }

    /**
     * Copies PropDefs from one given PropSheetDef and attach it to the other given PropSheetDef.
     *
     * @param copyFrom    PropSheetDef to copy PropDef from
     * @param copyTo      PropSheetDef to transfer PropDef to. If a prop with the exact name exists on copyTo, that prop will be deleted and
     *                    a new PropDef with the same name will be created.
     */
    public void copyPropDefsFromAndToPropSheetDef(PropSheetDef copyFrom, PropSheetDef copyTo) {
        // Null arguments, or copying a definition onto itself, do nothing.
        if (copyTo == null || copyFrom == null || copyTo.equals(copyFrom)) {
            return;
        }

        // The source's full list is used, so PropDefs inherited from its template are copied as
        // direct PropDefs of the target. An existing target PropDef with the same name is removed
        // before its copy is added, so the copy replaces it, placed at the end of the list.
        List<PropDef> propDefList = copyFrom.getPropDefList();

        for (PropDef copyFromPropDef : propDefList) {
            PropDef existingPropDef = copyTo.getPropDef(copyFromPropDef.getName());

            if (existingPropDef != null) {
                // Delete existing PropDef with same name.
                copyTo.removePropDef(existingPropDef);
            }

            // Create a new PropDef and copy from copyFromPropDef.
            PropDef newPropDef = new PropDef(copyTo, copyFromPropDef);
            copyTo.addPropDef(newPropDef);
        }
    }

    /**
     * Delete persistence configuration data for the given PropSheetDef.
     *
     * @param propSheetDef the PropSheetDef to delete.
     */
    public void deletePropSheetDef(PropSheetDef propSheetDef) {
        // Versioned definitions are only flagged deleted in their persistence data for the
        // version-control layer. Unversioned ones are deleted from the database, which cascades to
        // their PropDefs and PropSheets.
        if (propSheetDef.isVersioned()) {
            propSheetDef.getPersistenceData().setDeleted(true);
        } else {
            getDBSession().delete(propSheetDef);
        }
    }

    private void interceptRead(PropSheetDef propSheetDef) {
        InterceptorRegistryLookup.getInterceptorRegistry().interceptRead(propSheetDef);
    }
}
