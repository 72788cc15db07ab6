/*
 * Exposes the server's global settings over REST under /system/configuration: reading them as
 * JSON, saving partial updates, and serving related diagnostics such as patches, request timings,
 * thread dumps and a diagnostics download. Reads build flat JSON from a SystemConfiguration,
 * masking stored secrets with a fixed placeholder. Writes parse the submitted JSON, treat every
 * absent key as "leave unchanged", validate a few values, then call the matching setters. Agent
 * and agent pool names are resolved as the system user, while read permission on them is checked
 * as the caller, and only when the value changes. Each endpoint first asserts a named action
 * through SecuritySchemaHelper, and some edits need a second action only when a value really
 * changes.
 */
package com.torrotix.ds.web.rest.system;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.ThreadDump;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.dummy.DummyLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.system.DiagnosticStreamingOutput;
import com.torrotix.ds.subsys.system.PatchDetails;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.AgentPoolParam;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.TransactionException;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

@Path("/system/configuration")
public class SystemConfigurationResource extends AbstractResource<SystemConfiguration> {
    /**
     * Stands in for any secret the GET output hides: the mail password and the dev-mode license
     * server URL. On save, a value equal to this mask is taken to mean "unchanged", so a client
     * can send back exactly what it read.
     */
    protected static final String LICENSING_DISABLED_MASK = "****";
    /**
     * Used only as the suggested download name for the thread dump when fileDownload is true.
     */
    private static final String THREAD_DUMP_FILE_NAME = "threadDump.txt";

    /**
     * The configuration that saves and the UI-debugging toggle read and write. Several read paths
     * go to SystemConfiguration.getInstance() instead, so an injected instance affects only the
     * methods that use this field or getConfiguration().
     */
    private final SystemConfiguration systemConfiguration;

    /**
     * Factory method
     */
    public static SystemConfigurationResource getInstance() {
        // Builds a fresh resource on every call, bound to the singleton configuration through the
        // no-argument constructor; nothing is cached.
        return new SystemConfigurationResource();
    }

    /**
     * Constructor
     */
    public SystemConfigurationResource() {
        // Delegates to the package-private constructor with the process-wide singleton.
        this(SystemConfiguration.getInstance());
    }

    /**
     * Constructor taking the system configuration to use
     *
     * @param systemConfiguration system configuration to be used for REST requests
     */
    SystemConfigurationResource(SystemConfiguration systemConfiguration) {
        // Package-private so a caller in this package can supply a configuration other than the
        // singleton.
        this.systemConfiguration = systemConfiguration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JSONObject getBasicJSON(SystemConfiguration systemConfiguration) throws Exception {
        // Builds one flat JSON object, one key per setting. Most keys match those that
        // saveSystemConfiguration reads, so the object can be edited and sent back; vendorName,
        // licenseMode and the *Name keys are output only.
        JSONObject result = new JSONObject();

        result.put("vendorName", systemConfiguration.getVendorName());
        result.put("externalURL", systemConfiguration.getExternalURL());
        result.put("externalUserURL", systemConfiguration.getExternalUserURL());
        // the period is held in milliseconds; it is exposed in seconds
        result.put("repoAutoIntegrationPeriod", systemConfiguration.getRepoAutoIntegrationPeriod()
                / DateUtils.MILLIS_PER_SECOND);

        result.put("deployMailHost", systemConfiguration.getDeployMailHost());
        String deployMailPassword = systemConfiguration.getDeployMailPassword();
        // An empty or null password is returned as it is, so the client can tell that none is set;
        // any other value becomes the mask. For example, "" stays "", while "secret" becomes
        // "****".
        result.put("deployMailPassword",
                StringUtils.isEmpty(deployMailPassword) ? deployMailPassword : LICENSING_DISABLED_MASK);
        result.put("deployMailPort", systemConfiguration.getDeployMailPort());
        result.put("deployMailSecure", systemConfiguration.getDeployMailSecure());
        result.put("deployMailSender", systemConfiguration.getDeployMailSender());
        result.put("deployMailUsername", systemConfiguration.getDeployMailUsername());
        result.put("deployMailMaxRecipients", systemConfiguration.getDeployMailMaxRecipients());

        // The JSON key names differ from the getter names here and in the cleanup group below;
        // saveSystemConfiguration reads the same JSON keys.
        result.put("snapshotDaysToKeep", systemConfiguration.getSnapshotCleanupDaysToKeep());

        result.put("cleanupHourOfDay", systemConfiguration.getArtifactCleanupHourOfDay());
        result.put("cleanupDaysToKeep", systemConfiguration.getArtifactCleanupDaysToKeep());
        result.put("cleanupCountToKeep", systemConfiguration.getArtifactCleanupCountToKeep());
        result.put("environmentDaysToKeep", systemConfiguration.getEnvironmentCleanupDaysToKeep());
        result.put("environmentCountToKeep", systemConfiguration.getEnvironmentCleanupCountToKeep());
        result.put("cleanupArchivePath", systemConfiguration.getArtifactCleanupArchivePath());

        result.put("historyCleanupHour", systemConfiguration.getHistoryCleanupHourOfDay());
        result.put("historyCleanupMinute", systemConfiguration.getHistoryCleanupMinutesOfHour());
        result.put("historyCleanupDuration", systemConfiguration.getHistoryCleanupDuration());
        result.put("historyCleanupEnabled", systemConfiguration.isHistoryCleanupEnabled());
        result.put("historyCleanupDaysToKeep", systemConfiguration.getHistoryCleanupDaysToKeep());

        result.put("genericHistoryCleanupEnabled", systemConfiguration.isGenericHistoryCleanupEnabled());
        result.put("genericHistoryCleanupDaysToKeep",
                systemConfiguration.getGenericHistoryCleanupDaysToKeep());

        result.put("auditLogReadEntriesEnabled", systemConfiguration.isAuditLogReadEntriesEnabled());
        result.put("auditLogCleanupEnabled", systemConfiguration.isAuditLogCleanupEnabled());
        result.put("auditLogCleanupHour", systemConfiguration.getAuditLogCleanupHour());
        result.put("auditLogCleanupMinute", systemConfiguration.getAuditLogCleanupMinute());
        result.put("auditLogRetentionLength", systemConfiguration.getAuditLogRetentionLength());

        result.put("enableInactiveLinks", systemConfiguration.isEnableInactiveLinks());
        result.put("enablePromptOnUse", systemConfiguration.isEnablePromptOnUse());
        result.put("enableAllowFailure", systemConfiguration.isEnableAllowFailure());
        result.put("validateAgentIp", systemConfiguration.isValidateAgentIp());
        result.put("skipCollectPropertiesForExistingAgents",
                systemConfiguration.isSkipCollectPropertiesForExistingAgents());
        result.put("minimumPasswordLength", systemConfiguration.getMinumumPasswordLength());
        result.put("requireUppercase", systemConfiguration.isRequireComplexPasswordsUppercase());
        result.put("requireLowercase", systemConfiguration.isRequireComplexPasswordsLowercase());
        result.put("requireSpecials", systemConfiguration.isRequireComplexPasswordsSpecials());
        result.put("requireDigits", systemConfiguration.isRequireComplexPasswordsDigits());
        result.put("requireDuplicate", systemConfiguration.isRequireComplexPasswordsDuplicate());
        result.put("requireTokenRestriction", systemConfiguration.isRequireTokenRestriction());

        // enableUIDebugging appears only on a dev server. On other servers the key is missing from
        // the output, but a save still accepts it.
        if (systemConfiguration.isDevServer()) {
            result.put("enableUIDebugging", systemConfiguration.isEnableUIDebugging());
        }
        result.put("messageOfTheDay", systemConfiguration.getMessageOfTheDay());
        result.put("isCreateDefaultChildren", systemConfiguration.isCreateDefaultChildren());
        result.put("requireCommentForProcessChanges", systemConfiguration.isRequireCommentProcessChanges());
        result.put("requireProcessPromotionApproval", systemConfiguration.isRequireProcessPromotionApproval());
        result.put("failProcessesWithUnresolvedProperties", systemConfiguration.isFailProcessesWithUnresolvedProperties());
        result.put("enforceDeployedVersionIntegrity", systemConfiguration.isEnforceDeployedVersionIntegrity());
        result.put("copyToCodestation", systemConfiguration.isCopyToCodestation());
        result.put("discoveryExpiry", systemConfiguration.getDiscoveryTokenExpiry());
        result.put("configureExpiry", systemConfiguration.getConfigureTokenExpiry());
        result.put("importExpiry", systemConfiguration.getImportTokenExpiry());
        result.put("pluginStepExpiry", systemConfiguration.getPluginStepTokenExpiry());
        result.put("useDefaultATRIfNotSpecified", systemConfiguration.isUseDefaultATRIfNotSpecified());
        result.put("safeEditEnabled", systemConfiguration.isSafeEditEnabled());
        result.put("allowProcessLocking", systemConfiguration.isProcessLockingAllowed());
        result.put("requireProcessLocking", systemConfiguration.isProcessLockingRequired());
        result.put("maintenanceModeEnabled", systemConfiguration.isMaintenanceModeEnabled());
        result.put("keepMeLoggedInHours", systemConfiguration.getKeepMeLoggedInHours());
        result.put("logoutIncrementsSecurityVersion", systemConfiguration.isLogoutIncrementsSecurityVersion());

        // Agent, pool and tag keys are written only when the value is set, so a missing key means
        // "none configured" rather than null.
        Agent agent = systemConfiguration.getArtifactAgent();
        if (agent != null) {
            result.put("artifactAgent", agent.getId());
            result.put("artifactAgentName", agent.getName());
        }

        int versionImportKeepRecords = systemConfiguration.getVersionImportKeepRecords();
        result.put("versionImportKeepRecords", versionImportKeepRecords);

        Agent externalApprovalAgent = systemConfiguration.getExternalApprovalAgent();
        if (externalApprovalAgent != null) {
            result.put("externalApprovalAgent", externalApprovalAgent.getId());
            result.put("externalApprovalAgentName", externalApprovalAgent.getName());
        }

        AgentPool externalApprovalAgentPool = systemConfiguration.getExternalApprovalAgentPool();
        if (externalApprovalAgentPool != null) {
            result.put("externalApprovalAgentPool", externalApprovalAgentPool.getId());
            result.put("externalApprovalAgentPoolName", externalApprovalAgentPool.getName());
        }

        Tag tag = systemConfiguration.getIntegrationTag();
        if (tag != null) {
            result.put("integrationTag", tag.getName());
        }

        String licenseServerUrl = systemConfiguration.getLicenseServerUrl();

        // the dev mode license server URL is masked
        if ("#DEVMODE#".equals(licenseServerUrl)) {
            // The dev-mode URL goes out masked. Since saves skip the mask, a form sent back
            // unchanged never overwrites it.
            licenseServerUrl = LICENSING_DISABLED_MASK;
        }
        result.put("licenseServerUrl", licenseServerUrl);
        result.put("licenseMode", systemConfiguration.getLicenseMode());

        // These values come from the singleton, not from the argument. They agree when the
        // argument is the singleton, as it is for getSystemConfiguration.
        result.put("agentAutoLicenseType",
                SystemConfiguration.getInstance().getAgentAutoLicenseType().toString());
        result.put("defaultLocale", TranslateUtil.getDefaultLocale());
        result.put("defaultSnapshotLockType",
                SystemConfiguration.getInstance().getDefaultSnapshotLockType());
        result.put("envCompPropsOverrideEnvProps",
                SystemConfiguration.getInstance().shouldEnvCompPropsOverrideEnvProps());
        result.put("deleteEnvResources",
                SystemConfiguration.getInstance().isDeleteEnvResourcesEnabled());
        result.put("showCompliancyOnLoad",
                SystemConfiguration.getInstance().isShowCompliancyOnLoad());
        boolean vcCompressionUpgradeEnabled = systemConfiguration.getVcCompressionUpgradeEnabled();
        result.put("vcCompressionUpgradeEnabled", vcCompressionUpgradeEnabled);
        // The completion flag is reported only while the upgrade is enabled; otherwise it is
        // always false, whatever is stored.
        if (vcCompressionUpgradeEnabled) {
            result.put("vcCompressionUpgradeCompleted", systemConfiguration.getVcCompressionUpgradeCompleted());
        }
        else {
            result.put("vcCompressionUpgradeCompleted", false);
        }

        result.put("trustedProxyIPs", systemConfiguration.getTrustedProxyIPs());
        return result;
    }

    /**
     * Gets the system configuration
     *
     * @return JSON representing the system configuration
     * @throws Exception on error
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSystemConfiguration() throws Exception {
        // The permission check runs before anything is read, so a caller without it gets nothing.
        SecuritySchemaHelper.getInstance().assertAction("View Basic System Settings");

        // Uses the singleton rather than the injected field.
        return toJSON(SystemConfiguration.getInstance());
    }

    /**
     * gets the propSheet for the system
     *
     * @return JSONObject representing the systemPropSheet
     * @throws Exception on error
     */
    @GET
    @Path("/propSheet")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getSystemPropSheet() throws Exception {
        // Needs the "Settings Tab" action, not the "View Basic System Settings" action that the
        // main GET requires.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        // Every property of the system property sheet is emitted, using the ALL output type.
        return PropSheetResource.getInstance().toJSON(getSystemPropertyFactory().getSystemPropSheet(),
                JSONOutputType.ALL);
    }

    /**
     * Saves the system configuration
     *
     * @param input JSON with the settings to change
     * @throws Exception on error
     */
    @PUT
    public void saveSystemConfiguration(String input) throws Exception {
        // Every key is optional. A key left out of the JSON leaves that setting as it was, so a
        // client may send just the fields it changes.
        SecuritySchemaHelper.getInstance().assertAction("Edit Basic System Settings");
        // Malformed JSON throws here, before any setting has been touched.
        JSONObject submittedJson = new JSONObject(input);

        String externalURL = JSONUtilities.getStringFromJsonObject(submittedJson, "externalURL");
        String externalUserURL =
                JSONUtilities.getStringFromJsonObject(submittedJson, "externalUserURL");

        Long repoAutoIntegrationPeriod = JSONUtilities.getLongFromJsonObject(submittedJson,
                "repoAutoIntegrationPeriod");

        Integer snapshotDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "snapshotDaysToKeep");

        Integer cleanupHourOfDay = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "cleanupHourOfDay");

        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "cleanupDaysToKeep");

        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "cleanupCountToKeep");

        String cleanupArchivePath = JSONUtilities.getStringFromJsonObject(submittedJson,
                "cleanupArchivePath");

        Integer environmentCleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "environmentDaysToKeep");

        Integer environmentCleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "environmentCountToKeep");

        Integer historyCleanupHour = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "historyCleanupHour");
        Integer historyCleanupMinute = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "historyCleanupMinute");
        Integer historyCleanupDuration = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "historyCleanupDuration");
        Boolean historyCleanupEnabled = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "historyCleanupEnabled");
        Integer historyCleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "historyCleanupDaysToKeep");

        Boolean genericHistoryCleanupEnabled = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "genericHistoryCleanupEnabled");
        Integer genericHistoryCleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "genericHistoryCleanupDaysToKeep");

        Boolean auditLogReadEntriesEnabled = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "auditLogReadEntriesEnabled");
        Boolean auditLogCleanupEnabled = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "auditLogCleanupEnabled");
        Integer auditLogCleanupHour = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "auditLogCleanupHour");
        Integer auditLogCleanupMinute = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "auditLogCleanupMinute");
        Integer auditLogRetentionLength = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "auditLogRetentionLength");

        Boolean enableInactiveLinks = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "enableInactiveLinks");
        Boolean enablePromptOnUse = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "enablePromptOnUse");
        Boolean enableAllowFailure = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "enableAllowFailure");
        Boolean requireUppercase = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "requireUppercase");
        Boolean requireLowercase = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "requireLowercase");
        Boolean requireDigits = JSONUtilities.getBooleanFromJsonObject(submittedJson, "requireDigits");
        Boolean requireSpecials = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "requireSpecials");
        Boolean requireDuplicate = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "requireDuplicate");
        Boolean requireComplexPasswords = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "requireComplexPasswords");
        // When present, the single requireComplexPasswords flag overrides all five individual
        // complexity flags. For example, {"requireComplexPasswords":false,"requireDigits":true}
        // turns digits off too.
        if (requireComplexPasswords != null) {
            requireUppercase = requireComplexPasswords;
            requireLowercase = requireComplexPasswords;
            requireDigits = requireComplexPasswords;
            requireSpecials = requireComplexPasswords;
            requireDuplicate = requireComplexPasswords;
        }
        Boolean validateAgentIp =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "validateAgentIp");
        Boolean skipCollectPropertiesForExistingAgents =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "skipCollectPropertiesForExistingAgents");
        Integer minimumPasswordLength = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "minimumPasswordLength");
        String licenseServerUrl =
                JSONUtilities.getStringFromJsonObject(submittedJson, "licenseServerUrl");
        Boolean enableUIDebugging = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "enableUIDebugging");
        String messageOfTheDay = JSONUtilities.getStringFromJsonObject(submittedJson, "messageOfTheDay");
        Boolean isCreateDefaultChildren =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "isCreateDefaultChildren");
        Boolean requireCommentProcessChanges =
                JSONUtilities.getBooleanFromJsonObject(submittedJson,
                        "requireCommentForProcessChanges");
        Boolean requireProcessPromotionApproval =
                JSONUtilities.getBooleanFromJsonObject(submittedJson,
                        "requireProcessPromotionApproval");
        Boolean enforceVersionIntegrity =
                JSONUtilities.getBooleanFromJsonObject(submittedJson,
                        "enforceDeployedVersionIntegrity");
        Boolean copyToCodestation =
                JSONUtilities.getBooleanFromJsonObject(submittedJson,
                        "copyToCodestation");
        // Read with optString, which yields an empty string rather than null when the key is
        // missing.
        String agentAutoLicenseType = submittedJson.optString("agentAutoLicenseType");
        Boolean failProcessesWithUnresolvedProperties =
                JSONUtilities.getBooleanFromJsonObject(submittedJson,
                        "failProcessesWithUnresolvedProperties");
        Boolean envCompPropsOverrideEnvProps =
                JSONUtilities.getBooleanFromJsonObject(submittedJson,
                        "envCompPropsOverrideEnvProps");
        Boolean enableDeleteEnvResources =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "deleteEnvResources");
        Boolean showCompliancyOnLoad =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "showCompliancyOnLoad");
        String defaultLocaleString =
                JSONUtilities.getStringFromJsonObject(submittedJson, "defaultLocale");
        Snapshot.SnapshotLockType defaultSnapshotLockType =
                JSONUtilities.getEnumFromJsonObject(submittedJson, Snapshot.SnapshotLockType.class,
                        "defaultSnapshotLockType");
        Long discoveryExpiry = JSONUtilities.getLongFromJsonObject(submittedJson, "discoveryExpiry");
        Long configureExpiry = JSONUtilities.getLongFromJsonObject(submittedJson, "configureExpiry");
        Long importExpiry = JSONUtilities.getLongFromJsonObject(submittedJson, "importExpiry");
        Long pluginStepExpiry = JSONUtilities.getLongFromJsonObject(submittedJson, "pluginStepExpiry");
        Boolean useDefaultATRIfNotSpecified =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "useDefaultATRIfNotSpecified");
        Boolean requireATR =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "requireTokenRestriction");
        Boolean safeEditEnabled =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "safeEditEnabled");
        Boolean allowProcessLocking =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "allowProcessLocking");
        Boolean requireProcessLocking =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "requireProcessLocking");
        Boolean maintenanceModeEnabled =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "maintenanceModeEnabled");
        Integer keepMeLoggedInHours =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "keepMeLoggedInHours");
        String tagName =
                JSONUtilities.getStringFromJsonObject(submittedJson, "integrationTag");
        // An unknown integration tag aborts the whole save before any setter has run. An empty
        // name skips this check.
        if (tagName != null && tagName.length() > 0) {
            Tag tag = getTagFactory().getTagForName(Agent.class, tagName);
            if (tag == null) {
                throw new TranslatableException("No tag with the name: %s", tagName);
            }
        }
        String trustedProxyIPs =
                JSONUtilities.getStringFromJsonObject(submittedJson, "trustedProxyIPs");

        Integer versionImportKeepRecords = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "versionImportKeepRecords");

        // From here on, each setter runs only for keys that were present, in the order shown. A
        // TranslatableException thrown partway, for example for the password length, comes after
        // the earlier setters have already been called.
        SystemConfiguration config = systemConfiguration;
        if (externalURL != null) {
            config.setExternalURL(externalURL);
        }
        if (externalUserURL != null) {
            config.setExternalUserURL(externalUserURL);
        }
        if (repoAutoIntegrationPeriod != null) {
            config.setRepoAutoIntegrationPeriod(repoAutoIntegrationPeriod);
        }
        // update the mail server settings
        saveMailConfiguration(config, submittedJson);

        if (snapshotDaysToKeep != null) {
            config.setSnapshotCleanupDaysToKeep(snapshotDaysToKeep);
        }
        if (cleanupHourOfDay != null) {
            config.setArtifactCleanupHourOfDay(cleanupHourOfDay);
        }
        if (cleanupDaysToKeep != null) {
            config.setArtifactCleanupDaysToKeep(cleanupDaysToKeep);
        }
        if (cleanupCountToKeep != null) {
            config.setArtifactCleanupCountToKeep(cleanupCountToKeep);
        }
        if (cleanupArchivePath != null) {
            config.setCleanupArchivePath(cleanupArchivePath);
        }
        if (environmentCleanupDaysToKeep != null) {
            config.setEnvironmentCleanupDaysToKeep(environmentCleanupDaysToKeep);
        }
        if (environmentCleanupCountToKeep != null) {
            config.setEnvironmentCleanupCountToKeep(environmentCleanupCountToKeep);
        }
        if (historyCleanupHour != null) {
            config.setHistoryCleanupHourOfDay(historyCleanupHour);
        }
        if (historyCleanupMinute != null) {
            config.setHistoryCleanupMinutesOfHour(historyCleanupMinute);
        }
        if (historyCleanupDuration != null) {
            config.setHistoryCleanupDuration(historyCleanupDuration);
        }
        if (historyCleanupEnabled != null) {
            config.setHistoryCleanupEnabled(historyCleanupEnabled);
        }
        if (historyCleanupDaysToKeep != null) {
            config.setHistoryCleanupDaysToKeep(historyCleanupDaysToKeep);
        }
        if (genericHistoryCleanupEnabled != null) {
            config.setGenericHistoryCleanupEnabled(genericHistoryCleanupEnabled);
        }
        if (genericHistoryCleanupDaysToKeep != null) {
            config.setGenericHistoryCleanupDaysToKeep(genericHistoryCleanupDaysToKeep);
        }

        // May additionally require "Manage Audit Log", but only if an audit value differs from the
        // stored one.
        updateAuditLogSettings(auditLogReadEntriesEnabled, auditLogCleanupEnabled,
                auditLogCleanupHour, auditLogCleanupMinute, auditLogRetentionLength);

        if (enableInactiveLinks != null) {
            config.setEnableInactiveLinks(enableInactiveLinks);
        }
        if (enablePromptOnUse != null) {
            config.setEnablePromptOnUse(enablePromptOnUse);
        }
        if (enableAllowFailure != null) {
            config.setEnableAllowFailure(enableAllowFailure);
        }
        if (requireUppercase != null) {
            config.setRequireComplexPasswordsUppercase(requireUppercase);
        }
        if (requireLowercase != null) {
            config.setRequireComplexPasswordsLowercase(requireLowercase);
        }
        if (requireDigits != null) {
            config.setRequireComplexPasswordsDigits(requireDigits);
        }
        if (requireSpecials != null) {
            config.setRequireComplexPasswordsSpecials(requireSpecials);
        }
        if (requireDuplicate != null) {
            config.setRequireComplexPasswordsDuplicate(requireDuplicate);

        }
        if (minimumPasswordLength != null) {
            // Zero or negative lengths are rejected; 1 is the smallest accepted value.
            if (minimumPasswordLength < 1) {
                throw new TranslatableException("Minimum password length must be at least 1.");
            }

            config.setMinimumPasswordLength(minimumPasswordLength);
        }
        if (validateAgentIp != null) {
            config.setValidateAgentIp(validateAgentIp);
        }
        if (skipCollectPropertiesForExistingAgents != null) {
            config.setSkipCollectPropertiesForExistingAgents(skipCollectPropertiesForExistingAgents);
        }
        if (enableUIDebugging != null) {
            config.setEnableUIDebugging(enableUIDebugging);
        }
        if (messageOfTheDay != null) {
            config.setMessageOfTheDay(messageOfTheDay);
        }
        if (isCreateDefaultChildren != null) {
            config.setCreateDefaultChildren(isCreateDefaultChildren);
        }
        if (requireCommentProcessChanges != null) {
            config.setRequireCommentProcessChanges(requireCommentProcessChanges);
        }
        if (requireProcessPromotionApproval != null) {
            config.setRequireProcessPromotionApproval(requireProcessPromotionApproval);
        }
        if (enforceVersionIntegrity != null) {
            config.setEnforceDeployedVersionIntegrity(enforceVersionIntegrity);
        }
        if (copyToCodestation != null) {
            config.setCopyToCodestation(copyToCodestation);
        }
        if (failProcessesWithUnresolvedProperties != null) {
            config.setFailProcessesWithUnresolvedProperties(failProcessesWithUnresolvedProperties);
        }
        if (envCompPropsOverrideEnvProps != null) {
            config.setEnvCompPropsOverrideEnvProps(envCompPropsOverrideEnvProps);
        }
        if (enableDeleteEnvResources != null) {
            config.setDeleteEnvResources(enableDeleteEnvResources);
        }
        if (showCompliancyOnLoad != null) {
            config.setShowCompliancyOnLoad(showCompliancyOnLoad);
        }
        if (discoveryExpiry != null) {
            config.setDiscoveryTokenExpiry(discoveryExpiry);
        }
        if (requireATR != null) {
            config.setRequireTokenRestriction(requireATR);
        }
        if (configureExpiry != null) {
            config.setConfigureTokenExpiry(configureExpiry);
        }
        if (importExpiry != null) {
            config.setImportTokenExpiry(importExpiry);
        }
        if (pluginStepExpiry != null) {
            config.setPluginStepTokenExpiry(pluginStepExpiry);
        }
        if (useDefaultATRIfNotSpecified != null) {
            config.setUseDefaultATRIfNotSpecified(useDefaultATRIfNotSpecified);
        }
        if (safeEditEnabled != null) {
            config.setSafeEditEnabled(safeEditEnabled);
        }
        if (allowProcessLocking != null) {
            config.setProcessLockingAllowed(allowProcessLocking);
        }
        if (requireProcessLocking != null) {
            config.setProcessLockingRequired(requireProcessLocking);
        }
        if (maintenanceModeEnabled != null) {
            // Goes through updateMaintenanceMode, which calls the setter only when the flag
            // actually changes.
            updateMaintenanceMode(maintenanceModeEnabled);
        }
        if (keepMeLoggedInHours != null) {
            config.setKeepMeLoggedInHours(keepMeLoggedInHours);
        }

        // Same "absent means unchanged" rule as above, expressed through a method reference.
        updateBoolean(submittedJson, "logoutIncrementsSecurityVersion",
                config::setLogoutIncrementsSecurityVersion);

        // The flag arrives as a string; Boolean.parseBoolean gives false for null or anything
        // other than "true" in any case, so a missing key takes the artifact-agent branch below.
        boolean useTagForImports = Boolean.parseBoolean(
                JSONUtilities.getStringFromJsonObject(submittedJson, "useTagForIntegration"));
        if (useTagForImports) {
            Tag tag = getTagFactory().getTagForName(Agent.class, tagName);
            // Nothing is done if the named tag equals the current one, which avoids a needless
            // permission check. Choosing a tag clears the artifact agent, so at most one of the
            // two is kept.
            if (!Objects.equals(tag, config.getIntegrationTag())) {
                // A non-null tag must pass canAssignTag. A null tag skips that check and is stored
                // as the given name.
                if (tag != null && !SourceConfigExecutionService.getInstance().canAssignTag(tag)) {
                    throw new TranslatableException(
                            "For the following tag: %s. " +
                                    "Either no agent is using the tag or you do not have write access to all " +
                                    "agents using the tag.",
                            tagName);
                }

                config.setIntegrationTag(tagName);
                config.setArtifactAgent(null);
            }
        }
        else {
            String artifactAgentNameOrId =
                    JSONUtilities.getStringFromJsonObject(submittedJson, "artifactAgent");
            if (!StringUtils.isEmpty(artifactAgentNameOrId)) {
                // The value may be either a name or an id; AgentParam resolves it as the system
                // user so the lookup itself is not limited by the caller's permissions.
                AgentParam agentParam = new AgentParam(artifactAgentNameOrId);
                Agent artifactAgent = getAgentAsSystem(agentParam);
                if (artifactAgent != null) {
                    Agent existingArtifactAgent = config.getArtifactAgent();
                    // Read access is checked as the real caller only when the agent changes, so
                    // resubmitting the current agent does not need read access to it.
                    if (!Objects.equals(existingArtifactAgent, artifactAgent)) {
                        artifactAgent.assertRead();
                        config.setArtifactAgent(artifactAgent);
                    }
                    // The tag is cleared whenever an agent resolves, even if the agent is
                    // unchanged, because an artifact agent and an integration tag are mutually
                    // exclusive.
                    config.setIntegrationTag(null);
                }
            }
        }

        if (versionImportKeepRecords != null) {
            // Negative counts are clamped to zero; -5 is stored as 0, while 10 stays 10.
            versionImportKeepRecords = Math.max(0, versionImportKeepRecords);
            config.setVersionImportKeepRecords(versionImportKeepRecords);
        }

        // An absent key leaves the approval agent alone, while a key present with an empty value
        // clears it. optString(key, null) alone cannot tell those apart, hence the has() check.
        String approvalAgentNameOrId = submittedJson.optString("externalApprovalAgent", null);
        if (StringUtils.isEmpty(approvalAgentNameOrId)) {
            if (submittedJson.has("externalApprovalAgent")) {
                config.setExternalApprovalAgent(null);
            }
        }
        else {
            AgentParam approvalAgentParam = new AgentParam(approvalAgentNameOrId);
            Agent approvalAgent = getAgentAsSystem(approvalAgentParam);
            // Setting a new agent clears the approval pool, and the pool branch below does the
            // reverse. If both are sent and both differ from the current values, the pool is
            // processed last and wins, leaving the agent null.
            if (approvalAgent != null && !Objects.equals(approvalAgent,
                    config.getExternalApprovalAgent())) {
                approvalAgent.assertRead();
                config.setExternalApprovalAgent(approvalAgent);
                config.setExternalApprovalAgentPool(null);
            }
        }

        String approvalAgentPoolNameOrId = submittedJson.optString("externalApprovalAgentPool", null);
        if (StringUtils.isEmpty(approvalAgentPoolNameOrId)) {
            if (submittedJson.has("externalApprovalAgentPool")) {
                config.setExternalApprovalAgentPool(null);
            }
        }
        else {
            AgentPoolParam approvalAgentPoolParam = new AgentPoolParam(approvalAgentPoolNameOrId);
            AgentPool ap = getAgentPoolAsSystem(approvalAgentPoolParam);
            if (ap != null && !Objects.equals(ap, config.getExternalApprovalAgentPool())) {
                ap.assertRead();
                config.setExternalApprovalAgentPool(ap);
                config.setExternalApprovalAgent(null);
            }
        }

        boolean serverUrlChanged = false;
        // The masked placeholder is skipped so that echoing the GET output back never replaces the
        // real URL with "****".
        if (licenseServerUrl != null && !LICENSING_DISABLED_MASK.equals(licenseServerUrl)) {
            serverUrlChanged = updateLicenseServerUrl(licenseServerUrl);
        }

        // applied after the license server update, which reports whether the URL changed
        if (agentAutoLicenseType != null) {
            // serverUrlChanged tells the setter whether the license server was just switched; it
            // is false whenever the URL was left out, masked or equal to the current one.
            config.setAgentAutoLicenseType(agentAutoLicenseType, serverUrlChanged);
        }

        if (defaultLocaleString != null) {
            // The submitted string must equal a supported locale's toString(), for example
            // "en_US". An unmatched string is silently ignored, and a match equal to the current
            // default is not written again.
            for (Locale locale : ServerConstants.SUPPORTED_LOCALES) {
                if (locale.toString().equals(defaultLocaleString)
                        && !Objects.equals(TranslateUtil.getDefaultLocale(), locale)) {
                    config.setDefaultLocale(locale);
                }
            }
        }

        if (defaultSnapshotLockType != null) {
            config.setDefaultSnapshotLockType(defaultSnapshotLockType);
        }

        if (trustedProxyIPs != null) {
            try {
                // The value is compiled as a regular expression. A syntax error, such as an
                // unclosed "(", becomes a TranslatableException that carries the parser's message.
                config.setTrustedProxyIPs(trustedProxyIPs);
            }
            catch (PatternSyntaxException e) {
                throw new TranslatableException(
                        "Invalid regular expression. The value must conform to the regular expression" +
                                " syntax defined by the Java Pattern class: %1", e, e.getMessage());
            }
        }
    }

    /**
     * Compares by unboxing to the current flag and calls the setter only on a real change, so a
     * repeated true or false does nothing.
     */
    void updateMaintenanceMode(Boolean value) {
        if (value != getConfiguration().isMaintenanceModeEnabled()) {
            getConfiguration().setMaintenanceModeEnabled(value);
        }
    }

    /**
     * Returns true only when the URL differs from the stored one. For example, sending the stored
     * URL again returns false and touches no license service.
     */
    boolean updateLicenseServerUrl(String licenseServerUrl) {
        final SystemConfiguration config = SystemConfiguration.getInstance();
        String currentUrl = config.getLicenseServerUrl();
        boolean serverUrlChanged = false;
        if (!StringUtils.equals(licenseServerUrl, currentUrl)) {
            // Switching to the dev-mode marker stops the active license provider and selects the
            // dummy provider before the new URL is stored.
            if ("#DEVMODE#".equals(licenseServerUrl)) {
                LicenseServiceLookup.getLicenseServiceProvider().stop();
                LicenseServiceLookup
                        .chooseProvider(DummyLicenseServiceProviderImpl.class, true);
            }

            config.setLicenseServerUrl(licenseServerUrl);
            // The license policy is told after the new URL has been stored, so it sees the updated
            // value.
            LicenseServiceLookup.getLicensePolicy().serverUrlChanged();
            serverUrlChanged = true;
        }
        return serverUrlChanged;
    }

    /**
     * Applies mail settings from the same submitted JSON as the main save. Each field counts as a
     * change only if present and different from the stored value.
     */
    private void saveMailConfiguration(SystemConfiguration cfg, JSONObject json) {
        String host = JSONUtilities.getStringFromJsonObject(json, "deployMailHost");
        Integer port = JSONUtilities.getIntegerFromJsonObject(json, "deployMailPort");
        Boolean secure = JSONUtilities.getBooleanFromJsonObject(json, "deployMailSecure");
        String username = JSONUtilities.getStringFromJsonObject(json, "deployMailUsername");
        String password = JSONUtilities.getStringFromJsonObject(json, "deployMailPassword");
        String sender = JSONUtilities.getStringFromJsonObject(json, "deployMailSender");
        Integer maxRecipients =
                JSONUtilities.getIntegerFromJsonObject(json, "deployMailMaxRecipients");

        // restart mail service in case any of the mail configs become updated
        boolean restartMailService = false;

        if (host != null && !cfg.getDeployMailHost().equals(host)) {
            cfg.setDeployMailHost(host);
            restartMailService = true;
        }
        if (port != null && cfg.getDeployMailPort() != port) {
            cfg.setDeployMailPort(port);
            restartMailService = true;
        }
        if (secure != null && cfg.getDeployMailSecure() != secure) {
            cfg.setDeployMailSecure(secure);
            restartMailService = true;
        }
        if (username != null && !cfg.getDeployMailUsername().equals(username)) {
            cfg.setDeployMailUsername(username);
            restartMailService = true;
        }
        // The stored password is decrypted for comparison with the plain submitted value, and the
        // mask is skipped so an unchanged form does not reset the password to "****".
        if (password != null
                && !LICENSING_DISABLED_MASK.equals(password)
                && !cfg.getDecryptedDeployMailPassword().equals(password)) {
            cfg.setDeployMailPassword(password);
            restartMailService = true;
        }
        if (sender != null && !cfg.getDeployMailSender().equals(sender)) {
            cfg.setDeployMailSender(sender);
            restartMailService = true;
        }
        if (maxRecipients != null && cfg.getDeployMailMaxRecipients() != maxRecipients) {
            cfg.setDeployMailMaxRecipients(maxRecipients);
            restartMailService = true;
        }

        if (restartMailService) {
            // The restart is queued to run after the current transaction commits rather than
            // immediately, and at most once per save however many fields changed.
            UDTxManagerLookup.get().queuePostCommitWork(cfg::restartMailService);
        }
    }

    @POST
    @Path("enableUIDebugging/{enabled}")
    @Produces({MediaType.TEXT_PLAIN})
    public Response enableUIDebugging(@PathParam("enabled") boolean enabled) throws Exception {
        // Viewing rights are enough for a request that matches the current state; edit rights are
        // checked only when the flag would flip.
        getSecuritySchemaHelper().assertAction("View Basic System Settings");

        if (enabled != systemConfiguration.isEnableUIDebugging()) {
            getSecuritySchemaHelper().assertAction("Edit Basic System Settings");

            systemConfiguration.setEnableUIDebugging(enabled);
        }

        return Response.ok().build();
    }

    @GET
    @Path("passwordRequirements")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getPasswordRequirements() throws JSONException {
        // The two character-set strings are fixed literals; only the length and the five
        // requirement flags come from the configuration.
        JSONObject result = new JSONObject();
        SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();

        result.put("baseChars", "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        result.put("specialChars", "!@#$%^&*()_+|}{[]\"'::/><.,~`-=");
        result.put("minimumPasswordLength", systemConfiguration.getMinumumPasswordLength());
        result.put("requireUppercase", systemConfiguration.isRequireComplexPasswordsUppercase());
        result.put("requireLowercase", systemConfiguration.isRequireComplexPasswordsLowercase());
        result.put("requireSpecials", systemConfiguration.isRequireComplexPasswordsSpecials());
        result.put("requireDigits", systemConfiguration.isRequireComplexPasswordsDigits());
        result.put("requireDuplicate", systemConfiguration.isRequireComplexPasswordsDuplicate());
        return result;
    }

    @GET
    @Path("auditLogSettings")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAuditLogSettings() throws JSONException {
        // Returns the same five audit values that saveAuditLogSettings accepts, under the same
        // keys.
        SecuritySchemaHelper.getInstance().assertAction("View Basic System Settings");

        JSONObject result = new JSONObject();

        result.put("auditLogReadEntriesEnabled",
                SystemConfiguration.getInstance().isAuditLogReadEntriesEnabled());
        result.put("auditLogCleanupHour",
                SystemConfiguration.getInstance().getAuditLogCleanupHour());
        result.put("auditLogCleanupMinute",
                SystemConfiguration.getInstance().getAuditLogCleanupMinute());
        result.put("auditLogCleanupEnabled",
                SystemConfiguration.getInstance().isAuditLogCleanupEnabled());
        result.put("auditLogRetentionLength",
                SystemConfiguration.getInstance().getAuditLogRetentionLength());

        return result;
    }

    @PUT
    @Path("auditLogSettings")
    public void saveAuditLogSettings(String input) throws JSONException {
        // The same partial-update rules as the main save apply: absent keys are left unchanged,
        // and an actual change also requires "Manage Audit Log".
        SecuritySchemaHelper.getInstance().assertAction("Edit Basic System Settings");
        JSONObject submittedJson = new JSONObject(input);

        Boolean auditLogReadEntriesEnabled = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "auditLogReadEntriesEnabled");
        Boolean auditLogCleanupEnabled = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "auditLogCleanupEnabled");
        Integer auditLogCleanupHour = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "auditLogCleanupHour");
        Integer auditLogCleanupMinute = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "auditLogCleanupMinute");
        Integer auditLogRetentionLength = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "auditLogRetentionLength");

        updateAuditLogSettings(auditLogReadEntriesEnabled, auditLogCleanupEnabled,
                auditLogCleanupHour, auditLogCleanupMinute, auditLogRetentionLength);
    }


    @GET
    @Path("/logconfig")
    @Produces({MediaType.TEXT_PLAIN})
    public Response getLog4JConfiguration() throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Logging Settings");

        // When the logging panel is disabled, the endpoint answers 404 instead of returning the
        // configuration text.
        if (SystemConfiguration.getInstance().getIsLog4jUIPanelDisabled()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        return Response.ok(SystemConfiguration.getInstance().getLog4JConfiguration()).build();
    }

    @GET
    @Path("/patches")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getSystemPatches() {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        try {
            JSONArray result = new JSONArray();

            // PatchDetails scans the server's patches directory; timeMap and the children map are
            // both keyed by each patch's relative path.
            File patchesDir = ServerLayoutService.getInstance().getPatchesDir().toFile();
            PatchDetails patchDetails = new PatchDetails(patchesDir);

            Map<String, Long> timeMap = patchDetails.getPatchTimeMap();

            // Iterate over the patches, building up the JSON object
            for (Map.Entry<String, List<String>> entry : patchDetails.getPatchChildrenMap()
                    .entrySet()) {
                // remove .jar extension from parent
                String patchRelativePath = entry.getKey();

                JSONObject json = new JSONObject();
                // IDs are fresh random UUIDs on every call, so they identify nodes only within one
                // response.
                json.put("id", UUID.randomUUID());
                // Drops the last four characters of the path; for example, "patches/fix1.jar"
                // becomes "patches/fix1".
                json.put("name", patchRelativePath.substring(0, patchRelativePath.length() - 4));

                json.put("time", timeMap.get(patchRelativePath));

                JSONArray children = new JSONArray();

                for (String jarContent : entry.getValue()) {
                    JSONObject child = new JSONObject();
                    child.put("name", jarContent);
                    child.put("id", UUID.randomUUID());
                    // Each child is stamped with its parent patch's time, since the map holds
                    // times only per patch.
                    child.put("time", timeMap.get(patchRelativePath));
                    children.put(child);
                }
                json.put("children", children);

                result.put(json);
            }

            JSONObject conflicts = new JSONObject();
            conflicts.put("name", TranslateUtil.getInstance().getValue("Conflicts"));
            conflicts.put("id", UUID.randomUUID());

            JSONArray childConflicts = new JSONArray();

            // Each conflict node lists the jars involved, with the last four characters of each
            // name dropped, as for patch names.
            for (Map.Entry<String, List<String>> entry : patchDetails.getConflicts().entrySet()) {
                String conflictName = entry.getKey();
                JSONObject conflictJson = new JSONObject();
                conflictJson.put("id", UUID.randomUUID());
                conflictJson.put("name", conflictName);

                JSONArray conflictChildren = new JSONArray();

                for (String jar : entry.getValue()) {
                    JSONObject jarJSON = new JSONObject();
                    jarJSON.put("name", jar.substring(0, jar.length() - 4));
                    jarJSON.put("id", UUID.randomUUID());
                    conflictChildren.put(jarJSON);
                }
                conflictJson.put("children", conflictChildren);
                childConflicts.put(conflictJson);
            }

            // The translated "Conflicts" group is appended only when at least one conflict exists;
            // otherwise the array holds patches alone.
            if (childConflicts.length() > 0) {
                conflicts.put("children", childConflicts);
                result.put(conflicts);
            }

            return result;
        }
        catch (IOException | JSONException e) {
            // I/O and JSON failures are rethrown wrapped as Hibernate's TransactionException with
            // the original as cause.
            throw new TransactionException("Exception gathering patches", e);
        }
    }

    @PUT
    @Path("/logconfig")
    public void saveLogConfig(String input) throws Exception {
        // Always answers 400 with a plain-text message whatever the input, so no logging
        // configuration is ever written here.
        throw new WebApplicationException(Response
                .status(Response.Status.BAD_REQUEST)
                .type(MediaType.TEXT_PLAIN)
                .entity("This API is no longer supported. "
                        + "For a replacement, see the CLI API "
                        + "/cli/systemConfiguration/loggingConfig "
                        + "or udclient command setLoggingConfig")
                .build());
    }

    @GET
    @Path("/diagnosticsFile")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadDiagnosticsFile() {
        SecuritySchemaHelper.getInstance().assertAction("Manage Diagnostics");
        DiagnosticStreamingOutput streamingOut = new DiagnosticStreamingOutput();
        // URLEncoder turns spaces into '+' and escapes non-ASCII bytes. The same encoded value
        // fills both the quoted filename and the UTF-8 filename* parameter.
        String encoded = URLEncoder.encode(streamingOut.getFilename(), StandardCharsets.UTF_8);

        return Response
                .ok(streamingOut, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition",
                        "attachment; filename=\""
                                + encoded
                                + "\"; filename*=UTF-8''"
                                + encoded)
                .build();
    }

    @GET
    @Path("longestUrls")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getLongestUrls(
            @QueryParam("sortField") String sortField,
            @QueryParam("daysOfHistory") Integer daysOfHistory) throws JSONException {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        // By default, results are ranked by total time spent per URL over the last 30 days.
        if (sortField == null) {
            sortField = "sumDuration";
        }
        if (daysOfHistory == null) {
            daysOfHistory = 30;
        }

        Session session = UDTxManagerLookup.get().getSession();
        Criteria recentCriteria = session.createCriteria(RequestAuditEntry.class);
        // Only entries newer than the cutoff count; for 30 days that is now minus 30 × 86,400,000
        // = 2,592,000,000 ms. MILLIS_PER_DAY is a long, so the product does not overflow int.
        recentCriteria.add(Restrictions.gt("date",
                new Date().getTime() - (DateUtils.MILLIS_PER_DAY * daysOfHistory)));
        recentCriteria.addOrder(Order.desc(sortField));
        // At most 30 URL groups are returned, the top ones under the chosen descending sort.
        recentCriteria.setMaxResults(30);

        ProjectionList projections = Projections.projectionList();
        projections.add(Projections.avg("duration").as("avgDuration"));
        projections.add(Projections.min("duration").as("minDuration"));
        projections.add(Projections.max("duration").as("maxDuration"));
        projections.add(Projections.sum("duration").as("sumDuration"));
        projections.add(Projections.count("duration").as("count"));
        // Grouping by shortUrl makes each result row one URL, with the five aggregates computed
        // over its entries.
        projections.add(Projections.groupProperty("shortUrl"));
        recentCriteria.setProjection(projections);

        JSONArray result = new JSONArray();

        for (Object rawResult : recentCriteria.list()) {
            // The array indexes follow the order in which the projections were added: 0 average, 1
            // min, 2 max, 3 sum, 4 count, 5 shortUrl.
            Object[] resultArray = (Object[]) rawResult;
            JSONObject urlData = new JSONObject();
            urlData.put("avgDuration", resultArray[0]);
            urlData.put("minDuration", resultArray[1]);
            urlData.put("maxDuration", resultArray[2]);
            urlData.put("sumDuration", resultArray[3]);
            urlData.put("count", resultArray[4]);
            urlData.put("shortUrl", resultArray[5]);

            result.put(urlData);
        }

        return result;
    }

    @GET
    @Path("threadDump")
    @Produces(MediaType.TEXT_PLAIN)
    public Response generateThreadDump(
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) {
        SecuritySchemaHelper.getInstance().assertAction("Manage Diagnostics");
        // The response is plain text either way; fileDownload only adds an attachment header so a
        // browser saves it under the fixed name.
        return createThreadDumpResponse(fileDownload, THREAD_DUMP_FILE_NAME);
    }

    private Response createThreadDumpResponse(boolean fileDownload, String path) {
        // The dump is taken at request time and held fully in memory as one string.
        String entity = new ThreadDump().toString();
        Response.ResponseBuilder responseBuilder =
                Response.ok(entity).header("Pragma", "public").header("Cache-Control", "max-age=0");
        if (fileDownload) {
            makeDownload(responseBuilder, path);
        }
        return responseBuilder.build();
    }

    private void makeDownload(Response.ResponseBuilder builder, String fileName) {
        // Each double quote in the name is escaped with a backslash so it cannot end the quoted
        // filename early; a"b becomes a\"b. The fixed name used here contains no quotes.
        final String header =
                "attachment; filename=\"" + fileName.replaceAll("\"", "\\\\\"") + "\"";
        builder.header("Content-disposition", header);
    }

    /**
     * Used by both the main save and the audit-only save. Every present value is written; the
     * extra permission is asserted once at the end, and only if at least one of them differed from
     * the stored value.
     */
    private void updateAuditLogSettings(Boolean auditLogReadEntriesEnabled,
                                        Boolean auditLogCleanupEnabled,
                                        Integer auditLogCleanupHour,
                                        Integer auditLogCleanupMinute,
                                        Integer auditLogRetentionLength) {
        boolean isUpdated = false;

        final SystemConfiguration config = SystemConfiguration.getInstance();

        if (auditLogReadEntriesEnabled != null) {
            // Once isUpdated is true the || short-circuits, so later comparisons are skipped, but
            // each setter still runs.
            isUpdated = isUpdated || isUpdateToSetting(config.isAuditLogReadEntriesEnabled(),
                    auditLogReadEntriesEnabled);
            config.setAuditLogReadEntriesEnabled(auditLogReadEntriesEnabled);
        }

        if (auditLogCleanupEnabled != null) {
            isUpdated = isUpdated || isUpdateToSetting(config.isAuditLogCleanupEnabled(),
                    auditLogCleanupEnabled);
            config.setAuditLogCleanupEnabled(auditLogCleanupEnabled);
        }

        if (auditLogCleanupHour != null) {
            isUpdated = isUpdated || isUpdateToSetting(config.getAuditLogCleanupHour(),
                    auditLogCleanupHour);
            config.setAuditLogCleanupHour(auditLogCleanupHour);
        }

        if (auditLogCleanupMinute != null) {
            isUpdated = isUpdated || isUpdateToSetting(config.getAuditLogCleanupMinute(),
                    auditLogCleanupMinute);
            config.setAuditLogCleanupMinute(auditLogCleanupMinute);
        }

        if (auditLogRetentionLength != null) {
            isUpdated = isUpdated || isUpdateToSetting(config.getAuditLogRetentionLength(),
                    auditLogRetentionLength);
            config.setAuditLogRetentionLength(auditLogRetentionLength);
        }

        if (isUpdated) {
            // Asserted after all setters, so it judges the whole submission. Resubmitting
            // identical audit values needs only the edit permission the callers already checked.
            SecuritySchemaHelper.getInstance().assertAction("Manage Audit Log");
        }
    }

    /**
     * Returns false for a null update or one equal to the current value; boxed numbers compare by
     * value, so current 3 and update 3 give false.
     */
    private boolean isUpdateToSetting(Object current, Object update) {
        if (update != null && !update.equals(current)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The cast holds because an AgentParam resolves to an Agent; a value that is not found gives
     * null, which the callers check.
     */
    private Agent getAgentAsSystem(AgentParam agentParam) {
        return (Agent) getParamValueAsSystem(agentParam);
    }

    private AgentPool getAgentPoolAsSystem(AgentPoolParam param) {
        return (AgentPool) getParamValueAsSystem(param);
    }

    /**
     * Calls the setter only when the key is present and parses as a boolean, matching the
     * null-guard pattern used elsewhere in the save.
     */
    protected void updateBoolean(JSONObject obj, String name, Consumer<Boolean> func) {
        Boolean v = JSONUtilities.getBooleanFromJsonObject(obj, name);
        if (v != null) {
            func.accept(v);
        }
    }

    /**
     * Resolves a parameter as the system user so lookups are not filtered by the caller's
     * permissions. The finally block puts the caller back even if getValue throws, so later checks
     * such as assertRead run as the real user.
     */
    private <T extends AbstractParam<?>> Object getParamValueAsSystem(T param) {
        final SecurityUser user = UserLookup.getUser();
        final Object result;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            result = param.getValue();
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }

    private SecuritySchemaHelper getSecuritySchemaHelper() {
        return SecuritySchemaHelper.getInstance();
    }

    /**
     * Returns the injected field, unlike the methods that call SystemConfiguration.getInstance()
     * directly.
     */
    private SystemConfiguration getConfiguration() {
        return systemConfiguration;
    }
}
