/*
 * A REST resource under /zInventory that adds, searches and rolls back Z inventory entries. Adding
 * parses a JSON body and resolves the environment and version through param objects. The version
 * is scoped by the component and the environment by the application. It then checks execute
 * permission on the environment and creates one entry per element of "resources". Searching checks
 * the caller's read permission, then runs as the system user: it resolves the filter lists,
 * rejects invalid combinations with 400 and hands off to search(), which picks one factory query.
 * Rollback resolves the environment and version from query parameters and passes the current time
 * to the factory.
 */
package com.torrotix.ds.web.cli.rest.zos;

import com.torrotix.commons.util.json.JettisonUtils;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.ds.zos.ZInventoryFactory;
import com.torrotix.ds.zos.ZInventorySearchResult;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/zInventory")
@Summary("Resources for manipulating Z inventory.")
public class ZInventoryCLIResource {
    public static final JSONObject ADD_ENTRY_TEMPLATE;
    static {
        try {
            ADD_ENTRY_TEMPLATE = new JSONObject()
                .put("application", "Name or Id of the application.")
                .put("environment", "Name or Id of the environment.")
                .put("component", "Name or Id of the component.")
                .put("version", "Name or Id of the version.")
                .put("deploy-time", "Time in milliseconds.")
                .put("resources", new JSONArray()
                    .put(new JSONObject()
                        .put("name", "Filename of the entry.")
                        .put("deploy-type", "Type of deployment for this resource.")
                        .put("target-type", "Type of the target for this resource.")
                        .put("operation-type", "Type of operation for this entry. e.g. 'Deploy' or 'Delete'.")
                        .put("target", "Target")
                        .put("inputs", "Inputs")
                    )
                );
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example body for searchZInventoryEntries; the rules in its descriptions are the ones the
     * search method enforces with 400 responses.
     */
    public static final JSONObject SEARCH_ENTRY_TEMPLATE;
    static {
        try {
            SEARCH_ENTRY_TEMPLATE = new JSONObject()
                .put("fileNameGlob", "File names to search for. Either this or versionNameGlob must be specified. "
                        + "Only one of fileNameGlob or versionNameGlob may be specified when filtering by applications, environments or components.")
                .put("versionNameGlob", "Version names to search for. Either this or fileNameGlob must be specified. "
                        + "Only one of fileNameGlob or versionNameGlob may be specified when filtering by applications, environments or components.")
                .put("includeInactive", "Boolean: default false. Whether or not to include inactive entries in the results.")
                .put("applications", new JSONArray().put("Application name or id. Only one of applications, environments, or components may be specified."))
                .put("components", new JSONArray().put("Component name or id. Only one of applications, environments, or components may be specified."))
                .put("environments", new JSONArray().put("Environment name or id. Only one of applications, environments, or components may be specified."));
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the param objects from raw strings; the package-private constructor accepts it, so
     * param creation for both the add and search paths can be replaced.
     */
    static class ParamFactory {
        ApplicationParam applicationParam(String param) {
            return new ApplicationParam(param);
        }

        EnvironmentParam environmentParam(String param) {
            return new EnvironmentParam(param);
        }

        ComponentParam componentParam(String param) {
            return new ComponentParam(param);
        }

        VersionParam versionParam(String param) {
            return new VersionParam(param);
        }
    }

    /**
     * Not injected: both constructors take the shared INSTANCE.
     */
    private final JettisonUtils jettisonUtils;
    private final ZInventoryFactory factory;
    private final SecuritySchemaHelper schemaHelper;
    private final UserLookupWrapper userLookup;
    private final ParamFactory paramFactory;
    private final DatabaseUtil dbUtil;

    /**
     * Supplies the default collaborators and delegates to the package-private constructor.
     */
    public ZInventoryCLIResource() {
        this(
            FactoryLookup.getZInventoryFactory(),
            SecuritySchemaHelper.getInstance(),
            UserLookupWrapper.INSTANCE,
            new ParamFactory(),
            new DatabaseUtil()
        );
    }

    /**
     * Every injected dependency goes through requireNonNull, so a missing collaborator fails at
     * construction with NullPointerException rather than later inside a request.
     */
    ZInventoryCLIResource(
        ZInventoryFactory factory,
        SecuritySchemaHelper schemaHelper,
        UserLookupWrapper userLookup,
        ParamFactory paramFactory,
        DatabaseUtil dbUtil)
    {
        this.factory = Objects.requireNonNull(factory);
        this.schemaHelper = Objects.requireNonNull(schemaHelper);
        this.userLookup = Objects.requireNonNull(userLookup);
        this.paramFactory = Objects.requireNonNull(paramFactory);
        this.dbUtil = Objects.requireNonNull(dbUtil);
        this.jettisonUtils = JettisonUtils.INSTANCE;
    }

    /**
     * Converts each result with the single-entry overload and gathers the objects into one
     * JSONArray in stream order; an empty collection gives an empty array.
     */
    private JSONArray toJSON(Collection<ZInventorySearchResult> ents) {
        return ents.stream()
            .map(this::toJSON)
            .collect(JSONUtilities.arrayCollector());
    }

    /**
     * Copies the result fields to snake_case keys, so "deploy-time" on input becomes "deploy_time"
     * on output.
     */
    private JSONObject toJSON(ZInventorySearchResult ent) {
        try {
            return new JSONObject()
                .put("id", ent.id)
                .put("application_id", ent.applicationId)
                .put("application_name", ent.applicationName)
                .put("environment_id", ent.environmentId)
                .put("environment_name", ent.environmentName)
                .put("component_id", ent.componentId)
                .put("component_name", ent.componentName)
                .put("version_id", ent.versionId)
                .put("version_name", ent.versionName)
                .put("file_name", ent.filename)
                .put("deploy_time", ent.deployTime)
                .put("deploy_type", ent.deployType)
                .put("target_type", ent.targetType)
                .put("operation_type", ent.operationType)
                .put("target", ent.target)
                .put("active", ent.active)
                .put("inputs", ent.inputs);
        }
        catch (JSONException e) {
            throw new RuntimeException("Unexpected json exception", e);
        }
    }

    @POST
    @Produces("application/json")
    @Summary("Add entries to Z inventory.")
    @Template("ADD_ENTRY_TEMPLATE")
    public void addZInventoryEntries(String input)
            throws JSONException {
        JSONObject json = new JSONObject(input);

        ApplicationParam appPar = paramFactory.applicationParam(jettisonUtils.optString(json, "application"));
        EnvironmentParam envPar = paramFactory.environmentParam(jettisonUtils.optString(json, "environment"));
        ComponentParam compPar = paramFactory.componentParam(jettisonUtils.optString(json, "component"));
        VersionParam verPar = paramFactory.versionParam(jettisonUtils.optString(json, "version"));
        // The links must be set before getValue below, because the param descriptions require the
        // application to resolve an environment by name and the component to resolve a version by
        // name.
        envPar.setApplicationParam(appPar);
        verPar.setComponentParam(compPar);
        Environment env = envPar.getValue();
        Version ver = verPar.getValue();
        // Runs after resolution but before the loop, so a caller without execute rights on the
        // environment creates no entries at all.
        env.assertExecute();

        // Read once and shared by every entry created below.
        long deployTime = jettisonUtils.getLong(json, "deploy-time");
        JSONArray resources = jettisonUtils.optArray(json, "resources");
        // One factory.create per array element, all with the same environment, version and deploy
        // time; only "name" is read with getString, the other fields with optString.
        for (int i=0; i<resources.length(); i++) {
            JSONObject obj = jettisonUtils.getObject(resources, i);
            factory.create(
                jettisonUtils.getString(obj, "name"),
                env,
                ver,
                deployTime,
                jettisonUtils.optString(obj, "deploy-type"),
                jettisonUtils.optString(obj, "target-type"),
                jettisonUtils.optString(obj, "operation-type"),
                jettisonUtils.optString(obj, "target"),
                jettisonUtils.optString(obj, "inputs")
            );
        }
    }

    /**
     * Requires the "Read Z Inventory" permission; the search itself then runs as the system user.
     */
    @Path("/search")
    @POST
    @Produces("application/json")
    @Summary("Search Z inventory.")
    @Template("SEARCH_ENTRY_TEMPLATE")
    public Response searchZInventoryEntries(String input)
            throws Exception {
        // Checked as the calling user before doAsSystemUser; moved inside the lambda, the check
        // would apply to the system user instead.
        schemaHelper.assertAction("Read Z Inventory");
        return userLookup.doAsSystemUser(() -> {
            // Parsing happens inside the lambda, so JSON errors in the body surface from within
            // the system-user call.
            JSONObject json = new JSONObject(input);

            boolean includeInactive = jettisonUtils.optBoolean(json, "includeInactive");
            String filename = jettisonUtils.optString(json, "fileNameGlob");
            String versionName = jettisonUtils.optString(json, "versionNameGlob");
            // Each array element is cast to String (a non-string throws ClassCastException),
            // wrapped in a param and resolved to an entity; the same applies to environments and
            // components. Resolution happens before the validation below, so an unknown name fails
            // before any 400 check.
            Set<Application> apps = JSONUtilities.stream(jettisonUtils.optArray(json, "applications"))
                    .map(String.class::cast)
                    .map(paramFactory::applicationParam)
                    .map(AbstractParam::getValue)
                    .collect(Collectors.toSet());
            Set<Environment> envs = JSONUtilities.stream(jettisonUtils.optArray(json, "environments"))
                    .map(String.class::cast)
                    .map(paramFactory::environmentParam)
                    .map(AbstractParam::getValue)
                    .collect(Collectors.toSet());
            Set<Component> comps = JSONUtilities.stream(jettisonUtils.optArray(json, "components"))
                    .map(String.class::cast)
                    .map(paramFactory::componentParam)
                    .map(AbstractParam::getValue)
                    .collect(Collectors.toSet());
            // At least one glob is required; for example, a body with only "applications" is
            // rejected here.
            if (StringUtils.isEmpty(filename) && StringUtils.isEmpty(versionName)) {
                throw new WebApplicationException("Must specify either fileNameGlob or versionNameGlob.", 400);
            }
            // The glob is passed to isGlobExpressionIndexSafe; per the message, a fileNameGlob
            // such as "*.jcl" gets 400 while "ABC*" passes.
            if (StringUtils.isNotEmpty(filename) && !dbUtil.isGlobExpressionIndexSafe(filename)){
                throw new WebApplicationException("fileNameGlob must not start with wildcard characters '*' or '?'.", 400);
            }
            if (StringUtils.isNotEmpty(versionName) && !dbUtil.isGlobExpressionIndexSafe(versionName)){
                throw new WebApplicationException("versionNameGlob must not start with wildcard characters '*' or '?'.", 400);
            }
            // Both globs are allowed together only with no filters; that case reaches
            // searchByFilenameAndVersionName, which takes no filter collections.
            if (StringUtils.isNotEmpty(filename) && StringUtils.isNotEmpty(versionName)
                    && (apps.size() > 0 || envs.size() > 0 || comps.size() > 0)) {
                throw new WebApplicationException("Can only specify one of fileNameGlob or versionNameGlob when filtering by"
                        + " applications, components, or environments.", 400);
            }

            // Counts how many filter kinds are non-empty; for example, both applications and
            // environments give hasItems 2 and a 400, while one non-empty list passes.
            int hasItems = 0;
            if (comps.size() > 0) {
                hasItems++;
            }
            if (envs.size() > 0) {
                hasItems++;
            }
            if (apps.size() > 0) {
                hasItems++;
            }
            if (hasItems > 1) {
                throw new WebApplicationException("Can only specify one of applications, components, environments.", 400);
            }

            // The checks above guarantee at most one non-empty filter set, which search() relies
            // on when it picks the first non-empty one.
            Collection<ZInventorySearchResult> results = search(filename, versionName, apps, envs, comps,
                    includeInactive);
            // The result array becomes the response entity; the Response is returned from the
            // system-user call to the caller.
            return Response.ok().entity(toJSON(results)).build();
        });
    }

    /**
     * Takes only query parameters; application and component are optional but needed when
     * environment or version is given by name.
     */
    @Path("/rollback")
    @POST
    @Produces("text/plain")
    @Summary("Rollback Z inventory.")
    public void rollbackZInventoryEntries(
        @Description("Application name or id. This is required when specifying environment by name.")
        @QueryParam("application") ApplicationParam appParam,
        @Required
        @Description("Environment name or id.")
        @QueryParam("environment") EnvironmentParam envParam,
        @Description("Component name or id. This is required when specifying version by name.")
        @QueryParam("component") ComponentParam compParam,
        @Required
        @Description("Version name or id.")
        @QueryParam("version") VersionParam verParam)
    {
        // Links must precede getValue, for the same reason as in addZInventoryEntries.
        verParam.setComponentParam(compParam);
        envParam.setApplicationParam(appParam);

        Version ver = verParam.getValue();
        Environment env = envParam.getValue();
        // The permission check comes before any change, so an unauthorized rollback alters
        // nothing.
        env.assertExecute();

        // Current wall-clock time in milliseconds becomes the timestamp passed to rollbackVersion.
        long inactivateTime = System.currentTimeMillis();
        factory.rollbackVersion(env, ver, inactivateTime);
    }

    /**
     * When both globs are set, it uses the combined query and ignores the filters, which
     * validation has already forced empty. With only a filename, it checks applications, then
     * environments, then components, and uses the first non-empty set; if all are empty it runs a
     * filename-only search. The version-name branch mirrors this. The caller's checks make
     * versionName non-empty whenever filename is empty. For example, filename "ABC*" with one
     * environment calls searchByFilenameAndEnvironment.
     */
    private Collection<ZInventorySearchResult> search(String filename, String versionName,
            Collection<Application> apps, Collection<Environment> envs, Collection<Component> comps,
            boolean includeInactive) {
        if (StringUtils.isNotEmpty(filename) && StringUtils.isNotEmpty(versionName)) {
            return factory.searchByFilenameAndVersionName(filename, versionName, includeInactive);
        }
        else if (StringUtils.isNotEmpty(filename)) {
            if (apps.size() > 0) {
                return factory.searchByFilenameAndApplication(filename, apps, includeInactive);
            }
            else if (envs.size() > 0) {
                return factory.searchByFilenameAndEnvironment(filename, envs, includeInactive);
            }
            else if (comps.size() > 0) {
                return factory.searchByFilenameAndComponent(filename, comps, includeInactive);
            }
            else {
                return factory.searchByFilename(filename, includeInactive);
            }
        }
        else {
            if (apps.size() > 0) {
                return factory.searchByVersionNameAndApplication(versionName, apps, includeInactive);
            }
            else if (envs.size() > 0) {
                return factory.searchByVersionNameAndEnvironment(versionName, envs, includeInactive);
            }
            else if (comps.size() > 0) {
                return factory.searchByVersionNameAndComponent(versionName, comps, includeInactive);
            }
            else {
                return factory.searchByVersionName(versionName, includeInactive);
            }
        }
    }

}
