/*
 * Creates, loads and deletes groups, using the database session for unversioned groups and the
 * version-control session for versioned ones. Versioned creation sets the path before saving, so
 * the group is already versioned when it is stored. The path-based loader restores many groups and
 * then resolves all of their sheet and definition handles in two batched calls, putting the
 * results into each group's cached sets.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Factory that controls how PropSheetGroups are created and destroyed, as well as restored.
 */
public class PropSheetGroupFactory extends AbstractPropertyFactory<PropSheetGroup> {

    /**
     * @return the created PropSheetGroup.
     */
    public PropSheetGroup createPropSheetGroup() {
        // The group has no path, so it is unversioned and goes to the database session.
        PropSheetGroup result = PropSheetGroup.create();
        getDBSession().save(result);
        return result;
    }


    /**
     * @param path 
     * @return the created PropSheetGroup.
     */
    public PropSheetGroup createVersionedPropSheetGroup(String path) {
        PropSheetGroup result = PropSheetGroup.create();
        // Every "{id}" in the template becomes the new id. Example: "groups/{id}" becomes
        // "groups/" followed by the UUID text. A null path throws NullPointerException.
        path = path.replace("{id}", result.getId().toString());
        result.getPersistenceData().setPath(path);
        // The path is set first, so the saved group reports isVersioned as true.
        getVCSession().saveOrUpdate(result);
        return result;
    }

    /**
     * @param id - The id of the PropSheetGroup.
     * @return the PropSheetGroup for the given id, or null if none found.
     */
    public PropSheetGroup getPropSheetGroupForId(UUID id) {
        // The result is null when no group has this id.
        PropSheetGroup result = getEntityForId(PropSheetGroup.class, id, "PropSheetGroup");
        return result;
    }
    
    /**
     * Get a PropSheetGroup for the given Handle
     * @param handle
     */
    public PropSheetGroup getPropSheetGroupForHandle(Handle handle) {
        return restore(handle);
    }
    
    /**
     * Get a List of PropSheetGroups for the given paths
     * @param paths
     */
    public List<PropSheetGroup> getPropSheetGroupsForPaths(List<String> paths) {
        // Groups come back first; the steps below gather the member paths of every group so they
        // can be fetched in one call per kind.
        List<PropSheetGroup> groups = restoreLatestWithPaths(paths);
        
        // The following supports a layered cache mechanism that allows
        // batching lookups at the top level PropSheetGroup and propagating those
        // down to the nested level.
        
        List<String> psPaths = new ArrayList<String>();
        // Reverse maps from member path to owning group. If two groups list the same path, the
        // later group wins, and the fetched member is cached only there.
        Map<String, PropSheetGroup> psPathToPSG = new HashMap<String, PropSheetGroup>();
        List<String> psdPaths = new ArrayList<String>();
        Map<String, PropSheetGroup> psdPathToPSG = new HashMap<String, PropSheetGroup>();
        for (PropSheetGroup psg : groups) {
            Set<Handle> psdHandles = psg.getPropSheetDefHandles();
            if (psdHandles != null) {
                for (Handle hand : psdHandles) {
                    String path = hand.getPath();
                    psdPaths.add(path);
                    
                    psdPathToPSG.put(path, psg);
                }
            }
            Set<Handle> psHandles = psg.getPropSheetHandles();
            if (psHandles != null) {
                for (Handle hand : psHandles) {
                    String path = hand.getPath();
                    psPaths.add(path);
                    
                    psPathToPSG.put(path, psg);
                }
            }
        }
        // Two registry calls in total, instead of one lookup per handle.
        List<PropSheetDef> psds = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefsForPaths(psdPaths);
        List<PropSheet> propSheets = PropSheetFactoryRegistry.getFactory().getPropSheetsForPaths(psPaths);
        Map<PropSheetGroup, Set<PropSheetDef>> psgToPsd = new HashMap<PropSheetGroup, Set<PropSheetDef>>();
        Map<PropSheetGroup, Set<PropSheet>> psgToPs = new HashMap<PropSheetGroup, Set<PropSheet>>();
        for (PropSheetDef psd : psds) {
            // Each fetched member is routed back to its group by its own persistence path, which
            // must equal the handle path collected above.
            PropSheetGroup psg = psdPathToPSG.get(psd.getPersistenceData().getPath());
            Set<PropSheetDef> psdList = psgToPsd.get(psg);
            if (psdList == null) {
                psdList = new HashSet<PropSheetDef>();
                psgToPsd.put(psg, psdList);
            }
            psdList.add(psd);
        }
        for (PropSheet ps : propSheets) {
            PropSheetGroup psg = psPathToPSG.get(ps.getPersistenceData().getPath());
            Set<PropSheet> psList = psgToPs.get(psg);
            if (psList == null) {
                psList = new HashSet<PropSheet>();
                psgToPs.put(psg, psList);
            }
            psList.add(ps);
        }
        // A group whose members did not resolve gets no entry here, so its cache stays as it was.
        for (PropSheetGroup psg : psgToPsd.keySet()) {
            psg.setCachedPropSheetDefs(psgToPsd.get(psg));
        }
        for (PropSheetGroup psg : psgToPs.keySet()) {
            psg.setCachedPropSheets(psgToPs.get(psg));
        }
        
        return groups;
    }
    
    /**
     * Removes the given PropSheetGroup.
     * @param propSheetGroup
     */
    public void deletePropSheetGroup(PropSheetGroup propSheetGroup) {
        // A versioned group is only flagged as deleted and its stored record stays; an unversioned
        // one is removed through the database session, and the DELETE cascade removes its mapped
        // sheets and definitions too.
        if (propSheetGroup.isVersioned()) {
            propSheetGroup.getPersistenceData().setDeleted(true);
        }
        else {
            getDBSession().delete(propSheetGroup);
        }
    }
}
