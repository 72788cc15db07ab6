/*
 * Serves the REST endpoints under /deploy/snapshot that read and change an application's
 * snapshots: their component versions, their locked configuration (versioned persistents), their
 * statuses, and comparisons against another snapshot or an environment. Each endpoint resolves its
 * path parameters through the Param wrappers, then hands the work to Snapshot and to factories
 * reached through FactoryLookup, or builds JSON itself with the sibling resources. Many steps swap
 * the thread's user to the system user through UserLookup and restore the caller in a finally
 * block. Lookups therefore run as the system user, while the final change still runs as the
 * caller. The import endpoint streams an uploaded zip into a temporary directory under archive
 * limits, maps config.json and the top-level folders, and creates snapshots and versions from
 * them.
 */
package com.torrotix.ds.web.rest.config;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.archives.ArchiveLimits;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotConfigurationBuilder;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionChange;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.SnapshotEnvironmentCompliancyReport;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessRequestParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.approval.TaskResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.ds.web.rest.vc.PersistentResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.DeployTableFilterFactory;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.zos.VersionMerger;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/deploy/snapshot")
public class SnapshotResource extends AbstractResource<Snapshot> {
    private static final Logger log = Logger.getLogger(SnapshotResource.class);

    /**
     * Upper bound on the number of zip entries accepted by the import endpoint. It is read once,
     * at class load, from the system property named after this class plus ".zipMaxEntries", so
     * changing it needs a restart. Example:
     * -Dcom.torrotix.ds.web.rest.config.SnapshotResource.zipMaxEntries=1000 lowers it from the
     * default 250,000.
     */
    private static final long MAX_ENTRIES = Long.getLong(SnapshotResource.class.getName() + ".zipMaxEntries", 250_000L);
    /**
     * Total uncompressed byte limit for an imported zip. The default 16L * 1024 * 1024 * 1024 is
     * 17,179,869,184 bytes. The long literal keeps the product from overflowing int arithmetic.
     */
    private static final long MAX_BYTES = Long.getLong(SnapshotResource.class.getName() + ".zipMaxBytes", 16L * 1024 * 1024 * 1024);
    /**
     * Largest compression ratio the import accepts. It is read as an Integer property (default
     * 100) and widened to double, because ArchiveLimits.setMaxRatio takes a double. A fractional
     * value in the property cannot be expressed.
     */
    private static final double MAX_RATIO = Integer.getInteger(SnapshotResource.class.getName() + ".zipMaxRatio", 100);

    /**
     * Builds the username-aware table filter that getSnapshotEnvironments uses; injected so the
     * listing query can be replaced in tests.
     */
    private final DeployTableFilterFactory<Environment> envTableFilterFactory;
    /**
     * Used to run the compliancy report as the system user in getSnapshotEnvironments.
     */
    private final UserLookupWrapper userWrapper;
    /**
     * Renders each environment row in getSnapshotEnvironments with JSONOutputType.ALL.
     */
    private final EnvironmentResource envResource;

    @Context
    UriInfo uriInfo;

    /**
     * Returns a fresh instance on every call rather than a shared one, wired with the default
     * collaborators of the no-argument constructor.
     */
    public static SnapshotResource getInstance() {
        return new SnapshotResource();
    }

    /**
     * Creates a new SnapshotResource
     */
    public SnapshotResource() {
        // Delegates to the package-private constructor with the production collaborators, so both
        // construction paths pass the same null checks.
        this(new DeployTableFilterFactory<>(), UserLookupWrapper.INSTANCE, EnvironmentResource.getInstance());
    }

    /**
     * Package-private so tests can supply their own filter factory, user wrapper and environment
     * resource. requireNonNull makes a missing collaborator fail at construction rather than on
     * the first request.
     */
    SnapshotResource(DeployTableFilterFactory<Environment> envTableFilterFactory,
                     UserLookupWrapper userWrapper,
                     EnvironmentResource envResource) {
        this.envTableFilterFactory = requireNonNull(envTableFilterFactory);
        this.userWrapper = requireNonNull(userWrapper);
        this.envResource = requireNonNull(envResource);
    }

    /**
     * Both "active" and "deleted" come from isDeleted, one inverted, so they are always opposite.
     * The "user" key is added only when the snapshot has a creating user; clients must treat it as
     * optional.
     */
    @Override
    protected JSONObject getBasicJSON(Snapshot snapshot) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", snapshot.getId());
        result.put("name", snapshot.getName());
        result.put("description", snapshot.getDescription());
        result.put("created", snapshot.getDateCreated());
        result.put("active", !snapshot.isDeleted());
        result.put("versionsLocked", snapshot.isVersionsLocked());
        result.put("configLocked", snapshot.isConfigLocked());
        result.put("applicationId", snapshot.getApplication().getId());
        result.put("deleted", snapshot.isDeleted());
        SecurityUser user = snapshot.getUser();
        if (user != null) {
            result.put("user", user.getDisplayName());
        }
        return result;
    }
    
    /**
     * The linked view nests the owning application rendered with JSONOutputType.ALL, so its cost
     * grows with everything that view of the application includes.
     */
    @Override
    protected JSONObject getLinkedJSON(Snapshot snapshot) throws Exception {
        JSONObject result = new JSONObject();
        Application application = snapshot.getApplication();
        result.put("application",
                 ApplicationResource.getInstance().toJSON(application, JSONOutputType.ALL));
        return result;
    }

    /**
     * Builds the export form consumed by the import path: the name, trimmed and with null turned
     * into "", the description, the property sheet in EXPORT form, and the snapshot's versions.
     * The versions carry EXPORT, EXTENDED and LINKED output, so each version brings along its
     * component, which importSnapshotVersions later reads by name.
     */
    @Override
    protected JSONObject getExportJSON(Snapshot snapshot) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("name", StringUtils.trimToEmpty(snapshot.getName()));
        result.put("description", snapshot.getDescription());
        PropSheet propSheet = snapshot.getPropSheet();
        result.put("propSheet", 
                   PropSheetResource.getInstance().toJSON(propSheet, 
                                                          JSONOutputType.EXPORT));

        List<Version> versionsForSnapshot = snapshot.getVersionList();
        result.put("versions",
                   VersionResource.getInstance()
                       .toJSON(versionsForSnapshot,
                               JSONOutputType.EXPORT,
                               JSONOutputType.EXTENDED,
                               JSONOutputType.LINKED));
        return result;
    }

    /**
     * Only UUID ids are supported; any other id type raises IllegalArgumentException naming the
     * rejected class instead of being converted.
     */
    @Override
    public Snapshot restore(Object id) {
        if (id instanceof UUID) {
            Snapshot result = getSnapshotFactory().getSnapshotForId((UUID)id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    @GET
    @Path("/{snapshot}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSnapshot(
                @PathParam("snapshot") SnapshotParam snapshotParam) 
            throws Exception {
        // The SnapshotParam wrapper does the lookup from the path segment, so this method only
        // renders the result with every output type.
        Snapshot snapshot = snapshotParam.getValue();
        return this.toJSON(snapshot, JSONOutputType.ALL);
    }

    /**
     * Lists every other snapshot of the same application, for picking a comparison partner. The
     * request's table filter supplies the paging, sorting and filter clauses, and the two
     * restrictions below narrow the rows further.
     */
    @GET
    @Path("/{snapshotId}/exclude")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSnapshotsForComparing(
                @Context HttpServletRequest request,
                @Context UriInfo uriInfo,
                @PathParam("snapshotId") SnapshotParam snapshotParam)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();

        DeployTableFilter<Snapshot> filter =
                new DeployTableFilter<Snapshot>(uriInfo, request, Snapshot.class);
        Criteria criteria = filter.createCriteria();

        Application application = snapshot.getApplication();

        // Excludes the snapshot itself so it cannot be compared with itself, and keeps only
        // snapshots sharing its application.
        criteria.add(Restrictions.ne("id", snapshot.getId()));
        criteria.add(Restrictions.eq("application", application));

        return new SnapshotResource().toResponse(filter.getResult(criteria),
                                                 filter.getRequestedOutputTypes());
    }

    /**
     * The path template {path:.+} lets the segment contain slashes, so a nested persistent path
     * reaches SnapshotConfigurationBuilder whole.
     */
    @GET
    @Path("/{snapshot}/configurationByPath/{path:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotConfiguration(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @PathParam("path") String path) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        return new SnapshotConfigurationBuilder(snapshot).getSnapshotConfigurationForPath(path);
    }

    /**
     * Builds the whole configuration tree at once: every lockable persistent of the snapshot is
     * rendered with its commit and locked flag and placed into the tree by PersistentResource.
     */
    @Deprecated
    @GET
    @Path("/{snapshot}/configuration")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotConfiguration(
                @PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        JSONArray result = new JSONArray();

        Map<String, Persistent> lockablePersistents = snapshot.getAllLockablePersistents();
        for (Persistent persistent : lockablePersistents.values()) {
            JSONObject persistentJson = getPersistentDataForSnapshotTree(snapshot, persistent);
            PersistentResource.getInstance().addPersistentToTree(result, persistent, persistentJson);
        }

        return result;
    }
    
    /**
     * Returns the commit history of one versioned path, but only when the path belongs to this
     * snapshot's application. The caller must first hold "Manage Snapshots" on the application.
     * Then five ownership tests run in turn until one passes, and the request gets 403 FORBIDDEN
     * if none does.
     */
    @GET
    @Path("/{snapshot}/commitsForPath/{path:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCommitsForPath(
            @PathParam("snapshot") SnapshotParam snapshotParam,
            @PathParam("path") String path) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        application.assertAction("Manage Snapshots");

        // Reduces the raw path segment to the path of a Handle built with version -1, so the
        // checks and the commit lookup below all see the same path form.
        path = new Handle(path, -1).getPath();

        boolean isAllowed = false;
        
        SecurityUser user = UserLookup.getUser();
        
        // The ownership lookups run as the system user, so resolving the application, component,
        // template or resource for the path does not depend on the caller's own read rights. The
        // finally block restores the caller even when a lookup throws.
        UserLookup.setUser(UserLookup.getSystemUser());
        
        try {
            // System property sheet paths are always allowed. They belong to no single
            // application, so the later checks could never match them.
            Matcher matcher = VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(path);
            if (matcher.matches()) {
                isAllowed = true;
            }
            
            if (!isAllowed) {
                Application pathApplication = VCPathHelper.getInstance().getApplicationForPath(path);
                if (application.equals(pathApplication)) {
                    isAllowed = true;
                }
            }
            
            if (!isAllowed) {
                // A path owned by a component counts when the application uses that component. If
                // no component owns the path, the lookup's result is simply not found in the
                // component list.
                Component component = VCPathHelper.getInstance().getComponentForPath(path);
                if (application.getComponentList().contains(component)) {
                    isAllowed = true;
                }
            }
            
            if (!isAllowed) {
                // A component template path counts when any component created from the template
                // belongs to this application; the loop stops at the first such component.
                ComponentTemplate componentTemplate = VCPathHelper.getInstance().getComponentTemplateForPath(path);
                if (componentTemplate != null) {
                    for (Component component : componentTemplate.getAllComponentsForTemplate()) {
                        if (application.getComponentList().contains(component)) {
                            isAllowed = true;
                            break;
                        }
                    }
                }
            }
            
            if (!isAllowed) {
                Resource resource = VCPathHelper.getInstance().getResourceForPath(path);
                if (resource != null) {
                    // A resource path counts when it starts with the path of one of the
                    // application's base resources. Example: a base path "/top/env" admits a
                    // resource at "/top/env/agent".
                    List<String> paths = getResourceFactory().getResourcePathsForAllBaseResourcesInApplication(application);
                    for (String resourcePath : paths) {
                        if (resource.getPath().startsWith(resourcePath)) {
                            isAllowed = true;
                            break;
                        }
                    }
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        
        // Runs after the caller has been restored, so the 403 response and the commit query below
        // are not made under the system user.
        if (!isAllowed) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        
        List<Commit> commits = VCUtil.getInstance().getSession().getCommitsForPersistent(path);
        JSONArray json = CommitResource.getInstance().toJSON(commits);
        
        return Response.ok().entity(json).build();
    }

    /**
     * Delegates the name matching and the version replacement entirely to
     * SnapshotFactory.setSnapshotVersionsWithNameLike with the raw name segment.
     */
    @PUT
    @Path("/{snapshotId}/versions/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public void setSnapshotVersionsWithNameLike(
            @PathParam("snapshotId") SnapshotParam snapshotParam,
            @PathParam("name") String name) {
        Snapshot snapshot = snapshotParam.getValue();
        getSnapshotFactory().setSnapshotVersionsWithNameLike(snapshot, name);
    }

    /**
     * Pins one persistent path to a given version in the snapshot's configuration. The path here
     * is a single segment with no .+ pattern, unlike the read endpoints.
     */
    @PUT
    @Path("/{snapshot}/configuration/{path}/{version}")
    public void setSnapshotConfiguration(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @PathParam("path") String path,
                @PathParam("version") Integer version) {
        Snapshot snapshot = snapshotParam.getValue();
        snapshot.setConfigurationVersion(path, version);
    }

    /**
     * Asks the snapshot to lock its latest persistents at their current versions; which
     * persistents qualify is decided by Snapshot.
     */
    @PUT
    @Path("/{snapshot}/configuration/lockAllToCurrent")
    public void setSnapshotConfigurationToCurrent(
                @PathParam("snapshot") SnapshotParam snapshotParam) {
        Snapshot snapshot = snapshotParam.getValue();
        snapshot.lockLatestPersistentsToCurrentVersions();
    }

    @PUT
    @Path("/{snapshot}/configuration/lock")
    public void lockSnapshotConfiguration(
            @PathParam("snapshot") SnapshotParam snapshotParam) {
        Snapshot snapshot = snapshotParam.getValue();
        snapshot.lockSnapshotConfiguration();
    }

    @DELETE
    @Path("/{snapshot}/configuration")
    public void clearSnapshotConfiguration(
                @PathParam("snapshot") SnapshotParam snapshotParam) {
        Snapshot snapshot = snapshotParam.getValue();
        snapshot.clearConfiguration();

    }

    /**
     * Copies the configuration of sourceSnapshot into snapshot while the Hibernate session is in
     * MANUAL flush mode. Hibernate then writes nothing before queries issued midway through the
     * copy, only on an explicit flush. The previous mode is captured first and restored in
     * finally, so the rest of the transaction keeps its normal flushing even if the copy throws.
     */
    @PUT
    @Path("/{snapshot}/configuration/fromSnapshot/{sourceSnapshot}")
    public void setSnapshotConfigurationFromSnapshot(
            @PathParam("snapshot") SnapshotParam snapshotParam,
            @PathParam("sourceSnapshot") SnapshotParam sourceSnapshotParam) {
        Session session = UDTxManagerLookup.get().getSession();
        FlushMode flush = session.getHibernateFlushMode();
        try {
            session.setHibernateFlushMode(FlushMode.MANUAL);
            Snapshot snapshot = snapshotParam.getValue();
            Snapshot sourceSnapshot = sourceSnapshotParam.getValue();
            snapshot.setConfigurationFromSnapshot(sourceSnapshot);
        }
        finally {
            session.setHibernateFlushMode(flush);
        }
    }

    /**
     * Builds one tree of both snapshots' lockable persistents, keyed by path. Each tree entry
     * carries "snapshot1" and/or "snapshot2" data. With onlyChanged set, a path is skipped when
     * both sides have it at the same relative version. Example: versions 3 and 3 hide the path; 3
     * and 4 show both sides; a path present only in the first snapshot shows only "snapshot1",
     * since isVersionDifferent treats a missing side as a difference.
     */
    @GET
    @Path("/{snapshotId}/compareConfiguration/{otherId}/{onlyChanged}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotConfigurationComparison(
                @PathParam("snapshotId") SnapshotParam snapshotParam,
                @PathParam("otherId") SnapshotParam otherSnapshotParam,
                @PathParam("onlyChanged") Boolean onlyChanged) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
        JSONArray result = new JSONArray();

        // Ensures each path gets exactly one tree node. A node is inserted into the tree when
        // first created, and the second loop later adds its "snapshot2" key to the same object.
        Map<String, JSONObject> pathsToJson =
                new HashMap<String, JSONObject>();

        // add all the persistents from snapshot
        Map<String, Persistent> lockablePersistents = snapshot.getAllLockablePersistents();
        Map<String, Persistent> otherLockablePersistents = other.getAllLockablePersistents();
        for (Persistent persistent : lockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            if (onlyChanged && !isVersionDifferent(persistent, otherLockablePersistents.get(path))) {
                continue;
            }
            
            JSONObject persistentJson = null;
            
            SecurityUser user = UserLookup.getUser();
            
            // Rendering a persistent looks up its commit and locked state. This runs as the system
            // user, so the tree can show entries the caller may not read;
            // addHasReadForPersistentToJson records whether the caller can read them.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                persistentJson = getPersistentDataForSnapshotTree(snapshot, persistent);
            }
            finally {
                UserLookup.setUser(user);
            }

            JSONObject treeEntry = pathsToJson.get(path);
            if (treeEntry == null) {
                treeEntry = new JSONObject();
                treeEntry.put("path", path);
                treeEntry.put("id", path);
                
                addHasReadForPersistentToJson(persistent, treeEntry);

                pathsToJson.put(path, treeEntry);
                PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
            }
            
            treeEntry.put("snapshot1", persistentJson);
        }

        // add all the persistents from the other snapshot
        for (Persistent persistent : otherLockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            if (onlyChanged && !isVersionDifferent(persistent, lockablePersistents.get(path))) {
                continue;
            }

            JSONObject persistentJson = null;
            
            SecurityUser user = UserLookup.getUser();
            
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                persistentJson = getPersistentDataForSnapshotTree(other, persistent);
            }
            finally {
                UserLookup.setUser(user);
            }
            
            JSONObject treeEntry = pathsToJson.get(path);
            if (treeEntry == null) {
                treeEntry = new JSONObject();
                treeEntry.put("path", path);
                treeEntry.put("id", path);
                
                addHasReadForPersistentToJson(persistent, treeEntry);

                pathsToJson.put(path, treeEntry);
                PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
            }
            
            treeEntry.put("snapshot2", persistentJson);
        }

        return result;
    }
    
    /**
     * Sets "hasRead" on a tree node. It resolves the secured object owning the persistent as the
     * system user, but the hasRead check itself runs after the caller is restored, so it reflects
     * the caller's rights. When no secured object is found the flag stays true.
     */
    private void addHasReadForPersistentToJson(Persistent persistent, JSONObject json) throws JSONException {
        UDSecured secured = null;
        
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            secured = VCPathHelper.getInstance().getSecuredFromPersistentPath(persistent);
        }
        finally {
            UserLookup.setUser(user);
        }
        
        
        json.put("hasRead", true);
        if (secured != null) {
            json.put("hasRead", secured.hasRead());
        }
    }

    /**
     * Compares a snapshot's persistents for an environment with the environment's current
     * persistents in the same path-keyed tree form, under the keys "snapshot" and "environment".
     * Unlike the snapshot-to-snapshot comparison, it runs no lookup as the system user and sets no
     * "hasRead" flag.
     */
    @GET
    @Path("/{snapshotId}/compareConfigurationWithEnvironment/{environmentId}/{onlyChanged}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotConfigurationComparisonWithEnvironment(
                @PathParam("snapshotId") SnapshotParam snapshotParam,
                @PathParam("environmentId") EnvironmentParam environmentParam,
                @PathParam("onlyChanged") Boolean onlyChanged) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Environment environment = environmentParam.getValue();
        JSONArray result = new JSONArray();

        Map<String, JSONObject> pathsToJson =
                new HashMap<String, JSONObject>();

        // add all the persistents from snapshot
        Map<String, Persistent> lockablePersistents = snapshot.getLockablePersistentsForEnvironment(environment);
        Map<String, Persistent> otherLockablePersistents = environment.getCurrentEnvironmentPersistents();
        for (Persistent persistent : lockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            if (onlyChanged && !isVersionDifferent(persistent, otherLockablePersistents.get(path))) {
                continue;
            }

            JSONObject persistentJson = getPersistentDataForSnapshotTree(snapshot, persistent);

            JSONObject treeEntry = pathsToJson.get(path);
            if (treeEntry == null) {
                treeEntry = new JSONObject();
                treeEntry.put("path", path);
                treeEntry.put("id", path);

                pathsToJson.put(path, treeEntry);
                PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
            }
            
            treeEntry.put("snapshot", persistentJson);
        }

        // add all the environment persistents
        for (Persistent persistent : otherLockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            if (onlyChanged && !isVersionDifferent(persistent, lockablePersistents.get(path))) {
                continue;
            }

            // Environment-side entries are rendered without a "locked" flag, because locking is a
            // property of the snapshot's configuration.
            JSONObject persistentJson = getPersistentDataForTree(persistent);
            
            JSONObject treeEntry = pathsToJson.get(path);
            if (treeEntry == null) {
                treeEntry = new JSONObject();
                treeEntry.put("path", path);
                treeEntry.put("id", path);

                pathsToJson.put(path, treeEntry);
                PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
            }
            
            treeEntry.put("environment", persistentJson);
        }

        return result;
    }
    
    /**
     * Compares relative versions, and treats a missing side as a difference. Both null gives
     * false; exactly one null gives true; two persistents give true only when their relative
     * versions differ, e.g. 2 and 5 yields true. PropSheet maps are passed here as well, so
     * property sheets are compared the same way.
     */
    private boolean isVersionDifferent(Persistent persistent, Persistent other) {
        boolean result = true;
        if (persistent == null && other == null) {
            result = false;
        }
        else if (persistent != null && other != null) {
            int persistentVersion = persistent.getPersistenceData().getRelativeVersion();
            int otherVersion = other.getPersistenceData().getRelativeVersion();
            result = persistentVersion != otherVersion;
        }
        
        return result;
    }
    
    /**
     * Renders a persistent, then fetches the commit it was persisted in from the version-control
     * session by commit number and embeds it under "commit". That is one commit lookup per tree
     * entry.
     */
    private JSONObject getPersistentDataForTree(Persistent persistent) throws Exception {
        JSONObject persistentJson = PersistentResource.getInstance().toJSON(persistent);
        long commitNumber = persistent.getPersistenceData().getCommit();
        Commit commit = VCUtil.getInstance().getSession().getCommit(commitNumber);
        JSONObject commitJson = CommitResource.getInstance().toJSON(commit);
        persistentJson.put("commit", commitJson);

        return persistentJson;
    }

    /**
     * Adds "locked" from the snapshot's configuration version for the path: -1 means the path is
     * not pinned (false); any other version means pinned (true).
     */
    private JSONObject getPersistentDataForSnapshotTree(Snapshot snapshot, Persistent persistent) throws Exception {
        JSONObject result = getPersistentDataForTree(persistent);

        Integer vers = snapshot.getConfigurationVersionForPath(persistent.getPersistenceData().getPath());
        if (-1 == vers) {
            result.put("locked", false);
        }
        else {
            result.put("locked", true);
        }
        return result;
    }

    /**
     * Finds the approval tasks raised for this snapshot. The innermost query selects the property
     * sheets holding a property "activity.snapshot.id" equal to this snapshot's id. The next
     * selects the ids of tasks on approvals that own those sheets. The outer query keeps those
     * tasks, minus CREATED and CANCELLED ones, ordered by dateStarted.
     */
    @GET
    @Path("/{snapshot}/tasks")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSnapshotTasks(
            @PathParam("snapshot") SnapshotParam snapshotParam,
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        
        DeployTableFilter<Task> filter =
                new DeployTableFilter<Task>(uriInfo, request, Task.class);
        Criteria criteria = filter.createCriteria();
        
        DetachedCriteria propValue = DetachedCriteria.forClass(PropValue.class);
        propValue.add(Restrictions.and(Restrictions.eq("name", "activity.snapshot.id"),
                Restrictions.eq("value", snapshot.getId().toString())));
        propValue.createAlias("propSheet", "propSheet");
        propValue.setProjection(Projections.property("propSheet"));
        
        DetachedCriteria approvalCriteria = DetachedCriteria.forClass(Approval.class);
        // The property-sheet projection feeds propertyIn, so only approvals whose sheet records
        // this snapshot survive. The alias on "tasks" lets the projection yield task ids rather
        // than approvals.
        approvalCriteria.add(Subqueries.propertyIn("propSheet", propValue));
        approvalCriteria.createAlias("tasks", "tasks");
        approvalCriteria.setProjection(Projections.property("tasks.id"));

        criteria.add(Restrictions.ne("status", Task.TaskStatus.CREATED));
        criteria.add(Restrictions.ne("status", Task.TaskStatus.CANCELLED));
        criteria.add(Subqueries.propertyIn("id", approvalCriteria));
        filter.setOrderField("dateStarted");
        
        return new TaskResource().toResponse(filter.getResult(criteria),
                                             filter.getRequestedOutputTypes());
    }

    /**
     * Returns one row per application component in sorted order, listing the snapshot's versions
     * of that component with their statuses. Components with no version still appear, with an
     * empty "desiredVersions" array.
     */
    @GET
    @Path("/{snapshot}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotVersions(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @Context UriInfo uriInfo) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        JSONArray result = new JSONArray();

        List<Component> componentList = new ArrayList<Component>();
        componentList.addAll(application.getComponentList());
        // Sorts a copy so the application's own component list is not reordered; the order comes
        // from Component's natural ordering.
        Collections.sort(componentList);

        for (Component component : componentList) {
            JSONObject componentObj = new JSONObject();
            componentObj.put("id", component.getId());
            componentObj.put("name", component.getName());

            JSONArray desiredVersions = new JSONArray();
            for (SnapshotVersionMapping mapping : snapshot.getVersionMappingsForComponent(component)) {
                Version version = mapping.getComponentVersion();
                JSONObject versionJson = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
                List<Status> statuses = new ArrayList<Status>();
                for (VersionStatus status : version.getStatusList()) {
                    statuses.add(status.getStatus());
                }
                versionJson.put("statuses", StatusResource.getInstance().toJSON(statuses));
                desiredVersions.put(versionJson);
            }
            componentObj.put("desiredVersions", desiredVersions);
            // Only a z/OS component that has at least one version is marked as having children.
            // Its id is exposed as "zosComponentId" so the client can request the file tree
            // endpoint below for it.
            if (component.getComponentType() == Component.ComponentType.ZOS && desiredVersions.length() > 0) {
                componentObj.put("children", true);
                componentObj.put("zosComponentId", component.getId().toString());
            }
            else {
                componentObj.put("children", false);
            }
            result.put(componentObj);
        }

        return result;
    }

    @GET
    @Path("/{snapshot}/{component}/fileTree/")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentFilesInSnapshot(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @PathParam("component") ComponentParam componentParam) 
            throws Exception {
        // The root of the file tree is requested with an empty path; the {path:.+} variant below
        // handles nested paths.
        return getComponentFilesInSnapshotUnderPath(snapshotParam, componentParam, "");
    }
    
    @GET
    @Path("/{snapshot}/{component}/fileTree/{path:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentFilesInSnapshotUnderPath(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @PathParam("component") ComponentParam componentParam,
                @PathParam("path") String path) throws JSONException {
        Snapshot snapshot = snapshotParam.getValue();
        Component component = componentParam.getValue();
        return getSnapshotComponentFilesUnderPathNested(snapshot, component, path);    
    }

    /**
     * Collects the snapshot's versions of the component and lets ZOSComponentVersionsUtils list
     * the artifacts found under the path across those versions.
     */
    private JSONArray getSnapshotComponentFilesUnderPathNested(Snapshot snapshot, Component component, String path) throws JSONException {
        List<Version> versionList = snapshot.getVersionsForComponent(component);
        return ZOSComponentVersionsUtils.getArtifactsBaseOnPath4ComponentInSnapshot(component, versionList, path);
    }

    @PUT
    @Path("/{snapshot}/versions/lock")
    public void lockSnapshotVersions(@PathParam("snapshot") SnapshotParam snapshotParam) {
        Snapshot snapshot = snapshotParam.getValue();
        snapshot.setVersionsLocked(true);
    }

    /**
     * Lists, per application component, the union of the two snapshots' versions, sorted, with a
     * "snapshot1" and/or "snapshot2" flag on each. Example: versions v1 and v2 against v2 and v3
     * give rows v1 (snapshot1), v2 (both) and v3 (snapshot2).
     */
    @GET
    @Path("/{snapshotId}/compareVersions/{otherId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotVersionComparison(
                @PathParam("snapshotId") SnapshotParam snapshotParam,
                @PathParam("otherId") SnapshotParam otherSnapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
        Application application = snapshot.getApplication();
        JSONArray result = new JSONArray();

        // all components in the app
        for (Component component : application.getComponentList()) {
            List<Version> snapshotVersions = snapshot.getVersionsForComponent(component);
            List<Version> otherVersions = other.getVersionsForComponent(component);
            List<Version> allVersions = new ArrayList<Version>();
            allVersions.addAll(snapshotVersions);
            // Uses contains, which relies on Version equality, so a version in both snapshots is
            // listed once.
            for (Version otherVersion : otherVersions) {
                if (!allVersions.contains(otherVersion)) {
                    allVersions.add(otherVersion);
                }
            }
            Collections.sort(allVersions);

            for (Version version : allVersions) {
                JSONObject versionJson = VersionResource.getInstance().toJSON(version);
                versionJson.put("component", ComponentResource.getInstance().toJSON(component));
                if (snapshotVersions.contains(version)) {
                    versionJson.put("snapshot1", true);
                }
                if (otherVersions.contains(version)) {
                    versionJson.put("snapshot2", true);
                }
                result.put(versionJson);
            }
        }
        return result;
    }

    /**
     * Builds one entry per component for the file comparison view, chosen by the caller's read
     * right and by how many versions each snapshot holds. One version per side gives a
     * version1/version2 pair. One side empty gives a partial pair. Both empty gives nothing. More
     * than one on either side gives a z/OS artifact comparison or, for other types, a "tooMany"
     * message.
     */
    @GET
    @Path("/{snapshotId}/compareFiles/{otherId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotFileComparison(
                @PathParam("snapshotId") SnapshotParam snapshotParam,
                @PathParam("otherId") SnapshotParam otherSnapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
        Application application = snapshot.getApplication();
        JSONArray result = new JSONArray();

        // all components in the app
        for (Component component : application.getComponentList()) {
            JSONObject versionJson = new JSONObject();
            // Components the caller cannot read still appear by name, with "hideTable", so the
            // client knows a row exists without seeing versions.
            if (!component.hasRead()) {
                versionJson.put("component", component.getName());
                versionJson.put("hideTable", true);
                result.put(versionJson);
            } else {
                List<Version> snapshotVersions = snapshot.getVersionsForComponent(component);
                List<Version> otherVersions = other.getVersionsForComponent(component);

                // Example: 1 and 0 versions take the partial branch, filling only "version1"; 2
                // and 1 versions skip this block for the "tooMany" handling below.
                if (snapshotVersions.size() <= 1 && otherVersions.size() <= 1) {
                    if (snapshotVersions.size() == 1 && otherVersions.size() == 1) {
                        versionJson.put("component", ComponentResource.getInstance().toJSON(component));
                        versionJson.put("version1", VersionResource.getInstance().toJSON(snapshotVersions.get(0)));
                        versionJson.put("version2", VersionResource.getInstance().toJSON(otherVersions.get(0)));
                        result.put(versionJson);
                    } else if (snapshotVersions.isEmpty() && otherVersions.isEmpty()) {
                        // neither snapshot has a version of this component, nothing to compare
                    } else {
                        versionJson.put("component", ComponentResource.getInstance().toJSON(component));
                        if (!snapshotVersions.isEmpty()) {
                            versionJson.put("version1", VersionResource.getInstance().toJSON(snapshotVersions.get(0)));
                        }
                        if (!otherVersions.isEmpty()) {
                            versionJson.put("version2", VersionResource.getInstance().toJSON(otherVersions.get(0)));
                        }
                        result.put(versionJson);
                    }
                } else {
                    if (component.getComponentType() == Component.ComponentType.ZOS) {
                        // z/OS components can hold several versions per snapshot, so their
                        // artifacts are compared across all versions instead of pairing single
                        // versions. The "tooMany" key is set here too, with the translated "zOS"
                        // text.
                        JSONArray snapshotComparingResult = ZOSComponentVersionsUtils.compareArtifactsBetweenVersions(snapshotVersions, otherVersions, false);
                        versionJson.put("tooMany", TranslateUtil.i18n("zOS"));
                        versionJson.put("component", component.getName());
                        versionJson.put("componentType", Component.ComponentType.ZOS);
                        versionJson.put("artifacts", snapshotComparingResult);
                        result.put(versionJson);
                    } else {
                        versionJson.put("tooMany", TranslateUtil.getInstance().getValue("One or both snapshots contain more than one version of component %s", component.getName()));
                        versionJson.put("component", component.getName());
                        result.put(versionJson);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lists versions of a component that the snapshot does not yet contain, optionally narrowed by
     * the "name" query parameter, and leaves out versions still importing or archived. The caller
     * must hold "Manage Snapshots" on the application. Only the component lookup runs as the
     * system user.
     */
    @GET
    @Path("/{snapshot}/versionsNotInSnapshot/{component}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionsNotInSnapshot(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @PathParam("component") ComponentParam componentParam,
                @QueryParam("name") String filterString) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        snapshot.getApplication().assertAction("Manage Snapshots");
        
        SecurityUser user = UserLookup.getUser();
        
        UserLookup.setUser(UserLookup.getSystemUser());
        
        Component component = null;
        
        try {
            component = componentParam.getValue();
        }
        finally {
            UserLookup.setUser(user);
        }
        
        JSONArray result = new JSONArray();

        List<Version> versionsNotInSnapshot = getSnapshotFactory().getVersionsNotInSnapshot(snapshot, component, filterString);
        for (Version version : versionsNotInSnapshot) {
            if (!version.isImporting() && !version.isArchived()) {
                JSONObject json = new JSONObject();
                json.put("name", version.getName());
                json.put("id", version.getId());
                result.put(json);
            }
        }
        return result;
    }

    /**
     * Body shape: {"versionIds": [...]}. An empty array clears every version from the snapshot
     * instead of adding nothing. Otherwise the listed versions are added.
     */
    @PUT
    @Path("/{snapshot}/versions")
    public void addSnapshotVersions(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                String input) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        JSONArray jsonVersionIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionIds");
        List<Version> versionsToAdd = getVersionsFromJsonArrayIds(jsonVersionIds);
        if (versionsToAdd.size() == 0) {
            snapshot.removeAllVersions();
        }
        else {
            snapshot.addVersions(versionsToAdd);
        }
    }

    /**
     * Parses each id string with UUIDUtil and loads the version as the system user, keeping the
     * array's order. The caller is restored in finally, so a malformed id or a failed lookup does
     * not leave the thread running as the system user.
     */
    private List<Version> getVersionsFromJsonArrayIds(JSONArray jsonVersionIds) throws JSONException {
        List<Version> versionsToAdd = new ArrayList<Version>();
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            for (int i = 0; i < jsonVersionIds.length(); i++) {
                String versionIdString = jsonVersionIds.getString(i);
                UUID versionId = UUIDUtil.fromString(versionIdString);
                Version version = getVersionFactory().getVersionForId(versionId);
                versionsToAdd.add(version);
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return versionsToAdd;
    }

    /**
     * Delegates to SnapshotFactory, which orders and adds the environment's current component
     * versions to the snapshot.
     */
    @PUT
    @Path("/{snapshot}/versions/fromEnvironment/{environment}")
    @Produces(MediaType.APPLICATION_JSON)
    public void copySnapshotVersionsFromEnvironment(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @PathParam("environment") EnvironmentParam environmentParam) {
        Snapshot snapshot = snapshotParam.getValue();
        Environment environment = environmentParam.getValue();
        getSnapshotFactory().orderAndAddComponentVersionsToSnapshot(snapshot, environment);
    }

    @PUT
    @Path("/{snapshot}/versions/fromSnapshot/{sourceSnapshot}")
    @Produces(MediaType.APPLICATION_JSON)
    public void copySnapshotVersionsFromSnapshot(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @PathParam("sourceSnapshot") SnapshotParam sourceSnapshotParam) {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot sourceSnapshot = sourceSnapshotParam.getValue();
        getSnapshotFactory().copySnapshotVersionsFromSnapshot(snapshot, sourceSnapshot);
    }

    /**
     * Body shape: {"componentId", "afterId", "versionIds"}. afterId may be absent, in which case a
     * null afterVersion is passed. The versions, component and optional anchor version are
     * resolved as the system user; the reordering itself runs as the caller.
     */
    @PUT
    @Path("/{snapshot}/orderVersions")
    @Produces(MediaType.APPLICATION_JSON)
    public void orderSnapshotVersions(
            @PathParam("snapshot") SnapshotParam snapshotParam,
            String input) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        UUID componentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentId");
        UUID afterVersionId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "afterId");
        JSONArray versionIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionIds");
        List<Version> versionsToMove = getVersionsFromJsonArrayIds(versionIds);
        Component component = null;
        Version afterVersion = null;
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            component = getComponentFactory().getComponentForId(componentId);
            if (afterVersionId != null) {
                afterVersion = getVersionFactory().getVersionForId(afterVersionId);
            }
        }
        finally {
            UserLookup.setUser(user);
        }

        getSnapshotFactory().orderSnapshotVersions(snapshot, component, afterVersion, versionsToMove);
    }

    /**
     * The version lookup runs as the system user, so a version the caller cannot read can still be
     * resolved; removing it from the snapshot runs as the caller.
     */
    @DELETE
    @Path("/{snapshot}/versions/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public void removeVersionFromSnapshot(
            @PathParam("snapshot") SnapshotParam snapshotParam,
            @PathParam("version") VersionParam versionParam) {
        Snapshot snapshot = snapshotParam.getValue();
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        Version version;
        try {
            version = versionParam.getValue();
        }
        finally {
            UserLookup.setUser(user);
        }
        snapshot.removeVersion(version);
    }

    @GET
    @Path("/{snapshot}/component/{component}/latestVersion")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getLatestVersionForComponent(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @PathParam("component") ComponentParam componentParam) throws Exception {
        // The permission check on the snapshot's application runs as the caller, before switching;
        // only the component lookup and the latest-version query run inside doAsSystemUser.
        snapshotParam.getValue().getApplication().assertAction("Manage Snapshots");

        Version latestVersion = UserLookup.doAsSystemUser(() -> {
            Component component = componentParam.getValue();
            return getComponentFactory().getLatestAvailableVersionForComponent(component);
        });
        
        return VersionResource.getInstance().toJSON(latestVersion, JSONOutputType.BASIC);
    }

    /**
     * Delegates the choice of "latest" and the replacement to
     * SnapshotFactory.setSnapshotVersionsAsLatestVersions.
     */
    @PUT
    @Path("/{snapshot}/latestVersions")
    @Produces(MediaType.APPLICATION_JSON)
    public void setSnapshotVersionsAsLatestVersions(
            @PathParam("snapshot") SnapshotParam snapshotParam) {
        Snapshot snapshot = snapshotParam.getValue();
        getSnapshotFactory().setSnapshotVersionsAsLatestVersions(snapshot);
    }

    /**
     * Lists the application's environments, paged and sorted by the request's filter, ordered by
     * "order" by default. Each row also carries compliancy counts against this snapshot when the
     * environment or the system configuration asks for them on load. The Content-Range header
     * carries the filter's paging range for the client's table.
     */
    @GET
    @Path("/{snapshot}/environments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSnapshotEnvironments(
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo,
            @PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {

        DeployTableFilter<Environment> filter =
                envTableFilterFactory.createUsernameAware(uriInfo, request, Environment.class);
        filter.setOrderField("order");

        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        filter.addFilter("application", QueryFilter.FilterType.EQUALS, application);

        QueryResult<Environment> envFilter = filter.getResult();

        JSONArray environmentJsonArray = new JSONArray();
        List<Environment> environmentList = envFilter.getResults();
        for (Environment environment : environmentList) {
            JSONObject environmentJsonObject = envResource.toJSON(environment, JSONOutputType.ALL);
            if (environment.isShowCompliancyOnLoad() || SystemConfiguration.getInstance().isShowCompliancyOnLoad()) {
                CompliancyReport compliancy = new SnapshotEnvironmentCompliancyReport(environment, snapshot);
                // The report is run as the system user through the injected wrapper, so its
                // inventory reads do not depend on the caller's rights. The counts are read only
                // after run returns.
                userWrapper.impersonateSystem(compliancy::run);
                environmentJsonObject.put("desiredVersions", compliancy.getDesiredVersions().size());
                environmentJsonObject.put("correctVersions", compliancy.getCorrectVersions().size());
            }
            environmentJsonArray.put(environmentJsonObject);
        }

        return Response.ok()
                .entity(environmentJsonArray)
                .header("Content-Range", envFilter.getContentRangeString())
                .build();
    }
    
    /**
     * Previews, without submitting anything, what deploying the snapshot with the given process to
     * the given environment would change, grouped by resource. A transient request is built as the
     * system user with the process pinned to the snapshot's configuration version and a calendar
     * entry dated now, then handed to ApplicationProcessRequestResource.
     */
    @GET
    @Path("/{snapshot}/changesByResource")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getChangesByResource(
            @PathParam("snapshot") SnapshotParam snapshotParam,
            @QueryParam("environmentId") EnvironmentParam environmentParam,
            @QueryParam("applicationProcessId") UUID applicationProcessId)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        ApplicationProcess applicationProcess =
                getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
        // Swaps the latest process definition for the version the snapshot's configuration records
        // for that process path, so the preview matches what the snapshot would deploy.
        applicationProcess = getProcessVersionForSnapshot(snapshot, applicationProcess);
        Environment environment = environmentParam.getValue();
        
        ApplicationProcessRequestBuilder builder =
                new ApplicationProcessRequestBuilder(UserLookup.getSystemUser(), applicationProcess, environment);
        builder.setSnapshot(snapshot);
        builder.setCalendarEntry(new CalendarEntry("", new Date(), ""));
        ApplicationProcessRequest request =
                new ApplicationProcessRequest(builder, null, PropertyContextHelper.getInstance());
        
        return new ApplicationProcessRequestResource()
            .getInventoryChangesByResource(new ApplicationProcessRequestParam(request));
    }

    /**
     * Same transient request as getChangesByResource, but the inventory changes come back grouped
     * by component.
     */
    @GET
    @Path("/{snapshot}/changesByComponent")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getChangesByComponent(
            @PathParam("snapshot") SnapshotParam snapshotParam,
            @QueryParam("environmentId") EnvironmentParam environmentParam,
            @QueryParam("applicationProcessId") UUID applicationProcessId)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        ApplicationProcess applicationProcess =
                getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
        applicationProcess = getProcessVersionForSnapshot(snapshot, applicationProcess);
        Environment environment = environmentParam.getValue();
        
        ApplicationProcessRequestBuilder builder =
                new ApplicationProcessRequestBuilder(UserLookup.getSystemUser(), applicationProcess, environment);
        builder.setSnapshot(snapshot);
        builder.setCalendarEntry(new CalendarEntry("", new Date(), ""));
        ApplicationProcessRequest request =
                new ApplicationProcessRequest(builder, null, PropertyContextHelper.getInstance());
        
        return new ApplicationProcessRequestResource()
            .getInventoryChangesByComponent(new ApplicationProcessRequestParam(request));
    }

    /**
     * Reads name, description, applicationId and existingId from the body and passes them all to
     * SnapshotFactory.createOrUpdateSnapshot, then returns the resulting snapshot in BASIC form.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveSnapshot(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationId");
        Application application = getApplicationFactory().getApplicationForId(applicationId);
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        Snapshot snapshot = getSnapshotFactory().createOrUpdateSnapshot(name, description, application, existingId);
        return this.toJSON(snapshot, JSONOutputType.BASIC);
    }
    
    @DELETE
    @Path("/{snapshot}")
    public void deleteSnapshot(
            @PathParam("snapshot") SnapshotParam snapshotParam) {
        Snapshot snapshot = snapshotParam.getValue();
        snapshot.delete();
    }

    /**
     * Renders the snapshot's version change history. When a change still points to a version
     * object, it is rendered in basic form. Otherwise only the recorded version name is given,
     * under "componentVersionName".
     */
    @GET
    @Path("/{snapshot}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotChangelog(
            @PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        List<SnapshotVersionChange> versionChanges = snapshot.getVersionChangesList();
        ComponentResource componentResource = ComponentResource.getInstance();
        VersionResource versionResource = VersionResource.getInstance();
        JSONArray result = new JSONArray();
        for (SnapshotVersionChange versionChange : versionChanges) {
            JSONObject changeJSON = new JSONObject();
            changeJSON.put("changeType", versionChange.getChangeType().toString());
            changeJSON.put("component", componentResource.getBasicJSON(versionChange.getComponent()));
            changeJSON.put("dateCreated", versionChange.getDateCreated());
            // Every change is expected to carry a user, since getDisplayName is called without a
            // null check, unlike getBasicJSON.
            changeJSON.put("user", versionChange.getUser().getDisplayName());
            Version componentVersion = versionChange.getComponentVersion();
            if (componentVersion != null) {
                changeJSON.put("componentVersion", versionResource.getBasicJSON(componentVersion));
            }
            else {
                changeJSON.put("componentVersionName", versionChange.getComponentVersionName());
            }

            result.put(changeJSON);
        }
        return result;
    }

    @GET
    @Path("/{snapshot}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getStatusList(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @Context HttpServletRequest request,
                @Context UriInfo uriInfo) 
            throws Exception {
        DeployTableFilter<Snapshot> filter =
                new DeployTableFilter<Snapshot>(uriInfo, request, Status.class);
        
        Snapshot snapshot = snapshotParam.getValue();
        Criteria criteria = filter.createCriteria();
        criteria.add(Restrictions.eq("id", snapshot.getId()));
        criteria.setProjection(Projections.property("statuses"));
        
        // The response is built from the snapshot's own status list through
        // SnapshotStatusResource.
        return SnapshotStatusResource.getInstance().toJSON(snapshot.getStatusList());
    }
    
    /**
     * Returns the statuses that could still be applied, as decided by SnapshotFactory, sorted by
     * Status's natural order.
     */
    @GET
    @Path("/{snapshot}/possibleStatuses")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPossibleStatusList(
            @PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        List<Status> possibleStatuses = getSnapshotFactory().getPossibleStatusList(snapshot);
        Collections.sort(possibleStatuses);
        
        return StatusResource.getInstance().toJSON(possibleStatuses);
    }
    
    @PUT
    @Path("/{snapshot}/status/{statusName}")
    public void addStatus(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @PathParam("statusName") String statusName) {
        Snapshot snapshot = snapshotParam.getValue();
        
        // Resolves the snapshot status by its name, then the factory attaches it.
        Status status = getStatusFactory().getSnapshotStatus(statusName);
        getSnapshotFactory().addStatusToSnapshot(snapshot, status);
    }

    @DELETE
    @Path("/{snapshot}/status/{statusName}")
    public void removeStatus(
                @PathParam("snapshot") SnapshotParam snapshotParam,
                @PathParam("statusName") String statusName) {
        Snapshot snapshot = snapshotParam.getValue();
        
        Status status = getStatusFactory().getSnapshotStatus(statusName);
        snapshot.removeStatus(status);
    }
    
    /**
     * Creates a snapshot from an environment's current state with the body's name and description,
     * and returns only the new id.
     */
    @PUT
    @Path("/fromEnvironment/{environmentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveSnapshotFromEnvironment(
            @PathParam("environmentId") EnvironmentParam environmentParam, String input) throws Exception {
        Environment environment = environmentParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        Snapshot snapshot = getSnapshotFactory().saveSnapshotFromEnvironment(environment, name, description);
        
        JSONObject result = new JSONObject();
        result.put("id", snapshot.getId());
        
        return result;
    }

    /**
     * The snapshot stores configuration versions by persistence path, so the process path selects
     * the pinned version. The process is then reloaded at that version by its id.
     */
    private ApplicationProcess getProcessVersionForSnapshot(Snapshot snapshot,
                                                            ApplicationProcess applicationProcess) {
        String appProcessPath = applicationProcess.getPersistenceData().getPath();
        Integer version = snapshot.getConfigurationVersionForPath(appProcessPath);
        return getApplicationProcessFactory()
                .getApplicationProcessForId(applicationProcess.getId(), version);
    }

    /**
     * Compares every property of two snapshots' lockable property sheets. Each property is
     * labelled by the kind and name of the object owning its sheet, e.g. "environment/port (QA)"
     * or "version/x (1.0 on web)". The rows for both sides are merged by label and sorted. With
     * onlyChanged, sheets at the same version and rows with equal values are dropped.
     */
    @GET
    @Path("/{snapshot1}/compareProperties/{snapshot2}/{onlyChanged}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotPropertyComparison(
                @PathParam("snapshot1") SnapshotParam snapshotParam,
                @PathParam("snapshot2") SnapshotParam otherSnapshotParam,
                @PathParam("onlyChanged") Boolean onlyChanged)
            throws Exception {
        JSONArray result = new JSONArray();
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
        
        Map<String, PropSheet> propSheets = snapshot.getAllLockablePersistentPropSheets();
        Map<String, PropSheet> otherPropSheets = other.getAllLockablePersistentPropSheets();
        
        Map<String, Environment> environments = new HashMap<String, Environment>();
        Map<String, Component> components = new HashMap<String, Component>();
        Map<String, Resource> resources = new HashMap<String, Resource>();
        Map<String, Version> versions = new HashMap<String, Version>();
        
        Set<Resource> resourceSet = new HashSet<Resource>();
        Set<Version> versionSet = new HashSet<Version>();
        Application application;
        List<Environment> environmentList;
        List<Component> componentList;
        
        // The environment, component, version and resource lists are gathered as the system user,
        // so the owner maps below cover objects the caller cannot see. The loops after the finally
        // filter them by the caller's own hasRead.
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        
        try {
            application = snapshot.getApplication();
            environmentList = application.getEnvironmentList();
            componentList = application.getComponentList();

            versionSet.addAll(snapshot.getVersionList());
            versionSet.addAll(other.getVersionList());

            for (Environment environment : environmentList) {
                // Resources are collected from every environment for the application's components,
                // and the set removes resources that appear in more than one environment.
                resourceSet.addAll(environment.getResourcesForComponents(componentList));
            }
        }
        finally {
            UserLookup.setUser(user);
        }

        for (Environment env : environmentList) {
        	if (env.hasRead()) {
	            // An environment owns its own sheet plus one sheet per component, at the path
	            // given by VCPathHelper. Both map to the environment, so component-in-environment
	            // properties are labelled with the environment's name.
	            environments.put(env.getPropSheet().getPersistenceData().getPath(), env);
	            for (Component comp : componentList) {
	                environments.put(VCPathHelper.getInstance().getPathForEnvironmentComponentProperties(env, comp), env);
	            }
        	}
        }

        for (Component comp : componentList) {
        	if (comp.hasRead()) {
	            for (PropSheet sheet : comp.getPropSheetGroup().getPropSheetSet()) {
	                components.put(sheet.getPersistenceData().getPath(), comp);
	            }
        	}
        }

        for (Resource resource : resourceSet) {
        	if (resource.hasRead()) {
	            for (PropSheet propsheet : resource.getPropSheetGroup().getPropSheetSet()) {
	                resources.put(propsheet.getPersistenceData().getPath(), resource);
	            }
        	}
        }

        for (Version version : versionSet) {
            // Version sheets are labelled only when the caller can read the version's component.
            // Otherwise their paths are absent from every map, and
            // getAllPropValuesIfDifferentVersionsFromPropSheets drops their properties unless an
            // application or system pattern matches.
            if (version.getComponent().hasRead()) {
                for (PropSheet sheet : version.getPropSheetGroup().getPropSheetSet()) {
                    versions.put(sheet.getPersistenceData().getPath(), version);
                }
            }
        }

        Map<String, String> properties = getAllPropValuesIfDifferentVersionsFromPropSheets
                (onlyChanged, propSheets, otherPropSheets, environments, components, resources, versions);

        // Same call with the maps swapped, so onlyChanged compares each of the other snapshot's
        // sheets against the first snapshot's sheet at the same path.
        Map<String, String> otherProperties = getAllPropValuesIfDifferentVersionsFromPropSheets
                (onlyChanged, otherPropSheets, propSheets, environments, components, resources, versions);

        Set<String> keys = new HashSet<String>();
        keys.addAll(properties.keySet());
        keys.addAll(otherProperties.keySet());

        List<String> keyList = new ArrayList<String>(keys);
        Collections.sort(keyList);

        for (String key : keyList) {
            String value = properties.get(key);
            String otherValue = otherProperties.get(key);
            // StringUtils.equals treats two nulls as equal, so a property absent or null on both
            // sides is skipped under onlyChanged.
            if (StringUtils.equals(value, otherValue) && onlyChanged) {
                continue;
            }

            JSONObject entry = new JSONObject();
            entry.put("name", key);
            // containsKey keeps "a side has the property with a null value" apart from "a side
            // lacks the property": only in the first case is the key written.
            if (properties.containsKey(key)) {
                entry.put("value", value);
            }
            if (otherProperties.containsKey(key)) {
                entry.put("otherValue", otherValue);
            }
            result.put(entry);
        }

        return result;
    }

    /**
     * Turns each sheet's properties into label-to-safe-value pairs. The owner is decided by path
     * in a fixed order: environment, component, resource, version, then the application and system
     * sheet patterns. A sheet matching none contributes nothing. When two sheets yield the same
     * label, the one iterated later wins, because put overwrites.
     */
    private Map<String, String> getAllPropValuesIfDifferentVersionsFromPropSheets(
            Boolean onlyChanged, Map<String, PropSheet> propSheets, Map<String, PropSheet> otherPropSheets,
            Map<String, Environment> environments, Map<String, Component> components,
            Map<String, Resource> resources, Map<String, Version> versions) {

        Map<String, String> properties = new HashMap<String, String>();
        for (PropSheet propSheet : propSheets.values()) {
            String path = propSheet.getPersistenceData().getPath();
            // Under onlyChanged, a sheet at the same relative version in both snapshots is skipped
            // whole, before its values are read. A sheet present only here always counts as
            // changed.
            if (onlyChanged && !isVersionDifferent(propSheet, otherPropSheets.get(path))) {
                continue;
            }

            for (PropValue property : propSheet.getPropValueList()) {
                if (environments.containsKey(path)) {
                    properties.put("environment/" + property.getName() + " (" + environments.get(path).getName() + ")",
                            property.getSafeValue());
                } else if (components.containsKey(path)) {
                    properties.put("component/" + property.getName() + " (" + components.get(path).getName() + ")",
                            property.getSafeValue());
                } else if (resources.containsKey(path)) {
                    properties.put("resource/" + property.getName() + " (" + resources.get(path).getName() + ")",
                            property.getSafeValue());
                } else if (versions.containsKey(path)) {
                    properties.put("version/" + property.getName() + " (" + versions.get(path).getName() + " on " +
                            versions.get(path).getComponent().getName() + ")", property.getSafeValue());
                } else if (VCPathHelper.APPLICATION_PROP_SHEET.matcher(path).matches()) {
                    properties.put("application/" + property.getName(), property.getSafeValue());
                } else if (VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(path).matches()) {
                    properties.put("system/" + property.getName(), property.getSafeValue());
                }
            }
        }
        return properties;
    }

    /**
     * Merges the snapshot's versions of one component into a new version under the given name. The
     * caller needs "Manage Versions" on the component. The name must not already exist in the
     * component, and the snapshot must hold at least two versions of it, otherwise a
     * TranslatableException is raised.
     */
    @PUT
    @Path("/{snapshot}/createCompressedVersion/{component}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a compressed version")
    @Description("This command creates a compressed version for a component from versions in a snapshot")
    public JSONObject createCompressedVersion(
            @Required
            @Description("Name or ID of the snapshot")
            @PathParam("snapshot") SnapshotParam snapshotParam,
            @Required
            @Description("Name of the version")
            @PathParam("version") String versionString,
            @Required
            @Description("Name of the component")
            @PathParam("component") ComponentParam componentParam) throws Exception {
        Component component = componentParam.getValue();
        component.assertAction("Manage Versions");
        
        Snapshot snapshot = snapshotParam.getValue();

        if (component.getVersion(versionString) != null) {
            throw new TranslatableException("Version name already exists in the component.");
        } else {
            List<Version> componentVersions = snapshot.getVersionsForComponent(component);
            // Example: a snapshot with versions v1 and v2 of the component merges them; with only
            // v1 it fails, since one version leaves nothing to combine.
            if (componentVersions != null && componentVersions.size() >= 2) {
                VersionMerger merger = new VersionMerger(component, snapshot, versionString);
                Version mergedVersion = merger.merge();
                return VersionResource.getInstance().toJSON(mergedVersion, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
            } else {
                throw new TranslatableException("Two or more versions are needed to create a merged version.");
            }
        }
    }

    /**
     * Accepts a multipart upload of zip files, each holding config.json and version folders. Every
     * non-form part must have a name ending in ".zip". Each is unpacked into its own temporary
     * directory and imported into the application. The result is returned as JSON inside a
     * textarea element, and any exception goes through createImportError.
     */
    @POST
    @Path("/importWithArtifacts/{applicationId}")
    @Produces(MediaType.TEXT_HTML)
    public String importApplicationWithArtifacts(
            @Context HttpServletRequest request,
            @PathParam("applicationId") ApplicationParam applicationParam) throws Exception {
        FileFactory fileFactory = getFileFactory();
        JSONObject result = new JSONObject();
        try {
            Application application = applicationParam.getValue();

            if (!ServletFileUpload.isMultipartContent(request)) {
                throw new TranslatableException("Unsupported media type");
            }

            FileItemIterator items = fileFactory.getFileItemIteratorForRequest(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
            
                // Form fields are skipped; only file parts are treated as archives.
                if (item.isFormField()) continue;

                String fileName = item.getName();
                
                if (!fileName.endsWith(".zip")) {
                    throw new TranslatableException("Expecting a zip file containing the application information "
                                                        + "and artifacts.");
                }
                
                JSONArray snapshots;
                try (InputStream inputStream = item.openStream()) {
                    // A fresh temporary directory per uploaded file; the finally block below
                    // deletes it whether mapping or import succeeds or fails.
                    java.nio.file.Path tempDir = fileFactory.createTempDirectory("snapshot-upload-");
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Created temporary directory for snapshot import: tmpdir={%s}",
                                                tempDir.toString()));
                    }

                    try {
                        // Limits are built per upload from the system-property values, so entry
                        // count and total bytes are counted per archive, not across all parts of
                        // the request.
                        ArchiveLimits archiveLimits = ArchiveLimits.builder()
                                .setTotalByteLimit(MAX_BYTES)
                                .setMaxEntries(MAX_ENTRIES)
                                .setMaxRatio(MAX_RATIO)
                                .build();
                        Map<String, File> archiveContentsMap =
                                mapFiles(tempDir.toFile(), inputStream, archiveLimits);
                        snapshots = importSnapshotsWithVersions(application, archiveContentsMap);
                    } finally {
                        fileFactory.deleteDirectory(tempDir);
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Deleted directory: dir={%s}", tempDir.toString()));
                        }
                    }
                }

                // Each processed zip overwrites "snapshots", so with several zip parts the
                // response carries the snapshots of the last one.
                result.put("snapshots", snapshots);
                result.put("status", "ok");
            }
        }
        catch (Exception e) {
            throw createImportError(result, e);
        }
        
        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Creates or updates a snapshot for each entry of the JSON array by name, then attaches its
     * versions, importing them from the given files. importedVersions is shared across the loop,
     * so a version listed by several snapshots is imported once and then reused.
     */
    public List<Snapshot> importSnapshotsWithVersions(
            JSONArray snapshotsJson, Application app,
            List<File> versionEntries) throws Exception {
        List<Snapshot> result = new ArrayList<Snapshot>();
        Set<Version> importedVersions = new HashSet<Version>();

        for (int i = 0; i < snapshotsJson.length(); i++) {
            JSONObject snapshotJson = snapshotsJson.getJSONObject(i);
            String name = snapshotJson.getString("name");
            String description = JSONUtilities.getStringFromJsonObject(snapshotJson, "description");
            Snapshot snapshot = getSnapshotFactory().createOrUpdateSnapshot(name, description, app, null);
            // importSnapshotVersions adds to the set it is given and returns that same set, so
            // this addAll adds nothing new; the shared set is already up to date.
            importedVersions.addAll(importSnapshotVersions(snapshot, snapshotJson, importedVersions, versionEntries, null));
            result.add(snapshot);
        }

        return result;
    }

    /**
     * Attaches each version listed under "versions" to the snapshot. A version matching an already
     * imported one by name and component name is reused. Otherwise it is imported with artifacts
     * from mappedFiles when that map is given, else from versionEntries, and recorded in
     * importedVersions. A snapshot JSON without "versions" leaves the snapshot unchanged.
     */
    public Set<Version> importSnapshotVersions(Snapshot snapshot, JSONObject snapshotJson, Set<Version> importedVersions, List<File> versionEntries, Map<String, File> mappedFiles) throws Exception {
        JSONArray versionsJson = JSONUtilities.getJsonArrayFromJsonObject(snapshotJson, "versions");
        if (versionsJson != null) {
            for (int i = 0; i < versionsJson.length(); i++) {
                Version snapshotVersion = null;
                boolean imported = false;
                JSONObject versionJson = versionsJson.getJSONObject(i);
                String name = JSONUtilities.getStringFromJsonObject(versionJson, "name");
                JSONObject component = JSONUtilities.getJsonObjectFromJsonObject(versionJson, "component");
                String componentName = JSONUtilities.getStringFromJsonObject(component, "name");

                // reuse a version already imported for an earlier snapshot
                for (Version importedVersion : importedVersions) {
                    if (importedVersion.getName().equals(name) && importedVersion.getComponent().getName().equals(componentName)) {
                        snapshotVersion = importedVersion;
                        imported = true;
                    }
                }
                if (!imported) {
                    if (mappedFiles != null) {
                        snapshotVersion = VersionResource.getInstance().importVersionWithArtifacts(versionJson, mappedFiles);
                    }
                    else {
                        snapshotVersion = VersionResource.getInstance().importVersionWithArtifacts(versionJson, versionEntries);
                    }

                    importedVersions.add(snapshotVersion);
                }
                
                snapshot.addVersion(snapshotVersion);
            }
        }

        return importedVersions;
    }

    /**
     * Reads config.json from the mapped archive, checks that every value in it can be decrypted
     * before anything is created, then creates or updates each listed snapshot and imports its
     * versions from the mapped folders. Returns the snapshots in BASIC form.
     */
    public JSONArray importSnapshotsWithVersions(Application app, Map<String, File> mappedFiles) throws Exception {
        Set<Version> importedVersions = new HashSet<Version>();

        File jsonFile = mappedFiles.get("config.json");
        StringWriter writer = getFileFactory().createStringWriter();
        try (InputStream jsonStream = getFileFactory().createFileInputStream(jsonFile)) {
            getFileFactory().copy(jsonStream, writer);
        }
        JSONObject submittedJson = new JSONObject(writer.toString());
        // Fails the import up front if any value in the file cannot be decrypted, before any
        // snapshot is created or updated.
        ImportExportHelper.assertAllValuesCanBeDecrypted(submittedJson);

        JSONArray snapshotsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "snapshots");
        Snapshot snapshot = null;
        List<Snapshot> snapshots = new ArrayList<Snapshot>();
        for (int i = 0; i < snapshotsJson.length(); i++) {
            JSONObject snapshotJson = snapshotsJson.getJSONObject(i);
            String name = snapshotJson.getString("name");
            String description = JSONUtilities.getStringFromJsonObject(snapshotJson, "description");
            snapshot = getSnapshotFactory().createOrUpdateSnapshot(name, description, app, null);
            importedVersions.addAll(importSnapshotVersions(snapshot, snapshotJson, importedVersions, null, mappedFiles));
            snapshots.add(snapshot);
        }
        return getInstance().toJSON(snapshots, JSONOutputType.BASIC);
    }

    /**
     * Unpacks the zip into tempDir under the archive limits and returns a map with "config.json"
     * for the single top-level JSON file, plus each top-level folder by name. Only entries that
     * are explicit directory entries become map keys; files in nested folders are written to disk
     * but not mapped.
     */
    Map<String, File> mapFiles(File tempDir, InputStream inputStream, ArchiveLimits archiveLimits) throws IOException {
        FileFactory fileFactory = getFileFactory();
        Map<String, File> versionMap = new HashMap<String, File>();
        try (ZipInputStream zis = fileFactory.createZipInputStream(inputStream)) {
            boolean jsonEntrySeen = false;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Registers the entry with the limits before any bytes are read, so the entry
                // count limit is enforced as each entry begins.
                archiveLimits.startEntry(entry);
                String entryName = Paths.cleanSeparators(entry.getName().trim());

                // Names are made relative and checked with Paths.isPathSafe before any file is
                // created, and an unsafe name rejects the whole upload with 400 BAD_REQUEST. Every
                // file written therefore stays under tempDir.
                String relativePath = Paths.forceRelativePath(entryName);
                if (!Paths.isPathSafe(relativePath)) {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }

                File temp = fileFactory.createFile(tempDir, relativePath);

                // Don't forget to create necessary parent directories.
                File tempParent = temp.getParentFile();
                if (tempParent != null) {
                    tempParent.mkdirs();
                }

                // Only a ".json" entry at the archive root counts as the template; a second one
                // aborts the import. The file is stored under the fixed key "config.json" whatever
                // its name in the zip.
                if ((!entryName.contains("/")) && (entryName.endsWith(".json"))) {
                    if (jsonEntrySeen) {
                        throw new TranslatableException("Failed to import snapshot(s) since more than one JSON template file was found.");
                    }

                    jsonEntrySeen = true;
                    try (OutputStream fos = fileFactory.createFileOutputStream(temp)) {
                        // Copies through countStream so the bytes count toward the total byte and
                        // ratio limits while being written.
                        fileFactory.copy(archiveLimits.countStream(zis), fos);
                    }

                    versionMap.put("config.json", temp);
                }
                else if (entryName.endsWith("/")) {
                    // Make a directory from this specified path if needed.
                    temp.mkdirs();
                    // For a directory entry the last separator is the trailing slash. Example:
                    // "v1/" has its first and last "/" at index 2, so it is mapped as "v1";
                    // "v1/lib/" has 2 and 6 and is only created on disk.
                    int firstSeparator = entryName.indexOf("/");
                    int lastSeparator = entryName.length() - 1;
                    // Only top-level directories are added to the map.
                    if (firstSeparator == lastSeparator) {
                        versionMap.put(temp.getName(), temp);
                    }
                }
                else {
                    // Copy the file to its new location.

                    try (OutputStream fos = fileFactory.createFileOutputStream(temp)) {
                        // Ordinary files are copied under the same byte and ratio counting as the
                        // JSON template.
                        fileFactory.copy(archiveLimits.countStream(zis), fos);
                    }
                }
                // Closes the current entry so getNextEntry starts at the next header even when an
                // entry's data was not read, as with directories.
                zis.closeEntry();
            }
        }
        return versionMap;
    }

    /**
     * Each getter asks FactoryLookup on every call; nothing is cached in this resource.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
