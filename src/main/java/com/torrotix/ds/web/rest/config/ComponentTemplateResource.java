/*
 * Serves component templates over REST: listing them, reading a stored version and its commit
 * history, saving from editor JSON, exporting a downloadable JSON file, importing or upgrading
 * from JSON or YAML uploads, copying processes in, and deleting. Read endpoints pass templates to
 * the inherited toJSON with a set of output types, and the overridden basic, linked, extended and
 * export builders supply the content for those types. Export and import are paired: getExportJSON
 * writes the keys that importTemplateFromJSON reads back, and the plugin and integration agent
 * travel by name rather than by id. All persistence goes through factories fetched from
 * FactoryLookup on each call, so the only per-instance state is the YAML helper.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.web.filter.yaml.YamlTranslationHelper;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Component.ComponentType;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.ImportConfigurationStrategy;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.web.param.deploy.ComponentTemplateParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.plugin.SourceConfigPluginResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * The secured base class turns ids into templates through restore and getSecuredById, and every
 * endpoint here identifies a template by UUID, sometimes with a version number.
 */
@Path("/deploy/componentTemplate")
public class ComponentTemplateResource extends SecuredResource<ComponentTemplate> {
    @Context
    UriInfo uriInfo;
    /**
     * Converts uploaded YAML to JSON text before parsing in the import and upgrade endpoints; it
     * is final and set once per instance.
     */
    private final YamlTranslationHelper yaml;
    
    /**
     * Builds a fresh instance on every call instead of sharing one, so each caller gets its own
     * YAML helper.
     */
    public static ComponentTemplateResource getInstance() {
        return new ComponentTemplateResource();
    }

    public ComponentTemplateResource() {
        this(new YamlTranslationHelper());
    }
    
    /**
     * Package-private constructor that takes the helper as an argument, so a different
     * YamlTranslationHelper can be supplied.
     */
    ComponentTemplateResource(YamlTranslationHelper yaml) {
        this.yaml = yaml;
        // Calling getClass dereferences the argument, so a null helper fails here with a
        // NullPointerException instead of later during an import.
        yaml.getClass(); 
    }
    
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    /**
     * Builds the BASIC view from the loaded state. Optional keys are left out rather than written
     * as null: sourceConfigPluginName when no plugin name is set, user when there is no creator,
     * and importConfigurationStrategy when it is null or empty.
     */
    @Override
    protected JSONObject getBasicJSON(ComponentTemplate target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", target.getId());
        result.put("securityResourceId", target.getSecurityResourceId());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("path", target.getPersistenceData().getPath());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("ignoreQualifiers", target.getIgnoreQualifiers());
        result.put("importAutomatically", target.getImportAutomatically());
        // A template with no stored type is reported as STANDARD, the same default that both save
        // and import apply when the request omits componentType.
        ComponentType componentType = target.getComponentType();
        if (componentType == null) {
            componentType = ComponentType.STANDARD;
        }
        result.put("componentType", componentType.toString());
        
        String sourceConfigPluginName = target.getSourceConfigPluginName();
        if (sourceConfigPluginName != null) {
            result.put("sourceConfigPluginName", sourceConfigPluginName);
        }
        
        result.put("tags", new TagResource().toJSON(
            target.getTags(), JSONOutputType.BASIC));
        
        result.put("active", target.isActive());
        result.put("created", target.getCreatedTime());

        SecurityUser user = target.getUser();
        if (user != null) {
            result.put("user", user.getDisplayName());
        }
        String importConfigurationStrategy = target.getImportConfigurationStrategy();
        if (StringUtils.isNotEmpty(importConfigurationStrategy)) {
            result.put("importConfigurationStrategy", importConfigurationStrategy);
        }
        return result;
    }

    /**
     * Builds the LINKED view: the commit behind the loaded version is always included, while the
     * source config plugin, integration agent and integration tag appear only when set.
     */
    @Override
    protected JSONObject getLinkedJSON(ComponentTemplate target) throws Exception {
        JSONObject result = new JSONObject();

        // The persistence data holds only a commit reference, which the factory resolves to a
        // Commit so CommitResource can render it.
        Commit commit = getComponentTemplateFactory().getCommit(target
            .getPersistenceData().getCommit());
        result.put("commit", CommitResource.getInstance().toJSON(commit));

        SourceConfigPlugin sourceConfigPlugin = target.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            result.put("sourceConfigPlugin", new SourceConfigPluginResource()
                    .toJSON(sourceConfigPlugin, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }

        Agent integrationAgent = target.getIntegrationAgent();
        if (integrationAgent != null) {
            result.put("integrationAgent", AgentResource.getInstance().toJSON(integrationAgent));
        }

        Tag integrationTag = target.getIntegrationTag();
        if (integrationTag != null) {
            result.put("integrationTag", new TagResource().toJSON(integrationTag));
        }
        return result;
    }

    /**
     * Builds the EXTENDED view. Each property sheet or definition sheet adds its keys only when
     * present, so a template without a resource definition sheet has no resPropSheetDef or
     * resPropDefs keys, while extendedSecurity is always written.
     */
    @Override
    protected JSONObject getExtendedJSON(ComponentTemplate target) throws Exception {
        JSONObject result = new JSONObject();
        
        PropSheet sourceConfigPropSheet = target.getSourceConfigPropSheet();
        if (sourceConfigPropSheet != null) {
            result.put("sourceConfigProperties", PropValueResource.getInstance().toJSON(
                sourceConfigPropSheet.getPropValueList()));
        }
        
        PropSheet templatePropSheet = target.getPropSheet();
        if (templatePropSheet != null) {
            result.put("propValues", PropValueResource.getInstance().toJSON(
               templatePropSheet.getPropValueList()));
            result.put("propSheet", PropSheetResource.getInstance().toJSON(
               templatePropSheet));
        }
        
        PropSheetDef templatePropSheetDef = target.getPropSheetDef();
        if (templatePropSheetDef != null) {
            result.put("propSheetDef", 
                new PropSheetDefResource().toJSON(templatePropSheetDef, JSONOutputType.BASIC));
            result.put("propDefs", PropDefResource.getInstance()
                     .toJSON(templatePropSheetDef.getPropDefList()));
        }

        PropSheetDef templateEnvPropSheetDef = target.getEnvPropSheetDef();
        if (templateEnvPropSheetDef != null) {
            result.put("envPropSheetDef", 
                new PropSheetDefResource().toJSON(templateEnvPropSheetDef, JSONOutputType.BASIC));
            result.put("envPropDefs", PropDefResource.getInstance()
                     .toJSON(templateEnvPropSheetDef.getPropDefList()));
        }

        PropSheetDef resourcePropSheetDef = target.getResourcePropSheetDef();
        if (resourcePropSheetDef != null) {
            result.put("resPropSheetDef", 
                new PropSheetDefResource().toJSON(resourcePropSheetDef, JSONOutputType.BASIC));
            result.put("resPropDefs", PropDefResource.getInstance()
                     .toJSON(resourcePropSheetDef.getPropDefList()));
        }

        result.put("extendedSecurity", getExtendedSecurityJSON(target));
        
        return result;
    }

    /**
     * Builds the file format that importTemplateFromJSON reads back. It starts from the BASIC
     * view, strips the keys tied to this server's copy (id, version counters, creator and creation
     * time), then adds definitions, values, active processes, linked generic processes and team
     * mappings.
     */
    @Override
    protected JSONObject getExportJSON(ComponentTemplate target)
            throws Exception {
        JSONObject result = null;
        
        result = getBasicJSON(target);
        // Overwrites the basic name so a null name exports as an empty string; both the download
        // file name and the name lookup on import come from this key.
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        
        result.remove("id");
        result.remove("versionCount");
        result.remove("version");
        result.remove("readable");
        result.remove("user");
        result.remove("created");

        // Values are written with the EXPORT output type; on import they are read back as name and
        // value pairs under sourceConfigProperties.
        PropSheet sourceConfigPropSheet = target.getSourceConfigPropSheet();
        if (sourceConfigPropSheet != null) {
            result.put("sourceConfigProperties", PropValueResource.getInstance().toJSON(
                    sourceConfigPropSheet.getPropValueList(), JSONOutputType.EXPORT));
        }
        
        PropSheetDef envPropSheetDef = target.getEnvPropSheetDef();
        if (envPropSheetDef != null) {
            result.put("envPropDefs", PropDefResource.getInstance()
                .toJSON(envPropSheetDef.getPropDefList(), JSONOutputType.EXPORT));
        }

        PropSheetDef resourcePropSheetDef = target.getResourcePropSheetDef();
        if (resourcePropSheetDef != null) {
            // Resource definitions use getDirectPropDefList, while the other sheets use
            // getPropDefList, so this key holds only the sheet's own direct definitions.
            result.put("resPropDefs", PropDefResource.getInstance()
                     .toJSON(resourcePropSheetDef.getDirectPropDefList(), JSONOutputType.EXPORT));
        }
        
        PropSheetDef templatePropSheetDef = target.getPropSheetDef();
        if (templatePropSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance()
                     .toJSON(templatePropSheetDef.getPropDefList(), JSONOutputType.EXPORT));
        }
        
        PropSheet propSheet = target.getPropSheet();
        if (propSheet != null) {
            result.put("properties", PropValueResource.getInstance()
                     .toJSON(propSheet.getPropValueList(), JSONOutputType.EXPORT));
        }
        
        // Only active processes are exported, so importing the file never recreates processes that
        // were deactivated here.
        result.put(
            "processes", ComponentProcessResource.getInstance().toJSON(
            target.getActiveComponentProcessList(), JSONOutputType.EXPORT));
        
        JSONArray genericProcessesJson = exportGenericProcesses(target);
        result.put("genericProcesses", genericProcessesJson);
        
        result.put("teamMappings", getTeamMappings(target));

        // The agent is exported by name, not id, because import resolves integrationAgentName
        // through getAgentForName on the receiving server.
        Agent integrationAgent = target.getIntegrationAgent();
        if (integrationAgent != null) {
            result.put("integrationAgentName", integrationAgent.getName());
        }

        Tag integrationTag = target.getIntegrationTag();
        if (integrationTag != null) {
            result.put("integrationTag", new TagResource().toJSON(integrationTag, JSONOutputType.EXPORT));
        }
        return result;
    }

    /**
     * Read access is asserted on every linked generic process before any of them is serialized, so
     * if one assertRead throws, the whole export fails and no partial file is produced.
     */
    private JSONArray exportGenericProcesses(ComponentTemplate target) throws Exception {
        Set<SecuredPersistentProcess> processes = 
            target.getLinkedGenericProcesses();
        
        for (SecuredPersistentProcess proc : processes) {
            proc.assertRead();
        }
        
        return ProcessResource.getInstance().toJSON(
            processes, JSONOutputType.EXPORT);
    }


    /**
     * Accepts only a UUID; any other id type is rejected with an IllegalArgumentException naming
     * its class, so string ids must be parsed before they reach here.
     */
    @Override
    public ComponentTemplate restore(Object id) {
        if (id instanceof UUID) {
            return getComponentTemplateFactory().getComponentTemplateForId((UUID)id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }
    
    /**
     * Lists active templates in BASIC form plus security data.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActiveComponentTemplates() throws Exception {
        // The list is loaded eagerly after the fetch profiles are turned off, and the lambda
        // passed to toResponse only hands back that already loaded list.
        TxManager txMan = UDTxManagerLookup.get();
        txMan.disableBackCompatFetchProfiles();
        List<ComponentTemplate> componentTemplates
            = getComponentTemplateFactory().getAllActiveComponentTemplates();
        
        return toResponse(() -> componentTemplates, null,
                JSONOutputType.BASIC, JSONOutputType.SECURITY);
    }
    
    /**
     * Draws on getAllComponentTemplates rather than the active-only query and renders each
     * template with every output type.
     */
    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllComponentTemplates() throws Exception {
        TxManager txMan = UDTxManagerLookup.get();
        txMan.disableBackCompatFetchProfiles();
        List<ComponentTemplate> componentTemplates
            = getComponentTemplateFactory().getAllComponentTemplates();
        
        return toResponse(() -> componentTemplates, null, JSONOutputType.ALL);
    }
    
    /**
     * Loads one stored version by its number and renders it with every output type.
     */
    @GET
    @Path("/{componentTemplateId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentTemplate(
            @PathParam("componentTemplateId") UUID componentTemplateId, 
            @PathParam("version") Integer version) throws Exception {

        ComponentTemplate componentTemplate = getComponentTemplateFactory().
            getComponentTemplateForId(componentTemplateId, version);
        
        return toJSON(componentTemplate, JSONOutputType.ALL);
    }

    
    /**
     * Serves the export view as a file download. The -1 passed as the version goes to the factory
     * unchanged, and the response sets Cache-Control max-age=0 and a content disposition that
     * names the file after the template.
     */
    @GET
    @Path("/{componentTemplateId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportComponentTemplate(@PathParam("componentTemplateId") UUID componentTemplateId) throws Exception {
        ComponentTemplate componentTemplate = getComponentTemplateFactory().
            getComponentTemplateForId(componentTemplateId, -1);
        JSONObject result = toJSON(componentTemplate, JSONOutputType.EXPORT);
        // Indents the JSON by four spaces per level, so the downloaded file is readable by hand.
        String stringResult = result.toString(4); 
        // The name is URL-encoded as UTF-8, with a space as %20. The same encoded value fills both
        // the plain filename and the UTF-8 filename* parameter.
        String encodedFileName = URLEncoder.encode(result.getString("name") + ".json", StandardCharsets.UTF_8)
                .replace("+", "%20");
        return Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\"" + encodedFileName 
                    + "\"; filename*=UTF-8''" + encodedFileName)
                .build(); 
    }

    /**
     * Returns one BASIC plus LINKED entry per commit, each loaded as the template stood at that
     * commit.
     */
    @GET
    @Path("/{componentTemplateId}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentTemplateVersions(
            @PathParam("componentTemplateId") UUID componentTemplateId) throws Exception {
        
        ComponentTemplate componentTemplate = getComponentTemplateFactory()
            .getComponentTemplateForId(componentTemplateId);

        JSONArray result = new JSONArray();
        
        List<Commit> commits = getComponentTemplateFactory().getCommits(componentTemplate);
        // The commit list is reversed in place here but not in the changelog endpoint, so the two
        // endpoints list the same commits in opposite orders.
        Collections.reverse(commits);

        // Each commit triggers its own factory load, so a template with n commits costs n extra
        // loads.
        for (Commit commit : commits) {
            ComponentTemplate templateVersion = getComponentTemplateFactory()
                .getComponentTemplateForIdAndCommit(
                    componentTemplateId, commit.getId());            
            result.put(toJSON(templateVersion, JSONOutputType.BASIC,
                JSONOutputType.LINKED));
        }
        
        return result;
    }
    
    /**
     * Returns the processes of the given version in BASIC plus LINKED form; with inactive set to
     * true the unfiltered process list is used instead of the active-only one.
     */
    @GET
    @Path("/{componentTemplateId}/{version}/processes/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentTemplateProcesses(
            @PathParam("componentTemplateId") UUID componentTemplateId, 
            @PathParam("version") Integer version,
            @PathParam("inactive") Boolean inactive) throws Exception {
        
        return getComponentProcessJSON(componentTemplateId, version, inactive, false);
    }
    
    /**
     * Uses the same selection as the processes endpoint but renders each process with every output
     * type.
     */
    @GET
    @Path("/{componentTemplateId}/{version}/fullProcesses/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getFullComponentTemplateProcesses(
            @PathParam("componentTemplateId") UUID componentTemplateId, 
            @PathParam("version") Integer version,
            @PathParam("inactive") Boolean inactive) throws Exception {
        
        return getComponentProcessJSON(componentTemplateId, version, inactive, true);
    }

    /**
     * Shared by both process endpoints: inactive chooses between the unfiltered and the
     * active-only process list, and full chooses between ALL and BASIC plus LINKED rendering.
     */
    private JSONArray getComponentProcessJSON(
            UUID componentTemplateId, 
            Integer version,
            Boolean inactive,
            boolean full) throws Exception {
        
        ComponentTemplate componentTemplate = getComponentTemplateFactory().
            getComponentTemplateForId(componentTemplateId, version);
        
        List<ComponentProcess> componentProcessList;
        if (inactive) {
            componentProcessList = componentTemplate.getComponentProcessList();
        }
        else {
            componentProcessList = componentTemplate.
                getActiveComponentProcessList();
        }
        
        JSONArray result = null;
        if (full) {
            result = ComponentProcessResource.getInstance().toJSON(
                    componentProcessList, JSONOutputType.ALL);
        }
        else {
            result = ComponentProcessResource.getInstance().toJSON(
                    componentProcessList, JSONOutputType.BASIC, JSONOutputType.LINKED);
        }
        
        return result;
    }
    
    /**
     * ComponentTemplateParam converts the path segment to a template, and the count of components
     * using it is returned as decimal plain text.
     */
    @GET
    @Path("/{templateParam}/numComponents")
    @Produces(MediaType.TEXT_PLAIN)
    public String getNumComponentsForComponentTemplate(
            @PathParam("templateParam") ComponentTemplateParam templateParam) {
        ComponentTemplate componentTemplate = templateParam.getValue();
        
        return Long.toString(
            getComponentFactory().getNumComponentsUsingComponentTemplate(
                componentTemplate));
    }
    
    @Deprecated
    @GET
    @Path("/{componentTemplateId}/{version}/components")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getActiveComponentTemplateComponents(
            @PathParam("componentTemplateId") UUID componentTemplateId, 
            @PathParam("version") Integer version) throws Exception {
        
        return getAllComponentTemplateComponents(componentTemplateId, version);
    }
    
    @Deprecated
    @GET
    @Path("/{componentTemplateId}/{version}/components/all")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentTemplateComponents(
            @PathParam("componentTemplateId") UUID componentTemplateId, 
            @PathParam("version") Integer version) throws Exception {
        
        // Loads the requested version, then lists every component built from it with BASIC,
        // SECURITY and LINKED output.
        ComponentTemplate componentTemplate = getComponentTemplateFactory()
            .getComponentTemplateForId(componentTemplateId, version);
        
        getDeployConfigFactory();
        List<Component> components = FactoryLookup.getComponentFactory().getAllComponentsForTemplate(componentTemplate);

        return ComponentResource.getInstance().toJSON(components, 
            JSONOutputType.BASIC, 
            JSONOutputType.SECURITY, 
            JSONOutputType.LINKED);
    }
    
    /**
     * Returns every commit of the template, numbered as versions starting at 1.
     */
    @GET
    @Path("/{componentTemplateId}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentTemplateChangelog(@PathParam("componentTemplateId") UUID componentTemplateId) throws Exception {
        // The version number is positional, counted rather than read from the commit, so three
        // commits get 1, 2 and 3 in the order getCommits returns them.
        ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);

        JSONArray result = new JSONArray();
        
        List<Commit> commits = getComponentTemplateFactory().getCommits(componentTemplate);
        
        long counter = 0;
        
        for (Commit commit : commits) {
        	counter++;
        	
        	JSONObject historyEntry = CommitResource.getInstance().toJSON(commit);
        	historyEntry.put("version", counter);
        	
            result.put(historyEntry);
        }
        
        return result;
    }
    
    /**
     * Upgrades an existing template from an uploaded file; the template named in the file must
     * already exist, or importTemplateFromJSON throws.
     */
    @POST
    @Path("/upgrade")
    @Consumes(MediaType.MULTIPART_FORM_DATA) 
    @Produces(MediaType.TEXT_HTML)
    public String upgradeComponentTemplate(
            @FormDataParam("file") String input,
            @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType,
            @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {
        JSONObject result = new JSONObject();
        // YAML is detected first from the import content-type header and otherwise from the
        // uploaded part's media type; the null check covers requests without a file part.
        if (yaml.isYaml(importContentType) || (fileDetail != null  && yaml.isYaml(fileDetail.getMediaType()))) {
            input = yaml.translateYamlToJson(input);
        }
        // Parsing, import and rendering share one try block, so any failure, including malformed
        // JSON, goes to createImportError.
        try {
            JSONObject submittedJson = new JSONObject(input);
            ComponentTemplate comptemp = importTemplateFromJSON(submittedJson, true, processUpgradeType);
            result = toJSON(comptemp, JSONOutputType.BASIC);
            result.put("status", "ok");
        }
        catch (Exception e) {
            // createImportError receives the result built so far, which is still empty unless the
            // failure came after rendering, and whatever it returns is thrown.
            throw createImportError(result, e);
        }
        // On success the JSON is returned inside a textarea element, matching the endpoint's
        // text/html output.
        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Creates a template when isUpgrade is false, or updates the one with the same name when it is
     * true, from export-format JSON. Steps run in a fixed order: the decryption check, the
     * existence check, security or team mappings, plugin and its properties, definitions and
     * values, generic processes, component processes, tags, and finally the integration settings.
     */
    public ComponentTemplate importTemplateFromJSON(JSONObject submittedJson, boolean isUpgrade,
            ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {
        // Runs before any lookup or write, so if it throws, nothing has yet been created or
        // changed.
        ImportExportHelper.assertAllValuesCanBeDecrypted(submittedJson);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        ComponentType componentType = JSONUtilities.getEnumFromJsonObject(submittedJson,
                ComponentType.class, "componentType");

        // The name is the identity across servers: import fails if a template with this name
        // exists, and upgrade fails if none does.
        ComponentTemplate componentTemplate = getComponentTemplateFactory().restoreComponentTemplateForName(name);
        if (componentTemplate != null && !isUpgrade) {
            throw new TranslatableException("Component Template with name %s already exists!", name);
        }
        if (componentTemplate == null && isUpgrade) {
            throw new TranslatableException("Component Template with name %s does not exist!", name);
        }
        String sourceConfigPluginName = JSONUtilities
                .getStringFromJsonObject(submittedJson, "sourceConfigPluginName");
        // Read as optional, so an upgrade file without a teamMappings array leaves the existing
        // mappings untouched.
        JSONArray teams = submittedJson.optJSONArray("teamMappings");

        // A new template gets a security resource built from teamMappings at creation, while an
        // upgrade passes the array to saveTeamMappings on the existing template.
        if (!isUpgrade) {
            SecurityResource resource = createSecurityResource(
                    ComponentTemplate.class, getComponentTemplateFactory(), submittedJson, "teamMappings", name);
            componentTemplate = getComponentTemplateFactory().createComponentTemplate(
                    name, resource);
        }
        else if (teams != null) {
            saveTeamMappings(componentTemplate, teams);
        }

        // The plugin is resolved by name to the latest one known on this server, since the export
        // carries only the plugin name.
        SourceConfigPlugin sourceConfigPlugin = 
                getSourceConfigPluginFactory().getLatestPluginForName(sourceConfigPluginName);
            
        Map<String, String> sourceConfigProperties = new HashMap<String, String>();
        JSONArray sourceConfigPropertiesJson =
                JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "sourceConfigProperties");
        if (sourceConfigPropertiesJson != null) {
            for (int i = 0; i < sourceConfigPropertiesJson.length(); i++) {
                JSONObject propObj = sourceConfigPropertiesJson.getJSONObject(i);
                // Entries are keyed by name in a HashMap, so when two entries share a name the
                // later one wins; name repo given values a and then b stores b.
                sourceConfigProperties.put(
                        JSONUtilities.getStringFromJsonObject(propObj, "name"),
                        JSONUtilities.getStringFromJsonObject(propObj, "value"));
            }
        }
        
        componentTemplate.setDescription(description);
        // A missing componentType defaults to STANDARD, matching what getBasicJSON reports for an
        // untyped template.
        if (componentType == null) {
            componentType = ComponentType.STANDARD;
        }
        componentTemplate.setComponentType(componentType);
        componentTemplate.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);

        PropSheetDef group = componentTemplate.getEnvPropSheetDef();
        JSONArray envPropDefJson =
                JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "envPropDefs");
        // Environment and template definitions are passed on even when their arrays are absent,
        // while resource definitions are imported only when present; the absent case is left to
        // PropDefResource.
        importPropertyDefs(group, envPropDefJson, isUpgrade, componentTemplate);

        PropSheetDef resSheetDef = componentTemplate.getResourcePropSheetDef();
        JSONArray resPropDefJson =
                JSONUtilities.getJsonArrayFromJsonObject(submittedJson,"resPropDefs");
        if (resPropDefJson != null) {
            importPropertyDefs(resSheetDef, resPropDefJson, isUpgrade, componentTemplate);
        }

        PropSheetDef sheetDef = componentTemplate.getPropSheetDef();
        JSONArray propDefJson =
                JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        importPropertyDefs(sheetDef, propDefJson, isUpgrade, componentTemplate);
        
        PropSheet propSheet = componentTemplate.getPropSheet();
        JSONArray propJson =
                JSONUtilities.getJsonArrayFromJsonObject(submittedJson,"properties");
        importProperties(propSheet, propJson, isUpgrade);

        JSONArray genericProcArray = 
            JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "genericProcesses");
        
        // Generic processes are imported before component processes, each under the requested
        // processUpgradeType with the whole submitted document passed along.
        if (genericProcArray != null) {
            for (int i = 0; i < genericProcArray.length(); i++) {
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);
                
                ProcessResource.getInstance()
                .importProcessForUpgradeType(processUpgradeType, genericProcObject, submittedJson);
            }
        }
        
        JSONArray procsJson = JSONUtilities.getJsonArrayFromJsonObject(
                submittedJson, "processes");
        
        // Two passes: first find or create every process, then update each one from its JSON
        
        Map<ComponentProcess, JSONObject> procMap = new HashMap<>();
        // The first pass looks up each process by name on this template and creates it when
        // absent, so every process named in the file exists before any is updated.
        for (int i = 0; procsJson != null && i < procsJson.length(); i++) {
            JSONObject procJsonObj = procsJson.getJSONObject(i);
            ComponentProcess thisProc = getOrCreateProcess(procJsonObj, componentTemplate);
            procMap.put(thisProc, procJsonObj);
        }
        // Updates run in HashMap order rather than file order, and each process receives the JSON
        // object recorded for it in the first pass.
        for (Entry<ComponentProcess, JSONObject> ent : procMap.entrySet()) {
            updateProcessFromJson(ent.getValue(), ent.getKey(), isUpgrade);
        }

        Boolean importAutomatically = JSONUtilities.getBooleanFromJsonObject(submittedJson,
            "importAutomatically");
        componentTemplate.setImportAutomatically(importAutomatically);

        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(
            submittedJson, "tags");
        // Tags are only added; this method never removes tags the template already has, even on
        // upgrade.
        if (tagsJson != null && tagsJson.length() > 0) {
            TagResource tagResource = new TagResource();

            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJson = tagsJson.getJSONObject(i);

                componentTemplate.addTag(tagResource.importTag(tagJson));
            }
        }
        // optString yields an empty string when the key is missing, and the emptiness check then
        // leaves the agent null.
        String integrationAgentName = submittedJson.optString("integrationAgentName");
        Agent integrationAgent = null;
        if (StringUtils.isNotEmpty(integrationAgentName)) {
            integrationAgent = getAgentFactory().getAgentForName(integrationAgentName);
        }
        componentTemplate.setIntegrationAgent(integrationAgent);

        JSONObject integrationTagJson = submittedJson.optJSONObject("integrationTag");
        Tag integrationTag = null;
        if (integrationTagJson != null) {
            integrationTag = new TagResource().importTag(integrationTagJson);
        }
        componentTemplate.setIntegrationTag(integrationTag);

        // The strategy follows what was resolved: an agent takes precedence over a tag, so a file
        // naming both ends up with AGENT while the tag is still set, and with neither it is
        // DEFAULT.
        if (integrationAgent != null) {
            componentTemplate.setImportConfigurationStrategy(ImportConfigurationStrategy.AGENT);
        }
        else if (integrationTag != null) {
            componentTemplate.setImportConfigurationStrategy(ImportConfigurationStrategy.TAG);
        }
        else {
            componentTemplate.setImportConfigurationStrategy(ImportConfigurationStrategy.DEFAULT);
        }
        return componentTemplate;
    }

    /**
     * Delegates value import to PropSheetResource; it is protected so the step can be overridden.
     */
    protected void importProperties(PropSheet propSheet, JSONArray propJson, boolean isUpgrade) throws Exception {
        PropSheetResource.getInstance().importProperties(propSheet, propJson, isUpgrade);
    }
    
    /**
     * Imports a new template; a template with the same name must not already exist.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA) 
    @Produces(MediaType.TEXT_HTML)
    public String importComponentTemplate(
            @FormDataParam("file") String input,
            @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType,
            @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {
        JSONObject result = new JSONObject();
        
        if (yaml.isYaml(importContentType) || (fileDetail != null  && yaml.isYaml(fileDetail.getMediaType()))) {
            input = yaml.translateYamlToJson(input);
        }
        
        try {
            // Calls the string overload with isUpgrade false, which parses the text, imports it
            // and renders BASIC JSON.
            result = importComponentTemplate(input, false, processUpgradeType);
            result.put("status", "ok");
        }
        catch (Exception e) {
            throw createImportError(result, e);
        }
        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Parses the text, imports it and returns the BASIC view of the resulting template, leaving
     * the response wrapping and error conversion to callers.
     */
    public JSONObject importComponentTemplate(String input, boolean isUpgrade,
            ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        ComponentTemplate comptemp = importTemplateFromJSON(submittedJson, isUpgrade, processUpgradeType);
        return toJSON(comptemp, JSONOutputType.BASIC);
    }

    /**
     * Looks up a process by name within this template and creates a new one under that name when
     * none exists.
     */
    private ComponentProcess getOrCreateProcess(JSONObject submittedJson, ComponentTemplate template) {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        ComponentProcessFactory factory = getComponentProcessFactory();
        ComponentProcess componentProcess = factory.getComponentProcessForName(template, name);

        if (componentProcess == null) {
            componentProcess = getComponentProcessFactory().createComponentProcess(template, name);
        }
        return componentProcess;
    }

    /**
     * Passes the process JSON and the isUpgrade flag unchanged to ComponentProcessResource.
     */
    private void updateProcessFromJson(JSONObject submittedJson, ComponentProcess componentProcess, boolean isUpgrade)
        throws Exception {
        ComponentProcessResource.getInstance().updateProcessFromJson(submittedJson, componentProcess, isUpgrade);
    }
    
    /**
     * The Manage Properties action is asserted only when there are definitions to import, so a
     * file with an absent or empty array needs no such permission; delegation to PropDefResource
     * happens either way.
     */
    protected void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade,
            ComponentTemplate template) throws JSONException {
        if (propDefJson != null && propDefJson.length() != 0) {
            template.assertAction("Manage Properties");
        }
        PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
    }

    /**
     * Saves from editor JSON: creates a template when existingId is absent, otherwise loads it,
     * renames it and updates it, and returns the BASIC plus EXTENDED view.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveComponentTemplate(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson,
            "description");
        ComponentType componentType = JSONUtilities.getEnumFromJsonObject(submittedJson,
                ComponentType.class, "componentType");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson,
            "teamMappings");
        String ignoreQualifiersString = JSONUtilities.getStringFromJsonObject(submittedJson,
                "ignoreQualifiers");
        // An absent or empty ignoreQualifiers is stored as 0, and a non-numeric string makes
        // Integer.parseInt throw NumberFormatException before anything is written.
        int ignoreQualifiers = 0;
        if (!StringUtil.isEmpty(ignoreQualifiersString)) {
            ignoreQualifiers = Integer.parseInt(ignoreQualifiersString);
        }
        // The plugin is looked up by id first; when no id is given or no plugin matches, the name
        // is tried, and when both fail the template is saved with no plugin.
        UUID sourceConfigPluginId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "sourceConfigPlugin");
        SourceConfigPlugin sourceConfigPlugin = null;
        SourceConfigPluginFactory scPluginFactory = getSourceConfigPluginFactory();
        if (sourceConfigPluginId != null) {
            sourceConfigPlugin = scPluginFactory.getLatestPluginForId(sourceConfigPluginId);
        }
        if (sourceConfigPlugin == null) {
            String sourceConfigPluginName = JSONUtilities.getStringFromJsonObject(submittedJson, 
                    "sourceConfigPluginName");
            if (sourceConfigPluginName != null) {
                sourceConfigPlugin = scPluginFactory
                    .getLatestPluginForName(sourceConfigPluginName);
            }
        }
        
        Map<String, String> sourceConfigProperties = 
            new HashMap<String, String>();
        // Submitted property keys carry the definition sheet's name as a prefix: for a sheet named
        // S and a definition url, the key S/url is read and stored under url. Definitions without
        // a matching key are left out of the map.
        if (sourceConfigPlugin != null) { 
            PropSheetDef sourceConfigPropSheetDef = sourceConfigPlugin
                .getComponentPropSheetDef();

            JSONObject submittedProperties = 
                JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
            for (PropDef propDef : sourceConfigPropSheetDef.getPropDefList()) {
                String propName = sourceConfigPropSheetDef.getName() + "/" 
                        + propDef.getName();
                if (submittedProperties.has(propName)) {
                    String propValue = submittedProperties.getString(propName);
                    sourceConfigProperties.put(propDef.getName(), propValue);
                }
            }
        }

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        ComponentTemplate componentTemplate = null;
        // Creation builds the security resource from teamMappings, while an update passes the same
        // array to saveTeamMappings on the loaded template.
        if (existingId == null) {
            SecurityResource resource = createSecurityResource(
                ComponentTemplate.class, getComponentTemplateFactory(), submittedJson, 
                "teamMappings", name);
            
            componentTemplate = getComponentTemplateFactory().createComponentTemplate(name, resource);
        }
        else {
            componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(existingId);
            componentTemplate.setName(name);
            
            saveTeamMappings(componentTemplate, teamMappings);
        }
        
        componentTemplate.setDescription(description);
        if (componentType == null) {
            componentType = ComponentType.STANDARD;
        }
        componentTemplate.setComponentType(componentType);
        componentTemplate.setSourceConfigPlugin(sourceConfigPlugin, 
                sourceConfigProperties);
        componentTemplate.setIgnoreQualifiers(ignoreQualifiers);

        Boolean importAutomatically = 
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "importAutomatically");
        componentTemplate.setImportAutomatically(importAutomatically);

        UUID integrationAgentId =
                JSONUtilities.getUUIDFromJsonObject(submittedJson, "integrationAgent");
        String tagName = JSONUtilities.getStringFromJsonObject(submittedJson,
            "integrationTag");

        Agent integrationAgent = null;
        Tag integrationTag = null;

        ImportConfigurationStrategy importConfigurationStrategy = null;

        // Integration settings are read only when importConfigurationStrategy is present;
        // otherwise strategy, agent and tag all stay null and are written as null by the setters
        // below.
        if (submittedJson.has("importConfigurationStrategy")) {
            importConfigurationStrategy = JSONUtilities.getEnumFromJsonObject(submittedJson,
                ImportConfigurationStrategy.class, "importConfigurationStrategy");

            // AGENT requires an integrationAgent id and TAG requires a non-empty integrationTag
            // name, and both checks run before any lookup.
            if (importConfigurationStrategy == ImportConfigurationStrategy.AGENT && integrationAgentId == null) {
                throw new TranslatableException("integrationAgent is required.");
            }
            if (importConfigurationStrategy == ImportConfigurationStrategy.TAG && StringUtils.isEmpty(tagName)) {
                throw new TranslatableException("integrationTag is required.");
            }

            if (integrationAgentId != null) {
                integrationAgent = getAgentFactory().getAgentForId(integrationAgentId);
            }

            integrationTag = getTagFactory().getTagForName(Agent.class, tagName);
            // A non-empty tag name must match an existing agent tag, otherwise the save fails with
            // a message naming the tag.
            if (StringUtils.isNotEmpty(tagName) && integrationTag == null) {
                throw new TranslatableException("No tag with the name: %s", tagName);
            }
        }
        // Agent and tag are stored whatever the strategy is, so a DEFAULT strategy submitted
        // together with an agent id still keeps that agent.
        componentTemplate.setImportConfigurationStrategy(importConfigurationStrategy);
        componentTemplate.setIntegrationAgent(integrationAgent);
        componentTemplate.setIntegrationTag(integrationTag);

        return toJSON(componentTemplate, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }
    
    /**
     * Copies an existing component process into this template as a new process; validateCopy runs
     * first, so if it throws, nothing is created.
     */
    @GET
    @Path("/{componentTemplateId}/pasteProcess/{copyComponentProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject pasteComponentProcess(
            @PathParam("componentTemplateId") UUID componentTemplateId, 
            @PathParam("copyComponentProcessId") UUID copyComponentProcessId) throws Exception {
        
        ComponentTemplate componentTemplate = getComponentTemplateFactory().
            getComponentTemplateForId(componentTemplateId);
        ComponentProcess copyComponentProcess = getComponentProcessFactory().
            getComponentProcessForId(copyComponentProcessId);
        
        copyComponentProcess.validateCopy();
        
        ComponentProcess newProcess = 
            getComponentProcessFactory().createComponentProcess(
                componentTemplate, copyComponentProcess);
        
        return ComponentProcessResource.getInstance().toJSON(newProcess);
    }
    
    /**
     * Deletes a template only when no component uses it, removing its processes first and then the
     * template itself; otherwise it throws a message naming up to three of the dependent
     * components.
     */
    @DELETE
    @Path("{componentTemplateId}")
    public void deleteComponentTemplate(
            @PathParam("componentTemplateId") UUID componentTemplateId) {

        ComponentTemplate componentTemplate = getComponentTemplateFactory()
                .getComponentTemplateForId(componentTemplateId);
        getDeployConfigFactory();
        List<Component> componentsUsingTemplate =
                FactoryLookup.getComponentFactory().getAllComponentsForTemplate(componentTemplate);
        int numComponentsUsingTemplate = componentsUsingTemplate.size();
        if (numComponentsUsingTemplate == 0) {
            List<ComponentProcess> templateProcesses = getComponentProcessFactory()
                    .getComponentProcesses(componentTemplate);
            
            for (ComponentProcess componentProcess : templateProcesses) {
                componentProcess.delete();
            }
        
            componentTemplate.delete();
        }
        else if (numComponentsUsingTemplate == 1) {
            // The message changes with the count: one component uses the singular wording, and two
            // or three are all listed.
            Component component = componentsUsingTemplate.get(0);
            throw new TranslatableException("Cannot delete component template %s because the following component inherits from it: %s",
                componentTemplate.getName(), component.getName());
        }
        else if (numComponentsUsingTemplate == 2) {
            Component component1 = componentsUsingTemplate.get(0);
            Component component2 = componentsUsingTemplate.get(1);
            throw new TranslatableException("Cannot delete component template %s because the following components inherit from it: %s, %s",
                componentTemplate.getName(), component1.getName(), component2.getName());
        }
        else if (numComponentsUsingTemplate == 3) {
            Component component1 = componentsUsingTemplate.get(0);
            Component component2 = componentsUsingTemplate.get(1);
            Component component3 = componentsUsingTemplate.get(2);
            throw new TranslatableException("Cannot delete component template %s because the following components inherit from it: %s, %s, %s",
                componentTemplate.getName(), component1.getName(), component2.getName(), component3.getName());
        }
        else {
            // Must be greater than 3
            Component component1 = componentsUsingTemplate.get(0);
            // With more than three, only the first three in list order are named; for five
            // components the message lists the first three and says the others were excluded.
            Component component2 = componentsUsingTemplate.get(1);
            Component component3 = componentsUsingTemplate.get(2);
            throw new TranslatableException("Cannot delete component template %s because the following components inherit from it: %s, %s, %s. Other components have been excluded.",
                    componentTemplate.getName(), component1.getName(), component2.getName(), component3.getName());
            
        }
    }
    
    /**
     * Resolves the id to the current template with no version, for the secured base class's id
     * lookups.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getComponentTemplateFactory().getComponentTemplateForId(id);
    }
    
    /**
     * These factory getters query FactoryLookup on every call and cache nothing.
     */
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

	private SourceConfigPluginFactory getSourceConfigPluginFactory() {
		return FactoryLookup.getSourceConfigPluginFactory();
	}

	private AgentFactory getAgentFactory() {
		return FactoryLookup.getAgentFactory();
	}

	private TagFactory getTagFactory() {
		return FactoryLookup.getTagFactory();
	}
	
}
