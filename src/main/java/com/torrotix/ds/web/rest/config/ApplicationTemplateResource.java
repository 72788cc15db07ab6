/*
 * Serves the REST endpoints under /deploy/applicationTemplate for application templates. They list
 * templates, fetch one by id or by name and version, export a template as a JSON download, import
 * one from JSON or YAML, and edit tag requirements and environment gates. Single-object reads call
 * the inherited toJSON with output types such as ALL or EXPORT, and this class supplies the basic,
 * linked, extended and export pieces it overrides. Import is one ordered pipeline in
 * importApplicationTemplate: it first obtains or creates the template, then adds its settings,
 * processes, statuses, environment templates and property definitions. Export and import share the
 * key constants, so the EXPORT shape is what the importer reads back.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.web.filter.yaml.YamlTranslationHelper;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.TagRequirement;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentGate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.cli.rest.deploy.ApplicationTemplateCLIHelper;
import com.torrotix.ds.web.param.deploy.ApplicationTemplateParam;
import com.torrotix.ds.web.rest.notification.NotificationSchemeResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Typed on ApplicationTemplate through SecuredResource, which supplies toResponse,
 * createSecurityResource, createImportError, getTeamMappings, saveTeamMappings and
 * getExtendedSecurityJSON as used below. This class overrides getSecuredById and the four get*JSON
 * hooks.
 */
@Path("/deploy/applicationTemplate")
public class ApplicationTemplateResource extends SecuredResource<ApplicationTemplate> {
    /**
     * JSON keys used both when writing output and when reading imports. Changing one alters the
     * export format and stops older exports from importing under that key.
     */
    private static final String GENERIC_PROCESSES = "genericProcesses";
    private static final String TAG_NUMBER = "number";
    private static final String TAG_TYPE = "type";
    private static final String TAG = "tag";
    private static final String TAGS = "tags";
    private static final String EXTENDED_SECURITY = "extendedSecurity";
    private static final String HAS_PROCESS = "hasProcess";
    private static final String PROP_DEFS = "propDefs";
    private static final String COMMIT = "commit";
    /**
     * The key is written with a capital P exactly as here, unlike the other camel-case keys.
     */
    private static final String PROP_SHEET_DEF = "PropSheetDef";
    private static final String DELETED = "deleted";
    private static final String PATH = "path";
    private static final String VERSION = "version";
    private static final String VERSION_COUNT = "versionCount";
    private static final String CREATED = "created";
    private static final String ID = "id";
    private static final String SECURITY_RESOURCE_ID = "securityResourceId";
    private static final String TAG_REQUIREMENTS = "tagRequirements";
    private static final String NAME = "name";
    private static final String USER = "user";
    private static final String APPLICATION_PROCESS_LIST = "applicationProcessList";
    private static final String ENFORCE_COMPLETE_SNAPSHOTS = "enforceCompleteSnapshots";
    private static final String ONLY_CHANGED_VERSIONS = "onlyChangedVersions";
    private static final String USE_WIZARD = "useWizard";
    private static final String DESCRIPTION = "description";
    private static final String ENVIRONMENT_TEMPLATES = "environmentTemplates";
    private static final String NOTIFICATION_SCHEME_ID = "notificationSchemeId";
    private static final String NOTIFICATION_SCHEME = "notificationScheme";
    private static final String TEAM_MAPPINGS = "teamMappings";
    @Context
    UriInfo uriInfo;
    /**
     * Decides whether an upload is YAML and turns YAML text into JSON text before parsing. It is
     * set once at construction and shared by every request this instance handles.
     */
    private final YamlTranslationHelper yaml;
    
    /**
     * Returns a fresh instance on every call, not a shared singleton, so no state carries between
     * callers.
     */
    public static ApplicationTemplateResource getInstance() {
        return new ApplicationTemplateResource();
    }

    /**
     * The public no-argument constructor builds its own YamlTranslationHelper, so a resource
     * created by the framework or by getInstance needs no wiring.
     */
    public ApplicationTemplateResource() {
        this(new YamlTranslationHelper());
    }
    
    /**
     * Protected so a subclass can supply a different YAML helper. The helper must be non-null
     * because import dereferences it unconditionally.
     */
    protected ApplicationTemplateResource(YamlTranslationHelper yaml) {
        this.yaml = yaml;
        // Calling getClass on a null reference throws NullPointerException, so a missing helper
        // fails here at construction instead of at the first import.
        yaml.getClass();
    }
    
    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Gives the secured base class the template for an id, resolved through the application
        // template factory.
        return getApplicationTemplateFactory().getApplicationTemplateById(id);
    }
    
    @Override
    protected JSONObject getBasicJSON(ApplicationTemplate applicationTemplate)
            throws Exception {
        JSONObject json = new JSONObject();
        json.put(ID, applicationTemplate.getId());
        json.put(SECURITY_RESOURCE_ID, applicationTemplate.getSecurityResourceId());
        json.put(NAME, applicationTemplate.getName());
        json.put(DESCRIPTION, applicationTemplate.getDescription());
        json.put(CREATED, applicationTemplate.getCreatedTime());  
        // Version count, relative version, path and the deleted flag come from the template's
        // persistence metadata, not from fields on the template itself.
        json.put(VERSION_COUNT, applicationTemplate.getPersistenceData().getVersionCount());
        json.put(VERSION, applicationTemplate.getPersistenceData().getRelativeVersion());
        json.put(PATH, applicationTemplate.getPersistenceData().getPath());
        json.put(DELETED, applicationTemplate.getPersistenceData().isDeleted());
        json.put(ENFORCE_COMPLETE_SNAPSHOTS, applicationTemplate.isEnforceCompleteSnapshots());
        // Written as whatever the getter returns; the importer defaults this flag to true when the
        // key is absent.
        json.put(ONLY_CHANGED_VERSIONS, applicationTemplate.getOnlyChangedVersions());
        json.put(USE_WIZARD, applicationTemplate.isUseWizard());
        // Tags are serialized by TagResource with its default output form.
        json.put(TAGS, new TagResource().toJSON(applicationTemplate.getTags()));
        Set<TagRequirement> tagRequirements = applicationTemplate.getTagRequirements();
        // Each requirement becomes an object with tag, number and type keys, built by
        // getTagRequirementJson further down.
        json.put(TAG_REQUIREMENTS, getTagRequirementJson(tagRequirements));
        SecurityUser user = applicationTemplate.getUser();
        // The user key is written only when the template has a user, so clients must treat it as
        // optional.
        if (user != null) {
            json.put(USER, user.getDisplayName());
        }
        return json;
    }
    
    @Override
    protected JSONObject getLinkedJSON(ApplicationTemplate applicationTemplate)
            throws Exception {
        // Linked output holds references to related objects rather than the template's own fields.
        JSONObject json = new JSONObject();

        // property sheet definition
        PropSheetDef propSheetDef = applicationTemplate.getPropSheetDef();
        // The property sheet definition is written in BASIC form; its individual property
        // definitions appear only in extended or export output.
        json.put(PROP_SHEET_DEF, new PropSheetDefResource().toJSON(propSheetDef, JSONOutputType.BASIC));

        // notification scheme
        NotificationScheme notificationScheme = applicationTemplate.getNotificationScheme();
        // Only the scheme id is written here, and only when a scheme is set; export writes the
        // whole scheme instead.
        if (notificationScheme != null) {
            json.put(NOTIFICATION_SCHEME_ID, notificationScheme.getId());
        }

        // commit
        Commit commit = getComponentTemplateFactory().getCommit(applicationTemplate.getPersistenceData().getCommit());
        json.put(COMMIT, CommitResource.getInstance().toJSON(commit));
        List<EnvironmentTemplate> envTemplates = applicationTemplate.getEnvironmentTemplateList();
        // Environment templates are listed in BASIC form, in the order the template's list returns
        // them.
        json.put(ENVIRONMENT_TEMPLATES, new EnvironmentTemplateResource().toJSON(envTemplates, JSONOutputType.BASIC));
        return json;
    }
    
    @Override
    protected JSONObject getExtendedJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONObject json = new JSONObject();
        PropSheetDef templatePropSheetDef = applicationTemplate.getPropSheetDef();
        // A template without a property sheet definition simply omits the propDefs key instead of
        // writing an empty array.
        if(templatePropSheetDef != null) {
            json.put(PROP_DEFS, getPropDefResource().toJSON(templatePropSheetDef.getPropDefList()));
        }
        // The factory decides whether the template has processes; the result is written as a
        // boolean.
        json.put(HAS_PROCESS, getApplicationTemplateFactory().templateHasProcesses(applicationTemplate));
        // Extended security details come from the inherited helper and are nested under
        // extendedSecurity.
        json.put(EXTENDED_SECURITY, getExtendedSecurityJSON(applicationTemplate));
        return json;
    }
    
    @Override
    protected JSONObject getExportJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONObject applicationTemplateJSON = new JSONObject();
        // trimToEmpty strips surrounding whitespace and turns a null name into an empty string.
        // The export download's file name is built from this value.
        applicationTemplateJSON.put(NAME, StringUtils.trimToEmpty(applicationTemplate.getName()));
        applicationTemplateJSON.put(DESCRIPTION, applicationTemplate.getDescription());
        
        NotificationScheme notificationScheme = applicationTemplate.getNotificationScheme();
        if(notificationScheme != null) {
            // Unlike linked output, export embeds the full notification scheme so an import can
            // recreate it.
            applicationTemplateJSON.put(NOTIFICATION_SCHEME, NotificationSchemeResource.toJSON(notificationScheme));
        }
        
        // Application processes are written in EXPORT form under the key that
        // importApplicationProcessResources reads back.
        JSONArray applicationProcessArray = ApplicationProcessResource.getInstance().toJSON(applicationTemplate.getApplicationProcessList(), JSONOutputType.EXPORT);
        applicationTemplateJSON.put(APPLICATION_PROCESS_LIST, applicationProcessArray);
        
        // Generic processes started from the application processes' graphs are exported alongside
        // them, so an import can bring them in before the application processes.
        JSONArray genericProcessesJson = getProcessResource().toJSON(getLinkedGenericProcesses(applicationTemplate), JSONOutputType.EXPORT);
        applicationTemplateJSON.put(GENERIC_PROCESSES, genericProcessesJson);

        applicationTemplateJSON.put(TAGS, new TagResource().toJSON(applicationTemplate.getTags(), JSONOutputType.EXPORT));
        // Uses each requirement's own toJSON here, while the basic output builds requirement
        // objects through getTagRequirementJson.
        applicationTemplateJSON.put(TAG_REQUIREMENTS, getTagRequirementsJSON(applicationTemplate));
        applicationTemplateJSON.put(ENFORCE_COMPLETE_SNAPSHOTS, applicationTemplate.isEnforceCompleteSnapshots());
        applicationTemplateJSON.put(ONLY_CHANGED_VERSIONS, applicationTemplate.getOnlyChangedVersions());
        applicationTemplateJSON.put(USE_WIZARD, applicationTemplate.isUseWizard());

        // Environment templates go through EnvironmentTemplateResource in EXPORT form, which is
        // what importEnvironmentTemplate consumes.
        applicationTemplateJSON.put(ENVIRONMENT_TEMPLATES, getJSONForEnvironmentTemplateList(applicationTemplate.getEnvironmentTemplateList()));

        // Property definitions are read from the template's property sheet definition and written
        // in EXPORT form for importPropertyDefs.
        JSONArray appPropDefs = getPropDefResource().toJSON(applicationTemplate.getPropSheetDef().getPropDefList(), JSONOutputType.EXPORT);
        applicationTemplateJSON.put(PROP_DEFS, appPropDefs);
        // Team mappings come from the inherited helper. On import they are read from the same key
        // both to build the security resource and in saveTeamMappings.
        applicationTemplateJSON.put(TEAM_MAPPINGS, getTeamMappings(applicationTemplate));

        return applicationTemplateJSON;
    }
    
    /**
     * Collects the distinct generic processes started from the root activities of the template's
     * application processes, loads each one and checks that the caller may read it. One unreadable
     * process makes the whole export fail.
     */
    private List<SecuredPersistentProcess> getLinkedGenericProcesses(ApplicationTemplate applicationTemplate) {
        Set<UUID> processIds = new HashSet<UUID>();
        // Each process's activity graph is cast to VersionedActivityGraph to reach its root
        // activity.
        for (ApplicationProcess appProc : applicationTemplate.getApplicationProcessList()) {
            VersionedActivityGraph graph = (VersionedActivityGraph) appProc.getActivityGraph();
            Activity activity = graph.getRootActivity();
            // A graph with no root activity contributes nothing.
            if (activity != null) {
                addGenericProcessToSetIfUsedByActivity(processIds, activity);
            }
        }
        
        List<SecuredPersistentProcess> result = new ArrayList<SecuredPersistentProcess>();
        // The ids come from a HashSet, so the resulting list has no defined order and holds each
        // process once, even if several application processes start it.
        for(UUID id : processIds){
            SecuredPersistentProcess process = getProcessFactory().getProcess(id);
            // assertRead throws if the current user cannot read the process; the exception
            // propagates and aborts the export.
            process.assertRead(); // will throw if this user can't read this
            result.add(process);
        }
        
        return result;
    }

    /**
     * Scans the children of the given activity and, recursively, their descendants, so a
     * RunProcessActivity nested inside a container activity is collected too.
     */
    private void addGenericProcessToSetIfUsedByActivity(Set<UUID> processIds, Activity activity) {
        for (Activity child : activity.getChildren()) {
            if (child instanceof RunProcessActivity) {
                // The generic process id is stored as the string property processId on the
                // activity. Adding it to a Set removes duplicates, so two activities naming the
                // same process yield one id.
                UUID procId = UUIDUtil.fromString(child.getProperty("processId"));
                processIds.add(procId);
            }
            addGenericProcessToSetIfUsedByActivity(processIds, child);
        }
    }

    /**
     * Builds the export form of tag requirements from each requirement's own toJSON, in the
     * iteration order of the template's requirement set.
     */
    private JSONArray getTagRequirementsJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONArray tagRequirementsArray = new JSONArray();
        for (TagRequirement requirement : applicationTemplate.getTagRequirements()) {
            tagRequirementsArray.put(requirement.toJSON());
        }
        return tagRequirementsArray;
    }
    
    /**
     * Protected and overridable, so a subclass can change the resource used when importing
     * application processes. getExportJSON calls ApplicationProcessResource.getInstance() directly
     * instead.
     */
    protected ApplicationProcessResource getApplicationProcessResource() {
        return ApplicationProcessResource.getInstance();
    }
    
    private JSONArray getJSONForEnvironmentTemplateList(
            List<EnvironmentTemplate> list) throws Exception {
        // Environment templates are serialized in EXPORT form for the export document.
        return getEnvironmentTemplateResource().toJSON(list, JSONOutputType.EXPORT);
    }

    private EnvironmentTemplateResource getEnvironmentTemplateResource() {
        return EnvironmentTemplateResource.getInstance();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApplicationTemplates() throws Exception {
        // Fetch profiles are disabled on the current transaction manager before the templates
        // load, so the query and the serialization below run with them off.
        TxManager txMan = UDTxManagerLookup.get();
        txMan.disableBackCompatFetchProfiles();
        
        // Only the latest version of each template is returned.
        final List<ApplicationTemplate> appTemplates = getApplicationTemplateFactory()
                    .getLatestApplicationTemplates();
        
        // The list is wrapped in a supplier and rendered with BASIC and SECURITY output for every
        // entry.
        return toResponse(()->appTemplates, null,
                JSONOutputType.BASIC, JSONOutputType.SECURITY);
    }
    
    @GET
    @Path("/{templateParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationTemplate(
            @PathParam("templateParam") ApplicationTemplateParam templateParam
            ) throws Exception {
        // The path parameter converter has already resolved the template, and ALL output combines
        // every section this class provides.
        ApplicationTemplate appTemplate = templateParam.getValue();
        return toJSON(appTemplate, JSONOutputType.ALL);
    }
    
    @GET
    @Path("/{templateParam}/{templateVersion}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationTemplate(
            @PathParam("templateParam") String templateParam,
            @PathParam("templateVersion") int version
    ) throws Exception {
        // The first segment may be a UUID or a name; getTemplateForParamAndVersion decides which
        // lookup to use.
        ApplicationTemplate appTemplate = getTemplateForParamAndVersion(templateParam, version);
        return toJSON(appTemplate, JSONOutputType.ALL);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject save(String input) throws Exception {
        // All parsing and saving of the request body is left to ApplicationTemplateCLIHelper, and
        // its JSON result is returned unchanged.
        return ApplicationTemplateCLIHelper.getInstance().saveApplicationTemplate(input);
    }
    
    @DELETE
    @Path("/{templateId}")
    public void delete(@PathParam("templateId") UUID templateId) {
        // The template is looked up by id and handed to the factory's delete; nothing is returned,
        // so a successful call answers with no body.
        ApplicationTemplate appTemplate = getApplicationTemplateFactory().getApplicationTemplateById(templateId);
        getApplicationTemplateFactory().delete(appTemplate);
    }
    
    @GET
    @Path("/{templateParam}/applications")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationsForApplicationTemplate(
            @PathParam("templateParam") ApplicationTemplateParam templateParam) throws Exception {
        ApplicationTemplate appTemplate = templateParam.getValue();
        // Applications that use this template are listed in BASIC form.
        List<Application> applications = getApplicationFactory().getApplicationsUsingApplicationTemplate(appTemplate);
        return new ApplicationResource().toJSON(applications, JSONOutputType.BASIC);
    }

    @GET
    @Path("/{templateParam}/numApplications")
    @Produces(MediaType.TEXT_PLAIN)
    public String getNumApplicationsForApplicationTemplate(
            @PathParam("templateParam") ApplicationTemplateParam templateParam) {
        ApplicationTemplate appTemplate = templateParam.getValue();
        // The count is returned as plain text, for example the string 3, not as JSON.
        return Long.toString(getApplicationFactory().getNumApplicationsUsingApplicationTemplate(appTemplate));
    }

    @GET
    @Path("/{templateParam}/{templateVersion}/processes")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateProcesses(
            @PathParam("templateParam") ApplicationTemplateParam templateParam,
            @PathParam("templateVersion") int version,
            @QueryParam("name") String nameFilter)
            throws Exception {
        // The path parameter only identifies the template; its id is used to load the requested
        // version, so processes come from that version and not from the current one.
        ApplicationTemplate appTemplate = getApplicationTemplateFactory()
            .getApplicationTemplateByIdAndVersion(templateParam.getValue().getId(), version);
        List<ApplicationProcess> processes = appTemplate.getApplicationProcessList();
        
        // Without a name filter, or with an empty one, every process is returned in the template's
        // own order.
        if (StringUtils.isNotEmpty(nameFilter)) {
            ApplicationProcessFactory applProcFactory = getApplicationProcessFactory();
            // The factory turns the wildcard filter into a case-insensitive regex; the false flag
            // is passed through as is.
            Pattern namePattern = applProcFactory
                .getRegexPatternForWildcardExpression(nameFilter, false, Pattern.CASE_INSENSITIVE);
            
            // matches() needs the whole process name to fit the pattern. The sort runs only in
            // this filtered branch, which relies on ApplicationProcess being Comparable.
            processes = processes.stream()
                .filter(p -> namePattern.matcher(p.getName()).matches())
                .sorted()
                .collect(Collectors.toList());
        }
        
        return new ApplicationProcessResource().toJSON(processes, JSONOutputType.BASIC);
    }
    
    @GET
    @Path("/{templateParam}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateChangeLog(
            @PathParam("templateParam") ApplicationTemplateParam appTemplateParam) throws Exception {

        // Each commit becomes a history entry whose version field is its position in the list
        // returned by getCommits.
        JSONArray result = new JSONArray();
        ApplicationTemplate appTemplate = appTemplateParam.getValue();
        List<Commit> commits = getApplicationTemplateFactory().getCommits(appTemplate);
        
        long counter = 0;
        for (Commit commit : commits) {
            // The counter is incremented before use, so numbering starts at 1. With three commits
            // the entries get versions 1, 2 and 3 in the factory's order.
            counter++;

            JSONObject historyEntry = CommitResource.getInstance().toJSON(commit);
            historyEntry.put(VERSION, counter);
            result.put(historyEntry);
        }
        return result;
    }

    @GET
    @Path("/{templateId}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateVersions(
        @PathParam("templateId") UUID appTemplateId
    ) throws Exception {

        ApplicationTemplate applicationTemplate = getApplicationTemplateFactory()
                .getApplicationTemplateById(appTemplateId);
        // Versions are looked up by the template's path, so every stored version of the same
        // template is included.
        Map<Integer, Long> timeForVersion = getApplicationTemplateFactory()
                .getVersionsAndCommitTimesForPath(applicationTemplate.getPath());
        JSONArray versions = new JSONArray();
        // Entries are written in the map's own iteration order; no sorting happens here.
        for (Map.Entry<Integer, Long> versionEntry : timeForVersion.entrySet()) {
            JSONObject version = new JSONObject()
                .put("version", versionEntry.getKey())
                .put("commitTime", versionEntry.getValue());
            versions.put(version);
        }
        return versions;
    }
    
    @GET
    @Path("/{templateParam}/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response export(
            @PathParam("templateParam") ApplicationTemplateParam appTempParam) throws Exception {

        ApplicationTemplate appTemplate = appTempParam.getValue();

        // Export output is pretty-printed with an indent of four spaces.
        JSONObject result = toJSON(appTemplate, JSONOutputType.EXPORT);
        String stringResult = result.toString(4);

        // The download name is the exported name plus .json, URL-encoded, with a space as %20.
        String encoded = URLEncoder.encode(result.getString(NAME) + ".json", StandardCharsets.UTF_8)
                .replace("+", "%20");
        // The name is given both as a plain filename and as a UTF-8 filename* parameter, so names
        // outside ASCII survive. The cache headers discourage a browser from reusing an earlier
        // export.
        return Response
            .ok(stringResult)
            .header("Pragma", "public")
            .header("Cache-Control", "max-age=0")
            .header("Content-disposition", "attachment; filename=\""+encoded + "\"; filename*=UTF-8''" + encoded)
            .build();
    }

    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importApplicationTemplate /*HTML TextArea Version*/(
            @FormDataParam("file") String input,
            @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType,
            @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType,
            @QueryParam("resourceTemplateUpgradeType") ResourceTemplateResource.ResourceTemplateUpgradeType
                    resourceTemplateUpgradeType,
            @QueryParam("isUpgrade") boolean isUpgrade) throws Exception {
        // The result starts as an empty object, so a failure before parsing hands
        // createImportError an empty object.
        JSONObject result = new JSONObject();
        // && binds tighter than ||: the upload is treated as YAML if the custom header says so, or
        // if the file part exists and its media type is YAML.
        if(yaml.isYaml(importContentType) ||
                fileDetail != null && yaml.isYaml(fileDetail.getMediaType())) {
            input = yaml.translateYamlToJson(input);
        }
        // Every failure in parsing or import is turned into whatever createImportError returns,
        // and that is thrown, so callers never receive a partial success body.
        try {
            JSONObject applicationTemplateJSON = new JSONObject(input);
            ApplicationTemplate appTemplate = importApplicationTemplate(
                    applicationTemplateJSON,
                    processUpgradeType,
                    resourceTemplateUpgradeType,
                    isUpgrade);
            // A successful import answers with the imported template in EXPORT form plus a status
            // field set to ok.
            result = toJSON(appTemplate, JSONOutputType.EXPORT);
            result.put("status", "ok");
        }
        catch(JSONException je){
            // Malformed JSON is wrapped in a translatable message before reaching
            // createImportError. This catch must stay before the general Exception catch or it
            // would never be reached.
            throw createImportError(result, new TranslatableException("Bad JSON format", je));
        }
        catch(Exception e){
            throw createImportError(result, e);
        }
        // The JSON is HTML-escaped and placed inside a textarea element, so quotes and angle
        // brackets in it cannot break out of that element.
        return "<textarea>" + StringEscapeUtils.escapeHtml4(result.toString()) + "</textarea>";
    }
    
    public ApplicationTemplate importApplicationTemplate(
            JSONObject applicationTemplateJSON, 
            ProcessResource.ProcessUpgradeType processUpgradeType,
            ResourceTemplateResource.ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            boolean isUpgrade) throws Exception {
        // The import order matters. The template must exist before anything is attached to it, and
        // generic processes are imported before the application processes whose activities can
        // start them. Statuses come before environment templates and property definitions come
        // last. This map is handed to every environment template import, so resource templates
        // recorded by one import are visible to the later ones.
        Map<String, ResourceTemplate> createdResourceTemplates = new HashMap<String, ResourceTemplate>();
    
        //get or create the application template
        ApplicationTemplate applicationTemplate = 
            getOrCreateApplicationTemplate(isUpgrade, applicationTemplateJSON);
    
        //prepare team mappings
        saveTeamMappings(applicationTemplate, 
                applicationTemplateJSON.optJSONArray(TEAM_MAPPINGS));
        
        //save description
        importDescription(applicationTemplateJSON, applicationTemplate);
        
        //save notification scheme
        importNotificationScheme(applicationTemplate, applicationTemplateJSON);
        
        //save tags
        addTagsToApplicationTemplate(applicationTemplate, applicationTemplateJSON);
        
        //save tag requirements
        addTagRequirementsToApplicationTemplate(applicationTemplate, applicationTemplateJSON);
        
        //save enforceCompleteSnapshots if included
        importEnforceCompleteSnapshot(applicationTemplateJSON, applicationTemplate);
        
        //save onlyChangedVersions if included
        importOnlyChangedVersions(applicationTemplateJSON, applicationTemplate);
        
        //save useWizard
        importUseWizard(applicationTemplateJSON, applicationTemplate);

        //save the generic processes
        importGenericProcesses(applicationTemplateJSON, applicationTemplate, processUpgradeType);

        //save all the application process objects
        importApplicationProcessResources(applicationTemplateJSON, applicationTemplate, isUpgrade);
    
        //save any necessary statuses
        importStatuses(applicationTemplateJSON);
        
        //attempt to create environment templates from environment template list in JSON
        importEnvironmentTemplates(applicationTemplate,
                applicationTemplateJSON,
                resourceTemplateUpgradeType,
                createdResourceTemplates,
                isUpgrade);
        
        //save the PropertyDefinitions
        PropSheetDef propSheetDef = applicationTemplate.getPropSheetDef();
        // Property definitions are optional; when the key is missing the template's property sheet
        // definition is left untouched.
        JSONArray propDefs = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON, PROP_DEFS);
        if(propDefs != null) {
            // isUpgrade is passed through so the property definition import can update the
            // existing sheet instead of only adding to a new one.
            getPropDefResource().importPropertyDefs(propSheetDef, propDefs, isUpgrade);
        }
    
        return applicationTemplate;
    }
    
    /**
     * Imports each entry of genericProcesses with the requested upgrade type. The whole template
     * JSON goes along as context for every process.
     */
    private void importGenericProcesses(JSONObject applicationTemplateJSON, ApplicationTemplate applicationTemplate,
                                        ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {
        JSONArray genericProcessArray = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON,
                GENERIC_PROCESSES);
        // A missing array skips the step; an entry that is not an object makes getJSONObject throw
        // and aborts the import.
        if (genericProcessArray != null) {
            for (int i = 0; i < genericProcessArray.length(); i++) {
                JSONObject processJSON = genericProcessArray.getJSONObject(i);
                getProcessResource().importProcessForUpgradeType(processUpgradeType, processJSON,
                        applicationTemplateJSON);
            }
        }
    }

    /**
     * On upgrade an existing template with the same name is reused; otherwise a new template is
     * always created, and creation fails if it cannot be made under that name.
     */
    private ApplicationTemplate getOrCreateApplicationTemplate(boolean isUpgrade, JSONObject applicationTemplateJSON)
            throws Exception {
        ApplicationTemplate applicationTemplate;
        if (isUpgrade) {
            applicationTemplate = getOrCreateApplicationTemplateForUpgrade(applicationTemplateJSON);
        }
        else {
            applicationTemplate = createBasicApplicationTemplateWithNameFromJSON(applicationTemplateJSON);
        }
        return applicationTemplate;
    }
    
    private ApplicationTemplate getOrCreateApplicationTemplateForUpgrade(JSONObject applicationTemplateJSON) 
            throws Exception {
        // The name is read with JSONUtilities here, whereas the create path uses getString, which
        // throws when the key is missing.
        String name = JSONUtilities.getStringFromJsonObject(applicationTemplateJSON, NAME);
        ApplicationTemplate applicationTemplate;
        if (getApplicationTemplateFactory().doesApplicationTemplateWithNameExist(name)) {
            // -1 is passed as the version when loading the existing template by name.
            applicationTemplate = getApplicationTemplateFactory().getApplicationTemplateByNameAndVersion(name, -1);
            // The name is known to exist, so a null result is reported as missing read permission
            // rather than as a missing template.
            if (applicationTemplate == null) {
                throw new TranslatableException("User does not have read permission to application template with name %s.",
                        name);
            }
        }
        else {
            applicationTemplate = createBasicApplicationTemplateWithNameFromJSON(applicationTemplateJSON);
        }
        return applicationTemplate;
    }

    private void importEnforceCompleteSnapshot(JSONObject applicationTemplateJSON,
                                               ApplicationTemplate applicationTemplate) {
        // When the key is absent, the template keeps its current enforceCompleteSnapshots value,
        // which matters for upgrades of an existing template.
        Boolean enforce = JSONUtilities.getBooleanFromJsonObject(applicationTemplateJSON, ENFORCE_COMPLETE_SNAPSHOTS);
        if(enforce != null) {
            applicationTemplate.setEnforceCompleteSnapshots(enforce);
        }
    }

    private void importOnlyChangedVersions(JSONObject applicationTemplateJSON,
                                               ApplicationTemplate applicationTemplate) {
        Boolean onlyChangedVersions = JSONUtilities.getBooleanFromJsonObject(applicationTemplateJSON,
                ONLY_CHANGED_VERSIONS);
        if(onlyChangedVersions != null) {
            applicationTemplate.setOnlyChangedVersions(onlyChangedVersions);
        }
        else {
            // Unlike the other flags, an absent onlyChangedVersions resets to true even when
            // upgrading an existing template.
            applicationTemplate.setOnlyChangedVersions(true);
        }
    }

    private void importUseWizard(JSONObject applicationTemplateJSON,
                                 ApplicationTemplate applicationTemplate) {
        Boolean useWizard = JSONUtilities.getBooleanFromJsonObject(applicationTemplateJSON, USE_WIZARD);
        if(useWizard != null) {
            applicationTemplate.setUseWizard(useWizard);
        }
        else {
            // An absent useWizard resets to false, overwriting any value an upgraded template had.
            applicationTemplate.setUseWizard(false);
        }
    }
    
    private void importDescription(JSONObject applicationTemplateJSON,
                                   ApplicationTemplate applicationTemplate) {
        String description = JSONUtilities.getStringFromJsonObject(applicationTemplateJSON, DESCRIPTION);
        // A missing description leaves the existing one in place; a present one, even empty,
        // replaces it.
        if (description != null) {
            applicationTemplate.setDescription(description);
        }
    }
    
    private void importNotificationScheme(ApplicationTemplate applicationTemplate, JSONObject applicationTemplateJSON) {
        JSONObject notificationObject = JSONUtilities.getJsonObjectFromJsonObject(applicationTemplateJSON, 
                NOTIFICATION_SCHEME);
        // The scheme is imported and attached only when an object is given; otherwise the
        // template's current scheme stays.
        if(notificationObject != null){
            // NotificationSchemeResource resolves or creates the scheme from its exported JSON and
            // returns it for linking.
            NotificationScheme scheme = getNotificationSchemeResource().importNotificationScheme(notificationObject);
            applicationTemplate.setNotificationScheme(scheme);
        }
    }

    /**
     * Returns a new resource on every call; being protected, it lets a subclass change how schemes
     * are imported.
     */
    protected NotificationSchemeResource getNotificationSchemeResource() {
        return new NotificationSchemeResource();
    }

    private void importApplicationProcessResources(JSONObject applicationTemplateJSON, 
            ApplicationTemplate applicationTemplate,
            boolean isUpgrade) throws Exception {
        JSONArray applicationProcessArray = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON, 
                APPLICATION_PROCESS_LIST);
        // Entries are imported one by one in array order against the template obtained earlier, so
        // they can rely on its generic processes already existing.
        if( applicationProcessArray != null ) {
            for (int i = 0; i < applicationProcessArray.length(); i++) {
                JSONObject applicationProcessObject = applicationProcessArray.getJSONObject(i);
                // isUpgrade is passed so the process resource can match existing processes instead
                // of only creating new ones.
                getApplicationProcessResource().importProcess(applicationProcessObject, applicationTemplate, isUpgrade);
            }
        }
    }
    
    private ApplicationTemplate createBasicApplicationTemplateWithNameFromJSON(JSONObject applicationTemplateJSON) throws Exception {
        // getString throws JSONException when name is missing, and the import aborts before
        // anything is created.
        String name = applicationTemplateJSON.getString(NAME);
        // The security resource is built from the team mappings in the same JSON before the
        // template exists, and the template is then created with it.
        SecurityResource securityResource = createSecurityResource(
                ApplicationTemplate.class,
                getApplicationTemplateFactory(),
                applicationTemplateJSON,
                TEAM_MAPPINGS,
                name);
        ApplicationTemplate applicationTemplate = getApplicationTemplateFactory().create(name, securityResource);
        
        return applicationTemplate; 
    }

    private ApplicationTemplate addTagsToApplicationTemplate(ApplicationTemplate applicationTemplate,
            JSONObject applicationTemplateJSON) throws JSONException {
        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON, TAGS);
        // A missing or empty tags array leaves the template's tags unchanged; tags are only ever
        // added here, never removed.
        if(tagsJson != null && tagsJson.length() > 0){
            TagResource tagResource = new TagResource();
            for(int i = 0;i < tagsJson.length() ;i++){
                JSONObject tagJson = tagsJson.getJSONObject(i);
                // TagResource turns each exported tag object into a Tag, which is added to the
                // template.
                applicationTemplate.addTag(tagResource.importTag(tagJson));
            }
        }
        return applicationTemplate;
    }

    private ApplicationTemplate addTagRequirementsToApplicationTemplate(ApplicationTemplate applicationTemplate,
                                                                        JSONObject applicationTemplateJSON) throws JSONException {
        JSONArray tagRequirementsArray = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON,
                TAG_REQUIREMENTS);
        // Requirements from the import are added to any the template already has; unlike the PUT
        // endpoint, nothing is cleared first.
        if (tagRequirementsArray != null) {
            for (int i = 0; i < tagRequirementsArray.length(); i++) {
                JSONObject requirementObject = tagRequirementsArray.getJSONObject(i);
                // Each requirement object must hold tag, number and type, matching the keys of the
                // basic output. A missing key makes the jettison getter throw JSONException.
                JSONObject tagJSON = requirementObject.getJSONObject(TAG);
                Tag tag = getTagResource().importTag(tagJSON);
                int number = requirementObject.getInt(TAG_NUMBER);
                // The type string goes through getTagRequirementType, so an unknown value fails
                // the whole import.
                TagRequirement.TagRequirementType type =
                        getTagRequirementType(requirementObject.getString(TAG_TYPE));
                applicationTemplate.addTagRequirement(tag, number, type);
            }
        }
        return applicationTemplate;
    }

    /**
     * Maps a string to one of the three requirement types by exact, case-sensitive comparison with
     * each constant's toString.
     */
    private TagRequirement.TagRequirementType getTagRequirementType(String stringFromJSON)
            throws JSONException {
        if ((TagRequirement.TagRequirementType.EQUALS.toString()).equals(stringFromJSON)) {
            return TagRequirement.TagRequirementType.EQUALS;
        }
        else if ((TagRequirement.TagRequirementType.GREATER_THAN.toString()).equals(stringFromJSON)) {
            return TagRequirement.TagRequirementType.GREATER_THAN;
        }
        else if ((TagRequirement.TagRequirementType.LESS_THAN.toString()).equals(stringFromJSON)) {
            return TagRequirement.TagRequirementType.LESS_THAN;
        }
        else {
            // Any other string, including null, is rejected with JSONException, so the import
            // reports it through the JSON error path.
            throw new JSONException("improperly formated string for TagRequirement");
        }
    }

    /**
     * Protected factory method returning a new TagResource each time, used by the tag requirement
     * import.
     */
    protected TagResource getTagResource() {
        return new TagResource();
    }

    private List<EnvironmentTemplate> importEnvironmentTemplates(ApplicationTemplate applicationTemplate,
                                                                 JSONObject applicationTemplateJSON, 
                                                                 ResourceTemplateResource.ResourceTemplateUpgradeType resourceTemplateUpgradeType,
                                                                 Map<String, ResourceTemplate> createdResourceTemplates, 
                                                                 boolean isUpgrade)
            throws Exception {
        // Each environment template entry is imported in order and collected into the returned
        // list; a missing array yields an empty list.
        JSONArray jsonArray = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON, ENVIRONMENT_TEMPLATES);
        List<EnvironmentTemplate> environmentTemplates = new ArrayList<EnvironmentTemplate>();
        if(jsonArray != null){
            for(int i = 0; i < jsonArray.length(); i++){
                EnvironmentTemplate environmentTemplate = 
                    importEnvironmentTemplate(applicationTemplate, 
                            jsonArray.getJSONObject(i),
                            resourceTemplateUpgradeType,
                            createdResourceTemplates,
                            isUpgrade);
                environmentTemplates.add(environmentTemplate);
            }
        }
        return environmentTemplates;
    }

    private EnvironmentTemplate importEnvironmentTemplate(ApplicationTemplate applicationTemplate, 
            JSONObject environmentTemplateObject,
            ResourceTemplateResource.ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            Map<String, ResourceTemplate> createdResourceTemplates,
            boolean isUpgrade) throws Exception {
        // Delegates to EnvironmentTemplateResource, passing the shared map of resource templates
        // already created in this import.
        return getEnvironmentTemplateResource().importEnvironmentTemplate(environmentTemplateObject,
                applicationTemplate,
                resourceTemplateUpgradeType,
                createdResourceTemplates, isUpgrade);
    }

    @GET
    @Path("/{templateParam}/{templateVersion}/tagRequirements")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateTagRequirements(
            @PathParam("templateParam") String templateParam,
            @PathParam("templateVersion") int version
    ) throws Exception {
        // The template is resolved by UUID or name plus version, and its requirements use the same
        // object shape as the basic output.
        ApplicationTemplate appTemplate = getTemplateForParamAndVersion(templateParam, version);
        Set<TagRequirement> tagRequirements = appTemplate.getTagRequirements();
        return getTagRequirementJson(tagRequirements);
    }
    
    @GET
    @Path("/{templateParam}/{templateVersion}/environmentTemplates")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEnvironmentTemplatesForApplicationTemplate(
            @PathParam("templateParam") String templateParam,
            @PathParam("templateVersion") int version,
            @QueryParam("extended") boolean useExtendedJSON,
            @QueryParam("linked") boolean useLinkedJSON
    ) throws Exception {
        // As in the list endpoint, fetch profiles are switched off before the template and its
        // environment templates load.
        TxManager txMan = UDTxManagerLookup.get();
        txMan.disableBackCompatFetchProfiles();
    
        ApplicationTemplate appTemplate = getTemplateForParamAndVersion(templateParam, version);
        List<EnvironmentTemplate> envTemplates = appTemplate.getEnvironmentTemplateList();
        // BASIC and SECURITY output are always included. The query flags add EXTENDED and LINKED,
        // so extended=true with linked=false gives BASIC, SECURITY, EXTENDED.
        List<JSONOutputFormatter<?>> outputTypes = new ArrayList<>();
        outputTypes.add(JSONOutputType.BASIC);
        outputTypes.add(JSONOutputType.SECURITY);
        if (useExtendedJSON) {
            outputTypes.add(JSONOutputType.EXTENDED);
        }
        if (useLinkedJSON) {
            outputTypes.add(JSONOutputType.LINKED);
        }
        // The list is copied into a typed array because toJSON takes output formatters as varargs.
        return new EnvironmentTemplateResource().toJSON(envTemplates, outputTypes.toArray(new JSONOutputFormatter<?>[0]));
    }

    @PUT
    @Path("/{templateParam}/tagRequirements")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addTagRequirements(
            @PathParam("templateParam") ApplicationTemplateParam appTempParam,
            String input) throws JSONException {

        // The request body must be a JSON array; a body that does not parse throws JSONException
        // before the template changes.
        ApplicationTemplate appTemplate = appTempParam.getValue();
        JSONArray requirementsJson = new JSONArray(input);
        // This replaces the whole requirement set instead of adding to it; see addTagRequirements.
        addTagRequirements(requirementsJson, appTemplate);
        return Response.ok().build();
    }

    @GET
    @Path("/{applicationTemplateId}/pasteProcess/{copyApplicationProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pasteApplicationProcess(
            @PathParam("applicationTemplateId") ApplicationTemplateParam applicationTemplateParam,
            @PathParam("copyApplicationProcessId") UUID processId) {
        // The source process is fetched by id alone and duplicated into the target template
        // through the process factory.
        ApplicationTemplate appTemplate = applicationTemplateParam.getValue();
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        getApplicationProcessFactory().createDuplicateProcess(appTemplate, process);
        return Response.ok().build();
    }

    @Deprecated
    @PUT
    @Path("/{appTemplateParam}/environmentConditions")
    public void saveEnvironmentConditions(@PathParam("appTemplateParam") ApplicationTemplateParam appTemplateParam, 
            String input) throws Exception {
        ApplicationTemplate appTemplate = appTemplateParam.getValue();
        // The caller must hold the named action on the application template before any environment
        // gate can change.
        appTemplate.assertAction("Manage Environment Templates");
        
        JSONArray submittedJson = new JSONArray(input);
        // get all environment templates as the system user
        SecurityUser user = UserLookup.getUser();
        // The list is read as the system user so it includes every environment template of this
        // application template, not only those the caller can see.
        UserLookup.setUser(UserLookup.getSystemUser());
        List<EnvironmentTemplate> envTemplates;
        try {
            envTemplates = appTemplate.getEnvironmentTemplateList();
        }
        finally {
            // Restoring in finally puts the caller's identity back even if the read throws, so
            // later permission checks in this request run as the caller.
            UserLookup.setUser(user);
        }
        
        // Indexes the templates by id so each submitted environmentId is found without a scan.
        Map<UUID, EnvironmentTemplate> envTemplateMap = new HashMap<UUID, EnvironmentTemplate>();
        for (EnvironmentTemplate envTemplate : envTemplates) {
            envTemplateMap.put(envTemplate.getId(), envTemplate);
        }
        
        for (int i = 0; i < submittedJson.length(); i++) {
            JSONObject environmentData = submittedJson.getJSONObject(i);
            UUID envTemplateId = JSONUtilities.getUUIDFromJsonObject(environmentData, "environmentId");
            JSONArray conditions = JSONUtilities.getJsonArrayFromJsonObject(environmentData, "conditions");
            EnvironmentTemplate envTemplate = envTemplateMap.get(envTemplateId);
            // An unknown id ends the request with 404 and a plain-text message. Gates already set
            // on earlier entries in this loop are not undone by this method.
            if (envTemplate == null) {
                String responseText = "No environment template with id " + envTemplateId;
                IllegalArgumentException exception = new IllegalArgumentException(responseText);
                throw new WebApplicationException(
                        exception.toString(),
                        exception, 
                        Response.status(Response.Status.NOT_FOUND).entity(responseText).type(MediaType.TEXT_PLAIN_TYPE).build());
            }
            
            // A read check as the caller, because the template was loaded with system rights.
            envTemplate.assertRead(); // will throw if this user can't read this
            // The submitted conditions array is turned into a gate that replaces the template's
            // current gate.
            EnvironmentGate gate = EnvironmentGate.fromConditions(conditions);
            envTemplate.setEnvironmentGate(gate);
        }
    }
    
    private ApplicationTemplate getTemplateForParamAndVersion(String templateParam, int version) {
        ApplicationTemplate appTemplate = null;
        
        // A parameter that does not parse as a UUID yields null here and is then treated as a
        // template name.
        UUID id = JSONUtilities.attemptUUIDConversion(templateParam);
        if (id != null) {
            appTemplate = getApplicationTemplateFactory().getApplicationTemplateByIdAndVersion(id, version);
        } else {
            appTemplate = getApplicationTemplateFactory().getApplicationTemplateByNameAndVersion(templateParam, version);
        }
        return appTemplate;
    }
    
    /**
     * Builds requirement objects with tag in BASIC form, number and type; the type is put as the
     * enum value itself.
     */
    private JSONArray getTagRequirementJson(Set<TagRequirement> tagRequirements) throws Exception {
        JSONArray result = new JSONArray();
        for (TagRequirement tagRequirement : tagRequirements) {
            JSONObject requirementJson = new JSONObject();
            requirementJson.put(TAG, new TagResource().toJSON(tagRequirement.getTag(), JSONOutputType.BASIC));
            requirementJson.put(TAG_NUMBER, tagRequirement.getNumber());
            requirementJson.put(TAG_TYPE, tagRequirement.getType());
            result.put(requirementJson);
        }
        return result;
    }
    
    private void addTagRequirements(JSONArray requirementsJson, ApplicationTemplate appTemplate) throws JSONException {
        // Existing requirements are cleared first, so a null or empty array leaves the template
        // with none.
        appTemplate.clearTagRequirements();
        
        if(requirementsJson != null) {
            for (int i = 0; i < requirementsJson.length(); i++) {
                JSONObject requirement = requirementsJson.getJSONObject(i);
                String tagName = JSONUtilities.getStringFromJsonObject(requirement, NAME);
                // The name, number and type are read through JSONUtilities; the type is converted
                // to the enum by that helper.
                int number = JSONUtilities.getIntegerFromJsonObject(requirement, TAG_NUMBER);
                TagRequirement.TagRequirementType type = JSONUtilities.getEnumFromJsonObject(requirement,
                        TagRequirement.TagRequirementType.class,
                        TAG_TYPE);
                
                // Tags are looked up by name among tags for Component, not imported, so the tag
                // has to exist already.
                Tag tag = getTagFactory().getTagForName(Component.class, tagName);
                appTemplate.addTagRequirement(tag, number, type);
            }
        }
    }
    
    /**
     * Deprecated, but still called from the import pipeline for exports that carry a statuses
     * array.
     */
    @Deprecated
    private void importStatuses(JSONObject applicationTemplateJSON) throws Exception {
        JSONArray statusesJson = JSONUtilities
                .getJsonArrayFromJsonObject(applicationTemplateJSON, "statuses");
        // Exports without a statuses key skip this step entirely.
        if (statusesJson == null) {
            return;
        }
        
        for (int i = 0; i < statusesJson.length(); i++) {
            JSONObject statusJson = statusesJson.getJSONObject(i);
            String statusName = JSONUtilities.getStringFromJsonObject(statusJson, NAME);
            Status existingStatus = getStatusFactory().getVersionStatus(statusName);
            // A status is saved only when none exists with that name or the existing one is
            // deleted, so a live status with the same name is never overwritten.
            if ((existingStatus == null) || existingStatus.isDeleted()) {
                // The status object is passed as a JSON string to the regular status save endpoint
                // logic.
                StatusResource.getInstance().saveStatus(statusJson.toString());
            }
        }
    }
    
    /**
     * Factories are fetched from FactoryLookup on every call, and none is cached in a field on
     * this resource.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    /**
     * The process resource is fetched through its own getInstance on each call.
     */
    private ProcessResource getProcessResource() {
        return ProcessResource.getInstance();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    /**
     * Protected, so a subclass can substitute the resource used for writing and importing property
     * definitions.
     */
    protected PropDefResource getPropDefResource() {
        return PropDefResource.getInstance();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
