/*
 * Serves environment templates over REST: reading them as JSON in several detail levels and at
 * specific versions, saving and deleting them, listing their change history and versions,
 * exporting them as downloadable JSON, and reading or replacing their environment gates. JSON
 * views are built by overriding the SecuredResource hooks (basic, linked, extended, export), and
 * toJSON combines whichever formats a request names. Export and import are paired through the same
 * key constants: getExportJSON writes each setting, and importEnvironmentTemplate reads the same
 * keys back, applying only the keys that are present. Import runs only as part of an application
 * template import, since the multipart endpoint refuses standalone files. Persistence goes through
 * the factories from FactoryLookup and the VCUtil session.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Session;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentGate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.cli.rest.deploy.EnvironmentTemplateCLIHelper;
import com.torrotix.ds.web.param.deploy.ApplicationTemplateParam;
import com.torrotix.ds.web.param.deploy.EnvironmentTemplateParam;
import com.torrotix.ds.web.rest.approval.ApprovalProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.security.SecurityResource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * REST API for Environment Template
 */
@Path("/deploy/environmentTemplate")
public class EnvironmentTemplateResource extends SecuredResource<EnvironmentTemplate> {

    /**
     * JSON keys shared by getExportJSON and importEnvironmentTemplate; renaming one breaks
     * round-tripping of previously exported files, because import looks up exactly these strings.
     * PROP_SHEET_DEF is used only by the linked view.
     */
    private static final String APPROVAL_PROCESS = "approvalProcess";
    private static final String ENABLE_PROCESS_HISTORY_CLEANUP = "enableProcessHistoryCleanup";
    private static final String USE_SYSTEM_DEFAULT_DAYS = "useSystemDefaultDays";
    private static final String HISTORY_CLEANUP_DAYS_TO_KEEP = "historyCleanupDaysToKeep";
    private static final String SNAPSHOT_LOCK_TYPE = "snapshotLockType";
    private static final String VERSION_CONDITIONS = "versionConditions";
    private static final String PROP_DEFS = "propDefs";
    private static final String APPLICATION_TEMPLATE = "applicationTemplate";
    private static final String COMMIT2 = "commit";
    private static final String PROP_SHEET_DEF = "PropSheetDef";
    private static final String VERSION = "version";
    private static final String NO_SELF_APPROVALS = "noSelfApprovals";
    private static final String RESOURCE_TEMPLATE = "resourceTemplate";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String COLOR = "color";
    private static final String REQUIRE_APPROVAL = "requireApproval";
    private static final String LOCK_SNAPSHOTS = "lockSnapshots";
    private static final String REQUIRE_SNAPSHOTS = "requireSnapshots";

    /**
     * Keys for the retention and gate settings, plus EXISTING_ID, which save() uses to choose
     * between updating and creating, and TEAM_MAPPINGS, which is both exported and read back
     * during import.
     */
    private static final String SNAPSHOT_DAYS_TO_KEEP = "snapshotDaysToKeep";
    private static final String CLEANUP_DAYS_TO_KEEP = "cleanupDaysToKeep";
    private static final String CLEANUP_COUNT_TO_KEEP = "cleanupCountToKeep";
    private static final String EXEMPT_PROCESSES = "exemptProcesses";
    private static final String VERSION_GATE = "versionGate";
    private static final String EXISTING_ID = "existingId";
    private static final String TEAM_MAPPINGS = "teamMappings";
    private static final String HISTORY_DAYS_TO_KEEP = "historyCleanupDaysToKeep";


    /**
     * Injected by JAX-RS only on container-managed instances; objects built through getInstance()
     * do not receive it.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Returns a fresh instance on every call rather than a shared one, so callers may hold it
     * without sharing any state.
     */
    public static EnvironmentTemplateResource getInstance() {
        return new EnvironmentTemplateResource();
    }

    /**
     * Resolves a template by id for the secured base class; the lookup returns the current
     * template for that id, not a particular version.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getEnvironmentTemplateFactory().getEnvironmentTemplateById(id);
    }

    /**
     * Basic and extended views are delegated to the CLI helper so that the REST and CLI outputs
     * stay identical.
     */
    @Override
    protected JSONObject getBasicJSON(EnvironmentTemplate envTemplate) throws Exception {
        return EnvironmentTemplateCLIHelper.getInstance().toJSON(envTemplate, JSONOutputType.BASIC);
    }

    /**
     * Builds the linked view: the property sheet definition and the commit are always included,
     * while the resource template and application template keys appear only when those references
     * are non-null.
     */
    @Override
    protected JSONObject getLinkedJSON(EnvironmentTemplate environmentTemplate) throws Exception {
        JSONObject json = new JSONObject();
        PropSheetDef propSheetDef = environmentTemplate.getPropSheetDef();
        // The property sheet definition is dereferenced without a null check, so every template is
        // expected to own one.
        json.put(PROP_SHEET_DEF, new PropSheetDefResource().toJSON(propSheetDef, JSONOutputType.BASIC));

        ResourceTemplate resourceTemplate = environmentTemplate.getResourceTemplate();
        if (resourceTemplate != null) {
            json.put(RESOURCE_TEMPLATE, getResourceTemplateResource().toJSON(resourceTemplate, JSONOutputType.BASIC));
        }

        // Resolves the commit recorded in the template's persistence data into a Commit object so
        // its details can be serialized alongside the template.
        Commit commit = getComponentTemplateFactory().getCommit(environmentTemplate.getPersistenceData().getCommit());
        json.put(COMMIT2, CommitResource.getInstance().toJSON(commit));

        ApplicationTemplate appTemplate = environmentTemplate.getApplicationTemplate();
        if (appTemplate != null) {
            json.put(APPLICATION_TEMPLATE, new ApplicationTemplateResource().toJSON(appTemplate, JSONOutputType.BASIC));
        }

        return json;
    }

    /**
     * The extended view comes from the CLI helper so that both interfaces render extended detail
     * the same way.
     */
    @Override
    protected JSONObject getExtendedJSON(EnvironmentTemplate environmentTemplate) throws Exception {
        return EnvironmentTemplateCLIHelper.getInstance().toJSON(environmentTemplate, JSONOutputType.EXTENDED);
    }

    /**
     * Produces the portable form read by importEnvironmentTemplate; it refers to exempt processes
     * by name rather than id, so the file can be applied to another application template.
     */
    @Override
    protected JSONObject getExportJSON(EnvironmentTemplate environmentTemplate) throws Exception {
        JSONObject environmentTemplateJSON = new JSONObject();
        // trimToEmpty turns a null name into an empty string, so the name key is always present;
        // export() later reads it with getString to build the download file name.
        environmentTemplateJSON.put(NAME, StringUtils.trimToEmpty(environmentTemplate.getName()));
        environmentTemplateJSON.put(DESCRIPTION, environmentTemplate.getDescription());
        environmentTemplateJSON.put(COLOR, environmentTemplate.getColor());
        environmentTemplateJSON.put(REQUIRE_APPROVAL, environmentTemplate.isRequireApprovals());
        environmentTemplateJSON.put(NO_SELF_APPROVALS, environmentTemplate.isNoSelfApprovals());
        environmentTemplateJSON.put(LOCK_SNAPSHOTS, environmentTemplate.isLockSnapshots());
        environmentTemplateJSON.put(REQUIRE_SNAPSHOTS, environmentTemplate.isRequireSnapshot());
        environmentTemplateJSON.put(SNAPSHOT_DAYS_TO_KEEP, environmentTemplate.getSnapshotDaysToKeep());
        environmentTemplateJSON.put(CLEANUP_DAYS_TO_KEEP, environmentTemplate.getCleanupDaysToKeep());
        environmentTemplateJSON.put(CLEANUP_COUNT_TO_KEEP, environmentTemplate.getCleanupCountToKeep());
        environmentTemplateJSON.put(ENABLE_PROCESS_HISTORY_CLEANUP, environmentTemplate.isEnableProcessHistoryCleanup());
        environmentTemplateJSON.put(USE_SYSTEM_DEFAULT_DAYS, environmentTemplate.isUseSystemDefaultDays());
        // Export writes this value under historyCleanupDaysToKeep, and import reads it back as a
        // Long under the same key.
        environmentTemplateJSON.put(HISTORY_CLEANUP_DAYS_TO_KEEP, environmentTemplate.getHistoryDaysToKeep());

        // The approval process is written only when approvals are required; import likewise
        // applies an approval process only when requireApproval is true.
        if (environmentTemplate.isRequireApprovals()) {
            JSONObject appProcJSON = ApprovalProcessResource.getInstance()
                    .toJSON(environmentTemplate.getApprovalProcess(), JSONOutputType.EXPORT);
            environmentTemplateJSON.put(APPROVAL_PROCESS, appProcJSON);
        }

        // The helper steps that follow each add one key; order is not significant because each
        // writes a distinct key.
        exportSnapshotLockType(environmentTemplate, environmentTemplateJSON);

        // All property definitions are exported in EXPORT format so that importPropertyDefinitions
        // can recreate them on the target property sheet.
        PropSheetDef propSheetDef = environmentTemplate.getPropSheetDef();
        List<PropDef> propDefList = propSheetDef.getPropDefList();
        JSONArray propDefsJSON = PropDefResource.getInstance()
                .toJSON(propDefList, new JSONOutputFormatter[]{JSONOutputType.EXPORT});
        environmentTemplateJSON.put(PROP_DEFS, propDefsJSON);

        // Throws when the template has no resource template, so export fails rather than writing a
        // file that import would reject for lacking one.
        exportResourceTemplate(environmentTemplate, environmentTemplateJSON);

        exportVersionGate(environmentTemplate, environmentTemplateJSON);

        exportExemptProcesses(environmentTemplate, environmentTemplateJSON);

        // Team mappings are exported in the form that importEnvironmentTemplate passes to
        // createSecurityResource and saveTeamMappings.
        environmentTemplateJSON.put(TEAM_MAPPINGS, getTeamMappings(environmentTemplate));

        return environmentTemplateJSON;
    }

    /**
     * Omits the key when no lock type is set; on import, an absent key leaves the target's lock
     * type unchanged.
     */
    private void exportSnapshotLockType(EnvironmentTemplate environmentTemplate, JSONObject environmentTemplateJSON) throws JSONException {
        Snapshot.SnapshotLockType snapshotLockType = environmentTemplate.getSnapshotLockType();

        if (snapshotLockType != null) {
            environmentTemplateJSON.put(SNAPSHOT_LOCK_TYPE, environmentTemplate.getSnapshotLockType().toString());
        }
    }

    /**
     * Writes the gate in its export form, which importVersionGate later converts back through
     * EnvironmentResource before rebuilding it.
     */
    private void exportVersionGate(EnvironmentTemplate environmentTemplate, JSONObject environmentTemplateJSON) throws Exception {
        EnvironmentGate gate = environmentTemplate.getEnvironmentGate();
        if (gate != null) {
            JSONObject versionGate = gate.toExportJSON();
            environmentTemplateJSON.put(VERSION_GATE, versionGate);
        }
    }

    /**
     * Always writes the key, even as an empty array, so an import resets the exempt list to match
     * rather than keeping earlier entries.
     */
    private void exportExemptProcesses(EnvironmentTemplate environmentTemplate, JSONObject environmentTemplateJSON) throws Exception {
        JSONArray processArray = new JSONArray();
        Set<ApplicationProcess> processes = environmentTemplate.getExemptProcesses();
        for (ApplicationProcess process : processes) {
            // Names are trimmed before export; import matches them by exact name against the
            // application template's latest processes.
            String name = process.getName().trim();
            processArray.put(name);
        }
        environmentTemplateJSON.put(EXEMPT_PROCESSES, processArray);
    }

    /**
     * A null resource template is reported as missing read permission, which aborts the whole
     * export.
     */
    private void exportResourceTemplate(EnvironmentTemplate environmentTemplate, JSONObject environmentTemplateJSON) throws Exception {
        ResourceTemplate resourceTemplate = environmentTemplate.getResourceTemplate();
        if (resourceTemplate == null) {
            throw new SecurityException(
                    "User does not have read permission to a Resource Template for this Environment Template.");
        }
        JSONObject resourceTemplateJSON = getResourceTemplateResource().toJSON(resourceTemplate, JSONOutputType.EXPORT);
        environmentTemplateJSON.put(RESOURCE_TEMPLATE, resourceTemplateJSON);
    }

    /**
     * Protected factory method that creates a new ResourceTemplateResource on each call and can be
     * overridden to substitute a different instance.
     */
    protected ResourceTemplateResource getResourceTemplateResource() {
        return new ResourceTemplateResource();
    }

    /**
     * The template param resolves the path segment to a template; ALL asks toJSON for every
     * available format.
     */
    @GET
    @Path("/{templateParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getEnvironmentTemplate(@PathParam("templateParam") EnvironmentTemplateParam templateParam)
            throws Exception {
        EnvironmentTemplate envTemplate = templateParam.getValue();
        return toJSON(envTemplate, JSONOutputType.ALL);
    }

    /**
     * Reads a historical version: the path param supplies only the id, and the factory loads that
     * id at the requested version number.
     */
    @GET
    @Path("/{templateParam}/{templateVersion}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSpecificEnvironmentTemplateVersion(@PathParam("templateParam") EnvironmentTemplateParam
                                                                    templateParam,
                                                            @PathParam("templateVersion") int version)
            throws Exception {
        EnvironmentTemplate envTemplate = templateParam.getValue();
        // Replaces the resolved template with the versioned one; the version number is the one
        // given in the URL.
        envTemplate = getEnvironmentTemplateFactory().getEnvironmentTemplateByIdAndVersion(envTemplate.getId(), version);
        return toJSON(envTemplate, JSONOutputType.ALL);
    }

    /**
     * A single PUT handles both cases: an existingId in the body updates that template, and its
     * absence creates a new one, with both paths handled by the CLI helper.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject save(String input)
            throws Exception {

        JSONObject submittedJSON = new JSONObject(input);
        // For example, a body of {"existingId": "<uuid>", "name": "Prod"} takes the update path,
        // while {"name": "Prod"} creates a new template.
        if (JSONUtilities.getUUIDFromJsonObject(submittedJSON, EXISTING_ID) != null) {
            return EnvironmentTemplateCLIHelper.getInstance().saveEnvironmentTemplate(submittedJSON);
        }
        else {
            return EnvironmentTemplateCLIHelper.getInstance().createNewEnvironmentTemplate(submittedJSON);
        }
    }


    /**
     * Removal is delegated entirely to the factory; no response body is returned.
     */
    @DELETE
    @Path("/{templateId}")
    public void delete(@PathParam("templateId") EnvironmentTemplateParam environmentTemplateParam) {
        EnvironmentTemplate envTemplate = environmentTemplateParam.getValue();
        getEnvironmentTemplateFactory().delete(envTemplate);
    }


    /**
     * getEnvironmentTemplateChangeLog
     * Returns JSON of change log for provided Environment Template
     */
    @GET
    @Path("/{templateParam}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEnvironmentTemplateChangeLog(@PathParam("templateParam") EnvironmentTemplateParam templateParam)
            throws Exception {

        // Each history entry is the commit's JSON plus a 1-based version counter assigned in the
        // order the factory returns the commits.
        JSONArray result = new JSONArray();
        EnvironmentTemplate envTemplate = templateParam.getValue();

        List<Commit> commits = getEnvironmentTemplateFactory().getCommits(envTemplate);
        // For three commits the entries carry versions 1, 2 and 3; the numbering depends on the
        // factory's ordering, so reordering that list changes which commit each version refers to.
        long counter = 0L;
        for (Commit commit : commits) {
            counter++;
            JSONObject historyEntry = CommitResource.getInstance().toJSON(commit);
            historyEntry.put(VERSION, counter);
            result.put(historyEntry);
        }
        return result;
    }

    /**
     * getEnvironmentTemplateVersions
     * Returns JSON of all versions for the environment template.
     */
    @GET
    @Path("/{templateParam}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEnvironmentTemplateVersions(@PathParam("templateParam") EnvironmentTemplateParam templateParam)
            throws Exception {

        // Versions are gathered by the template's path, so every stored version of that template
        // is returned, each rendered in basic and linked form.
        EnvironmentTemplate envTemplate = templateParam.getValue();
        List<EnvironmentTemplate> envTemplates =
                getEnvironmentTemplateFactory().getAllTemplateVersionsForPath(envTemplate.getPath());

        return toJSON(envTemplates, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    /**
     * Sends the export JSON as a file attachment, with headers that prevent caching of the
     * download.
     */
    @GET
    @Path("/{templateParam}/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response export(@PathParam("templateParam") EnvironmentTemplateParam envTempParam) throws Exception {
        EnvironmentTemplate envTemplate = envTempParam.getValue();
        JSONObject result = toJSON(envTemplate, JSONOutputType.EXPORT);
        String stringResult = result.toString();
        // The file name is the exported name plus ".json", URL-encoded as UTF-8, so characters
        // outside ASCII survive in the header; an empty name gives ".json".
        String encodedFileName = URLEncoder.encode(result.getString(NAME) + ".json", StandardCharsets.UTF_8)
                .replace("+", "%20");
        // The same encoded name is supplied as both the plain filename and the RFC 6266 filename*
        // parameter so that either form is available to the client.
        return Response.ok(stringResult)
            .header("Pragma", "public")
            .header("Cache-Control", "max-age=0")
            .header("Content-disposition", "attachment; filename=\"" + encodedFileName + "\"; filename*=UTF-8''" + encodedFileName)
            .build();
    }

    /**
     * Standalone upload always fails; environment templates are imported only through the overload
     * below, which needs an owning application template.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importEnvironmentTemplate(@FormDataParam("file") String input,
            @FormDataParam("file") FormDataContentDisposition fileDetail
    ) throws Exception {
        throw new UnsupportedOperationException("cannot import Environment Template Alone");
    }

    /**
     * Recreates or updates one template from export JSON. The resource template is imported first
     * because creating a template requires it, then the remaining settings are applied, each only
     * when its key is present. Team mappings come next, and the template is saved last.
     * createdResourceTemplates is passed through to resource template import.
     */
    public EnvironmentTemplate importEnvironmentTemplate(JSONObject environmentTemplateJSON,
            ApplicationTemplate applicationTemplate,
            ResourceTemplateResource.ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            Map<String, ResourceTemplate> createdResourceTemplates,
            boolean isUpgrade) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(environmentTemplateJSON, NAME);
        // Team mappings are read before the template exists and applied through saveTeamMappings
        // only after all other settings are in place.
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(environmentTemplateJSON, TEAM_MAPPINGS);
        SecurityResource securityResource = createSecurityResource(EnvironmentTemplate.class,
                getEnvironmentTemplateFactory(), environmentTemplateJSON, TEAM_MAPPINGS, name);
        // Throws a TranslatableException when the JSON has no resource template, so an import
        // never reaches template creation without one.
        ResourceTemplate resourceTemplate = importResourceTemplate(environmentTemplateJSON, resourceTemplateUpgradeType,
                createdResourceTemplates);
        // With isUpgrade, the latest template of this name in the application template is reused;
        // otherwise a new template is created.
        EnvironmentTemplate environmentTemplate =
                getOrCreateEnvironmentTemplate(applicationTemplate, isUpgrade, name, securityResource, resourceTemplate);
        // Every import helper leaves the current value unchanged when its key is missing, so an
        // upgrade keeps settings that the file omits.
        importColor(environmentTemplateJSON, environmentTemplate);
        importDescription(environmentTemplateJSON, environmentTemplate);
        importRequireApproval(environmentTemplateJSON, environmentTemplate, isUpgrade);
        importNoSelfApproval(environmentTemplateJSON, environmentTemplate);
        importLockSnapshots(environmentTemplateJSON, environmentTemplate);
        importRequireSnapshots(environmentTemplateJSON, environmentTemplate);
        importSnapshotLockType(environmentTemplateJSON, environmentTemplate);
        importVersionGate(environmentTemplateJSON, environmentTemplate);

        // Retention values are applied individually and only when present; the history day count
        // is read as a Long, unlike the Integer counts above.
        Integer snapshotDaysToKeep =
                JSONUtilities.getIntegerFromJsonObject(environmentTemplateJSON, SNAPSHOT_DAYS_TO_KEEP);
        if (snapshotDaysToKeep != null) {
            environmentTemplate.setSnapshotDaysToKeep(snapshotDaysToKeep);
        }
        Integer cleanupDaysToKeep =
                JSONUtilities.getIntegerFromJsonObject(environmentTemplateJSON, CLEANUP_DAYS_TO_KEEP);
        if (cleanupDaysToKeep != null) {
            environmentTemplate.setCleanupDaysToKeep(cleanupDaysToKeep);
        }
        Integer cleanupCountToKeep =
                JSONUtilities.getIntegerFromJsonObject(environmentTemplateJSON, CLEANUP_COUNT_TO_KEEP);
        if (cleanupCountToKeep != null) {
            environmentTemplate.setCleanupCountToKeep(cleanupCountToKeep);
        }

        Boolean enableProcessHistoryCleanup =
                JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, ENABLE_PROCESS_HISTORY_CLEANUP);
        if (enableProcessHistoryCleanup != null) {
            environmentTemplate.setEnableProcessHistoryCleanup(enableProcessHistoryCleanup);
        }

        Boolean useSystemDefaultDays =
                JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, USE_SYSTEM_DEFAULT_DAYS);
        if (useSystemDefaultDays != null) {
            environmentTemplate.setUseSystemDefaultDays(useSystemDefaultDays);
        }

        Long historyDaysToKeep =
                JSONUtilities.getLongFromJsonObject(environmentTemplateJSON, HISTORY_CLEANUP_DAYS_TO_KEEP);
        if (historyDaysToKeep != null) {
            environmentTemplate.setHistoryDaysToKeep(historyDaysToKeep);
        }

        // Property definitions and exempt processes are imported after the scalar settings. Exempt
        // process lookup depends on the application template passed in, not on the JSON.
        importPropertyDefinitions(environmentTemplate, environmentTemplateJSON, isUpgrade);
        importExemptProcesses(environmentTemplateJSON, environmentTemplate, applicationTemplate);
        saveTeamMappings(environmentTemplate, teamMappings);
        // Saved through the overridable getVCUtilSession so that the final write can be redirected
        // by a subclass.
        getVCUtilSession().saveOrUpdate(environmentTemplate);
        return environmentTemplate;
    }

    /**
     * Protected hook returning the VCUtil session used for the final saveOrUpdate in
     * importEnvironmentTemplate.
     */
    protected Session getVCUtilSession() {
        return VCUtil.getInstance().getSession();
    }

    /**
     * The lock type is parsed as an enum of Snapshot.SnapshotLockType, and is applied only when
     * the value resolves to one.
     */
    private void importSnapshotLockType(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        Snapshot.SnapshotLockType snapshotLockType = JSONUtilities.getEnumFromJsonObject(environmentTemplateJSON,
                Snapshot.SnapshotLockType.class, SNAPSHOT_LOCK_TYPE);
        if (snapshotLockType != null) {
            environmentTemplate.setSnapshotLockType(snapshotLockType);
        }
    }

    /**
     * Only a present boolean changes the requirement; an absent key keeps the template's current
     * value.
     */
    private void importRequireSnapshots(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        Boolean requireSnapshots =
                JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, REQUIRE_SNAPSHOTS);
        if (requireSnapshots != null) {
            environmentTemplate.setRequireSnapshot(requireSnapshots);
        }
    }

    /**
     * Accepts two gate formats. A versionGate object takes precedence; versionConditions are used
     * only when there is no gate object. When neither is present, the existing gate is kept.
     */
    private void importVersionGate(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate)
            throws Exception {
        JSONObject gateExportJSON = JSONUtilities.getJsonObjectFromJsonObject(environmentTemplateJSON, VERSION_GATE);
        JSONArray conditions =
                JSONUtilities.getJsonArrayFromJsonObject(environmentTemplateJSON, VERSION_CONDITIONS);

        // Exported gates pass through EnvironmentResource first, which imports statuses and
        // converts the gate before EnvironmentGate parses it.
        if (gateExportJSON != null) {
            gateExportJSON = getEnvironmentResource().importStatusesAndConvertExportedGate(gateExportJSON);
            EnvironmentGate gate = new EnvironmentGate(gateExportJSON);
            environmentTemplate.setEnvironmentGate(gate);
        }
        else if (conditions != null) {
            EnvironmentGate gate = EnvironmentGate.fromConditions(conditions);
            environmentTemplate.setEnvironmentGate(gate);
        }
    }

    /**
     * Finds the template to update or creates a new one. The security resource and resource
     * template are used only when creating, so a reused template keeps its own.
     */
    private EnvironmentTemplate getOrCreateEnvironmentTemplate(ApplicationTemplate applicationTemplate,
            boolean isUpgrade,
            String name,
            SecurityResource securityResource,
            ResourceTemplate resourceTemplate) {
        EnvironmentTemplate environmentTemplate = null;
        // The upgrade lookup is scoped to the application template, so templates with the same
        // name in other applications are never matched.
        if (isUpgrade) {
            environmentTemplate = getEnvironmentTemplateFactory().getLatestEnvironmentTemplateForName(applicationTemplate, name);
        }
        // This is reached both when not upgrading and when an upgrade finds no match, so an
        // upgrade of a new name still creates the template.
        if (environmentTemplate == null) {
            environmentTemplate = getEnvironmentTemplateFactory().create(
                            name,
                            securityResource,
                            applicationTemplate,
                            resourceTemplate
                    );

        }
        return environmentTemplate;
    }

    /**
     * Imports the definitions into the template's own property sheet and saves that sheet
     * separately; an absent propDefs key leaves existing definitions unchanged.
     */
    private void importPropertyDefinitions(EnvironmentTemplate environmentTemplate, JSONObject environmentTemplateJSON, boolean isUpgrade)
            throws JSONException {
        JSONArray propDefs = JSONUtilities.getJsonArrayFromJsonObject(environmentTemplateJSON, PROP_DEFS);
        if (propDefs != null) {
            new PropDefResource().importPropertyDefs(environmentTemplate.getPropSheetDef(), propDefs, isUpgrade);
            // The property sheet is persisted on its own, before the template itself is saved at
            // the end of importEnvironmentTemplate.
            VCUtil.getInstance().getSession().saveOrUpdate(environmentTemplate.getPropSheetDef());
        }
    }

    /**
     * Converts exported process names into ids belonging to the given application template. An
     * absent array leaves the set unchanged, while an empty array clears it. The application
     * template must be non-null, because the name map is built before the array is checked.
     */
    public void importExemptProcesses(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate,
                                      ApplicationTemplate applicationTemplate) throws JSONException {
        JSONArray processArray = JSONUtilities.getJsonArrayFromJsonObject(environmentTemplateJSON, EXEMPT_PROCESSES);

        // The map holds only the application template's latest processes, so names that exist only
        // in older versions cannot match.
        Map<String, UUID> applicationProcessMap = createApplicationProcessMap(applicationTemplate);

        if (processArray != null) {
            List<UUID> processIds = new ArrayList<>();
            for (int i = 0; i < processArray.length(); i++) {
                String processName = processArray.getString(i);
                // Unknown names return null and are skipped, so an import never fails on an exempt
                // process missing from the target application.
                UUID id = getProcessIdIfValid(environmentTemplate, applicationProcessMap, processName);
                if (id != null) {
                    processIds.add(id);
                }
            }
            // Replaces the whole exempt set with the ids found. For example, ["Deploy", "Missing"]
            // yields just Deploy's id when only Deploy exists.
            environmentTemplate.setExemptProcessesByIds(processIds);
        }
    }

    /**
     * Maps process name to id; if two processes shared a name, the one iterated later would win.
     */
    private Map<String, UUID> createApplicationProcessMap(ApplicationTemplate applicationTemplate) {
        Map<String, UUID> applicationProcessMap = new HashMap<>();
        for (ApplicationProcess process : applicationTemplate.getLatestApplicationProcesses()) {
            applicationProcessMap.put(process.getName(), process.getId());
        }
        return applicationProcessMap;
    }

    /**
     * A null name returns null without a map lookup; otherwise the result is the mapped id, or
     * null when the name is unknown.
     */
    private UUID getProcessIdIfValid(EnvironmentTemplate environmentTemplate,
            Map<String, UUID> applicationProcessMap,
            String processName) {
        if (processName != null) {
            return applicationProcessMap.get(processName);
        }
        return null;
    }

    /**
     * Same present-only rule as the other boolean settings; an absent key keeps the current
     * snapshot locking.
     */
    private void importLockSnapshots(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        Boolean lockSnapshots = JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, LOCK_SNAPSHOTS);
        if (lockSnapshots != null) {
            environmentTemplate.setLockSnapshots(lockSnapshots);
        }
    }

    /**
     * The resource template key is mandatory and is delegated together with the upgrade type and
     * the map of already-created resource templates.
     */
    private ResourceTemplate importResourceTemplate(JSONObject environmentTemplateJSON,
                                                    ResourceTemplateResource.ResourceTemplateUpgradeType resourceTemplateUpgradeType,
                                                    Map<String, ResourceTemplate> createdResourceTemplates)
            throws Exception {
        JSONObject resourceTemplateJSON =
                JSONUtilities.getJsonObjectFromJsonObject(environmentTemplateJSON, RESOURCE_TEMPLATE);
        // This is the import-side counterpart of the SecurityException thrown by
        // exportResourceTemplate when there is no resource template.
        if (resourceTemplateJSON == null) {
            throw new TranslatableException("No resource template found in Environment JSON.");
        }

        return getResourceTemplateResource()
                .importResourceTemplate(resourceTemplateJSON, resourceTemplateUpgradeType, createdResourceTemplates);
    }

    /**
     * If the flag is absent, neither the requirement nor the approval process is touched. If it is
     * false, the flag is cleared and any approvalProcess in the file is ignored.
     */
    private void importRequireApproval(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate,
                                       boolean isUpgrade)
            throws Exception {
        Boolean requireApprovals = JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, REQUIRE_APPROVAL);
        if (requireApprovals != null) {
            environmentTemplate.setRequireApprovals(requireApprovals);
            JSONObject appProvJSON =
                    JSONUtilities.getJsonObjectFromJsonObject(environmentTemplateJSON, APPROVAL_PROCESS);
            // The approval process is imported only with requireApproval true and an
            // approvalProcess object present, matching the export rule that writes it only in that
            // case.
            if (requireApprovals && appProvJSON != null) {
                ApprovalProcessResource.getInstance().importApprovalProcessFromJson(appProvJSON, environmentTemplate, isUpgrade);
            }
        }
    }

    /**
     * noSelfApprovals is applied only when present in the JSON.
     */
    private void importNoSelfApproval(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        Boolean noSelfApprovals = JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, NO_SELF_APPROVALS);
        if (noSelfApprovals != null) {
            environmentTemplate.setNoSelfApprovals(noSelfApprovals);
        }
    }

    /**
     * A missing description, including one that export omitted because it was null, leaves the
     * template's current description unchanged.
     */
    private void importDescription(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        String description = JSONUtilities.getStringFromJsonObject(environmentTemplateJSON, DESCRIPTION);
        if (description != null) {
            environmentTemplate.setDescription(description);
        }
    }

    /**
     * Color is copied as the raw string from the JSON, with no format check in this class.
     */
    private void importColor(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        String color = JSONUtilities.getStringFromJsonObject(environmentTemplateJSON, COLOR);
        if (color != null) {
            environmentTemplate.setColor(color);
        }
    }

    /**
     * Older endpoint taking a bare conditions array; it replaces the gate through fromConditions
     * and returns the gate's toJSON form rather than its export form.
     */
    @PUT
    @Path("{environmentTemplateParam}/conditions")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public JSONObject saveEnvironmentConditions(@PathParam("environmentTemplateParam") EnvironmentTemplateParam envTemplateParam,
                                       String input) throws Exception {

        EnvironmentTemplate envTemplate = envTemplateParam.getValue();

        // The permission check runs before the body is parsed, so an unauthorized caller cannot
        // change the gate.
        envTemplate.assertAction("Edit Basic Settings");

        JSONArray submittedJson = new JSONArray(input);
        // A malformed array throws during JSONArray parsing, before the template's gate is
        // modified.
        EnvironmentGate gate = EnvironmentGate.fromConditions(submittedJson);

        envTemplate.setEnvironmentGate(gate);

        return gate.toJSON();
    }

    /**
     * Add or remove an environment gate.
     *
     * @param environmentTemplateParam the environment template to save
     * @param input the environment gate in JSON
     * @return the resulting environment gate in JSON
     */
    @PUT
    @Path("{environmentTemplateParam}/gate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveEnvironmentGate(
            @PathParam("environmentTemplateParam") EnvironmentTemplateParam environmentTemplateParam,
            String input) throws Exception {

        // Resolves the template from the path param, then applies the same Edit Basic Settings
        // check as the conditions endpoint.
        EnvironmentTemplate envTemplate = environmentTemplateParam.getValue();

        envTemplate.assertAction("Edit Basic Settings");

        JSONObject submittedJson = new JSONObject(input);
        // The body is parsed as a whole gate object, and the result is returned in export form so
        // a client can send it back unchanged.
        EnvironmentGate gate = new EnvironmentGate(submittedJson);
        envTemplate.setEnvironmentGate(gate);

        return gate.toExportJSON();
    }

    /**
     * Save the environment gates of several environment templates.
     *
     * @param input the array of environment gates in JSON
     */
    @PUT
    @Path("gates")
    @Produces(MediaType.APPLICATION_JSON)
    public void saveEnvironmentGates(String input) throws Exception {

        // Each element must contain "environment", a template reference, and "gate", the gate JSON
        // as a string, because both are read with getString.
        JSONArray submittedJson = new JSONArray(input);

        // Elements are applied in order through saveEnvironmentGate, so each template gets its own
        // permission check, and the first failure ends the loop.
        for (int index = 0; index < submittedJson.length(); ++index) {
            JSONObject gate = submittedJson.getJSONObject(index);
            // Builds the param by hand from the string, resolving it the way the path parameter
            // would be resolved.
            EnvironmentTemplateParam template = new EnvironmentTemplateParam(gate.getString("environment"));
            saveEnvironmentGate(template, gate.getString("gate"));
        }
    }

    @GET
    @Path("{environmentTemplateParam}/gate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getEnvironmentGate(
            @PathParam("environmentTemplateParam") EnvironmentTemplateParam environmentTemplateParam)
            throws Exception {

        // Returns an empty object instead of null when the template has no gate.
        JSONObject result = new JSONObject();
        EnvironmentTemplate envTemplate = environmentTemplateParam.getValue();
        EnvironmentGate gate = envTemplate.getEnvironmentGate();
        if (gate != null) {
            result = gate.toExportJSON();
        }

        return result;
    }

    /**
     * Get all the environment gates for all the environment templates on an application template.
     *
     * @param applicationTemplateParam the application template
     * @param version the version of the application template
     * @return an array of the all of the environment gates in the application
     */
    @GET
    @Path("{applicationTemplateParam}/{version}/gates")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEnvironmentGatesForApplicationTemplate(
            @PathParam("applicationTemplateParam") ApplicationTemplateParam applicationTemplateParam,
            @PathParam("version") int version)
            throws Exception {

        // Loads the application template at the requested version and reads the environment
        // templates attached to that version.
        JSONArray result = new JSONArray();
        ApplicationTemplate appTemplate = getApplicationTemplateFactory()
                .getApplicationTemplateByIdAndVersion(applicationTemplateParam.getValue().getId(), version);

        // Templates without a gate are skipped, so the array can be shorter than the template list
        // or empty.
        for (EnvironmentTemplate envTemplate : appTemplate.getEnvironmentTemplateList()) {
            EnvironmentGate envGate = envTemplate.getEnvironmentGate();
            if (envGate != null) {
                // Uses toJSON rather than toExportJSON, pairing each gate with its template id
                // under environmentId.
                JSONObject gateJson = envGate.toJSON();
                JSONObject gate = new JSONObject()
                    .put("environmentId", envTemplate.getId())
                    .put("gate", gateJson);
                result.put(gate);
            }
        }

        return result;
    }

    /**
     * Used only to convert exported gates during import.
     */
    private EnvironmentResource getEnvironmentResource() {
        return EnvironmentResource.getInstance();
    }

    /**
     * Factories are looked up on each call rather than cached in fields.
     */
    private EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return FactoryLookup.getEnvironmentTemplateFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
}
