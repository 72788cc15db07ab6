/*
 * Holds a named task with a path, an approval type and an ordered list of role/resource selectors,
 * and converts it to and from JSON using the keys name, path, approvalType and selectors. fromJSON
 * uses the private no-arg constructor and fills the fields directly, so approvalType keeps
 * whatever the JSON supplied. The public constructor instead sets it to "Any". toJSON always
 * writes a selectors array, even an empty one, so its output can be read back by fromJSON.
 */
package com.torrotix.ds.web.rest.migration;

import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MigrationTask {
    
    private static class Selector {
        /**
         * Arguments are taken resource first, then role id; fromJSON and addSelector reorder their
         * own values to match this.
         */
        private Selector(String envId, String roleId) {
            this.resource = envId;
            this.roleId = roleId;
        }
        private String resource;
        private String roleId;
    }
    
    public static MigrationTask fromJSON(JSONObject json) throws JSONException {
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String path = JSONUtilities.getStringFromJsonObject(json, "path");
        String type = JSONUtilities.getStringFromJsonObject(json, "approvalType");
        JSONArray selectors = JSONUtilities.getJsonArrayFromJsonObject(json, "selectors");
        MigrationTask result = new MigrationTask();
        result.name = name;
        result.path = path;
        result.approvalType = type;
        // A missing selectors key leaves the list empty; each array element must be an object, or
        // getJSONObject throws JSONException.
        if(selectors != null) {
            for(int i = 0; i < selectors.length(); i++) {
                JSONObject entryJson = selectors.getJSONObject(i);
                String roleId = JSONUtilities.getStringFromJsonObject(entryJson, "roleId");
                String resource = JSONUtilities.getStringFromJsonObject(entryJson, "resource");
                result.selectors.add(new Selector(resource, roleId));
            }
        }
        return result;
    }
    
    public static JSONObject toJSON(MigrationTask task) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", task.name);
        result.put("path", task.path);
        result.put("approvalType", task.getApprovalType());
        JSONArray selectorJson = new JSONArray();
        for(Selector roleApproval : task.selectors) {
            JSONObject selector = new JSONObject();
            selector.put("roleId", roleApproval.roleId);
            selector.put("resource", roleApproval.resource);
            selectorJson.put(selector);
        }
        result.put("selectors", selectorJson);
        return result;
    }
    
    private String name;
    private String path;
    private String approvalType;
    private List<Selector> selectors = new ArrayList<>();
    
    
    public MigrationTask(String name, String path) {
        this.name = name;
        this.path = path;
        // This default applies only to tasks built in code, not to tasks read through fromJSON.
        this.approvalType = "Any";
    }
    
    private MigrationTask() {}
    
    public String getName() {
        return name;
    }
    
    public String getPath() {
        return path;
    }
    
    public String getApprovalType() {
        return approvalType;
    }
    
    public void setApprovalType(String type) {
        this.approvalType = type;
    }
    
    public void addSelector(String roleId, String resource) {
        selectors.add(new Selector(resource, roleId));
    }
    
    public void clearSelectors() {
        // Swaps in a new list rather than clearing the existing one in place.
        selectors = new ArrayList<>();
    }
    
}
