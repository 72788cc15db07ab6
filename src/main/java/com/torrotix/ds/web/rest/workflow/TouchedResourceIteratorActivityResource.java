/*
 * Maps touched-resource iterator activities, which hold child activities, between their model and
 * JSON. Display lists the iteration settings and properties, and export writes them with the
 * precondition script. Both fromJSON overloads build the iterator, attach children through the
 * base class, then walk the submitted children to merge properties according to each child's named
 * process. When editing, each process is looked up as the system user. An unreadable one copies
 * properties from the stored iterator, and submitted "****" values are replaced by the previous or
 * default value.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.workflow.activity.TouchedResourceIteratorActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.security.SecurityUser;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class TouchedResourceIteratorActivityResource extends AbstractActivityResource<TouchedResourceIteratorActivity> {
    
    public static TouchedResourceIteratorActivityResource getInstance() {
        return new TouchedResourceIteratorActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(TouchedResourceIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // maxIteration stays a string and failFast becomes a Boolean; each is left out when its
        // property is unset. isIgnoreChildWarnings is always present and defaults to false.
        String maxIterString = target.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }
        String failFast = target.getProperty("failFast");
        if (failFast != null) {
            result.put("failFast", Boolean.valueOf(failFast));
        }
        result.put("isIgnoreChildWarnings", Boolean.parseBoolean(target.getProperty("isIgnoreChildWarnings")));
        
        JSONObject propertiesJson = new JSONObject();
        for (Map.Entry<String, String> property : target.getSafeProperties().entrySet()) {
            propertiesJson.put(property.getKey(), property.getValue());
        }
        result.put("properties", propertiesJson);
        return result;
    }

    @Override
    protected JSONObject getExportJSON(TouchedResourceIteratorActivity target)
            throws Exception {
        // Export writes the display's iteration settings, the precondition script and the
        // properties that import reads, with secure values still encrypted.
        JSONObject result = getBasicJSON(target);
        result.put("preconditionScript", target.getPreconditionScript());
        JSONObject encryptedProperties = new JSONObject();
        for (Map.Entry<String, String> property : target.getRawProperties().entrySet()) {
            encryptedProperties.put(property.getKey(), property.getValue());
        }
        result.put("properties", encryptedProperties);
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "touchedResourceIterator";
    }

    @Override
    protected TouchedResourceIteratorActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        final String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        final String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        // The properties object may be absent; it is null-checked before each iteration below.
        final JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");


        TouchedResourceIteratorActivity result = new TouchedResourceIteratorActivity(name, preconditionScript);
        // Unlike import, these are set unconditionally, so an absent failFast or maxIteration is
        // stored as whatever the JSON helper returns for a missing key.
        result.setProperty("failFast", JSONUtilities.getStringFromJsonObject(activityJsonObject,
            "failFast"));
        result.setProperty("maxIteration",
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration"));
        result.setProperty("isIgnoreChildWarnings",
            activityJsonObject.optString("isIgnoreChildWarnings", "false"));
        result.setName(name);
        // Children are attached first, and the loop below only merges properties onto the iterator
        // itself without changing the children.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        
        // The properties object belongs to the iterator, not the child, so the same entries are
        // re-applied for every child. Only the process that decides secure names and defaults
        // changes per child, and the last child wins any overlapping write.
        JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "children");
        for (int i=0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            String processName = JSONUtilities.getStringFromJsonObject(child, "processName");
            // The lookup switches to the system user so that an unreadable process is still found,
            // and the finally block restores the caller even if getProcess throws.
            SecurityUser currentUser = UserLookup.getUser();
            SecuredPersistentProcess process = null;
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                process = getProcessFactory().getProcess(processName);
            } finally {
                UserLookup.setUser(currentUser);
            }
            if (process != null && !process.hasRead()) {
                // user does not have read access; copy properties from the existing activity
                
                Activity rootActivity = existingActivityGraph.getRootActivity();
                // The id is the iterator's own, so the match is the stored iterator. Its full
                // property map, secure flags included, is copied over the values set above.
                String existingActivityId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "id");
                if (rootActivity != null && !StringUtil.isEmpty(existingActivityId)) {
                    Activity existingActivity = rootActivity.getDescendantWithId(UUIDUtil.fromString(existingActivityId));
                    if (existingActivity != null && existingActivity instanceof TouchedResourceIteratorActivity) {
                        Map<String, String> existingProperties = existingActivity.getProperties();
                        for (String key : existingProperties.keySet()) {
                            if (existingActivity.isPropertySecure(key)) {
                                result.registerSecureProperty(key);
                            }
                            result.setProperty(key, existingProperties.get(key));
                        }
                    } else {
                        // With no stored iterator, root or id to copy from, assertRead is called
                        // to refuse the edit; if it returns, the loop moves on to the next child.
                        process.assertRead();
                    }
                } else {
                    process.assertRead();
                }
            } else {
                // Secure names are registered without a prefix here, so a secure property port is
                // tracked as port, unlike the p:port form used for run-process steps.
                for (String propertyName : getSecurePropertyNames(activityJsonObject, process)) {
                    result.registerSecureProperty(propertyName);
                }
                
                if (properties != null) {
                    Iterator<?> submittedPropertyIterator = properties.keys();
                    while (submittedPropertyIterator.hasNext()) {
                        String propertyName = (String) submittedPropertyIterator.next();
                        String propValue = properties.getString(propertyName);
                        // A value of exactly "****" with an existing graph counts as unchanged and
                        // is replaced via getPreviousSecureValue; any other value is stored as
                        // given.
                        if (existingActivityGraph != null && StringUtils.equals(propValue, "****")) {
                            propValue = getPreviousSecureValue(activityJsonObject, existingActivityGraph, process, propertyName);
                        }

                        result.setProperty(propertyName, propValue);
                    }
                }
            }
        }
        return result;
    }
    
    @Override
    protected TouchedResourceIteratorActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        final String actName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        final String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        
        TouchedResourceIteratorActivity result = new TouchedResourceIteratorActivity(actName, preconditionScript);
        result.setName(actName);
        
        JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");
        String failFast = JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast");
        // Empty settings stay unset on import, so getBasicJSON later omits them.
        if (!StringUtils.isEmpty(failFast)) {
            result.setProperty("failFast", failFast);
        }
        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }
        result.setProperty("isIgnoreChildWarnings", 
            activityJsonObject.optString("isIgnoreChildWarnings", "false"));

        // The no-graph counterpart of setChildrenFromJSON; children are attached before properties
        // are merged.
        importChildrenFromJSON(result, activityJsonObject);

        JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "children");
        for (int i=0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            String processName = JSONUtilities.getStringFromJsonObject(child, "processName");
            // Import looks each process up as the current user with no read check. A null process
            // registers no secure names.
            SecuredPersistentProcess process = FactoryLookup.getProcessFactory().getProcess(processName);
            
            for (String propertyName : getSecurePropertyNames(activityJsonObject, process)) {
                result.registerSecureProperty(propertyName);
            }
            
            if (properties != null) {
                Iterator<?> submittedPropertyIterator = properties.keys();
                while (submittedPropertyIterator.hasNext()) {
                    String propertyName = (String) submittedPropertyIterator.next();
                    // Import does no "****" substitution, so a masked value is stored literally.
                    String propValue = properties.getString(propertyName);

                    result.setProperty(propertyName, propValue);
                }
            }
        }
        return result;
    }
    
    /**
     * Scans the iterator's submitted properties and keeps the names whose definition on the
     * process's property sheet is secure. A null process, a missing properties object or a name
     * without a definition adds nothing; for example, submitted keys a and b where only b is
     * defined secure yields {b}.
     */
    protected Set<String> getSecurePropertyNames(JSONObject activityJsonObject, PersistentProcess process) {
        Set<String> result = new HashSet<>();
        JSONObject propertiesJsonObject = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");
        if (process != null && propertiesJsonObject != null) {
            Iterator<?> propertyIterator = propertiesJsonObject.keys();
            while (propertyIterator.hasNext()) {
                String propertyName = (String) propertyIterator.next();
                PropDef propDef = process.getPropSheetDef().getPropDef(propertyName);
                
                if (propDef != null && propDef.isSecure()) {
                    result.add(propertyName);
                }
            }
        }
        return result;
    }
    
    private String getPreviousSecureValue(
            JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph,
            PersistentProcess process,
            String propertyName) {

        String result = null;
        
        // The value is first taken from the stored activity with the submitted id; with no id, or
        // no stored value, it falls back to the process's definition default.
        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "id");
        if (id != null) {
            Activity originalActivity = existingActivityGraph.getRootActivity().getDescendantWithId(id);
            if (originalActivity != null) {
                result = originalActivity.getProperty(propertyName);
            }
        }
        
        // The default is used only when the stored activity gave null, so a stored null and a
        // default of 10 returns 10.
        if (result == null && process != null) {
            PropDef propDef = process.getPropSheetDef().getPropDef(propertyName);
            if (propDef != null) {
                result = propDef.getDefaultValue();
            }
        }
        
        return result;
    }
    
    /**
     * Resolved from FactoryLookup on every call; the import overload calls FactoryLookup directly
     * instead.
     */
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
