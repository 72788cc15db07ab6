/*
 * Serves the REST endpoints under /deploy/component. They list, filter and report on components,
 * export and import them as JSON (YAML uploads are translated to JSON first), compare the stored
 * files of two versions, start manual version imports, and submit single component process
 * requests. Most endpoints resolve their component through a ComponentParam, load related objects
 * from factories obtained via FactoryLookup, and render them through SecuredResource's toJSON.
 * Import and upgrade share one path: the entry method parses the payload, createOrUpgrade chooses
 * create or update, and createComp0 applies every section in a fixed order. Process runs are
 * validated in runComponentProcess and then handed to submitComponentProcessRequest, which builds
 * the request spec for DeployService.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.web.param.PropSheetParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetGroupResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.json.JettisonUtils;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.filter.yaml.YamlTranslationHelper;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UsernameAwareTableFilter;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestSpec;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestSpecBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.cli.rest.deploy.ComponentCLIHelper;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.LongType;
import org.hibernate.type.Type;

/**
 * Apart from the injected UriInfo, an instance holds only the YAML helper, so instances are cheap
 * to create. The table filters read paging, sorting and filter parameters from that UriInfo.
 */
@Path("/deploy/component")
public class ComponentResource
    extends SecuredResource<Component> {
    
    private static final Logger log = Logger.getLogger(ComponentResource.class);
    
    /**
     * Returns a new instance on every call rather than a shared one. An instance made this way is
     * not created by the JAX-RS runtime, so its uriInfo is never injected. Through such an
     * instance, only methods that do not build table filters are usable, such as the toJSON call
     * in getActivityTreeForComponent.
     */
    public static ComponentResource getInstance() {
        return new ComponentResource();
    }
    
    /**
     * Sentinel id that getComponentVersionComparison treats as "no version" for either side.
     * Passing it for one side leaves that side empty, so every file of the other side is listed as
     * a one-sided entry with changes set to false.
     */
    final static UUID EMPTY_VERSION_ID = new UUID(0, 0);
    /**
     * Counter keys used by getComponentStats next to the SourceConfigExecutionStatus names; they
     * appear verbatim as keys in the returned JSON object.
     */
    private static final String NO_VERSON_KEY = "NO VERSION";
    private static final String IMPORTING_KEY = "IMPORTING";
    private static final String NO_ARTIFACT_KEY = "NO ARTIFACT";
    
    /**
     * Injected per request by JAX-RS and passed to every UsernameAwareTableFilter, which reads its
     * query parameters.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Decides whether an upload is YAML and translates it to JSON before the import and upgrade
     * parsers run. The package-private constructor allows a different helper to be supplied.
     */
    private final YamlTranslationHelper yaml;

    /**
     * Tells importComponentTemplate what to do with the component template named inside an
     * imported component. When a template of that name exists: FAIL_IF_EXISTS throws,
     * UPGRADE_IF_EXISTS re-imports the document over it, USE_EXISTING_IF_EXISTS keeps it
     * untouched, and CREATE_NEW_IF_EXISTS imports a copy under a name with a random UUID appended.
     * When no such template exists, FAIL_IF_DOESNT_EXIST throws and every other value imports the
     * document as a new template.
     */
    public enum ComponentTemplateUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS
    }
    
    public ComponentResource() {
        this(new YamlTranslationHelper());
    }

    ComponentResource(YamlTranslationHelper yaml) {
        this.yaml = yaml;
    }

    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }
    
    /**
     * All three output levels (basic, linked, extended) are produced by ComponentCLIHelper, so the
     * REST and CLI representations of a component come from the same code.
     */
    @Override
    protected JSONObject getBasicJSON(Component component) throws Exception {
        return ComponentCLIHelper.getInstance().getBasicJSON(component);
    }
    
    @Override
    protected JSONObject getLinkedJSON(Component component) throws Exception {
        return ComponentCLIHelper.getInstance().getLinkedJSON(component);
    }
    
    @Override
    protected JSONObject getExtendedJSON(Component component) throws Exception {
        return ComponentCLIHelper.getInstance().getExtendedJSON(component);
    }
    
    /**
     * Builds the document that exportComponent and exportComponents download and that createComp0
     * reads back on import. Most keys written here have a matching read there, such as
     * envPropDefs, processes, configTemplates, genericProcesses, teamMappings and tags, so
     * renaming one breaks the round trip. The keys created, ignoreQualifiers, active and deleted
     * are written but createComp0 does not read them.
     */
    @Override
    protected JSONObject getExportJSON(Component component) throws Exception {
        JSONObject result = new JSONObject();
        
        // trimToEmpty keeps the name non-null. exportComponent relies on this when it reads the
        // name back to build the download file name.
        result.put("name", StringUtils.trimToEmpty(component.getName()));
        result.put("description", component.getDescription());
        result.put("created", component.getDateCreated());
        String componentType = null;           // try to avoid a null
        // A component with no stored type is exported as STANDARD. This matches the default that
        // createComp0 applies when componentType is absent from an import.
        if (component.getComponentType() != null) {
            componentType = component.getComponentType().toString();
        } else {
            componentType = Component.ComponentType.STANDARD.toString();
        }
        result.put("componentType", componentType);
        result.put("ignoreQualifiers", component.getIgnoreQualifiers());
        result.put("importAutomatically", component.isImportAutomatically());
        result.put("useVfs", component.isUseVfs());
        // Both flags are written, and active is always the inverse of deleted.
        result.put("active", !component.isDeleted());
        result.put("deleted", component.isDeleted());
        result.put("defaultVersionType", component.getDefaultVersionType().toString());
        result.put("cleanupDaysToKeep", component.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", component.getCleanupCountToKeep());
        // Embedding the whole template in EXPORT form lets importComponentTemplate on the
        // receiving side find it by name or recreate it.
        result.put("componentTemplate", ComponentTemplateResource.getInstance().toJSON(component.getComponentTemplate(), JSONOutputType.EXPORT));
        SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            // Only the plugin name is exported. On import, createComp0 resolves the name to the
            // latest plugin with that name, and no plugin property values travel with the
            // document.
            result.put("sourceConfigPluginName", sourceConfigPlugin.getName());
        }
        
        PropSheetDef envPropSheetDef = component.getEnvironmentPropSheetDef();
        if (envPropSheetDef != null) {
            // Each of the three sheet definitions contributes only its direct prop def list. The
            // keys envPropDefs, resPropDefs and versionPropDefs are read back by createComp0, and
            // an empty array there is skipped.
            result.put("envPropDefs", PropDefResource.getInstance().toJSON(envPropSheetDef.getDirectPropDefList(), new JSONOutputFormatter[] { JSONOutputType.EXPORT }));
        }
        PropSheetDef resourcePropSheetDef = component.getResourcePropSheetDef();
        if (resourcePropSheetDef != null) {
            result.put("resPropDefs", PropDefResource.getInstance().toJSON(resourcePropSheetDef.getDirectPropDefList(), new JSONOutputFormatter[] { JSONOutputType.EXPORT }));
        }
        PropSheetDef templatePropSheetDef = component.getVersionPropSheetDef();
        if (templatePropSheetDef != null) {
            result.put("versionPropDefs", PropDefResource.getInstance().toJSON(templatePropSheetDef.getDirectPropDefList(), new JSONOutputFormatter[] { JSONOutputType.EXPORT }));
        }
        PropSheetGroup propSheetGroup = component.getPropSheetGroup();
        if (propSheetGroup != null) {
            // On import this group is applied through importPropSheetGroup, which excludes the
            // code_station sheet.
            result.put("propSheetGroup", PropSheetGroupResource.getInstance().toJSON(propSheetGroup, JSONOutputType.EXPORT));
        }
        // Only the processes returned by getDirectActiveComponentProcessList are exported. On
        // import, each one is matched by name or created, and then updated from its JSON.
        result.put("processes", ComponentProcessResource.getInstance().toJSON(component.getDirectActiveComponentProcessList(), new JSONOutputFormatter[] { JSONOutputType.EXPORT }));
        List<ConfigTemplate> configTemplates = getConfigTemplateFactory().getConfigTemplatesForComponent(component);
        result.put("configTemplates", ConfigTemplateResource.getInstance().toJSON(configTemplates, new JSONOutputFormatter[] { JSONOutputType.EXPORT }));

        // Generic processes linked to the component travel with it, and createComp0 imports them
        // before anything else.
        JSONArray genericProcessesJson = exportGenericProcesses(component);
        result.put("genericProcesses", genericProcessesJson);

        // Team mappings come from SecuredResource. On import they secure a new component at
        // creation, or are saved with saveTeamMappings onto an existing one.
        result.put("teamMappings", this.getTeamMappings(component));
        // Tags are exported in BASIC form, and TagResource.importTag turns each one back into a
        // tag on import.
        result.put("tags", new TagResource().toJSON(component.getTags(), new JSONOutputFormatter[] { JSONOutputType.BASIC }));

        return result;
    }

    /**
     * Every linked generic process must pass assertRead before any of them is serialized. If the
     * check throws for one process, the whole export fails instead of returning a partial list.
     */
    private JSONArray exportGenericProcesses(Component component) throws Exception {
        Set<SecuredPersistentProcess> processes = component.getLinkedGenericProcesses();
        for (SecuredPersistentProcess proc : processes) {
            proc.assertRead();
        }
        return ProcessResource.getInstance().toJSON(processes, new JSONOutputFormatter[] { JSONOutputType.EXPORT });
    }

    /**
     * Only UUID ids are accepted; an id of any other type, including a String, raises
     * IllegalArgumentException naming that type.
     */
    @Override
    public Component restore(final Object id) {
        if (id instanceof UUID) {
            return getComponentFactory().getComponentForId((UUID)id);
        }
        
        throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
    }
    
    /**
     * Paging, sorting and filtering come from the request's query parameters through the table
     * filter. The query result is passed to toResponse together with the output types the request
     * asked for.
     */
    @GET
    @Produces("application/json")
    public Response getComponents(@Context HttpServletRequest request) throws Exception {
        DeployTableFilter<Component> filter = new UsernameAwareTableFilter<>(uriInfo, request, Component.class);

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    
    /**
     * Counts, over every component the filter returns, how many are in each state. A component
     * with no details or no versionName counts as NO VERSION. One with a versionName but no
     * hasArtifact counts as NO ARTIFACT. One with a non-null importing value counts as IMPORTING.
     * Its status value increments the counter of that name. Example: three components, details for
     * two (one SUCCESS with versionName and hasArtifact, one FAILURE without versionName) gives
     * SUCCESS=1, FAILURE=1, NO VERSION=2, NO ARTIFACT=0 and IMPORTING=0.
     */
    @GET
    @Path("/stats")
    @Produces("application/json")
    public JSONObject getComponentStats(@Context HttpServletRequest request) throws Exception {
        Map<String, Integer> totalStats = new HashMap<String, Integer>();
    
        // All five counters start at zero so every increment finds an existing Integer, and every
        // key appears in the output even when its count is 0.
        totalStats.put(NO_VERSON_KEY, 0);
        totalStats.put(IMPORTING_KEY, 0);
        totalStats.put(NO_ARTIFACT_KEY, 0);
        totalStats.put(SourceConfigExecutionRecord.SourceConfigExecutionStatus.FAILURE.name(), 0);
        totalStats.put(SourceConfigExecutionRecord.SourceConfigExecutionStatus.SUCCESS.name(), 0);
        DeployTableFilter<Component> filter = new UsernameAwareTableFilter<>(uriInfo, request, Component.class);
        // The same query parameters that narrow the list view also narrow the statistics, because
        // the counts come from this filter's result.
        List<Component> componentList = filter.getResult().getResults();
    
        List<UUID> idList = new ArrayList<UUID>();
        for (Component component : componentList) {
            idList.add(component.getId());
        }

        // One batched query fetches the details of all matched components. The result is keyed by
        // component id, and each value is a map of string detail values.
        Map<UUID, Map<String, String>> detailsMap = getComponentFactory().getComponentDetails(idList);
        for (UUID key : detailsMap.keySet()) {
            Map<String, String> componentDetails = detailsMap.get(key);
            // A component with a key but a null details map is treated as having no version and
            // contributes nothing else.
            if (componentDetails == null) {
                totalStats.put(NO_VERSON_KEY, totalStats.get(NO_VERSON_KEY) + 1);
                continue;
            }
            String status = componentDetails.get("status");
            if (status != null) {
                totalStats.put(status, totalStats.get(status) + 1);
            }
            // A version only counts as lacking an artifact when it exists. A component without a
            // versionName counts as NO VERSION and never as NO ARTIFACT.
            if (componentDetails.containsKey("versionName") && componentDetails.get("versionName") != null) {
                if (!componentDetails.containsKey("hasArtifact") || componentDetails.get("hasArtifact") == null) {
                    totalStats.put(NO_ARTIFACT_KEY, totalStats.get(NO_ARTIFACT_KEY) + 1);
                }
            } else {
                totalStats.put(NO_VERSON_KEY, totalStats.get(NO_VERSON_KEY) + 1);
            }
            if (componentDetails.containsKey("importing") && componentDetails.get("importing") != null) {
                totalStats.put(IMPORTING_KEY, totalStats.get(IMPORTING_KEY) + 1);
            }
        }
        // Components that have no entry at all in detailsMap are added in bulk. For example, 10
        // matched components with 7 detail entries add 3 to NO VERSION.
        if (detailsMap.size() < componentList.size()) {
            int missingDetails = componentList.size() - detailsMap.size();
            totalStats.put(NO_VERSON_KEY, totalStats.get(NO_VERSON_KEY) + missingDetails);
        }
        JSONObject jsonObject = new JSONObject();
        for (String key : totalStats.keySet()) {
            jsonObject.put(key, totalStats.get(key));
        }
        
        return jsonObject;
    }
    
    /**
     * Returns each component's toJSON view merged with its details map (keys such as status,
     * versionName, hasArtifact and importing). A detail key overwrites a JSON key of the same
     * name. Components without details are still listed, just without the extra keys.
     * Content-Range is copied from the query result so a client can page through the list.
     */
    @GET
    @Path("/details")
    @Produces("application/json")
    public Response getComponentsWithDetails(@Context HttpServletRequest request) throws Exception {
        DeployTableFilter<Component> filter = new UsernameAwareTableFilter<>(uriInfo, request, Component.class);
        QueryResult<Component> result = filter.getResult();
        List<Component> componentList = result.getResults();

        List<UUID> idList = new ArrayList<UUID>();
        for (Component component : componentList) {
            idList.add(component.getId());
        }
        // The details of the whole page come from one query, not one query per component.
        Map<UUID, Map<String, String>> detailsMap = getComponentFactory().getComponentDetails(idList);

        JSONArray jsonArray = new JSONArray();
        for (Component component : componentList) {
            JSONObject componentJSON = toJSON(component, filter.getRequestedOutputTypes());
            Map<String, String> componentDetails = detailsMap.get(component.getId());
            if (componentDetails != null) {
                for (String key : componentDetails.keySet()) {
                    componentJSON.put(key, componentDetails.get(key));
                }
            }
            jsonArray.put(componentJSON);
        }
        
        return Response.ok()
                .entity(jsonArray)
                .header("Content-Range", result.getContentRangeString())
                .build();
    }

    /**
     * Returns the root nodes of a tree grouped either by team or by tag. The sort value must equal
     * exactly "team" or "tag", and any other value raises TranslatableException. Teams are limited
     * to those where the current user holds the read action for components; the tag branch lists
     * every component tag. Each node carries isRoot true and a type field naming its grouping.
     */
    @Deprecated
    @GET
    @Path("/all/sort")
    @Produces("application/json")
    public JSONArray getAllComponentsSort(@QueryParam("sort") String sort) throws Exception {
        JSONArray result = new JSONArray();

        if (sort.equals("team")) {
            JSONObject teamJson = new JSONObject();
            Action action = SecuritySchemaHelper.getInstance()
                .getReadActionForSecuredClass(Component.class);
            SecurityUser user = UserLookup.getUser();
            List<TeamSpace> teams = FactoryLookup.getTeamFactory()
                .getAllTeamsWhereUserHasAction(user, action);

            for (TeamSpace team : teams) {
                teamJson.put("name", team.getName())
                    .put("id", team.getId())
                    .put("description", team.getDescription())
                    .put("isRoot", true)
                    .put("type", "team");

                // A new JSONObject is created after each append because the array keeps the
                // reference. Reusing one object would make every entry show the last team.
                result.put(teamJson);
                teamJson = new JSONObject();
            }
        }
        else if (sort.equals("tag")) {
            JSONObject tagJson = new JSONObject();
            List<Tag> tags = getTagFactory().getAllComponentTags();

            for (Tag tag : tags) {
                tagJson.put("name", tag.getName())
                    .put("id", tag.getId())
                    .put("description", tag.getDescription())
                    .put("isRoot", true)
                    .put("color", tag.getColor())
                    .put("type", "tag");

                // Same reason as in the team branch: a fresh object per tag keeps each array entry
                // separate.
                result.put(tagJson);
                tagJson = new JSONObject();
            }
        }
        else {
            throw new TranslatableException("Improper sort query");
        }
        return result;
    }

    
    @SuppressWarnings("deprecation")
    @Deprecated
    @GET
    @Path("all/team/{teamId}")
    @Produces("application/json")
    public JSONArray getComponentsByTeamDeprecated(@PathParam("teamId") String teamId) throws Exception {
        // Alias path kept so both URL forms return identical results.
        return getComponentsByTeam(teamId);
    }
    
    /**
     * Lists a team's components with the BASIC, LINKED and SECURITY views. The team is looked up
     * directly from the raw path string.
     */
    @GET
    @Path("team/{teamId}")
    @Produces("application/json")
    public JSONArray getComponentsByTeam(@PathParam("teamId") String teamId) throws Exception {
        JSONArray result;
        JSONArray componentJson = new JSONArray();

        List<Component> components = getComponentFactory().getComponentsForTeam(FactoryLookup.getTeamFactory().getTeamById(teamId));

        for (Component component : components) {
            componentJson.put(toJSON(component, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY));
        }
        
        result = componentJson;
        return result;
    }
    
    /**
     * Same merge of details into each component's JSON as getComponentsWithDetails, but with fixed
     * output types. The team's components are not paged, so no Content-Range header is sent.
     */
    @GET
    @Path("team/details/{teamId}")
    @Produces("application/json")
    public JSONArray getComponentDetailsByTeam(@PathParam("teamId") String teamId) throws Exception {
        List<Component> componentList = getComponentFactory().getComponentsForTeam(FactoryLookup.getTeamFactory().getTeamById(teamId));

        List<UUID> idList = new ArrayList<UUID>();
        for (Component component : componentList) {
            idList.add(component.getId());
        }
        Map<UUID, Map<String, String>> detailsMap = getComponentFactory().getComponentDetails(idList);

        JSONArray jsonArray = new JSONArray();
        for (Component component : componentList) {
            JSONObject componentJSON = toJSON(component, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY);
            Map<String, String> componentDetails = detailsMap.get(component.getId());
            if (componentDetails != null) {
                for (String key : componentDetails.keySet()) {
                    componentJSON.put(key, componentDetails.get(key));
                }
            }
            jsonArray.put(componentJSON);
        }
        
        return jsonArray;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @GET
    @Path("all/tag/{tagId}")
    @Produces("application/json")
    public JSONArray getComponentsByTag(@PathParam("tagId") String tagId) throws Exception {
        JSONArray result;
        JSONArray componentJson = new JSONArray();

        // The path segment is parsed with UUIDUtil.fromString before the tag lookup.
        Tag tag = getTagFactory().getTagForId(UUIDUtil.fromString(tagId));

        List<Component> components = getComponentFactory().getComponentsForTag(tag);
        for (Component component : components) {
            componentJson.put(toJSON(component, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY));
        }

        result = componentJson;
        return result;
    }
    
    @SuppressWarnings("deprecation")
    @Deprecated
    @GET
    @Path("/allFull")
    @Produces("application/json")
    public JSONArray getAllComponentsFull() throws Exception {
        // Returns every component with the ALL output type, without the request filter or paging
        // that the table endpoints apply.
        List<Component> components = getComponentFactory().getAllComponents();
        return toJSON(components, new JSONOutputFormatter[] { JSONOutputType.ALL });
    }
    
    /**
     * Reports id, name and total version size on disk for each component matched by the request's filter
     * whose ghostedDate is 0.
     */
    @GET
    @Path("/componentSizeReport")
    @Produces("application/json")
    public JSONArray getComponentSizeReport(@Context HttpServletRequest request) throws Exception {
        DeployTableFilter<Component> filter = new UsernameAwareTableFilter<>(uriInfo, request, Component.class);
        String[] columnAliases = new String[] { "sizeOnDisk" };
        Type[] columnTypes = new Type[] { new LongType() };
        
        // The criteria starts from the request's table filter, so the same name and team narrowing
        // applies to the report.
        Criteria criteria = filter.createCriteria(); 
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0L)));        
        ProjectionList projectionList = Projections.projectionList();
        projectionList.add(Projections.id()); 
        projectionList.add(Projections.property("name"));
        // The SQL projection sums size_on_disk over the component's ds_version rows, and Hibernate
        // substitutes the root table alias for {alias}. SQL SUM over no rows yields NULL, so a
        // component without versions has no numeric size.
        projectionList.add(Projections.sqlProjection("(select sum(v.size_on_disk) from ds_version v where v.component_id = {alias}.id) as sizeOnDisk", columnAliases, columnTypes));
        criteria.setProjection(projectionList);
        JSONArray result = new JSONArray();
        // With a projection list, each row is an Object[] in projection order: id, then name, then
        // summed size.
        for (Object rawResult : criteria.list()) {
            Object[] rowObjects = (Object[]) rawResult;
            JSONObject componentJson = new JSONObject();
            componentJson.put("id", rowObjects[0]);
            componentJson.put("name", rowObjects[1]);
            componentJson.put("sizeOnDisk", rowObjects[2]);
            componentJson.put("class", Component.class.getSimpleName());
            result.put(componentJson);
        }
        return result;
    }
    
    /**
     * Returns the single component with the ALL output type; ComponentParam resolves the path
     * segment to the component.
     */
    @GET
    @Path("/{componentId}")
    @Produces("application/json")
    public JSONObject getComponent(@PathParam("componentId") ComponentParam componentParam) throws Exception {
        Component component = componentParam.getValue();
        return toJSON(component, JSONOutputType.ALL);
    }
    
    /**
     * Expects a body like {"componentIds": ["<uuid>", ...]}. Each id is passed to
     * tryAllWithSecurityException with a lambda that resolves it through ComponentParam and
     * deletes it.
     */
    @DELETE
    @Path("/delete")
    @Produces("application/json")
    public void deleteComponents(final String input) throws JSONException {
        final JSONObject submittedJson = new JSONObject(input);
        final JSONArray componentArray = submittedJson.getJSONArray("componentIds");
        if (componentArray == null) {
            throw new TranslatableException("No components specified.");
        }

        final List<String> componentIds = convertJSONArrayToStringList(componentArray);
        tryAllWithSecurityException(componentIds,
                id -> {
                    final Component component = new ComponentParam(id).getValue();
                    getComponentFactory().deleteComponent(component);
                });
    }
    
    /**
     * Downloads one component as pretty-printed JSON with a four-space indent. The file name comes
     * from the exported name after ImportExportHelper makes it valid for a file. It is URL-encoded
     * once and used both in the quoted filename and in the UTF-8 filename* parameter, so names
     * outside ASCII keep a usable form.
     */
    @GET
    @Path("/{componentId}/export")
    @Produces("application/json")
    public Response exportComponent(@PathParam("componentId") ComponentParam compParam)
        throws Exception {
        final Component component = compParam.getValue();
        final JSONObject result = toJSON(component, JSONOutputType.EXPORT);
        final String stringResult = result.toString(4);

        final String fileName = ImportExportHelper.getValidFileName(result.getString("name"));
        final String encodedFileName = URLEncoder.encode(fileName + ".json", StandardCharsets.UTF_8);
        return Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment;"
                        + " filename=\"" + encodedFileName + "\";"
                        + " filename*=UTF-8''" + encodedFileName)
                .build();
    }
    
    /**
     * ids is a comma-separated list of UUIDs, for example ids=a,b. Each is parsed with
     * UUIDUtil.fromString, and all are loaded with one getManyComponents call. Eight random
     * alphanumerics in the file name keep repeated exports apart. Because that name is plain
     * ASCII, the quoted filename uses it unencoded.
     */
    @GET
    @Path("/export")
    @Produces("application/json")
    public Response exportComponents(@QueryParam("ids") String idsString)
        throws Exception {
        List<Component> components = new ArrayList<Component>();
        String[] tmpIds = idsString.split(",");
        List<UUID> ids = new ArrayList<UUID>();
        for (String tmpId : tmpIds) {
            UUID id = UUIDUtil.fromString(tmpId);
            ids.add(id);
        }
        components.addAll(getComponentFactory().getManyComponents(ids));
        JSONArray result = toJSON(components, new JSONOutputFormatter[] { JSONOutputType.EXPORT });
        String fileName = "components-" + RandomStringUtils.randomAlphanumeric(8) + ".json";
        String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        return Response.ok(result.toString(4))
                .header("Pragma", "public")
                .header("Content-type", "application/json")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment;"
                        + " filename=\"" + fileName + "\";"
                        + " filename*=UTF-8''" + encodedFileName)
                .build();
    }
    
    @GET
    @Path("/{componentId}/applications")
    @Produces("application/json")
    public JSONArray getComponentApplications(@PathParam("componentId") ComponentParam componentParam) throws Exception {
        // Delegates to ComponentCLIHelper so the REST and CLI listings of the applications using
        // this component match.
        return ComponentCLIHelper.getInstance().getComponentApplications(componentParam);
    }
    
    /**
     * Lists a component's versions through a Version table filter fixed to this component. Each
     * requested status name adds its own EXISTS subquery, so a version must carry every listed
     * status; ilike makes each name match case-insensitive. The statuses filter is then removed so
     * the generic filter does not also try to apply it as a plain filter.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    @GET
    @Path("/{componentId}/versions/{inactive}")
    @Produces("application/json")
    public Response getComponentVersions(
            @PathParam("componentId") ComponentParam componentParam,
            @Context HttpServletRequest request) throws Exception {
        Component component = componentParam.getValue();

        DeployTableFilter<Version> filter = new UsernameAwareTableFilter<>(uriInfo, request, Version.class);
        filter.addFilter("component", QueryFilter.FilterType.EQUALS, component);
        Criteria criteria = filter.createCriteria();
        QueryFilter.Filter statusFilter = filter.getFilter("statuses");
        if (statusFilter != null) {
            for (Object rawStatusName : statusFilter.getValues()) {
                String statusName = (String) rawStatusName;

                DetachedCriteria statusCriteria = DetachedCriteria.forClass(Version.class, "versionEntity");
                statusCriteria.setProjection(Projections.property("id"));
                // The subquery is correlated on the alias parentEntity, so it depends on
                // filter.createCriteria giving the root Version entity that alias.
                statusCriteria.add(Restrictions.eqProperty("versionEntity.id", "parentEntity.id"));
                statusCriteria.createCriteria("statuses")
                    .add(Restrictions.ilike("statusName", statusName));
                criteria.add(Subqueries.exists(statusCriteria));
            }
            filter.removeFilter("statuses");
        }
        
        // getResult receives the criteria that already holds the status subqueries, so those
        // restrictions and the filter's own restrictions apply together.
        return VersionResource.getInstance().toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }
    
    @GET
    @Path("/{componentId}/latestVersion")
    @Produces("application/json")
    public JSONObject getLatestAvailableVersion(@PathParam("componentId") ComponentParam componentParam) throws Exception {
        Component component = componentParam.getValue();

        // The component factory decides which version is the latest available one, and that
        // version is rendered with the BASIC view.
        Version latestVersion = getComponentFactory().getLatestAvailableVersionForComponent(component);

        return VersionResource.getInstance().toJSON(latestVersion, JSONOutputType.BASIC);
    }
    
    /**
     * A blank or missing statusName imposes no status requirement. Versions are taken in the order
     * getAvailableVersionsForComponent returns them. The first one that has the status and that
     * the environment can accept is returned, so "latest" depends on that list's ordering. When
     * nothing qualifies, null is passed to toJSON.
     */
    @GET
    @Path("/{componentId}/latestVersionByEnvironment/{environmentId}")
    @Produces("application/json")
    public JSONObject getLatestAvailableVersionByEnvironment(
            @PathParam("componentId") ComponentParam componentParam,
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @QueryParam("statusName") String statusName) throws Exception {
        Component component = componentParam.getValue();
        Environment environment = environmentParam.getValue();
        
        Status status;
        if (statusName == null || statusName.trim().equals("")) {
            status = null;
        }
        else {
            // The status name is resolved to a version Status once, before the stream, and each
            // candidate version is tested against that object.
            status = getStatusFactory().getVersionStatus(statusName);
        }

        List<Version> versions = getComponentFactory().getAvailableVersionsForComponent(component);
        
        Version goodVersion = versions.stream() //
                .filter(v -> status == null || v.hasStatus(status)) //
                .filter(environment::canAcceptVersion) //
                .findFirst().orElse(null);

        return VersionResource.getInstance().toJSON(goodVersion, JSONOutputType.BASIC);
    }
    
    /**
     * Lists the versions the environment can accept, with an optional name pattern and archive
     * filter. Without a name filter, the component's whole version list is used; with one, a LIKE
     * query on the name. The archive filter is explained in the comment before it. Importing
     * versions are always skipped, and every remaining version must pass
     * environment.canAcceptVersion.
     */
    @GET
    @Path("/{componentId}/versionsByEnvironment/{environmentId}")
    @Produces("application/json")
    public JSONArray getAvailableVersionsByEnvironment(
            @PathParam("componentId") ComponentParam componentParam,
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @QueryParam("name") String filterString,
            @QueryParam("archived") String archivedString) throws Exception {
        Component component = componentParam.getValue();
        Environment environment = environmentParam.getValue();

        List<Version> versionList = new ArrayList<>();
        if (StringUtils.isEmpty(filterString)) {
            versionList = component.getVersionList();
        }
        else {
            // an escaped \* is treated like a plain *, and * becomes the SQL wildcard
            filterString = filterString.replace("\\*", "*");
            filterString = filterString.replace('*', '%');
            // The trailing % makes every filter a prefix match; for example "rel*1" becomes
            // "rel%1%", and "1.2" becomes "1.2%" and matches "1.2.7".
            if (!filterString.endsWith("%")) {
                filterString += "%";
            }
            versionList = getComponentFactory().getVersionsForComponentLikeName(component, filterString);
        }
        JSONArray versionJsonArray = new JSONArray();
        
        // filter out not wanted archived:  null - means all; true: filter on true; false: filter on false
        if (archivedString != null) {
            // The keep-or-drop decision comes from isYes, so any value not recognised as yes
            // selects non-archived versions.
            boolean archived = isYes(archivedString);
            versionList.removeIf(it -> it.isArchived() != archived);
        }

        for (Version version : versionList) {
            // Versions still being imported are never offered, even when the environment would
            // accept them.
            if (version.isImporting()) {
                continue;
            }
            if (environment.canAcceptVersion(version)) {
                JSONObject versionJsonObject = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
                versionJsonArray.put(versionJsonObject);
            }
        }
        
        return versionJsonArray;
    }
    
    /**
     * Trims and lowercases the value before checking it against the list, so " TRUE " counts as
     * yes. Values such as "no", "1" or an empty string count as no.
     */
    private boolean isYes(String archivedString) {
        final List<String> yeses = Arrays.asList("y", "true", "yes");
        return yeses.contains(archivedString.trim().toLowerCase());
    }

    /**
     * Builds a file-level comparison of two versions of one component from their CodeStation
     * metadata. Either id may be EMPTY_VERSION_ID to leave that side empty. Each side is reduced
     * to a map keyed by path. For ZOS components only metadata-only entries count: files and
     * sequential containers go into the path map, and every directory also goes into
     * zosContainerMap, which both sides share. A path on only one side is always listed; a path on
     * both sides is listed only when showComparison reports a difference.
     */
    @GET
    @Path("/{componentId}/{versionId}/compareVersions/{otherId}")
    @Produces("application/json")
    public JSONArray getComponentVersionComparison(@PathParam("componentId") ComponentParam componentParam,
            @PathParam("versionId") UUID versionId, @PathParam("otherId") UUID otherId) throws Exception {
        final Component component = componentParam.getValue();

        final Map<String, FileMetadata> latestVersionPaths = new HashMap<>();
        final Map<String, FileMetadata> latestOtherPaths = new HashMap<>();
        // The CodeStation service is fetched once and used for both sides.
        final CodestationService cs = CodestationServiceLookup.get();
        
        // Decides which metadata entries count and whether ZOS display names, artifact types and
        // property differences are produced.
        final boolean isZOSComponnet = Component.ComponentType.ZOS.equals(component.getComponentType());
        final Map<String, FileMetadata> zosContainerMap = new HashMap<>();
        
        if (!EMPTY_VERSION_ID.equals(versionId)) {
            final Version version = FactoryLookup.getVersionFactory().getVersionForId(versionId);
            // A version belonging to another component is rejected, so this component's endpoint
            // cannot be used to read another component's files.
            if (!Objects.equals(component, version.getComponent())) {
                throw new TranslatableException("Version %1 does not belong to Component %2", version.getName(),
                        component.getName());
            }
            // A FileNotFoundException from getMetadata is swallowed. A version with no stored
            // metadata then contributes no paths, and every file of the other side appears as a
            // one-sided entry.
            try {
                for (final FileMetadata m : cs.getMetadata(version.getId(), null)) {
                    if (isZOSComponnet) {
                        // Only metadata-only entries of a ZOS component are considered; other
                        // entries are ignored on this side.
                        if (m.isMetaOnly()) {
                            if (m.getType() == FileMetadata.Type.FILE) {
                                latestVersionPaths.put(m.getPath(), m);
                            }
                            else if (m.getType() == FileMetadata.Type.DIRECTORY) {
                                // Every directory is recorded as a container so that members can
                                // later find the properties of the container they sit in. Only
                                // sequential containers also count as comparable paths.
                                zosContainerMap.put(m.getPath(), m);
                                //folder, sequential file are all in the response
                                if (StringUtils.equalsIgnoreCase("sequential", m.getZosContainerType())) {
                                    latestVersionPaths.put(m.getPath(), m);
                                }
                            }
                        }
                    }
                    else {
                        // Outside ZOS, only files are compared; directories never appear in the
                        // result.
                        if (m.getType() == FileMetadata.Type.FILE) {
                            latestVersionPaths.put(m.getPath(), m);
                        }
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // do nothing
            }
        }
        // The other side follows exactly the same rules: the sentinel check, the ownership check,
        // ZOS filtering, and ignoring missing metadata.
        if (!EMPTY_VERSION_ID.equals(otherId)) {
            final Version other = FactoryLookup.getVersionFactory().getVersionForId(otherId);
            if (!Objects.equals(component, other.getComponent())) {
                throw new TranslatableException("Version %1 does not belong to Component %2", other.getName(),
                        component.getName());
            }
            try {
                for (final FileMetadata m : cs.getMetadata(other.getId(), null)) {
                    if (isZOSComponnet) {
                        if (m.isMetaOnly()) {
                            if (m.getType() == FileMetadata.Type.FILE) {
                                latestOtherPaths.put(m.getPath(), m);
                            }
                            else if (m.getType() == FileMetadata.Type.DIRECTORY) {
                                zosContainerMap.put(m.getPath(), m);
                                if (StringUtils.equalsIgnoreCase("sequential", m.getZosContainerType())) {
                                    latestOtherPaths.put(m.getPath(), m);
                                }
                            }
                        }
                    }
                    else {
                        if (m.getType() == FileMetadata.Type.FILE) {
                            latestOtherPaths.put(m.getPath(), m);
                        }
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // do nothing
            }
        }
        // Builds the union of both path sets without duplicates. Its order does not matter because
        // the results are sorted by name at the end.
        final List<String> allPaths = new ArrayList<>();
        allPaths.addAll(latestVersionPaths.keySet());
        for (final String path : latestOtherPaths.keySet()) {
            if (!allPaths.contains(path)) {
                allPaths.add(path);
            }
        }

        final List<JSONObject> orderedResults = new ArrayList<>();
        for (final String path : allPaths) {
            final JSONObject fileJsonObject = new JSONObject();

            final FileMetadata versionEntry = latestVersionPaths.get(path);
            final FileMetadata otherEntry = latestOtherPaths.get(path);
            
            //For zOS components, show the comparison conditionally.
            if (!(versionEntry != null && otherEntry != null) || showComparison(versionEntry, otherEntry, isZOSComponnet, zosContainerMap)) {
                String name = path;
                if (isZOSComponnet) {
                    // For ZOS, the display name drops the artifact action suffix and converts the
                    // current-directory form, while download keeps the raw metadata path.
                    name = ZOSComponentVersionsUtils.removeZosArtifactActionSuffixFromMetaPath(name);
                    name = ZOSComponentVersionsUtils.convertCurrentDirectoryName(name);
                    
                    String zosArtifactType = "";
                    
                    // At least one side is non-null, because every path came from one of the two
                    // maps.
                    FileMetadata notNullEntry = versionEntry;
                    if (null == notNullEntry) {
                        //Maybe a member level file
                        notNullEntry = otherEntry;
                    }
                    // The container entry is looked up from the path so that
                    // getDisplayZosAtifactType can combine member and container information.
                    final FileMetadata containerMeta = zosContainerMap.get(ZOSComponentVersionsUtils.getZosContainerMetaPath(path));
                    zosArtifactType = ZOSComponentVersionsUtils.getDisplayZosAtifactType(notNullEntry, containerMeta);

                    //For IBM Z component, need to know whether the file is a Unix file or a Member file.
                    //If the file is a unix file, it should download in comparison mode.
                    //Member isn't support downloading in comparison mode for now.
                    if (notNullEntry.getType() == FileMetadata.Type.FILE && StringUtils.equalsIgnoreCase(notNullEntry.getZosContainerType(), "file")) {
                        fileJsonObject.put("isUnixFile", "true");
                    }
                    fileJsonObject.put("artifactType", zosArtifactType);
                }

                fileJsonObject.put("name", name);
                fileJsonObject.put("download", path);
                // Each timestamp is written only for a side that has the path, so a missing
                // version1Modified or version2Modified key marks that side as absent.
                if (versionEntry != null) {
                    final long modified = versionEntry.getLastModified();
                    fileJsonObject.put("version1Modified", modified);
                }
                if (otherEntry != null) {
                    final long modified = otherEntry.getLastModified();
                    fileJsonObject.put("version2Modified", modified);
                }
                
                // ZOS property and deploy-type differences are computed only when both sides
                // exist. Containers are compared directly, while members are compared together
                // with the containers they belong to.
                if (isZOSComponnet && versionEntry != null && otherEntry != null) {
                    if (versionEntry.getType() == FileMetadata.Type.DIRECTORY) {
                        if (ZOSComponentVersionsUtils.isContainersDifferent(versionEntry, otherEntry)) {
                            JSONArray propertiesDifferences = ZOSComponentVersionsUtils.getContainerPropertyDifferencesJson(versionEntry, otherEntry, true);
                            JSONObject deploytypeDifferences = ZOSComponentVersionsUtils.getContainerDeployTypeDifferenceJson(versionEntry, otherEntry);
                            fileJsonObject.put("zosPropertiesChanges", true);
                            fileJsonObject.put("zosPropertyDifferences", propertiesDifferences);
                            fileJsonObject.put("zosDeployTypeDifferences", deploytypeDifferences);
                        }
                    }
                    else if (versionEntry.getType() == FileMetadata.Type.FILE) {
                        String f1ContainerPath = ZOSComponentVersionsUtils.getZosContainerMetaPath(versionEntry.getPath());
                        FileMetadata f1Container = zosContainerMap.get(f1ContainerPath);
                        String f2ContainerPath = ZOSComponentVersionsUtils.getZosContainerMetaPath(otherEntry.getPath());
                        FileMetadata f2Container = zosContainerMap.get(f2ContainerPath);
                        if (ZOSComponentVersionsUtils.isMembersDifferent(versionEntry, f1Container, otherEntry, f2Container)) {
                            JSONArray propertiesDifferences = ZOSComponentVersionsUtils.getPDSMemberPropertyDifferencesJson(versionEntry, f1Container, otherEntry, f2Container, true);
                            JSONObject deploytypeDifferences = ZOSComponentVersionsUtils.getMemberDeployTypeDifferentJson(versionEntry, f1Container, otherEntry, f2Container);
                            fileJsonObject.put("zosPropertiesChanges", true);
                            fileJsonObject.put("zosPropertyDifferences", propertiesDifferences);
                            fileJsonObject.put("zosDeployTypeDifferences", deploytypeDifferences);
                        }
                    }
                }
                // changes holds the path for a file present on both sides and false for a
                // one-sided file. Clients can use it to tell a modified file from an added or
                // removed one.
                if (versionEntry != null && otherEntry != null) {
                    fileJsonObject.put("changes", path);
                }
                else {
                    fileJsonObject.put("changes", false);
                }
                orderedResults.add(fileJsonObject);
            }
        }
        // Sorting by display name rather than by raw path keeps ZOS entries ordered as they are
        // shown.
        Collections.sort(orderedResults, new JSONUtilities.JSONObjectStringComparator("name"));
        final JSONArray fileJsonArray = new JSONArray();
        for (final JSONObject result : orderedResults) {
            fileJsonArray.put(result);
        }
        return fileJsonArray;
    }
    
    /**
     * Returns false unless both entries exist, and branches on f1's type only. A non-ZOS pair
     * differs when the hashes differ; ObjectUtils.equals treats two null hashes as equal. A ZOS
     * file differs when lastModified differs or, failing that, when isMembersDifferent finds a
     * difference with their containers. A ZOS directory is compared through isContainersDifferent.
     * Example: two ZOS members both modified at 1000 but in containers with different properties
     * return true through the second check.
     */
    private boolean showComparison(FileMetadata f1, FileMetadata f2, boolean iszOSTypeComponent, Map<String, FileMetadata> containerMap) {
        boolean result = false;
        if (null != f1 && null != f2) {
            if (iszOSTypeComponent) {
                if (f1.getType() == FileMetadata.Type.FILE) {
                    result = f1.getLastModified() != f2.getLastModified();
                    if (!result) {
                        String f1ContainerPath = ZOSComponentVersionsUtils.getZosContainerMetaPath(f1.getPath());
                        FileMetadata f1Container = containerMap.get(f1ContainerPath);
                        String f2ContainerPath = ZOSComponentVersionsUtils.getZosContainerMetaPath(f2.getPath());
                        FileMetadata f2Container = containerMap.get(f2ContainerPath);
                        result = ZOSComponentVersionsUtils.isMembersDifferent(f1, f1Container, f2, f2Container);
                    }
                }
                else if (f1.getType() == FileMetadata.Type.DIRECTORY) {
                    result = ZOSComponentVersionsUtils.isContainersDifferent(f1, f2);
                }
            }
            else {
                result = !ObjectUtils.equals(f1.getHash(), f2.getHash());
            }
        }
        return result;
    }

    @GET
    @Path("tags")
    @Produces("application/json")
    public JSONArray getAllComponentTags() throws Exception {
        // Returns every tag used for components, in the BASIC form, for tag pickers.
        List<Tag> tags = getTagFactory().getAllComponentTags();
        return new TagResource().toJSON(tags, new JSONOutputFormatter[] { JSONOutputType.BASIC });
    }
    
    @GET
    @Path("/{componentId}/integrationFailed")
    @Produces("text/plain")
    public boolean getIntegrationFailed(@PathParam("componentId") ComponentParam componentParam) {
        // Reports the flag that clearIntegrationErrors resets, as plain text.
        final Component component = componentParam.getValue();
        return component.isIntegrationFailed();
    }
    
    /**
     * Expects a body like {"componentIds": ["<uuid>", ...]}. Each id is parsed with
     * UUIDUtil.fromString and loaded on its own before its integration-failed flag is reset to
     * false. A body without componentIds raises the "No components specified." error.
     */
    @PUT
    @Path("/clearIntegrationErrors")
    @Produces("text/plain")
    public Response clearIntegrationErrors(final String input) throws Exception {
        final JSONObject submittedJson = new JSONObject(input);
        final JSONArray componentArray = submittedJson.getJSONArray("componentIds");
        if (componentArray == null) {
            throw new TranslatableException("No components specified.");
        }
        for (int i = 0; i < componentArray.length(); i++) {
            final String idStr = componentArray.getString(i);
            final UUID id = UUIDUtil.fromString(idStr);
            final Component component = getComponentFactory().getComponentForId(id);
            component.setIntegrationFailed(false);
        }
        return Response.ok().build();
    }
    
    /**
     * Starts a manual version import through the component's source config plugin. The
     * maintenance-mode check runs before anything else, so nothing is recorded while the server is
     * in maintenance. A component without a plugin gets a 200 response and no record. If the
     * integration agent is already running an import, the new record is stored as WAITING instead
     * of being sent.
     */
    @PUT
    @Path("/{componentId}/integrate")
    @Produces("application/json")
    public Response runComponentIntegration(
            @PathParam("componentId") ComponentParam componentParam,
            final String input) throws Exception {
        Response response = null;
        
        Component component = componentParam.getValue();
        
        // ensure maintenance mode is not enabled
        SystemConfiguration.getInstance().checkMaintenanceMode(
                "A version import was attempted, but rejected while the server is in maintenance mode");
        
        JSONObject submittedJson = new JSONObject(input);
        JSONArray propertiesJson = new JSONArray();
        
        // The properties object is optional; without it, the record is created with an empty
        // property array.
        JSONObject submittedProperties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        
        SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            PropSheetDef versionPropSheetDef = sourceConfigPlugin
                    .getImportPropSheetDef();
            
            if (submittedProperties != null) {
                // Only properties that the plugin's import prop sheet def declares are copied. For
                // example, a submitted {"a":"1","b":"2"} with only a declared becomes
                // [{"name":"a","value":"1"}].
                for (PropDef propDef : versionPropSheetDef.getPropDefList()) {
                    String propDefName = propDef.getName();
                    // optString with a null default means a missing key is skipped rather than
                    // sent as an empty value.
                    String submittedValue = submittedProperties.optString(propDefName, null);
                    if (submittedValue != null) {
                        JSONObject entry = new JSONObject();
                        entry.put("name", propDefName);
                        entry.put("value", submittedValue);
                        propertiesJson.put(entry);
                    }
                }
            }
            
            Agent agent = SourceConfigExecutionService.getInstance().
                    getIntegrationAgent(component);
            // The running check happens before the new record is created, so it reflects only the
            // imports already on that agent.
            boolean isSourceConfigRunning = getSourceConfigExecutionRecordFactory().isSourceConfigRunningOnAgent(agent);
            
            SourceConfigExecutionRecord record = getSourceConfigExecutionRecordFactory()
                    .createSourceConfigExecutionRecord("Manual Version Import", component, agent, UserLookup.getUser());
            // The filtered properties are stored on the record as a JSON array string, in the
            // name/value form built above.
            record.setPropertyData(propertiesJson.toString());
            
            // Only an idle agent gets the task right away, and its record is marked EXECUTING
            // before sendSourceConfigTask is called.
            if (!isSourceConfigRunning) {
                record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING);
                log.debug("Setting Executing Status");
                SourceConfigExecutionService.getInstance().sendSourceConfigTask(record);
            } else {
                record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING);
                log.debug("Agent " + agent + " is already running a version import. Queuing...");
            }
            
        }
    	response = Response.ok().build();
        return response;
    }
    
 
    /**
     * Lists the component's processes with the BASIC and LINKED views; the inactive path flag
     * chooses the list, as explained in getComponentProcessList.
     */
    @GET
    @Path("/{componentId}/processes/{inactive}")
    @Produces("application/json")
    public JSONArray getComponentProcesses(@PathParam("componentId") ComponentParam componentParam,
            @PathParam("inactive") Boolean inactive) throws Exception {
        Component component = componentParam.getValue();

        JSONArray componentProcessJsonArray = new JSONArray();
        
        List<ComponentProcess> componentProcesses = getComponentProcessList(component, inactive);
        
        for (ComponentProcess componentProcess : componentProcesses) {
            componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }
        return componentProcessJsonArray;
    }
    
    /**
     * Returns the component's processes as leaf nodes for the step palette, filtered by an
     * optional wildcard name. A process that takes a version is left out. Each node gets
     * hasChildren false, type componentProcess and a path of the form componentId/processName.
     */
    @GET
    @Path("/{componentId}/processesForStepPalette")
    @Produces("application/json")
    public JSONArray getActivityTreeForComponent(
            @PathParam("componentId") ComponentParam componentParam, @QueryParam("name") String filterString)
            throws Exception {
        Component component = componentParam.getValue();

        JSONArray childJsonArray = new JSONArray();

        // The wildcard expression is turned into a case-insensitive regex; matches treats a null
        // pattern as match-all.
        Pattern namePattern = getComponentProcessFactory().getRegexPatternForWildcardExpression(filterString, false,
                Pattern.CASE_INSENSITIVE);

        // only add in regular processes
        List<ComponentProcess> componentProcesses = component.getActiveComponentProcessList();
        for (ComponentProcess componentProcess : componentProcesses) {
            if (!componentProcess.isTakesVersion() && matches(namePattern, componentProcess.getName())) {
                JSONObject componentProcessJson = ComponentProcessResource.getInstance()
                    .toJSON(componentProcess, JSONOutputType.ALL);
                // A process that comes from a component template carries its owning component, so
                // the palette can tell which component it runs against.
                if (componentProcess.getComponentTemplateId() != null) {
                    componentProcessJson.put("component", ComponentResource.getInstance().toJSON(component));
                }
                componentProcessJson.put("hasChildren", false);  // proc steps cannot have children
                componentProcessJson.put("type", "componentProcess");
                componentProcessJson.put("path", component.getId() + "/" + componentProcess.getName());
                childJsonArray.put(componentProcessJson);
            }
        }

        return childJsonArray;
    }
    
    /**
     * Same selection as getComponentProcesses, but each process is rendered with the ALL output
     * type.
     */
    @GET
    @Path("/{componentId}/fullProcesses/{inactive}")
    @Produces("application/json")
    public JSONArray getFullComponentProcesses(@PathParam("componentId") ComponentParam componentParam,
            @PathParam("inactive") Boolean inactive) throws Exception {
        Component component = componentParam.getValue();

        JSONArray componentProcessJsonArray = new JSONArray();
        
        List<ComponentProcess> componentProcesses = getComponentProcessList(component,inactive);
        
        for (ComponentProcess componentProcess : componentProcesses) {
            componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess, JSONOutputType.ALL));
        }
        return componentProcessJsonArray;
    }
    
    /**
     * The flag says what to include: true returns every process including inactive ones, false
     * returns only active ones.
     */
    private List<ComponentProcess> getComponentProcessList(Component component, Boolean inactive) {
        List<ComponentProcess> componentProcesses;
        if (inactive) {
            componentProcesses = component.getComponentProcessList();
        } else {
            componentProcesses = component.getActiveComponentProcessList();
        }
        return componentProcesses;
    }
    
    @GET
    @Path("/{componentId}/configTemplates")
    @Produces("application/json")
    public JSONArray getComponentConfigTemplates(@PathParam("componentId") ComponentParam componentParam)
                                                       throws Exception {
        Component component = componentParam.getValue();

        List<ConfigTemplate> configTemplates = getConfigTemplateFactory().getConfigTemplatesForComponent(component);
        // An empty formatter array leaves the output to ConfigTemplateResource's default view.
        return new ConfigTemplateResource().toJSON(configTemplates, new JSONOutputFormatter[0]);
    }
    
    /**
     * Returns only active processes that the current user can execute for this component, rendered
     * with the ALL output type.
     */
    @GET
    @Path("/{componentId}/executableProcesses")
    @Produces("application/json")
    public JSONArray getExecutableComponentProcesses(@PathParam("componentId") ComponentParam componentParam) 
                                                    throws Exception {
        Component component = componentParam.getValue();
        
        JSONArray componentProcessJsonArray = new JSONArray();
        List<ComponentProcess> componentProcesses = component.getActiveComponentProcessList();
        for (ComponentProcess componentProcess : componentProcesses) {
        
            if (componentProcess.userCanExecute(component)) {
                componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess, JSONOutputType.ALL));
            }
        }
        return componentProcessJsonArray;
    }
    
    /**
     * Copies the process with the given id into this component. validateCopy runs first, so a
     * process that cannot be copied throws before anything is created. The new process is returned
     * in the default toJSON view.
     */
    @GET
    @Path("/{componentId}/pasteProcess/{copyComponentProcessId}")
    @Produces("application/json")
    public JSONObject pasteComponentProcess(
            @PathParam("componentId") ComponentParam componentParam,
            @PathParam("copyComponentProcessId") UUID copyComponentProcessId) throws Exception {

        Component component = componentParam.getValue();

        ComponentProcess copyComponentProcess =
                getComponentProcessFactory().getComponentProcessForId(copyComponentProcessId);

        copyComponentProcess.validateCopy();
        ComponentProcess newProcess = getComponentProcessFactory().createComponentProcess(
                component, copyComponentProcess);
        
        return ComponentProcessResource.getInstance().toJSON(newProcess);
    }
    
    /**
     * Unlike the executable list, this one starts from getComponentProcessList and keeps every
     * process that takes a version, with no permission filter.
     */
    @GET
    @Path("/{componentId}/processesWithVersion")
    @Produces("application/json")
    public JSONArray getComponentProcessesWithVersion(@PathParam("componentId") ComponentParam componentParam) 
                                                    throws Exception {
        Component component = componentParam.getValue();
        
        JSONArray componentProcessJsonArray = new JSONArray();
        List<ComponentProcess> componentProcesses = component.getComponentProcessList();
        for (ComponentProcess componentProcess : componentProcesses) {
        
            if (componentProcess.isTakesVersion()) {
                componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess, JSONOutputType.ALL));
            }
        }
        return componentProcessJsonArray;
    }
    
    /**
     * Returns the newest version whose status names include every requested name, or null when
     * none does. An absent statuses parameter binds as an empty list, which matches the newest
     * version. Names are compared exactly, so case matters.
     */
    @GET
    @Path("/{componentId}/versionByStatuses")
    @Produces("application/json")
    public JSONObject getMostRecentComponentVersionByStatus(
            @PathParam("componentId") ComponentParam componentParam,
            @QueryParam("statuses") List<String> desiredStatusNames) throws Exception {
        Component component = componentParam.getValue();

        JSONObject result = null;
        List<Version> versionList = component.getVersionList();
        
        // Sort the list by created time, newest first
        Collections.sort(versionList, new Comparator<Version>() {
            @Override
            public int compare(Version o1, Version o2) {
                if (o1.getCreatedTime() < o2.getCreatedTime()) {
                    return 1;
                }
                else if (o1.getCreatedTime() > o2.getCreatedTime()) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
        });
        
        for (final Version version : versionList) {
            final List<String> versionStatusNames = new ArrayList<>();
            for (VersionStatus vs : version.getStatusList()) {
                versionStatusNames.add(vs.getStatus().getName());
            }
            if (versionStatusNames.containsAll(desiredStatusNames)) {
                result = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC, JSONOutputType.LINKED);
                break;
            }
        }
        return result;
    }
    
    /**
     * Takes a multipart upload in the part named file, bound both as text and as a body part so
     * that the part's media type can be inspected. YAML is recognised from the import content-type
     * header or from that media type, and translated to JSON before parsing. The JSON result is
     * HTML-escaped and wrapped in a textarea, which keeps its text intact as element content in a
     * text/html response.
     */
    @POST
    @Path("/upgrade")
    @Consumes("multipart/form-data")
    @Produces("text/html")
    public String upgradeComponent(@FormDataParam("file") String input, @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType,
            @QueryParam("upgradeType") ComponentTemplateUpgradeType type, 
            @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {
        if (yaml.isYaml(importContentType) || (fileDetail != null && yaml.isYaml(fileDetail.getMediaType()))) {
            input = yaml.translateYamlToJson(input);
        }

        String result = upgradeComponents(input, type, processUpgradeType);
        return "<textarea>" + StringEscapeUtils.escapeHtml(result) + "</textarea>";
    }
    
    /**
     * Same upload handling as upgradeComponent, but the payload goes through importComponents,
     * which never updates an existing component.
     */
    @POST
    @Path("/import")
    @Consumes("multipart/form-data")
    @Produces("text/html")
    public String importComponent(     
            @FormDataParam("file") String input,
            @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType,
            @QueryParam("upgradeType") ComponentTemplateUpgradeType type, 
            @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType)
                    throws Exception {
        if (yaml.isYaml(importContentType) || (fileDetail != null && yaml.isYaml(fileDetail.getMediaType()))) {
            input = yaml.translateYamlToJson(input);
        }

        String result = importComponents(input, type, processUpgradeType);
        return "<textarea>" + StringEscapeUtils.escapeHtml(result) + "</textarea>";
    }
    
    /**
     * The first value of the input decides its shape. An array sends each element through
     * createOrUpgrade with upgrade allowed and returns {"components": [...], "status": "ok"}. A
     * single object returns that component's JSON with status ok added. Any JSONException becomes
     * a "Bad JSON format" TranslatableException. Every failure goes through createImportError with
     * the result built so far.
     */
    private String upgradeComponents(String input, ComponentTemplateUpgradeType type, 
                                     ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();

        
        JSONTokener tokener = new JSONTokener(input);
        Object jsonClass = tokener.nextValue();
        try {
            if (jsonClass instanceof JSONArray) {  // Array of components
                JSONArray componentsJson = new JSONArray(input);
                // All values are checked for decryptability before any component is touched, so
                // one undecryptable value rejects the whole upload.
                ImportExportHelper.assertAllValuesCanBeDecrypted(componentsJson);
                
                for (int i = 0; i < componentsJson.length(); i++) {
                    JSONObject upgradedComponentJson = createOrUpgrade(componentsJson.getJSONObject(i), type, 
                                                            processUpgradeType, true);
                    resultArray.put(upgradedComponentJson);
                }
                
                result.put("components", resultArray);
                result.put("status", "ok");
            } else if (jsonClass instanceof JSONObject) {  // Single Component
                JSONObject componentJson = new JSONObject(input);
                ImportExportHelper.assertAllValuesCanBeDecrypted(componentJson);
                
                // For a single object, the result is replaced by the component's own JSON, so the
                // status sits next to the component fields.
                result = createOrUpgrade(componentJson, type, processUpgradeType, true);
                
                result.put("status", "ok");
            } else {
                throw new TranslatableException("Bad JSON Format");
            }
         } catch (JSONException je) {
            throw createImportError(result, new TranslatableException("Bad JSON format", je));
         } catch (Exception e) {
            throw createImportError(result, e);
         }
            
        return result.toString(4);
    }
    
    /**
     * Differs from upgradeComponents only in the create path. Array elements go through
     * createOrUpgrade with doUpgrade false, and a single object goes straight to
     * createComponentFromJSON. Both reject a name that already exists.
     */
    private String importComponents(String input, ComponentTemplateUpgradeType type, 
            ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();

        
        JSONTokener tokener = new JSONTokener(input);
        Object jsonClass = tokener.nextValue();
        try {
            if (jsonClass instanceof JSONArray) {              // Array of components
                JSONArray componentsJson = new JSONArray(input);
                ImportExportHelper.assertAllValuesCanBeDecrypted(componentsJson);
                
                for (int i = 0; i < componentsJson.length(); i++) {
                    JSONObject createdComponentJson = createOrUpgrade(componentsJson.getJSONObject(i), type,
                            processUpgradeType, false);
                    resultArray.put(createdComponentJson);
                }
                
                result.put("components", resultArray);
                result.put("status", "ok");
            } else if (jsonClass instanceof JSONObject) {           // Single Component
                JSONObject componentJson = new JSONObject(input);
                ImportExportHelper.assertAllValuesCanBeDecrypted(componentJson);
                
                result = createComponentFromJSON(componentJson, type, processUpgradeType);
                result.put("status", "ok");
            } else {
                throw new TranslatableException("Bad JSON Format");
            }
         } catch (JSONException je) {
            throw createImportError(result, new TranslatableException("Bad JSON format", je));
         } catch (Exception e) {
            throw createImportError(result, e);
         }
            
        return result.toString(4);
    }
    
    /**
     * With doUpgrade true, a name that does not resolve to an existing component falls back to
     * creation, so upgrade uploads can also add new components. With doUpgrade false, it always
     * creates, and createComponentFromJSON rejects an existing name.
     */
    private JSONObject createOrUpgrade(JSONObject input, ComponentTemplateUpgradeType tempType, 
            ProcessResource.ProcessUpgradeType procType, boolean doUpgrade) throws Exception {
        
        if (doUpgrade) {
            String name = JSONUtilities.getStringFromJsonObject(input, "name");
            Component comp = getComponentFactory().getComponentForName(name);
            if (comp == null) {
                doUpgrade = false;
            }
        }
        
        JSONObject result;
        
        if (doUpgrade) {
            result = upgradeComponentFromJSON(input, tempType, procType);
        } else {
            result = this.createComponentFromJSON(input, tempType, procType);
        }
        
        return result;
    }
    
    /**
     * Rejects a duplicate name and then passes a null component to createComp0, which is what puts
     * that method into create mode.
     */
    private JSONObject createComponentFromJSON(JSONObject inputJson, ComponentTemplateUpgradeType templateUpgradeType, 
                                           ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        
        Component comp = getComponentFactory().getComponentForName(name);
        if (comp != null) {
            throw new TranslatableException("Component already exists with name: %s", name);
        }
        
        return createComp0(inputJson, templateUpgradeType, processUpgradeType, comp);
        
    }
    
    /**
     * Delegates with fromImport false; importComponentFromJSON is the caller that passes true.
     */
    private JSONObject createComp0(JSONObject inputJson, ComponentTemplateUpgradeType templateUpgradeType, 
            ProcessResource.ProcessUpgradeType processUpgradeType, Component comp) throws Exception {
        return createComp0(inputJson, templateUpgradeType, processUpgradeType, comp, false);
    }
    
    /**
     * Applies an imported component document to a new component (comp is null) or to an existing
     * one. Generic processes are imported first. The template is resolved before the component is
     * created, because a template-based component is built from it. Properties follow. All listed
     * processes are matched or created before any is updated from its JSON. Config templates come
     * next, then team mappings and tags. The returned BASIC view is taken before mappings and tags
     * are applied.
     */
    private JSONObject createComp0(JSONObject inputJson, ComponentTemplateUpgradeType templateUpgradeType, 
            ProcessResource.ProcessUpgradeType processUpgradeType, Component comp, boolean fromImport) 
                    throws Exception {
        boolean create = (comp == null);
        
        String name = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(inputJson, "description");
        
        // A name is required only for creation; in update mode the component has already been
        // found by name.
        if (create && name == null) {
            throw new TranslatableException("Name is null");
        }
        
        Boolean importAutomatically = JSONUtilities.getBooleanFromJsonObject(inputJson, "importAutomatically");
        // Boolean.TRUE.equals maps both a missing value and false to false, so these flags are
        // always set explicitly below.
        importAutomatically = Boolean.TRUE.equals(importAutomatically);
        
        Boolean useVfs = JSONUtilities.getBooleanFromJsonObject(inputJson, "useVfs");
        useVfs = Boolean.TRUE.equals(useVfs);
        
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(inputJson, "cleanupDaysToKeep");
        // Missing cleanup settings become 0, so on an upgrade a document without these keys resets
        // them rather than keeping the current values.
        if (cleanupDaysToKeep == null) {
            cleanupDaysToKeep = 0;
        }
        
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(inputJson, "cleanupCountToKeep");
        if (cleanupCountToKeep == null) {
            cleanupCountToKeep = 0;
        }
        
        Version.VersionType type = JSONUtilities.getEnumFromJsonObject(inputJson, Version.VersionType.class, "defaultVersionType");
        String sourceConfigPluginName = JSONUtilities.getStringFromJsonObject(inputJson, "sourceConfigPluginName");
        // The plugin is resolved by name to its latest registered version, so the newest plugin on
        // this server is used whatever version produced the export.
        SourceConfigPlugin sourceConfigPlugin = getSourceConfigPluginFactory().
                getLatestPluginForName(sourceConfigPluginName);
        
        Map<String,String> sourceConfigProperties = new HashMap<String, String>();  // not imported from json
        
        // import generic processes first
        JSONArray genericProcArray = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "genericProcesses");
        if (genericProcArray != null) {
            for (int i = 0; i < genericProcArray.length(); i++) {
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);
                // Each generic process is imported according to processUpgradeType, with the whole
                // component document passed along.
                ProcessResource.getInstance().importProcessForUpgradeType(processUpgradeType, genericProcObject, inputJson);
            }
        }
        
        ComponentTemplate compTemp = null;
        JSONObject templateJson = JSONUtilities.getJsonObjectFromJsonObject(inputJson, "componentTemplate");
        if (templateJson != null) {
            // Whether the template is failed on, reused, upgraded or copied is decided by
            // templateUpgradeType in importComponentTemplate.
            compTemp = importComponentTemplate(name, templateJson, templateUpgradeType, processUpgradeType, 
                    sourceConfigPlugin, sourceConfigProperties);
        
            if (create) {
                // A new component is secured at creation from the document's teamMappings. An
                // existing one receives its mappings later through saveTeamMappings.
                SecurityResource resource = createSecurityResource(Component.class, getComponentFactory(), inputJson, "teamMappings", name, true);
            
                comp = getComponentFactory().createComponentFromTemplate(name, compTemp, sourceConfigPlugin,
                        sourceConfigProperties, resource);
                comp.setComponentTemplateVersion(-1);
            } else if (!compTemp.equals(comp.getComponentTemplate())) {
                comp.setComponentTemplate(compTemp);
            }
        } else if (create) {
            SecurityResource resource = createSecurityResource(Component.class, getComponentFactory(), inputJson,
                    "teamMappings", name);
            comp = getComponentFactory().createComponent(name, sourceConfigPlugin, sourceConfigProperties, resource);
            // The component type is read only when creating a component without a template.
            // Template-based creations and upgrades leave the type as it is.
            Component.ComponentType componentTypeName =  JSONUtilities.getEnumFromJsonObject(inputJson, Component.ComponentType.class, "componentType");
            if (componentTypeName == null) {
                componentTypeName = Component.ComponentType.STANDARD; // to avoid null
            }
            comp.setComponentType(componentTypeName);
        }

        // Runs in both create and update mode, so on upgrade the plugin named in the document
        // replaces the current one.
        comp.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);

        PropSheetGroup propSheetGroup = comp.getPropSheetGroup();
        JSONObject propSheetGroupJson = JSONUtilities.getJsonObjectFromJsonObject(inputJson, "propSheetGroup");
        if (propSheetGroupJson != null) {
            List<String> excludePropSheetNames = new ArrayList<String>();
            excludePropSheetNames.add("code_station");  // don't import the code_station sheet
            importPropSheetGroup(propSheetGroup, propSheetGroupJson, excludePropSheetNames);
        }
        
        // Description and flags are written even when absent, so a missing description becomes
        // null on upgrade.
        comp.setDescription(description);
        comp.setImportAutomatically(importAutomatically);
        comp.setUseVfs(useVfs);
        // A missing or unknown defaultVersionType keeps the component's current default.
        if (type != null) {
            comp.setDefaultVersionType(type);
        }
        comp.setCleanupDaysToKeep(cleanupDaysToKeep);
        comp.setCleanupCountToKeep(cleanupCountToKeep);
        
        PropSheetDef envPropSheetDef = comp.getEnvironmentPropSheetDef();
        JSONArray envPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "envPropDefs");
        // Null or empty arrays are skipped, so an upgrade document without property definitions
        // leaves the existing ones untouched.
        if (envPropDefsJsonArray != null && envPropDefsJsonArray.length() != 0) {
            importPropertyDefs(envPropSheetDef, envPropDefsJsonArray, false);
        }
        
        PropSheetDef resPropSheetDef = comp.getResourcePropSheetDef();
        JSONArray resPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "resPropDefs");
        if (resPropDefsJsonArray != null && resPropDefsJsonArray.length() != 0) {
            importPropertyDefs(resPropSheetDef, resPropDefsJsonArray, create);
        }
        
        PropSheetDef versionPropSheetDef = comp.getVersionPropSheetDef();
        JSONArray versionPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "versionPropDefs");
        if (versionPropDefsJsonArray != null && versionPropDefsJsonArray.length() != 0) {
            importPropertyDefs(versionPropSheetDef, versionPropDefsJsonArray, create);
        }

        PropSheet customPropSheet = comp.getCustomPropSheet();
        JSONObject customPropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(
                inputJson, create ? "propSheet" : "custom");
        if (customPropSheetJson != null) {
            importPropSheet(customPropSheet, customPropSheetJson);
        }
        else {
            // try the alternates
            customPropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(
                    inputJson, create ? "custom" : "propSheet");
            if (customPropSheetJson != null) {
                importPropSheet(customPropSheet, customPropSheetJson);                
            }
        }
        
        // The template property sheet is imported only on update, from the "template" key.
        if (!create) {
            PropSheet templatePropSheet = comp.getTemplatePropSheet();
            JSONObject templatePropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(inputJson, "template");
            if (templatePropSheetJson != null) {
                importPropSheet(templatePropSheet, templatePropSheetJson);
            }
        }
        
        JSONArray procsJson = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "processes");
        
        Map<ComponentProcess, JSONObject> procMap = new HashMap<ComponentProcess, JSONObject>();
        Set<String> templateProcessNames = new HashSet<String>();
        // Names of the template's processes are collected so that a component process with the
        // same name can be renamed instead of clashing.
        if (compTemp != null) {
            List<ComponentProcess> templateProcessList = compTemp.getComponentProcessList();
            for (ComponentProcess templateProcess : templateProcessList) {
                templateProcessNames.add(templateProcess.getName());
            }
        }
        if (procsJson != null) {
            for (int i = 0; i < procsJson.length(); i++) {
                JSONObject procJsonObj = procsJson.getJSONObject(i);
                // checkDuplicatedName may rename the process inside procJsonObj; the lookup and
                // update below then use the new name.
                checkDuplicatedName(templateProcessNames, procJsonObj);
                
                ComponentProcess thisProc = getOrCreateProcess(procJsonObj, comp);
                procMap.put(thisProc, procJsonObj);
            }
        }
        
        // Updates run only after every listed process exists. HashMap iteration means they run in
        // no particular order.
        for (Map.Entry<ComponentProcess, JSONObject> ent : procMap.entrySet()) {
            updateProcessFromJson(ent.getValue(), ent.getKey(), false);
        }
        
        JSONArray confTempsJson = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "configTemplates");
        if (confTempsJson != null) {
            for (int i = 0; i < confTempsJson.length(); i++) {
                // Each config template in the document is imported onto the component that was
                // just created or updated.
                ConfigTemplateResource.getInstance().importConfigTemplate(confTempsJson.getJSONObject(i), comp);
            }
        }
        

        // The result is taken here, so it does not reflect the team mappings and tags applied
        // below.
        JSONObject result = toJSON(comp, JSONOutputType.BASIC);
        JSONArray teams = inputJson.optJSONArray("teamMappings");
        
        // New components already received their mappings at creation, so only existing ones are
        // updated here.
        if (teams != null && !create) {
            this.saveTeamMappings(comp, teams);
        }
        
        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "tags");
        if (tagsJson != null && tagsJson.length() > 0) {
            TagResource tagResource = new TagResource();
            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJson = tagsJson.getJSONObject(i);
                // importTag resolves or creates the tag described by the JSON, and the tag it
                // returns is attached to the component.
                comp.addTag(tagResource.importTag(tagJson));
            }
        }
        
        return result;
    }
    
    /**
     * Requires that a component with the document's name already exists, then applies the document
     * to it in update mode.
     */
    private JSONObject upgradeComponentFromJSON(JSONObject submittedJson, 
            ComponentTemplateUpgradeType templateUpgradeType, ProcessResource.ProcessUpgradeType processUpgradeType) 
                                 throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        
        Component comp = getComponentFactory().getComponentForName(name);
        if (comp == null) {
            throw new TranslatableException("Could not find existing component with name: %s", name);
        }
        
        return createComp0(submittedJson, templateUpgradeType, processUpgradeType, comp);
    }
    
    /**
     * Public single-component entry point. isUpgrade decides whether the name must already exist
     * (true) or must not (false). Unlike createOrUpgrade, it never switches mode by itself.
     */
    public JSONObject importComponentFromJSON(JSONObject submittedJson, boolean isUpgrade, 
            ComponentTemplateUpgradeType upgradeType, ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        Component comp = getComponentFactory().getComponentForName(name);
        
        if (comp == null && isUpgrade) {
            throw new TranslatableException("Could not find existing component with name: %s", name);
        }
        if (comp != null && !isUpgrade) {
            throw new TranslatableException("Component already exists with name: %s", name);
        }
        
        return createComp0(submittedJson, upgradeType, processUpgradeType, comp, true);
    }
    
    /**
     * Processes are matched by name within the component. A missing one is created empty and
     * filled in later by updateProcessFromJson.
     */
    private ComponentProcess getOrCreateProcess(final JSONObject submittedJson, final Component component) {
        final String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        final ComponentProcessFactory factory = getComponentProcessFactory();
        ComponentProcess componentProcess = factory.getComponentProcessForName(component, name);
        if (componentProcess == null) {
            componentProcess = factory.createComponentProcess(component, name);
        }
        return componentProcess;
    }
    
    private void updateProcessFromJson(JSONObject submittedJson, ComponentProcess componentProcess, 
                                       boolean isUpgrade) throws Exception {
        final ComponentProcessResource processResource = ComponentProcessResource.getInstance();
        processResource.updateProcessFromJson(submittedJson, componentProcess, isUpgrade);
    }
    
    /**
     * The sheet definition's dirty flag is reset before PropDefResource writes the definitions.
     */
    private void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade) throws JSONException {
        setupTriggerForPermissionCheckIfNecessary(sheetDef, propDefJson);
        PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
    }
    
    /**
     * The property array is read only to decide whether to reset the dirty flag; PropSheetResource
     * imports the whole sheet JSON.
     */
    private void importPropSheet(PropSheet propSheet, JSONObject propSheetJson) throws Exception {
        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(propSheetJson, "properties");
        setupTriggerForPermissionCheckIfNecessary(propSheet, props);
        PropSheetResource.getInstance().importPropSheet(propSheet, propSheetJson);
    }
    
    /**
     * For each existing sheet in the group, finds the document entry with the same name. If that
     * entry carries properties, the sheet's dirty flag is cleared. Sheets without a matching entry
     * are left alone. The actual import, including the exclusion list, is done by
     * PropSheetGroupResource after every sheet has been prepared.
     */
    private void importPropSheetGroup(PropSheetGroup propSheetGroup, JSONObject propSheetGroupJson, List<String> excludePropSheetNames) throws Exception {
    	
    	for (final PropSheet propSheet : propSheetGroup.getPropSheetSet()) {
    		
    		JSONArray json = JSONUtilities.getJsonArrayFromJsonObject(propSheetGroupJson, "propSheets");
    		
    		if (json != null){
    			
    			for (int i = 0; i < json.length(); i++) {
    				
    				JSONObject propSheetJson = json.getJSONObject(i);
    				
    				if (propSheet.getName().equals(JSONUtilities.getStringFromJsonObject(propSheetJson, "name"))) {
    					
    					JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(propSheetJson, "properties");
    					setupTriggerForPermissionCheckIfNecessary(propSheet, props);
    					
    				}
    				
    			}
    		}
    	}
    	
        PropSheetGroupResource.getInstance().importPropSheetGroup(propSheetGroup, propSheetGroupJson, excludePropSheetNames);
    } 
    
    /**
     * Resets the dirty flag only when properties will be written, so the import that follows is
     * what marks the object changed. A null or empty array leaves the flag as it is.
     */
    private void setupTriggerForPermissionCheckIfNecessary(Persistent p, JSONArray propsArray) {
        if (propsArray != null && propsArray.length() > 0) {
            p.getPersistenceData().setDirty(false);
        }
    }
    
    /**
     * A PUT to the collection root saves a component through ComponentCLIHelper, the same code the
     * CLI uses.
     */
    @PUT
    @Produces("application/json")
    public JSONObject saveComponent(final String input) throws Exception {
        return ComponentCLIHelper.getInstance().saveComponent(input);
    }
    
    /**
     * Validates a single component process run and then submits it. The body needs environmentId,
     * resourceId and componentProcessId, plus versionId when the process takes a version. The
     * process is taken as a draft when the environment uses drafts for this component. Otherwise
     * it is looked up in the component template first, then in the component.
     * externalSecretStoreProperties are passed separately from the process properties.
     */
    @PUT
    @Path("/{componentId}/runProcess")
    @Produces("application/json")
    public JSONObject runComponentProcess(
            @PathParam("componentId") ComponentParam componentParam, final String input)
            throws Exception {
        
        Component component = componentParam.getValue();
        JSONObject json = new JSONObject(input);

        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(json, "environmentId");
        if (environmentId == null) {
            throw new TranslatableException("environmentId is required.");
        }
        
        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);

        UUID resourceId = JSONUtilities.getUUIDFromJsonObject(json, "resourceId");
        if (resourceId == null) {
            throw new TranslatableException("resourceId is required.");
        }
        
        final Resource resource =
                getResourceFactory().getResourceForId(resourceId);
        // The resource must be mapped to this component in this environment, so a run cannot
        // target an unrelated resource.
        if (!environment.doesComponentHaveResource(component, resource)) {
            throw new TranslatableException("The specified application environment"
                    + " does not contain the specified resource for this component.");
        }
        
        UUID componentProcessId = JSONUtilities.getUUIDFromJsonObject(json, "componentProcessId");

        if (componentProcessId == null) {
            throw new TranslatableException("componentProcessId is required.");
        }
        final Boolean shouldUseDraft = environment.shouldUseDraftForComponent(component);
        final ComponentTemplate template = component.getComponentTemplate();
        ComponentProcess componentProcess;
        // In draft mode, a template process draft is refused when the component is locked to a
        // specific template version, because the draft would not match that version.
        if (shouldUseDraft) {
            
            componentProcess = getComponentProcessFactory()
                .getDraftComponentProcessForId(componentProcessId);
            if (componentProcess.getComponentTemplateId() != null
                    && component.isComponentTemplateVersionLocked()) {
                throw new TranslatableException(
                    "Cannot deploy a component template process draft for a component locked to a specific version of the component template");
            }
        }
        else if (template == null) {
            componentProcess = getComponentProcessFactory()
                .getComponentProcessForId(component, componentProcessId);
        }
        else {
            componentProcess = getComponentProcessFactory()
                .getComponentProcessForId(template, componentProcessId);
            if (componentProcess == null) {
                // if the component process is not found in the template, try the component
                componentProcess = getComponentProcessFactory()
                    .getComponentProcessForId(component, componentProcessId);
            }
        }
        // A deleted required role gets its own message, because there is no role name to report.
        if (!componentProcess.userCanExecute(component)) {
            Role requiredRole = FactoryLookup.getRoleFactory()
                .getRoleById(componentProcess.getRequiredRoleId());
            if (requiredRole == null) {
                throw new TranslatableException(
                    "The required role for the component process %s has been deleted."
                    + " The process configuration must be updated before the process can be run.",
                    componentProcess.getName());
            }
            else {
                throw new TranslatableException(
                    "Running the Component Process: %s requires the Role: %s",
                    componentProcess.getName(),
                    FactoryLookup.getRoleFactory()
                        .getRoleById(componentProcess.getRequiredRoleId())
                        .getName());
            }
        }
        
        Version version = null;
        final boolean processTakesVersion = componentProcess.isTakesVersion();
        // Only processes that take a version read versionId. That version's property sheet
        // definitions are locked for the deployment before the request is built.
        if (processTakesVersion) {
            UUID versionId = JSONUtilities.getUUIDFromJsonObject(json, "versionId");
            getDeployConfigFactory();
            version = FactoryLookup.getVersionFactory().getVersionForId(versionId);
            FactoryLookup.getVersionFactory().lockVersionPropSheetDefsForDeployment(version);
        }

        // Draft runs read their values from draftProperties instead of properties.
        String propertiesObjectName = "properties";
        if (shouldUseDraft) {
            propertiesObjectName = "draftProperties";
        }
        final JSONObject  submittedProperties =
                JSONUtilities.getJsonObjectFromJsonObject(json, propertiesObjectName);
        // Required properties are checked before the values are copied, so a run missing one fails
        // before anything is submitted.
        assertRequiredPropertiesFilled(componentProcess, submittedProperties);

        Map<String, String> properties = new HashMap<String, String>();

        // Every submitted value is read with getString, so all values reach the request as
        // strings.
        Iterator<?> submittedPropertyIterator = submittedProperties != null
                ? submittedProperties.keys() : Collections.emptyIterator();
        while (submittedPropertyIterator.hasNext()) {
            String propertyName = (String)submittedPropertyIterator.next();
            String propValue = submittedProperties.getString(propertyName);
            properties.put(propertyName, propValue);
        }
        
        Map<String, String> spm = new HashMap<String, String>();
        // A missing externalSecretStoreProperties object leaves an empty map.
        JSONObject secrets = JettisonUtils.INSTANCE.optObject(json, "externalSecretStoreProperties");
        if (secrets != null) {
        	Iterator<?> secretsIterator = secrets.keys();
        	while (secretsIterator.hasNext()) {
        		String propertyName = (String)secretsIterator.next();
        		String propValue = secrets.getString(propertyName);
        		spm.put(propertyName, propValue);
        	}
        }
        
        try {
            final JSONObject result = submitComponentProcessRequest(component, componentProcess, environment, resource,
                    version, properties, spm);
            return result;
        } catch (UCDLicenseException e) {
            throw new TranslatableException(e.getMessage(), e);
        } catch (SecurityException e) {
            log.debug("User had insufficient permissions to execute process", e);
            throw new TranslatableException(e.getMessage(), e);
        }
    }

    /**
     * Example: a process named deploy with required properties a and b both missing fails with
     * "Component process deploy is missing required fields: a, b".
     */
    private void assertRequiredPropertiesFilled(ComponentProcess componentProcess,
                                                JSONObject givenProperties) throws Exception {
        final List<String> missingProperties =
                getComponentProcessFactory()
                        .getMissingRequiredProcessProperties(componentProcess, givenProperties);
        if (!missingProperties.isEmpty()) {
            throw new TranslatableException(
                    "Component process %s is missing required fields: %s",
                    componentProcess.getName(),
                    StringUtils.join(missingProperties, ", "));
        }
    }

    /**
     * Builds and submits the request spec and returns {"requestId": ...}. Resource membership and
     * userCanExecute are checked by runComponentProcess, not here; this method itself runs only
     * validateEnvironmentForComponentProcessRequest. The user's maintenance-mode override and the
     * external secret properties are copied into the builder.
     */
    public JSONObject submitComponentProcessRequest(Component component, 
    		ComponentProcess componentProcess, Environment environment, 
    		Resource resource, Version version, Map<String, String> properties, Map<String, String> ess) throws Exception {
        SecurityUser user = UserLookup.getUser();
        ComponentProcessRequestSpecBuilder builder = new ComponentProcessRequestSpecBuilder();
        builder.setUser(user);
        builder.setComponent(component);
        builder.setCompProc(componentProcess);
        builder.setEnvironment(environment);
        builder.setResource(resource);
        builder.setVersion(version);
        builder.setOverrideMaintenanceMode(user.getOverrideMaintenanceMode());
        builder.setExternalSecretProperties(ess);

        // find the properties to fill in
        PropSheetDefTree unfilledProperties = componentProcess.getUnfilledProperties();
        
        // if an environment has an ext. approval process, volunteer it for inst. var. override 
        if (environment != null && environment.getExternalApprovalProcess() != null) {
            PropSheetDefTree extTree = 
                    new PropSheetDefTree(environment.getExternalApprovalProcess().getName(), 
                                         environment.getExternalApprovalProcess().getPropSheetDef());
            // Merging the approval process's tree means its properties are resolved and set on the
            // request alongside the component process properties.
            unfilledProperties.addPropSheetDefTree(extTree);
        }
        
        // resolve maps the submitted values onto the unfilled property tree, so the request gets
        // one value for each property in the tree.
        Map<String, String> requestProperties = unfilledProperties.resolve(properties);
        for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
            String name = requestProperty.getKey();
            boolean secure = unfilledProperties.isPropertySecure(name);
            String value = requestProperty.getValue();
            // A secure property submitted as the mask "****" falls back to its prop def default,
            // so a client that echoes a masked value back does not store literal asterisks. For
            // example, a secure property pw with default x and submitted value **** is sent as x.
            if (secure && StringUtils.equals(value, "****")) {
                value = unfilledProperties.getPropDef(name).getDefaultValue();
            }
            
            builder.setProperty(name, value, secure);
        }

        // Environment checks run after the properties are set but before the spec is built, so a
        // rejected environment submits nothing.
        validateEnvironmentForComponentProcessRequest(environment);
        //If activity.app.request.id is set as a property of the process,
        //that application process request becomes the parent of this request.
        final String applicationProcessRequestId = properties.get("activity.app.request.id");
        if (applicationProcessRequestId != null && applicationProcessRequestId.length() > 0) {
        	final ApplicationProcessRequest applicationProcessRequest = getDeployRuntimeFactory().getApplicationProcessRequest(UUIDUtil.fromString(applicationProcessRequestId));
        	builder.setParentAppProcRequest(applicationProcessRequest);
        }
        // The request id is read from the spec before submission so that it can be returned to the
        // caller.
        final ComponentProcessRequestSpec spec = builder.build();
        final UUID requestId = spec.getRequestId();
        DeployService.getInstance().submitComponentProcessRequestSpec(spec);

        JSONObject result = new JSONObject();
        result.put("requestId", requestId);
        
        return result;
    }

    /**
     * The user must be allowed to run component processes on the environment's application.
     * Environments that require a snapshot never accept single process runs. Environments that
     * require approvals have them asserted through DeployService.
     */
    void validateEnvironmentForComponentProcessRequest(Environment environment) {
        Application application = environment.getApplication();
        application.assertAction("Run Component Processes");

        if (environment.isRequireSnapshot()) {
            throw new TranslatableException("Cannot run a single component process on an environment that requires a snapshot.");
        }
        else if (environment.isRequireApprovals()) {
            DeployService.getInstance().assertApproval(environment);
        }
    }
    
    @DELETE
    @Path("/{componentId}")
    @Produces("application/json")
    public void deleteComponent(@PathParam("componentId") ComponentParam componentParam) {
        Component component = componentParam.getValue();

        // Single-component counterpart of deleteComponents; ComponentParam resolves the path
        // segment before deletion.
        getComponentFactory().deleteComponent(component);
    }

    /**
     * Lets SecuredResource load the secured component by id for its permission and team handling.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getComponentFactory().getComponentForId(id);
    }

    /**
     * Edits one property of the sheet that belongs to the component's source config plugin. The
     * sheet is found in the component's prop sheet group under the name of the plugin's component
     * prop sheet def. The body is read as text and parsed as JSON, then
     * PropSheetResource.updatePropValue applies it.
     */
    @PUT
    @Path("/{componentId}/updateSourceConfigProperties/{propertyName}")
    @Produces("application/json")
    public JSONObject upDateSourceConfigProperties(
            @PathParam("componentId") ComponentParam componentParam,
            @PathParam("propertyName") final String propName, final String input)
            throws Exception {

        JSONObject submittedJson = new JSONObject(IO.readText(IO.reader(input)));
        Component component = componentParam.getValue();
        SourceConfigPlugin plugin = component.getSourceConfigPlugin();
        PropSheet propSheet = component.getPropSheetGroup().getPropSheet(plugin.getComponentPropSheetDef().getName());
        PropSheetParam propSheetParam = new PropSheetParam(propSheet);

        JSONObject result = (new PropSheetResource()).updatePropValue(
                propSheetParam, propName, submittedJson);
        
        return result;
    }

    /**
     * Lists each version number of the component's template together with its commit time, read
     * with system-user rights rather than the caller's. A component without a template returns an
     * empty array. The entries follow HashMap order and are not sorted.
     */
    @GET
    @Path("/{componentId}/componentTemplateVersions")
    @Produces("application/json")
    public JSONArray getComponentTemplateVersions(@PathParam("componentId") ComponentParam componentParam) throws Exception {
        Component component = componentParam.getValue();

        JSONArray versions = new JSONArray();

        Map<Integer, Long> timeForVersion = new HashMap<Integer, Long>();
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            UUID templateId = component.getTemplateId();
            if (templateId != null) {
                ComponentTemplate template =
                        getComponentTemplateFactory().getComponentTemplateForId(templateId);
                timeForVersion = 
                        getComponentTemplateFactory().getVersionsAndCommitTimesForPath(template.getPath());
            }
        } finally {
            // Restoring the caller in finally is required; without it, the thread would keep
            // acting as the system user after an exception.
            UserLookup.setUser(user);
        }
        
        for (Map.Entry<Integer, Long> versionEntry : timeForVersion.entrySet()) {
            JSONObject version = new JSONObject();
            version.put("version", versionEntry.getKey());
            version.put("commitTime", versionEntry.getValue());
            versions.put(version);
        }
        
        return versions;
    }

    /**
     * Returns the given version of the component's template, read as the system user with the
     * caller restored afterward. Without a template, the result is an empty object.
     */
    @GET
    @Path("/{componentId}/componentTemplate/{version}")
    @Produces("application/json")
    public JSONObject getComponentTemplate(
            @PathParam("componentId") ComponentParam componentParam,
            @PathParam("version") Integer version) throws Exception {
        Component component = componentParam.getValue();

        JSONObject result = new JSONObject();

        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            UUID componentTemplateID = component.getTemplateId();
            if (componentTemplateID != null) {
                result = getComponentTemplateResource().getComponentTemplate(componentTemplateID, version);
            }
        } finally {
            UserLookup.setUser(user);
        }
        return result;
    }

    /**
     * Looks the template up by the name inside templateJson, then acts according to upgradeType as
     * described on ComponentTemplateUpgradeType. Every branch that imports passes
     * processUpgradeType on to the template import. The name and sourceConfigPlugin arguments are
     * not read in this method.
     */
    private ComponentTemplate importComponentTemplate(String name, JSONObject templateJson, ComponentTemplateUpgradeType upgradeType, 
                                                      ProcessResource.ProcessUpgradeType processUpgradeType, 
                                                      SourceConfigPlugin sourceConfigPlugin, 
                                                      Map<String, String> sourceConfigProperties) throws Exception {
        String compTempName = JSONUtilities.getStringFromJsonObject(templateJson, "name");
        ComponentTemplate compTemp = getComponentTemplateFactory().restoreComponentTemplateForName(compTempName);
        
        if (compTemp == null) {
            if (ComponentTemplateUpgradeType.FAIL_IF_DOESNT_EXIST.equals(upgradeType)) {
                throw new TranslatableException("Component template with name %s does not exist!", compTempName);
            }
            
            compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(templateJson, false, 
                                                                    processUpgradeType);
        } else {
            switch (upgradeType) {
                case FAIL_IF_EXISTS:
                    throw new TranslatableException("ComponentTemplate with name %s already exists!", compTempName);
                    
                case UPGRADE_IF_EXISTS:
                    compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(templateJson, true, 
                                                                    processUpgradeType);
                    break;
                    
                case USE_EXISTING_IF_EXISTS:
                    break;
                    
                case CREATE_NEW_IF_EXISTS:
                    // A random UUID string is appended with no separator, for example "Web"
                    // becomes "Web" followed by 36 UUID characters. templateJson is changed in
                    // place so that the import uses the new name.
                    compTempName = compTempName + UUID.randomUUID().toString();
                    templateJson.put("name", compTempName);
                    
                    compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(templateJson, false, 
                                                                    processUpgradeType);
                    break;
                    
                default:
                    throw new TranslatableException("Unexpected Component Template Upgrade Type. %s", upgradeType.toString());
            }
        }
        
        return compTemp;
    }

    /**
     * A component process that shares its name with a template process gets "-" and a random UUID
     * appended, for example "deploy" becomes "deploy-<uuid>". The change is made in procJsonObj,
     * so later steps see the new name, and a warning is logged.
     */
    private void checkDuplicatedName(Set<String> templateProcessNames, JSONObject procJsonObj) throws JSONException {
        if (templateProcessNames.contains(procJsonObj.getString("name"))) {
            log.warn("There is both a component process and component template process named: " 
                    + procJsonObj.get("name") + " renaming the process");
            procJsonObj.put("name", procJsonObj.get("name") + "-" + UUID.randomUUID().toString());
        }
    }
    
    /**
     * A null pattern matches everything; otherwise the whole string must match, not just a part of
     * it.
     */
    private boolean matches(Pattern p, String str) {
        return (p == null) || (p.matcher(str).matches());
    }

    /**
     * Returns a new resource on every call; being protected, it can be overridden to supply a
     * different resource.
     */
    protected ComponentTemplateResource getComponentTemplateResource() {
        return new ComponentTemplateResource();
    }
    
    /**
     * These accessors fetch from FactoryLookup on every call instead of caching a factory in a
     * field.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }
    
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
    
    private ConfigTemplateFactory getConfigTemplateFactory() {
        return FactoryLookup.getConfigTemplateFactory();
    }
    
    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }
}
