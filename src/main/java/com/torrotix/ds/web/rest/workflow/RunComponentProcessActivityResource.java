/*
 * Converts run-component-process workflow activities between their model objects and JSON for the
 * REST layer. It covers four cases: traces of executed activities, the basic editor view, the
 * export document, and import from JSON. traceToJSON adds to the parent's trace JSON by reading
 * the ID properties recorded on the trace and restoring the linked request, process, version,
 * component or resource while running as the system user. getExportJSON writes names instead of ID
 * properties, so the fromJSON overloads can rebuild an activity by looking up its component,
 * template and process by name. Those overloads then resolve saved and draft property values,
 * construct the activity and register its secure properties. The component factory and process
 * resource are fetched once in the constructor, while the template and process factories are
 * fetched from FactoryLookup on each use.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.ComponentTemplateResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Overrides the hooks of AbstractRunProcessActivityResource for RunComponentProcessActivity, and
 * tags the activity type as "componentProcess" through getSimpleType.
 */
public class RunComponentProcessActivityResource extends AbstractRunProcessActivityResource<RunComponentProcessActivity> {
    private static final Logger log = Logger.getLogger(RunComponentProcessActivityResource.class);
    /**
     * Used only by the ID-less fromJSON overload, which gets or creates ghosted components by
     * name.
     */
    private final ComponentFactory componentFactory;
    
    private final ComponentProcessResource componentProcessResource;
    
    /**
     * Each call builds a new instance, so nothing is cached statically and every instance looks up
     * its own factory and process resource.
     */
    public static RunComponentProcessActivityResource getInstance() {
        return new RunComponentProcessActivityResource();
    }
    
    public RunComponentProcessActivityResource() {
        componentFactory = FactoryLookup.getComponentFactory();
        componentProcessResource = ComponentProcessResource.getInstance();
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // Starts from the parent's trace JSON and only adds keys to it.
        JSONObject json = super.traceToJSON(activityTrace); 

        // The current user is saved before the switch so that the finally block can restore it
        // even when one of the lookups throws.
        SecurityUser user = UserLookup.getUser();
        try {
            // make sure permissions aren't used to filter objects
            UserLookup.setUser(UserLookup.getSystemUser());
        
            // When the trace has no request ID, or no request exists for it, request stays null
            // and the version and warning count below are left out.
            String compReqId = activityTrace.getPropertyValue("activity.comp.request.id");
            ComponentProcessRequest request = null;
            if (compReqId != null) {
                request = FactoryLookup.getDeployRuntimeFactory().getComponentProcessRequest(UUIDUtil.fromString(compReqId));
                if (request != null) {
                    json.put("componentProcessRequestId", compReqId);
                    // Records whether the request ran a draft of the process.
                    json.put("draft", request.isDraft());
                }
                else if (log.isDebugEnabled()) {
                    log.debug("Component process request not found: " + compReqId);
                }
            }
            
            String componentProcessIdString = activityTrace.getPropertyValue("activity.componentProcess.id");
            String componentIdString = activityTrace.getPropertyValue("activity.component.id");
            // Without a process ID on the trace, neither componentProcess nor specialNameType is
            // added.
            if (componentProcessIdString != null) {
                UUID componentProcessId = UUIDUtil.fromString(componentProcessIdString);
                JSONObject componentProcessJson;
                // When the trace names no component, the process is restored from its ID alone;
                // otherwise the component ID is passed along with the process ID.
                if (componentIdString == null) {
                    componentProcessJson = getComponentProcessResource().restoreToJSON(componentProcessId);
                }
                else {
                    UUID componentId = UUID.fromString(componentIdString);
                    componentProcessJson = getComponentProcessResource().restoreToJSONForComponentId(componentId, componentProcessId);
                }
                if (request != null) {
                    // Sets the process JSON's version to the component process version recorded on
                    // the request, so the trace reflects the version that was run.
                    componentProcessJson.put("version", request.getComponentProcessVersion());

                    // A warning count is reported only when the activity does not ignore child
                    // warnings. The request's workflow metadata is used first, with its external
                    // approval metadata as the fallback.
                    if (!activityTrace.isIgnoreChildWarnings()) {
                        WorkflowMetadata metadata = request.getWorkflowMetadata();
                        if (metadata == null) {
                            metadata = request.getExternalApprovalMetadata();
                        }
                        json.put("warningCount", metadata.getWarningCount());
                    }
                }
                json.put("componentProcess", componentProcessJson);
                json.put("specialNameType", "componentProcess");
            }
            
            // A version ID and a resource ID are handled as alternatives. With a version, the
            // version and its component are added; the resource is looked up only when no version
            // ID was recorded.
            String versionIdString = activityTrace.getPropertyValue("activity.version.id");
            if (versionIdString != null) {
                UUID versionId = UUIDUtil.fromString(versionIdString);
                JSONObject versionJson = VersionResource.getInstance().restoreToJSON(versionId);
                json.put("version", versionJson);
                // The component JSON is added only in the version branch, even though the
                // component ID was already read above for the process lookup.
                if (componentIdString != null) {
                    UUID componentId = UUIDUtil.fromString(componentIdString);
                    JSONObject componentJson = ComponentResource.getInstance().restoreToJSON(componentId);
                    json.put("component", componentJson);
                }
            }
            else {
                // need to check for resource as well!
                String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
                if (resourceIdString != null) {
                    UUID resourceId = UUIDUtil.fromString(resourceIdString);
                    JSONObject resourceJson = ResourceAPIHelper.getInstance().restoreToJSON(resourceId);
                    json.put("resource", resourceJson);
                }
            }
        }
        finally {
            // Restores the caller's user on every exit path, so the system user never leaks past
            // this method.
            UserLookup.setUser(user);
        }
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(RunComponentProcessActivity target) throws Exception {
        // Builds the editor view of a configured activity. It holds names plus BASIC JSON for the
        // process, component and template, the unfilled property definitions, and the saved and
        // draft property values.
        JSONObject result = new JSONObject();

        // Any of these three may be null, and each block below adds its keys only when its object
        // exists.
        ComponentProcess componentProcess = target.getComponentProcessLatestVersion();
        ComponentTemplate template = target.getConfiguredComponentTemplate();
        Component component = target.getConfiguredComponent();
        if (componentProcess != null) {
            result.put("componentProcessName", componentProcess.getName());
            JSONObject componentProcessJson = ComponentProcessResource.getInstance().toJSON(componentProcess, JSONOutputType.BASIC);
            // The process's unfilled property definitions are flattened into an array by
            // PropSheetDefTreeResource before being put on the process JSON.
            PropSheetDefTree processUnfilledProperties = componentProcess.getUnfilledProperties();
            componentProcessJson.put("unfilledProperties",  PropSheetDefTreeResource.getInstance()
                    .getFlatPropDefArray(processUnfilledProperties));
            // The draft is looked up by the saved process's ID; when no draft exists,
            // unfilledDraftProperties is left out of the process JSON.
            DraftComponentProcess targetDraft = getComponentProcessFactory()
                                                    .getDraftComponentProcessForId(componentProcess.getId());
            if (targetDraft != null) {
                PropSheetDefTree processUnfilledDraftProperties = targetDraft.getUnfilledProperties();
                componentProcessJson.put("unfilledDraftProperties",  PropSheetDefTreeResource.getInstance()
                        .getFlatPropDefArray(processUnfilledDraftProperties));
            }
            result.put("componentProcess", componentProcessJson);
        }
        else {
            // Without a loaded process, only the stored process name is reported, so the view
            // still shows which process was configured.
            result.put("componentProcessName", target.getComponentProcessLatestVersionName());
        }
        if (component != null) {
            result.put("componentName", component.getName());
            // Component and template JSON include SECURITY output as well as BASIC.
            result.put("component",
                    ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }
        if (template != null) {
            result.put("componentTemplateName", template.getName());
            result.put("componentTemplate", ComponentTemplateResource.getInstance().toJSON(
                    template, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }
        result.put("allowFailure", target.isAllowFailure());
        result.put("isIgnoreChildWarnings", target.isIgnoreChildWarnings());
        // Activity-level unfilled properties are added only when a component or template is
        // configured; an activity holding just a process name gets neither key.
        if (component != null || template != null) {
            // draft unfilled properties are taken from the same definitions as the saved ones
            PropSheetDefTree unfilledProperties = target.getUnfilledProperties(null);
            result.put("unfilledProperties", PropSheetDefTreeResource.getInstance()
                    .getFlatPropDefArray(unfilledProperties));
            PropSheetDefTree unfilledDraftProperties =  target.getUnfilledProperties(null);
            result.put("unfilledDraftProperties", PropSheetDefTreeResource.getInstance()
                    .getFlatPropDefArray(unfilledDraftProperties));
        }
        
        JSONObject propertiesJson = new JSONObject();
        // Saved values here come from getSafeProperties, whereas getExportJSON reads
        // getRawProperties.
        for (Map.Entry<String, String> property : target.getSafeProperties().entrySet()) {
            propertiesJson.put(property.getKey(), property.getValue());
        }
        result.put("properties", propertiesJson);

        JSONObject draftPropertiesJson = new JSONObject();
        // draftProperties is always present in the result and is empty when the activity has no
        // draft values.
        result.put("draftProperties", draftPropertiesJson);
        for (Map.Entry<String, String> property : target.getDraftProperties().entrySet()) {
            draftPropertiesJson.put(property.getKey(), property.getValue());
        }
        
        return result;
    }

    @Override
    protected JSONObject getExportJSON(RunComponentProcessActivity target) throws Exception {
        // Produces the portable form of the activity: trimmed names instead of IDs, allowFailure,
        // and property maps without the ID keys, so that fromJSON can resolve everything by name.
        JSONObject result = new JSONObject();
        // trimToEmpty turns a null name into an empty string and strips surrounding whitespace, so
        // " Deploy " is written as "Deploy".
        if (target.getComponentProcessLatestVersion() != null) {
            result.put("componentProcessName", 
                StringUtils.trimToEmpty(target.getComponentProcessLatestVersion().getName()));
        }
        else {
            // no component process could be looked up, so the configured name is used instead
            result.put("componentProcessName",
                StringUtils.trimToEmpty(target.getComponentProcessLatestVersionName()));
        }
        // Template and component names are each written only when that object is configured, so an
        // export may carry one, both or neither.
        if (target.getConfiguredComponentTemplate() != null) {
            result.put("componentTemplateName", 
                StringUtils.trimToEmpty(target.getConfiguredComponentTemplate().getName()));
        }
        if (target.getConfiguredComponent() != null) {
            result.put("componentName",
                StringUtils.trimToEmpty(target.getConfiguredComponent().getName()));
        }
        
        // allowFailure is written as a top-level key and filtered out of the property map below,
        // so it appears only once.
        result.put("allowFailure", target.isAllowFailure());
        
        JSONObject propertiesJson = new JSONObject();
        for (Map.Entry<String, String> property : target.getRawProperties().entrySet()) {
            // Filtering leaves only non-ID entries, so the export points at objects solely through
            // the names written above. For example, a key "p:host" is kept, while
            // "activity.component.id" is dropped.
            if (!property.getKey().equals("allowFailure") 
                    && !property.getKey().equals("activity.component.id")
                    && !property.getKey().equals("activity.component.template.id")
                    && !property.getKey().equals("activity.componentProcess.id")) {
                propertiesJson.put(property.getKey(), property.getValue());
            }
        }
        result.put("properties", propertiesJson);

        JSONObject draftPropertiesJson = new JSONObject();
        result.put("draftProperties", draftPropertiesJson);
        // The draft map goes through the same filter as the saved map.
        for (Map.Entry<String, String> property : target.getRawDraftProperties().entrySet()) {
            if (!property.getKey().equals("allowFailure") 
                    && !property.getKey().equals("activity.component.id")
                    && !property.getKey().equals("activity.component.template.id")
                    && !property.getKey().equals("activity.componentProcess.id")) {
                draftPropertiesJson.put(property.getKey(), property.getValue());
            }
        }
        
        return result;
    }

    @Override
    protected String getSimpleType() {
        // Type tag for this activity kind, the same value traceToJSON writes as specialNameType.
        return "componentProcess";
    }

    // looks up the component, template and process by name instead of ID
    @Override
    protected RunComponentProcessActivity fromJSON(JSONObject activityJsonObject, 
                                                   ActivityGraph existingActivityGraph) {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentProcessName = 
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentProcessName");

        String componentTemplateName = 
                JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentTemplateName");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        ComponentTemplate componentTemplate = null;
        ComponentProcess componentProcess = null;

        // A template name takes precedence over a component name. The process must already exist
        // under whichever one is chosen, or the save fails with an error naming that template or
        // component.
        if (componentTemplateName != null) {
            componentTemplate = 
                getComponentTemplateFactory().getComponentTemplateForName(componentTemplateName);
            componentProcess = getComponentProcessFactory().getComponentProcessForName(
                                                                    componentTemplate, 
                                                                    componentProcessName);
            if (componentProcess == null) {
                throw new TranslatableException(
                    "Process not saved. The steps you attempted to save contain a component process from %s "
                        + "that no longer exists.", componentTemplateName);
            }
        }
        else if (componentName != null) {
            // ComponentParam resolves the component from its name.
            component = new ComponentParam(componentName).getValue();
            componentProcess = getComponentProcessFactory().getComponentProcessForName(
                                                                    component, 
                                                                    componentProcessName);
            if (componentProcess == null) {
                throw new TranslatableException(
                    "Process not saved. The steps you attempted to save contain a component process from %s "
                        + "that no longer exists.", componentName);
            }
        }
        // Saved values are resolved against the process, which is null when neither a template nor
        // a component name was given. The existing activity graph is passed along to the shared
        // resolver.
        Map<String, String> properties = 
            resolvePropertyValuesFromJson(activityJsonObject, componentProcess, 
                                          existingActivityGraph);
        
        // optBoolean yields false when a key is missing, so an absent flag means failure is not
        // allowed and child warnings are not ignored.
        boolean allowFailure = activityJsonObject 
            .optBoolean("allowFailure");

        boolean isIgnoreChildWarnings = activityJsonObject
                .optBoolean("isIgnoreChildWarnings");
        
        // A draft is looked up only for a resolved process. Its values are read from the
        // "draftProperties" key of the JSON, and without a draft the map stays empty.
        DraftComponentProcess draftProcess = null;
        if (componentProcess != null) {
            draftProcess = 
                getComponentProcessFactory().getDraftComponentProcessForId(componentProcess.getId());
        }
        Map<String, String> draftProperties = 
                Collections.emptyMap();
        
        if (draftProcess != null) {
            draftProperties = resolvePropertyValuesFromJson(activityJsonObject, draftProcess, null, "draftProperties");
        }

        // The constructor variant follows the lookup above: template first, then component,
        // otherwise only the process name with no resolved objects.
        RunComponentProcessActivity result = null;
        if (componentTemplate != null) {
            result = new RunComponentProcessActivity(name, 
                                                     componentTemplate,
                                                     componentProcess, 
                                                     allowFailure,
                                                     properties,
                                                     draftProperties);
        }
        else if (component != null) {
            result = new RunComponentProcessActivity(name, 
                                                     component,
                                                     componentProcess, 
                                                     allowFailure,
                                                     properties,
                                                     draftProperties);
        }
        else {
            result = new RunComponentProcessActivity(name, 
                                                     componentProcessName, 
                                                     allowFailure,
                                                     properties,
                                                     draftProperties);            
        }
        
        // Secure names are registered with a "p:" prefix for saved values and "draft_p:" for draft
        // values. For example, a secure "password" becomes "p:password" and, if a draft exists,
        // also "draft_p:password".
        for (String propertyName : getSecurePropertyNames(activityJsonObject, componentProcess)) {
            result.registerSecureProperty("p:" + propertyName);
        }
        if (draftProcess != null) {
            for (String propertyName : getSecurePropertyNames(activityJsonObject, draftProcess)) {
                result.registerSecureProperty("draft_p:" + propertyName);
            }
        }
        
        // isIgnoreChildWarnings is not a constructor argument, so it is stored after construction
        // as the string property "true" or "false".
        result.setProperty("isIgnoreChildWarnings", Boolean.toString(isIgnoreChildWarnings));

        return result;
    }
    
    // gets or creates the component and component process by name; no IDs are given
    @Override
    protected RunComponentProcessActivity fromJSON(JSONObject activityJsonObject) 
                throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String processName = 
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentProcessName");
        String compName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        String compTempName = 
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentTemplateName");
        boolean isIgnoreChildWarnings = activityJsonObject
            .optBoolean("isIgnoreChildWarnings");


        Component comp = null;
        ComponentTemplate compTemp = null;
        ComponentProcess componentProcess = null;
        DraftComponentProcess draftProcess = null;
        boolean gotFromTemplate = false;
        // Lookup runs only when a process name and at least one of the component or template names
        // are present. Otherwise all three objects stay null and the activity is built from the
        // process name alone.
        if ((compName != null || compTempName != null) && processName != null) {
            if (compName != null) {
                // A missing component is created as a ghosted one, and a missing process on it is
                // created rather than reported. The template fallbacks below are therefore reached
                // only when no component name was given or both lookup and creation returned null.
                comp = componentFactory.getOrCreateGhostedComponent(compName);
                componentProcess = 
                    getComponentProcessFactory().getComponentProcessForName(comp, processName);
                if (componentProcess == null) {
                    componentProcess = 
                        getComponentProcessFactory().createComponentProcess(comp, processName);
                }
            }
            if (componentProcess == null && compTempName != null) {
                // A template not found by name is restored by name. When one is obtained, its
                // latest process with that name is taken, and gotFromTemplate marks the template
                // as the activity's owner.
                compTemp = getComponentTemplateFactory().getComponentTemplateForName(compTempName);
                if (compTemp == null) {
                    compTemp = getComponentTemplateFactory().restoreComponentTemplateForName(compTempName);
                }
                if (compTemp != null) {
                    componentProcess = 
                            getComponentProcessFactory().getLatestComponentProcessForName(compTemp, processName);
                    gotFromTemplate = true;
                }
            }
            if (componentProcess == null) {
                // As a last fallback, the component's own template is searched for the process.
                if (comp != null && comp.getComponentTemplate() != null) {
                    compTemp = comp.getComponentTemplate();
                    getComponentProcessFactory().getComponentProcesses(compTemp);
                    componentProcess = 
                        getComponentProcessFactory().getComponentProcessForName(compTemp, processName);
                    gotFromTemplate = true;
                }
            }
            // Every path above that ends without a process fails here, so draftProcess is only
            // ever looked up for a real process.
            if (componentProcess == null) {
                throw new TranslatableException("Could not find required component process %s.", processName);
            }
            draftProcess = 
                getComponentProcessFactory().getDraftComponentProcessForId(componentProcess.getId());
        }
        
        // Unlike the other overload, allowFailure is read with getBooleanFromJsonObject, and a
        // missing or null value is mapped to false.
        Boolean allowFailure = JSONUtilities
            .getBooleanFromJsonObject(activityJsonObject, "allowFailure");
        if (allowFailure == null) {
            allowFailure = false;
        }

        Map<String, String> draftProperties = Collections.emptyMap();
        
        if (draftProcess != null) {
            draftProperties = resolvePropertyValuesFromJson(activityJsonObject, draftProcess, null, "draftProperties");
        }

        // Saved values are resolved against componentProcess, which is null when the lookup above
        // was skipped. No activity graph is passed on this path.
        Map<String, String>  properties = resolvePropertyValuesFromJson(activityJsonObject, componentProcess, null);

        RunComponentProcessActivity result = null;
        // gotFromTemplate is checked before comp. When a process is found through the component's
        // own template, the template becomes the owner even though comp is set.
        if (gotFromTemplate) {
            result = new RunComponentProcessActivity(name, 
                                                     compTemp,
                                                     componentProcess, 
                                                     allowFailure,
                                                     properties,
                                                     draftProperties);
        }
        else if (comp != null) {
            result = new RunComponentProcessActivity(name, 
                                                     comp,
                                                     componentProcess, 
                                                     allowFailure,
                                                     properties,
                                                     draftProperties);
        }
        else {
            result = new RunComponentProcessActivity(name, 
                                                     processName, 
                                                     allowFailure,
                                                     properties,
                                                     draftProperties);            
        }
        
        // The same "p:" and "draft_p:" prefixes are used as in the other overload.
        for (String securePropName : getSecurePropertyNames(activityJsonObject, componentProcess)) {
            result.registerSecureProperty("p:" + securePropName);
        }
        if (draftProcess != null) {
            for (String securePropName : getSecurePropertyNames(activityJsonObject, draftProcess)) {
                result.registerSecureProperty("draft_p:" + securePropName);
            }
        }
        
        result.setProperty("isIgnoreChildWarnings", Boolean.toString(isIgnoreChildWarnings));
        return result;
    }

    /**
     * The template and process factories are fetched from FactoryLookup on every call rather than
     * held in fields.
     */
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }
    
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
    
    /**
     * Returns the instance captured in the constructor instead of calling getInstance again.
     */
    private ComponentProcessResource getComponentProcessResource() {
        return componentProcessResource;
    }
}
