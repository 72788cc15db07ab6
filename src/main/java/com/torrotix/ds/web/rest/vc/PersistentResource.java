/*
 * Serves REST endpoints under /vc/persistent for version-controlled persistent objects: it renders
 * them as JSON, lists the commits that touched a path or anything below it, and makes a stored
 * version the latest one. Every JSON view goes through getJSONForPersistent, which hands the
 * object to the resource for its concrete type. The commit endpoints turn the path parameter into
 * a path with a Handle and escape it for LIKE matching. They then run a read check, on the object
 * itself when it is UDSecured and otherwise on the secured object that owns the path. The shared
 * state is a static singleton, a DatabaseUtil and the injected UriInfo.
 */
package com.torrotix.ds.web.rest.vc;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetGroupResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.CommitPathEntry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.VCResettable;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.util.UCDCustomRestrictions;
import com.torrotix.ds.web.rest.approval.ApprovalProcessResource;
import com.torrotix.ds.web.rest.config.ApplicationProcessResource;
import com.torrotix.ds.web.rest.config.ApplicationTemplateResource;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;
import com.torrotix.ds.web.rest.config.ComponentTemplateResource;
import com.torrotix.ds.web.rest.config.ConfigTemplateResource;
import com.torrotix.ds.web.rest.config.EnvironmentTemplateResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Subqueries;

@Path("/vc/persistent")
public class PersistentResource extends AbstractResource<Persistent> {
    /**
     * Shared instance; getCommitsForPath reaches it through this.getInstance(), which resolves
     * statically to this object rather than the request's own instance.
     */
    private static PersistentResource instance = new PersistentResource();

    public static PersistentResource getInstance() {
        return instance;
    }

    /**
     * Injected request URI data; getCommitsForPath passes it to DeployTableFilter to build the
     * commit query and its result range.
     */
    @Context UriInfo uriInfo;

    /**
     * Supplies both the LIKE escaping of paths and the escape character, which must match so that
     * escaped characters in the path are matched literally by the query.
     */
    private DatabaseUtil dbUtil = new DatabaseUtil();

    @Override
    protected JSONObject getBasicJSON(Persistent target) throws Exception {
        JSONObject result = getJSONForPersistent(target, JSONOutputType.BASIC);
        result.put("className", target.getClass().getSimpleName());
        result.put("path", target.getPersistenceData().getPath());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("commit", target.getPersistenceData().getCommit());
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(Persistent target) throws Exception {
        return getJSONForPersistent(target, JSONOutputType.LINKED);
    }

    @Override
    protected JSONObject getExtendedJSON(Persistent target) throws Exception {
        return getJSONForPersistent(target, JSONOutputType.EXTENDED);
    }

    @Override
    protected JSONObject getSecurityJSON(Persistent target) throws Exception {
        return getJSONForPersistent(target, JSONOutputType.SECURITY);
    }

    /**
     * Dispatches on the runtime type by instanceof in a fixed order, and the first matching branch
     * wins. So a type matching several checks is rendered by the earliest listed resource. The
     * output types are passed through unchanged. A persistent of any type not listed here is
     * rejected with a TranslatableException.
     */
    private JSONObject getJSONForPersistent(Persistent target, JSONOutputFormatter<?>... jsonOutputTypes) throws Exception {
        JSONObject result;

        if (target instanceof ApplicationProcess) {
            result = ApplicationProcessResource.getInstance().toJSON((ApplicationProcess)target, jsonOutputTypes);
        }
        else if (target instanceof ComponentProcess) {
            result = ComponentProcessResource.getInstance().toJSON((ComponentProcess)target, jsonOutputTypes);
        }
        else if (target instanceof ApprovalProcess) {
            result = ApprovalProcessResource.getInstance().toJSON((ApprovalProcess)target, jsonOutputTypes);
        }
        else if (target instanceof PropSheet) {
            result = PropSheetResource.getInstance().toJSON((PropSheet)target, jsonOutputTypes);
        }
        else if (target instanceof PropSheetDef) {
            result = PropSheetDefResource.getInstance().toJSON((PropSheetDef)target, jsonOutputTypes);
        }
        else if (target instanceof PropSheetGroup) {
            result = PropSheetGroupResource.getInstance().toJSON((PropSheetGroup)target, jsonOutputTypes);
        }
        else if (target instanceof ApplicationTemplate) {
            result = ApplicationTemplateResource.getInstance().toJSON((ApplicationTemplate)target, jsonOutputTypes);
        }
        else if (target instanceof EnvironmentTemplate) {
            result = EnvironmentTemplateResource.getInstance().toJSON((EnvironmentTemplate)target, jsonOutputTypes);
        }
        else if (target instanceof ComponentTemplate) {
            result = ComponentTemplateResource.getInstance().toJSON((ComponentTemplate)target, jsonOutputTypes);
        }
        else if (target instanceof ConfigTemplate) {
            result = ConfigTemplateResource.getInstance().toJSON((ConfigTemplate)target, jsonOutputTypes);
        }
        else if (target instanceof SecuredPersistentProcess) {
            result = ProcessResource.getInstance().toJSON((SecuredPersistentProcess) target, jsonOutputTypes);
        }
        else {
            throw new TranslatableException("Unexpected persistent class: " + target.getClass() + " for " + target);
        }
        return result;
    }

    @GET
    @Path("/{path}/commits")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCommitsForPersistent(@PathParam("path") String path) throws Exception {
        // The Handle is built with version -1 and only its path is kept, so any version part of
        // the parameter is dropped.
        path = new Handle(path, -1).getPath();
        // From here on the escaped path is used for the system-sheet check, the read of the latest
        // persistent and the commit lookup.
        path = dbUtil.escapeLikeExpression(path);
        
        Matcher matcher = VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(path);
        if (matcher.matches()) {
            // Don't allow commits for hidden system prop sheets
            throw new SecurityException("Cannot get commits for system property sheet");
        }

        // The object is read only to decide which security check applies. If nothing exists at the
        // path, p is null, the instanceof test fails, and the owning secured object is checked
        // instead.
        Persistent p = VCUtil.getInstance().getSession().readLatestWithPathWithoutLatestVersionCount(path);

        // If the persistent is not itself secured, check the secured object owning its path
        if (!(p instanceof UDSecured)){
            // When no owning secured object is found, no read check is made here.
            UDSecured secured = VCPathHelper.getInstance().getSecuredFromPersistentPath(path);
            if (secured != null) {
                secured.assertRead();
            }
        }

        // Commits are rendered as a list by CommitResource.
        List<Commit> commits = VCUtil.getInstance().getSession().getCommitsForPersistent(path);
        return CommitResource.getInstance().toJSON(commits);
    }

    @GET
    @Path("{path}/commitsInPath")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCommitsForPath(@Context HttpServletRequest request, @PathParam("path") String path) throws Exception {
        // rawPath keeps the unescaped form for the startsWith comparisons below, which treat
        // wildcard and escape characters literally. The escaped form is used for the database LIKE
        // query.
        path = new Handle(path, -1).getPath();
        String rawPath = path;
        path = dbUtil.escapeLikeExpression(path);
        Persistent p = VCUtil.getInstance().getSession().readLatestWithPathWithoutLatestVersionCount(path);

        // If the persistent is not itself secured, check the secured object owning its path
        if (!(p instanceof UDSecured)) {
            UDSecured secured = VCPathHelper.getInstance().getSecuredFromPersistentPath(path);
            if (secured != null) {
                secured.assertRead(); // let it fall through and throw out a global exception mapper
            }
        }

        // The filter turns the request and URI parameters into a Commit criteria and later into a
        // paged QueryResult that carries the Content-Range value.
        DeployTableFilter<Commit> filter = new DeployTableFilter<Commit>(uriInfo, request, Commit.class);

        // Subquery: ids of commits that have a CommitPathEntry whose path starts with the escaped
        // search path. The alias is needed so that the projection can reach commit.id.
        DetachedCriteria dc = DetachedCriteria.forClass(CommitPathEntry.class);
        dc.add( UCDCustomRestrictions.like("path", path, dbUtil.getLikeEscapeChar(), false, MatchMode.START) );
        dc.createAlias("commit", "commit");
        // set the return value to be an entity property of Commit object
        dc.setProjection( Property.forName ("commit.id") );

        Criteria crit = filter.createCriteria();

        // Limits the filter's Commit query to those ids, so filtering and paging apply to commits
        // rather than to path entries.
        crit.add(Subqueries.propertyIn("id", dc));

        QueryResult<Commit> queryResult = filter.getResult(crit);

        List<Commit> commits = queryResult.getResults();

        // path length is constant so we can calculate it once
        int pathLength = path.split("/").length;
        JSONArray result = new JSONArray();
        for (Commit commit : commits) {

            // Full commit JSON, extended below with the modified and deleted arrays.
            JSONObject commitJson = CommitResource.getInstance().toJSON(commit, JSONOutputType.ALL);

            // get the friendly name of the modified paths and return an array of objects with:
            //   1. the path relative to the search path
            //   2. the persistent object
            //   3. the version of the persistent object
            JSONArray friendlyPathsModified = new JSONArray();
            // Only paths beginning with the raw search path are listed. This is a plain
            // string-prefix test.
            for (String pathModified : commit.getPathModifiedList()) {
                if (pathModified.startsWith(rawPath)){
                    try {
                        List<String> friendlyPath = VCPathHelper.getInstance().getFriendlyPath(pathModified);
                        // Paths with no friendly form are skipped entirely.
                        if (friendlyPath != null) {
                            String pathAfterSearch;
                            // Example with pathLength 2: friendly [x,y,z] gives "z", and friendly
                            // [x,y] gives an empty suffix, so the fallback takes element 1 and
                            // gives "y". A friendly path shorter than 2 gives "".
                            if (friendlyPath.size() >= pathLength) {
                                List<String> friendlySuffix = friendlyPath.subList(pathLength, friendlyPath.size());
                                // the search path itself was modified, so use its last element
                                if (friendlySuffix.isEmpty() && !friendlyPath.isEmpty()) {
                                    friendlySuffix = friendlyPath.subList(pathLength - 1, pathLength);
                                }
                                pathAfterSearch = StringUtils.join(friendlySuffix, "/");
                            }
                            else {
                                // it's an empty string
                                pathAfterSearch = "";
                            }
                            // Restores the object with a version -1 handle. The version reported
                            // is looked up separately for this commit's id.
                            Persistent persistent = VCUtil.getInstance().getSession().restore(new Handle(pathModified, -1));

                            JSONObject friendlyPathJson = new JSONObject();
                            friendlyPathJson.put("path", pathAfterSearch);
                            // Rendered through the singleton's default toJSON rather than one of
                            // the typed views.
                            friendlyPathJson.put("persistent", this.getInstance().toJSON(persistent));
                            friendlyPathJson.put("version", VCUtil.getInstance().getSession().getVersionForCommit(persistent, commit.getId()));
                            friendlyPathsModified.put(friendlyPathJson);
                        }
                    }
                    catch(WebApplicationException e) {
                        if ( e.getCause() instanceof SecurityException ) {
                            //skip, we don't have permission
                        } else {
                            throw e;
                        }
                    }
                }
            }
            commitJson.put("friendlyPathsModified", friendlyPathsModified);

            // get the friendly name of the deleted paths and return an array of objects with:
            //   1. the path relative to the search path
            //   2. the persistent object
            //   3. the version of the persistent object
            JSONArray friendlyPathsDeleted = new JSONArray();
            // Unlike the modified list, there is no fallback to the last element here. A deleted
            // search path itself is reported with path "".
            for (String pathDeleted : commit.getPathDeletedList()) {

                if (pathDeleted.startsWith(rawPath)) {
                    try {

                        List<String> friendlyPath = VCPathHelper.getInstance().getFriendlyPath(pathDeleted);
                        if (friendlyPath != null) {
                            String pathAfterSearch;
                            if (friendlyPath.size() >= pathLength) {
                                pathAfterSearch = StringUtils.join(friendlyPath.subList(pathLength, friendlyPath.size()), "/");
                            }
                            else {
                                // it's an empty string
                                pathAfterSearch = "";
                            }

                            // Restores the deleted object so that it can be rendered alongside the
                            // version it had in this commit.
                            Persistent persistent = VCUtil.getInstance().getSession().restore(new Handle(pathDeleted, -1));

                            JSONObject friendlyPathJson = new JSONObject();
                            friendlyPathJson.put("path", pathAfterSearch);
                            friendlyPathJson.put("persistent", this.getInstance().toJSON(persistent));
                            friendlyPathJson.put("version", VCUtil.getInstance().getSession().getVersionForCommit(persistent, commit.getId()));
                            friendlyPathsDeleted.put(friendlyPathJson);

                        }
                    }
                    catch (WebApplicationException e) {
                        if ( e.getCause() instanceof SecurityException ) {
                            // skip it
                        } else {
                            throw e;
                        }
                    }
                }
            }

            commitJson.put("friendlyPathsDeleted", friendlyPathsDeleted);

            // only send back things we modified or deleted
            if (friendlyPathsModified.length() > 0 || friendlyPathsDeleted.length() > 0) {
                // The Content-Range header below still comes from the database query, so it counts
                // commits that this filtering dropped.
                result.put(commitJson);
            }
        }

        return Response.ok()
            .entity(result)
            .header("Content-Range", queryResult.getContentRangeString())
            .build();
    }

    @PUT
    @Path("/{handle}/setAsLatest")
    @Produces(MediaType.TEXT_PLAIN)
    public Response setPersistentAsLatest(@PathParam("handle") String handleString) throws Exception {
        // The single-argument Handle keeps the version from the string, so restore returns that
        // specific stored version.
        Handle handle = new Handle(handleString);

        Matcher matcher = VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(handle.getPath());
        if (matcher.matches()) {
            // Don't allow reverting hidden system prop sheets
            throw new SecurityException("Cannot set latest version of system property sheet");
        }

        // VCResettable objects carry out their own reset. Any other persistent is saved again, and
        // the existing comment below gives the reason.
        Persistent persistent = VCUtil.getInstance().getSession().restore(handle);

        if (persistent instanceof VCResettable) {
            VCResettable resetable = (VCResettable) persistent;
            resetable.setAsLatest();
        }
        else {
            // Mark the restored version dirty so saving it makes it the latest version
            persistent.getPersistenceData().setDirty(true);
            VCUtil.getInstance().getSession().saveOrUpdate(persistent);
        }

        return Response.ok().build();
    }
    
    @PUT
    @Path("/{handle}/setAsLatestWithComment")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setPersistentAsLatestWithComment(@PathParam("handle") String handleString, String input) throws Exception {
        Handle handle = new Handle(handleString);

        Matcher matcher = VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(handle.getPath());
        if (matcher.matches()) {
            // Don't allow reverting hidden system prop sheets
            throw new SecurityException("Cannot set latest version of system property sheet");
        }
        
        // The body must be a JSON object, or the constructor throws before anything is restored. A
        // missing or non-string comment leaves comment null.
        JSONObject submittedJson = new JSONObject(input);
        String comment = null;
        try {
            comment = submittedJson.getString("comment");
        } catch (Exception e) {
            // If there is no comment supplied, then we don't need to set it.
        }
        
        Persistent persistent = VCUtil.getInstance().getSession().restore(handle);
        
        // Only non-VCResettable objects are marked dirty, because only they go through
        // saveOrUpdate below.
        if (!(persistent instanceof VCResettable)) {
            persistent.getPersistenceData().setDirty(true);
        }
        
        // The comment is handed to the process factory only for PersistentProcess objects, before
        // the save or reset that creates the commit. For other types it is read but not used.
        if (persistent instanceof PersistentProcess) {
            getProcessFactory().setTransactionCommentForVCCommit(comment);
        }
        
        if (persistent instanceof VCResettable) {
            VCResettable resetable = (VCResettable) persistent;
            resetable.setAsLatest();
        } else {
            VCUtil.getInstance().getSession().saveOrUpdate(persistent);
        }

        // Echoes the submitted JSON back as the response body.
        return Response.ok().entity(submittedJson).build();
    }
    
    /**
     * Convenience overload that takes the path from the object's persistence data.
     */
    public void addPersistentToTree(JSONArray result, Persistent persistent, JSONObject targetJson) throws Exception {
        String path = persistent.getPersistenceData().getPath();
        addPersistentToTree(result, path, targetJson);
    }

    /**
     * Splits the friendly path into parent segments and a final name, then appends targetJson to
     * the children array found or created at those parents. Example: [a,b,c] puts name "c" on
     * targetJson and adds it under a/b. A null friendly path adds nothing, and an empty one makes
     * get(-1) throw.
     */
    public void addPersistentToTree(JSONArray result, String path, JSONObject targetJson) throws JSONException {
        List<String> friendlyPath = VCPathHelper.getInstance().getFriendlyPath(path);
        if (friendlyPath != null) {
            List<String> realPath = new ArrayList<String>();
            for (int i = 0; i < friendlyPath.size() - 1; i++) {
                realPath.add(friendlyPath.get(i));
            }

            String name = friendlyPath.get(friendlyPath.size() - 1);

            targetJson.put("name", name);

            JSONUtilities.getOrCreateChildrenArray(result, realPath.toArray(new String[realPath.size()])).put(targetJson);
        }
    }
    
    /**
     * Looks up the factory on every call instead of caching it.
     */
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
