/*
 * Builds TransientResource trees from a JSON array of resource descriptions, and turns a transient
 * resource back into a summary JSON object; the injected ResourceFactory is used only to look up
 * roles by name.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.web.rest.resource.ResourceRoleResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TransientResourceFactory {

    private final ResourceFactory resourceFactory;

    public TransientResourceFactory(ResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
        // The field is assigned first, but a null factory still makes construction throw.
        Objects.requireNonNull(resourceFactory);
    }

    /**
     * Produces one top-level resource per array entry, in array order. Entries are not linked to
     * each other, and each resource's default children live only in its own child list.
     */
    public List<TransientResource> createResourcesFromJson(JSONArray resourcesJson, boolean checkPropertyValidity) throws JSONException {
        ArrayList<TransientResource> result = new ArrayList<TransientResource>();
        
        // Role lookups are cached for the duration of one call, so each distinct role name reaches
        // resourceFactory once.
        Map<String, ResourceRole> nameToRole = new HashMap<String, ResourceRole>();
        
        for (int i = 0; i < resourcesJson.length(); i++) {
            JSONObject entry = resourcesJson.getJSONObject(i);
            String name = JSONUtilities.getStringFromJsonObject(entry, "name");
            String description = JSONUtilities.getStringFromJsonObject(entry, "description");
            String roleName = JSONUtilities.getStringFromJsonObject(entry, "roleName");
            String path = JSONUtilities.getStringFromJsonObject(entry, "path");
            JSONObject rolePropertyJson = JSONUtilities.getJsonObjectFromJsonObject(entry, "roleProperties");
            
            TransientResource transientResource = new TransientResource(name, path);
            transientResource.setDescription(description);
            
            ResourceRole role = null;
            
            if (roleName != null) {
                role = nameToRole.get(roleName);
                
                if (role == null) {
                    role = resourceFactory.getResourceRoleForName(roleName);
                    nameToRole.put(roleName, role);
                }
                // An unknown role name ends the whole import with an exception, and no partial
                // list is returned.
                if (role == null) {
                    throw new TranslatableException("Could not find resource role with name %s.",
                            roleName);
                }
                else {
                    //role for import may not have been saved, propsheetdef will be null... use the actual one if found by name
                    transientResource.getPropertiesForRole().setPropSheetDef(role.getPropSheetDef());
                }
            }
            
            // Enforcement is turned off before any role property is added, so with
            // checkPropertyValidity false the added values go in with enforcement already off.
            if (!checkPropertyValidity) {
                transientResource.getPropSheet().disableValidValueEnforcement();
                transientResource.getPropertiesForRole().disableValidValueEnforcement();
            }
            
            transientResource.setRole(role);
            
            if (rolePropertyJson != null) {
                @SuppressWarnings("unchecked")
                Iterator<String> keys = rolePropertyJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every role property value is read with getString, so values are stored as
                    // strings.
                    transientResource.addRoleProperty(key, rolePropertyJson.getString(key));
                }
            }
            
            // Called after the role is set, because a resource without a role gets no default
            // children.
            transientResource.createDefaultChildren();
            result.add(transientResource);
        }

        return result;
    }

    public TransientResource createTransientResource(String name, TransientResource parent) {
        // The child path is the parent path plus "/" plus the name; the child is not added to the
        // parent's child list.
        TransientResource resource = new TransientResource(name, parent.getPath() + "/" + name);
        resource.setParent(parent);
        return resource;
    }
    
    public JSONObject getJson(TransientResource resource) throws Exception {
        // Writes only the name, description, path, role and a fixed transient flag; children,
        // properties and id are left out.
        JSONObject result = new JSONObject();
        result.put("name", resource.getName());
        result.put("description", resource.getDescription());
        result.put("path", resource.getPath());
        result.put("role", ResourceRoleResource.getInstance().toJSON(resource.getRole()));
        result.put("transient", true);
        return result;
    }

}
