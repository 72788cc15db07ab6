/*
 * Converts run-process workflow activities between their model and JSON for display, export and
 * saving, and adds child-request details to trace output. The base class drives these hooks.
 * getBasicJSON and getExportJSON build the per-type fields, and traceToJSON decorates a trace. The
 * two fromJSON overloads rebuild an activity, one against an existing graph when editing and one
 * from scratch when importing. When editing, the named process is looked up as the system user,
 * and a caller who cannot read it only gets to update the stored activity in place.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.security.SecurityUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * The Class RunProcessActivityResource.
 */
public class RunProcessActivityResource extends AbstractRunProcessActivityResource<RunProcessActivity> {
    
    /**
     * Each call returns a new instance; no state is kept between calls beyond the static logger.
     */
    public static RunProcessActivityResource getInstance() {
        return new RunProcessActivityResource();
    }
    
    private static final Logger log = Logger.getLogger(RunProcessActivityResource.class);
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        // A childRequestId property on the trace marks a started child request; without it only
        // the base JSON is returned.
        String requestId = activityTrace.getPropertyValue("childRequestId");
        if (requestId != null) {
            try {
                ProcessRequest request = 
                    FactoryLookup.getProcessRequestFactory()
                        .getProcessRequest(UUIDUtil.fromString(requestId));
                // The id is added only after the lookup returns without throwing, so when the
                // lookup throws IllegalArgumentException the JSON carries no childRequestId.
                json.put("childRequestId", requestId);
                
                WorkflowMetadata md = request.getMetadata();
                
                // add workflow warnings
                if (!activityTrace.isIgnoreChildWarnings() && md != null) {
                    json.put("warningCount", md.getWarningCount());
                }
            }
            catch (IllegalArgumentException e) {
                // A missing request is logged and tolerated so the rest of the trace still
                // renders; other exception types propagate to the caller.
                log.warn("Process request " + requestId + " does not exist. It may have been deleted.", e);
            }
        }

        return json;
    }

    @Override
    protected JSONObject getBasicJSON(RunProcessActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // The linked process's current name is preferred; the stored name is used when getProcess
        // returns null.
        PersistentProcess process = target.getProcess();
        if (process != null) {
            result.put("processName", process.getName());
        } else {
            result.put("processName", target.getProcessName());
        }
        result.put("resourcePath", target.getProperty("resourcePath"));
        // parseBoolean maps an unset property to false, so the key is always present in the
        // output.
        result.put("isIgnoreChildWarnings", Boolean.parseBoolean(target.getProperty("isIgnoreChildWarnings")));
        
        JSONObject propertiesJson = new JSONObject();
        // Display copies getSafeProperties, while export below copies getRawProperties; entries
        // are copied unchanged.
        for (Map.Entry<String, String> property : target.getSafeProperties().entrySet()) {
            propertiesJson.put(property.getKey(), property.getValue());
        }
        result.put("properties", propertiesJson);
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(RunProcessActivity target) throws Exception {
        JSONObject result = new JSONObject();
        PersistentProcess process = target.getProcess();
        if (process != null) {
            // trimToEmpty turns a null name into an empty string, so the exported processName is
            // never null.
            result.put("processName", StringUtils.trimToEmpty(process.getName()));
        } else {
            result.put("processName", StringUtils.trimToEmpty(target.getProcessName()));
        }
        result.put("resourcePath", target.getProperty("resourcePath"));
        result.put("isIgnoreChildWarnings", Boolean.parseBoolean(target.getProperty("isIgnoreChildWarnings")));
        
        JSONObject encryptedProperties = new JSONObject();
        for (Map.Entry<String, String> property : target.getRawProperties().entrySet()) {
            encryptedProperties.put(property.getKey(), property.getValue());
        }
        result.put("properties", encryptedProperties);
        return result;
    }
    
    @Override
    protected String getSimpleType() {
        // Type identifier this resource reports to the base class.
        return "runProcess";
    }

    @Override
    protected RunProcessActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String processName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "processName");
        String resourcePath = JSONUtilities.getStringFromJsonObject(activityJsonObject, "resourcePath");
        
        // The lookup runs as the system user so that a process the caller cannot read is still
        // found. The finally block restores the caller's identity even if getProcess throws.
        SecurityUser currentUser = UserLookup.getUser();
        SecuredPersistentProcess process = null;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            process = getProcessFactory().getProcess(processName);
        } finally {
            UserLookup.setUser(currentUser);
        }
        
        RunProcessActivity result;
        // A found process without read access takes the reuse path. The caller may only change the
        // name and resource path, and the stored process and properties stay as they are.
        if (process != null && !process.hasRead()) {
            String processId = process.getId().toString();
            Activity rootActivity = existingActivityGraph.getRootActivity();
            String existingActivityId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "id");
            // Without a root activity or a submitted id there is nothing to reuse, so assertRead
            // is called to reject the request.
            if (rootActivity != null && !StringUtil.isEmpty(existingActivityId)) {
                Activity existingActivity = rootActivity.getDescendantWithId(UUIDUtil.fromString(existingActivityId));
                if (existingActivity != null && existingActivity instanceof RunProcessActivity) {
                    // Pointing the step at a different process than the stored processId also
                    // calls assertRead; the RuntimeException is thrown only if assertRead returns.
                    if (!existingActivity.getProperty("processId").equals(processId)) {
                        process.assertRead();
                        throw new RuntimeException("BUG: reached unreachable code");
                    }
                    result = (RunProcessActivity) existingActivity;
                    result.setName(name);
                    result.setProperty("resourcePath", resourcePath);
                } else {
                    process.assertRead();
                    throw new RuntimeException("BUG: reached unreachable code");
                }
            } else {
                process.assertRead();
                throw new RuntimeException("BUG: reached unreachable code");
            }
        } else {
            // Readable processes and names that did not resolve (process is null here) build a new
            // activity from the submitted JSON, with the existing graph passed along for property
            // resolution.
            Map<String, String> properties = resolvePropertyValuesFromJson(activityJsonObject, process, existingActivityGraph);
            result = new RunProcessActivity(name, process, resourcePath, properties);
            for (String securePropName : getSecurePropertyNames(activityJsonObject, process)) {
                // Secure names get a "p:" prefix, so a secure property named port is registered as
                // p:port.
                result.registerSecureProperty("p:" + securePropName);
            }
        }
        // This runs on both paths, so even a reused activity takes the submitted flag; a missing
        // key stores "false".
        result.setProperty("isIgnoreChildWarnings", activityJsonObject.optString("isIgnoreChildWarnings", "false"));
        return result;
    }
    
    @Override
    protected RunProcessActivity fromJSON(JSONObject activityJsonObject) {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String processName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "processName");
        String resourceName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "resourcePath");
        // Import looks the process up as the current user rather than the system user. It fails
        // with a translatable error when no process has that name, and it never reuses an existing
        // activity.
        SecuredPersistentProcess process = getProcessFactory().getProcess(processName);
        if (process == null) {
            throw new TranslatableException("Generic process with name '%s' does not exist.", processName);
        }
        // No existing graph exists on import, so null is passed.
        Map<String, String> properties = resolvePropertyValuesFromJson(activityJsonObject, process, null);
        RunProcessActivity result = new RunProcessActivity(name, process, resourceName, properties);
        for (String securePropName : getSecurePropertyNames(activityJsonObject, process)) {
            result.registerSecureProperty("p:" + securePropName);
        }
        result.setProperty("isIgnoreChildWarnings", activityJsonObject.optString("isIgnoreChildWarnings", "false"));
        return result;
    }
    
    /**
     * Resolved from FactoryLookup on each call rather than cached in a field.
     */
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
