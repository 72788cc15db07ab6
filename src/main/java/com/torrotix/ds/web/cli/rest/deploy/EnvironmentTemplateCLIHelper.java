/*
 * Bridges command-line JSON requests to environment templates: it turns submitted JSON into
 * created or updated templates and renders templates back as JSON. The public entry point
 * createNewEnvironmentTemplate fills in default values and then hands off to
 * saveEnvironmentTemplate. That method creates a template when no existing id is given and
 * otherwise loads one. It then applies only the fields the request supplies and returns the basic
 * JSON view. The three factories are resolved once in the constructor and are used for every
 * lookup, creation and list update.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.AgentPoolParam;
import com.torrotix.ds.web.param.deploy.ExternalApprovalProcessParam;
import com.torrotix.ds.web.rest.config.ApplicationProcessResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class EnvironmentTemplateCLIHelper
    extends SecuredResource<EnvironmentTemplate>  {
    
    /**
     * Logs debug messages that say whether a save creates a new template or updates an existing
     * one.
     */
    private static final Logger LOG = Logger.getLogger(EnvironmentTemplateCLIHelper.class);
    
    // JSON API Constants
    private static final String ID = "id";
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";
    /**
     * Decides the path through saveEnvironmentTemplate: when this key is absent, a new template is
     * created; when it is present, that template is loaded and modified.
     */
    private static final String EXISTING_ID = "existingId";
    private static final String APPLICATION_TEMPLATE_ID = "applicationTemplateId";
    /**
     * This key is only written by getBasicJSON; saveEnvironmentTemplate reads the resource
     * template id from RESOURCE_TEMPLATE instead.
     */
    private static final String RESOURCE_TEMPLATE_ID = "resourceTemplateId";
    /**
     * This is the input key that saveEnvironmentTemplate resolves through the resource template
     * factory.
     */
    private static final String RESOURCE_TEMPLATE = "resourceTemplate";
    private static final String COLOR = "color";
    private static final String LOCK_SNAPSHOTS = "lockSnapshots";
    private static final String REQUIRE_APPROVALS = "requireApprovals";
    private static final String NO_SELF_APPROVALS = "noSelfApprovals";
    private static final String REQUIRE_SNAPSHOT = "requireSnapshot";
    private static final String SNAPSHOT_DAYS_TO_KEEP = "snapshotDaysToKeep";
    private static final String SNAPSHOT_LOCK_TYPE = "snapshotLockType";
    private static final String EXTERNAL_APPROVAL_AGENT_POOL = "externalApprovalAgentPool";
    private static final String EXTERNAL_APPROVAL_AGENT = "externalApprovalAgent";
    private static final String EXTERNAL_APPROVAL_PROCESS = "externalApprovalProcess";
    private static final String HISTORY_CLEANUP_DAYS_TO_KEEP = "historyCleanupDaysToKeep";
    private static final String HISTORY_DAYS_TO_KEEP = "historyCleanupDaysToKeep";
    private static final String CLEANUP_DAYS_TO_KEEP = "cleanupDaysToKeep";
    private static final String CLEANUP_COUNT_TO_KEEP = "cleanupCountToKeep";
    private static final String INHERIT_SYSTEM_CLEANUP = "inheritSystemCleanup"; // Used for Inherit System clean up Flag
    private static final String ENABLE_PROCESS_HISTORY_CLEANUP = "enableProcessHistoryCleanup";
    private static final String USE_SYSTEM_DEFAULT_DAYS = "useSystemDefaultDays";
    private static final String EXEMPT_PROCESSES = "exemptProcesses";
    private static final String ENVIRONMENT_TYPE_NAME = "environmentTypeName";
    private static final String ENVIRONMENT_TYPE = "environmentType";
    private static final String ENVIRONMENT_TYPE_ID = "environmentTypeId";
    private static final String SECURITY_RESOURCE_ID = "securityResourceId";
    private static final String CREATED = "created";
    private static final String PATH = "path";
    private static final String DELETED = "deleted";
    private static final String VERSION = "version";
    private static final String VERSION_COUNT = "versionCount";
    private static final String PROP_DEFS = "propDefs";
    private static final String EXTENDED_SECURITY = "extendedSecurity";
    private static final String EXEMPT_PROCESSES_ARRAY = "exemptProcessesArray";
    private static final String TEAM_MAPPINGS = "teamMappings";
    
    /**
     * The lookups and persistence calls go through these factories; they are fixed at construction
     * and are never null afterwards.
     */
    private final ApplicationTemplateFactory applicationTemplateFactory;
    
    private final ResourceTemplateFactory resourceTemplateFactory;
    
    private final EnvironmentTemplateFactory environmentTemplateFactory;
    
    /**
     * Returns a new helper on each call, built with the default factories, so there is no shared
     * instance to reuse.
     */
    public static EnvironmentTemplateCLIHelper getInstance() {
        return new EnvironmentTemplateCLIHelper();
    }
    
    /**
     * Passes nulls so the protected constructor looks up every factory through FactoryLookup.
     */
    public EnvironmentTemplateCLIHelper() {
        this(null, null, null);
    }
    
    /** 
     * Uses the given factories, looking up the default for any that is null.
     */
    protected EnvironmentTemplateCLIHelper(ApplicationTemplateFactory applicationTemplateFactory,
            ResourceTemplateFactory resourceTemplateFactory,
            EnvironmentTemplateFactory environmentTemplateFactory) {
        // Each null is replaced separately, so a caller can inject one factory and keep the
        // defaults for the others.
        if (applicationTemplateFactory == null) {
            applicationTemplateFactory = FactoryLookup.getApplicationTemplateFactory();
        }
        if (resourceTemplateFactory == null) {
            resourceTemplateFactory = FactoryLookup.getResourceTemplateFactory();
        }
        if (environmentTemplateFactory == null) {
            environmentTemplateFactory = FactoryLookup.getEnvironmentTemplateFactory();
        }
        this.applicationTemplateFactory = applicationTemplateFactory;
        this.resourceTemplateFactory = resourceTemplateFactory;
        this.environmentTemplateFactory = environmentTemplateFactory;
    }
    
    /**
     * Lets the inherited security checks load the guarded template by id through the environment
     * template factory.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getEnvironmentTemplateFactory().getEnvironmentTemplateById(id);
    }
    
    @Override
    protected JSONObject getBasicJSON(EnvironmentTemplate envTemplate) throws Exception {
        JSONObject json = new JSONObject();
        
        json.put(ID, envTemplate.getId());
        json.put(SECURITY_RESOURCE_ID, envTemplate.getSecurityResourceId());
        json.put(APPLICATION_TEMPLATE_ID, envTemplate.getApplicationTemplateId());
        json.put(NAME, envTemplate.getName());
        json.put(DESCRIPTION, envTemplate.getDescription());
        json.put(CREATED, envTemplate.getCreatedTime());
        json.put(COLOR, envTemplate.getColor());
        json.put(REQUIRE_APPROVALS, envTemplate.isRequireApprovals());
        json.put(NO_SELF_APPROVALS, envTemplate.isNoSelfApprovals());
        json.put(EXEMPT_PROCESSES, envTemplate.getExemptProcessIds());
        json.put(LOCK_SNAPSHOTS, envTemplate.isLockSnapshots());
        json.put(SNAPSHOT_LOCK_TYPE, envTemplate.getSnapshotLockType());
        json.put(REQUIRE_SNAPSHOT, envTemplate.isRequireSnapshot());
        json.put(SNAPSHOT_DAYS_TO_KEEP, envTemplate.getSnapshotDaysToKeep());
        json.put(CLEANUP_DAYS_TO_KEEP, envTemplate.getCleanupDaysToKeep());
        json.put(CLEANUP_COUNT_TO_KEEP, envTemplate.getCleanupCountToKeep());
        json.put(ENABLE_PROCESS_HISTORY_CLEANUP, envTemplate.isEnableProcessHistoryCleanup());
        json.put(USE_SYSTEM_DEFAULT_DAYS, envTemplate.isUseSystemDefaultDays());
        json.put(HISTORY_CLEANUP_DAYS_TO_KEEP, envTemplate.getHistoryDaysToKeep());
        json.put(RESOURCE_TEMPLATE_ID, envTemplate.getResourceTemplateId());
        UUID environmenTypeId = envTemplate.getEnvironmentTypeId();
        // The environment type id and name are emitted together, and only when the template has a
        // type id and the factory can still resolve it to a role; otherwise both keys are left
        // out.
        if (environmenTypeId != null) {
            SecurityResourceRole resRole = getEnvironmentTemplateFactory().getResourceRoleById(environmenTypeId);
            if(resRole != null) {
                json.put(ENVIRONMENT_TYPE_ID, envTemplate.getEnvironmentTypeId());
                json.put(ENVIRONMENT_TYPE_NAME, resRole.getName());
            }
        }
        json.put(VERSION_COUNT, envTemplate.getPersistenceData().getVersionCount());
        json.put(VERSION, envTemplate.getPersistenceData().getRelativeVersion());
        json.put(PATH, envTemplate.getPersistenceData().getPath());
        json.put(DELETED, envTemplate.getPersistenceData().isDeleted());
        
        return json;
    }
    
    @Override
    protected JSONObject getExtendedJSON(EnvironmentTemplate environmentTemplate) throws Exception {
        JSONObject json = new JSONObject();
        
        PropSheetDef templatePropSheetDef = environmentTemplate.getPropSheetDef();
        // A template without a property sheet definition gets no propDefs key, not an empty list.
        if (templatePropSheetDef != null) {
            json.put(PROP_DEFS, PropDefResource.getInstance().toJSON(templatePropSheetDef.getPropDefList()));
        }

        JSONArray exemptProcessesArray = new JSONArray();
        // Each exempt process is rendered in full by ApplicationProcessResource, unlike the basic
        // view, which carries only their ids.
        for (ApplicationProcess process : environmentTemplate.getExemptProcesses()) {
            exemptProcessesArray.put(ApplicationProcessResource.getInstance().toJSON(process));
        }
        json.put(EXEMPT_PROCESSES_ARRAY, exemptProcessesArray);
        
        AgentPool extAppAgentPool = environmentTemplate.getExternalApprovalAgentPool();
        // The agent pool, agent and external process are emitted as ids only, and each key appears
        // only when that object is set.
        if (extAppAgentPool != null) {
            json.put(EXTERNAL_APPROVAL_AGENT_POOL, extAppAgentPool.getId());
        }

        Agent extAppAgent = environmentTemplate.getExternalApprovalAgent();
        if (extAppAgent != null) {
            json.put(EXTERNAL_APPROVAL_AGENT, extAppAgent.getId());
        }

        ExternalApprovalProcess extAppProc = environmentTemplate.getExternalApprovalProcess();
        if (extAppProc != null) {
            json.put(EXTERNAL_APPROVAL_PROCESS, extAppProc.getId());
        }
        
        json.put(EXTENDED_SECURITY, getExtendedSecurityJSON(environmentTemplate));
        
        return json;
    }

    
    /**
     * Fills in defaults for keys the caller left out, so that saveEnvironmentTemplate finds each
     * key present and applies a value to the new template. For example, a request with no
     * enableProcessHistoryCleanup comes out with true, and one with no cleanupDaysToKeep comes out
     * with 0. Keys that are already present keep their submitted value.
     */
    public JSONObject createNewEnvironmentTemplate(JSONObject submittedJSON) throws Exception {
        // Make sure description is set
        String description = JSONUtilities.getStringFromJsonObject(submittedJSON, DESCRIPTION);
        // A missing description becomes an empty string, so the new template's description is set
        // rather than left alone.
        if (description == null) {
            submittedJSON.put(DESCRIPTION, "");
        }

        // Make sure approval related fields set
        Boolean requireApprovals = submittedJSON.optBoolean(REQUIRE_APPROVALS, false);
        submittedJSON.put(REQUIRE_APPROVALS, requireApprovals);
        Boolean noSelfApprovals = submittedJSON.optBoolean(NO_SELF_APPROVALS, false);
        submittedJSON.put(NO_SELF_APPROVALS, noSelfApprovals);

        // Make sure snapshot fields set
        Boolean lockSnapshots = submittedJSON.optBoolean(LOCK_SNAPSHOTS, false);
        submittedJSON.put(LOCK_SNAPSHOTS, lockSnapshots);
        Integer snapshotDaysToKeep = submittedJSON.optInt(SNAPSHOT_DAYS_TO_KEEP, 0);
        submittedJSON.put(SNAPSHOT_DAYS_TO_KEEP, snapshotDaysToKeep);
        Integer cleanupDaysToKeep = submittedJSON.optInt(CLEANUP_DAYS_TO_KEEP, 0);
        submittedJSON.put(CLEANUP_DAYS_TO_KEEP, cleanupDaysToKeep);
        Integer cleanupCountToKeep = submittedJSON.optInt(CLEANUP_COUNT_TO_KEEP, 0);
        submittedJSON.put(CLEANUP_COUNT_TO_KEEP, cleanupCountToKeep);
        // These two flags default to true, unlike the others, so a new template uses process
        // history cleanup with the system default days unless the request says otherwise.
        Boolean enableProcessHistoryCleanup = submittedJSON.optBoolean(ENABLE_PROCESS_HISTORY_CLEANUP, true);
        submittedJSON.put(ENABLE_PROCESS_HISTORY_CLEANUP, enableProcessHistoryCleanup);
        Boolean useSystemDefaultDays = submittedJSON.optBoolean(USE_SYSTEM_DEFAULT_DAYS, true);
        submittedJSON.put(USE_SYSTEM_DEFAULT_DAYS, useSystemDefaultDays);
        
        return saveEnvironmentTemplate(submittedJSON);
    }

    /**
     * Applies a request to a template: it reads every field first, then creates or loads the
     * template, then sets only the fields that were supplied. Most setters are skipped when their
     * string is null or empty, so an update can send just the fields it changes. The exceptions
     * are the snapshot lock type and the external approval agent, pool and process, which are
     * always written.
     */
    public JSONObject saveEnvironmentTemplate(JSONObject submittedJson) throws Exception {
        // Values that will always be there
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, EXISTING_ID);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, NAME);
        
        // Values that may or may not be there depending on the object
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, DESCRIPTION);
        String environmentTypeIdString = JSONUtilities.getStringFromJsonObject(submittedJson, ENVIRONMENT_TYPE);
        String color = JSONUtilities.getStringFromJsonObject(submittedJson, COLOR);
        // The white default color applies only to new templates; for an update, a missing color
        // leaves the stored one unchanged.
        if (color == null && existingId == null) {
            color = "#ffffff";
        }
        // Approval fields
        String requireApprovalsString = JSONUtilities.getStringFromJsonObject(submittedJson, REQUIRE_APPROVALS);
        String approvalAgentId = submittedJson.optString(EXTERNAL_APPROVAL_AGENT, null);
        String approvalAgentPoolId = submittedJson.optString(EXTERNAL_APPROVAL_AGENT_POOL, null);
        String externalApprovalProcessId = submittedJson.optString(EXTERNAL_APPROVAL_PROCESS, null);
        String noSelfApprovalsString = JSONUtilities.getStringFromJsonObject(submittedJson, NO_SELF_APPROVALS);
        Set<UUID> exemptProcesses = null;
        // The array form wins when both are present. A null set means the request says nothing
        // about exemptions, which is different from an empty set that clears them.
        if (submittedJson.has(EXEMPT_PROCESSES_ARRAY) && !submittedJson.isNull(EXEMPT_PROCESSES_ARRAY)) {
            JSONArray array = submittedJson.getJSONArray(EXEMPT_PROCESSES_ARRAY);
            exemptProcesses = new HashSet<UUID>();
            for (int i=0 ; i<array.length() ; i++) {
                exemptProcesses.add(UUIDUtil.fromString(array.getString(i)));
            }
        }
        else if (submittedJson.has(EXEMPT_PROCESSES) && !submittedJson.isNull(EXEMPT_PROCESSES)) {
            String exemptProcessesString = submittedJson.getString(EXEMPT_PROCESSES);
            // The comma-separated form drops blank entries and trims the rest, so "a, ,b" yields
            // two ids and a string of only commas yields an empty set.
            exemptProcesses = Arrays.stream(exemptProcessesString.split(",")).filter(StringUtils::isNotBlank)
                    .map(id -> UUIDUtil.fromString(id.trim()))
                    .collect(Collectors.toSet());
        }
        // Snapshot fields
        String lockSnapshotsString = JSONUtilities.getStringFromJsonObject(submittedJson, LOCK_SNAPSHOTS);
        Snapshot.SnapshotLockType snapshotLockType = JSONUtilities.getEnumFromJsonObject(submittedJson, Snapshot.SnapshotLockType.class, SNAPSHOT_LOCK_TYPE);
        String requireSnapshotString = JSONUtilities.getStringFromJsonObject(submittedJson, REQUIRE_SNAPSHOT);
        String inheritSystemCleanupString = JSONUtilities.getStringFromJsonObject(submittedJson, INHERIT_SYSTEM_CLEANUP);
        String snapshotDaystoKeepString = JSONUtilities.getStringFromJsonObject(submittedJson, SNAPSHOT_DAYS_TO_KEEP);
        String cleanupDaysToKeepString = JSONUtilities.getStringFromJsonObject(submittedJson, CLEANUP_DAYS_TO_KEEP);
        String cleanupCountToKeepString = JSONUtilities.getStringFromJsonObject(submittedJson, CLEANUP_COUNT_TO_KEEP);
        String enableProcessHistoryCleanupString = JSONUtilities.getStringFromJsonObject(submittedJson, ENABLE_PROCESS_HISTORY_CLEANUP);
        String useSystemDefaultDaysString = JSONUtilities.getStringFromJsonObject(submittedJson, USE_SYSTEM_DEFAULT_DAYS);
        String historyCleanupDaysToKeepString = JSONUtilities.getStringFromJsonObject(submittedJson, HISTORY_CLEANUP_DAYS_TO_KEEP);
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, TEAM_MAPPINGS);
        
        UUID appTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, APPLICATION_TEMPLATE_ID);

        ResourceTemplate resourceTemplate = null;
        UUID resourceTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, RESOURCE_TEMPLATE);
        // When no resource template id is given, resourceTemplate stays null and the template's
        // current resource template is kept.
        if(resourceTemplateId != null) {
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForId(resourceTemplateId);
        }

        EnvironmentTemplate template = null;
        
        if (existingId == null) {
            LOG.debug("No existing Id provided, creating new environment template.");
            // A new template cannot be created without an application template id; this throws
            // before any security resource is created.
            if (appTemplateId == null) {
                throw new TranslatableException("Application template is required.");
            }
            ApplicationTemplate appTemplate = getApplicationTemplateFactory().getApplicationTemplateById(appTemplateId);
            // The security resource is created first, taking its team mappings from the same
            // request, and the new template is then created under it.
            SecurityResource resource = createSecurityResource(EnvironmentTemplate.class, 
                    getEnvironmentTemplateFactory(), submittedJson, TEAM_MAPPINGS, name);
            template = getEnvironmentTemplateFactory().create(name, resource, appTemplate, resourceTemplate);
        }
        else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Existing Id: %s provided, updating environment template", existingId));
            }
            
            template = getEnvironmentTemplateFactory().getEnvironmentTemplateById(existingId);
            
            template.getApplicationTemplate();
            
            // On update, an empty or missing name keeps the stored name. On create, the name is
            // passed through as given.
            if (! StringUtils.isEmpty(name)) {
                template.setName(name);
            }
        }
        
        if (resourceTemplate != null) {
            template.setResourceTemplate(resourceTemplate);
        }
        
        if (description != null) {
            template.setDescription(description);
        }

        if (! StringUtils.isEmpty(color)) {
            template.setColor(color);
        }

        // Boolean.parseBoolean treats any text other than a case-insensitive "true" as false, so a
        // value such as "yes" turns the flag off.
        if (! StringUtils.isEmpty(lockSnapshotsString)) {
            template.setLockSnapshots(Boolean.parseBoolean(lockSnapshotsString));
        }

        // Snapshot fields
        if (! StringUtils.isEmpty(requireSnapshotString)) {
            template.setRequireSnapshot(Boolean.parseBoolean(requireSnapshotString));
        }
        
        // When the request asks to inherit system cleanup, the submitted counts are ignored, and
        // the template's snapshot days, cleanup days and cleanup count are reset to zero if they
        // are not all zero already. Otherwise the submitted counts are applied one by one.
        if(Boolean.parseBoolean(inheritSystemCleanupString)) {
            if (!inheritsSystemCleanupSettings(template)) {
                template.setSnapshotDaysToKeep(0L);
                template.setCleanupDaysToKeep(0);
                template.setCleanupCountToKeep(0);
            }
        }
        else {
            if (!StringUtils.isEmpty(snapshotDaystoKeepString)) {
                // A value that is not a number makes parseLong or parseInt throw
                // NumberFormatException, which ends the save partway through.
                template.setSnapshotDaysToKeep(Long.parseLong(snapshotDaystoKeepString));
            }
            if (!StringUtils.isEmpty(cleanupDaysToKeepString)) {
                template.setCleanupDaysToKeep(Integer.parseInt(cleanupDaysToKeepString));
            }
            if (!StringUtils.isEmpty(cleanupCountToKeepString)) {
                template.setCleanupCountToKeep(Integer.parseInt(cleanupCountToKeepString));
            }
        }
        if(!StringUtils.isEmpty(enableProcessHistoryCleanupString)) {
            template.setEnableProcessHistoryCleanup(Boolean.parseBoolean(enableProcessHistoryCleanupString));
        }
        if (!StringUtils.isEmpty(useSystemDefaultDaysString)) {
            // This must run before the next check, so that a request that turns off system default
            // days in the same call also has its history days applied.
            template.setUseSystemDefaultDays(Boolean.parseBoolean(useSystemDefaultDaysString));
        }
        if (!template.isUseSystemDefaultDays() && !StringUtils.isEmpty(historyCleanupDaysToKeepString)) {
            long historyCleanupDaysToKeep = Long.parseLong(historyCleanupDaysToKeepString);
            long prevHistoryCleanupDaysToKeep = template.getHistoryDaysToKeep();
            // A negative value is replaced by 365 only when the stored value is also negative. For
            // example, submitting -1 over a stored -1 saves 365, while submitting -1 over a stored
            // 30 saves -1.
            if(historyCleanupDaysToKeep < 0 && prevHistoryCleanupDaysToKeep < 0) {
                historyCleanupDaysToKeep = 365L;
            }
            template.setHistoryDaysToKeep(historyCleanupDaysToKeep);
        }

        // End snapshot fields

        if(environmentTypeIdString != null) {
            UUID environmentTypeId = null;
            if(!environmentTypeIdString.equals("")) {
                environmentTypeId = UUIDUtil.fromString(environmentTypeIdString);
            }
            template.setEnvironmentTypeId(environmentTypeId);
        }
        
        // Lock Type Creation/Updating
        template.setSnapshotLockType(snapshotLockType);

        if (! StringUtils.isEmpty(requireApprovalsString)) {
            template.setRequireApprovals(Boolean.parseBoolean(requireApprovalsString));
        }

        if (! StringUtils.isEmpty(noSelfApprovalsString)) {
            template.setNoSelfApprovals(Boolean.parseBoolean(noSelfApprovalsString));
        }

        Agent approvalAgent = null;
        AgentPool approvalAgentPool = null;
        // A missing or empty id leaves the agent or pool null. Both are then set together, so a
        // save that omits them clears any existing approval agent and pool.
        if (approvalAgentId != null && !approvalAgentId.equals("")) {
            approvalAgent = new AgentParam(approvalAgentId).getValue();
        }
        
        if (approvalAgentPoolId != null && !approvalAgentPoolId.equals("")) {
            approvalAgentPool = new AgentPoolParam(approvalAgentPoolId).getValue();
        }
        
        // Update approval agent & pool
        template.setExternalApprovalResource(approvalAgent, approvalAgentPool);
        // The external approval process is likewise cleared whenever the request does not name
        // one.
        if (! StringUtils.isEmpty(externalApprovalProcessId)) {
            template.setExternalApprovalProcess(new ExternalApprovalProcessParam(externalApprovalProcessId).getValue());
        }
        else {
            template.setExternalApprovalProcess(null);
        }
        
        if (exemptProcesses != null) {
            // An empty set clears the exemptions on the template itself, while a non-empty set is
            // handed to the factory, which updates the stored list.
            if (exemptProcesses.isEmpty()) {
                template.clearExemptProcesses();
            }
            else {
                getEnvironmentTemplateFactory().updateExemptProcessList(template, exemptProcesses);
            }
        }
                
        // Update team mappings
        saveTeamMappings(template, teamMappings);

        // The caller gets the basic JSON view of the saved template, not the extended one.
        JSONObject envTemplateJson = toJSON(template, JSONOutputType.BASIC);
        return envTemplateJson;
    }
    
    /**
     * Returns true only when snapshot days to keep, cleanup count to keep and cleanup days to keep
     * are all zero, the value the inherit branch writes. For example, values of 0, 0 and 0 give
     * true, while 30, 0 and 0 give false.
     */
    private boolean inheritsSystemCleanupSettings(EnvironmentTemplate template) {
        final int systemCleanupDefault = 0;
         
        return template.getSnapshotDaysToKeep() == systemCleanupDefault && template.getCleanupCountToKeep() == systemCleanupDefault && template.getCleanupDaysToKeep() == systemCleanupDefault;
    }
    
    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return this.applicationTemplateFactory;
    }
    
    private ResourceTemplateFactory getResourceTemplateFactory() {
        return this.resourceTemplateFactory;
    }
    
    private EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return this.environmentTemplateFactory;
    }
    
}
