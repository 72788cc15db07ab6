/*
 * Serves the REST endpoints under /deploy/environment, which read, create, update, delete,
 * compare, import and export the environments of an application. The inherited SecuredResource
 * machinery builds responses through the four getters getBasicJSON, getLinkedJSON, getExtendedJSON
 * and getExportJSON, picking them by JSONOutputType, and uses restore and getSecuredById to turn
 * ids back into environments. Many endpoints first check the caller's own rights with assertRead
 * or assertAction. They then switch the thread's user to the system user through UserLookup for
 * the lookups that follow, and restore the caller in a finally block. saveEnvironment is the
 * single create and update path. importEnvironmentFromJson consumes the shape that getExportJSON
 * writes, resolving names rather than ids. Factories come from FactoryLookup on every call, so the
 * only instance state is the injected uriInfo and the userLookup wrapper.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.CompliancyEntry;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.pattern.config.PatternApplicationProcessFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.DeploymentTrigger;
import com.torrotix.ds.subsys.deploy.config.environment.DeploymentTriggerFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentGate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.inventory.EnvironmentCompliancyReport;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.process.AbstractPersistentProcess;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.ExternalApprovalProcessFactory;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.util.OrderPreservingProperties;
import com.torrotix.ds.web.cli.rest.deploy.DeploymentTriggerCLIResource;
import com.torrotix.ds.web.cli.rest.deploy.EnvironmentCLIResource;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.AgentPoolParam;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.ExternalApprovalProcessParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.approval.ApprovalProcessResource;
import com.torrotix.ds.web.rest.integration.pattern.ExternalEnvironmentResource;
import com.torrotix.ds.web.rest.integration.vsys.VsysHelper;
import com.torrotix.ds.web.rest.inventory.CompliancyEntryResource;
import com.torrotix.ds.web.rest.inventory.DesiredInventoryResource;
import com.torrotix.ds.web.rest.inventory.InventoryResource;
import com.torrotix.ds.web.rest.process.ExternalApprovalProcessResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.runtime.EnvironmentIdNameWIthApplicationIdNameOutputType;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.smartcloud.SmartCloudLookup;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import static com.torrotix.commons.webext.util.JSONUtilities.getBooleanFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getEnumFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getIntegerFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getLongFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getStringFromJsonObject;

/**
 * [RESTful Entity] deploy/environment
 */
@Path("/deploy/environment")
public class EnvironmentResource extends SecuredResource<Environment> {
    
    /**
     * Three of these strings are reused, with a leading slash, in
     * SPECIAL_LOGICAL_NODE_PROP_SUFFIXES below, so renaming one of them also changes that suffix
     * list.
     */
    public static final String CLOUD_SCRIPT_PACKAGE_NAME = "install_ucd_agent";
    public static final String CLOUD_SCRIPT_AGENT_NAME = "ucd_agent_name";
    public static final String CLOUD_SCRIPT_UCD_HOSTNAME = "ucd_hostname";
    public static final String CLOUD_SCRIPT_UCD_PORT = "ucd_port";
    public static final String LEGACY_DEFAULT_UCD_AGENT_NAME = "ibm-ucdagent";
    /**
     * The upper limit on ids accepted by getAllPropertiesForEnvironments; a request naming 41
     * environments is rejected before any environment is loaded.
     */
    public static final int MAX_ENVIRONMENT_COMPARISON_ENVIRONMENTS = 40;
    
    /**
     * Path suffixes that each begin with a slash. The last three are built from the constants
     * above, for example "/" + CLOUD_SCRIPT_UCD_PORT. The list is wrapped unmodifiable, so any add
     * or remove on it throws UnsupportedOperationException.
     */
    public static final List<String> SPECIAL_LOGICAL_NODE_PROP_SUFFIXES = Collections.unmodifiableList(
            Arrays.asList("/name", 
                    "/description", 
                    "/" + CLOUD_SCRIPT_AGENT_NAME,
                    "/" + CLOUD_SCRIPT_UCD_HOSTNAME,
                    "/" + CLOUD_SCRIPT_UCD_PORT));
    /**
     * The bare-name counterpart of the suffix list: it has no leading slash and only the name and
     * description entries, without the three script names. It is likewise unmodifiable.
     */
    public static final List<String> SPECIAL_LOGICAL_NODE_PROP_NAMES = Collections.unmodifiableList(
            Arrays.asList("name", 
                    "description"));

    private static final Logger log = Logger.getLogger(EnvironmentResource.class);
    
    /**
     * Returns a fresh instance on every call rather than a shared singleton. An instance built
     * this way gets no JAX-RS injection, so uriInfo stays null and only methods that do not read
     * it, such as the toJSON paths, are usable through it.
     */
    public static EnvironmentResource getInstance() {
        return new EnvironmentResource();
    }

    /**
     * Injected by the JAX-RS runtime for container-created instances; in this class only
     * getEnvironments reads it, to build the table filter.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Used only by fillEnvironmentSettingsFromEnvironmentTemplate to run the template copy as the
     * system user. The one-argument constructor lets a different wrapper be supplied, and the
     * no-argument constructor uses UserLookupWrapper.INSTANCE.
     */
    UserLookupWrapper userLookup;

    public EnvironmentResource() {
        this(UserLookupWrapper.INSTANCE);
    }

    public EnvironmentResource(UserLookupWrapper userLookup) {
        this.userLookup = userLookup;
    }

    /**
     * @see SecuredResource#getBasicJSON(UDSecured)
     */
    @Override
    protected JSONObject getBasicJSON(Environment environment) throws Exception {
        // Builds the flat summary that list and detail responses share. Nested objects such as the
        // prop sheet or the application are left to getLinkedJSON, so this part needs no extra
        // lookups beyond the calendar and the gate.
        JSONObject result = new JSONObject();

        result.put("id", environment.getId());
        result.put("securityResourceId", environment.getSecurityResourceId());
        result.put("name", environment.getName());
        result.put("description", environment.getDescription());
        result.put("color", environment.getColor());
        result.put("requireApprovals", environment.isRequireApprovals());
        result.put("noSelfApprovals", environment.isNoSelfApprovals());
        result.put("exemptProcesses", environment.getExemptProcessIds());
        result.put("lockSnapshots", environment.isLockSnapshots());
        result.put("snapshotLockType", environment.getSnapshotLockType());
        // The calendar is dereferenced unconditionally, so every environment serialized here is
        // expected to have one.
        result.put("calendarId", environment.getCalendar().getId());
        result.put("instanceId", environment.getInstanceId());
        // The active and deleted keys both come from the same isDeleted flag, so a client always
        // sees exactly one of them true.
        result.put("active", !environment.isDeleted());
        result.put("deleted", environment.isDeleted());
        result.put("templateVersion", environment.getEnvironmentTemplateVersion());
        result.put("templateId", environment.getEnvironmentTemplateId());
        result.put("snapshotDaysToKeep", environment.getSnapshotDaysToKeep());
        result.put("cleanupDaysToKeep", environment.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", environment.getCleanupCountToKeep());
        result.put("enableProcessHistoryCleanup", environment.isEnableProcessHistoryCleanup());
        result.put("useSystemDefaultDays", environment.isUseSystemDefaultDays());
        result.put("showCompliancyOnLoad", environment.isShowCompliancyOnLoad());
        result.put("historyCleanupDaysToKeep", environment.getHistoryDaysToKeep());
        result.put("requireSnapshot", environment.isRequireSnapshot());
        // When safe edit is off, the allowDrafts key is left out entirely rather than written as
        // false, so clients must treat a missing key as "not applicable".
        if (SystemConfiguration.getInstance().isSafeEditEnabled()) {
            result.put("allowDrafts", environment.isAllowDrafts());
        }

        // Both defaults stay in place when there is no gate, so the conditions and gate keys are
        // always present. When a gate exists, gate carries its export form and conditions carries
        // the older v1 condition list derived from the same gate.
        JSONArray conditions = new JSONArray();
        JSONObject envGate = new JSONObject();
        EnvironmentGate gate = environment.getGate();
        if (gate != null) {
            envGate = gate.toExportJSON();
            conditions = gate.getV1Conditions();
        }     
        result.put("conditions", conditions);
        result.put("gate", envGate);

        // The key is written only when an external approval process is attached, so its absence
        // rather than a null value signals that there is none.
        if (environment.hasExternalApprovalProcess()) {
            result.put("externalApprovalProcess", environment.getExternalApprovalProcessId());
        }

        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(Environment environment) throws Exception {
        // Adds the related objects at BASIC depth: the environment's own prop sheet, its template
        // prop sheet, its application, its environment template and its blueprint (resource
        // template). Optional parts are added only when they exist, so clients must check for the
        // keys.
        JSONObject result = new JSONObject();
        
        PropSheet propSheet = environment.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet,
                JSONOutputType.BASIC));

        PropSheet envTempPropSheet = environment.getTemplatePropSheet();
        result.put("templatePropSheet", PropSheetResource.getInstance().toJSON(envTempPropSheet,
                JSONOutputType.BASIC));
        
        Application application = environment.getApplication();
        result.put("application", ApplicationResource.getInstance().toJSON(application,
                JSONOutputType.BASIC));
        
        result.put("template",
            new EnvironmentTemplateResource().toJSON(environment.getEnvironmentTemplate()));
        
        // latestSnapshot and snapshotCompliant are written together and only when a snapshot
        // exists. snapshotCompliant compares the environment's desired inventory with that same
        // snapshot.
        Snapshot snapshot = environment.getLatestSnapshot();
        if (snapshot != null) {
            result.put("latestSnapshot", SnapshotResource.getInstance().toJSON(snapshot));
            result.put("snapshotCompliant", environment.isDesiredInventoryCompliantWithSnapshot(snapshot));
        }
        
        result.put("blueprint", new ResourceTemplateResource().toJSON(environment.getResourceTemplate()));
        
        List<ExternalEnvironment> extEnvironment = environment.getExternalEnvironmentList();
        // The extEnvironment key appears only for a non-empty list; both a null list and an empty
        // one leave it out.
        if (extEnvironment != null && extEnvironment.size() > 0) {
            result.put("extEnvironment", new ExternalEnvironmentResource().toJSON(extEnvironment,
                    new JSONOutputFormatter[]{ JSONOutputType.BASIC }));
        }
        
        // with safe edit enabled, list the components that use drafts in this environment
        if (SystemConfiguration.getInstance().isSafeEditEnabled()) {
            // Each entry carries only the component id and name, keeping this linked view small
            // when many components use drafts.
            List<Component> components = environment.getComponentsUsingDrafts();
            JSONArray array = new JSONArray();
            for (Component component: components) {
                JSONObject json = new JSONObject();
                json.put("id", component.getId());
                json.put("name", component.getName());
                array.put(json);
            }
            result.put("componentsUsingDrafts", array);
        }

        return result;
    }

    /**
     * @see SecuredResource#getExtendedJSON(UDSecured)
     */
    @Override
    protected JSONObject getExtendedJSON(Environment environment) throws Exception {
        // Holds the costly parts of the detail view. These are a full compliancy report, the
        // system cleanup defaults for comparison with the environment's own values, the exempt
        // processes as full objects, the extended security, the external approval agent or pool
        // ids, and the template prop sheet with its values.
        JSONObject result = new JSONObject();
        
        // The report is run as the system user so it can see all inventory. The caller is put back
        // in the finally block, so an exception from run() cannot leave the thread acting as the
        // system user for the rest of the request.
        CompliancyReport report = new EnvironmentCompliancyReport(environment);
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            report.run();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        result.put("compliancy", DesiredInventoryResource.toJSON(report));
        result.put("systemCleanupDaysToKeep", SystemConfiguration.getInstance().getEnvironmentCleanupDaysToKeep());
        result.put("systemCleanupCountToKeep", SystemConfiguration.getInstance().getEnvironmentCleanupCountToKeep());
        
        JSONArray exemptProcessesArray = new JSONArray();
        for (ApplicationProcess process : environment.getExemptProcesses()) {
            exemptProcessesArray.put(ApplicationProcessResource.getInstance().toJSON(process));
        }
        result.put("exemptProcessesArray", exemptProcessesArray);

        result.put("extendedSecurity", getExtendedSecurityJSON(environment));
        
        AgentPool extAppAgentPool = environment.getExternalApprovalAgentPool();
        if (extAppAgentPool != null) {
            result.put("externalApprovalAgentPool", extAppAgentPool.getId());
        }
        Agent extAppAgent = environment.getExternalApprovalAgent();
        if (extAppAgent != null) {
            result.put("externalApprovalAgent", extAppAgent.getId());
        }

        PropSheet templatePropSheet = environment.getTemplatePropSheet();
        result.put("templatePropSheet", PropSheetResource.getInstance().toJSON(templatePropSheet,
                JSONOutputType.BASIC));

        // Only the sheet's direct values are listed, and each is renamed with a "template/"
        // prefix: a value named port is sent as "template/port". This matches the path form a
        // client would use to address template properties.
        JSONArray propArray = new JSONArray();
        for (PropValue propValue : templatePropSheet.getDirectPropValueList()) {
            JSONObject propValueObject = PropValueResource.getInstance().toJSON(propValue, JSONOutputType.BASIC);
            propValueObject.put("name", "template/" + propValue.getName());
            propArray.put(propValueObject);
        }
        result.put("properties", propArray);
        
        return result;
    }

    /**
     * @see SecuredResource#getExportJSON(UDSecured)
     */
    @Override
    protected JSONObject getExportJSON(Environment environment)
            throws Exception {
        // Writes the portable form that importEnvironmentFromJson reads back. References to other
        // objects are written by trimmed name rather than id, so the import can resolve them on
        // another server. Examples are exempt processes, the environment template, the external
        // approval agent and pool, and component prop sheets.
        JSONObject result = new JSONObject();
        
        // trimToEmpty turns a null name into an empty string, so the exported name key is never
        // null.
        result.put("name", StringUtils.trimToEmpty(environment.getName()));
        result.put("description", environment.getDescription());
        result.put("color", environment.getColor());
        result.put("requireApprovals", environment.isRequireApprovals());
        result.put("noSelfApprovals", environment.isNoSelfApprovals());
        
        JSONArray exemptProcessNames = new JSONArray();
        for (ApplicationProcess applicationProcess : environment.getExemptProcesses()) {
            exemptProcessNames.put(applicationProcess.getName().trim());
        }
        result.put("exemptProcesses", exemptProcessNames);
        result.put("lockSnapshots", environment.isLockSnapshots());
        // The export key is the plural "requireSnapshots", which importEnvironmentFromJson reads.
        // The basic JSON and saveEnvironment use the singular "requireSnapshot", so the two
        // spellings must not be swapped.
        result.put("requireSnapshots", environment.isRequireSnapshot());
        result.put("snapshotDaysToKeep", environment.getSnapshotDaysToKeep());
        result.put("cleanupDaysToKeep", environment.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", environment.getCleanupCountToKeep());
        result.put("enableProcessHistoryCleanup", environment.isEnableProcessHistoryCleanup());
        result.put("useSystemDefaultDays", environment.isUseSystemDefaultDays());
        result.put("showCompliancyOnLoad", environment.isShowCompliancyOnLoad());
        result.put("historyCleanupDaysToKeep", environment.getHistoryDaysToKeep());
        result.put("order", environment.getOrder());
        result.put("active", !environment.isDeleted());
        // The template name is exported only when the environment is linked to a template. On
        // import, a missing key makes an existing environment drop its template link.
        if (environment.getEnvironmentTemplateId() != null) {
            result.put("environmentTemplate", environment.getEnvironmentTemplate().getName().trim());
        }

        PropSheet propSheet = environment.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet,
                JSONOutputType.EXPORT));
        
        PropSheet templatePropSheet = environment.getTemplatePropSheet();
        result.put("templatePropSheet", PropSheetResource.getInstance().toJSON(templatePropSheet,
                JSONOutputType.EXPORT));

        // The approval process is exported only when approvals are required. The import mirrors
        // this and imports approvalProcess only once requireApprovals has been applied as true.
        if (environment.isRequireApprovals()) {
            ApprovalProcess apprProcess = environment.getApprovalProcess();
            ApprovalProcessResource apprProcessResource = getApprovalProcessResource();
            JSONObject appProcJson = apprProcessResource.toJSON(apprProcess, JSONOutputType.EXPORT);
            result.put("approvalProcess", appProcJson);
        }

        ExternalApprovalProcess extAppProcess = environment.getExternalApprovalProcess();
        if (extAppProcess != null) {
            ExternalApprovalProcessResource extApprProcResource = new ExternalApprovalProcessResource();
            JSONObject extApprovalProcJson = extApprProcResource
                    .toJSON(extAppProcess, JSONOutputType.EXPORT);
            result.put("externalApprovalProcess", extApprovalProcJson);
        }

        Agent extAppAgent = environment.getExternalApprovalAgent();
        if (extAppAgent != null) {
            result.put("externalApprovalAgent", extAppAgent.getName());
        }
        AgentPool extAppAgentPool = environment.getExternalApprovalAgentPool();
        if (extAppAgentPool != null) {
            result.put("externalApprovalAgentPool", extAppAgentPool.getName());
        }

        // get the base resources
        JSONArray baseResourcesJson = new JSONArray();
        // Two forms of the same base resources are exported. baseResources is written with the
        // extra false flag, while baseResourcesFull uses the helper's default.
        // importEnvironmentFromJson reads baseResourcesFull when importFullTrees is set and
        // baseResources otherwise.
        baseResourcesJson = ResourceAPIHelper.getInstance().exportResourceTrees(
                environment.getBaseResources(), false);
        result.put("baseResources", baseResourcesJson);
        
        JSONArray exportJson = new JSONArray();
        exportJson = ResourceAPIHelper.getInstance().exportResourceTrees(environment.getBaseResources());
        result.put("baseResourcesFull", exportJson);
        
        
        // put the component prop sheets into an array
        JSONArray compPropertiesJsonArray = new JSONArray();
        // One entry per component of the application, each being the component's environment prop
        // sheet in export form plus a trimmed componentName. The import finds the component by
        // that name and fails the whole import if it is missing.
        for (Component comp : environment.getApplication().getComponentList()) {
            JSONObject compPropsJson = new JSONObject();
          
            PropSheet compPropSheet = environment.getPropertiesForComponent(comp);
            compPropsJson = PropSheetResource.getInstance().toJSON(compPropSheet,
                    JSONOutputType.EXPORT);
            // put the component name
            compPropsJson.put("componentName", comp.getName().trim());
            // put the componentPropertySheet's object on the env prop json
            compPropertiesJsonArray.put(compPropsJson);
        }
        result.put("componentPropSheets", compPropertiesJsonArray);
        
        EnvironmentGate gate = environment.getGate();
        // The gate is exported as versionGate only when it exists and its toJSON is non-null. On
        // import versionGate takes precedence over the older versionConditions array.
        if (gate != null && gate.toJSON() != null) {
            JSONObject gateExportJSON = gate.toExportJSON();
            result.put("versionGate", gateExportJSON);
        }

        result.put("teamMappings", getTeamMappings(environment));

        // The lock type is written by enum constant name so that updateEnum can parse it back on
        // import; a null lock type leaves the key out.
        if (environment.getSnapshotLockType() != null) {
            result.put("snapshotLockType", environment.getSnapshotLockType().name());
        }

        // Triggers are loaded per environment and serialized by the CLI resource, whose import
        // counterpart importEnvironmentFromJson calls with the same key.
        List<DeploymentTrigger> deploymentTriggers = 
                getDeploymentTriggerFactory().getDeploymentTriggers(environment);
        result.put("deploymentTriggers", 
                DeploymentTriggerCLIResource.getInstance().getExportJSON(deploymentTriggers));

        return result;
    }

    /**
     * @see SecuredResource#restore(Object)
     */
    @Override
    public Environment restore(Object id) {
        // Only a UUID is accepted. Any other id type, including a string form of a UUID, raises
        // IllegalArgumentException naming the class, so callers must parse first.
        if (id instanceof UUID) {
            Environment result = getEnvironmentFactory().getEnvironmentForId((UUID) id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    /**
     * [RESTful Method] GET: Obtain a collection of environments
     */
    @GET
    @Produces("application/json")
    public Response getEnvironments(@Context HttpServletRequest request) throws Exception {
        // The filter reads paging, sorting and output-type choices from the injected uriInfo and
        // the request. Instances made with getInstance() have no uriInfo, so this endpoint only
        // works on container-created instances.
        DeployTableFilter<Environment> filter = new DeployTableFilter<>(uriInfo, request, Environment.class);
        // Clients asking for ids and names together with the application would otherwise trigger
        // one application query per environment. Disabling the back-compatible fetch profiles and
        // enabling "environment-with-application" makes Hibernate load both in the same query.
        // This must happen before filter.getResult() runs the query.
        if (filter.producesRequestedOutputType(EnvironmentIdNameWIthApplicationIdNameOutputType.INSTANCE)) {
            // pre-fetch the applications together with the environments to reduce the number of queries
            TxManager txMan = UDTxManagerLookup.get();
            txMan.disableBackCompatFetchProfiles();
            txMan.getSession().enableFetchProfile("environment-with-application");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("/{environmentId}/compliancy")
    @Produces("application/json")
    public JSONObject getEnvironmentCompliancy(
            @PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        // Returns only the compliancy part of getExtendedJSON, run the same way: the report
        // executes as the system user and the caller is restored in finally even if it throws.
        JSONObject result = new JSONObject();
        
        Environment environment = environmentParam.getValue();
        
        CompliancyReport report =
                new EnvironmentCompliancyReport(environment);
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            report.run();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        result.put("compliancy", DesiredInventoryResource.toJSON(report));
        
        return result;
    }

    @POST
    @Path("/compliancies")
    @Produces("application/json")
    public JSONObject loadEnvironmentCompliancies(String input) throws Exception {
        // Expects a body like {"environmentIds":["id1","id2"]} and returns an object keyed by each
        // id string exactly as submitted, so a client can match results to its own list. Read
        // permission is checked per environment as the caller, before the switch to the system
        // user. An exception for any id ends the whole request with no partial result.
        JSONObject results = new JSONObject();

        JSONObject submittedJson = new JSONObject(input);
        JSONArray environmentIds = JSONUtilities.getJsonArrayFromJsonObject(
                submittedJson, "environmentIds");
        
        for (int i = 0; i < environmentIds.length(); i++) {
            String uuid = environmentIds.getString(i);
            UUID id = UUIDUtil.fromString(uuid);
            
            Environment environment = getEnvironmentFactory().getEnvironmentForId(id);
            environment.assertRead();
            CompliancyReport report = new EnvironmentCompliancyReport(environment);
            SecurityUser oldUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                report.run();
            }
            finally {
                UserLookup.setUser(oldUser);
            }

            results.put(uuid, DesiredInventoryResource.toJSON(report));
        }

        return results;
    }
    /**
     * [RESTful Method] GET: Obtain an environment by id
     */
    @GET
    @Path("/{environmentId}")
    @Produces("application/json")
    public JSONObject getEnvironment(
            @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        Environment environment = environmentParam.getValue();

        // ALL asks the inherited toJSON for every section, including the costly extended part with
        // its compliancy run.
        return toJSON(environment, JSONOutputType.ALL);
    }

    /**
     * [RESTful Method] DELETE: Delete an environment, optionally deleting the attached resources
     */
    @DELETE
    @Path("/{environmentId}")
    public void deleteEnvironment(
        @PathParam("environmentId") EnvironmentParam environmentParam,
        @QueryParam("deleteCloudInstances") Boolean deleteCloudInstances,
        @QueryParam("deleteAttachedResources") Boolean deleteAttachedResources
    ) throws Exception {
        // The steps run in a fixed order. Cloud instances go first, then agents, then base
        // resources, and the environment itself last. Agents are found by walking the base
        // resource trees, so they must be gathered before those resources are deleted.
        Environment env = environmentParam.getValue();
        env.assertAction("Delete");
        
        // Agents are deleted only when both flags are true. With only deleteAttachedResources the
        // resources go away but their agents remain.
        boolean deleteAgents = Boolean.TRUE.equals(deleteCloudInstances) && Boolean.TRUE.equals(deleteAttachedResources);

        // An instance id on the environment selects the IWD deletion path; without one the pattern
        // path is tried, which does nothing when there are no external environments.
        if (deleteCloudInstances == Boolean.TRUE) {
            String instanceId = env.getInstanceId();
            if (instanceId != null) {
                deleteIWDCloudInstances(env);
            } else {
                deletePatternCloudInstances(env);
            }
        }
        if (deleteAttachedResources == Boolean.TRUE) {
            // Deleting attached resources needs this extra right on top of Delete, and the check
            // runs before any agent or resource is touched.
            env.assertAction("Manage Base Resources");
            
            // gather all base or child agents before we delete any
            if (deleteAgents) {
                List<Agent> agents = gatherAgents(env);
                for (Agent agent : agents) {
                    // A missing Delete right on any agent throws and aborts the whole request,
                    // whereas a failure inside deleteAgentWhenOffline is only logged and the loop
                    // moves on to the next agent.
                    agent.assertAction("Delete");
                    try {
                        getAgentFactory().deleteAgentWhenOffline(agent);
                    }
                    catch (Exception e) {
                        log.error("Could not delete agent " + agent.getName() + " along with its resources.", e);
                    }
                }
            }
            
            // now delete all resources
            List<Resource> envResources = new ArrayList<>(env.getBaseResources());
            for (Resource resource : envResources) {
                resource.assertRead();

                // Only read access is checked per resource; the environment-level Manage Base
                // Resources check above governs the deletion. Each resource is stamped with the
                // current time.
                getResourceFactory().deleteResource(resource, System.currentTimeMillis());
            }
        }
        getEnvironmentFactory().deleteEnvironment(env);
    }

    /**
     * Only the first external environment in the list is deleted, through a ULandscaperFactory
     * bound to its provider. A null provider makes the call a silent no-op. Failures are rethrown
     * as a plain Exception whose message is prefixed with "Error while deleting cloud instances:
     * ".
     */
    private void deletePatternCloudInstances(Environment env) throws Exception {
        List<ExternalEnvironment> externalEnvironments = env.getExternalEnvironmentList();

        if (externalEnvironments != null && externalEnvironments.size() > 0) {
            // only the first external environment is deleted
            ExternalEnvironment extEnvironment = externalEnvironments.get(0);
            PatternIntegrationProvider integrationProvider =
                extEnvironment.getLandscaperIntegrationProvider();
            if (integrationProvider != null) {
                ULandscaperFactory helper = new ULandscaperFactory(integrationProvider);
                try {
                    helper.delete(extEnvironment);
                } catch (Exception ex) {
                    throw new Exception("Error while deleting cloud instances: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * The cloud connection and pattern type come from the blueprint's prop sheet, keys cloudId and
     * patternType. Nothing happens unless both cloudId and the instance id are present and cloudId
     * parses to a UUID.
     */
    private void deleteIWDCloudInstances(Environment env) throws Exception {
        String instanceId = env.getInstanceId();

        ResourceTemplate resourceTemplate = env.getResourceTemplate();
        PropSheet templateProperties = resourceTemplate.getPropSheet();
        String cloudId = templateProperties.getPropValue("cloudId");
        String patternType = templateProperties.getPropValue("patternType");

        if (cloudId != null && instanceId != null) {
            UUID connectionId = UUIDUtil.fromString(cloudId);
            if (connectionId != null) {
                UUID environmentId = env.getId();
                CloudConnection connection = getVirtualResourceFactory().getCloudConnectionForId(connectionId);
                // The NEXT pattern type deletes through a REST call on the virtual system
                // instance. Any status that isOk rejects throws an exception carrying the status
                // code and response body. Every other pattern type goes through deleteIWDInstance
                // with the connection, environment id and instance id.
                if (VirtualResourceFactory.PatternType.NEXT.name().equals(patternType)) {
                    VsysHelper helper = new VsysHelper(connection);
                    HttpResponse response = helper.delete("/resources/virtualSystemInstances/" + instanceId);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (!helper.isOk(statusCode)) {
                        throw new Exception("Error while deleting virtual system instance: " + statusCode + " " + helper.getBody(response));
                    }
                } else {                    
                    new SmartCloudLookup().getSmartCloud()
                        .deleteIWDInstance(connection, environmentId, instanceId);
                }
            }
        }
    }
    
    /**
     * Given the list of base resources of an environment, find the agents
     * attached to the resources. Recurse into child resources gathering any
     * agents from that as well.
     * @param envResources base resources of the environment
     * @return list of agents attached to the base resources
     */
    private List<Agent> gatherAgentsFromBaseResources(List<Resource> envResources) {
        // Depth-first: a resource's children are searched before the resource itself, so for base
        // resource R with agent A and child C with agent B the result is [B, A]. Agents are not
        // de-duplicated, so an agent mapped under two resources appears twice. An empty list
        // yields an empty result.
        List<Agent> result = new ArrayList<>();
        
        for (Resource resource : envResources) {
            List<Resource> children = resource.getChildren();
            result.addAll(gatherAgentsFromBaseResources(children));
            Agent agent = resource.getAgent();
            if (agent != null) {
                result.add(agent);
            }
        }
        
        return result;
    }

    /**
     * Protected so that a subclass can change how agents are found. Both deleteEnvironment and
     * getEnvironmentAgentStatus go through it.
     */
    protected List<Agent> gatherAgents(Environment env) {
        List<Resource> envResources = env.getBaseResources();
        return gatherAgentsFromBaseResources(envResources);
    }
    
    /**
     * [RESTful Method] GET: Check the agent status for an environment.
     */
    @GET
    @Path("/{environmentId}/agentStatus")
    @Produces("application/json")
    public JSONObject getEnvironmentAgentStatus(
            @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        // ready starts false when no agents are found and turns false as soon as one agent is
        // offline. For example, three agents with one offline give ready false, while zero agents
        // also give false. An agent the caller cannot read aborts the whole response through
        // assertRead.
        Environment environment = environmentParam.getValue();
        List<Agent> agents = gatherAgents(environment);
        boolean isReady = agents.size() > 0;

        // getInstance() is used because toJSON only needs the environment. Its result is the BASIC
        // view, to which ready and agents are added.
        JSONObject result = getInstance().toJSON(environment, JSONOutputType.BASIC);
        JSONArray agentStatuses = new JSONArray();
        for (Agent agent : agents) {
            agent.assertRead();
            JSONObject agentStatus =
                    AgentResource.getInstance().toJSON(agent, JSONOutputType.BASIC);
            agentStatus.put("online", agent.isOnline());
            agentStatuses.put(agentStatus);
            if (!agent.isOnline()) {
                isReady = false;
            }
        }
        result.put("ready", isReady);
        result.put("agents", agentStatuses);

        return result;
    }

    /**
     * [RESTful Method] GET: Obtain a collection of property sheet defs and property sheets
     * belonging to an environment for component.
     */
    @GET
    @Path("{environmentId}/componentPropertySheets/{componentId}")
    @Produces("application/json")
    public JSONObject getEnvironmentComponentPropertySheets(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam,
            @QueryParam("version") @DefaultValue("-1") int version)
            throws Exception {
        // Read access on the environment is checked as the caller before the switch. The
        // component, its environment prop sheet def and the per-version sheet are then loaded as
        // the system user. A version of -1, the default, is passed through unchanged to the
        // factory.
        Environment environment = environmentParam.getValue();
        JSONObject result = new JSONObject();
        environment.assertRead();
        SecurityUser user = UserLookup.getUser();

        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            Component component = componentParam.getValue();
            PropSheetDef compPropSheetDef = component.getEnvironmentPropSheetDef();

            JSONObject propSheetDefJson = PropSheetDefResource.getInstance().toJSON(
                    compPropSheetDef, JSONOutputType.BASIC);

            PropSheet compPropSheet = getEnvironmentFactory()
                    .getEnvironmentPropertiesForComponent(environment, component, version);
            JSONObject propSheetJson = PropSheetResource.getInstance().toJSON(compPropSheet,
                    JSONOutputType.BASIC);

            result.put("propSheetDef", propSheetDefJson);
            result.put("propSheet", propSheetJson);
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }

    /**
     * {RESTful Method} GET: Get the environment and component properties and property
     * definitions for all components of the environment's application. Returns an array
     * of objects that contain all properties.
     */
    @GET
    @Path("{environmentId}/componentProperties")
    @Produces("application/json")
    public JSONArray getEnvironmentComponentProperties(
            @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        // Works in two passes. The first collects the property names across all components'
        // environment prop sheet defs, de-duplicated in first-seen order and then sorted. The
        // second lists, for each name, every component that defines it. If component A defines
        // host and port and B defines port, the result is host with [A] and port with [A, B].
        Environment environment = environmentParam.getValue();

        // 1. Load a list of Components
        Application application = environment.getApplication();
        application.assertRead();

        List<Component> componentList = application.getComponentList();

        // 2. Iterate over components and union the properties.
        JSONArray result = new JSONArray();
        environment.assertRead();
        SecurityUser user = UserLookup.getUser();

        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            List<String> propertyNames = new ArrayList<>();
            for (Component component : componentList) {
                PropSheetDef environmentPropSheetDef = component.getEnvironmentPropSheetDef();
                List<PropDef> propDefList = environmentPropSheetDef.getPropDefList();
                // Get a uniq list of the properties.
                for (PropDef propDef : propDefList) {
                    String propName = propDef.getName();
                    if (!propertyNames.contains(propName)) {
                        propertyNames.add(propName);
                    }
                }
            }

            // Add all of the prop names to the JSON.
            Collections.sort(propertyNames);
            for (String propertyName : propertyNames) {
                JSONObject propertyJson = new JSONObject();
                propertyJson.put("name", propertyName);

                JSONArray propertyComponents = new JSONArray();
                for (Component component : componentList) {
                    PropSheetDef envPropSheetDef = component.getEnvironmentPropSheetDef();
                    PropDef propDef = envPropSheetDef.getPropDef(propertyName);

                    // A name the component does not define directly is looked up on the def's
                    // template, if there is one, before the component is skipped for that name.
                    if (propDef == null) {
                        PropSheetDef templatePropSheetDef = envPropSheetDef.getTemplate();
                        if (templatePropSheetDef != null) {
                            propDef = templatePropSheetDef.getPropDef(propertyName);
                        }
                    }
                    if (propDef != null) {
                        // The component's environment sheet is fetched for every name it defines;
                        // a null prop value is passed to PropValueResource when nothing has been
                        // set yet.
                        PropSheet propertiesForComponent =
                            environment.getPropertiesForComponent(component);
                        PropValue propValue =
                            propertiesForComponent.getPropValueObject(propertyName);
                        JSONObject componentData = ComponentResource.getInstance()
                                .toJSON(component);
                        componentData.put("propDef", PropDefResource.getInstance().toJSON(propDef));
                        componentData.put("propValue", PropValueResource.getInstance()
                                .toJSON(propValue));

                        propertyComponents.put(componentData);
                    }
                }
                propertyJson.put("components", propertyComponents);

                result.put(propertyJson);
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }

    /**
     * {RESTful Method} GET: Get the environment and component
     * properties and property definitions for a single component. Returns an
     * array of objects, one per property.
     */
    @GET
    @Path("{environmentId}/componentProperties/{componentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentComponentPropertiesForComponent(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam,
            @QueryParam("version") @DefaultValue("-1") int version)
            throws Exception {
        // Returns one entry per prop def of the component, each with a single-element components
        // array. This keeps the same shape as getEnvironmentComponentProperties so both responses
        // can be read the same way. The version query parameter, default -1, selects which sheet
        // version supplies the values.
        Environment environment = environmentParam.getValue();
        JSONArray result = new JSONArray();
        
        SecurityUser user = UserLookup.getUser();

        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            Component component = componentParam.getValue();
            PropSheetDef environmentPropSheetDef = component
                    .getEnvironmentPropSheetDef();

            List<PropDef> propDefList = environmentPropSheetDef
                    .getPropDefList();
            for (PropDef propDef : propDefList) {
                JSONObject propertyJson = new JSONObject();
                propertyJson.put("name", propDef.getName());

                JSONArray propertyComponents = new JSONArray();
                PropSheet propertiesForComponent = getEnvironmentFactory()
                        .getEnvironmentPropertiesForComponent(environment,
                                component, version);
                PropValue propValue = propertiesForComponent
                        .getPropValueObject(propDef.getName());
                JSONObject componentData = ComponentResource.getInstance()
                        .toJSON(component);
                componentData.put("propDef", PropDefResource.getInstance()
                        .toJSON(propDef));
                componentData.put("propValue", PropValueResource.getInstance()
                        .toJSON(propValue));

                propertyComponents.put(componentData);

                propertyJson.put("components", propertyComponents);

                result.put(propertyJson);
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }
    
    /**
     * {RESTful Method} PUT: Save a set of component properties to an
     * environment.
     */
    @PUT
    @Path("{environmentId}/componentProperties")
    public void saveEnvironmentComponentProperties(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            String input) throws Exception {
        // For each component and each of its environment prop defs, the value is taken from the
        // first source that has one. The sources are the bare property name, then
        // "ComponentName/prop", then the batch. A bare key applies to every component that defines
        // that name, while the prefixed form targets one component. Definitions with no value
        // anywhere keep their stored value.
        JSONObject submittedJson = new JSONObject(input);
        Environment environment = environmentParam.getValue();
        environment.assertAction("Manage Properties");

        // 1. Load the application for this environment.
        Application application = environment.getApplication();
        // Manage Properties was checked as the caller above. The component list and sheets are
        // then read and written as the system user, restored in finally.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            List<Component> componentList = application.getComponentList();

            // 2. Loop over the components and update the properties based on whats been submitted.
            for (Component component : componentList) {
                PropSheetDef environmentPropSheetDef = component.getEnvironmentPropSheetDef();
                PropSheet propSheet = environment.getPropertiesForComponent(component);

                List<PropDef> propDefList = environmentPropSheetDef.getPropDefList();
                for (PropDef propDef : propDefList) {
                    String propertyName = propDef.getName();
                    String value = JSONUtilities.getStringFromJsonObject(submittedJson, propertyName);
                    String label = null;

                    // support component name prefixes on prop names.
                    if (value == null) {
                        value = JSONUtilities.getStringFromJsonObject(submittedJson, component.getName() + "/" + propertyName);
                    }
                    
                    if (value == null) {
                        // The batch is a properties-format text under "properties" that applies
                        // only to the component whose id is sent as batchComponent. Other
                        // components never read it.
                        String batchContent = JSONUtilities.getStringFromJsonObject(submittedJson, "properties");
                        UUID batchComponentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "batchComponent");
                        if (component.getId().equals(batchComponentId) && batchContent != null) {
                            OrderPreservingProperties properties = new OrderPreservingProperties();
                            try {
                                properties.load(IO.reader(batchContent));
                                value = properties.getProperty(propertyName);
                            }
                            catch (IOException e) {
                            }
                        }
                    }

                    if (value != null) {
                        // HTTP-based definitions also store a display label. HTTP_SELECT takes the
                        // label of the matching allowed value. Other HTTP types split the value on
                        // commas and map each part, keeping a part as is when no label exists.
                        // With allowed values {a→Alpha} the value "a,b" gets the label "Alpha,b".
                        // Non-HTTP types keep a null label.
                        if (propDef.getType().isHttpBased()) {
                            List<PropDefAllowedValue> allowedValues = propDef.getHttpPropInfo()
                                    .getAllowedValues();
                            if (propDef.getType() == PropDef.PropDefType.HTTP_SELECT) {
                                for (PropDefAllowedValue allowedValue : allowedValues) {
                                    if (allowedValue.getValue().equals(value)) {
                                        label = allowedValue.getLabel();
                                        break;
                                    }
                                }
                            }
                            else {
                                Map<String, String> value2label = new HashMap<>();
                                for (PropDefAllowedValue allowedValue : allowedValues) {
                                    value2label.put(allowedValue.getValue(), allowedValue.getLabel());
                                }

                                List<String> labels = new ArrayList<>();
                                for (String splitVal : value.split(",")) {
                                    String mappedLabel = value2label.get(splitVal);
                                    if (StringUtil.isEmpty(mappedLabel)) {
                                        mappedLabel = splitVal;
                                    }

                                    labels.add(mappedLabel);
                                }
                                label = StringUtils.join(labels, ',');
                            }
                        }

                        PropValue propValue;
                        // Secure definitions go through setSecurePropValue so the value is stored
                        // as secure. Either setter returns the value object that receives the
                        // label.
                        if (propDef.isSecure()) {
                            propValue = propSheet.setSecurePropValue(propDef.getName(), value);
                        }
                        else {
                            propValue = propSheet.setPropValue(propDef.getName(), value);
                        }
                        // setLabel runs even for a null label, so saving a non-HTTP value clears
                        // any label left from earlier.
                        propValue.setLabel(label);
                    }
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    /**
     * [RESTful Method] GET: obtain a collection of unfilled external approval properties.
     */
    @GET
    @Path("/{environmentId}/externalApprovalProperties")
    @Produces("application/json")
	public JSONArray getUnfilledApprovalProperties(
			@PathParam("environmentId") EnvironmentParam envParam) throws Exception {
		// Returns an empty array when no external approval process is attached; otherwise the
		// factory's query runs as the system user through doAsSystemUser.
		JSONArray unfilledApprovalProps = new JSONArray();
		Environment env = envParam.getValue();
		if (env.getExternalApprovalProcess() != null) {
			unfilledApprovalProps = UserLookup.doAsSystemUser(() -> 
			getExternalApprovalProcessFactory()
					.getUnfilledProperties(env.getExternalApprovalProcess()));
		}
		return unfilledApprovalProps;
	}

    /**
     * [RESTful Method] GET: Do a comparison between two sets of environment's components,
     * versions and status
     */
    @GET
    @Path("/{environmentId}/compareVersions/{otherId}")
    @Produces("application/json")
    public JSONArray getEnvironmentVersionComparison(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("otherId") EnvironmentParam otherEnvironmentParam)
            throws Exception {
        // Builds one row per distinct (version, status) pair across both environments' desired
        // inventory for each component of the first environment's application. Each row is flagged
        // environment1 and/or environment2. Flags are only ever set to true and otherwise left
        // out, so a missing flag means absent on that side.
        Environment environment = environmentParam.getValue();
        Environment other = otherEnvironmentParam.getValue();
        Application application = environment.getApplication();
        application.assertRead();

        JSONArray result = new JSONArray();
        Map<Component, List<DesiredInventoryEntry>> environmentDesired =
                environment.getDesiredInventoryMap();
        Map<Component, List<DesiredInventoryEntry>> otherDesired =
                other.getDesiredInventoryMap();
        List<Component> components = application.getComponentList();

        for (Component component : components) {
            component.assertRead();
            List<DesiredInventoryEntry> environmentVersions = environmentDesired
                    .get(component);
            List<DesiredInventoryEntry> otherVersions = otherDesired.get(component);
            // A component with no desired inventory in either environment gets an empty list, so
            // it simply contributes no rows instead of failing.
            if (environmentVersions == null) {
                environmentVersions = new ArrayList<>();
            }
            if (otherVersions == null) {
                otherVersions = new ArrayList<>();
            }

            // Entries count as the same only when both version UUID and status match. If env1 has
            // v1/Active and env2 has v1/Active and v2/Active, the rows are v1/Active flagged for
            // both and v2/Active flagged only environment2.
            List<DesiredInventoryEntry> allVersions = new ArrayList<>();
            allVersions.addAll(environmentVersions);
            /* Add any entry in otherVersions which isn't already in all versions. */
            for (DesiredInventoryEntry otherVersionEntry : otherVersions) {
                boolean isDuplicate = false;
                for (DesiredInventoryEntry duplicateCheck : allVersions) {
                    if (duplicateCheck.getVersionUuid().equals(otherVersionEntry.getVersionUuid()) &&
                            duplicateCheck.getStatus().equals(otherVersionEntry.getStatus())) {
                        isDuplicate = true;
                        break;
                    }
                }
                if (!isDuplicate) {
                    allVersions.add(otherVersionEntry);
                }
            }

            for (DesiredInventoryEntry entry : allVersions) {
                JSONObject entryJson = new JSONObject();
                Version version = getVersionFactory().getVersionForId(entry.getVersionUuid());
                String statusName = entry.getStatus();
                Status status = getStatusFactory().getInventoryStatus(statusName);

                entryJson.put("version", VersionResource.getInstance().toJSON(version));
                entryJson.put("status", StatusResource.getInstance().toJSON(status));
                entryJson.put("component", ComponentResource.getInstance().toJSON(component));
                /* check if each is present in the two lists */

                for (DesiredInventoryEntry envCheck : environmentVersions) {
                    if (envCheck.getVersionUuid().equals(entry.getVersionUuid()) &&
                            envCheck.getStatus().equals(entry.getStatus())) {
                        entryJson.put("environment1", true);
                    }
                }

                for (DesiredInventoryEntry envCheck : otherVersions) {
                    if (envCheck.getVersionUuid().equals(entry.getVersionUuid()) &&
                            envCheck.getStatus().equals(entry.getStatus())) {
                        entryJson.put("environment2", true);
                    }
                }
                result.put(entryJson);
            }
        }

        return result;
    }

    /**
     * [ RESTful Method] GET: Obtain the file diff for an environment and a component
     */
    @GET
    @Path("/{environmentId}/compareFiles/{otherId}/{componentId}")
    @Produces("application/json")
    public JSONObject getEnvironmentFileComparisonForPath(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("otherId") EnvironmentParam otherEnvironmentParam,
            @PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        // Supports the file-diff view, which can compare only one version per side. If either side
        // has more than one desired version, only tooMany is returned. Otherwise each side's
        // single version, when present, is returned.
        Environment environment = environmentParam.getValue();
        Environment other = otherEnvironmentParam.getValue();
        Component component = componentParam.getValue();

        Map<Component, List<DesiredInventoryEntry>> environmentDesired =
                environment.getDesiredInventoryMap();
        Map<Component, List<DesiredInventoryEntry>> otherDesired =
                other.getDesiredInventoryMap();
        List<DesiredInventoryEntry> environmentVersions =
                environmentDesired.get(component);
        List<DesiredInventoryEntry> otherEnvironmentVersions =
                otherDesired.get(component);
        if (environmentVersions == null) {
            environmentVersions = new ArrayList<>();
        }
        if (otherEnvironmentVersions == null) {
            otherEnvironmentVersions = new ArrayList<>();
        }

        // get actual versions
        List<Version> versions = new ArrayList<>();
        List<Version> otherVersions = new ArrayList<>();
        for (DesiredInventoryEntry inventoryEntry : environmentVersions) {
            versions.add(getVersionFactory().getVersionForId(inventoryEntry.getVersionUuid()));
        }
        for (DesiredInventoryEntry inventoryEntry : otherEnvironmentVersions) {
            otherVersions.add(getVersionFactory().getVersionForId(inventoryEntry.getVersionUuid()));
        }

        JSONObject versionJsonObject = new JSONObject();
        // can't do true filediff with more than one version in each environment / component
        if ((versions.size() > 1) || (otherVersions.size() > 1)) {
            // With tooMany set, neither version key is written, so clients must check this flag
            // first.
            versionJsonObject.put("tooMany", true);
        }
        else {// each environment has at most one version
            // Each version key is written only when that side has a version. If env1 has one
            // version and env2 none, only environment1Version appears.
            if (versions.size() > 0) {
                versionJsonObject.put("environment1Version",
                    VersionResource.getInstance().toJSON(versions.get(0)));
            }
            if (otherVersions.size() > 0) {
                versionJsonObject.put("environment2Version",
                    VersionResource.getInstance().toJSON(otherVersions.get(0)));
            }
        }
        return versionJsonObject;
    }

    /**
     * [RESTful Method] GET: Do a property comparison between two sets of environment's components
     */
    @GET
    @Path("/{environmentId}/compareProperties/{otherId}/{componentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentPropertyComparison(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("otherId") EnvironmentParam otherEnvironmentParam,
            @PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        // Lists every property name found on either environment's active sheet for the component,
        // sorted. Each entry carries that side's safe value. A name present on only one side gets
        // no value from the other map. Either sheet may be null, which simply contributes no
        // names.
        Environment environment = environmentParam.getValue();
        Environment other = otherEnvironmentParam.getValue();
        Component component = componentParam.getValue();

        // these return the full property sheet objects
        PropSheet environmentProps =
                environment.getActivePropsForComponent(component);
        PropSheet otherProps =
                other.getActivePropsForComponent(component);

        // collect the property names of both sheets and their safe values
        List<String> propNames = new ArrayList<>();
        Map<String, String> envPropMap = new HashMap<>();
        Map<String, String> otherPropMap = new HashMap<>();
        if (environmentProps != null) {
            for (String name : environmentProps.getPropValueNames()) {
                if (!propNames.contains(name)) {
                    propNames.add(name);
                }
                envPropMap.put(name, environmentProps.getSafePropValue(name));
            }
        }
        if (otherProps != null) {
            for (String name : otherProps.getPropValueNames()) {
                if (!propNames.contains(name)) {
                    propNames.add(name);
                }
                otherPropMap.put(name, otherProps.getSafePropValue(name));
            }
        }
        Collections.sort(propNames);

        JSONArray result = new JSONArray();
        for (String propName : propNames) {
            JSONObject propJson = new JSONObject();
            propJson.put("name", propName);
            propJson.put("environment1Value", envPropMap.get(propName));
            propJson.put("environment2Value", otherPropMap.get(propName));
            result.put(propJson);
        }
        return result;
    }
    
    @GET
    @Path("/allProperties")
    @Produces("application/json")
    public JSONObject getAllPropertiesForEnvironments(
            @Required
            @Description("List of environment ids that the user wants to get the properties of.")
            @QueryParam("id")
            List<EnvironmentParam> environmentParams) throws Exception {
        // The limit check runs before any environment is processed. The result is keyed by
        // environment id string, and each value has the same layout that
        // getAllPropertiesForEnvironment returns for one environment.
        if (environmentParams.size() > MAX_ENVIRONMENT_COMPARISON_ENVIRONMENTS) {
            throw new TranslatableException(
                    "You cannot fetch more than " + MAX_ENVIRONMENT_COMPARISON_ENVIRONMENTS +
                    " environments-worth of properties at a time");
        }
        JSONObject resultJson = new JSONObject();
        for (EnvironmentParam param : environmentParams) {
            Environment environment = param.getValue();
            UUID id = environment.getId();
            resultJson.put(id.toString(), getAllPropertiesJSONForEnvironment(environment));
        }
        return resultJson;
    }

    /**
     * [RESTful Method] GET: Get all properties for an environment.
     */
    @GET
    @Path("/{environmentId}/allProperties")
    @Produces("application/json")
    public JSONObject getAllPropertiesForEnvironment(
            @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        Environment environment = environmentParam.getValue();
        // Shares getAllPropertiesJSONForEnvironment with the bulk endpoint so both return the same
        // layout.
        return getAllPropertiesJSONForEnvironment(environment);
    }

    /**
     * [RESTful Method] GET: Get the resource tree of an environment.
     */
    @GET
    @Path("/{environmentId}/resources")
    @Produces("application/json")
    public JSONArray getEnvironmentResourceTree(@QueryParam("includeSecurity") Boolean includeSecurity,
            @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        // Delegates to the CLI resource, so this endpoint and the CLI return the same tree;
        // includeSecurity may be null and is passed on unchanged.
        return new EnvironmentCLIResource().getEnvironmentResourceTree(includeSecurity, environmentParam);
    }

    /**
     * [RESTful Method] POST: Add a resource to an environment.
     */
    @POST
    @Path("/{environmentId}/resources/{resourceId}")
    public void addEnvironmentResource(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("resourceId") ResourceParam resourceParam) {
        // Wraps the single resource so that the permission check and error handling are shared
        // with the bulk form.
        addEnvironmentResources(environmentParam, Arrays.asList(resourceParam));
    }

    /**
     * [RESTful Method] POST: Add a resource to an environment.
     */
    @POST
    @Path("/{environmentId}/resources")
    public void addEnvironmentResources(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            String requestBody) throws Exception {
        // The body must be a JSON array of strings, each turned into a ResourceParam, which
        // resolves it when getValue is called in the shared method.
        List<ResourceParam> resourceParams = new ArrayList<>();
        JSONArray submittedJson = new JSONArray(requestBody);
        for (int i = 0; i < submittedJson.length(); i++) {
            resourceParams.add(new ResourceParam(submittedJson.getString(i)));
        }
        addEnvironmentResources(environmentParam, resourceParams);
    }
    
    void addEnvironmentResources(
            EnvironmentParam environmentParam,
            List<ResourceParam> resourceParams) {
        Environment environment = environmentParam.getValue();
        // The right is checked once for the environment before any resource is resolved. Resources
        // are then resolved and added in request order, so those before a failing one have already
        // been passed to addBaseResource.
        environment.assertAction("Manage Base Resources");
        try {
            resourceParams.stream()
                .map(AbstractParam::getValue)
                .forEach(environment::addBaseResource);
        } catch (TranslatableException e) {
            // A TranslatableException is logged with its stack only at debug level and then
            // rethrown as a new TranslatableException that carries only the message.
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
            throw new TranslatableException(e.getMessage());
        }
    }

    /**
     * [RESTful Method] DELETE: Remove a resource from an environment.
     */
    @DELETE
    @Path("/{environmentId}/resources/{resourceId}")
    public void removeEnvironmentResource(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("resourceId") ResourceParam resourceParam) {
        Environment environment = environmentParam.getValue();
        // The same right governs both adding and removing base resources.
        environment.assertAction("Manage Base Resources");

        Resource resource = resourceParam.getValue();
        environment.removeBaseResource(resource);
    }

    /**
     * [RESTful Method] GET: Obtain collection of environment resources for a component.
     */
    @GET
    @Path("/{environmentId}/resourcesForComponent/{componentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentResourcesForComponent(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        // The factory method takes a list, so the single component is wrapped. Any resource the
        // caller cannot read aborts the response through assertRead rather than being skipped.
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        JSONArray resourceJsonArray = new JSONArray();
        List<Component> components = new ArrayList<>();
        components.add(component);
        for (Resource resource : environment.getResourcesForComponents(components)) {
            resource.assertRead();
            resourceJsonArray.put(ResourceAPIHelper.getInstance().toJSON(resource, JSONOutputType.BASIC));
        }

        return resourceJsonArray;
    }

    /**
     * [RESTful Method] GET: Get the current inventory of an environment.
     */
    @GET
    @Path("/{environmentId}/{componentId}/currentInventory")
    @Produces("application/json")
    public JSONArray getCurrentInventoryForEnvironment(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        // Returns one object per resource that has current inventory for the component, each with
        // its inventory entries nested under inventory. A resource the caller cannot read aborts
        // the response.
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();

        JSONArray result = new JSONArray();

        Map<Resource, List<ResourceInventoryEntry>> resourceMap =
            getEnvironmentFactory().getCurrentResourceInventoryMapForComponent(environment, component);

        for (Resource resource : resourceMap.keySet()) {
            resource.assertRead();
            JSONObject resourceObj = ResourceAPIHelper.getInstance().toJSON(resource, JSONOutputType.BASIC);
            JSONArray inventory = new JSONArray();
            for (ResourceInventoryEntry inventoryEntry : resourceMap.get(resource)) {
                JSONObject inventoryEntryObj = InventoryResource.toJSON(inventoryEntry);
                inventory.put(inventoryEntryObj);
            }
            resourceObj.put("inventory", inventory);
            result.put(resourceObj);
        }

        return result;
    }

    /**
     * [RESTful Method] GET: Obtain the environment resources for a component that are not
     * deleted and have an online agent.
     */
    @GET
    @Path("/{environmentId}/executableResourcesForComponent/{componentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentExecutableResourcesForComponent(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        // Like getEnvironmentResourcesForComponent, but it skips resources that are deleted,
        // resolve to no agent, or resolve to an offline agent. Read permission is still checked on
        // every resource, including skipped ones.
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        JSONArray resourceJsonArray = new JSONArray();
        List<Component> components = new ArrayList<>();
        components.add(component);
        for (Resource resource : environment.getResourcesForComponents(components)) {
            resource.assertRead();
            Agent agent = resource.resolveAgent();
            if (resource.isDeleted() || agent == null || !agent.isOnline()) {
                continue;
            }
            resourceJsonArray.put(ResourceAPIHelper
                    .getInstance().toJSON(resource, JSONOutputType.BASIC));
        }

        return resourceJsonArray;
    }

    /**
     * [RESTful Method] GET: Get the noncompliant resources for an environment.
     */
    @GET
    @Path("/{environmentId}/noncompliantResources")
    @Produces("application/json")
    public JSONArray getEnvironmentNoncompliantResources(
            @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        // The compliancy report here runs as the calling user, while each noncompliant resource is
        // loaded and checked inside a system-user block that is restored in finally. A resource is
        // included only if it has at least one missing-version entry, listed under children.
        Environment environment = environmentParam.getValue();

        CompliancyReport report = new EnvironmentCompliancyReport(environment);
        report.run();
        JSONArray result = new JSONArray();
        Set<String> resourceIds = report.getNoncompliantResources();
        for (String resourceId : resourceIds) {
            Resource resource;
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                resource = getResourceFactory().getResourceForId(UUIDUtil.fromString(resourceId));
                resource.assertRead();
            }
            finally {
                UserLookup.setUser(currentUser);
            }

            JSONObject resourceJsonObject =
                    ResourceAPIHelper.getInstance().toJSON(resource,
                            JSONOutputType.BASIC,
                            JSONOutputType.SECURITY);
            List<CompliancyEntry> entries = report.getMissingVersionsForResource(resourceId);
            if (entries.size() > 0) {
                resourceJsonObject.put("children", CompliancyEntryResource.getInstance().toJSON(entries));
                result.put(resourceJsonObject);
            }
        }

        return result;
    }

    /**
     * [RESTful Method] GET: Obtain a json equivalent of the latest desired inventory
     */
    @GET
    @Path("/{environmentId}/latestDesiredInventory/")
    @Produces("application/json")
    public JSONArray getLatestDesiredInventory(
            @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        // Delegates to the CLI resource so both interfaces share one implementation.
        return new EnvironmentCLIResource().getLatestDesiredInventory(environmentParam);
    }

    /**
     * [RESTful Method] GET: Obtain a json equivalent of the latest desired inventory,
     * optionally grouping versions
     */
    @GET
    @Path("/{environmentId}/latestDesiredInventory/{groupVersions}")
    @Produces("application/json")
    public JSONArray getAllLatestDesiredInventory(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("groupVersions") Boolean groupVersions) throws Exception {
        // Same delegation, with groupVersions taken from the path.
        return new EnvironmentCLIResource().getAllLatestDesiredInventory(environmentParam, groupVersions);
    }

    /**
     * [RESTful Method] GET: Obtain the desired inventory entries for an environment
     */
    @GET
    @Path("/{environmentId}/desiredInventory")
    @Produces("application/json")
    public JSONArray getDesiredInventoryByEnvironment(
        @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        Environment environment = environmentParam.getValue();
        // Reads the entries straight from the inventory factory by environment id, so this is the
        // stored desired inventory and not the computed latest view.
        List<DesiredInventoryEntry> entries = getInventoryFactory().getDesiredEntriesForEnvironment(environment.getId());

        return DesiredInventoryResource.toJSON(entries);
    }

    /**
     * [RESTful Method] GET: Obtain properties for mapping purposes.
     */
    @GET
    @Path("/{environmentId}/mappingProperties/{componentId}")
    @Produces("application/json")
    public JSONObject getPropertiesForMapping(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        // Returns only the values that already exist for the component's environment prop defs.
        // Definitions without a stored value are left out instead of appearing with null.
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();

        PropSheet propSheet = environment.getPropertiesForComponent(component);

        JSONObject result = new JSONObject();
        JSONArray properties = new JSONArray();
        for (PropDef property : component.getEnvironmentPropSheetDef().getPropDefList()) {
            PropValue existingValue = propSheet.getPropValueObject(property.getName());
            if (existingValue != null) {
                properties.put(PropValueResource.getInstance().toJSON(existingValue));
            }
        }
        result.put("properties", properties);

        return result;
    }

    /**
     * [RESTful Method] PUT: Save properties used during mapping.
     */
    @PUT
    @Path("/{environmentId}/mappingProperties/{componentId}")
    @Produces("application/json")
    public JSONObject savePropertiesForMapping(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam,
            String input) throws JSONException {
        // Every environment prop def of the component is written, including those missing from the
        // body, for which a null value is passed. A property left out is therefore overwritten
        // rather than kept, unlike saveEnvironmentComponentProperties. The response is always an
        // empty object.
        Environment environment = environmentParam.getValue();
        environment.assertAction("Manage Properties");
        // Besides Manage Properties on the environment, read access on its application is
        // required.
        environment.getApplication().assertRead();
        Component component = componentParam.getValue();
        PropSheet propSheet = environment.getPropertiesForComponent(component);
        PropSheetDef propSheetDef = component.getEnvironmentPropSheetDef();

        JSONObject submittedJson = new JSONObject(input);
        for (PropDef property : propSheetDef.getPropDefList()) {
            String submittedValue = JSONUtilities.getStringFromJsonObject(submittedJson, property.getName());
            if (property.isSecure()) {
                propSheet.setSecurePropValue(property.getName(), submittedValue);
            } else {
                propSheet.setPropValue(property.getName(), submittedValue);
            }
        }

        return new JSONObject();
    }


    /**
     * [RESTful Method] GET: Validate properties.
     */
    @GET
    @Path("/{environmentId}/validateProperties")
    @Produces("application/json")
    public JSONObject getEnvironmentPropertyValidation(
            @PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        // Collects three checks into one object. environmentData holds the missing required
        // environment properties per component, and resourceData the missing required role
        // properties per mapped resource. unfilledSecrets holds the secrets the environment still
        // needs, collected with a null argument.
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        application.assertRead();

        JSONObject result = new JSONObject();

        // Valid environment properties.
        // Load a list of Components
        Map<String, Component> name2Component = application.getComponentMap();
        JSONArray componentsJson = getAllMissingEnvironmentProperties(
                environment, name2Component);
        result.put("environmentData", componentsJson);

        // Valid resource properties.
        // Get all resources associated with this environment.
        JSONArray resources = getAllMissingResourceProperties(environment,
                new ArrayList<Component>(name2Component.values()));
        result.put("resourceData", resources);

        result.put("unfilledSecrets",
                (environment.getUnfilledSecrets(null).stream()
                        .map(SecretPrompt::toJSON)
                        .collect(JSONUtilities.arrayCollector()))
                );

        return result;
    }

    /**
     * Loads all prop defs of the given prop sheet defs with an IN query, in batches of 500 to keep
     * each IN list bounded. For 1200 defs the batches are [0,500), [500,1000) and [1000,1200). The
     * map is keyed by prop sheet def id, so a def with no prop defs has no entry. An empty input
     * returns an empty map without a query.
     */
    Map<UUID, Set<PropDef>> materializePropDefsForPropSheetDef(List<PropSheetDef> psds) {
        Map<UUID, Set<PropDef>> result = new HashMap<>();
        Session sess = UDTxManagerLookup.get().getSession();
        int curLoc = 0;
        final int end = psds.size();
        while (curLoc < end) {
            List<PropSheetDef> curBatch = psds.subList(curLoc, Math.min(
                    curLoc + ServerConstants.MAX_LIST_QUERY, end));
            Criteria crit = sess.createCriteria(PropDef.class);
            crit.add(Restrictions.in("propSheetDef", curBatch));
            @SuppressWarnings("unchecked")
            List<PropDef> pds = crit.list();
            for (PropDef pd : pds) {
                PropSheetDef curPropSheetDef = pd.getPropSheetDef();
                UUID id = curPropSheetDef.getId();
                Set<PropDef> curPds = result.get(id);
                if (curPds == null) {
                    curPds = new HashSet<PropDef>();
                    result.put(id, curPds);
                }
                curPds.add(pd);
            }
            // The cursor uses the same min as the subList bound, so it lands exactly on end after
            // the last batch and the loop stops.
            curLoc = Math.min(curLoc + ServerConstants.MAX_LIST_QUERY, end);
        }
        return result;
    }

    /**
     * [RESTful Method] PUT: Create or update an environment
     */
    @PUT
    @Produces("application/json")
    public JSONObject saveEnvironment(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        // Parses the body and hands it to the utility overload, which other callers can use with
        // an already-built JSON object.
        return saveEnvironment(submittedJson);
    }

    /**
     * [Utility Method] Save an environment
     */
    @SuppressWarnings("deprecation")
    public JSONObject saveEnvironment(JSONObject submittedJson) throws Exception {
        // The single create and update path. It reads all inputs first and resolves the
        // environment template. It then either updates the environment named by existingId or
        // creates one by copy, blueprint, cloud blueprint, template or plain create, in that order
        // of precedence. Finally it applies settings, either from the template or from the
        // submitted keys, and returns the BASIC and LINKED view.
        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationId");
        Application application = getApplicationFactory().getApplicationForId(applicationId);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        // optString with a null default keeps three cases apart: a missing key gives null, an
        // empty string means clear (used for the process below), and any other text is an id.
        String extAppAgentId = submittedJson.optString("externalApprovalAgent", null);
        String extAppAgentPoolId = submittedJson.optString("externalApprovalAgentPool", null);
        String extAppProcess = submittedJson.optString("externalApprovalProcess", null);
        Set<UUID> exemptProcesses = null;
        // exemptProcessesArray wins over the comma-separated exemptProcesses string. In the
        // string, blank parts are dropped and the rest trimmed, so "a, ,b" yields {a, b}. A null
        // set leaves the exempt list alone, while an empty set clears it further down.
        if (submittedJson.has("exemptProcessesArray") && !submittedJson.isNull("exemptProcessesArray")) {
            JSONArray array = submittedJson.getJSONArray("exemptProcessesArray");
            exemptProcesses = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                exemptProcesses.add(UUIDUtil.fromString(array.getString(i)));
            }
        } else if (submittedJson.has("exemptProcesses") && !submittedJson.isNull("exemptProcesses")) {
            exemptProcesses = Arrays.asList(submittedJson.getString("exemptProcesses").split(",")).stream()
                    .filter(id1 -> StringUtils.isNotBlank(id1))
                    .map(id1 -> UUIDUtil.fromString(id1.trim()))
                    .collect(Collectors.toSet());
        }
        Integer snapshotDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "snapshotDaysToKeep");
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        Boolean inheritSystemCleanup = JSONUtilities.getBooleanFromJsonObject(submittedJson, "inheritSystemCleanup");
        // Inheriting the system cleanup is stored as 0 in all three fields. These zeros are
        // applied only when the environment has no template, since a template's own values
        // override them.
        if (Boolean.TRUE.equals(inheritSystemCleanup)) {
            cleanupDaysToKeep = 0;
            cleanupCountToKeep = 0;
            snapshotDaysToKeep = 0;
        }
        Long historyDaysToKeep = JSONUtilities.getLongFromJsonObject(submittedJson, "historyCleanupDaysToKeep");
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        UUID blueprintId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "blueprintId");
        UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        boolean allowEmptyTeamMapping = submittedJson.optBoolean("allowEmptyTeamMappings");
        UUID templateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "templateId");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        
        Boolean allowDrafts = null;
        JSONArray componentsUsingDraftsIds = null;
        
        // drafts can be allowed for the entire environment or for individual components
        allowDrafts = JSONUtilities.getBooleanFromJsonObject(submittedJson, "allowDrafts");
        componentsUsingDraftsIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "componentsUsingDrafts");

        boolean useTemplate = false;
        EnvironmentTemplate envTemplate = null;
        Integer templateVersion = null;
        // A template is resolved only when the application itself is template-based. An
        // application template version of -1 pins the environment to -1 as well; otherwise the
        // environment records the template's relative version.
        if (application.getApplicationTemplateId() != null) {
            ApplicationTemplate appTemplate = application.getApplicationTemplate();
            envTemplate = getEnvironmentTemplate(appTemplate, templateId, templateName);
            if (envTemplate != null) {
                useTemplate = true;
                if (application.getApplicationTemplateVersion() == -1) {
                    templateVersion = -1;
                }
                else {
                    templateVersion = envTemplate.getPersistenceData().getRelativeVersion();
                }
            }
        }

        Environment environment = null;
        // On update the submitted templateId and templateName are ignored. The environment keeps
        // its current template and only its template version is refreshed. Team mappings are saved
        // for existing environments whether or not the array is empty.
        if (existingId != null) {
            environment = getEnvironmentFactory().getEnvironmentForId(existingId);
            if (name != null) {
                environment.setName(name);
            }
            
            envTemplate = environment.getEnvironmentTemplate();
            if (envTemplate != null) {
                envTemplate.assertRead();
                environment.setEnvironmentTemplateVersion(templateVersion);
            }
            
            saveTeamMappings(environment, teamMappings);
        }
        else {
            SecurityResource secResource;
            // A new environment gets the submitted team mappings unless the caller sent an empty
            // array without allowEmptyTeamMappings; in that case the default teams are used. A
            // missing teamMappings key goes through createSecurityResource too.
            if (allowEmptyTeamMapping || teamMappings == null || teamMappings.length() != 0) {
                secResource = createSecurityResource(Environment.class,
                        getEnvironmentFactory(), submittedJson, "teamMappings", name, useTemplate);
            }
            else {
                secResource = getEnvironmentFactory().createResourceForSecuredWithDefaultTeams(Environment.class,
                        name, useTemplate);
            }
            // A copy takes its template from the original, which overrides any template resolved
            // above. The template properties are therefore not re-applied later for copies.
            if (copyId != null) {
                Environment original = getEnvironmentFactory().getEnvironmentForId(copyId);
                environment = getEnvironmentFactory().createEnvironment(name, original, secResource);
                envTemplate = environment.getEnvironmentTemplate();
            }
            else if (blueprintId != null) {
                UUID baseResourceId = JSONUtilities.getUUIDFromJsonObject(submittedJson,
                        "baseResourceId");
                ResourceTemplate template = getResourceTemplateFactory().getResourceTemplateForId(blueprintId);
                Resource baseResource = getResourceFactory().getResourceForId(baseResourceId);
                environment = getEnvironmentFactory().createEnvironment(name, application, template, baseResource,
                        secResource);
                // Provisioning runs only after the environment exists, so it can attach the
                // blueprint's resources to it.
                CloudEnvironmentHelper.getInstance().provision(environment, template, submittedJson);
            }
            else {
                String cloudBlueprint = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprint");
                if (cloudBlueprint != null) {
                    environment = createCloudEnvironment(submittedJson, application, teamMappings, secResource);
                }
                else if (envTemplate != null) {
                    String appName = application.getName();
                    UUID baseResourceId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "baseResourceId");
                    Resource appResource;
                    // Without a baseResourceId, the top-level resource named after the application
                    // is used, and it is created with the submitted team mappings if it does not
                    // exist yet.
                    if (baseResourceId != null) {
                        appResource = getResourceFactory().getResourceForId(baseResourceId);
                    }
                    else {
                        appResource = getResourceFactory().getResourceForName(appName, null, null);
                    }
                    if (appResource == null) {
                        SecurityResource resourceSecResource = createSecurityResource(Resource.class,
                                getResourceFactory(), submittedJson, "teamMappings", appName);
                        appResource = getResourceFactory().createResource(appName, null, resourceSecResource);
                    }

                    SecurityUser user = UserLookup.getUser();
                    // Manage Environments on the application is checked as the caller before the
                    // switch. The template's resource template is then read and the environment
                    // created as the system user, restored in finally before provisioning runs.
                    application.assertAction("Manage Environments");
                    ResourceTemplate envTempResourceTemplate;
                    try {
                        UserLookup.setUser(UserLookup.getSystemUser());
                        envTempResourceTemplate = envTemplate.getResourceTemplate();
                        environment = getEnvironmentFactory().createEnvironment(name, application, envTempResourceTemplate,
                                appResource, secResource, envTemplate);
                        environment.setEnvironmentTemplateVersion(templateVersion);
                    }
                    finally {
                        UserLookup.setUser(user);
                    }
                    CloudEnvironmentHelper.getInstance().provision(environment, envTempResourceTemplate, submittedJson);
                }
                else {
                    environment = getEnvironmentFactory().createEnvironment(name, application, secResource);
                }
            }
        }
        // has() is true even for an explicit null value, so sending "description": null clears the
        // description, while leaving the key out keeps it.
        if (submittedJson.has("description")) {
            environment.setDescription(description);
        }
        // With a template, settings come from the template and the submitted color, approval and
        // cleanup keys are ignored. The templateProperties array is first folded into
        // submittedJson under "<template sheet name>/<name>". For a sheet named template,
        // {name:"port", value:"80"} becomes the key "template/port" = "80", which
        // setEnvironmentTemplatePropertiesFromJson then reads.
        if (envTemplate != null) {
            envTemplate.assertRead();
            if (copyId == null) {
                if (submittedJson.has("templateProperties")) {
                    PropSheet templatePropSheet = application.getTemplatePropSheet();
                    JSONArray properties = submittedJson.getJSONArray("templateProperties");
                    for (int i = 0; i < properties.length(); ++i) {
                        JSONObject prop = properties.getJSONObject(i);
                        submittedJson.put(templatePropSheet.getName() + "/" + prop.getString("name"),
                                prop.getString("value"));
                    }
                }
                setEnvironmentTemplatePropertiesFromJson(environment, envTemplate, submittedJson);
            }
            fillEnvironmentSettingsFromEnvironmentTemplate(envTemplate, environment);
        }
        else {
            // The update helpers apply a key only when it is present and parses, so on update any
            // setting left out keeps its stored value.
            updateString(submittedJson, "color", environment::setColor);
            updateBoolean(submittedJson, "requireApprovals", environment::setRequireApprovals);
            updateBoolean(submittedJson, "noSelfApprovals", environment::setNoSelfApprovals);

            Agent externalApprovalAgent = null;
            if (StringUtils.isNotBlank(extAppAgentId)) {
                externalApprovalAgent = new AgentParam(extAppAgentId).getValue();
            }
            AgentPool externalApprovalAgentPool = null;
            if (StringUtils.isNotBlank(extAppAgentPoolId)) {
                externalApprovalAgentPool = new AgentPoolParam(extAppAgentPoolId).getValue();
            }
            // The agent and pool are replaced together, and only when either key is sent. A key
            // sent as blank resolves to null, which clears that side.
            if (submittedJson.has("externalApprovalAgent") || submittedJson.has("externalApprovalAgentPool")) {
                environment.setExternalApprovalResource(externalApprovalAgent, externalApprovalAgentPool);
            }
            // A non-blank id sets the external approval process and an exact empty string clears
            // it. A missing key, or one holding only spaces, leaves it unchanged.
            if (StringUtils.isNotBlank(extAppProcess)) {
                environment.setExternalApprovalProcess(new ExternalApprovalProcessParam(extAppProcess).getValue());
            }
            else if (extAppProcess != null && extAppProcess.isEmpty()) {
                environment.setExternalApprovalProcess(null);
            }

            updateBoolean(submittedJson, "lockSnapshots", environment::setLockSnapshots);
            updateBoolean(submittedJson, "requireSnapshot", environment::setRequireSnapshot);
            updateEnum(submittedJson, Snapshot.SnapshotLockType.class, "snapshotLockType", environment::setSnapshotLockType);

            // A null set leaves the exempt processes as they are; an empty set clears them; any
            // other set is passed to the factory as the new list.
            if (exemptProcesses != null) {
                if (exemptProcesses.isEmpty()) {
                    environment.clearExemptProcesses();
                }
                else {
                    getEnvironmentFactory().updateExemptProcessList(environment, exemptProcesses);
                }
            }

            updateInteger(snapshotDaysToKeep, environment::setSnapshotDaysToKeep);
            updateInteger(cleanupDaysToKeep, environment::setCleanupDaysToKeep);
            updateInteger(cleanupCountToKeep, environment::setCleanupCountToKeep);

            Long prevHistoryDaysToKeep = environment.getHistoryDaysToKeep();
            if (historyDaysToKeep == null && prevHistoryDaysToKeep < 0) {
                // Default to 365 days when no value was submitted and the stored value is negative
                historyDaysToKeep = 365L;
                environment.setHistoryDaysToKeep(historyDaysToKeep);
            } else if (historyDaysToKeep != null) {
                environment.setHistoryDaysToKeep(historyDaysToKeep);
            }

            updateBoolean(submittedJson, "enableProcessHistoryCleanup", environment::setEnableProcessHistoryCleanup);
            updateBoolean(submittedJson, "useSystemDefaultDays", environment::setUseSystemDefaultDays);
        }
        
        // Applied in both the template and non-template branches, so templates never control this
        // flag.
        updateBoolean(submittedJson, "showCompliancyOnLoad", environment::setShowCompliancyOnLoad);
        if (allowDrafts != null) {
            environment.setAllowDrafts(allowDrafts);
        }
        // The component list is applied only if drafts are allowed after the allowDrafts update
        // just above. Each id is resolved through the component factory and the whole list
        // replaces the previous one.
        if (componentsUsingDraftsIds != null && environment.isAllowDrafts()) {
            List<Component> componentsUsingDrafts = new ArrayList<>();
            for (int i = 0; i < componentsUsingDraftsIds.length(); i++) {
                String idString = componentsUsingDraftsIds.getString(i);
                UUID id = UUIDUtil.fromString(idString);
                Component component = getComponentFactory().getComponentForId(id);
                componentsUsingDrafts.add(component);
            }
            environment.setComponentsUsingDrafts(componentsUsingDrafts);
        }

        // Runs for both new and existing environments, and only when the body has an
        // externalEnvironment object.
        saveExternalEnvironmentData(submittedJson, environment);
        
        return toJSON(environment, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }
    
    public void setEnvironmentTemplatePropertiesFromJson(Environment environment,
            EnvironmentTemplate envTemplate, JSONObject json) {
        // Uses the environment's own template prop sheet together with the template's prop sheet
        // def, so values are matched against the template's definitions.
        PropSheet templatePropSheet = environment.getTemplatePropSheet();
        PropSheetDef templatePropSheetDef = envTemplate.getPropSheetDef();
        PropSheetResource.getInstance().setTemplateBasedPropSheetValuesFromJson(templatePropSheet,
                templatePropSheetDef, json);
    }

    @SuppressWarnings("deprecation")
    private void fillEnvironmentSettingsFromEnvironmentTemplate(EnvironmentTemplate envTemplate,
            Environment environment) {
        // Runs as the system user through the injected wrapper and overwrites every listed setting
        // with the template's value. Exempt processes are added one by one, not replaced, so
        // processes already exempt on the environment stay exempt.
        userLookup.impersonateSystem(() -> {
            environment.setCleanupCountToKeep(envTemplate.getCleanupCountToKeep());
            environment.setCleanupDaysToKeep(envTemplate.getCleanupDaysToKeep());
            environment.setHistoryDaysToKeep(envTemplate.getHistoryDaysToKeep());
            environment.setColor(envTemplate.getColor());
            environment.setLockSnapshots(envTemplate.isLockSnapshots());
            environment.setRequireApprovals(envTemplate.isRequireApprovals());
            environment.setNoSelfApprovals(envTemplate.isNoSelfApprovals());
            environment.setExternalApprovalResource(envTemplate.getExternalApprovalAgent(), envTemplate.getExternalApprovalAgentPool());
            environment.setExternalApprovalProcess(envTemplate.getExternalApprovalProcess());
            environment.setSnapshotLockType(envTemplate.getSnapshotLockType());
            environment.setRequireSnapshot(envTemplate.isRequireSnapshot());
            for (ApplicationProcess process : envTemplate.getExemptProcesses()) {
                environment.addExemptProcess(process);
            }
        });
    }

    private void saveExternalEnvironmentData(JSONObject submittedJson,
            Environment environment) {
        // The integration provider is chosen by a case-insensitive prefix match of blueprintURL
        // against each provider's URL, and the first match wins. A provider URL of "X" matches a
        // blueprint URL of "x/blueprints/1". When no provider matches, no external environment is
        // created and no error is raised.
        JSONObject externalEnvironmentJson = JSONUtilities.getJsonObjectFromJsonObject(
                submittedJson, "externalEnvironment");
        
        if (externalEnvironmentJson != null) {
            String externalId = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "id");
            String externalName = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "name");
            String extBlueprintId = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson,
                    "blueprintId");
            String extBlueprintVersion = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson,
                    "blueprintVersion");
            String extBlueprintName = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson,
                    "blueprintName");
            String extBlueprintURL = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson,
                    "blueprintURL");
            String extConfigId = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson,
                    "configId");
            String extConfigVersion = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson,
                    "configVersion");
            String extConfigName = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson,
                    "configName");
            JSONObject parameters = JSONUtilities.getJsonObjectFromJsonObject(externalEnvironmentJson, "parameters");
            PatternIntegrationProvider integrationProvider = null;
            List<PatternIntegrationProvider> allProviders = getPatternIntegrationProviderFactory()
                    .getAllIntegrationProviders();
            
            for (PatternIntegrationProvider provider : allProviders) {
                if (extBlueprintURL.toLowerCase().startsWith(provider.getUrl().toLowerCase())) {
                    integrationProvider = provider;
                    break;
                }
            }
            if (integrationProvider != null) {
                getExternalEnvironmentFactory().createExternalEnvironment(externalId, externalName,
                        integrationProvider, environment, extBlueprintId, extBlueprintVersion,
                        extBlueprintName, extBlueprintURL, extConfigId, extConfigVersion, extConfigName,
                        parameters);
            }
        }
    }

    /**
     * [RESTful Method] PUT: Submit the blueprint's application process request for an
     * environment, using the submitted JSON as the request properties.
     */
    @PUT
    @Path("/{environmentId}/apply")
    @Produces("application/json")
    public JSONObject applyToEnvironment(String input, @PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        // Needs both Manage Properties and Manage Base Resources, since the blueprint process may
        // touch both. The whole submitted body becomes the properties of the process request, sent
        // together with the environment id and the process id that is found from
        // cloudBlueprintLocation. The caller is restored afterwards in finally. The response is
        // the BASIC view of the environment, not the request result.
        Environment environment = environmentParam.getValue();
        environment.assertAction("Manage Properties");
        environment.assertAction("Manage Base Resources");
        Application application = environment.getApplication();
        application.assertRead();
        JSONObject submittedJson = new JSONObject(input);
        String blueprintLocation = JSONUtilities.getStringFromJsonObject(submittedJson,
                "cloudBlueprintLocation");
        String blueprintName = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprint");

        PatternApplicationProcess patternApplicationProcess = getPatternApplicationProcessFactory()
                .getPatternApplicationProcess(application, blueprintLocation);

        if (patternApplicationProcess == null) {
            throw new TranslatableException("Application process not found for blueprint '%s'", blueprintName);
        }

        ApplicationParam applicationParam = new ApplicationParam(application);
        JSONObject applicationProcessRequestJson = new JSONObject();
        applicationProcessRequestJson.put("environmentId", environment.getId().toString());
        applicationProcessRequestJson.put("properties", submittedJson);
        applicationProcessRequestJson.put("applicationProcessId", patternApplicationProcess.getId().toString());

        SecurityUser currentUser = UserLookup.getUser();
        try {
            JSONObject result = ApplicationResource.getInstance().submitProcessRequest(applicationParam,
                applicationProcessRequestJson.toString());
            if (log.isDebugEnabled()) {
                log.debug("Running application process request: "
                        + JSONUtilities.getStringFromJsonObject(result, "requestId"));
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        return toJSON(environment, JSONOutputType.BASIC);
    }

    /**
     * Creates the environment immediately but queues the blueprint's process request to run after
     * the current transaction commits. The queued work opens its own transaction with forceBegin
     * and forceEnd because it runs outside the committed one. A missing provider raises "Failed to
     * get cloud connection." before anything is created.
     */
    private Environment createCloudEnvironment(JSONObject submittedJson, Application application,
            JSONArray teamMappings, SecurityResource secResource) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String blueprintLocation = JSONUtilities.getStringFromJsonObject(submittedJson,
                "cloudBlueprintLocation");
        String blueprintName = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprint");
        UUID integrationProviderId = JSONUtilities.getUUIDFromJsonObject(submittedJson,
                "integrationProviderId");
        PatternIntegrationProvider integrationProvider = getPatternIntegrationProviderFactory()
                .getIntegrationProviderForId(integrationProviderId);

        Environment environment = null;
        if (integrationProvider != null) {
            TxManager txman = UDTxManagerLookup.get();
            environment = getEnvironmentFactory().createEnvironment(name, application, secResource);
            try {
                // Submit the blueprint's application process request after commit
                PatternApplicationProcess patternApplicationProcess =
                        getPatternApplicationProcessFactory().getPatternApplicationProcess(application,
                        blueprintLocation);

                if (patternApplicationProcess == null) {
                    throw new TranslatableException("Application process not found for blueprint '%s'",
                            blueprintName);
                }

                ApplicationParam applicationParam = new ApplicationParam(application);
                JSONObject applicationProcessRequestJson = new JSONObject();
                applicationProcessRequestJson.put("environmentId", environment.getId().toString());
                applicationProcessRequestJson.put("properties", submittedJson);
                applicationProcessRequestJson.put("applicationProcessId",
                        patternApplicationProcess.getId().toString());

                // The caller is restored in finally around the queueing step.
                SecurityUser currentUser = UserLookup.getUser();
                try {
                    txman.queuePostCommitWork(() -> {
                        try {
                            UDTxManagerLookup.get().forceBegin();
                            try {
                                JSONObject result = ApplicationResource.getInstance().submitProcessRequest(
                                    applicationParam, applicationProcessRequestJson.toString());
                                if (log.isDebugEnabled()) {
                                    log.debug("Running application process request: " +
                                            JSONUtilities.getStringFromJsonObject(result, "requestId"));
                                }
                            }
                            finally {
                                UDTxManagerLookup.get().forceEnd();
                            }
                        }
                        catch (Throwable t) {
                            // A failure inside the queued work is wrapped in a
                            // TranslatableException. The catch-and-delete below covers only errors
                            // raised while preparing and queueing, not failures of the queued work
                            // itself.
                            throw new TranslatableException("Error while creating blueprint process request",
                                    t);
                        }
                    });
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }
            catch (Exception ex) {
                // delete the environment
                getEnvironmentFactory().deleteEnvironment(environment);
                // The deletion is committed before rethrowing so that it is persisted, and a new
                // transaction is begun for the rest of the request.
                txman.commitAndBegin();
                throw ex;
            }
        }
        else {
            throw new TranslatableException("Failed to get cloud connection.");
        }
        return environment;
    }

    protected UDeployServer getUDeployServer() {
        return UDeployServer.getInstance();
    }

    /**
     * [RESTful Method] GET: Obtain collection of versions that will be deployed to the
     * given component/environment
     */
    @GET
    @Path("{environmentId}/versions/{componentId}")
    @Produces("application/json")
    public JSONArray getComponentVersionsForEnvironment(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam compParam) throws Exception {

        // Lists the component's versions that the environment would accept, filtering each one
        // through canAcceptVersion.
        Environment env = environmentParam.getValue();
        Component comp = compParam.getValue();

        List<Version> compVersions = comp.getVersionList();
        List<Version> result = new ArrayList<>();

        for (Version version : compVersions) {
            if (env.canAcceptVersion(version)) {
                result.add(version);
            }
        }

        return VersionResource.getInstance().toJSON(result,
            JSONOutputType.BASIC);
    }

    /**
     * @deprecated use {@link #saveEnvironmentGate(EnvironmentParam, String)}
     *
     * [RESTful Method] PUT: Save the conditions on an environment
     */
    @PUT
    @Path("{environmentId}/conditions")
    @Deprecated
    public void saveEnvironmentConditions(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            String input) throws Exception {
        // Accepts the older flat conditions array. With no gate yet, the factory builds one from
        // the array. Otherwise the array is converted to gate JSON through the status factory and
        // replaces the existing gate's JSON in place.
        Environment environment = environmentParam.getValue();
        environment.assertAction("Edit Basic Settings");

        JSONArray submittedJson = new JSONArray(input);
        EnvironmentGate existingGate = environment.getGate();
        if (existingGate == null) {
            existingGate = getEnvironmentFactory().createEnvironmentGate(submittedJson);
            environment.setGate(existingGate);
        }
        else {
            JSONObject gateJSON = EnvironmentGate.convertConditionsArray(submittedJson, getStatusFactory());
            existingGate.setJSON(gateJSON);
        }
    }

    /**
     * [RESTful Method] PUT: Save the gate on a specific environment
     */
    @PUT
    @Path("{environmentParam}/gate")
    @Produces("application/json")
    public JSONObject saveEnvironmentGate(
            @PathParam("environmentParam") EnvironmentParam environmentParam,
            String input) throws Exception {
        // Delegates to the CLI resource and passes null for its second parameter.
        return new EnvironmentCLIResource().saveEnvironmentGate(environmentParam, null, input);
    }

    @PUT
    @Path("gates")
    @Produces("application/json")
    public void saveEnvironmentGates(
            String input) throws Exception {
        // Expects [{"environment": "<id or name>", "gate": "<gate JSON as a string>"}]. The gate
        // is read with getString, so it must be sent as a string. Entries are saved in order and
        // the first failure stops the rest.
        JSONArray submittedJson = new JSONArray(input);
        for(int index = 0; index < submittedJson.length(); index++) {
            JSONObject gate = submittedJson.getJSONObject(index);
            EnvironmentParam environment = new EnvironmentParam(gate.getString("environment"));
            saveEnvironmentGate(environment, gate.getString("gate"));
        }
    }

    /**
     * [RESTful Method] GET: Get the graph gate for a specific environment
     */
    @GET
    @Path("{environmentId}/gate")
    @Produces("application/json")
    public JSONObject getEnvironmentGate(
            @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        JSONObject result = new JSONObject();
        Environment environment = environmentParam.getValue();
        EnvironmentGate gate = environment.getGate();
        if (gate != null) {
            // An environment without a gate yields an empty object, not null.
            result = gate.toExportJSON();
        }
        return result;
    }


    /**
     * [RESTful Method] GET: Get all gates for environment of a given application
     */
    @GET
    @Path("{applicationParam}/gates")
    @Produces("application/json")
    public JSONArray getEnvironmentGatesForApplication(
            @PathParam("applicationParam") ApplicationParam applicationParam) throws Exception {
        // Returns one object per environment of the application, each with environmentId and the
        // same gate JSON that getEnvironmentGate gives, which is empty when there is no gate.
        JSONArray result = new JSONArray();
        Application app = applicationParam.getValue();
        for (Environment env : app.getEnvironmentList()) {
            JSONObject gate = new JSONObject()
                    .put("environmentId", env.getId())
                    .put("gate", getEnvironmentGate(new EnvironmentParam(env)));
            result.put(gate);
        }

        return  result;
    }

    /**
     * [RESTful method] GET: Disable environment compliancy globally on this server.
     * Only allowed for the admin user.
     */
    @GET
    @Path("/disableEnvironmentCompliancy")
    @Produces("application/json")
    public JSONObject disableEnvironmentCompliancy() throws JSONException {
        JSONObject result = new JSONObject();

        // Only a user that UserLookup.isAdmin accepts may do this; anyone else gets
        // AirSecurityException. The flag is a JVM system property, so it lasts until the server
        // process restarts and is not stored anywhere.
        if (UserLookup.isAdmin(UserLookup.getUser())) {
            System.setProperty("com.torrotix.ds.web.rest.config.EnvironmentResource.disableCompliancy", "true");
            
            String message = "Environment compliancy has been disabled on this server";
            log.warn(message);
            result.put("result", message);
        }
        else {
            throw new AirSecurityException("Only the built in admin user can disable compliancy.");
        }

        return result;
    }

    /**
     * [RESTful method] GET: Search a batch of the environment's desired inventory of z/OS
     * components for deployments of the given artifact file
     */
    @GET
    @Path("/{environmentId}/zosArtifacts")
    @Produces("application/json")
    public JSONObject getZOSArtifactDeploymentInformation(@PathParam("environmentId") EnvironmentParam environmentParam,
            @QueryParam("fileName") String fileName,
            @QueryParam("lastSearchedInventoryEntryId") String lastSearchedInventoryEntryId) throws Exception {
        // Pages through the environment's desired inventory in batches, newest first, looking for
        // deployments of fileName in ZOS components. The response returns desiredInventoryEntryId
        // as a cursor, which the client sends back as lastSearchedInventoryEntryId for the next
        // call.
        Environment env = environmentParam.getValue();
        JSONObject result = new JSONObject();
        JSONArray records = new JSONArray();
        long olderThanDate;
        DesiredInventoryEntry lastSearchedEntry = null;

        // With a cursor, the batch starts at the cursor entry's creation date; without one it
        // starts at the current time.
        if (lastSearchedInventoryEntryId != null) {
            lastSearchedEntry =
                    FactoryLookup.getDeployInventoryFactory().getDesiredEntry(UUIDUtil.fromString(lastSearchedInventoryEntryId));
            olderThanDate = lastSearchedEntry.getDateCreated();
        }
        else {
            // start with newest
            olderThanDate = System.currentTimeMillis();
        }

        int batchSize = SystemConfiguration.getInstance().getZosSearchBatchSize();

        List<DesiredInventoryEntry> batchedEnvDesInventory = env.getBatchedDesiredInventory(
                batchSize, olderThanDate);

        // A batch smaller than the batch size means there is no more desired inventory to search
        boolean isLastResult = (batchedEnvDesInventory.size() < batchSize);
        // When a cursor was given, entries are skipped until the cursor entry itself is reached.
        // This covers entries that the date bound returns again, such as those sharing its
        // creation date. The cursor entry is also skipped.
        boolean searchingOldEntries = (lastSearchedEntry != null);
        UUID entryId = null; //for client to use in next query
        
        for (DesiredInventoryEntry entry : batchedEnvDesInventory) {
            // The cursor is the last entry examined, not the last match. It stays null when the
            // batch is empty.
            entryId = entry.getId();
            if (lastSearchedEntry != null && entry.equals(lastSearchedEntry)) {
                searchingOldEntries = false;
                continue;
            }
            // Entries with the _DEPLOYED_SNAPSHOT status and components that are not of type ZOS
            // are skipped. The search stops at the first entry that has matches, so each call
            // returns the records of at most one entry.
            if (searchingOldEntries || entry.getStatus().equals("_DEPLOYED_SNAPSHOT")) {
                continue;
            }
            Component comp =  getComponentFactory().getComponentForId(entry.getComponentUuid());
            if (!comp.getComponentType().equals(Component.ComponentType.ZOS)) {
                continue;
            }
            records = ZOSComponentVersionsUtils.searchDesiredInventoryForFileInArtifacts(entry, fileName, comp);
            if (records.length() > 0) {
                break;
            }
        }

        result.put("isLastResult", isLastResult);
        result.put("desiredInventoryEntryId", entryId);
        result.put("records", records);
        
        return result;
    }

    /**
     * @see com.torrotix.ds.web.rest.security.SecuredResource#getSecuredById(java.util.UUID)
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Lets SecuredResource look up the secured object by id through the same factory as
        // restore.
        return getEnvironmentFactory().getEnvironmentForId(id);
    }
    
    /**
     * @return the environment
     */
    public Environment importEnvironmentFromJson(JSONObject envJson, Application app, 
            ProcessResource.ProcessUpgradeType processUpgradeType, boolean isUpgrade, boolean importFullTrees) throws Exception {
        
        // Finds the environment by name within the application, or creates it. When both the
        // application and the JSON name an environment template, the template is taken from the
        // latest templates; if several share the name, the last one listed wins. The method then
        // applies settings, prop sheets, base resources, gate and triggers, reading the shape that
        // getExportJSON writes.
        String name = JSONUtilities.getStringFromJsonObject(envJson, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(envJson, "environmentTemplate");
        Environment env = app.getEnvironment(name);
        EnvironmentTemplate envTemp = null;

        JSONArray teams = JSONUtilities.getJsonArrayFromJsonObject(envJson, "teamMappings");

        if (app.getApplicationTemplateId() != null && templateName != null) {
            List<EnvironmentTemplate> envTemplates = getEnvironmentTemplateFactory()
                .getLatestEnvironmentTemplates(app.getApplicationTemplate());
            for (EnvironmentTemplate template : envTemplates) {
                if (templateName.equals(template.getName())) {
                    envTemp = template;
                }
            }
        } 

        if (env == null) {
            SecurityResource secResource = createSecurityResource(Environment.class,
                getEnvironmentFactory(), envJson, "teamMappings", name, (envTemp != null));
            // Without a template, a plain environment is created. With one, the application-named
            // top-level resource is found or created first, as in saveEnvironment.
            if (envTemp == null) {
                env = getEnvironmentFactory().createEnvironment(name, app, secResource);
            } else {
                String appName = app.getName();
                Resource appResource = getResourceFactory().getResourceForName(appName, null, null);
                if (appResource == null) {
                    SecurityResource resourceSecResource = createSecurityResource(Resource.class,
                        getResourceFactory(), envJson, "teamMappings", appName);
                    appResource = getResourceFactory().createResource(appName, null, resourceSecResource);
                }

                // Upgrades build the environment through createEnvironmentFromTemplate. A normal
                // import checks Manage Environments as the caller and then creates the environment
                // from the template's resource template as the system user, restored in finally.
                if (isUpgrade) {
                    env = getEnvironmentFactory().createEnvironmentFromTemplate(name, app, envTemp, secResource);
                }
                else {
                    SecurityUser user = UserLookup.getUser();
                    app.assertAction("Manage Environments");
                    try {
                        UserLookup.setUser(UserLookup.getSystemUser());
                        ResourceTemplate envTempResourceTemplate = envTemp.getResourceTemplate();
                        env = getEnvironmentFactory().createEnvironment(name, app, envTempResourceTemplate,
                                appResource, secResource, envTemp);
                    }
                    finally {
                        UserLookup.setUser(user);
                    }
                }
            }
        } else if (envTemp != null) {
            // An existing environment is relinked to the named template. Its resource template is
            // replaced only when the template has one.
            env.setEnvironmentTemplate(envTemp, true);
            ResourceTemplate envTempResTemp = envTemp.getResourceTemplate();
            if (envTempResTemp != null) {
                env.setResourceTemplate(envTempResTemp);
            }
        } else if (env.getEnvironmentTemplateId() != null) {
            // An existing environment that has a template while the JSON names none is unlinked,
            // and its resource template is cleared.
            env.removeEnvironmentTemplate();
            env.setResourceTemplate(null);
        }

        // Team mappings are replaced only when the JSON has a non-empty array; otherwise the
        // current teams stay.
        if (teams != null && teams.length() != 0) {
            saveTeamMappings(env, teams);
        }

        updateString(envJson, "description", env::setDescription);
        updateBoolean(envJson, "showCompliancyOnLoad", env::setShowCompliancyOnLoad);
        updateInteger(envJson, "order", env::setOrder);

        // As in saveEnvironment, a template overrides the individually exported settings. They are
        // read from the JSON only when no template applies.
        if (envTemp != null) {
            fillEnvironmentSettingsFromEnvironmentTemplate(envTemp, env);
        } else {
            updateString(envJson, "color", env::setColor);
            updateBoolean(envJson, "requireApprovals", env::setRequireApprovals);
            updateBoolean(envJson, "noSelfApprovals", env::setNoSelfApprovals);
            updateBoolean(envJson, "enableProcessHistoryCleanup", env::setEnableProcessHistoryCleanup);
            updateBoolean(envJson, "useSystemDefaultDays", env::setUseSystemDefaultDays);
            updateLong(envJson, "snapshotDaysToKeep", env::setSnapshotDaysToKeep);
            updateInteger(envJson, "cleanupDaysToKeep", env::setCleanupDaysToKeep);
            updateInteger(envJson, "cleanupCountToKeep", env::setCleanupCountToKeep);
            updateLong(envJson, "historyCleanupDaysToKeep", env::setHistoryDaysToKeep);
            updateBoolean(envJson, "lockSnapshots", env::setLockSnapshots);
            updateBoolean(envJson, "requireSnapshots", env::setRequireSnapshot);
            updateEnum(envJson, Snapshot.SnapshotLockType.class, "snapshotLockType", env::setSnapshotLockType);

            // Names are matched exactly against the application's process names, and names with no
            // match are dropped silently. With processes deploy and rollback and the exported
            // names [deploy, old], only deploy becomes exempt. An empty array passes an empty set
            // to updateExemptProcessList.
            JSONArray exemptProcessNames = JSONUtilities.getJsonArrayFromJsonObject(envJson, "exemptProcesses");
            if (exemptProcessNames != null) {
                Set<String> names =
                    Set.copyOf(convertJSONArrayToStringList(exemptProcessNames));
                Set<UUID> ids = app.getApplicationProcessList().stream()
                    .filter(p -> names.contains(p.getName()))
                    .map(AbstractPersistentProcess::getId).collect(Collectors.toSet());
                getEnvironmentFactory().updateExemptProcessList(env, ids);
            }

            JSONObject extApprovalProcJson = JSONUtilities.getJsonObjectFromJsonObject(envJson, "externalApprovalProcess");
            if (extApprovalProcJson != null) {
                ExternalApprovalProcessResource extAppProcessResource = ExternalApprovalProcessResource.getInstance();
                extAppProcessResource
                        .importExternalApprovalProcessFromJson(extApprovalProcJson, env, processUpgradeType, isUpgrade);
            }

            // A missing or empty name resolves to null without a lookup. The call below always
            // runs, so an import without these keys clears the external approval agent and pool.
            Agent extAppAgent = getFromJSONObjectForName(envJson, "externalApprovalAgent", getAgentFactory()::getAgentForName);
            AgentPool extAppAgentPool = getFromJSONObjectForName(envJson, "externalApprovalAgentPool",
                getAgentPoolFactory()::getAgentPoolForName);
            env.setExternalApprovalResource(extAppAgent, extAppAgentPool);

            // requireApprovals was just applied above, so the approval process is imported exactly
            // when the imported settings require approvals.
            if (env.isRequireApprovals()) {
                JSONObject approvalProcJson = JSONUtilities.getJsonObjectFromJsonObject(envJson, "approvalProcess");
                getApprovalProcessResource().importApprovalProcessFromJson(approvalProcJson, env, isUpgrade);
            }
        }

        // Each sheet is imported only when its key is present, so a missing key leaves that sheet
        // as it is.
        PropSheet envPropSheet = env.getPropSheet();
        JSONObject envPropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(envJson, "propSheet");
        if (envPropSheetJson != null) {
            PropSheetResource.getInstance().importPropSheet(envPropSheet, envPropSheetJson);
        }

        PropSheet templatePropSheet = env.getTemplatePropSheet();
        JSONObject templatePropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(envJson, "templatePropSheet");
        if (templatePropSheetJson != null) {
            PropSheetResource.getInstance().importPropSheet(templatePropSheet, templatePropSheetJson);
        }

        JSONArray comPropertySheetsJson = JSONUtilities.getJsonArrayFromJsonObject(envJson, "componentPropSheets");
        if (comPropertySheetsJson != null) {
            for (int i = 0; i < comPropertySheetsJson.length(); i++) {
                JSONObject compPropSheetJsonObject = comPropertySheetsJson.getJSONObject(i);
                String compName = JSONUtilities.getStringFromJsonObject(compPropSheetJsonObject,
                    "componentName");
                // Components are looked up by name through the component factory. A name that
                // cannot be found fails the whole import with a TranslatableException.
                Component comp = getComponentFactory().getComponentForName(compName);
                if (comp == null) {
                    throw new TranslatableException("Could not find the component " + compName
                            + " which the environment " + name + "expects");
                }
                PropSheet compPropSheet = env.getPropertiesForComponent(comp);
                PropSheetResource.getInstance().importPropSheet(compPropSheet, compPropSheetJsonObject);
            }
        }


        // Full-tree mode imports each exported tree and then looks up its root by path. Import
        // failures are logged and that resource skipped. A resource is attached only if the caller
        // has Map to Environments on it. Existing base resources are never detached in this mode.
        if (importFullTrees) {
            JSONArray baseResourcesJson = JSONUtilities.getJsonArrayFromJsonObject(envJson,"baseResourcesFull");
            if (baseResourcesJson != null) {
                for (int i = 0; i < baseResourcesJson.length(); i++) {
                    Resource baseResource = null;
                    JSONObject curr = baseResourcesJson.getJSONObject(i);
                    JSONObject currTree = JSONUtilities.getJsonObjectFromJsonObject(curr, "tree");
                    String basePath = JSONUtilities.getStringFromJsonObject(curr, "basePath");
                    String path = JSONUtilities.getStringFromJsonObject(currTree, "path");
                    try {
                        ResourceAPIHelper.getInstance().importResourceTreeFromJSON(currTree, basePath);
                        baseResource = getResourceFactory().getResourceForPath(path);
                    }
                    catch (TranslatableException e) {
                        log.warn("Could not find base resource with path " + basePath
                                + " on this server, or the user does not have permission to add resources to it", e);
                    }
                    
                    if (baseResource != null && baseResource.hasAction("Map to Environments")){
                        env.addBaseResource(baseResource);
                    }
                }
            }
        } else {
            JSONArray baseResourcesJson = JSONUtilities.getJsonArrayFromJsonObject(envJson,
                    "baseResources");
            if (baseResourcesJson != null) {
                // Sync mode: base resources listed in the JSON and already attached are kept, new
                // ones are attached, and attached ones not listed are detached. If the environment
                // has A and B and the JSON lists B and C, then B stays, C is added and A is
                // removed. Attaching and detaching each require Map to Environments.
                List<Resource> excessBaseResources = new ArrayList<>(env.getBaseResources());
                for (int i = 0; i < baseResourcesJson.length(); i++) {
                    JSONObject baseResourceJson = baseResourcesJson.getJSONObject(i);
                    String baseResourcePath = JSONUtilities.getStringFromJsonObject(baseResourceJson,
                            "path");
                    JSONObject currTree = JSONUtilities.getJsonObjectFromJsonObject(baseResourceJson,
                            "tree");
                    Resource baseResource = null;
                    // Entries that carry only a tree take their path from the tree's root.
                    if (baseResourcePath == null && currTree != null) {
                        baseResourcePath = JSONUtilities.getStringFromJsonObject(currTree, "path");
                    }
                    try {
                        baseResource = getOrCreateResource(baseResourcePath, currTree);
                    } catch (SecurityException e) {
                        log.warn("Could not find base resource with path " + baseResourcePath
                                + " on this server, or the user does not have permission to add it");
                    }
                    
                    if (baseResource != null) {
                        if (excessBaseResources.contains(baseResource)) {
                            excessBaseResources.remove(baseResource);
                        }
                        else if (baseResource.hasAction("Map to Environments")){
                            env.addBaseResource(baseResource);
                        }
                    } else {
                        log.warn("Could not find base resource with path " + baseResourcePath
                                + " on this server, or the user does not have permission to add it");
                    }
                }
    
                // Only resources left unmatched after the loop are detached, and one without Map
                // to Environments on it stays attached.
                for (Resource excessResource : excessBaseResources) {
                    if (excessResource.hasAction("Map to Environments")) {
                        env.removeBaseResource(excessResource);
                    }
                }
            }
        }
        JSONArray conditionArray = JSONUtilities.getJsonArrayFromJsonObject(envJson, "versionConditions");
        JSONObject versionGateJSON = JSONUtilities.getJsonObjectFromJsonObject(envJson, "versionGate");
        // versionGate is preferred, and its statuses are imported or created along the way. The
        // older versionConditions array is used only when versionGate is missing. With neither key
        // the existing gate is left unchanged.
        if (versionGateJSON != null) {
            JSONObject convertedGateJSON = importStatusesAndConvertExportedGate(versionGateJSON);
            EnvironmentGate gate = getEnvironmentFactory().createEnvironmentGate(convertedGateJSON);
            env.setGate(gate);
        } else if (conditionArray != null) {
            EnvironmentGate gate = getEnvironmentFactory().createEnvironmentGate(conditionArray);
            env.setGate(gate);
        }

        JSONArray deploymentTriggers = envJson.optJSONArray("deploymentTriggers");
        // Triggers are imported only when the key is present, so an export without it leaves the
        // environment's triggers unchanged.
        if (deploymentTriggers != null) {
            DeploymentTriggerCLIResource.getInstance()
                    .importDeploymentTriggersFromJSON(deploymentTriggers, env);
        }

        return env;
    }

    private Resource getOrCreateResource(String baseResourcePath, JSONObject currTree) throws Exception {
        // An existing resource at the path is returned as is. Otherwise one is created from the
        // tree, but only when a tree is given and either the parent path already exists or the
        // path is a root path. Otherwise the result is null, which the caller logs and skips.
        Resource result = getResourceFactory().getResourceForPath(baseResourcePath);

        if (result == null && currTree != null) {
            Resource parent = getResourceFactory().getResourceForPath(Resource.getParentPath(baseResourcePath));
            boolean isRootResource = Resource.isRootResourcePath(baseResourcePath);

            if (parent != null) {
                // The parent's id is written into the tree so the created resource is attached
                // under that parent.
                currTree.put("parentId", parent.getId());
            }

            if (parent != null || isRootResource) {
                result = ResourceAPIHelper.getInstance().createResourceFromJSON(currTree, true, false, null);
            }
        }

        return result;
    }

    /**
     * @param gateJSONObjectSubsection input gate is imported into environment gate
     *
     * @return returns environment gate as a JSON
     */
    public JSONObject importStatusesAndConvertExportedGate(JSONObject gateJSONObjectSubsection) throws Exception {
        // The recursive step returns a string, which is parsed back into an object here. The top
        // level must therefore be an operator object; a bare status at the top would return an id
        // string that is not JSON.
        return new JSONObject(recusivelyImportStatusesAndConvertExportedGate(gateJSONObjectSubsection));
    }

    /**
     *
     * @param gateJSONObjectSubsection The JSON subsection of the gate to convert.
     * Imported gate objects are nested, so each subsection is resolved recursively.
     *
     * @return returns a gate subsection, either a full gate fragment as a JSON string
     * or a status id
     */
    private String recusivelyImportStatusesAndConvertExportedGate(JSONObject gateJSONObjectSubsection) throws Exception {
        // Each node is either a status or an operator. It is first read as a status with type and
        // name; missing keys throw JSONException, which marks it as an operator. A status that is
        // unknown or deleted is created through saveStatus. Either way the node becomes the status
        // id.
        JSONObject result = new JSONObject();
        try {
            // Attempt to resolve some arbitrary JSON object as a status.
            // If it is a status return its ID.
            Status.StatusType statusType =
                JSONUtilities.getEnumFromJsonObject(gateJSONObjectSubsection, Status.StatusType.class, "type");
            String statusName = gateJSONObjectSubsection.getString("name");
            Status foundStatus =
                getStatusFactory().getStatusByNameAndType(statusName, statusType);
            // Create the status if it was not found or is deleted
            if (foundStatus == null || foundStatus.isDeleted()) {
                JSONObject newStatus = getStatusResource().saveStatus(gateJSONObjectSubsection.toString());
                return newStatus.getString("id");
            }
            return foundStatus.getId().toString();
        } catch (JSONException e) {
            log.debug("Not importing a status.");
            // Not a status, so gateJSONObjectSubsection must be an evaluatable
            // whose conditions may recurse downward.
            if (gateJSONObjectSubsection.length() == 0) {
                return result.toString();
            }
            if (gateJSONObjectSubsection.length() != 1) {
                throw new JSONException("Cannot import invalid gate JSON.");
            }
            // Get the operator present on the JSON object
            EnvironmentGate.Operators operator =
                EnvironmentGate.Operators.valueOf(
                    gateJSONObjectSubsection.keys().next().toString()
                );
            if (operator == null) {
                throw new JSONException("Invalid operator in gate JSON.");
            }
            JSONArray nestedEvaluatables = gateJSONObjectSubsection.getJSONArray(operator.toString());
            // The nested array is rewritten in place: operator results are parsed back into
            // objects and status ids stay strings. For example {OP:[{type:T, name:"Passed"}]}
            // becomes {OP:["<status id>"]}.
            for (int i = 0; i < nestedEvaluatables.length(); i++) {
                String parsedEvaluatable = recusivelyImportStatusesAndConvertExportedGate(
                    nestedEvaluatables.getJSONObject(i)
                );
                try {
                    // Attempt to resolve the parsedEvaluatable into a JSON object.
                    JSONObject operatorJSON = new JSONObject(parsedEvaluatable);
                    nestedEvaluatables.put(i, operatorJSON);
                } catch (JSONException e1) {
                    // The parsed string cannot be converted, therefore
                    // it must be a status id.
                    nestedEvaluatables.put(i, parsedEvaluatable);
                }
            }
            // Add the conditions to the gate.
            result.put(operator.toString(), nestedEvaluatables);
            return result.toString();
        }
    }

    /**
     * Gets the host name of this server's configured external URL
     *
     * @return the host name
     */
    public String getUCDHostName() {
        // The configured external URL is trimmed and parsed, and only the host part is returned,
        // without scheme, port or path. A value that is not a valid URL raises a
        // TranslatableException naming it.
        String externalURLString = SystemConfiguration.getInstance().getExternalURL().trim();
        URL externalURL;
        try {
            externalURL = new URL(externalURLString);
        }
        catch (MalformedURLException e) {
            throw new TranslatableException("Invalid external URL: " + externalURLString, e);
        }

        return externalURL.getHost();
    }


    /**
     * An application template at relative version -1 looks up the environment template at version
     * -1 as well. Otherwise the lookup is pinned to the application template's commit, so both
     * come from the same commit. An id is preferred over a name, and with neither the result is
     * null.
     */
    private EnvironmentTemplate getEnvironmentTemplate(ApplicationTemplate appTemplate, UUID id, String name) {
        EnvironmentTemplate result = null;
        EnvironmentTemplateFactory factory = getEnvironmentTemplateFactory();
        if (appTemplate.getPersistenceData().getRelativeVersion() == -1) {
            if (id != null) {
                result = factory.getEnvironmentTemplateByIdAndVersion(id, -1);
            }
            else if (name != null) {
                result = factory.getEnvironmentTemplateByNameAndVersion(appTemplate, name, -1);
            }
        }
        else {
            long commit = appTemplate.getPersistenceData().getCommit();
            if (id != null) {
                result = factory.getEnvironmentTemplateByIdAndCommit(id, commit);
            }
            else if (name != null) {
                result = factory.getEnvironmentTemplateByNameAndCommit(appTemplate, name, commit);
            }
        }
        
        return result;
    }

    /**
     * Returns three sections. environmentProperties holds the environment's own values.
     * environmentTemplateProperties is keyed by template id and is empty without a template.
     * componentProperties is keyed by component id and includes only components the caller can
     * read. Unreadable components are skipped silently through hasRead rather than failing the
     * request.
     */
    public JSONObject getAllPropertiesJSONForEnvironment(
            Environment environment) throws Exception {
        PropValueResource propValueResource = PropValueResource.getInstance();
        JSONObject resultJson = new JSONObject();

        // Put the env props
        PropSheet envPropSheet = environment.getPropSheet();
        JSONArray envPropArray = new JSONArray();
        for (PropValue propValue : envPropSheet.getPropValueList()) {
            envPropArray.put(propValueResource.toJSON(propValue, JSONOutputType.BASIC));
        }
        resultJson.put("environmentProperties", envPropArray);

        JSONObject envTempPropJson = new JSONObject();

        EnvironmentTemplate environmentTemplate = environment.getEnvironmentTemplate();
        if (environmentTemplate != null) {
            //Use environment.getTemplatePropSheet to get proper environment template property sheet version
            PropSheet envTemplPropSheet = environment.getTemplatePropSheet();
            JSONArray envTempArray = new JSONArray();
            for (PropValue propValue : envTemplPropSheet.getPropValueList()) {
                envTempArray.put(propValueResource.toJSON(propValue, JSONOutputType.BASIC));
            }
            envTempPropJson.put(environmentTemplate.getId().toString(), envTempArray);
        }
        resultJson.put("environmentTemplateProperties", envTempPropJson);

        JSONObject compPropJson = new JSONObject();

        for (Component component : environment.getApplication().getComponentList()) {
            if (component.hasRead()) {
                PropSheet compPropSheet = environment.getPropertiesForComponent(component);
                JSONArray compPropArray = new JSONArray();
                for (PropValue propValue : compPropSheet.getPropValueList()) {
                    compPropArray.put(propValueResource.toJSON(propValue, JSONOutputType.BASIC));
                }
                compPropJson.put(component.getId().toString(), compPropArray);
            }
        }
        resultJson.put("componentProperties", compPropJson);

        return resultJson;
    }

    /**
     * Returns one entry per component with the names of required environment properties that have
     * no value. Sheets and defs are loaded in bulk first, keyed by component name, to avoid one
     * query per component. A required property set to "" counts as missing just like an unset one.
     */
    protected JSONArray getAllMissingEnvironmentProperties(Environment environment,
            Map<String, Component> name2Component) throws Exception {
        // Do a bunch of lookups to reduce duplicated work
        Set<ComponentVersionKey> keys = new HashSet<>();
        for (String componentName : name2Component.keySet()) {
            // Version -1 is used for every component key, and the lookup below uses the same key
            // to read each sheet back.
            keys.add(new ComponentVersionKey(componentName, -1));
        }
        Map<ComponentVersionKey, PropSheet> componentVersion2PropSheet = environment
                .getPropertiesForByComponentsVersionKey(environment, name2Component, keys);
        Map<String, PropSheetDef> componentName2PropSheetDef =
                getEnvironmentFactory().getEnvironmentPropSheetDefsForComponents(
                        new ArrayList<Component>(name2Component.values()));
        JSONArray componentsJson = new JSONArray();

        for (String componentName : name2Component.keySet()) {
            JSONArray missingEnvironmentProperties = new JSONArray();
            Component component = name2Component.get(componentName);
            PropSheet envPropSheet = componentVersion2PropSheet.get(new ComponentVersionKey(componentName,
                    -1));
            PropSheetDef envPropSheetDef = componentName2PropSheetDef.get(componentName);
            // A component absent from the bulk map falls back to its own def, so it still gets
            // checked.
            if (envPropSheetDef == null) {
                // Fall back to the actual loading method if we can't find it.
                envPropSheetDef = component.getEnvironmentPropSheetDef();
            }

            for (PropDef propDef : envPropSheetDef.getPropDefList()) {
                String value = null;
                if (envPropSheet != null) {
                    value = envPropSheet.getPropValue(propDef.getName());
                }
                if (StringUtils.isEmpty(value)) {
                    if (propDef.isRequired()) {
                        missingEnvironmentProperties.put(propDef.getName());
                    }
                }
            }
            // Add the missing component properties to a JSONObject based on the component json
            JSONObject componentEntry = ComponentResource.getInstance().toJSON(component);
            componentEntry.put("missingEnvironmentProperties", missingEnvironmentProperties);
            componentsJson.put(componentEntry);
        }

        return componentsJson;
    }

    /**
     * Returns one entry per resource mapped to the given components. The set removes duplicates
     * and the sort gives a stable order. Missing required role properties are listed as
     * "roleName/propName". Resources without a role get an empty list.
     */
    protected JSONArray getAllMissingResourceProperties(
            Environment environment, List<Component> components) throws Exception {
        Set<Resource> allResources = new HashSet<>(environment.getResourcesForComponents(components));
        List<Resource> sortedResources = new ArrayList<>(allResources);
        Collections.sort(sortedResources);
        JSONArray resources = new JSONArray();
        
        // Prefetch the property sheet groups of all resources to avoid an n+1 query pattern
        List<String> propSheetGroupPaths = new ArrayList<>();
        for (Resource res : sortedResources) {
            propSheetGroupPaths.add(res.getPropSheetGroupPath());
        }
        Map<UUID, Map<String, PropSheet>> resIdToRolePropSheetMap = new HashMap<>();
        List<PropSheetGroup> propSheetGroups =
                PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupsForPaths(propSheetGroupPaths);
        for (PropSheetGroup psg : propSheetGroups) {
            String path = psg.getPersistenceData().getPath();
            UUID resId = VCPathHelper.getInstance().getResourceIdForPath(path);
            Map<String, PropSheet> roleToPropSheet = new HashMap<>();
            // Reading the group's sheets runs as the system user; unnamed sheets are skipped
            // because they cannot match a role name.
            UserLookup.doAsSystemUser(() -> {
                for (PropSheet propSheet : psg.getPropSheetSet()) {
                    String propSheetName = propSheet.getName();
                    if (propSheetName != null) { // unnamed prop sheets are not bound to a role
                        roleToPropSheet.put(propSheetName, propSheet);
                    }
                }
            });
            resIdToRolePropSheetMap.put(resId, roleToPropSheet);
        }

        List<PropSheetDef> psds = new ArrayList<>();
        for (Resource resource : sortedResources) {
            ResourceRole role = resource.getRole();
            if (role != null) {
                psds.add(role.getPropSheetDef());
            }
        }

        // The role defs of all resources are expanded in one batched query. A role def with no
        // entry in the map contributes no missing properties.
        Map<UUID, Set<PropDef>> psdToPDs = materializePropDefsForPropSheetDef(psds);
        for (Resource resource : sortedResources) {
            ResourceRole role = resource.getRole();
            // Used to store the names of properties without values
            JSONArray missingResourceProperties = new JSONArray();
            if (role != null) {
                Set<PropDef> psdSet = psdToPDs.get(role.getPropSheetDef().getId());
                if (psdSet != null) {
                    UUID resId = resource.getId();
                    String roleName = role.getName();
                    PropSheet propSheet = resIdToRolePropSheetMap.get(resId).get(roleName);
                    for (PropDef propDef : psdSet) {
                        String value = null;
                        if (propSheet != null) {
                            value = propSheet.getPropValue(propDef.getName());
                        }
                        if (value == null || StringUtils.isEmpty(value)) {
                            if (propDef.isRequired()) {
                                missingResourceProperties.put(role.getName() + "/" + propDef.getName());
                                // Read access is checked only on resources that actually have a
                                // missing required property, and a failure aborts the response.
                                resource.assertRead();
                            }
                        }
                    }
                }
            }
            JSONObject resourceEntry = ResourceAPIHelper.getInstance().toJSON(resource);
            resourceEntry.put("missingResourceProperties", missingResourceProperties);
            resources.put(resourceEntry);
        }

        return resources;
    }

    private <T> T getFromJSONObjectForName(JSONObject obj, String name, Function<String, T> func) {
        // The function is called only for a non-empty value, so both a missing key and an empty
        // string give null without a lookup.
        String value = getStringFromJsonObject(obj, name);
        if (StringUtils.isNoneEmpty(value)) {
            return func.apply(value);
        }
        return null;
    }

    private void updateString(JSONObject obj, String name, Consumer<String> func) {
        // Applies the value only when the key yields a non-null string, so a missing key leaves
        // the current value in place.
        String value = getStringFromJsonObject(obj, name);
        if (value != null) {
            func.accept(value);
        }
    }

    private void updateBoolean(JSONObject obj, String name, Consumer<Boolean> func) {
        // Same rule for booleans: a null from the JSON helper leaves the setting untouched.
        Boolean value = getBooleanFromJsonObject(obj, name);
        if (value != null) {
            func.accept(value);
        }
    }

    private void updateInteger(JSONObject obj, String name, IntConsumer func) {
        // Same rule for integers; the value is unboxed only after the null check.
        Integer value = getIntegerFromJsonObject(obj, name);
        if (value != null) {
            func.accept(value);
        }
    }

    private void updateLong(JSONObject obj, String name, LongConsumer func) {
        // Same rule for longs, used for the day-count fields during import.
        Long value = getLongFromJsonObject(obj, name);
        if (value != null) {
            func.accept(value);
        }
    }

    private void updateInteger(Integer value, IntConsumer func) {
        // Variant for a value saveEnvironment has already parsed and possibly forced to 0; null
        // still means leave unchanged.
        if (value != null) {
            func.accept(value);
        }
    }

    private <E extends Enum<E>> void updateEnum(JSONObject obj, Class<E> enumType, String name, Consumer<E> func) {
        // The enum is parsed by the JSON helper, and a null result leaves the setting unchanged.
        E value = getEnumFromJsonObject(obj, enumType, name);
        if (value != null) {
            func.accept(value);
        }
    }

    protected ApprovalProcessResource getApprovalProcessResource() {
        // Protected so that a subclass can supply another approval process resource to
        // getExportJSON and importEnvironmentFromJson.
        return ApprovalProcessResource.getInstance();
    }
    
    protected StatusResource getStatusResource() {
        // Protected for the same reason, for the status creation in the gate import.
        return StatusResource.getInstance();
    }
    /*
     * Factory methods.
     */
    private ResourceTemplateFactory getResourceTemplateFactory() {
        // Each factory accessor asks FactoryLookup on every call instead of caching, so no factory
        // is held between requests.
        return FactoryLookup.getResourceTemplateFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private AgentPoolFactory getAgentPoolFactory() {
        return FactoryLookup.getAgentPoolFactory();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
    
    protected EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return FactoryLookup.getEnvironmentTemplateFactory();
    }

    private VirtualResourceFactory getVirtualResourceFactory() {
        return FactoryLookup.getVirtualResourceFactory();
    }

    private ExternalEnvironmentFactory getExternalEnvironmentFactory() {
        return FactoryLookup.getExternalEnvironmentFactory();
    }

    private PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }
    
    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private PatternApplicationProcessFactory getPatternApplicationProcessFactory() {
        return FactoryLookup.getPatternApplicationProcessFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private DeploymentTriggerFactory getDeploymentTriggerFactory() {
        return FactoryLookup.getDeploymentTriggerFactory();
    }

    private ExternalApprovalProcessFactory getExternalApprovalProcessFactory() {
        return FactoryLookup.getExternalApprovalFactory();
    }
    private DeployInventoryFactory getInventoryFactory() {
        // Unlike the other accessors, the inventory factory comes from the ServiceRegistry.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}
