/*
 * Serves the REST endpoints under /inventory/desiredInventory that read, create and delete desired
 * inventory entries and turn them into JSON. The static toJSON overloads build two forms: a full
 * form that loads the related request, environment, version, component, snapshot and compliancy
 * report, and a lighter list form that uses only the ids stored on the entry. Write endpoints
 * resolve each referenced object through the param classes, then pass the ids to the
 * DesiredInventoryUpdater taken from the DeployInventoryFactory. Whether a status is unique picks
 * addUniqueEntry or addEntry. Delete endpoints call assertExecute on the entry's environment
 * before removing.
 */
package com.torrotix.ds.web.rest.inventory;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.web.annotations.ProducesNoContent;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.inventory.DesiredInventoryEntryCompliancyReport;
import com.torrotix.ds.subsys.deploy.inventory.EnvironmentCompliancyReport;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/inventory/desiredInventory")
public class DesiredInventoryResource
    extends AbstractResource<DesiredInventoryEntry> {

    /**
     * Used only for the warnings logged on the fallback lookup and when a deleted entry cannot be
     * found.
     */
    private static final Logger log = Logger.getLogger(DesiredInventoryResource.class);

    /**
     * Injected per request by JAX-RS and read only by the table endpoint to build its
     * DeployTableFilter.
     */
    @Context
    UriInfo uriInfo;

    public static JSONObject toJSON(DesiredInventoryEntry inventoryEntry) throws Exception {
        // Passing a null environment report makes the two-argument overload build and run a new
        // report for this one entry, so each call costs a compliancy computation.
        return toJSON(inventoryEntry, (EnvironmentCompliancyReport) null);
    }

    /**
     * The envCompReport can be null, which will cause the compliancy report for the entry
     * to be computed here instead.
     */
    public static JSONObject toJSON(DesiredInventoryEntry inventoryEntry,
            EnvironmentCompliancyReport envCompReport) throws Exception {

        JSONObject result = new JSONObject();

        DeploymentRequest request = null;
        Snapshot snapshot = null;

        Version version = null;
        Component component = null;
        Environment environment = null;

        CompliancyReport report = null;

        // Need to have the security dismissed to retrieve related entities.
        SecurityUser currentUser = UserLookup.getUser();
        // The caller's user is read before the swap so the finally block can put it back. Every
        // lookup up to that block runs as the system user, and the JSON building after it runs as
        // the caller again.
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            // With no request UUID, request and snapshot stay null. The two request id keys are
            // then left out and the snapshot serializer gets null.
            if (inventoryEntry.getRequestUuid() != null) {
                request =
                    FactoryLookup.getDeployRuntimeFactory().getDeploymentRequest(inventoryEntry.getRequestUuid());
            }

            environment =
                getEnvironmentFactory().getEnvironmentForId(inventoryEntry.getEnvironmentUuid());

            // When the entry's component UUID equals the id of the environment's application, no
            // version lookup happens. Version and component then stay null and are passed as null
            // to the version and component serializers below.
            if (!inventoryEntry.getComponentUuid().equals(environment.getApplication().getId())) {
                FactoryLookup.getDeployConfigFactory();
                version =
                    FactoryLookup.getVersionFactory().getVersionForId(inventoryEntry.getVersionUuid());
                // The component comes from the looked-up version, not from the entry's own
                // component UUID.
                component = version.getComponent();
            }

            if (request != null) {
                // The snapshot is taken from the root request, not from the entry's own request.
                snapshot = request.getRootRequest().getSnapshot();
            }

            // A supplied environment report is reused through its per-entry view, which avoids
            // running a new report for each entry. Without one, a
            // DesiredInventoryEntryCompliancyReport is created and run here, still as the system
            // user.
            if (envCompReport != null) {
                report = envCompReport.getPerEntryReport(inventoryEntry);
            } else {
                report = new DesiredInventoryEntryCompliancyReport(inventoryEntry);
                report.run();
            }
        }
        finally {
            // restore security
            UserLookup.setUser(currentUser);
        }

        result.put("id", inventoryEntry.getId());
        if (request != null) {
            result.put("deploymentRequestId", request.getId().toString());
            // applicationProcessRequestId holds the root request's id, while deploymentRequestId
            // holds the id of the request the entry points to.
            result.put("applicationProcessRequestId", request
                            .getRootRequest().getId().toString());
        }
        result.put("environment", EnvironmentResource.getInstance().toJSON(environment,
                    JSONOutputType.BASIC, JSONOutputType.SECURITY));
        result.put("version", VersionResource.getInstance().toJSON(version));
        result.put("component", ComponentResource.getInstance().toJSON(component,
                    JSONOutputType.BASIC, JSONOutputType.SECURITY));
        // Nested as the three counts produced by toJSON(CompliancyReport).
        result.put("compliancy", toJSON(report));
        result.put("snapshot", SnapshotResource.getInstance().toJSON(snapshot));
        result.put("date", inventoryEntry.getDateCreated());
        String statusName = inventoryEntry.getStatus();
        // The status is resolved by name on every call, in both the full and the list form.
        Status status = getStatusFactory().getInventoryStatus(statusName);
        result.put("status", StatusResource.getInstance().toJSON(status));
        return result;
    }

    /**
     * Builds a lightweight JSON representation of the entry using only the ids it references.
     */
    private static JSONObject toJSONListHelper(DesiredInventoryEntry inventoryEntry) throws Exception {
        // Uses the same keys as the full form, but environment, version and component hold raw ids
        // instead of nested objects. It has no compliancy, snapshot or applicationProcessRequestId
        // keys and does no user swap.
        JSONObject result = new JSONObject();
        result.put("id", inventoryEntry.getId());
        if (inventoryEntry.getRequestId() != null) {
            result.put("deploymentRequestId", inventoryEntry.getRequestId());
        }
        result.put("environment", inventoryEntry.getEnvironmentId());
        result.put("version", inventoryEntry.getVersionId());
        result.put("component", inventoryEntry.getComponentId());

        result.put("date", inventoryEntry.getDateCreated());
        String statusName = inventoryEntry.getStatus();
        Status status = getStatusFactory().getInventoryStatus(statusName);
        result.put("status", StatusResource.getInstance().toJSON(status));
        return result;
    }

    /**
     * Produces one element per entry in list order, and an empty array for an empty list. It uses
     * the light helper, so no related entities are loaded and no compliancy report runs per
     * element.
     */
    public static JSONArray toJSON(List<DesiredInventoryEntry> inventoryEntry)
            throws Exception {
        JSONArray result = new JSONArray();
        for (DesiredInventoryEntry entry : inventoryEntry) {

            final JSONObject obj = toJSONListHelper(entry);
            result.put(obj);
        }

        return result;
    }

    /**
     * The report must be non-null because its getters are called directly. A report with 1
     * missing, 2 correct and 3 desired entries gives
     * {"missingCount":1,"correctCount":2,"desiredCount":3}.
     */
    public static JSONObject toJSON(CompliancyReport report) throws Exception {
        JSONObject result = new JSONObject();
        result.put("missingCount", report.getMissingEntryCount());
        result.put("correctCount", report.getCorrectEntryCount());
        result.put("desiredCount", report.getDesiredEntryCount());
        return result;
    }



    @Override
    protected JSONObject getBasicJSON(DesiredInventoryEntry target) throws Exception {
        // Returns the full form. Because toJSON(entry) passes a null environment report, each
        // target gets a freshly run compliancy report.
        return toJSON(target);
    }

    @GET
    @Path("/{entryId}")
    @Produces("application/json")
    public String getDesiredInventory(@PathParam ("entryId") String entryId) throws Exception {
        String result = null;
        DeployInventoryFactory factory = getInventoryFactory();

        try {
            EnvironmentParam param = new EnvironmentParam(entryId);
            Environment environment = param.getValue();

            JSONArray resultArray = new JSONArray();
            // Every entry of the environment is turned into the full form, so each one runs its
            // own compliancy report.
            List<DesiredInventoryEntry> entries =
                factory.getDesiredEntriesForEnvironment(environment.getId());
            for (DesiredInventoryEntry entry : entries) {
                JSONObject obj = toJSON(entry);
                resultArray.put(obj);
            }
            result = resultArray.toString();

        }
        catch (WebApplicationException e) {
            // Any WebApplicationException raised in the environment branch sends control here,
            // where the same segment is parsed as an entry UUID.
            log.warn("Could not retrieve desired inventory for environment. Attempting to retrive single entry by id");
            DesiredInventoryEntry entry = factory.getDesiredEntry(UUIDUtil.fromString(entryId));
            if (entry == null) {
                // If no entry has that id, the original environment exception is rethrown, so the
                // caller sees the first failure and not a lookup miss.
                throw e;
            }
            JSONObject obj = toJSON(entry);
            result = obj.toString();

        }
        return result;
    }


    @PUT
    @Produces("application/json")
    public JSONObject createDesiredInventoryEntry(String jsonString) throws Exception {
        JSONObject json = new JSONObject(jsonString);

        String envString = JSONUtilities.getStringFromJsonObject(json, "environment");
        String versionString = JSONUtilities.getStringFromJsonObject(json, "version");
        String componentString = JSONUtilities.getStringFromJsonObject(json, "component");

        String statusName = JSONUtilities.getStringFromJsonObject(json, "status");
        String roleId = JSONUtilities.getStringFromJsonObject(json, "role");
        String requestId = JSONUtilities.getStringFromJsonObject(json, "request");

        // A missing status is rejected before any environment, version or component lookup runs.
        if (statusName == null) {
            throw new TranslatableException("No status name provided");
        }

        // Component, version and environment are resolved through their param classes in that
        // order, so the first one that fails to resolve ends the request.
        Component component = new ComponentParam(componentString).getValue();
        Version version = new VersionParam(versionString).getValue();
        Environment environment = new EnvironmentParam(envString).getValue();
        Status status = getStatusFactory().getInventoryStatus(statusName);

        if (status == null) {
            throw new TranslatableException("No status exists with name %s", statusName);
        }

        // ObjectUtils.equals is null-safe. The check passes only when the version's component is
        // the same component that was named in the body.
        if (!ObjectUtils.equals(version.getComponent(), component)) {
            throw new IllegalArgumentException(TranslateUtil.getInstance().getValue(
                    "The version: %s does not belong to the component: %s", version.getName(),
                    component.getName()));
        }

        UUID roleUUID = null;
        // Role and request are optional. Each one is looked up only to confirm the id resolves,
        // and the returned object is discarded.
        if (roleId != null) {
            roleUUID = UUIDUtil.fromString(roleId);
            // look up the role to validate the id
            getResourceFactory().getResourceRoleForId(roleUUID);
        }

        UUID requestUUID = null;
        if (requestId != null) {
            requestUUID = UUIDUtil.fromString(requestId);
            // look up the request to validate the id
            getDeployRuntimeFactory().getDeploymentRequest(requestUUID);
        }

        DeployInventoryFactory factory = getInventoryFactory();
        DesiredInventoryEntry result;
        // A unique status sends the entry through addUniqueEntry, and any other status goes
        // through addEntry. Both receive the same ids and the raw status name.
        if (status.isUnique()) {
            result = factory.getDesiredInventoryUpdater().addUniqueEntry(environment.getId(),
                                                    roleUUID, component.getId(), version.getId(),
                                                    statusName, requestUUID);
        }
        else {
            result = factory.getDesiredInventoryUpdater().addEntry(environment.getId(), roleUUID,
                                                    component.getId(), version.getId(),
                                                    statusName, requestUUID);
        }

        return toJSON(result);
    }


    @PUT
    @Path("/entries")
    @ProducesNoContent
    public Response createDesiredInventoryEntries(String input) throws JSONException {
        JSONObject deploymentInformation = new JSONObject(input);

        UUID deploymentRequest = JSONUtilities.getUUIDFromJsonObject(deploymentInformation,
                                        "deploymentRequest");
        // Both top-level fields are checked before any entry is read, so a missing field writes
        // nothing.
        if (deploymentRequest == null) {
            throw Validation.createBadRequest(
                "'deploymentRequest' is a required field in the json object");
        }

        JSONArray inventoryEntriesJson =
            JSONUtilities.getJsonArrayFromJsonObject(deploymentInformation, "entries");
        if (inventoryEntriesJson == null) {
            throw Validation.createBadRequest("Submitted JSON is missing an 'entries' JSONArray.");
        }

        int len = inventoryEntriesJson.length();
        Map<String, Status> name2status = new HashMap<String, Status>();
        DesiredInventoryUpdater updater = getInventoryFactory().getDesiredInventoryUpdater();

        // Each entry is validated and written inside the loop. A bad entry at index 2 is rejected
        // only after entries 0 and 1 have already been passed to the updater.
        for (int i = 0; i < len; i++) {
            JSONObject inventoryEntryJson = inventoryEntriesJson.getJSONObject(i);

            // env ID
            UUID environmentId =
                JSONUtilities.getUUIDFromJsonObject(inventoryEntryJson, "environmentId");
            if (environmentId == null) {
                throw Validation.createBadRequest("entry " + i +
                    " is missing a valid UUID for 'environmentId'");
            }

            // security check
            new EnvironmentParam(environmentId).getValue();

            // comp ID
            UUID componentId =
                JSONUtilities.getUUIDFromJsonObject(inventoryEntryJson, "componentId");
            if (componentId == null) {
                throw Validation.createBadRequest("entry " + i +
                    " is missing a valid UUID for 'componentId'");
            }

            // security check
            new ComponentParam(componentId).getValue();

            // ver ID
            UUID versionId = JSONUtilities.getUUIDFromJsonObject(inventoryEntryJson, "versionId");
            if (versionId == null) {
                throw Validation.createBadRequest("entry " + i +
                    " is missing a valid UUID for 'versionId'");
            }

            // security check
            new VersionParam(versionId).getValue();

            // status name
            String statusName = JSONUtilities.getStringFromJsonObject(inventoryEntryJson, "status");
            if (statusName == null) {
                throw Validation.createBadRequest("entry " + i + " is missing a valid 'status'");
            }

            Status status = getStatusFactory().getInventoryStatus(statusName);

            // check name2status
            if (!name2status.containsKey(statusName)) {
                status = getStatusFactory().getInventoryStatus(statusName);
                if (status == null) {
                    throw Validation.createBadRequest(
                        "No status exists with name '" + statusName + "'");
                }
                name2status.put(statusName, status);
            }

            // write to the database
            if (name2status.get(statusName).isUnique()) {
                updater.addUniqueEntry(environmentId, null, componentId, versionId, statusName,
                    deploymentRequest);
            }
            else {
                updater.addEntry(environmentId, null, componentId, versionId, statusName,
                    deploymentRequest);
            }
        }

        // An empty entries array also ends up here, after writing nothing.
        return Response.noContent().build();
    }


    @DELETE
    @Path("/{entryId}")
    public void deleteDesiredInventoryEntry(@PathParam("entryId") String entryId) {
        // A malformed id fails here, before any lookup or permission check.
        UUID entryUuid = UUIDUtil.fromString(entryId);

        DeployInventoryFactory factory = getInventoryFactory();
        DesiredInventoryEntry desiredInventoryEntry = factory.getDesiredEntry(entryUuid);
        // When the entry exists, its environment is resolved and assertExecute is called before
        // removal, so a failed check stops the delete.
        if (desiredInventoryEntry != null) {
            String envId = desiredInventoryEntry.getEnvironmentId();
            EnvironmentParam param = new EnvironmentParam(envId);
            Environment environment = param.getValue();
            environment.assertExecute();
        }
        else {
            log.warn("Could not retrieve desired inventory to verify the"
                     + " permissions for the enviroment configured to it.");
        }

        factory.getDesiredInventoryUpdater().removeEntry(UUIDUtil.fromString(entryId));
    }


    @DELETE
    @Path("/entries")
    @ProducesNoContent
    public Response deleteDesiredInventoryEntries(String input) throws JSONException {
        JSONArray resourceEntriesJson = new JSONArray(input);

        int len = resourceEntriesJson.length();
        DeployInventoryFactory factory = getInventoryFactory();
        DesiredInventoryUpdater updater =
            factory.getDesiredInventoryUpdater();
        for (int i = 0; i < len; i++) {
            JSONObject resourceEntryJson = resourceEntriesJson.getJSONObject(i);

            // has() tests only that the key is present. An entryId key whose value is not a UUID
            // therefore gives a bad request instead of falling through to the field-based branch.
            if (resourceEntryJson.has("entryId")) {
                // remove by entry id
                UUID entryId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "entryId");

                if (entryId == null) {
                    throw Validation.createBadRequest(
                        "entry " + i + " 'entryId' is not a valid UUID");
                }

                DesiredInventoryEntry desiredInventoryEntry = factory.getDesiredEntry(entryId);
                if (desiredInventoryEntry != null) {
                    EnvironmentParam entryEnvParam =
                        new EnvironmentParam(desiredInventoryEntry.getEnvironmentId());
                    Environment entryEnvironment = entryEnvParam.getValue();
                    entryEnvironment.assertExecute();
                }
                else {
                    log.warn("Could not retrieve desired inventory to verify the"
                             + " permissions for the enviroment configured to it.");
                }

                updater.removeEntry(entryId);
            }
            else {
                // find the environment and check permission on it
                UUID environmentId =
                    JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "environmentId");
                if (environmentId == null) {
                    throw Validation.createBadRequest(
                        "entry " + i + " is missing an 'environmentId'.");
                }

                // In this branch the execute check on the environment runs before the remaining
                // fields are validated.
                EnvironmentParam envParam = new EnvironmentParam(environmentId);
                Environment environment = envParam.getValue();
                environment.assertExecute();

                UUID componentId =
                    JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "componentId");
                if (componentId == null) {
                    throw Validation.createBadRequest(
                        "entry " + i + " is missing a valid 'componentId'.");
                }

                UUID versionId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "versionId");
                if (versionId == null) {
                    throw Validation.createBadRequest(
                        "entry " + i + " is missing a valid 'versionId'.");
                }

                String status = JSONUtilities.getStringFromJsonObject(resourceEntryJson, "status");
                if (status == null) {
                    throw Validation.createBadRequest("entry " + i + " is missing a 'status'.");
                }

                updater.removeEntry(environmentId, null, versionId, status);
            }
        }

        return Response.noContent().build();
    }


    @DELETE
    @Path("/{environmentId}/removeAll")
    @Produces("application/json")
    public JSONObject removeAllDesiredEntriesForEnvironment(
                                @PathParam("environmentId") String environmentId)
            throws JSONException {

        // Execute permission on the environment is asserted before any entry is read or removed.
        EnvironmentParam envParam = new EnvironmentParam(environmentId);
        Environment environment = envParam.getValue();
        environment.assertExecute();

        DeployInventoryFactory factory = getInventoryFactory();
        DesiredInventoryUpdater updater = factory.getDesiredInventoryUpdater();

        JSONObject jsonObject = new JSONObject();
        JSONArray entries = new JSONArray();

        List<DesiredInventoryEntry> environmentEntries = factory
                .getDesiredEntriesForEnvironment(environment.getId());

        // Entries are removed one at a time, and each id is recorded only after its removeEntry
        // call returns. An environment with no entries returns {"removedEntries":[]}.
        for (DesiredInventoryEntry e : environmentEntries) {
            updater.removeEntry(e.getId());
            entries.put(e.getId().toString());
        }

        jsonObject.put("removedEntries", entries);

        return jsonObject;
    }

    @GET
    @Path("/table")
    @Produces("application/json")
    public Response getDesiredInventoryForTable(@Context HttpServletRequest request) throws Exception {
        DeployTableFilter<DesiredInventoryEntry> filter = new DeployTableFilter<DesiredInventoryEntry>(
                uriInfo, request, DesiredInventoryEntry.class);
        // getFilter returns null when the query does not name the field, which is the case
        // rejected just below.
        QueryFilter.Filter envIdFilter = filter.getFilter("environmentId");

        if (envIdFilter == null) {
            throw new TranslatableException("Must specify at least one environment id as a query parameter.",
                    new IllegalArgumentException("environment.id query parameter must be specified."));
        }

        List<Object> environmentIdObjects = envIdFilter.getValues();
        // Each filter value is turned into a string, parsed as a UUID and looked up through the
        // environment factory before the query runs. The returned environments are not kept.
        for (Object idObject : environmentIdObjects) {
            UUID id = UUIDUtil.fromString(idObject.toString());
            getEnvironmentFactory().getEnvironmentForId(id);
        }
        // The query and its paging or sorting come entirely from DeployTableFilter, which was
        // built from the injected uriInfo and the servlet request.
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    private static DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private static EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private static StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    /**
     * Unlike the other helpers, which go through FactoryLookup, the inventory factory is fetched
     * from ServiceRegistry on every call.
     */
    private static DeployInventoryFactory getInventoryFactory() {
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }


}
