/*
 * Resolves the property values submitted with a run-process activity, putting stored secure values
 * back when the client returns the masked string. resolvePropertyValuesFromJson reads the
 * properties object (under "properties" unless another key is given), and the helper copies each
 * entry, checking it against the process's property definitions. For a secure definition whose
 * submitted value is exactly "****", getPreviousSecureValue looks up the value held by the
 * matching activity in the existing graph, or the definition's default. getSecurePropertyNames
 * reports which submitted names the process defines as secure.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.AbstractRunProcessActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;

abstract public class AbstractRunProcessActivityResource<T extends AbstractRunProcessActivity> extends AbstractActivityResource<T> {

    protected Map<String, String> resolvePropertyValuesFromJson(JSONObject activityJsonObject, PersistentProcess process, ActivityGraph existingActivityGraph){
        return resolvePropertyValuesFromJson(activityJsonObject, process, existingActivityGraph, "properties");
    }

    protected Map<String, String> resolvePropertyValuesFromJson(JSONObject activityJsonObject, PersistentProcess process, ActivityGraph existingActivityGraph, String propertiesJsonObjectKey) {
        // When the key is absent the result is an empty map, never null.
        Map<String, String> result = new HashMap<String, String>();
        JSONObject propertiesJsonObject = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, propertiesJsonObjectKey);
        if (propertiesJsonObject != null) {
            result = resolvePropertyValuesFromJsonHelper(activityJsonObject, process, existingActivityGraph, propertiesJsonObject);
        }
        return result;
    }
    protected Map<String, String> resolvePropertyValuesFromJsonHelper(JSONObject activityJsonObject, PersistentProcess process, ActivityGraph existingActivityGraph, JSONObject propertiesJsonObject) {
        Map<String, String> result = new HashMap<String, String>();
        Iterator<?> propertyIterator = propertiesJsonObject.keys();
        while (propertyIterator.hasNext()) {
            String propertyName = (String) propertyIterator.next();
            String propValue = JSONUtilities.getStringFromJsonObject(propertiesJsonObject, propertyName);
            
            // Without a process, a matching definition or an existing graph, the submitted value,
            // mask included, is kept as is.
            if (process != null) {
                
                PropDef propDef = process.getPropDefInTreeByName(propertyName, null);
                if (propDef != null) {
                    if (propDef.isSecure() && existingActivityGraph != null) {
                        // Only an exact match of the mask triggers a lookup; any other value is
                        // taken as a new value and stored unchanged.
                        if (StringUtils.equals(propValue, "****")) { // since the property is secure and the value is a masked string, look up the stored value
                            String newPropValue = getPreviousSecureValue(activityJsonObject, existingActivityGraph, process, propertyName, propDef);
                            // If the lookup finds nothing or an empty string, the mask itself
                            // stays in the result.
                            if (!StringUtil.isEmpty(newPropValue)) { 
                                propValue = newPropValue;
                            }
                        }
                    }
                }
            }
            // Every submitted key appears in the result, whether or not the process defines it.
            result.put(propertyName, propValue);
        }        
        return result;
    }
    
    /**
     * Returns an empty set when there is no process or no properties object; names without a
     * definition are never included.
     */
    protected Set<String> getSecurePropertyNames (JSONObject activityJsonObject, PersistentProcess process) {
        Set<String> result = new HashSet<String>();
        JSONObject propertiesJsonObject = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");
        if (process != null && propertiesJsonObject != null) {
            Iterator<?> propertyIterator = propertiesJsonObject.keys();
            while (propertyIterator.hasNext()) {
                String propertyName = (String) propertyIterator.next();
                PropDef propDef = process.getPropDefInTreeByName(propertyName, null);
                if (propDef != null) {
                    if (propDef.isSecure()) {
                        result.add(propertyName);
                    }
                }
            }
        }
        return result;
    }
    
    private String getPreviousSecureValue(JSONObject activityJsonObject, ActivityGraph existingActivityGraph, PersistentProcess process, String propertyName, PropDef propDef) {
        String result = null;
        
        // The old activity is matched by id first and then by name, and the stored value is read
        // under the "p:" prefix.
        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "id");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        if (id != null) {
            Activity originalActivity = existingActivityGraph.getRootActivity().getDescendantWithId(id);
            if (originalActivity != null) {
                result = originalActivity.getProperty("p:" + propertyName);
            }
        }
        // The name lookup also runs when the id matched an activity that holds no such property.
        if (result == null && name != null) {
            Activity rootActivity = existingActivityGraph.getRootActivity();
            if (rootActivity != null ) {
                Activity originalActivity = rootActivity.getDescendantWithName(name);
                if (originalActivity != null) {
                    result = originalActivity.getProperty("p:" + propertyName);
    
                }
            }
        }
        if (result == null) { // fall back to the property definition's default value
            if (process != null) {
                result = propDef.getDefaultValue();
            }
        }
        
        return result;
    }
    
}
