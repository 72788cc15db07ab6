/*
 * Serves read-only JSON endpoints under /release that export applications, processes,
 * environments, snapshots, components, versions, inventory and component process requests, mostly
 * filtered by a modifiedAfter time, a start index or a commit number. Every endpoint builds its
 * reply the same way: it fetches domain objects from a factory, turns each one into a BASIC JSON
 * object through the matching config resource singleton, then adds nested arrays such as statuses,
 * versions, inventory or an applicationId. Queries specific to this API go through the
 * UCReleaseFactory held in a field. Other factories are looked up again on every call. A few
 * endpoints assert a named action before they read anything, and the desired-inventory walk
 * briefly switches the current user to the system user.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.UCReleaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotStatus;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.process.request.ComponentProcessRequestFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.rest.config.ApplicationProcessResource;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.inventory.DesiredInventoryResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/release")
public class UCReleaseResource {

    /**
     * Returned as is by the integrationVersion endpoint, so callers can see which shape of this
     * API the server offers.
     */
    private final int INTEGRATION_VERSION = 8;

    /**
     * Every UCReleaseFactory query in this class goes through this field by way of
     * getUCReleaseFactory(). Unlike the other factory helpers, it is fixed once at construction
     * time.
     */
    private final UCReleaseFactory releaseFactory;

    public UCReleaseResource() {
        // With no argument, the factory comes from FactoryLookup, so only the second constructor
        // lets a different UCReleaseFactory be used.
        this(FactoryLookup.getUCReleaseFactory());
    }

    public UCReleaseResource(UCReleaseFactory releaseFactory) {
        this.releaseFactory = releaseFactory;
    }

    @GET
    @Path("integrationVersion")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getIntegrationVersion() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("integrationVersion", INTEGRATION_VERSION);

        // Sent alongside the version so the caller gets the server's clock in epoch milliseconds
        // and can use it as a later modifiedAfter.
        long currentTimeInMillis = System.currentTimeMillis();
        result.put("currentTime", currentTimeInMillis);

        return result;
    }

    @GET
    @Path("application/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplication(@PathParam("id") ApplicationParam applicationParam) throws Exception {
        // The path segment has already been resolved to an Application by ApplicationParam, so the
        // method works on the domain object from the first line on.
        Application application = applicationParam.getValue();
        JSONObject applicationObject = ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC);

        JSONArray processesJson = new JSONArray();
        List<ApplicationProcess> applicationProcesses = application.getApplicationProcessList();
        for (ApplicationProcess applicationProcess : applicationProcesses) {
            // Only processes owned directly by this application are listed here. Template-shared
            // processes, which getAllApplicationsWithProcesses also matches, are left out of this
            // endpoint.
            if (application.getId().equals(applicationProcess.getApplicationId())) {
                processesJson.put(ApplicationProcessResource.getInstance().toJSON(applicationProcess, JSONOutputType.BASIC));
            }
        }
        applicationObject.put("processes", processesJson);

        JSONArray environmentsJson = new JSONArray();
        List<Environment> environments = application.getEnvironmentList();
        for (Environment env : environments) {
            JSONObject environment = new JSONObject();

            environment.put("id", env.getId().toString());
            environment.put("name", env.getName());
            environment.put("description", env.getDescription());

            // Environments with no latest snapshot get no latestSnapshot key at all, not a null
            // value, so clients must test for the key.
            if (env.getLatestSnapshot() != null) {
                JSONObject snapshotObject = SnapshotResource.getInstance()
                    .toJSON(env.getLatestSnapshot(), JSONOutputType.BASIC);

                JSONArray snapshotStatusesJson = new JSONArray();
                for (SnapshotStatus status : env.getLatestSnapshot().getStatusList()) {
                    JSONObject statusJson = new JSONObject();
                    statusJson.put("name", status.getStatusName());
                    snapshotStatusesJson.put(statusJson);
                }

                // The snapshot's versions are rendered as one BASIC array, and the statuses are
                // reduced to objects holding only a name.
                JSONArray versionsJson = VersionResource.getInstance()
                    .toJSON(env.getLatestSnapshot().getVersionList(), new JSONOutputFormatter[]{JSONOutputType.BASIC});

                snapshotObject.put("statuses", snapshotStatusesJson);
                snapshotObject.put("versions", versionsJson);
                snapshotObject.put("applicationId", env.getLatestSnapshot().getApplication().getId().toString());
                environment.put("latestSnapshot", snapshotObject);
            }


            JSONArray inventory = new JSONArray();
            // Entries come from the DeployInventoryFactory held in the ServiceRegistry, and only
            // the latest desired entry per component is asked for.
            List<DesiredInventoryEntry> entries = getInventoryFactory()
                    .getLatestDesiredEntriesForEnvironment(env.getId());

            for (DesiredInventoryEntry entry : entries) {

                // Entries whose component id string equals the application's id string are skipped
                // before any lookup. This form compares strings, while the otherwise identical
                // loop in getAllApplicationsWithProcesses compares UUIDs.
                if (!entry.getComponentId().equals(env.getApplication().getId().toString())) {
                    JSONObject entryJson = DesiredInventoryResource.toJSON(entry);

                    UUID componentId = UUIDUtil.fromString(entry.getComponentId());

                    // The caller's user is saved, and the lookup then runs with the system user's
                    // identity. The finally block puts the saved user back even if
                    // getComponentForId throws, so the swap never leaks past this lookup.
                    SecurityUser currentUser = UserLookup.getUser();
                    UserLookup.setUser(UserLookup.getSystemUser());
                    Component component;
                    try {
                        component = getComponentFactory().getComponentForId(componentId);
                    }
                    finally {
                        UserLookup.setUser(currentUser);
                    }

                    // Visibility is decided by membership instead of by the caller's rights. An
                    // entry is kept only when the looked-up component is in the environment's
                    // application component list, and the test relies on Component equality.
                    if (env.getApplication().getComponentList().contains(component)) {
                        inventory.put(entryJson);
                    }
                }
            }
            environment.put("inventory", inventory);

            environmentsJson.put(environment);
        }
        applicationObject.put("environments", environmentsJson);

        JSONArray snapshotsResult = new JSONArray();
        // All of the application's snapshots are added, each in the same shape as latestSnapshot
        // above: BASIC fields, statuses, versions and applicationId.
        List<Snapshot> snapshots = getUCReleaseFactory().getAllSnapshotsForApplication(application);
        for (Snapshot snapshot : snapshots) {
            JSONObject snapshotObject = SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);

            JSONArray snapshotStatusesJson = new JSONArray();
            for (SnapshotStatus status : snapshot.getStatusList()) {
                JSONObject statusJson = new JSONObject();
                statusJson.put("name", status.getStatusName());
                snapshotStatusesJson.put(statusJson);
            }

            JSONArray versionsJson = VersionResource.getInstance()
                .toJSON(snapshot.getVersionList(), new JSONOutputFormatter[]{JSONOutputType.BASIC});

            snapshotObject.put("statuses", snapshotStatusesJson);
            snapshotObject.put("versions", versionsJson);
            snapshotObject.put("applicationId", snapshot.getApplication().getId().toString());

            snapshotsResult.put(snapshotObject);
        }
        applicationObject.put("snapshots", snapshotsResult);

        JSONArray componentResult = new JSONArray();
        List<Component> components = application.getComponentList();
        for (Component comp : components) {
            // Components the caller cannot read and deleted components are both left out entirely.
            // The first check is hasRead, and the deleted check is only reached for readable ones.
            if (comp.hasRead()) {
                JSONArray componentVersionsResult = new JSONArray();
                if (!comp.isDeleted()) {
                    JSONObject componentObject = ComponentResource.getInstance().toJSON(comp, JSONOutputType.BASIC);
                    JSONArray applicationsJson = new JSONArray();

                    // Every application that uses this component is listed, so a shared component
                    // shows its other applications as well.
                    List<Application> componentApplications = getApplicationFactory().getAllApplicationsForComponent(comp);
                    for (Application compApp : componentApplications) {
                        applicationsJson.put(ApplicationResource.getInstance().toJSON(compApp, JSONOutputType.BASIC));
                    }
                    componentObject.put("applications", applicationsJson);

                    // Only unarchived versions are included. Each one carries its status names and
                    // its componentId, but no lastModified, which the versions endpoint does add.
                    List<Version> versions = getUCReleaseFactory().getAllUnarchivedVersionsForComponent(comp);
                    for (Version version : versions) {
                        JSONObject versionObject = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
                        JSONArray versionStatusesJson = new JSONArray();
                        for (VersionStatus status : version.getStatusList()) {
                            JSONObject statusJson = new JSONObject();
                            statusJson.put("name", status.getStatusName());
                            versionStatusesJson.put(statusJson);
                        }
                        versionObject.put("statuses", versionStatusesJson);
                        versionObject.put("componentId", version.getComponent().getId().toString());

                        componentVersionsResult.put(versionObject);
                    }
                    componentObject.put("versions", componentVersionsResult);

                    componentResult.put(componentObject);
                }
            }
        }
        applicationObject.put("components", componentResult);

        return applicationObject;
    }

    @GET
    @Path("applications")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationsWithProcesses() throws Exception {
        JSONArray result = new JSONArray();
        // Both lists are loaded once, before the loop. Every process is then tested against every
        // application, so the work grows as applications times processes.
        List<Application> applications = getApplicationFactory().getAllApplications();
        List<ApplicationProcess> applicationProcesses = getApplicationProcessFactory().getAllApplicationProcesses();

        for (Application application : applications) {
            JSONObject applicationObject = ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC);
            JSONArray processesJson = new JSONArray();
            JSONArray environmentsJson = new JSONArray();

            List<Environment> environments = application.getEnvironmentList();
            for (Environment env : environments) {
                JSONObject environment = new JSONObject();

                environment.put("id", env.getId().toString());
                environment.put("name", env.getName());
                environment.put("description", env.getDescription());

                if (env.getLatestSnapshot() != null) {
                    JSONObject snapshotObject = SnapshotResource.getInstance()
                        .toJSON(env.getLatestSnapshot(), JSONOutputType.BASIC);

                    JSONArray snapshotStatusesJson = new JSONArray();
                    for (SnapshotStatus status : env.getLatestSnapshot().getStatusList()) {
                        JSONObject statusJson = new JSONObject();
                        statusJson.put("name", status.getStatusName());
                        snapshotStatusesJson.put(statusJson);
                    }

                    JSONArray versionsJson = VersionResource.getInstance()
                        .toJSON(env.getLatestSnapshot().getVersionList(), new JSONOutputFormatter[]{JSONOutputType.BASIC});

                    snapshotObject.put("statuses", snapshotStatusesJson);
                    snapshotObject.put("versions", versionsJson);
                    snapshotObject.put("applicationId", env.getLatestSnapshot().getApplication().getId().toString());
                    environment.put("latestSnapshot", snapshotObject);
                }


                JSONArray inventory = new JSONArray();
                List<DesiredInventoryEntry> entries = getInventoryFactory()
                    .getLatestDesiredEntriesForEnvironment(env.getId());

                for (DesiredInventoryEntry entry : entries) {
                    
                    // This is the same inventory filter as in getApplication, but it compares the
                    // component UUID directly with the application's UUID, with no string
                    // conversion.
                    if (!entry.getComponentUuid().equals(env.getApplication().getId())) {
                        JSONObject entryJson = DesiredInventoryResource.toJSON(entry);
                        
                        UUID componentId = entry.getComponentUuid();
        
                        // The lookup again runs as the system user, with the caller's user
                        // restored in finally, so the inventory is filtered only by the membership
                        // test below.
                        SecurityUser currentUser = UserLookup.getUser();
                        UserLookup.setUser(UserLookup.getSystemUser());
                        Component component;
                        try {
                            component = getComponentFactory().getComponentForId(componentId);
                        }
                        finally {
                            UserLookup.setUser(currentUser);
                        }
        
                        if (env.getApplication().getComponentList().contains(component)) {
                            inventory.put(entryJson);
                        }
                    }
                }
                environment.put("inventory", inventory);

                environmentsJson.put(environment);
            }

            for (ApplicationProcess ap : applicationProcesses) {
                boolean addProcessToJson = false;
                // A process matches in one of two ways. It either belongs to this application, or
                // it shares the application's template id. For example, with template T, a process
                // whose applicationId is null but whose template id is T is listed under every
                // application built from T.
                if (application.getId().equals(ap.getApplicationId())) {
                    addProcessToJson = true;
                }
                else if (ap.getApplicationTemplateId() != null && application.getApplicationTemplateId() != null
                        && ap.getApplicationTemplateId().equals(application.getApplicationTemplateId())){
                    addProcessToJson = true;
                }
                
                if (addProcessToJson) {
                    processesJson.put(ApplicationProcessResource.getInstance().toJSON(ap, JSONOutputType.BASIC));
                }
            }

            applicationObject.put("environments", environmentsJson);
            applicationObject.put("processes", processesJson);
            result.put(applicationObject);
        }

        return result;
    }

    @GET
    @Path("components")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponents() throws Exception {
        JSONArray result = new JSONArray();
        List<Component> components = getComponentFactory().getAllComponents();
        // The component list is compared against every application's component list with contains.
        // The cost is components times applications, and a component used by no application gets
        // an empty applications array.
        List<Application> applications = getApplicationFactory().getAllApplications();

        for (Component comp : components) {
            JSONObject componentObject = ComponentResource.getInstance().toJSON(comp, JSONOutputType.BASIC);
            JSONArray applicationsJson = new JSONArray();

            for (Application application : applications) {
                List<Component> appComponents = application.getComponentList();
                if (appComponents.contains(comp)) {
                    applicationsJson.put(ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC));
                }
            }
            componentObject.put("applications", applicationsJson);

            result.put(componentObject);
        }

        return result;
    }


    @GET
    @Path("applicationCount")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationCount(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("true") @QueryParam("retrieveDeleted") boolean retrieveDeleted) throws Exception {

        // The permission assertion runs before the factory is queried, so the count is computed
        // only after the Settings Tab action passes.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        JSONObject obj = new JSONObject();
        // The modifiedAfter default of 0 and the retrieveDeleted default of true are passed
        // straight to the factory, which decides how they filter.
        long resultCount = getUCReleaseFactory().getApplicationCount(modifiedAfter, retrieveDeleted);
        obj.put("appCount", resultCount);
        return obj;
    }

    @GET
    @Path("syncApplications")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationsModifiedAfter(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        JSONArray result = new JSONArray();
        // Components are attached as a BASIC array from getComponentList(true). Unlike
        // syncAllApplications, this endpoint has no paging and no deleted flag.
        List<Application> applications = getUCReleaseFactory().getAllApplicationsModifiedAfter(modifiedAfter);

        for (Application application : applications) {
            JSONObject applicationObject = ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC);

            applicationObject.put("components",
                ComponentResource.getInstance().toJSON(application.getComponentList(true), new JSONOutputFormatter[]{JSONOutputType.BASIC}));

            result.put(applicationObject);
        }

        return result;
    }

    @GET
    @Path("syncAllApplications")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEveryApplicationModifiedAfter(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
        @DefaultValue("0") @QueryParam("startIndex") int startIndex,
        @DefaultValue("false") @QueryParam("includeComponents") boolean includeComponents,
        @DefaultValue("true") @QueryParam("retrieveDeleted") boolean retrieveDeleted) throws Exception {

        JSONArray result = new JSONArray();
        // Paging is by startIndex alone. The page size is chosen inside the factory, so callers
        // advance startIndex by the number of items they got back.
        List<Application> applications = getUCReleaseFactory().getAllApplications(modifiedAfter, startIndex, retrieveDeleted);

        for (Application application : applications) {
            JSONObject applicationObject = ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC);

            if (includeComponents) {
                // Component ids are loaded only when includeComponents is true. Each id becomes a
                // one-key object such as {"id": id} and is collected straight into a JSONArray.
                JSONArray compIds = getUCReleaseFactory().getComponentIdsForApplication(application)
                    .stream()
                    .map(id -> JSONUtilities.singleton("id", id))
                    .collect(JSONUtilities.arrayCollector());
                applicationObject.put("components", compIds);
            }

            result.put(applicationObject);
        }

        return result;
    }

    @GET
    @Path("environments")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllEnvironmentsModifiedAfter(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        JSONArray result = new JSONArray();
        List<Environment> environments = getUCReleaseFactory().getAllEnvironmentsModifiedAfter(modifiedAfter);

        for (Environment environment : environments) {
            JSONObject applicationObject = EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC);
            // The environment JSON gains its owning application's id as a string, so clients can
            // join environments to applications.
            applicationObject.put("applicationId", environment.getApplication().getId().toString());
            result.put(applicationObject);
        }

        return result;
    }

    @GET
    @Path("environmentCount")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getEnvironmentCount(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
        @DefaultValue("true") @QueryParam("retrieveDeleted") boolean retrieveDeleted) throws Exception {

        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        JSONObject obj = new JSONObject();
        long resultCount = getUCReleaseFactory().getEnvironmentCount(modifiedAfter, retrieveDeleted);
        obj.put("envCount", resultCount);
        return obj;
    }

    @GET
    @Path("syncAllEnvironments")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEveryEnvironmentModifiedAfter(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
        @DefaultValue("0") @QueryParam("startIndex") int startIndex,
        @DefaultValue("true") @QueryParam("retrieveDeleted") boolean retrieveDeleted) throws Exception {

        JSONArray result = new JSONArray();
        List<Environment> environments = getUCReleaseFactory().getAllEnvironments(modifiedAfter, startIndex, retrieveDeleted);

        for (Environment environment : environments) {
            // This is the paged form of the environments endpoint, with the same output shape: the
            // BASIC environment plus applicationId. Its startIndex and retrieveDeleted parameters
            // are passed through to the factory.
            JSONObject applicationObject = EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC);
            applicationObject.put("applicationId", environment.getApplication().getId().toString());
            result.put(applicationObject);
        }

        return result;
    }

    @GET
    @Path("applicationProcesses")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationProcessesModifiedAfter(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("true") @QueryParam("includeUpdatedAppTemplateProcesses") boolean includeUpdatedAppTemplateProcesses,
            @DefaultValue("false") @QueryParam("includeProperties") boolean includeProperties) throws Exception{

        JSONArray result = new JSONArray();
        UCReleaseFactory ucrFactory = getUCReleaseFactory();
        
        // The time is first turned into the smallest commit number made since then. When there is
        // none, the empty array goes back at once and no processes are fetched.
        Long commit = ucrFactory.getMinCommitSinceTime(modifiedAfter);
        if (commit == null) {
            return result;
        }

        // The commit found here does two jobs. It is the starting point of the fetch, and it is
        // the lower bound for template application commits in putJSONForAppProc. A null index id
        // and a page size of 0 are passed.
        List<ApplicationProcess> appProcs = ucrFactory.getAllAppProcessesFromCommit(commit, null, 0,
                includeUpdatedAppTemplateProcesses);
        for (ApplicationProcess proc : appProcs) {
            try {
                // The result is discarded. The call is made so that a SecurityException is raised
                // before any JSON is written, which means a skipped process adds nothing to the
                // result.
                proc.getApplication();
                putJSONForAppProc(includeProperties, result, proc, commit, false);
            }
            catch (SecurityException e) {
                // processes whose application the user may not see are skipped
            }
        }
        
        return result;
    }

    @GET
    @Path("syncApplicationProcesses")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray syncApplicationProcessesModifiedAfter(@DefaultValue("0") @QueryParam("fromCommit") long fromCommit,
            @DefaultValue("true") @QueryParam("includeUpdatedAppTemplateProcesses") boolean includeUpdatedAppTemplateProcesses,
            @DefaultValue("false") @QueryParam("includeProperties") boolean includeProperties,
            @DefaultValue("") @QueryParam("mostRecentProcess") String indexProcessIdStr,
            @DefaultValue("0") @QueryParam("pageSize") int pageSize) throws Exception {

        // Unlike applicationProcesses, this endpoint demands the View Bulk Reports action and has
        // no per-process security catch.
        SecuritySchemaHelper.getInstance().assertAction("View Bulk Reports");
        
        JSONArray result = new JSONArray();
        UCReleaseFactory ucrFactory = getUCReleaseFactory();

        UUID indexProcessId = null;
        // The cursor is used only when the text matches the UUID pattern. Anything else, including
        // the default, leaves indexProcessId null, so malformed input reads as no cursor and never
        // fails inside fromString.
        if (ServerConstants.UUID_PATTERN.matcher(indexProcessIdStr).matches()) {
            indexProcessId = UUIDUtil.fromString(indexProcessIdStr);
        }

        List<ApplicationProcess> appProcs = ucrFactory.getAllAppProcessesFromCommit(fromCommit, indexProcessId, pageSize,
                includeUpdatedAppTemplateProcesses);
        for (ApplicationProcess proc : appProcs) {
            // The flag depends only on fromCommit. It is false for the default 0 and true for any
            // other value, so ghosted applications are asked for only on incremental syncs.
            boolean getGhosted = fromCommit != 0;
            putJSONForAppProc(includeProperties, result, proc, fromCommit, getGhosted);
        }
        
        return result;
    }

    /**
     * Adds zero, one or several JSON objects for one process to the shared result array. Nothing
     * is returned, so callers see the effect only through result.
     */
    protected void putJSONForAppProc(boolean includeProperties, JSONArray result, ApplicationProcess proc, 
            Long fromCommit, boolean withGhosted) throws Exception{

        JSONObject applicationProcessObject;
        // When includeProperties is set, the EXTENDED formatter is applied on top of BASIC.
        // Otherwise only BASIC fields are written.
        if (includeProperties) {
            applicationProcessObject =
                ApplicationProcessResource.getInstance().toJSON(proc, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
        } else {
            applicationProcessObject =
                ApplicationProcessResource.getInstance().toJSON(proc, JSONOutputType.BASIC);
        }

        UUID appId = proc.getApplicationId();
        UUID appTemplateId = proc.getApplicationTemplateId();
        // A process with its own application id yields exactly one entry. A template-only process
        // fans out, as below. A process with neither id adds nothing.
        if (appId != null) {
            applicationProcessObject.put("applicationId", appId.toString());
            result.put(applicationProcessObject);
        }
        else if (appTemplateId != null) {
            // Each application built from the template gets its own entry, but only when the
            // template's commit is at or after fromCommit. For example, with template commits 5, 9
            // and 12 and a fromCommit of 9, two entries are added.
            for (Application app : getUCReleaseFactory().getApplicationsForTemplateId(appTemplateId, withGhosted)) {
                if (app.getApplicationTemplate().getPersistenceData().getCommit() >= fromCommit) {
                    // The object is re-parsed from its own text so that every application gets a
                    // separate copy. Reusing one object would make all the entries share the last
                    // applicationId written.
                    applicationProcessObject = new JSONObject(applicationProcessObject.toString());
                    applicationProcessObject.put("applicationId", app.getId().toString());
                    result.put(applicationProcessObject);
                }
            }
        }
    }

    @GET
    @Path("syncComponents")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentsModifiedAfter(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("0") @QueryParam("startIndex") int startIndex,
            @DefaultValue("0") @QueryParam("pageSize") int pageSize) throws Exception {
        JSONArray result = new JSONArray();
        // The three query values are passed straight to the factory. Each component is written as
        // BASIC JSON, with no applications or versions attached.
        List<Component> components = getUCReleaseFactory().getAllComponentsModifiedAfter(modifiedAfter, startIndex, pageSize);


        for (Component component : components ) {
            JSONObject componentObject = ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);
            result.put(componentObject);
        }

        return result;
    }

    @GET
    @Path("versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllVersions(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("0") @QueryParam("startIndex") int startIndex,
            @DefaultValue("0") @QueryParam("pageSize") int pageSize) throws Exception {
        JSONArray result = new JSONArray();
        List<Version> versions = getUCReleaseFactory().getAllUnarchivedVersions(modifiedAfter, startIndex, pageSize);

        for (Version version : versions) {
            // Versions whose component the caller cannot read are dropped after the factory
            // returns the page, so the array can be shorter than the page that was fetched.
            if (version.getComponent().hasRead()) {
                JSONObject versionObject = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
                JSONArray versionStatusesJson = new JSONArray();
                for (VersionStatus status : version.getStatusList()) {
                    JSONObject statusJson = new JSONObject();
                    statusJson.put("name", status.getStatusName());
                    versionStatusesJson.put(statusJson);
                }
                versionObject.put("statuses", versionStatusesJson);
                versionObject.put("componentId", version.getComponent().getId().toString());
                // lastModified is added here, which getApplication leaves out, so clients can use
                // the newest value as their next modifiedAfter.
                versionObject.put("lastModified", version.getLastModified());

                result.put(versionObject);
            }
        }

        return result;
    }

    @GET
    @Path("snapshots/count")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSnapshotCount(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        // The Settings Tab action is asserted before anything is counted, as in the application
        // and environment counts.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        JSONObject obj = new JSONObject();
        long resultCount = getUCReleaseFactory().getSnapshotCount(modifiedAfter);
        obj.put("snapshotCount", resultCount);
        return obj;
    }

    @GET
    @Path("snapshots/info")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotBatch(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("0") @QueryParam("startIndex") int startIndex) throws Exception {
        JSONArray result = new JSONArray();
        // The page size is decided by the factory. Every snapshot carries statuses, versions,
        // applicationId and lastModified.
        List<Snapshot> snapshots = getUCReleaseFactory().getSnapshotBatch(modifiedAfter, startIndex);

        for (Snapshot snapshot : snapshots) {
            JSONObject snapshotObject = SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);
            JSONArray snapshotStatusesJson = new JSONArray();
            for (SnapshotStatus status : snapshot.getStatusList()) {
                JSONObject statusJson = new JSONObject();
                statusJson.put("name", status.getStatusName());
                snapshotStatusesJson.put(statusJson);
            }
            JSONArray versionsJson = VersionResource.getInstance()
                .toJSON(snapshot.getVersionList(), new JSONOutputFormatter[]{JSONOutputType.BASIC});
            snapshotObject.put("statuses", snapshotStatusesJson);
            snapshotObject.put("versions", versionsJson);
            snapshotObject.put("applicationId", snapshot.getApplication().getId().toString());
            snapshotObject.put("lastModified", snapshot.getLastModified());

            result.put(snapshotObject);
        }
        return result;
    }

    @GET
    @Path("snapshots")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllSnapshots(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        JSONArray result = new JSONArray();
        // This is the unpaged form of snapshots/info, and it returns every matching snapshot in
        // the same shape.
        List<Snapshot> snapshots = getUCReleaseFactory().getAllSnapshots(modifiedAfter);

        for (Snapshot snapshot : snapshots) {
            JSONObject snapshotObject = SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);
            
            JSONArray snapshotStatusesJson = new JSONArray();
            for (SnapshotStatus status : snapshot.getStatusList()) {
                JSONObject statusJson = new JSONObject();
                statusJson.put("name", status.getStatusName());
                snapshotStatusesJson.put(statusJson);
            }

            JSONArray versionsJson = VersionResource.getInstance()
                .toJSON(snapshot.getVersionList(), new JSONOutputFormatter[]{JSONOutputType.BASIC});

            snapshotObject.put("statuses", snapshotStatusesJson);
            snapshotObject.put("versions", versionsJson);
            snapshotObject.put("applicationId", snapshot.getApplication().getId().toString());
            snapshotObject.put("lastModified", snapshot.getLastModified());

            result.put(snapshotObject);
        }

        return result;
    }

    @GET
    @Path("inventory")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllInventory(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {

        // Each item holds one environment-component pair with its latest version and snapshot ids.
        // The four fields are copied as they are, with no security filter in this method.
        List<UCReleaseFactory.UCRInventorySerializable> entries = getUCReleaseFactory().getLatestUCRInventoryPerEnvironmentPerComponent(modifiedAfter);

        JSONArray result = new JSONArray();
        for (UCReleaseFactory.UCRInventorySerializable item : entries) {
            JSONObject obj = new JSONObject();
            obj.put("environmentId", item.environmentId);
            obj.put("componentId", item.componentId);
            obj.put("versionId", item.versionId);
            obj.put("snapshotId", item.snapshotId);
            result.put(obj);
        }

        
        // This is the only endpoint that wraps its array in a Response, but the body has the same
        // JSON array form as the others.
        return Response.ok(result).build();
    }
   
    @GET
    @Path("syncComponentProcessRequests")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcessRequests(@DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("") @QueryParam("indexRequest") String afterRequestIdStr,
            @DefaultValue("0") @QueryParam("pageSize") int pageSize) throws Exception{

        SecuritySchemaHelper.getInstance().assertAction("View Bulk Reports");

        UUID afterRequestId = null;
        // As with the process cursor, only text that matches the UUID pattern becomes a cursor.
        // Anything else leaves afterRequestId null.
        if (ServerConstants.UUID_PATTERN.matcher(afterRequestIdStr).matches()) {
            afterRequestId = UUIDUtil.fromString(afterRequestIdStr);
        }
        
        ComponentProcessRequestFactory factory = getComponentProcessRequestFactory();
        List<ComponentProcessRequest> cprList = factory.getAllComponentProcessRequests(modifiedAfter, afterRequestId, pageSize);

        // Requests are rendered with the ALL formatter, and the loop then strips the entry, agent,
        // resource and contextProperties keys from each element before returning.
        JSONArray result = ComponentProcessRequestResource.getInstance().toJSON(cprList, new JSONOutputFormatter[]{JSONOutputType.ALL});
        for (int i=0; i<result.length(); i++) {
            JSONObject json = result.getJSONObject(i);
            json.remove("entry");
            json.remove("agent");
            json.remove("resource");
            json.remove("contextProperties");
        }

        return result;
    }

    /**
     * A fresh lookup is made on each call, so the factory is never cached in this object.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ComponentProcessRequestFactory getComponentProcessRequestFactory() {
        return FactoryLookup.getComponentProcessRequestFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    private UCReleaseFactory getUCReleaseFactory() {
        return releaseFactory;
    }

    private DeployInventoryFactory getInventoryFactory() {
        // The inventory factory is fetched from the global ServiceRegistry on every call, not
        // through FactoryLookup.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}
