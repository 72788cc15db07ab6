/*
 * Shared server logic for CLI process resources of one process type T; subclasses supply the
 * process factory, the entity class and the URL used to resolve HTTP-backed property values.
 * saveProcess creates, copies or renames a process, then replaces its description, property
 * definitions and property values. saveActivities, setPropDef and deletePropDef guard edits by
 * comparing a client-supplied version with the process's relative version. getBasicJSON and
 * getExtendedJSON build the JSON views, and the extended view also gathers the properties and
 * secrets that plugin steps still need.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.secret.ExternalSecretPromptFinder;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.process.AbstractGlobalProcessFactory;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.security.SecurityResource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractProcessResourceHelper<T extends SecuredPersistentProcess> extends SecuredResource<T> {
    private static final Logger log = Logger.getLogger(AbstractProcessResourceHelper.class);

    /**
     * Accepted values of the processType argument of getFullPropertyContextNamesForProcess; each
     * template variant resolves the same way as its non-template kind.
     */
    private static final String APPLICATION_PROCESS_TYPE = "application";
    private static final String APPLICATION_TEMPLATE_PROCESS_TYPE = "applicationTemplate";
    private static final String COMPONENT_PROCESS_TYPE = "component";
    private static final String COMPONENT_TEMPLATE_PROCESS_TYPE = "componentTemplate";
    private static final String GENERIC_PROCESS_TYPE = "generic";
    private static final String EXTERNAL_PROCESS_TYPE = "externalType";
    
    /**
     * Factory for the concrete process kind; nearly every load, create, copy and save here goes
     * through it.
     */
    abstract AbstractGlobalProcessFactory<T> getProcessFactory();

    /**
     * Passed to createSecurityResource when saveProcess makes a new process.
     */
    abstract Class<T> getEntityClass();

    @Override
    public JSONObject getBasicJSON(T target) throws Exception {
        // Summary view: identity, security resource, version data from the persistence record, and
        // the current property values.
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("securityResourceId", target.getSecurityResourceId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("path", target.getPersistenceData().getPath());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("commit", target.getPersistenceData().getCommit());
        result.put("properties", PropSheetResource.getInstance().getPropValues(target.getPropSheet()));

        return result;
    }

    @Override
    public UDSecured getSecuredById(UUID id) {
        // Lets security checks resolve a process by id through the same factory.
        return getProcessFactory().getProcess(id);
    }

    /**
     * Loads the given version and calls getUpgradedCommand on every plugin step below the root;
     * the return value is discarded, so only the call's effect on each step matters. A graph with
     * no root activity is returned unchanged.
     */
    public T getProcessWithPluginUpgrade(UUID processId, int version) {
        T process = getProcessFactory().getProcess(processId, version);

        Activity rootActivity = process.getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            for (Activity activity : rootActivity.getDescendantsWithClass(PluginCommandActivity.class)) {
                PluginCommandActivity pca = (PluginCommandActivity) activity;
                pca.getUpgradedCommand(pca.getPluginCommand());
            }
        }
        return process;
    }

    /**
     * Picks the factory and the property-context mapping by processType. Application and component
     * kinds use their own factories, generic uses this helper's factory, and the external type
     * uses the external approval factory with the generic mapping. Any other string, including
     * null, throws.
     */
    public PropertyContext getFullPropertyContextNamesForProcess(String processType, UUID processId) {
        PropertyContext propContext = null;
        PersistentProcess process = null;
        if (APPLICATION_PROCESS_TYPE.equals(processType) || APPLICATION_TEMPLATE_PROCESS_TYPE.equals(processType)) {
            process = getApplicationProcessFactory().getApplicationProcessForId(processId);
            propContext = PropertyContextHelper.getInstance().mapPropertyContextForApplicationProcessAutocomplete((ApplicationProcess) process);
        }
        else if (COMPONENT_PROCESS_TYPE.equals(processType) || COMPONENT_TEMPLATE_PROCESS_TYPE.equals(processType)) {
            process = getComponentProcessFactory().getComponentProcessForId(processId);
            propContext = PropertyContextHelper.getInstance().mapPropertyContextForComponentProcessAutocomplete((ComponentProcess) process);
        }
        else if (GENERIC_PROCESS_TYPE.equals(processType)) {
            process = getProcessFactory().getProcess(processId);
            propContext = PropertyContextHelper.getInstance().mapPropertyContextForGenericProcessAutocomplete(process);
        }
        else if (EXTERNAL_PROCESS_TYPE.equals(processType)) {
            process = FactoryLookup.getExternalApprovalFactory().getProcess(processId);
            propContext = PropertyContextHelper.getInstance().mapPropertyContextForGenericProcessAutocomplete(process);
        }
        else {
            throw new TranslatableException("Unsupported Process Type: " + processType);
        }

        return propContext;
    }

    public SecuredPersistentProcess saveProcess(JSONObject submittedJson) throws Exception {
        // With no existingId a new process is made, copied from copyId when one is given. With an
        // existingId the name is validated and set, and the team mappings are saved. Either way
        // the description, definitions and values are then applied.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        String name = submittedJson.optString("name");
        String description = submittedJson.optString("description");
        // Used only when the submitted properties leave workingDir unset.
        String workingDir = submittedJson.optString("workingDir", "${p:resource/work.dir}/${p:process.name}");
        // A missing processVersion reads as 0, which makes setPropDef skip its version check.
        int processVersion = submittedJson.optInt("processVersion");
        JSONArray teamMappings = submittedJson.optJSONArray("teamMappings");

        // Checked before any lookup or creation, so an empty or missing name changes nothing.
        if (StringUtils.isEmpty(name)) {
            throw new RuntimeException("Name is required for the process."); // TODO i18n
        }

        SecuredPersistentProcess process;

        if (existingId == null) {
            UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");

            SecurityResource resource = createSecurityResource(getEntityClass(), getProcessFactory(), submittedJson, "teamMappings", name);

            if (copyId != null) {
                SecuredPersistentProcess copy = getProcessFactory().getProcess(copyId);
                process = getProcessFactory().copyProcess(name, copy, resource);
            }
            else {
                process = getProcessFactory().createProcess(name, resource);
            }
        }
        else {
            process = getProcessFactory().getProcess(existingId);
            // If validation throws, the loaded process keeps its old name.
            getProcessFactory().validateProcessName(name, process);
            process.setName(name);
            ProcessResource.getInstance().saveTeamMappings(process, teamMappings);
        }

        process.setDescription(description);

        JSONArray propDefs = submittedJson.optJSONArray("propDefs");
        // Definitions are only added or updated here, never removed, so an absent propDefs leaves
        // the existing ones as they are.
        if (propDefs == null) {
            propDefs = new JSONArray();
        }
        for (int i = 0; i < propDefs.length(); i++) {
            JSONObject prop = propDefs.getJSONObject(i);
            setPropDef(process, processVersion, prop);
        }

        PropSheet procPs = process.getPropSheet();

        setupProcessPropSheet(submittedJson, workingDir, procPs);

        return process;
    }

    /**
     * The sheet is emptied, then refilled from "properties". That value may be a JSON object of
     * name-to-value pairs or an array handed to importProperties; Jettison's opt accessors return
     * null for the other shape, so only one branch runs.
     */
    private void setupProcessPropSheet(JSONObject submittedJson, String workingDir, PropSheet procPs) throws Exception {
        // clear all property values
        procPs.clear();

        // fill in the new values
        JSONObject propsObj = submittedJson.optJSONObject("properties");
        if (propsObj != null) {
            Iterator<?> keys = propsObj.keys();
            while (keys.hasNext()) {
                String propertyName = (String) keys.next();
                // optString gives the string form of non-string values.
                String value = propsObj.optString(propertyName);
                procPs.setPropValue(propertyName, value);
            }
        }
        JSONArray propsArr = submittedJson.optJSONArray("properties");
        if (propsArr != null){
            PropSheetResource.getInstance().importProperties(procPs, propsArr);
        }

        // Applied last so a submitted workingDir wins; with none anywhere the sheet gets
        // "${p:resource/work.dir}/${p:process.name}".
        if (procPs.getPropValue("workingDir") == null) {
            procPs.setPropValue("workingDir", workingDir);
        }
    }

    public Response saveActivities(UUID processId, int processVersion, String input)
            throws Exception {
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        process.assertAction("Edit Basic Settings");

        Response response;
        // A version of -1 skips the check; otherwise it must equal the current relative version.
        // For example, a client that opened version 3 while the process is now at 4 gets 409
        // Conflict, and nothing is saved.
        if (processVersion == -1 || process.getPersistenceData().getRelativeVersion() == processVersion) {
            JSONObject submittedJson = new JSONObject(input);
            // Empty when the request has no comment.
            String comment = submittedJson.optString("comment");
            getProcessFactory().saveActivities(process, submittedJson, comment);
            response = Response.ok().build();
        }
        else {
            response = Response.status(Response.Status.CONFLICT).build();
        }

        return response;
    }

    public void deletePropDef(int processVersion, UUID processId, String propName) {
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        process.assertAction("Manage Properties");

        // Unlike setPropDef, there is no value that skips this check; the version must always
        // match exactly.
        if (processVersion != process.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + processVersion + ", " + process.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Property not removed. This process has been modified since you opened it. Refresh the page before making changes.");
        }

        PropSheetDef group = process.getPropSheetDef();
        PropDef propDef = group.getPropDef(propName);
        // An unknown name is not an error; the process is still marked dirty.
        if (propDef != null) {
            group.removePropDef(propDef);
        }

        process.getPersistenceData().setDirty(true);
    }

    public void setPropDef(SecuredPersistentProcess process, int processVersion, JSONObject submittedJson) throws JSONException {
        // A processVersion of 0 skips the check; saveProcess passes 0 when its request has no
        // processVersion.
        if (processVersion != 0 && process.getPersistenceData().getRelativeVersion() != processVersion) {
            log.trace("Version mismatch: " + processVersion + ", " + process.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Property not added. This process has been modified since you opened it. Refresh the page before making changes.");
        }

        PropSheetDef group = process.getPropSheetDef();
        // Finds a matching definition in the group or creates one, then overwrites its fields from
        // the JSON.
        PropDef propDef = PropDefAPIHelper.getInstance().getOrCreatePropDefInGroup(group, submittedJson);

        getPropDefResource().setValuesFromJSON(propDef, submittedJson);

        process.getPersistenceData().setDirty(true);
    }

    public JSONArray getAllProcesses() throws Exception {
        // Each process is rendered with the basic and security JSON formats.
        return toJSON(getProcessFactory().getAllProcesses(), new JSONOutputFormatter[] { JSONOutputType.BASIC, JSONOutputType.SECURITY });
    }

    /**
     * Base URL that this process's HTTP-backed property definitions are pointed at in
     * getExtendedJSON.
     */
    abstract String getTestHttpValuesUrl(T target);

    @Override
    public JSONObject getExtendedJSON(T target) throws Exception {
        // Detailed view: activity tree, property sheet definition with its definitions, plugin
        // inputs still unfilled, and extended security.
        JSONObject result = new JSONObject();

        ActivityGraph graph = target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity));
        }

        PropSheetDef propSheetDef = target.getPropSheetDef();
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(propSheetDef, JSONOutputType.BASIC));
        result.put("propDefs", PropSheetDefResource.getInstance().getPropDefs(propSheetDef));

        String testHttpValuesUrl = getTestHttpValuesUrl(target);
        // Adds the process-specific resolve URL to the stored propSheetDef object and stores it
        // again under the same key.
        result.put("propSheetDef", result.getJSONObject("propSheetDef").put("resolveHttpValuesUrl", testHttpValuesUrl));
        for (int i = 0; i < result.getJSONArray("propDefs").length(); i++) {
            JSONObject propDef = result.getJSONArray("propDefs").getJSONObject(i);
            String resolveHttpValuesUrl = propDef.optString("resolveHttpValuesUrl");
            // Only definitions pointing at the generic property-sheet endpoint are rewritten to
            // the process URL plus the property name; for example, a definition named region gets
            // testHttpValuesUrl + "/region".
            if (resolveHttpValuesUrl != null && resolveHttpValuesUrl.contains("property/propSheetDef/")) {
                propDef.put("resolveHttpValuesUrl", testHttpValuesUrl + "/" + propDef.getString("name"));
            }
        }

        // Both unfilled lists appear only when the process has a root activity.
        if (activity != null) {
            JSONArray unfilledProperties = new JSONArray();
            Set<SecretPrompt> unfilledSecrets = new HashSet<>();

            // A tree named after the root activity collects the unfilled property definitions of
            // every plugin step beneath it, then is flattened into one array.
            PropSheetDefTree pluginActivityPropDefTree =
                new PropSheetDefTree(activity.getName(), PropSheetDef.create());

            for (PluginCommandActivity pluginChild :
                activity.getDescendantsWithClass(PluginCommandActivity.class)) {
                pluginActivityPropDefTree.addPropSheetDefTree(pluginChild.getUnfilledProperties());
                // The set drops prompts that are equal across plugin steps.
                unfilledSecrets.addAll(pluginChild.getUnfilledSecrets());
            }
            JSONArray properties = PropSheetDefTreeResource.getInstance().
                getFlatPropDefArray(pluginActivityPropDefTree);
            for (int i = 0; i < properties.length(); i++) {
                unfilledProperties.put(properties.getJSONObject(i));
            }
            result.put("unfilledProperties", unfilledProperties);

            ExternalSecretPromptFinder finder = new ExternalSecretPromptFinder();
            // Secret prompts also come from the default values of the process's own property
            // definitions, and each default may yield zero or more prompts.
            Stream<SecretPrompt> stream = propSheetDef.getPropDefList().stream()
                .map(PropDef::getDefaultValue)
                .flatMap(finder::getSecretPrompts);
            
            // Prompts found in defaults come first, followed by those from plugin steps.
            result.put("unfilledSecrets",
                Stream.concat(stream, unfilledSecrets.stream())
                      // TODO: prevent duplicates
                      .map(SecretPrompt::toJSON)
                      .collect(JSONUtilities.arrayCollector())
            );
        }
        result.put("extendedSecurity", getExtendedSecurityJSON(target));
        return result;
    }

    public PropDefResource getPropDefResource() {
        return PropDefResource.getInstance();
    }

    /**
     * Used only by the application and component branches of
     * getFullPropertyContextNamesForProcess.
     */
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
}
