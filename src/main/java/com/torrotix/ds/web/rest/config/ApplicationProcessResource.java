/*
 * Exposes application processes over REST under /deploy/applicationProcess, serializing them to
 * JSON, saving edits from JSON, importing and exporting them, and answering the version,
 * component, property and secret queries that a process run needs. The JSON builders,
 * getBasicJSON, getLinkedJSON, getExtendedJSON and getExportJSON, are inherited hooks that toJSON
 * combines according to the requested JSONOutputType values. Writes either go through
 * saveApplicationProcessInternal or importProcess, which both end in setVersionPresets.
 * getVersionPresetJSON and setVersionPresets are paired: export writes version names and import
 * turns them back into ids. Endpoints that change an existing process compare a client-supplied
 * relative version with the stored one before writing, so a stale editor is refused. All
 * persistence goes through factories fetched from FactoryLookup or ServiceRegistry on every call,
 * so the resource holds no data of its own.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess.InventoryManagementType;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess.OfflineAgentHandling;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.VersionResolver;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion.ActivityGraphUpgrader;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.cli.rest.deploy.PropSheetDefAPIHelper;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.rest.process.CopiedActivityResource;
import com.torrotix.ds.web.rest.resource.ResourceRoleResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.rest.workflow.ResourceDiscoveryActivityResource;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.role.RoleParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/applicationProcess")
public class ApplicationProcessResource
    extends AbstractResource<ApplicationProcess> {

    /**
     * Shared by all instances; used only for debug output of ignored version-resolution errors and
     * trace output of version mismatches.
     */
    private static final Logger log = Logger.getLogger(ApplicationProcessResource.class);

    /**
     * Injected by the JAX-RS runtime on instances it creates; instances built through getInstance
     * are created with new, so this field stays unset on them.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Returns a fresh instance on every call, so callers elsewhere can reuse the JSON helpers
     * without a JAX-RS request around them.
     */
    public static ApplicationProcessResource getInstance() {
        return new ApplicationProcessResource();
    }


    /**
     * Flat fields of the process plus persistence data: versionCount, the relative version that
     * the optimistic checks below compare against, the commit number, the path used to look up
     * snapshot versions, and the deleted flag. A blueprint is added only when the metadata type is
     * patternApplicationProcess and a blueprint is set; the string check comes first so the cast
     * never runs on other process types.
     */
    @Override
    protected JSONObject getBasicJSON(ApplicationProcess target)
        throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("active", target.isActive());
        result.put("inventoryManagementType", target.getInventoryManagementType());
        result.put("offlineAgentHandling", target.getOfflineAgentHandling());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        long commitNumber = target.getPersistenceData().getCommit();
        result.put("commit", commitNumber);
        result.put("path", target.getPersistenceData().getPath());
        result.put("deleted", target.getPersistenceData().isDeleted());
        result.put("metadataType", target.getMetadataType());
        result.put("disableSnapshots", target.isDisableSnapshots());

        if (target.getMetadataType().equals("patternApplicationProcess")
                && ((PatternApplicationProcess) target).getBlueprint() != null) {
            result.put("blueprint", ((PatternApplicationProcess) target).getBlueprint().getJSON());
        }

        return result;
    }


    /**
     * Adds the owning application and the owning template, each as BASIC plus SECURITY JSON, and
     * each only when present; a process normally has one or the other. The template is fetched
     * through getApplicationTemplateAsAdmin, unlike the application.
     */
    @Override
    protected JSONObject getLinkedJSON(ApplicationProcess target) throws Exception {
        JSONObject result = new JSONObject();

        Application application = target.getApplication();
        if (application != null) {
            result.put("application", ApplicationResource.getInstance()
                    .toJSON(application, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }
        ApplicationTemplate applicationTemplate = target.getApplicationTemplateAsAdmin();
        if (applicationTemplate != null) {
            result.put("applicationTemplate", ApplicationTemplateResource.getInstance()
                    .toJSON(applicationTemplate, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }
        result.put("requiredRoleId", target.getRequiredRoleId());

        return result;
    }


    /**
     * Adds the property definitions, the root activity and the version presets for the editor
     * view. The property-definition URLs are pointed back at this resource, and the graph and
     * presets are read while the system user is set, with the caller restored afterwards.
     */
    @Override
    protected JSONObject getExtendedJSON(ApplicationProcess target)
        throws Exception {
        JSONObject result = new JSONObject();
        PropSheetDef propSheetDef = target.getPropSheetDef();
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(propSheetDef, JSONOutputType.BASIC));
        result.put("propDefs", PropSheetDefResource.getInstance().getPropDefs(propSheetDef));
        // Example: for id abc the base URL is
        // rest/deploy/applicationProcess/abc/propDefs/resolveHttpValues, which is the path served
        // by testHttpPropDefValues.
        String testHttpValuesUrl = "rest/deploy/applicationProcess/" + target.getId().toString()
                +"/propDefs/resolveHttpValues";
        // JSONObject.put returns the same object, so this stores the sheet def back under its own
        // key with the extra URL added.
        result.put("propSheetDef", result.getJSONObject("propSheetDef").put("resolveHttpValuesUrl", testHttpValuesUrl));

        // point prop sheet def based HTTP value URLs at this process
        for (int i = 0; i < result.getJSONArray("propDefs").length(); i++) {
            // The array is fetched again on every pass; changes made to propDef below land in the
            // array held by result because getJSONObject returns the stored element.
            JSONObject propDef = result.getJSONArray("propDefs").getJSONObject(i);
            String resolveHttpValuesUrl = JSONUtilities.getStringFromJsonObject(propDef, "resolveHttpValuesUrl");
            // Only URLs that still point at the generic prop sheet def endpoint are rewritten; any
            // other URL, or a missing one, is kept. Example: a def named env becomes the base URL
            // plus /env, which resolveHttpPropDefValues serves.
            if (resolveHttpValuesUrl != null
                    && resolveHttpValuesUrl.contains("property/propSheetDef/")) {
                propDef.put("resolveHttpValuesUrl",
                        testHttpValuesUrl + "/" + propDef.getString("name"));
            }
        }

        // read the activity graph and version presets as the system user
        SecurityUser currentUser = UserLookup.getUser();
        // The previous user is captured just above so the finally block can put it back even when
        // the upgrade or the serialization throws; without it the rest of the request would keep
        // running as the system user.
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            VersionedActivityGraph graph = (VersionedActivityGraph) target.getActivityGraph();
            Activity activity = graph.getRootActivity();
            if (activity != null) {
                // A root activity that is not yet a GraphActivity is upgraded in place and then
                // read again, because the upgrade replaces the root held by the graph.
                if (!(activity instanceof GraphActivity)) {
                    new ActivityGraphUpgrader().upgrade(graph);
                    activity = graph.getRootActivity();
                }
                result.put("rootActivity", ActivityResource.getInstance().toJSON(activity));
            }
            JSONArray versionPresets = new JSONArray();
            for (Map.Entry<UUID, String> preset : target.getVersionPresets().entrySet()) {
                JSONObject presetJson = new JSONObject();
                // Preset keys are component ids; ComponentParam resolves each one to the component
                // that is serialized with the preset.
                Component presetComponent = new ComponentParam(preset.getKey().toString()).getValue();
                presetJson.put("component", ComponentResource.getInstance().toJSON(presetComponent));
                presetJson.put("selector", preset.getValue());

                try {
                    // The resolver gets only the component, no application or environment, so
                    // selectors that need that context may fail or resolve to more than one
                    // version.
                    VersionResolver versionResolver = new VersionResolver(null, null, presetComponent);
                    List<Version> versions = versionResolver.resolveValue(preset.getValue());
                    // A name is added only when the selector resolves to exactly one version; zero
                    // or several versions, or an exception, leave only the raw selector in the
                    // JSON.
                    if (versions.size() == 1) {
                        presetJson.put("versionName", versions.get(0).getName());
                    }
                }
                catch (Exception e) {
                    // ignore. we'll have a version id instead.
                    log.debug(e, e);
                }

                versionPresets.put(presetJson);
            }
            result.put("versionPresets", versionPresets);
        }
        finally {
            // Runs on every exit from the try, normal or exceptional.
            UserLookup.setUser(currentUser);
        }

        return result;
    }


    /**
     * Builds the portable form used for export: names in place of ids wherever possible, so the
     * result can be imported into another system through setProcessValues.
     */
    @Override
    protected JSONObject getExportJSON(ApplicationProcess target)
        throws Exception {
        JSONObject result = new JSONObject();

        // trimToEmpty turns a null name into an empty string and strips surrounding whitespace.
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        result.put("description", target.getDescription());
        result.put("inventoryManagementType", target.getInventoryManagementType());
        result.put("offlineAgentHandling", target.getOfflineAgentHandling());
        // The role is exported by name because setProcessValues resolves requiredRoleName back to
        // an id with getRoleByName. An empty id, or an id whose role no longer exists, leaves the
        // key out, which on import clears the required role.
        String requiredRoleIdString = target.getRequiredRoleId();
        if (StringUtils.isNotEmpty(requiredRoleIdString)) {
            Role userRole = FactoryLookup.getRoleFactory().getRoleById(requiredRoleIdString);
            if (userRole != null) {
                result.put("requiredRoleName", userRole.getName());
            }
        }
        result.put("disableSnapshots", target.isDisableSnapshots());

        VersionedActivityGraph graph = (VersionedActivityGraph) target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            // Same in-place upgrade as in getExtendedJSON, so the export always carries a
            // GraphActivity tree. Unlike getExtendedJSON this runs as the current user.
            if (!(activity instanceof GraphActivity)) {
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }
            // This toJSON overload also receives the process and a true flag, unlike the editor
            // view, which passes only the activity.
            result.put("rootActivity", ActivityResource.getInstance().toJSON(target, activity, true));
        }
        PropSheetDef propSheetDef = target.getPropSheetDef();
        // A process without a sheet def exports no propDefs key, and importPropertyDefs is then
        // skipped on import.
        if (propSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance()
                .toJSON(propSheetDef.getPropDefList(), new JSONOutputFormatter[] { JSONOutputType.EXPORT }));
        }

        result.put("versionPresets", getVersionPresetJSON(target));

        return result;
    }


    /**
     * Converts stored presets to export form: the component id becomes its trimmed name and a
     * version-id selector becomes a version-name selector, the reverse of what setVersionPresets
     * does on import.
     */
    private JSONArray getVersionPresetJSON(ApplicationProcess process) 
            throws JSONException {
        JSONArray result = new JSONArray();
        Map<UUID, String> presets = process.getVersionPresets();
        for (UUID componentId : presets.keySet()) {
            Component component = getComponentFactory().getComponentForId(componentId);
            JSONObject presetJSON = new JSONObject();
            presetJSON.put("component", component.getName().trim());
            String selector = presets.get(componentId);
            // Example: version/<id> splits into an empty string and <id>, giving length 2, and is
            // rewritten to version/<name of that version>. A selector without the lowercase
            // version/ text, such as latest/x, splits into one piece and is exported unchanged.
            String[] selectorSplit = selector.split("version/");
            if (selectorSplit.length == 2) {
                String versionId = selectorSplit[1];
                UUID versionUUID = UUIDUtil.fromString(versionId);
                Version version = 
                            getVersionFactory().getVersionForId(versionUUID);
                selector = "version/" + version.getName();
            }
            
            presetJSON.put("selector", selector);
            result.put(presetJSON);
        }

        return result;
    }


    /**
     * Restoring a deleted process through this resource is always refused.
     */
    @Override
    public ApplicationProcess restore(Object id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Fetches one saved version of a process as ALL JSON; the optional application query parameter
     * narrows which process the id resolves to.
     */
    @GET
    @Path("/{applicationProcessId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationProcess(@PathParam("applicationProcessId") ApplicationProcessParam applicationProcessParam,
            @PathParam("version") Integer version, @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        // Both values must be set on the param before getValue, because that call performs the
        // lookup and uses them.
        applicationProcessParam.setApplicationParam(applicationParam);
        applicationProcessParam.setVersion(version);
        ApplicationProcess applicationProcess = applicationProcessParam.getValue();
        return toJSON(applicationProcess, JSONOutputType.ALL);
    }

    /**
     * Lists every process the factory returns, with BASIC and LINKED fields but no activity graph
     * or property definitions.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationProcesses()
        throws Exception {
        List<ApplicationProcess> applicationProcesses = getApplicationProcessFactory().getAllApplicationProcesses();
        return toJSON(applicationProcesses, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    /**
     * The single path segment is parsed as an ApplicationParam, so this route handles any
     * one-segment path below the resource root that is not matched by a more specific route.
     */
    @GET
    @Path("/{applicationParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationProcessesForApplication(@PathParam("applicationParam") ApplicationParam applicationParam)
            throws Exception {
        Application application = applicationParam.getValue();
        List<ApplicationProcess> applicationProcesses = getApplicationProcessFactory().getApplicationProcesses(application);
        return toJSON(applicationProcesses, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    /**
     * Returns versions whose names match a pattern for every component that this process version
     * deploys and that still belongs to the environment's application. With mustPassGates set,
     * only versions the environment can accept are kept.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/{environmentId}/versions/{name}/{mustPassGates}")
    @Produces("application/json")
    public JSONArray getVersionsWithNameLike(
                                @PathParam("applicationProcessId") UUID applicationProcessId,
                                @PathParam("version") Integer version,
                                @PathParam("environmentId") EnvironmentParam environmentParam,
                                @PathParam("name") String name,
                                @PathParam("mustPassGates") boolean mustPassGates)
        throws Exception {

        // The process is loaded at the requested version, so the components taking versions follow
        // that version's activity graph.
        ApplicationProcess applicationProcess = 
                    getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        
        // Keys are the components the process installs in the given application; the role sets are
        // not used here.
        Map<Component, Set<ResourceRole>> componentRoles = applicationProcess.getComponentsTakingVersions(application);
        
        JSONArray result = new JSONArray();
        
        List<Component> applicationComponents = application.getComponentList();
        
        //Replace escaped * characters and convert * to a SQL wildcard
        name = name.replace("\\*", "*");
        name = name.replace('*', '%');
        
        for(Component component : componentRoles.keySet()) {
            // Components that the process references but that are no longer in the application are
            // left out.
            if(applicationComponents.contains(component)) {
                List<Version> versions = getComponentFactory().getAvailableVersionsForComponentNameLike(component, name);
                // Reverses the order the factory returns, so results are listed in the opposite
                // order to that query.
                Collections.reverse(versions);
                for (Version v : versions) {
                    // With mustPassGates false every matching version is returned; with it true a
                    // version is kept only when environment.canAcceptVersion allows it.
                    if (! mustPassGates || (mustPassGates && environment.canAcceptVersion(v))){
                        result.put(VersionResource.getInstance().toJSON(v, 
                         JSONOutputType.BASIC, JSONOutputType.LINKED));
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * For each component the process deploys in the environment's application, returns at most one
     * version: the first in the factory's list order that has the optional status and that the
     * environment accepts.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/{environmentId}/latestVersions")
    @Produces("application/json")
    public JSONArray getLatestVersionsForEnvironment(
                                @PathParam("applicationProcessId") UUID applicationProcessId,
                                @PathParam("version") Integer version,
                                @PathParam("environmentId") EnvironmentParam environmentParam,
                                @QueryParam("status") String statusName)
        throws Exception {

        ApplicationProcess applicationProcess = 
                    getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        
        Map<Component, Set<ResourceRole>> componentRoles = 
                                        applicationProcess.getComponentsTakingVersions(application);
        
        JSONArray result = new JSONArray();
        
        List<Component> applicationComponents = application.getComponentList();
        
        // The two-branch assignment leaves status effectively final, which the lambda in the
        // stream below requires.
        Status status;
        // A null or blank status parameter means no status filter; otherwise the name is trimmed
        // and looked up as a version status.
        if (statusName != null && statusName.trim().length() > 0) {
            status = getStatusFactory().getVersionStatus(statusName.trim());
        }
        else {
            status = null;
        }

        for (Component component : componentRoles.keySet()) {
            if(applicationComponents.contains(component)) {
                List<Version> versions = getComponentFactory().getAvailableVersionsForComponent(component);
                // findFirst means the choice depends on the order getAvailableVersionsForComponent
                // returns. A component with no passing version adds nothing rather than a null
                // entry.
                Version latest = versions.stream()
                        .filter(v -> status == null || v.hasStatus(status)) // apply status filter if requested
                        .filter(environment::canAcceptVersion) // only add if the environment will accept this version
                        .findFirst()
                        .orElse(null);

                if (latest != null) {
                    result.put(VersionResource.getInstance().toJSON(latest, JSONOutputType.BASIC, JSONOutputType.LINKED));
                }
            }
        }

        return result;
    }

    /**
     * Lists every component the process version deploys, each with its role sets and its desired
     * versions in the environment. Unlike the other endpoints it does not check that the component
     * is still in the application's component list.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/{environmentId}/components")
    @Produces("application/json")
    public JSONArray getApplicationProcessComponentsTakingVersions( @PathParam("applicationProcessId") UUID applicationProcessId,
                                @PathParam("version") Integer version,
                                @PathParam("environmentId") EnvironmentParam environmentParam)
    throws Exception {

        ApplicationProcess applicationProcess =
                getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        // Loaded once and shared by every component, so the inventory is read a single time per
        // request.
        List<DesiredInventoryEntry> dieForEnv = getInventoryFactory().getDesiredEntriesForEnvironment(environment.getId());

        Map<Component, Set<ResourceRole>> componentRoles =
                applicationProcess.getComponentsTakingVersions(application);
        JSONArray result = new JSONArray();

        for (Component component : componentRoles.keySet()) {
            result.put(constructComponentJsonWithVersions(componentRoles, dieForEnv, component));
        }

        return result;
    }

    /**
     * Like getApplicationProcessComponentsTakingVersions, but keeps only components that are still
     * in the application and have something new to install.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/{environmentId}/changedComponents")
    @Produces("application/json")
    public JSONArray getApplicationProcessChangedComponentsTakingVersions(@PathParam("applicationProcessId") UUID applicationProcessId,
                                                                          @PathParam("version") Integer version,
                                                                          @PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        JSONArray result = new JSONArray();
        ApplicationProcess applicationProcess =
                getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        List<DesiredInventoryEntry> dieForEnv = getInventoryFactory().getDesiredEntriesForEnvironment(environment.getId());

        Map<Component, Set<ResourceRole>> componentRoles =
                applicationProcess.getComponentsTakingVersions(application);

        List<Component> applicationComponents = application.getComponentList();

        // Only Components with new Versions to install are included in the result.
        // A Component is considered to have new versions to install if...
        // 1) Component has no current versions in Environment (is an "initial" install) OR
        // 2) Component has a version "X", in the Environment, that is older than at least
        //    one acceptable version for the Component
        for (Component component : componentRoles.keySet()) {
            if(applicationComponents.contains(component)) {
                // Takes, among the component's desired entries, the version with the latest
                // creation time; null when the environment has no desired entry for the component.
                Version newestCurrentVer = getLatestDesiredVersionForComponent(component, dieForEnv);
                List<Version> componentVersions = component.getVersionList();
                for (Version ver : componentVersions) {
                    // An acceptable version newer than version "X" means
                    // there are newer versions to install for the component.
                    if (environment.canAcceptVersion(ver) &&
                            (newestCurrentVer == null || ver.getCreatedTime() > newestCurrentVer.getCreatedTime())) {
                        result.put(constructComponentJsonWithVersions(componentRoles, dieForEnv, component));
                        // Stops at the first qualifying version so each component appears once.
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the BASIC component JSON with two added arrays: desiredVersions, every version the
     * inventory lists for the component, and roles, taken from componentRoles. The component must
     * be a key of componentRoles, since its role set is iterated directly.
     */
    protected JSONObject constructComponentJsonWithVersions(
            Map<Component, Set<ResourceRole>> componentRoles,
            List<DesiredInventoryEntry> dieForEnv, Component component) throws Exception{
        JSONObject componentJson = ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);
        JSONArray desiredInventoryArray = new JSONArray();
        List<Version> desiredVersionsForComponent = getLatestDesiredVersionsForComponent(component, dieForEnv);
        for (Version v : desiredVersionsForComponent) {
            desiredInventoryArray.put(VersionResource.getInstance().toJSON(v, JSONOutputType.BASIC));
        }

        JSONArray roleJsonArray = new JSONArray();
        Set<ResourceRole> roleSet = componentRoles.get(component);
        for (ResourceRole role : roleSet) {
            roleJsonArray.put(ResourceRoleResource.getInstance().toJSON(role, JSONOutputType.BASIC));
        }

        componentJson.put("desiredVersions", desiredInventoryArray);
        componentJson.put("roles", roleJsonArray);

        return componentJson;
    }

    // Get the first latest version element desired on the environment. Used to determine component version changes.
    protected Version getLatestDesiredVersionForComponent(Component component,
                                                          List<DesiredInventoryEntry> dieForEnv) {
        // Of all entries for this component, keeps the one with the largest created time; a later
        // entry with an equal time does not replace the earlier one. Returns null when no entry
        // matches.
        Version result = null;
        for(DesiredInventoryEntry die : dieForEnv) {
            if(die.getComponentUuid().equals(component.getId())) {
                // One factory lookup per matching entry.
                Version compVersion = getVersionFactory().getVersionForId(die.getVersionUuid());
                if (result == null || result.getCreatedTime() < compVersion.getCreatedTime()) {
                    result = compVersion;
                }
            }
        }
        return result;
    }

    /**
     * Returns every desired version of the component in inventory order, duplicates included, with
     * no sorting or filtering; an empty list when nothing matches.
     */
    protected List<Version> getLatestDesiredVersionsForComponent(Component component,
                                                                 List<DesiredInventoryEntry> dieForEnv){
        List<Version> desiredVersions = new ArrayList<>();
        for (DesiredInventoryEntry die : dieForEnv) {
            if (die.getComponentUuid().equals(component.getId())) {
                Version compVersion = getVersionFactory().getVersionForId(die.getVersionUuid());
                desiredVersions.add(compVersion);
            }
        }
        return desiredVersions;
    }


    /**
     * Palette for a new, unsaved process: with a null id no application is known, so only the
     * generic component steps are listed.
     */
    @GET
    @Path("/activityTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessActivityTree()
        throws Exception {
        return getApplicationProcessActivityTree(null);
    }

    /**
     * Builds the palette of step types the process designer offers. Each entry has a translated
     * display name, a type key and a path used for grouping. Entries depend on whether an id is
     * given, whether the process belongs to an application, and its inventory management type. The
     * copied-activity and resource-discovery sections are added last.
     */
    @GET
    @Path("/{applicationProcessId}/activityTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessActivityTree(@PathParam("applicationProcessId") UUID applicationProcessId)
        throws Exception {
        JSONArray result = new JSONArray();

        ApplicationProcess applicationProcess = null;
        Application application = null;
        //Adds the component install activities at the front
        if (applicationProcessId != null) {
            // The process is loaded at its current version; only a process that belongs to an
            // application gets one below.
            applicationProcess = getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
            if (applicationProcess.getApplicationId() != null) {
                application = applicationProcess.getApplication();
            }
        }
        else {
            // No id: component steps without application-specific component folders.
            result = getApplicationActivitiesJson(null);
        }

        // When an id is given but the process has no application, result stays the empty array
        // from above, so the install, uninstall, rollback, per-version and apply-configuration
        // entries are not offered.
        if (application != null) {
            result = getApplicationActivitiesJson(application);
        }


        // The entries from here to Finish are added in every case, after any component entries.
        JSONObject installMultipleComponents = new JSONObject();
        installMultipleComponents.put("name", TranslateUtil.getInstance().getValue("Install Multiple Components"));
        installMultipleComponents.put("type", "installMultipleComponents");
        installMultipleComponents.put("path", "/Install Multiple Components");
        result.put(installMultipleComponents);

        JSONObject uninstallMultipleComponents = new JSONObject();
        uninstallMultipleComponents.put("name", TranslateUtil.getInstance().getValue("Uninstall Multiple Components"));
        uninstallMultipleComponents.put("type", "uninstallMultipleComponents");
        uninstallMultipleComponents.put("path", "/Uninstall Multiple Components");
        result.put(uninstallMultipleComponents);

        JSONObject multipleOperationalProcesses = new JSONObject();
        multipleOperationalProcesses.put("name", TranslateUtil.getInstance().getValue("Run Operational Process for Multiple Components"));
        multipleOperationalProcesses.put("type", "runMultipleOperational");
        multipleOperationalProcesses.put("path", "/Run Operational Process for Multiple Components");
        result.put(multipleOperationalProcesses);

        JSONObject rollbackMultipleComponents = new JSONObject();
        rollbackMultipleComponents.put("name", TranslateUtil.getInstance().getValue("Rollback Multiple Components"));
        rollbackMultipleComponents.put("type", "rollbackMultipleComponents");
        rollbackMultipleComponents.put("path", "/Rollback Multiple Components");
        result.put(rollbackMultipleComponents);

        JSONObject forEachTouchedResourceContainer = new JSONObject();
        forEachTouchedResourceContainer
            .put("name", TranslateUtil.getInstance().getValue("Run Generic Process for Each Affected Resource"));
        forEachTouchedResourceContainer.put("type", "forEachTouchedResourceContainer");
        forEachTouchedResourceContainer.put("path", "/Run Generic Process for Each Affected Resource");
        result.put(forEachTouchedResourceContainer);

        JSONObject endTask = new JSONObject();
        endTask.put("type","finish");
        endTask.put("name",  TranslateUtil.getInstance().getValue("Finish"));
        result.put(endTask);

        // ACTIVITY FOLDER - UTILITY STEPS
        JSONArray utilitySteps = new JSONArray();
        JSONObject utilityFolder = new JSONObject();
        utilityFolder.put("name", TranslateUtil.getInstance().getValue("Utility Steps"));
        utilityFolder.put("type", "folder");
        utilityFolder.put("children", utilitySteps);
        utilityFolder.put("path", "/Utility Steps");
        result.put(utilityFolder);

        JSONObject acquireLock = new JSONObject();
        acquireLock.put("type", "acquireLock");
        acquireLock.put("name", TranslateUtil.getInstance().getValue("Acquire Lock"));
        acquireLock.put("path", "/Utility Steps/Acquire Lock");
        utilitySteps.put(acquireLock);

        JSONObject releaseLock = new JSONObject();
        releaseLock.put("type", "releaseLock");
        releaseLock.put("name", TranslateUtil.getInstance().getValue("Release Lock"));
        releaseLock.put("path", "/Utility Steps/Release Lock");
        utilitySteps.put(releaseLock);

        JSONObject setStatusTask = new JSONObject();
        setStatusTask.put("type", "setStatus");
        setStatusTask.put("name", TranslateUtil.getInstance().getValue("Set Status"));
        setStatusTask.put("path", "/Utility Steps/Set Status");
        utilitySteps.put(setStatusTask);

        JSONObject addWarningTask = new JSONObject();
        addWarningTask.put("type", "addWarning");
        addWarningTask.put("name", TranslateUtil.getInstance().getValue("Add Warning"));
        addWarningTask.put("path", "/Utility Steps/Add Warning");
        utilitySteps.put(addWarningTask);

        JSONObject switchTask = new JSONObject();
        switchTask.put("type", "switch");
        switchTask.put("name", TranslateUtil.getInstance().getValue("Switch"));
        switchTask.put("path", "/Utility Steps/Switch");
        utilitySteps.put(switchTask);

        JSONObject joinTask = new JSONObject();
        joinTask.put("type", "join");
        joinTask.put("name", TranslateUtil.getInstance().getValue("Join"));
        joinTask.put("path", "/Utility Steps/Join");
        utilitySteps.put(joinTask);

        JSONObject noteTask = new JSONObject();
        noteTask.put("type", "note");
        noteTask.put("name", TranslateUtil.getInstance().getValue("Note"));
        noteTask.put("path", "/Utility Steps/Note");
        utilitySteps.put(noteTask);

        JSONObject genericProcessTask = new JSONObject();
        genericProcessTask.put("type", "runProcess");
        genericProcessTask.put("name", TranslateUtil.getInstance().getValue("Run Generic Process"));
        genericProcessTask.put("path", "/Utility Steps/Run Generic Process");
        utilitySteps.put(genericProcessTask);

        // Manual Task is offered only when a process id is given, not in the unsaved-process
        // palette.
        if (applicationProcessId != null) {
            JSONObject manualTask = new JSONObject();
            manualTask.put("name", TranslateUtil.getInstance().getValue("Manual Task"));
            manualTask.put("type", "applicationManualTask");
            manualTask.put("path", "/Utility Steps/Manual Task");
            utilitySteps.put(manualTask);
        }

        JSONObject agentIterationContainerTask = new JSONObject();
        agentIterationContainerTask.put("type", "eachAgentIterator");
        agentIterationContainerTask.put("name", TranslateUtil.getInstance().getValue("For Each Agent"));
        agentIterationContainerTask.put("path", "/Utility Steps/For Each Agent");
        utilitySteps.put(agentIterationContainerTask);

        JSONObject tagIterationContainerTask = new JSONObject();
        tagIterationContainerTask.put("type", "eachTagIterator");
        tagIterationContainerTask.put("name", TranslateUtil.getInstance().getValue("For Each Tag"));
        tagIterationContainerTask.put("path", "/Utility Steps/For Each Tag");
        utilitySteps.put(tagIterationContainerTask);

        // Both inventory update steps require a process that exists, belongs to an application and
        // uses ADVANCED inventory management.
        if (applicationProcess != null && applicationProcess.getApplicationId() != null
                && InventoryManagementType.ADVANCED.equals(applicationProcess.getInventoryManagementType())) {
            JSONObject componentInventoryContainer = new JSONObject();
            componentInventoryContainer.put("name", TranslateUtil.getInstance().getValue("Component Inventory Update"));
            componentInventoryContainer.put("type", "inventoryUpdate");
            componentInventoryContainer.put("path", "/Inventory Update");
            utilitySteps.put(componentInventoryContainer);

            JSONObject snapshotInventoryContainer = new JSONObject();
            snapshotInventoryContainer.put("name", TranslateUtil.getInstance().getValue("Snapshot Inventory Update"));
            snapshotInventoryContainer.put("type", "snapshotInventoryUpdate");
            snapshotInventoryContainer.put("path", "/Snapshot Inventory Update");
            utilitySteps.put(snapshotInventoryContainer);
        }


        // Decides which component step type copied activities may contain: componentProcess when
        // an application is known, multiComponentEnvironmentIterator for a new process or one
        // without an application.
        String baseAllowedComponentStepType;
        if (application == null) {
            baseAllowedComponentStepType = "multiComponentEnvironmentIterator";
        } else {
            baseAllowedComponentStepType = "componentProcess";
        }
        HashSet<String> additionalAcceptableStepTypes = new HashSet<>();
        additionalAcceptableStepTypes.add(baseAllowedComponentStepType);
        // The empty set is passed as the second set of step types; both sets are interpreted by
        // CopiedActivityResource.
        CopiedActivityResource.getInstance().addCopiedActivitiesToJSON(result, additionalAcceptableStepTypes, new HashSet<String>());
        ResourceDiscoveryActivityResource.getInstance().addResourceDiscoveryActivitiesToJSON(result);

        return result;
    }

    /**
     * Returns the inventory changes recorded on the given process version as ALL JSON.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/inventoryChanges")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessInventoryChanges(@PathParam("applicationProcessId") UUID applicationProcessId,
                                                           @PathParam("version") Integer version)
        throws Exception{

        ApplicationProcess applicationProcess = getApplicationProcessFactory()
            .getApplicationProcessForId(applicationProcessId, version);

        return ApplicationProcessInventoryChangeResource.getInstance()
            .toJSON(applicationProcess.getInventoryChanges(), JSONOutputType.ALL);
    }

    /**
     * Lists the process's commits as history entries. version is the 1-based position in the list
     * getCommits returns, not the stored relative version. Example: three commits give versions 1,
     * 2 and 3 in that order.
     */
    @GET
    @Path("/{applicationProcessId}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessChangelog(@PathParam("applicationProcessId") UUID applicationProcessId)
        throws Exception{

        ApplicationProcess applicationProcess = getApplicationProcessFactory()
            .getApplicationProcessForId(applicationProcessId);

        JSONArray result = new JSONArray();
        List<Commit> commits = getApplicationProcessFactory().getCommits(applicationProcess);
        long counter = 0;
        for (Commit commit : commits) {
            counter += 1;

            long commitId = commit.getId();
            String committer = commit.getUser();
            // The committer's display name is used when the stored user name still maps to a user;
            // otherwise the raw name is kept.
            SecurityUser user = FactoryLookup.getUserFactory().getUserByName(committer);
            long commitTime = commit.getTime();
            String comment = commit.getComment();
            JSONObject historyEntry = new JSONObject();
            historyEntry.put("version", counter);
            historyEntry.put("commitId", commitId);
            if (user != null) {
                historyEntry.put("committer", user.getDisplayName());
            }
            else {
                historyEntry.put("committer", committer);
            }
            historyEntry.put("commitTime", commitTime);
            historyEntry.put("comment", comment);
            result.put(historyEntry);
        }

        return result;
    }

    /**
     * Deletes the process with the given id through the factory; nothing is returned to the
     * caller.
     */
    @DELETE
    @Path("/{applicationProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteApplicationProcess(@PathParam("applicationProcessId") UUID applicationProcessId) {
        ApplicationProcess applicationProcess = getApplicationProcessFactory()
                                                        .getApplicationProcessForId(applicationProcessId);
        getApplicationProcessFactory().deleteApplicationProcess(applicationProcess);
    }
    
    /**
     * Replaces the activity graph from the request body. The applicationProcessVersion header is
     * compared with the stored relative version and a mismatch returns 409 CONFLICT; the value -1
     * skips the check.
     */
    @PUT
    @Path("/{applicationProcessId}/saveActivities")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveActivities (
                @PathParam("applicationProcessId") ApplicationProcessParam applicationProcessParam,
                @HeaderParam("applicationProcessVersion") int applicationProcessVersion, 
                @HeaderParam("application") ApplicationParam applicationParam, String input)
            throws Exception {
        applicationProcessParam.setApplicationParam(applicationParam);
        // The application header is set on the param before getValue so the lookup uses it.
        ApplicationProcess applicationProcess = applicationProcessParam.getValue();

        Response response;
        if (applicationProcessVersion != -1 && 
                applicationProcess.getPersistenceData().getRelativeVersion() != applicationProcessVersion) {
            response = 
                       Response.status(Response.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            // An absent comment becomes an empty string through optString, and the whole body is
            // handed to the factory together with it.
            String comment = submittedJson.optString("comment");
            getApplicationProcessFactory().saveActivities(applicationProcess, submittedJson, comment);
            response = Response.ok().build();
        }
        
        return response;
    }

    /**
     * Creates or updates a process from the body and returns only its BASIC JSON.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveApplicationProcess(String input)
        throws Exception {
        ApplicationProcess applicationProcess = saveApplicationProcessInternal(input);
        return toJSON(applicationProcess, JSONOutputType.BASIC);
    }

    /**
     * Creates a process when existingId is absent, otherwise updates that process. Either way the
     * description, inventory type, property definitions, properties, offline-agent handling,
     * required role, snapshot flag and version presets are then overwritten from the body. Returns
     * the process without serializing it, so callers inside the server can use it directly.
     */
    public ApplicationProcess saveApplicationProcessInternal(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        ApplicationProcess applicationProcess;
        Application application = null;
        ApplicationTemplate applicationTemplate = null;
        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationId");
        // An application id that matches no application leaves application null here without an
        // error.
        if (applicationId != null) {
            application = getApplicationFactory().getApplicationForId(applicationId);
        }
        UUID applicationTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationTemplateId");
        if (applicationTemplateId != null) {
            applicationTemplate = getApplicationTemplateFactory()
                                    .getApplicationTemplateById(applicationTemplateId);
        }
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        InventoryManagementType inventoryManagementType;
        
        // A process created for a template, or saved with a template id, is always set to
        // AUTOMATIC, whatever the body says.
        if (applicationTemplateId != null) {
            // Application templates are currently limited to automatic inventory management processes
            inventoryManagementType = InventoryManagementType.AUTOMATIC;
        }
        else {
            inventoryManagementType = JSONUtilities.getEnumFromJsonObject(submittedJson, InventoryManagementType.class,
                    "inventoryManagementType");
        }
        
        OfflineAgentHandling offlineAgentHandling = JSONUtilities.getEnumFromJsonObject(submittedJson, 
                                                                        OfflineAgentHandling.class,
                                                                            "offlineAgentHandling");
        JSONArray versionPresets = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionPresets");

        String requiredRoleId = JSONUtilities.getStringFromJsonObject(submittedJson, "requiredRoleId");
        Role requiredRole = null;
        // A missing or empty requiredRoleId leaves requiredRole null, so the later setRequiredRole
        // clears any role already set.
        if (requiredRoleId != null && !requiredRoleId.isEmpty()) {
            requiredRole = new RoleParam(requiredRoleId).getValue();
        }

        Boolean disableSnapshots = JSONUtilities.getBooleanFromJsonObject(submittedJson, "disableSnapshots");

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        // Creation needs an application id, or else a template id that resolves to a template;
        // either failure throws a TranslatableException before anything is created.
        if (existingId == null) {
            if (applicationId == null) {
                if (applicationTemplateId == null) {
                    throw new TranslatableException(
                            "Must specify either an application ID or an application template ID.");
                }
                else if (applicationTemplate == null) {
                    throw new TranslatableException("Application template ID invalid.");
                }
            }
            // When both ids are given, the application wins and the template id is only used for
            // the inventory type above.
            if (application != null) {
                applicationProcess = getApplicationProcessFactory().createApplicationProcess(application, name);
            }
            else {
                applicationProcess = 
                    getApplicationProcessFactory().createApplicationProcess(applicationTemplate, name);
            }
        }
        else {
            applicationProcess = getApplicationProcessFactory().getApplicationProcessForId(existingId);
            // Updates check the Manage Processes permission and that the submitted parent matches
            // the stored one before any field changes.
            assertManageProcesses(applicationProcess);
            assertCorrectParentObject(applicationProcess, applicationId, applicationTemplateId);
            Integer applicationProcessVersion =
                                    JSONUtilities.getIntegerFromJsonObject(submittedJson, "applicationProcessVersion");
            // A body without applicationProcessVersion takes the stored value, so the mismatch
            // check below always passes in that case.
            if (applicationProcessVersion == null) {
                //If we don't have a version for this process.  Assume the user knows what they're doing.
                applicationProcessVersion = applicationProcess.getPersistenceData().getRelativeVersion();
            }
            // Optimistic lock: a stale version throws and nothing has been changed on the process
            // yet.
            if (applicationProcessVersion != applicationProcess.getPersistenceData().getRelativeVersion()) {
                log.trace("Version mismatch: " + applicationProcessVersion + ", "
                        + applicationProcess.getPersistenceData().getRelativeVersion());
                throw new TranslatableException(
                        "Process not saved. This process has been modified since you opened it." +
                                " Refresh the page before making changes.");
            }
            // Renaming happens only on update; on creation the name was already passed to the
            // factory.
            applicationProcess.setName(name);
        }

        applicationProcess.setDescription(description);
        applicationProcess.setInventoryManagementType(inventoryManagementType);

        PropSheetDef sheetDef = applicationProcess.getPropSheetDef();
        JSONArray propDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        if (propDefJson != null) {
            // Property definitions are imported in upgrade mode only when an existing process is
            // updated.
            boolean isUpgrade = (existingId != null);
            PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
        }
        PropSheet propSheet = applicationProcess.getPropSheet();
        JSONArray propJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "properties");
        if (propJson != null) {
            PropSheetResource.getInstance().importProperties(propSheet, propJson);
        }
        applicationProcess.setOfflineAgentHandling(offlineAgentHandling);
        applicationProcess.setRequiredRole(requiredRole);
        applicationProcess.setDisableSnapshots(disableSnapshots);

        // Always runs; setVersionPresets clears the presets first, so a body without
        // versionPresets removes all presets.
        setVersionPresets(versionPresets, applicationProcess);

        return applicationProcess;
    }

    /**
     * Returns the property definitions of one process version wrapped by jsonArrayToResponse.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/propDefs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPropDefs(@PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("version") Integer version) throws Exception {
        ApplicationProcess applicationProcess = getApplicationProcessFactory()
            .getApplicationProcessForId(applicationProcessId, version);
        JSONArray propDefJsonArray 
                = PropSheetDefResource.getInstance().getPropDefs(applicationProcess.getPropSheetDef());

        return JSONUtilities.jsonArrayToResponse(propDefJsonArray);
    }

    /**
     * Applies a batch of property-definition values through PropSheetDefAPIHelper; the string
     * passed names the JSON key the helper reads the process version from.
     */
    @PUT
    @Path("/{applicationProcessId}/savePropDefValuesFromBatch")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAllPropDefFromBatch(
            @PathParam("applicationProcessId") ApplicationProcessParam processParam,
            JSONObject json)
    throws Exception {
        ApplicationProcess process = processParam.getValue();
        
        PropSheetDefAPIHelper helper = PropSheetDefAPIHelper.getInstance();
        return helper.updateAllPropDefFromBatchString(process, "applicationProcessVersion", json);
    }


    /**
     * Adds or replaces one property definition after the optimistic version check; returns an
     * empty object on success.
     */
    @PUT
    @Path("/{applicationProcessId}/savePropDef")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject savePropDef(@PathParam("applicationProcessId") UUID applicationProcessId,
            String input) throws Exception {
        ApplicationProcess applicationProcess = getApplicationProcessFactory()
            .getApplicationProcessForId(applicationProcessId);
        JSONObject submittedJson = new JSONObject(input);
        // The value is read as an Integer and unboxed into an int, so the body must carry
        // applicationProcessVersion.
        int applicationProcessVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "applicationProcessVersion");
        if (applicationProcessVersion != applicationProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + applicationProcessVersion + ", "
                    + applicationProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException(
                    "Property not added. This process has been modified since you opened it." +
                            " Refresh the page before making changes.");
        }
        getApplicationProcessFactory().savePropDef(applicationProcess, submittedJson);
        return new JSONObject();
    }


    /**
     * Moves a property definition from one index to another in the sheet def. No version check is
     * done, unlike the save and delete endpoints.
     */
    @PUT
    @Path("/{applicationProcessId}/movePropDef/{fromIndex}/{toIndex}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response movePropDef(
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("fromIndex") int from,
            @PathParam("toIndex") int to)
    {
        ApplicationProcess applicationProcess = getApplicationProcessFactory()
            .getApplicationProcessForId(applicationProcessId);
            
        applicationProcess.getPropSheetDef().move(from, to);
        // The move changes the sheet def, not a field of the process, so the process's persistence
        // data is marked dirty explicitly so the reorder counts as a change of the process.
        applicationProcess.getPersistenceData().setDirty(true); // Need to make sure this is set

        return Response.ok().build();
    }

    /**
     * Path form of the delete: the .+ pattern lets the property name contain slashes. It only
     * delegates to deletePropDef.
     */
    @Deprecated
    @DELETE
    @Path("/{applicationProcessId}/deletePropDef/{propName:.+}")
    public void deletePropDefOld(
            @HeaderParam("applicationProcessVersion") int applicationProcessVersion,
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("propName") String propName) {
        deletePropDef(applicationProcessVersion, applicationProcessId, propName);
    }

    /**
     * Deletes the named property definition after comparing the applicationProcessVersion header
     * with the stored relative version; a mismatch throws and nothing is deleted.
     */
    @DELETE
    @Path("/{applicationProcessId}/deletePropDef")
    public void deletePropDef(
            @HeaderParam("applicationProcessVersion") int applicationProcessVersion,
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @QueryParam("propName") String propName) {
        ApplicationProcess applicationProcess = getApplicationProcessFactory()
            .getApplicationProcessForId(applicationProcessId);
        if (applicationProcessVersion != applicationProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + applicationProcessVersion + ", "
                    + applicationProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException(
                    "Property not removed. This process has been modified since you opened it." +
                            " Refresh the page before making changes.");
        }
        getApplicationProcessFactory().deletePropDef(propName, applicationProcess);
    }

    /**
     * Backs the resolveHttpValuesUrl set on the sheet def in getExtendedJSON: it resolves
     * HTTP-sourced values from connection settings passed in the query string, against this
     * process's sheet def.
     */
    @GET
    @Path("/{applicationProcessId}/propDefs/resolveHttpValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray testHttpPropDefValues(
            @PathParam("applicationProcessId") UUID processId,
            @QueryParam("label") String labelFilter, 
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response,
            @QueryParam("httpUrl") String httpUrl,
            @QueryParam("httpUsername") String httpUsername,
            @QueryParam("httpFormat") String httpFormat,
            @QueryParam("httpBasePath") String httpBasePath,
            @QueryParam("httpValuePath") String httpValuePath,
            @QueryParam("httpLabelPath") String httpLabelPath,
            @QueryParam("httpPassword") String httpPassword,
            @QueryParam("propDefName") String propDefName) throws Exception {
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        // The current version of the process is used, not a versioned one.
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());

        return PropSheetDefResource.getInstance().testDefaultHttpValues(propSheetDef, labelFilter, range, response,
                httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath, httpLabelPath, httpPassword, propDefName);
    }

    /**
     * Backs the per-definition URLs written in getExtendedJSON: resolves the HTTP values of an
     * existing definition by name, passing the label filter and Range header through for paging.
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues/{propDefName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray resolveHttpPropDefValues(
            @PathParam("processId") UUID processId,
            @PathParam("propDefName") String propDefName,
            @QueryParam("label") String labelFilter, 
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response) throws Exception {
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());

        return PropSheetDefResource.getInstance().resolveHttpValues(propSheetDef, propDefName, labelFilter, range, 
                response);
    }


    /**
     * Import into an application: finds the process by name or creates it, then overwrites its
     * values from the export JSON. Running it twice with the same name updates the same process
     * rather than adding a second one.
     */
    public void importProcess(JSONObject procObject, Application app, boolean isUpgrade) throws Exception {
        ApplicationProcess proc = getApplicationProcessForName(procObject, app);
        setProcessValues(procObject, isUpgrade, proc);
    }

    /**
     * Same as the application overload, but the process is looked up and created under a template.
     */
    public void importProcess(JSONObject procObject, ApplicationTemplate appTemplate, boolean isUpgrade) 
            throws Exception {
        ApplicationProcess proc = getApplicationProcessForName(procObject, appTemplate);
        setProcessValues(procObject, isUpgrade, proc);
    }

    /**
     * A name not found under the template creates a new process with that name; an existing one is
     * reused.
     */
    private ApplicationProcess getApplicationProcessForName(JSONObject procObject, 
            ApplicationTemplate appTemplate) {
        String name = JSONUtilities.getStringFromJsonObject(procObject, "name");
        ApplicationProcess proc = 
                        getApplicationProcessFactory().getApplicationProcessForName(appTemplate, name);

        if (proc == null) {
            proc = getApplicationProcessFactory().createApplicationProcess(appTemplate, name);
        }

        return proc;
    }

    /**
     * Applies the export form written by getExportJSON to a process. Unlike
     * saveApplicationProcessInternal, presets are replaced only when the JSON carries a
     * versionPresets array, and the root activity is rebuilt from JSON and validated before it
     * replaces the graph's root.
     */
    private void setProcessValues(JSONObject procObject, boolean isUpgrade, ApplicationProcess proc)
            throws Exception {
        String description = JSONUtilities.getStringFromJsonObject(procObject, "description");
        InventoryManagementType invManType = 
                                JSONUtilities.getEnumFromJsonObject(procObject,
                                    InventoryManagementType.class, "inventoryManagementType");
        OfflineAgentHandling offlineAgentHandling = JSONUtilities.getEnumFromJsonObject(procObject,
                OfflineAgentHandling.class, "offlineAgentHandling");
        String requiredRoleIdString = null;
        // A role name that is empty or matches no role leaves the id null, so setRequiredRoleId
        // clears any role on the process.
        String requiredRoleName = JSONUtilities.getStringFromJsonObject(procObject, "requiredRoleName");
        if (StringUtils.isNotEmpty(requiredRoleName)) {
            Role role = FactoryLookup.getRoleFactory().getRoleByName(requiredRoleName);
            if (role != null) {
                 requiredRoleIdString = role.getId().toString();
            }
        }
        Boolean disableSnapshots = JSONUtilities.getBooleanFromJsonObject(procObject, "disableSnapshots");

        proc.setDescription(description);
        proc.setInventoryManagementType(invManType);

        proc.setOfflineAgentHandling(offlineAgentHandling);
        proc.setRequiredRoleId(requiredRoleIdString);
        proc.setDisableSnapshots(disableSnapshots);

        JSONArray propDefArray = JSONUtilities.getJsonArrayFromJsonObject(procObject, "propDefs");
        if (propDefArray != null) {
            PropSheetDef sheetDef = proc.getPropSheetDef();
            PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefArray, isUpgrade);
        }

        JSONArray versionPresets = JSONUtilities.getJsonArrayFromJsonObject(procObject, "versionPresets");
        if (versionPresets != null) {
            setVersionPresets(versionPresets, proc);
        }

        try {
            JSONObject rootActivityJson = JSONUtilities.getJsonObjectFromJsonObject(procObject, "rootActivity");
            Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson);
            // The activity is validated before it is set, so an invalid tree throws and the
            // existing graph is left as it was.
            new RootActivityValidator(rootActivity)
                    .assertValid();
            proc.getActivityGraph().setRootActivity(rootActivity);
        }
        catch (TranslatableException e) {
            // Wraps the error so the message names the process being imported, keeping the
            // original as the cause; other exception types pass through unwrapped.
            throw new TranslatableException("Error importing application process with name %s: %s", e,
                    proc.getName(), e.getMessage());
        }
    }

    /**
     * Application counterpart of the template lookup: reuses the process with this name under the
     * application or creates it.
     */
    private ApplicationProcess getApplicationProcessForName(JSONObject procObject, Application app) {
        String name = JSONUtilities.getStringFromJsonObject(procObject, "name");
        ApplicationProcess proc = getApplicationProcessFactory().getApplicationProcessForName(app, name);

        if (proc == null) {
            proc = getApplicationProcessFactory().createApplicationProcess(app, name);
        }

        return proc;
    }

    /**
     * Returns the properties still needing values for a run from a snapshot. The process is loaded
     * twice: first at its current version to learn its path, then at the configuration version the
     * snapshot records for that path.
     */
    @GET
    @Path("/{processId}/unfilledProperties/snapshot/{snapshotParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUnfilledProperties(@PathParam("processId") UUID processId,
            @PathParam("snapshotParam") SnapshotParam snapshotParam) throws Exception {
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        process = getApplicationProcessFactory().getApplicationProcessForId(processId,
                snapshot.getConfigurationVersionForPath(process.getPersistenceData().getPath()));

        return getApplicationProcessFactory().getUnfilledProperties(process, application, snapshot);
    }


    /**
     * Returns the properties still needing values for a run in an application, optionally in an
     * environment; no snapshot is involved.
     */
    @GET
    @Path("/{processId}/unfilledProperties/{applicationParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUnfilledProperties(@PathParam("processId") UUID processId,
            @PathParam("applicationParam") ApplicationParam appParam,
            @QueryParam("environmentParam") EnvironmentParam envParam) throws Exception {
        Application application = appParam.getValue();
        // The lookup takes the application too, so it can resolve a process defined on the
        // application's template.
        ApplicationProcess process = getApplicationProcessFactory()
                .getApplicationProcessForIdAndTemplate(application, processId);
        Environment env = null;
        if (envParam != null) {
            env = envParam.getValue();
        }
        return getApplicationProcessFactory().getUnfilledProperties(process, application, null, env);
    }


    /**
     * Returns the secrets a run still needs, as a secrets array. An environment is required, and
     * the application and snapshot are optional. The application used is always the environment's
     * own.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{processId}/unfilledSecrets")
    public JSONObject getUnfilledSecrets(@PathParam("processId") UUID processId,
                                         @QueryParam("application") ApplicationParam appParam,
                                         @QueryParam("environment") EnvironmentParam envParam,
                                         @QueryParam("snapshot") SnapshotParam snapParam) throws Exception {

        Application app = null;
        Environment env = null;
        Snapshot snap = null;
        if (envParam == null) {
            throw new TranslatableException("Environment query parameter must be specified.");
        }
        // When an application is given, the environment and snapshot params are bound to it before
        // resolving, so their ids or names are looked up within that application.
        if (appParam != null) {
            app = appParam.getValue();
            envParam.setApplicationParam(appParam);
            if (snapParam != null) {
                snapParam.setApplicationParam(appParam);
                snap = snapParam.getValue();
            }
        }
        env = envParam.getValue();
        if (snapParam != null) {
            snap = snapParam.getValue();
        }
        if (app != null) {
            // Checks that the resolved environment and snapshot belong to the given application
            // and throws naming both when one does not.
            if (!env.getApplication().equals(app)) {
                throw new TranslatableException("Environment \"%1\" does not belong to application \"%2\".", env.getName(), app.getName());
            }
            if (snap != null && !snap.getApplication().equals(app)) {
                throw new TranslatableException("Snapshot \"%1\" does not belong to application \"%2\".", snap.getName(), app.getName());
            }
        }
        app = env.getApplication();

        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForIdAndTemplate(app, processId);

        return getUnfilledSecrets(process, app, snap, env);
    }

    /**
     * Merges the environment's unfilled secrets for the snapshot with the process's own. The
     * HashSet drops prompts that are equal under SecretPrompt's equals, and the output order is
     * not fixed.
     */
    private JSONObject getUnfilledSecrets(ApplicationProcess proc, Application app, Snapshot snap, Environment env)
            throws JSONException {
        JSONObject result = new JSONObject();

        Set<SecretPrompt> props = new HashSet<>(env.getUnfilledSecrets(snap));
        props.addAll(proc.getUnfilledSecrets(app, snap, env));

        result.put("secrets", props.stream().map(SecretPrompt::toJSON).collect(JSONUtilities.arrayCollector()));

        return result;
    }
    
    /**
     * Checks the Manage Processes action on the owning application, or on the owning template when
     * there is no application.
     */
    private void assertManageProcesses(ApplicationProcess process) {
        if (process.getApplicationId() != null) {
            process.getApplication().assertAction("Manage Processes");
        }
        else {
            process.getApplicationTemplate().assertAction("Manage Processes");
        }
    }

    /**
     * Lists the components the process installs in the application, each with its role sets,
     * without any inventory data.
     */
    @GET
    @Path("/{processId}/componentsTakingVersions/{applicationParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentsTakingVersions(@PathParam("processId") UUID processId,
            @PathParam("applicationParam") ApplicationParam appParam)
                throws Exception {

        JSONArray result = new JSONArray();
        Application application = appParam.getValue();

        ApplicationProcess process = getApplicationProcessFactory()
                                .getApplicationProcessForIdAndTemplate(application, processId);
        // Each key of the returned map is serialized once, with the role set held under it.
        Map<Component, Set<ResourceRole>> componentRoles = process.getComponentsTakingVersions(application);
        
        for (Component component : componentRoles.keySet()) {
            JSONObject componentJson = ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);
            JSONArray roleJsonArray = new JSONArray();
            Set<ResourceRole> roleSet = componentRoles.get(component);
            for (ResourceRole role : roleSet) {
                roleJsonArray.put(ResourceRoleResource.getInstance().toJSON(role, JSONOutputType.BASIC));
            }
            componentJson.put("roles", roleJsonArray);
            result.put(componentJson);
        }
        
        return result;
    }


    /**
     * Replaces all presets of the process with those in the array. A null array leaves the process
     * with none. Each selector is type/suffix; version selectors are normalized to version ids,
     * status-based selectors create the named status if missing, and other selectors are stored as
     * given.
     */
    private void setVersionPresets(JSONArray versionPresets, ApplicationProcess applicationProcess) 
                                throws JSONException {
        applicationProcess.clearVersionPresets();
        if (versionPresets != null) {
            for (int i = 0; i < versionPresets.length(); i++) {
                JSONObject presetJson = versionPresets.getJSONObject(i);
    
                String componentString = JSONUtilities.getStringFromJsonObject(presetJson, "component");
                Component component = new ComponentParam(componentString).getValue();
                String selectorValue = JSONUtilities.getStringFromJsonObject(presetJson, "selector");
                // Needs a slash after at least one character and a non-empty suffix; otherwise,
                // for example latest with no slash, the selector is stored verbatim without any
                // checks.
                int firstSlash = selectorValue.indexOf("/"); 
                if (firstSlash > 0 && selectorValue.length() > firstSlash + 1) {
                    StatusFactory statusFactory = getStatusFactory();
                    String type = selectorValue.substring(0, firstSlash);
                    String suffix = selectorValue.substring(firstSlash + 1);
                    if ("version".equals(type)) {
                        // treat the suffix as an id, otherwise look it up as a version name
                        try {
                            // try to cast to UUID
                            UUIDUtil.fromString(suffix);
                        }
                        catch (Exception e) {
                            // Example: version/1.0 for a component with a version named 1.0
                            // becomes version/<that version's id>; an unknown name skips this
                            // preset entirely.
                            Version version = getComponentFactory().getVersionForComponentAndName(component,
                                    suffix);
                            if (version == null) {
                                // skip presets naming an unknown version
                                continue;
                            }
                            selectorValue = "version/" + version.getId().toString();
                        }
                    }
                    else if (type.equals("latestVersion") || type.equals("latest") || type.equals("newest")) {
                        // do nothing
                    }
                    else if (type.equals("allInEnvironment")) {
                        // Inventory statuses are created for environment-based selectors, version
                        // statuses for status-based ones, so later resolution finds the named
                        // status.
                        statusFactory.getOrCreateInventoryStatus(suffix);
                    }
                    else if (type.equals("reverseAllInEnvironment")) {
                        statusFactory.getOrCreateInventoryStatus(suffix);
                    }
                    else if (type.equals("allWithStatus")) {
                        statusFactory.getOrCreateVersionStatus(suffix);
                    }
                    else if (type.equals("latestWithStatus")) {
                        statusFactory.getOrCreateVersionStatus(suffix);
                    }
                }
                // Stored under the resolved component; a second preset for the same component in
                // the array is handled by setVersionPreset.
                applicationProcess.setVersionPreset(component, selectorValue);
            }
        }
    }


    /**
     * Throws when the process has a stored application id or template id and the submitted id
     * differs, including when the submitted id is null. A parent id not stored on the process is
     * not checked.
     */
    private void assertCorrectParentObject(ApplicationProcess process, UUID applicationId, UUID applicationTemplateId) {
        UUID appId = process.getApplicationId();
        if (appId != null && !appId.equals(applicationId)) {
            throw new RuntimeException("Tried to update application process using incorrect parent.");
        }
        UUID appTemplateId = process.getApplicationTemplateId();
        if (appTemplateId != null && !appTemplateId.equals(applicationTemplateId)) {
            throw new RuntimeException("Tried to update application process using incorrect parent.");
        }
    }

    /**
     * Builds the component step entries shown at the top of the palette: install, uninstall,
     * rollback, per-version and apply configuration, then one folder per readable component of the
     * application when one is given.
     */
    private JSONArray getApplicationActivitiesJson(Application application) throws Exception {
        JSONArray result = new JSONArray();
        // ACTIVITY FOLDER - COMPONENTS

        JSONObject installContainer = new JSONObject();
        installContainer.put("name", TranslateUtil.getInstance().getValue("Install Component"));
        installContainer.put("type", "installComponent");
        installContainer.put("path", "/Install Component");
        result.put(installContainer);

        // ACTIVITY - UNINSTALL COMPONENT
        JSONObject uninstallContainer = new JSONObject();
        uninstallContainer.put("name", TranslateUtil.getInstance().getValue("Uninstall Component"));
        uninstallContainer.put("type", "uninstallComponent");
        uninstallContainer.put("path", "/Uninstall Component");
        result.put(uninstallContainer);

        JSONObject rollbackContainer = new JSONObject();
        rollbackContainer.put("name", TranslateUtil.getInstance().getValue("Rollback Component"));
        rollbackContainer.put("type", "rollbackComponent");
        rollbackContainer.put("path", "/Rollback Component");
        result.put(rollbackContainer);

        JSONObject forEachVersionContainer = new JSONObject();
        forEachVersionContainer
            .put("name", TranslateUtil.getInstance().getValue("Run Process for Each Version"));
        forEachVersionContainer.put("type", "forEachVersionContainer");
        forEachVersionContainer.put("path", "/Run Process for Each Version");
        result.put(forEachVersionContainer);

        JSONObject applyConfigurationContainer = new JSONObject();
        applyConfigurationContainer.put("name", TranslateUtil.getInstance().getValue("Apply Configuration"));
        applyConfigurationContainer.put("type", "applyConfiguration");
        // This entry is the only one here with no path.
        result.put(applyConfigurationContainer);

        if (application != null) {
            for (Component component : application.getComponentList()) {
                // Components the caller cannot read are left out of the palette.
                if (component.hasRead()) {
                    JSONObject componentJsonObject = ComponentResource.getInstance().toJSON(
                        component, JSONOutputType.BASIC);
                    componentJsonObject.put("type", "folder");
                    // The folder path is the component id rather than a slash path like the other
                    // entries, and hasChildren marks the folder as having entries even though none
                    // are included here.
                    componentJsonObject.put("path", component.getId().toString());
                    componentJsonObject.put("hasChildren", true);
                    result.put(componentJsonObject);
                }
            }
        }

        return result;
    }


    /**
     * Each getter asks FactoryLookup on every call; nothing is cached on the resource.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    private DeployInventoryFactory getInventoryFactory() {
        // The inventory factory comes from the ServiceRegistry instead of FactoryLookup.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}
