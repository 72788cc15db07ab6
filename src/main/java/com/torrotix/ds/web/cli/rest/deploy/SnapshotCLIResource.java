/*
 * Serves the /snapshot JAX-RS endpoints that command-line clients use to create, read, change,
 * lock, delete, export and import snapshots, each of which pins a set of component versions for
 * one application. Most handlers first attach the application parameter to the snapshot or
 * environment parameter, so a name can be resolved inside that application, and then call
 * getValue() to load the entity. They then either change the entity directly or hand off to
 * SnapshotResource, ApplicationResource, VersionResource or DesiredInventoryResource for shared
 * logic and JSON rendering. Creating a snapshot from an environment copies that environment's
 * desired inventory, while creating one from JSON resolves each component-to-version mapping
 * through VersionResolver. Factories are looked up on every call, so the only instance state is
 * the injected UriInfo.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.NamedJSONOutputFormatterRegistry;
import com.torrotix.commons.webext.util.NamedJSONOutputFormatterRegistryLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.SnapshotEnvironmentCompliancyReport;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.VersionResolver;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.param.deploy.StatusParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.ApplicationResource.ApplicationTemplateUpgradeType;
import com.torrotix.ds.web.rest.config.ApplicationResource.ComponentUpgradeType;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.ComponentResource.ComponentTemplateUpgradeType;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.inventory.DesiredInventoryResource;
import com.torrotix.ds.web.rest.process.ProcessResource.ProcessUpgradeType;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource.ResourceTemplateUpgradeType;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/snapshot")
@Summary("Resources for creating snapshots.")
public class SnapshotCLIResource {
    public static final JSONObject SNAPSHOT_JSON_TEMPLATE;
    static {
        // JSONObject.put declares the checked JSONException, so the static initializer has to
        // catch it here.
        try {
            SNAPSHOT_JSON_TEMPLATE = new JSONObject()
            .put("name", "Snapshot name")
            .put("application", "Application name or ID")
            .put("description", "Description")
            .put("versions", "JSON array of mappings from components by name or ID to versions by name or ID, such as [{\"JPetStore-APP\": \"latest\"}, {\"JPetStore-DB\": \"1.0\"}, {\"3d6cd2fd-3381-4b95-b851-1aa7f83e225e\":\"c2c61215-c20a-4bc9-8f34-7f9f41de385b\"}]");

        } catch (JSONException e) {
            // Wrapping in RuntimeException turns any failure to build the template into a failure
            // to initialize the class.
            throw new RuntimeException(e);
        }
    }

    /**
     * Used only in getResourceInventoryChangeJSON, to record JSON build failures that would
     * otherwise be swallowed.
     */
    private static final Logger log = Logger.getLogger(SnapshotCLIResource.class);

    /**
     * No method in this class reads this field; getSnapshotVersions and getStatusList take their
     * own UriInfo parameter, which shadows it.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Returns a new object on every call with nothing cached; this method does not set uriInfo on
     * the object it returns.
     */
    public static SnapshotCLIResource getInstance() {
        return new SnapshotCLIResource();
    }

    @PUT
    @Path("/createSnapshotOfEnvironment")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Take a snapshot of an environment")
    public JSONObject createSnapshotOfEnvironment(
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name of the new snapshot") @QueryParam("name") String snapshotName,
            @Description("Snapshot description") @QueryParam("description") String description,
            @Description("Exclude components with no resource in this environment (default false)") @QueryParam("excludeUnmapped") Boolean excludeUnmapped) throws JSONException {
        // Holds only id, name and an optional description, not the full snapshot JSON that
        // createSnapshot returns.
        JSONObject result = new JSONObject();

        // Must come before getValue() so that an environment given by name is looked up inside
        // that application; an environment given by ID does not need it.
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        // The snapshot belongs to the environment's own application, which is what every later
        // step uses.
        Application application = environment.getApplication();

        // The snapshot has to exist before versions are added and before its ID is written to
        // desired inventory below.
        Snapshot snapshot = getSnapshotFactory().createSnapshot(application, snapshotName);

        // A null excludeUnmapped, meaning the query parameter was missing, is treated as false, so
        // every component is included.
        addValidEntriesToSnapshot(excludeUnmapped, application, environment, snapshot);

        // record the snapshot as deployed to the environment in desired inventory
        DesiredInventoryUpdater desiredInventoryUpdater = getInventoryFactory().getDesiredInventoryUpdater();
        // Runs after the versions are copied and needs snapshot.getId(), so it cannot move above
        // the createSnapshot call; the two null arguments are passed as they stand.
        desiredInventoryUpdater.addUniqueEntry(environment.getId(), null,
                application.getId(), snapshot.getId(), "_DEPLOYED_SNAPSHOT", null);


        // The response echoes the requested name instead of reading it back from the snapshot.
        result.put("id", snapshot.getId());
        result.put("name", snapshotName);

        // A null or empty description leaves the snapshot's description unset and leaves the key
        // out of the response.
        if (!StringUtils.isEmpty(description)) {
            snapshot.setDescription(description);
            result.put("description", description);
        }

        return result;
    }

    /**
     * Copies the environment's desired versions for each application component. For example, with
     * components A and B where B has no resources mapped in the environment, excludeUnmapped=true
     * copies only A's versions, while false or null copies both.
     */
    private void addValidEntriesToSnapshot(Boolean excludeUnmapped, Application application, Environment environment, Snapshot snapshot) {
        List<Component> componentList = application.getComponentList();
        Map<Component, List<Resource>> mappedResources = environment.getMappedResourcesForComponents(componentList);
        for (Component component : componentList) {
            // Checking for null first avoids a NullPointerException when the Boolean is unboxed.
            if (excludeUnmapped != null && excludeUnmapped) {
                // The map was built from this same componentList, so every component here is
                // looked up by its own key.
                if (!mappedResources.get(component).isEmpty()) {
                    addEntriesToSnapshot(component, environment, snapshot);
                }
            } else {
                addEntriesToSnapshot(component, environment, snapshot);
            }
        }
    }

    /**
     * A component can have several desired inventory entries, and each one becomes its own
     * snapshot version, so one component may add more than one version.
     */
    private void addEntriesToSnapshot(Component component, Environment environment, Snapshot snapshot) {
        List<DesiredInventoryEntry> entries = environment.getDesiredInventoryForComponent(component);

        // we need to add them in the opposite order from the desired inventory order
        Collections.reverse(entries);

        // Each entry stores only a version UUID, so every Version is loaded by ID before it is
        // added.
        for (DesiredInventoryEntry entry : entries) {
            Version version = getVersionFactory().getVersionForId(entry.getVersionUuid());
            snapshot.addVersion(version);
        }
    }

    @PUT
    @Path("/createSnapshot")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a snapshot")
    @Description("This command creates a snapshot by specifying the components (optional, by IDs and/or names) for the snapshot, rather than taking a snapshot of an environment.")
    @Template("SNAPSHOT_JSON_TEMPLATE")
    public JSONObject createSnapshot(String input) throws Exception {
        // The body is parsed by hand rather than bound by JAX-RS, so malformed JSON surfaces as a
        // JSONException from this constructor.
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String applicationNameOrId = JSONUtilities.getStringFromJsonObject(submittedJson, "application");
        // The application is resolved even when existingId is given, although it is only used when
        // a new snapshot is created.
        Application application = new ApplicationParam(applicationNameOrId).getValue();
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

        Snapshot snapshot = null;
        // Without existingId a new snapshot is created; with it the stored snapshot is renamed and
        // new versions are added on top of the ones it already holds, because nothing here removes
        // versions.
        if (existingId == null) {
            snapshot = getSnapshotFactory().createSnapshot(application, name);
        }
        else {
            snapshot = getSnapshotFactory().getSnapshotForId(existingId);
            snapshot.setName(name);
        }

        // With no "versions" key the snapshot keeps whatever versions it already has, and only its
        // name and description change.
        JSONArray versionMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versions");
        if (versionMappings != null) {
            // Each array element is a one-key object. For example, [{"A":"latest"},{"B":"1.0"}]
            // runs twice, once for component A with "latest" and once for component B with "1.0".
            for (int i = 0; i < versionMappings.length(); i++) {
                JSONObject versionMapping = versionMappings.getJSONObject(i);
                // Only the first key is read, so any extra keys in the same element are ignored.
                String componentKey = (String) versionMapping.keys().next();
                // The value must be a JSON string; any other JSON type fails this cast.
                String versionName = (String) versionMapping.get(componentKey);
                // The component is resolved by name or ID without any application scope, unlike
                // the snapshot and environment lookups.
                Component component = new ComponentParam(componentKey).getValue();
                // The resolver is given only the component, so the value is resolved against that
                // component's versions. One value can yield several versions, and all of them are
                // added.
                VersionResolver versionResolver = new VersionResolver(null, null, component);
                List<Version> resolvedVersions = versionResolver.resolveValue(versionName);
                // An unresolvable mapping throws right away, so later mappings in the array are
                // not processed.
                if (resolvedVersions.size() == 0) {
                    throw new TranslatableException("Version with name %s for component %s (%s) not found.", versionName, component.getName(), component.getId());
                }

                for (Version version : resolvedVersions) {
                    snapshot.addVersion(version);
                }
            }
        }

        // The description is set on every call, unlike createSnapshotOfEnvironment, which skips
        // empty descriptions.
        snapshot.setDescription(description);

        // Returns the BASIC rendering of the snapshot after all changes have been applied.
        return SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);
    }

    @GET
    @Path("/getSnapshot")
    @Summary("Get information about a snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSnapshot(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam) throws Exception {
        // The application parameter must be attached before getValue(); the ALL output type
        // returns more detail than the BASIC rendering used after create.
        snapshotParam.setApplicationParam(applicationParam);
        return SnapshotResource.getInstance().toJSON(snapshotParam.getValue(), JSONOutputType.ALL);
    }

    @GET
    @Path("/getStatusList")
    @Summary("Get a list of statuses on a snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getStatusList(
            @Required @Description("Name or ID of the snapshot.") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name or ID of the application; this value is required if you specify the snapshot name instead of ID.")
            @QueryParam("application") ApplicationParam applicationParam,
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo) throws Exception {
        // Only scopes the snapshot lookup; the request and UriInfo are passed through unchanged
        // for SnapshotResource to use.
        snapshotParam.setApplicationParam(applicationParam);
        return SnapshotResource.getInstance().getStatusList(snapshotParam, request, uriInfo);
    }

    @GET
    @Path("/getSnapshotVersions")
    @Summary("Get the list of versions in a snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotVersions(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam,
            @Context UriInfo uriInfo) throws Exception {
        // Returns one object per component, each with a desiredVersions array of the versions the
        // snapshot pins for it.
        snapshotParam.setApplicationParam(applicationParam);
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();

        JSONArray result = new JSONArray();

        List<Component> componentList = new ArrayList<Component>();

        // These three steps form a union without duplicates. With application components {A,B} and
        // snapshot versions for {B,C}, the list becomes [A] and then [A,B,C], so a component with
        // pinned versions is listed even if the application no longer contains it.
        componentList.addAll(application.getComponentList());
        componentList.removeAll(snapshot.getComponentsWithVersions());
        componentList.addAll(snapshot.getComponentsWithVersions());
        // The order comes from Component's natural ordering, which makes the output order stable.
        Collections.sort(componentList);

        // The registry maps outputType names to formatters; it is fetched once per request and
        // reused for every version.
        NamedJSONOutputFormatterRegistry registry = new NamedJSONOutputFormatterRegistryLookup().getRegistry();
        for (Component component : componentList) {
            JSONObject componentObj = ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);

            JSONArray desiredVersions = new JSONArray();

            for (SnapshotVersionMapping mapping : snapshot.getVersionMappingsForComponent(component)) {
                Version version = mapping.getComponentVersion();

                JSONObject versionJson;
                // outputType can repeat, as in ?outputType=basic&outputType=linked, and each name
                // is upper-cased before lookup. The HashSet removes duplicates, and when no
                // outputType is given the defaults are BASIC and LINKED.
                List<String> outputTypes = uriInfo.getQueryParameters().get("outputType");
                if (outputTypes != null && !outputTypes.isEmpty()) {
                    Set<JSONOutputFormatter<?>> jsonOutputTypes = new HashSet<JSONOutputFormatter<?>>();
                    for (String outputType : outputTypes) {
                        jsonOutputTypes.add(registry.get(outputType.toUpperCase()));
                    }
                    versionJson = VersionResource.getInstance()
                                .toJSON(version, jsonOutputTypes.toArray(new JSONOutputFormatter[0]));
                } else {
                    versionJson = VersionResource.getInstance()
                                .toJSON(version, JSONOutputType.BASIC, JSONOutputType.LINKED);
                }

                // Each VersionStatus is unwrapped to its Status so StatusResource can render the
                // list, which is attached as "statuses".
                List<Status> statuses = new ArrayList<Status>();
                for (VersionStatus status : version.getStatusList()) {
                    statuses.add(status.getStatus());
                }
                versionJson.put("statuses", StatusResource.getInstance().toJSON(statuses));

                desiredVersions.put(versionJson);
            }
            componentObj.put("desiredVersions", desiredVersions);

            // Only z/OS components with at least one pinned version get children=true and their ID
            // as a string; every other case, including a z/OS component with no versions, gets
            // children=false.
            if (component.getComponentType() == Component.ComponentType.ZOS && desiredVersions.length() > 0) {
                componentObj.put("children", true);
                componentObj.put("zosComponentId", component.getId().toString());
            } else {
                componentObj.put("children", false);
            }
            result.put(componentObj);
        }

        return result;
    }

    @GET
    @Path("/getSnapshotConfiguration")
    @Summary("Get the list of configuration objects in a snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotConfiguration(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam) throws Exception {
        snapshotParam.setApplicationParam(applicationParam);
        Snapshot snapshot = snapshotParam.getValue();

        // The resolved snapshot is wrapped in a new SnapshotParam, so the delegate receives the
        // snapshot itself and no application parameter.
        return SnapshotResource.getInstance().getSnapshotConfiguration(new SnapshotParam(snapshot));
    }

    @PUT
    @Path("/addStatusToSnapshot")
    @Summary("Add a status to a snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addStatusToSnapshot(
            @Required @Description("Name or ID of the snapshot.") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name or ID of the application; this value is required if you specify the snapshot name instead of the ID.")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name or ID of the status. This value cannot be longer than 36 characters.")
            @QueryParam("statusName") StatusParam statusParam) throws Exception
    {
        // Scoping must happen before getValue() so that a snapshot given by name is found inside
        // the application.
        snapshotParam.setApplicationParam(applicationParam);
        Snapshot snapshot = snapshotParam.getValue();

        // Setting the type before getValue() limits the status lookup to snapshot statuses.
        statusParam.setStatusType(Status.StatusType.SNAPSHOT);
        Status status = statusParam.getValue();
        snapshot.addStatus(status);

        // Returns the BASIC rendering of the snapshot after the status has been added.
        return SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);
    }

    @PUT
    @Path("/addVersionToSnapshot")
    @Summary("Add a component version to a snapshot")
    public void addVersionToSnapshot(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name or ID of the component version") @QueryParam("version") VersionParam versionParam,
            @Description("Name of the component; this value is required if you specify the component name instead of ID")
            @QueryParam("component") ComponentParam componentParam,
            @Context HttpServletRequest request) {
        // Returns no body; the snapshot is resolved within the application and the version within
        // the component, and each parameter is scoped before its getValue() call.
        snapshotParam.setApplicationParam(applicationParam);
        Snapshot snapshot = snapshotParam.getValue();

        versionParam.setComponentParam(componentParam);
        Version version = versionParam.getValue();

        snapshot.addVersion(version);
    }

    @PUT
    @Path("/removeVersionFromSnapshot")
    @Summary("Remove a component version from a snapshot")
    public void removeVersionFromSnapshot(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name or ID of the component version") @QueryParam("version") VersionParam versionParam,
            @Description("Name of the component; this value is required if you specify the component name instead of ID")
            @QueryParam("component") ComponentParam componentParam,
            @Context HttpServletRequest request) {
        // Uses the same resolution order as addVersionToSnapshot, then removes the matching
        // version instead of adding it.
        snapshotParam.setApplicationParam(applicationParam);
        Snapshot snapshot = snapshotParam.getValue();

        versionParam.setComponentParam(componentParam);
        Version version = versionParam.getValue();

        snapshot.removeVersion(version);
    }

    @PUT
    @Path("/lockSnapshotVersions")
    @Summary("Lock a snapshot's version list")
    @Description("This command locks the list of component versions included in a snapshot. This cannot be reversed and prevents any future changes to the list of versions included in the snapshot.")
    public void lockSnapshotVersions(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam) throws Exception {
        // Only scopes the snapshot parameter; the delegate resolves the snapshot and applies the
        // lock.
        snapshotParam.setApplicationParam(applicationParam);
        SnapshotResource.getInstance().lockSnapshotVersions(snapshotParam);
    }

    @PUT
    @Path("/lockSnapshotConfiguration")
    @Summary("Lock a snapshot's configuration")
    @Description("This command locks the configuration included in a snapshot. This prevents the snapshot from being affected by any future changes to the relevant configuration and also prevents users from manually changing which configuration the snapshot is using. This cannot be reversed.")
    public void lockSnapshotConfiguration(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam) throws Exception {
        // Only scopes the snapshot parameter, then passes it to SnapshotResource to lock the
        // configuration.
        snapshotParam.setApplicationParam(applicationParam);
        SnapshotResource.getInstance().lockSnapshotConfiguration(snapshotParam);
    }

    @DELETE
    @Path("/deleteSnapshot")
    @Summary("Delete a snapshot")
    public void deleteSnapshot(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam) {
        // Only scopes the snapshot parameter; the delegate resolves and deletes the snapshot.
        snapshotParam.setApplicationParam(applicationParam);
        SnapshotResource.getInstance().deleteSnapshot(snapshotParam);
    }

    @GET
    @Path("/inventoryChanges")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get inventory changes for application process run with snapshot in environment")
    public JSONArray getInventoryChangesForSnapshot(
            @Required
            @QueryParam("snapshot")
            @Description("Name or ID of snapshot")
                SnapshotParam snapshotParam,
            @Required
            @QueryParam("application")
            @Description("Name or ID of the application")
                ApplicationParam applicationParam,
            @Required
            @QueryParam("environment")
            @Description("Name or ID of environment")
                EnvironmentParam environmentParam,
            @Required
            @QueryParam("applicationProcess")
            @Description("Name or ID of application process")
                ApplicationProcessParam applicationProcessParam
            ) {
        // All three lookups are scoped to the same application, which is why the application
        // parameter is required here, unlike in the other endpoints.
        applicationProcessParam.setApplicationParam(applicationParam);
        environmentParam.setApplicationParam(applicationParam);
        snapshotParam.setApplicationParam(applicationParam);

        // Builds a request object only to read the resource inventory changes it computes; this
        // method does not start the process.
        ApplicationProcessRequest request = buildTransientRequest(
                applicationProcessParam.getValue(), environmentParam.getValue(), snapshotParam.getValue());

        // Changes whose JSON could not be built come back as null and are filtered out, so the
        // array can be shorter than the list of changes.
        return request.getResourceInventoryChanges().stream()
            .map(this::getResourceInventoryChangeJSON)
            .filter(Objects::nonNull)
            .collect(JSONUtilities.arrayCollector());
    }

    /**
     * Flattens one change into nested resource, component, componentProcess, status and version
     * objects plus the change type, with every ID written as a string.
     */
    private JSONObject getResourceInventoryChangeJSON(ResourceInventoryChange change) {
        Resource res = change.getResource();
        Component comp = change.getComponent();
        ComponentProcess compProc = change.getComponentProcess();
        Status status = change.getStatus();
        InventoryChange.ChangeType type = change.getChangeType();
        Version ver = change.getVersion();

        // Stays null when a put fails, which the caller treats as "skip this change".
        JSONObject result = null;
        try {
            result = new JSONObject()
                .put("resource", new JSONObject()
                    .put("name", res.getName())
                    .put("id", res.getId().toString())
                    .put("path", res.getPath())
                )
                .put("component", new JSONObject()
                    .put("name", comp.getName())
                    .put("id", comp.getId().toString())
                )
                .put("componentProcess", new JSONObject()
                    .put("name", compProc.getName())
                    .put("id", compProc.getId().toString())
                )
                .put("status", new JSONObject()
                    .put("name", status.getName())
                    .put("unique", status.isUnique())
                    .put("id", status.getId().toString())
                )
                .put("type", type.toString())
                .put("version", new JSONObject()
                    .put("name", ver.getName())
                    .put("id", ver.getId().toString())
                );
        }
        catch (JSONException e) {
            // The error is only logged and not rethrown, so one bad change does not fail the whole
            // listing.
            log.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Runs as the system user, with the given snapshot and a calendar entry dated now; the
     * builder, a null second argument and the shared PropertyContextHelper go into the request
     * constructor.
     */
    protected ApplicationProcessRequest buildTransientRequest(ApplicationProcess appProc,
                Environment env, Snapshot snap) {
        ApplicationProcessRequestBuilder builder =
                new ApplicationProcessRequestBuilder(UserLookup.getSystemUser(), appProc, env);

        builder.setSnapshot(snap);
        builder.setCalendarEntry(new CalendarEntry("", new Date(), ""));
        return new ApplicationProcessRequest(builder, null, PropertyContextHelper.getInstance());
    }

    @GET
    @Path("/export")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Summary("Export a snapshot to a zip file.")
    public Response exportSnapshot(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") SnapshotParam snapshotParam,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam) throws Exception {
        // The lookup is scoped to the application before getValue(), as in the other handlers.
        snapshotParam.setApplicationParam(applicationParam);
        Snapshot snap = snapshotParam.getValue();
        // Exports the snapshot's whole application with artifacts, narrowed to the snapshot by its
        // ID string; the response comes from ApplicationResource unchanged.
        return new ApplicationResource().exportApplicationWithArtifacts(new ApplicationParam(snap.getApplication()), snap.getId().toString());
    }

    @PUT
    @Path("/import")
    @Summary("Import snapshot from zip file.")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.APPLICATION_JSON)
    public String importSnapshot(
            @Description("Suppport values are UPGRADE_IF_EXISTS, CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, UPGRADE_IF_EXISTS, USE_EXISTING_IF_EXISTS. Default is UPGRADE_IF_EXISTS.")
            @QueryParam("componentUpgradeType") ComponentUpgradeType compUpgradeType,
            @Description("Suppport values are UPGRADE_IF_EXISTS, CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, UPGRADE_IF_EXISTS, USE_EXISTING_IF_EXISTS. Default is UPGRADE_IF_EXISTS.")
            @QueryParam("applicationUpgradeType") ApplicationTemplateUpgradeType appTempUpgradeType,
            @Description("Suppport values are UPGRADE_IF_EXISTS, CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, UPGRADE_IF_EXISTS, USE_EXISTING_IF_EXISTS. Default is UPGRADE_IF_EXISTS.")
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType,
            @Description("Suppport values are UPGRADE_IF_EXISTS, CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, UPGRADE_IF_EXISTS, USE_EXISTING_IF_EXISTS. Default is UPGRADE_IF_EXISTS.")
            @QueryParam("resourceTemplateUpgradeType") ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            @Description("Whether to import full resource tree or just base resources. true or false. Default false")
            @QueryParam("importFullResourceTrees") boolean importFullTrees,
            @Required @Description("create or update.")
            @QueryParam("disposition") String disposition,
            InputStream in) throws Exception {
        // Each missing upgrade type defaults to UPGRADE_IF_EXISTS.
        if (compUpgradeType == null) {
            compUpgradeType = ComponentUpgradeType.UPGRADE_IF_EXISTS;
        }
        // The component template type is derived by constant name. For example, UPGRADE_IF_EXISTS
        // maps to ComponentTemplateUpgradeType.UPGRADE_IF_EXISTS, and valueOf throws
        // IllegalArgumentException if that enum has no constant with the same name.
        ComponentTemplateUpgradeType compTempUpgradeType = ComponentTemplateUpgradeType.valueOf(compUpgradeType.toString());

        if (appTempUpgradeType == null) {
            appTempUpgradeType = ApplicationTemplateUpgradeType.UPGRADE_IF_EXISTS;
        }

        if (processUpgradeType == null) {
            processUpgradeType = ProcessUpgradeType.UPGRADE_IF_EXISTS;
        }

        if (resourceTemplateUpgradeType == null) {
            resourceTemplateUpgradeType = ResourceTemplateUpgradeType.UPGRADE_IF_EXISTS;
        }

        // Disposition is matched case-insensitively, so "Create" gives false and "UPDATE" gives
        // true, and any other value is rejected before the import starts.
        boolean isUpgrade;
        if (disposition.equalsIgnoreCase("create")) {
            isUpgrade = false;
        } else if (disposition.equalsIgnoreCase("update")) {
            isUpgrade = true;
        } else {
            throw new TranslatableException("Disposition must be either create or update.");
        }

        // importFullTrees is a primitive boolean, so a missing parameter arrives as false.
        return new ApplicationResource().importOrUpgradeWithArtifacts(in, compUpgradeType,
                appTempUpgradeType, compTempUpgradeType, processUpgradeType, resourceTemplateUpgradeType, isUpgrade,
                importFullTrees);

    }

    @GET
    @Path("/compliancy")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get the compliancy of a given environment")
    public JSONObject loadEnvironmentCompliancy(
        @Required @Description("Name or ID of environment") @QueryParam("environment") EnvironmentParam environmentParam,
        @Description("Name or ID of snapshot (required if environment is specified by name)") @QueryParam("snapshot") SnapshotParam snapshotParam,
        @Description("Name or ID of application (required if snapshot is specified by name)") @QueryParam("application") ApplicationParam applicationParam) throws Exception {
        // The snapshot is resolved first, and the environment is then looked up in the snapshot's
        // own application rather than through applicationParam.
        snapshotParam.setApplicationParam(applicationParam);
        Snapshot snap = snapshotParam.getValue();
        environmentParam.setApplicationParam(new ApplicationParam(snap.getApplication()));
        Environment environment = environmentParam.getValue();

        // The caller's read access to the environment is checked before the report runs with
        // system privileges.
        environment.assertRead();

        CompliancyReport report = new SnapshotEnvironmentCompliancyReport(environment, snap);

        // The report runs as the system user, so its internal reads do not depend on the caller's
        // permissions beyond the assertRead check above.
        UserLookup.impersonateSystem(report::run);

        // The finished report is rendered by DesiredInventoryResource.
        return DesiredInventoryResource.toJSON(report);
    }

    /**
     * Looked up on every call rather than cached, which keeps the class stateless.
     */
    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }

    /**
     * Comes from ServiceRegistry rather than FactoryLookup, unlike the two factories above.
     */
    private DeployInventoryFactory getInventoryFactory() {
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}
