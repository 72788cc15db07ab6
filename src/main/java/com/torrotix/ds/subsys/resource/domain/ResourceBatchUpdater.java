/*
 * Applies a JSON array of resources, keyed by path, to an existing resource tree in one pass. The
 * top entry updates the given resource, and each deeper entry updates the matching existing
 * resource or creates a new one. Entries are sorted by path so each parent is handled before its
 * children, and results come back in that order. After saving, team inheritance is recomputed down
 * the tree, newly created resources get their default children, and every resource is handed to
 * ResourceSyncService.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;

public class ResourceBatchUpdater {
    Resource resource;
    JSONArray toUpdate;
    private final ResourceFactory resourceFactory;
    private ResourceTemplate resourceTemplate;

    public ResourceBatchUpdater(Resource topResource, JSONArray toUpdate, ResourceTemplate resTemplate) {
        this.resource = topResource;
        this.toUpdate = toUpdate;
        this.resourceTemplate = resTemplate;
        this.resourceFactory = FactoryLookup.getResourceFactory();
        // Without a template, the top resource must not belong to one. With a template, update0
        // tags every entry with that template's id.
        if (resTemplate == null) {
            if (resource.getResourceTemplate() != null) {
                throw new TranslatableException("Can't update a resource on a template without specifying which template to update on.");
            }
        }
    }
    
    public ResourceBatchUpdater(Resource topResource, JSONArray toUpdate) {
        this(topResource, toUpdate, null);
    }

    public List<Resource> update() throws Exception {
        TxManager man = UDTxManagerLookup.get();
        // Pending changes are flushed first, then automatic flushing is turned off so that
        // half-built resources are not written out mid-batch. The finally block restores the
        // earlier mode even when update0 throws.
        man.getSession().flush();
        FlushMode curMode = man.getSession().getHibernateFlushMode();
        try {
            man.getSession().setHibernateFlushMode(FlushMode.MANUAL);
            return update0();
        }
        finally {
            man.getSession().setHibernateFlushMode(curMode);
        }
    }
    
    private List<Resource> update0() throws Exception {
        List<Resource> results = new ArrayList<Resource>();
        // Both names start equal. newResName changes if the root entry renames the resource, and
        // it is then used to map child paths back to their old paths.
        String oldResName = resource.getName();
        String newResName = resource.getName();
        Resource parentResource = resource.getParent();
        List<Resource> resToSync = new ArrayList<>();
        TreeMap<String, Resource> updatedPath2resMap = new TreeMap<>();
        Map<String, ResourceRole> roleMap = new HashMap<>();
        TreeMap<String, JSONObject> resourceMap = getUpdatedPath2ResourceMap();
        Map<String, Resource> curPath2Resource = null;

        String rootName = null;

        // TreeMap order puts "/web" before "/web/db", so a parent entry is always processed before
        // its children.
        for (String path : resourceMap.navigableKeySet()) {
            JSONObject resObject = resourceMap.get(path);
            if (resourceTemplate != null) {
                resObject.put("resourceTemplateId", resourceTemplate.getId());
            }
            // A root entry has its only slash at index 0, e.g. "/web". It keeps the current parent
            // and the top resource's id, so it updates that resource instead of creating a new
            // one.
            if (path.lastIndexOf("/") == 0) {
                Resource curParentResource = resource.getParent();
                if (curParentResource != null) {
                    resObject.put("parentId", curParentResource.getId().toString());
                }
                
                String curName = resObject.getString("name");
                if (rootName != null) {
                    throw new TranslatableException("Batch save found two root resources with names %s and %s", curName, rootName);
                }
                rootName = curName;
                resObject.put("existingId", resource.getId());

                Resource res = ResourceAPIHelper.getInstance().createResourceFromJSON(resObject,
                        true,
                        true,
                        roleMap);
                resToSync.add(res);

                /* need to keep tabs of the new resource's name and the path to that
                 * resource starts with the old resource's name */

                newResName = res.getName();
                updatedPath2resMap.put(path, res);
                results.add(res);
                // Built once the root is saved, because the map keys the root under its new name.
                curPath2Resource = mapPaths2Resource(parentResource, res, resourceTemplate);
            }
            else {
                // A child path that sorts before the root, e.g. "/a/x" with root "/web", arrives
                // here with no root yet and fails.
                if (rootName == null) {
                    throw new TranslatableException("No root resource found in JSON array.");
                }

                Resource parentRes = getParentForPath(updatedPath2resMap, path);
                resObject.put("parentId", parentRes.getId().toString());

                String lookupInCurPath = path;
                Resource match = curPath2Resource.get(lookupInCurPath);
                // After a rename, a child path under the new name is also tried under the old one.
                // With old name "web" and new name "web2", skipping 6 characters of "/web2/db"
                // leaves "db", which is looked up as "/web/db".
                if (match == null
                        && lookupInCurPath.startsWith("/" + newResName + "/")) {
                    lookupInCurPath = "/" + oldResName + "/"
                            + lookupInCurPath.substring(newResName.length() + 2);
                    match = curPath2Resource.get(lookupInCurPath);
                }

                // A match makes the call update that resource. With no match, no existingId is set
                // and the path later counts as created.
                if (match != null) {
                    resObject.put("existingId", match.getId());
                }
                
                Resource res = ResourceAPIHelper.getInstance().createResourceFromJSON(resObject,
                        true,
                        true,
                        roleMap);
                resToSync.add(res);
                updatedPath2resMap.put(path, res);
                results.add(res);
            }
        }
        
        // Flushes the saved resources by hand, since flush mode is manual.
        UDTxManagerLookup.get().getSession().flush();
        
        Set<String> createdPathSet = new HashSet<>();
        Set<SecurityResource> secReses = new HashSet<>(updatedPath2resMap.size());
        for (String key : updatedPath2resMap.keySet()) {
            // A path missing from the current-tree map, under the new or the old root name, is
            // new. The root is always present there under "/" plus its new name, so it is never
            // counted as created.
            String lookupKey = key;
            if (!curPath2Resource.containsKey(key) && key.startsWith("/" + newResName + "/")) {
                lookupKey = "/" + oldResName + "/" + key.substring(newResName.length() + 2);
            }
            if (!curPath2Resource.containsKey(lookupKey)) {
                createdPathSet.add(key);
            }
            secReses.add(updatedPath2resMap.get(key).getSecurityResource());
        }
        
        // Team mappings for all touched resources are fetched in one call, then replaced entry by
        // entry as inheritance is fixed.
        Map<SecurityResource, List<ResourceForTeam>> teamMap = FactoryLookup.getSecurityResourceFactory().getResourceTeamMappings(secReses);

        // Paths are walked in sorted order, so a parent's mappings in teamMap are already fixed
        // when its children read them.
        Iterator<String> iter = updatedPath2resMap.navigableKeySet().iterator();
        while (iter.hasNext()) {
            String createdPath = iter.next();
            Resource curRes = updatedPath2resMap.get(createdPath);
            if (curRes.isInheritTeam()) {
                String parentPath = "";
                int splitIndex = createdPath.lastIndexOf("/");
                // For the root, lastIndexOf returns 0, so parentPath stays empty and
                // fixInheritance gets no parent or current mappings.
                if (splitIndex > 0) {
                    parentPath = createdPath.substring(0, splitIndex);
                }

                SecurityResource secResource = curRes.getSecurityResource();
                Resource parentRes = updatedPath2resMap.get(parentPath);
                if (parentPath.equals("")) {
                    teamMap.put(secResource,
                            curRes.fixInheritance(null, null, false));
                }
                else {
                    SecurityResource parentSecRes = parentRes.getSecurityResource();
                    List<ResourceForTeam> parentTeamMappings = teamMap.get(parentSecRes);
                    List<ResourceForTeam> currentTeamMappings = teamMap.get(secResource);
                    teamMap.put(secResource,
                            curRes.fixInheritance(parentTeamMappings,
                                    currentTeamMappings,
                                    false));
                }
            }
        }
        
        for (String createdPath : createdPathSet) {
            Resource curres = updatedPath2resMap.get(createdPath);
            
            // The range from createdPath + "/" to createdPath + "0" holds exactly the keys that
            // start with createdPath + "/", because '0' is the character right after '/'. For
            // "/web/new" it holds "/web/new/a" and "/web/new/a/b".
            Set<String> created = new HashSet<>(updatedPath2resMap.subMap(createdPath + "/", false, createdPath + "0", false).keySet());
            Set<String> childNames = new HashSet<>();
            for (String createdChildPath : created) {
                String trimmed = createdChildPath.substring(createdPath.length() + 1);
                
                // Only direct children are kept: "a" stays, and "a/b" is dropped.
                if (!trimmed.contains("/")) {
                    childNames.add(trimmed);
                }
            }
            
            // Passes the names of the direct children already in the batch and the resource's
            // fixed team mappings.
            curres.createDefaultChildren(childNames, teamMap.get(curres.getSecurityResource()));
        }
        UDTxManagerLookup.get().getSession().flush();

        // Runs only after the second flush, on every resource in the batch, whether created or
        // updated.
        ResourceSyncService.getInstance().syncResources(resToSync);
        return results;
    }

    private Map<String, Resource> mapPaths2Resource(Resource parentResource, Resource res, ResourceTemplate resTemp) {
        Map<String, Resource> tempMap;
        tempMap = getCurrentPath2ResourceMap(parentResource, resTemp);
        // The root can be found under "", "/" and "/" plus its new name, besides any old-name key
        // from the current tree.
        tempMap.put("", res);
        tempMap.put("/", res);
        tempMap.put("/" + res.getName(), res);
		return tempMap;
	}

	private Resource getParentForPath(TreeMap<String, Resource> updatedPath2resMap,
			String path) {
		String parentPath = null;
		// Non-root paths always have a slash past index 0, because entries must end in "/" plus
		// their name and the root case used index 0.
		int splitIndex = path.lastIndexOf("/");
		if (splitIndex > 0) {
		    parentPath = path.substring(0, splitIndex);
		}

		Resource parentRes = updatedPath2resMap.get(parentPath);
		// Fails when the parent path has no entry in this batch, even if that resource already
		// exists.
		if (parentRes == null) {
		    throw new TranslatableException("No parent resource found in JSON array at %s.", parentPath);
		}
		return parentRes;
	}

	private TreeMap<String, JSONObject> getUpdatedPath2ResourceMap() throws JSONException {
        TreeMap<String, JSONObject> resourceMap = new TreeMap<String, JSONObject>();
        for (int i = 0; i < toUpdate.length(); i++) {
            JSONObject resObject = toUpdate.getJSONObject(i);
            String path = resObject.getString("path");
            String name = resObject.getString("name");
            // For example, name "db" fits path "/web/db" but not "/webdb".
            if (!path.endsWith("/" + name)) {
                throw new TranslatableException("Resource named \"%s\" does not match the associated path \"%s\" in batch resource upload.", name, path);
            }

            JSONObject obj = resourceMap.put(path, resObject);
            // A non-null result from put means the path was already taken.
            if (obj != null) {
                throw new TranslatableException("Two resources with same path \"%s\" in batch resource upload.", path);
            }
        }
        return resourceMap;
    }

    private TreeMap<String, Resource> getCurrentPath2ResourceMap(Resource parentResource, ResourceTemplate resTemp) {
        // The listing starts from the resource field, not from the parentResource argument.
        List<Resource> curReses = resourceFactory.getRecursiveChildList(Collections.singletonList(resource), true, resTemp);
        TreeMap<String, Resource> curPath2Resource = new TreeMap<String, Resource>();
        for (Resource res : curReses) {
            String cleanedPath = res.getPath();
            // Paths are made relative to the parent's path, so with parent "/top", "/top/web/db"
            // becomes "/web/db", the form that the batch paths are looked up in.
            if (parentResource != null) {
                cleanedPath = cleanedPath.substring(parentResource.getPath().length());
            }
            
            curPath2Resource.put(cleanedPath, res);
        }
        return curPath2Resource;
    }

}
